package lv.inbox.mailapp.rest.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A whole message as the REST API sends it: headers, HTML text and attachments.
 */
public class Message implements Serializable {

    public String folder;
    public long msguid;
    public String subject;
    public EmailAddress[] froms;
    public EmailAddress[] to;
    public EmailAddress[] ccs;
    public EmailAddress[] bccs;
    public EmailAddress[] replyTo;
    public String messageText;
    public boolean html;
    public boolean authFail;
    /** Received time, epoch milliseconds. */
    public long date;
    public Attachment[] attachments;

    public String getFolder() {
        return folder;
    }

    public long getMsguid() {
        return msguid;
    }

    public String getSubject() {
        return subject;
    }

    /** The message text as HTML, "" when there is none. */
    public String getMessageText() {
        return messageText == null ? "" : messageText;
    }

    public boolean isHtml() {
        return html;
    }

    public boolean hasAuthFail() {
        return authFail;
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

    public EmailAddress[] getReplyTo() {
        return EmailAddress.orEmpty(replyTo);
    }

    public Attachment[] getAttachments() {
        return attachments == null ? new Attachment[0] : attachments;
    }

    /** The received time as "EEE, d MMM yyyy HH:mm" in the default locale. */
    public String getRecievedDateTimeAsIs() {
        return new SimpleDateFormat("EEE, d MMM yyyy HH:mm", Locale.getDefault()).format(new Date(date));
    }

    /** The first sender as "Personal &lt;address&gt;", or "" when there is none. */
    public String toMailPrintableAddress() {
        EmailAddress[] senders = getFroms();
        return senders.length > 0 && senders[0] != null ? senders[0].toMailPrintableAddress() : "";
    }
}
