package lv.inbox.mailapp.rest.model;

import android.accounts.Account;

import java.io.Serializable;

/**
 * A message header as listed in a folder, stored locally with its row id.
 */
public class Envelope implements Serializable {

    public static final int FLAG_UNSEEN = 1;
    public static final int FLAG_SEEN = 2;
    public static final int FLAG_IMPORTANT = 4;
    public static final int FLAG_ANSWERED = 8;
    public static final int FLAG_FORWARDED = 16;

    /** Local row id. */
    public long rowid;
    public String accountName;
    public String accountType;
    public String folder;
    public long msguid;
    public String subject;
    public EmailAddress[] froms;
    public EmailAddress[] to;
    public EmailAddress[] ccs;
    public EmailAddress[] bccs;
    /** Received time, epoch milliseconds. */
    public long date;
    public int flags;

    public Account getAccount() {
        return new Account(accountName, accountType);
    }

    public String getFolder() {
        return folder;
    }

    public long getMsguid() {
        return msguid;
    }

    public String getSubject() {
        return subject;
    }

    public String getSubjectWithDefault(String defaultSubject) {
        return subject == null || subject.trim().isEmpty() ? defaultSubject : subject;
    }

    /**
     * The first sender's address, or "" when there is none.
     */
    public String getFromAddress() {
        EmailAddress[] senders = getFroms();
        return senders.length > 0 && senders[0] != null && senders[0].getAddress() != null ? senders[0].getAddress() : "";
    }

    public EmailAddress[] getFroms() {
        return EmailAddress.orEmpty(froms);
    }

    public EmailAddress[] getTo() {
        return EmailAddress.orEmpty(to);
    }

    public EmailAddress[] getCCs() {
        return EmailAddress.orEmpty(ccs);
    }

    public EmailAddress[] getBCCs() {
        return EmailAddress.orEmpty(bccs);
    }

    public long getRecievedDateTime() {
        return date;
    }

    public boolean isImportant() {
        return (flags & FLAG_IMPORTANT) != 0;
    }

    public boolean isAnswered() {
        return (flags & FLAG_ANSWERED) != 0;
    }

    public boolean isForwarded() {
        return (flags & FLAG_FORWARDED) != 0;
    }
}
