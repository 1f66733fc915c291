/*
 * Holds one outbox entry as an immutable value: a queued mail action with its message payload,
 * envelope fields, retry state and scheduled send time. toContentValues maps it onto OutboxTable
 * columns, turning the payload and address arrays into Gson JSON text and dates into epoch
 * milliseconds. The getters expose the same values to the code that works through the queue.
 */
package lv.inbox.mailapp.dal.outbox;

import android.accounts.Account;
import android.content.ContentValues;

import com.google.gson.Gson;

import java.util.Date;

import javax.mail.inbox.InternetAddress;

import lv.inbox.mailapp.activity.outbox.service.MessageQueueingTask;
import lv.inbox.mailapp.util.AppConf;

public class OutboxItem {

    /**
     * Status codes kept in the status column (1 queued, 2 processing, 3 failed); existing rows
     * hold these exact numbers, so changing them would misread stored entries.
     */
    public static final int STATUS_PROCESSING = 2;
    public static final int STATUS_FAILED = 3;
    public static final int STATUS_QUEUED = 1;

    /**
     * Each item carries its own Gson instance, used only to serialize the payload and address
     * arrays in toContentValues.
     */
    public Gson gson = new Gson();

    private final long id;
    private final int action;
    private final String accountName;
    private final MessageQueueingTask.MessageData payload;
    private final String subject;
    private final InternetAddress[] tos;
    private final InternetAddress[] fromEmail;
    private final Date lastTry;
    private final int tryCount;
    private final int status;
    private final String lastError;
    private final Date sendOn;
    private final String folder;
    private final long msguid;
    private final int attachmentDataNetwork;
    private final boolean hasAttachment;

    /**
     * References are stored as given, and the arrays and Date objects are not copied, so a caller
     * that later changes them also changes this item.
     */
    public OutboxItem(long id, int action, String accountName, MessageQueueingTask.MessageData payload,
                      String subject, InternetAddress[] tos, Date lastTry, int tryCount, int status, String lastError,
                      Date sendOn, String folder, long msguid, int attachmentDataNetwork, boolean hasAttachment,
                      InternetAddress[] fromEmail) {
        this.id = id;
        this.action = action;
        this.accountName = accountName;
        this.payload = payload;
        this.subject = subject;
        this.tos = tos;
        this.lastTry = lastTry;
        this.tryCount = tryCount;
        this.status = status;
        this.lastError = lastError;
        this.sendOn = sendOn;
        this.folder = folder;
        this.msguid = msguid;
        this.attachmentDataNetwork = attachmentDataNetwork;
        this.hasAttachment = hasAttachment;
        this.fromEmail = fromEmail;
    }

    //This is used for saving in db
    public ContentValues toContentValues() {

        // The id is not put, so an insert lets SQLite assign the integer primary key; lastTry and
        // sendOn must be non-null because getTime() is called on both.
        ContentValues values = new ContentValues();
        values.put(OutboxTable.COLUMN_ACTION, getAction());
        values.put(OutboxTable.COLUMN_ACCOUNT, accountName);
        // Gson writes a null payload as the text null, so the not-null payload column still
        // accepts it.
        values.put(OutboxTable.COLUMN_PAYLOAD, gson.toJson(getPayload()));
        values.put(OutboxTable.COLUMN_ENV_SUBJECT, getSubject());
        values.put(OutboxTable.COLUMN_ENV_TO, gson.toJson(getTos()));
        // Dates are stored as epoch milliseconds, e.g. a Date 1.5 seconds after the epoch is saved
        // as 1500.
        values.put(OutboxTable.COLUMN_DATETIME, getLastTry().getTime());
        values.put(OutboxTable.COLUMN_TRIES_COUNT, getTryCount());
        values.put(OutboxTable.COLUMN_STATUS, getStatus());
        values.put(OutboxTable.COLUMN_SEND_ON, getSendOn().getTime());
        values.put(OutboxTable.COLUMN_FOLDER, getFolder());
        values.put(OutboxTable.COLUMN_MSGUID, getMsguid());
        values.put(OutboxTable.COLUMN_HAS_ATTACHMENT, hasAttachment());
        values.put(OutboxTable.COLUMN_FROM_EMAIL, gson.toJson(getFromEmail()));

        return values;
    }

    public int getAction() {
        return action;
    }

    public long getId() {
        return id;
    }

    public String getAccount() {
        return accountName;
    }

    /**
     * Rebuilds an Android Account from the stored name and the account type in AppConf; two items
     * with the same name give equal Account objects.
     */
    public Account getAccount(AppConf appConf){
        return new Account(accountName, appConf.getAccountType());
    }

    public MessageQueueingTask.MessageData getPayload() {
        return payload;
    }

    public String getSubject() {
        return subject;
    }

    public InternetAddress[] getTos() {
        return tos;
    }

    public InternetAddress[] getFromEmail() {
        return fromEmail;
    }

    public Date getLastTry() {
        return lastTry;
    }

    public int getTryCount() {
        return tryCount;
    }

    public int getStatus() {
        return status;
    }

    public Date getSendOn() {
        return sendOn;
    }

    public long getMsguid() {
        return msguid;
    }

    public String getFolder() {
        return folder;
    }

    public String getLastError() {
        return lastError;
    }

    public boolean hasAttachment() {
        return hasAttachment;
    }

}
