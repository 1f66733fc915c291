/*
 * Picks the menu action object for a message by the folder it sits in, using the two injected
 * factories.
 */
package lv.inbox.mailapp.activity.message.action;

import android.accounts.Account;
import android.app.Activity;

/**
 * Chooses the message menu actions by folder: SpamFolderActions in INBOX/spam, UnsubscribeAction
 * ("mark as spam") everywhere else.
 */
public class FolderActionDispatch {

    /**
     * A creator with the same signature as create below.
     */
    public interface Factory {
        MenuAction create(Activity activity, Account account, String folderName, long rowId);
    }

    private final SpamFolderActions.Factory spamFolderActions;
    private final UnsubscribeAction.Factory unsubscribeAction;

    public FolderActionDispatch(SpamFolderActions.Factory spamFolderActions, UnsubscribeAction.Factory unsubscribeAction) {
        this.spamFolderActions = spamFolderActions;
        this.unsubscribeAction = unsubscribeAction;
    }

    public MenuAction create(Activity activity, Account account, String folderName, long rowId) {
        // The compare ignores case, so "inbox/SPAM" also matches. A null folderName does not match
        // and falls through to the unsubscribe action.
        if ("INBOX/spam".equalsIgnoreCase(folderName)) {
            return spamFolderActions.create(activity, account, folderName, rowId);
        }
        return unsubscribeAction.create(activity, account, folderName, rowId);
    }
}
