package lv.inbox.mailapp.sync.contacts.entity;

import java.util.ArrayList;
import java.util.List;

/** A raw contact of the device's address book: its row, its name on the server, its name and emails (primary first). */
public class Contact {
    public long rawId;
    public String remoteName;
    public String displayName;
    public String givenName;
    public String familyName;
    public final List<String> emails = new ArrayList<>();
    public boolean visible = true;
    public boolean importable;

    /** False once the contact is deleted on the device. */
    public boolean isVisible() {
        return visible;
    }

    /** Whether it may be copied into another account's address book. */
    public boolean isImportable() {
        return importable;
    }

    public void setRemoteName(String remoteName) {
        this.remoteName = remoteName;
    }

    @Override
    public String toString() {
        return displayName + " " + emails;
    }
}
