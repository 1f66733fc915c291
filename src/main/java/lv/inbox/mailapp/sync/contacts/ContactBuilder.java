package lv.inbox.mailapp.sync.contacts;

import lv.inbox.mailapp.sync.contacts.entity.Contact;

/** Builds a new contact for an address book. */
public class ContactBuilder {
    private final Contact contact = new Contact();

    /** A null email (a contact without one) adds none, so the contact is stored with its name alone. */
    public ContactBuilder addEmail(String email, boolean primary) {
        if (email != null) {
            contact.emails.add(primary ? 0 : contact.emails.size(), email);
        }
        return this;
    }

    public ContactBuilder setName(String displayName, String givenName, String familyName) {
        contact.displayName = displayName;
        contact.givenName = givenName;
        contact.familyName = familyName;
        return this;
    }

    public Contact build() {
        return contact;
    }
}
