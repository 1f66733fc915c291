/*
 * Runs contact sync for one account when the Android sync framework binds to this service, then
 * copies contacts from other accounts into that account's address book. onCreate fills the
 * injected fields and then builds the inner adapter, and onBind hands that adapter's binder to the
 * framework. Each onPerformSync call first checks a config flag and that the account still exists.
 * It then clears seen push notifications, fetches an auth token and drives a ContactSyncer. After
 * that it imports new contacts found through the support provider and finally runs the observing
 * importer. The adapter keeps the current syncer in a field so that a cancel from the framework
 * can reach it.
 */
package lv.inbox.mailapp.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.util.Arrays;

import javax.inject.Inject;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.activity.message.MessageUtils;
import lv.inbox.mailapp.dal.contact.thirdparty.ContactSyncSupportProviderClient;
import lv.inbox.mailapp.sync.contacts.LocalAddressBook;
import lv.inbox.mailapp.sync.contacts.entity.Contact;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.v2.rest.ServiceBuilder;
import lv.inbox.v2.rest.UserAuthentication;
import lv.inbox.v2.sync.contacts.ContactSyncer;

public class ContactsSyncAdapterService extends Service {
	public static String CHANGE_SYNC="change_sync";
	private static final String TAG = ContactsSyncAdapterService.class.getName();
	/**
	 * Created in onCreate, and onBind returns its binder, so it is set only once onCreate has run,
	 * which Android does before any bind.
	 */
	private ContactsSyncAdapter syncAdapter;
	private static final String KEY_LAST_SYNC="last_sync";
	
	@Inject
	public lv.inbox.mailapp.rest.retrofit.ServiceBuilder.Factory serviceFactory;
	
	
	@Inject
	public ContactSyncer.Factory contactSyncerFactory;
	
	@Inject
	public ServiceBuilder.Factory serviceBuilderFactory;
	
	@Inject
	public LocalAddressBook.Factory localAddressBookFactory;
	
	@Inject
	public ContactObservingImporter importer;
	
	@Inject
	public AppConf appConf;
	
	@Override
	public void onCreate() {
		// Injection comes before the adapter is built because onPerformSync reads appConf, the
		// factories and the importer from this outer instance; a sync arriving with them unset
		// would fail with a NullPointerException.
		MailAppApplication.getComponent(getApplicationContext()).inject(this);
		syncAdapter = new ContactsSyncAdapter(getApplicationContext(), false);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}
	
	public class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {
		/**
		 * Syncer of the latest onPerformSync, replaced on every run that gets past the early
		 * checks; it is null until then, which is why onSyncCanceled checks it.
		 */
		private ContactSyncer syncer;
		public ContactsSyncAdapter(Context context, boolean autoInitialize) {
			super(context, autoInitialize);
		}

		@Override
		public void onSyncCanceled() {
			if (syncer!=null) syncer.cancel();
			super.onSyncCanceled();
		}

		@Override
		public void onPerformSync(Account account, Bundle extras,
				String authority, ContentProviderClient provider,
				SyncResult syncResult) {
			// Either early return ends the run before notifications, the sync and both import
			// steps, and leaves syncResult untouched.
			if (!appConf.isNewContactSyncEnabled()) return;
			if (!accountExists(account)) return;
			
			MessageUtils.clearSeenPush(getContext(), account, serviceFactory, appConf, ((NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE)));
			// Only logged; the skip decision below uses syncer.inProgress() instead.
			boolean inProgress = ContentResolver.isSyncActive(account, authority);
			Log.d(TAG, "onPerformSync: "+inProgress);
			try {
				AccountManager am = AccountManager.get(getContext());
				// Blocks until the token arrives, which is acceptable here because the framework
				// calls onPerformSync on a background thread.
				String authToken = am.blockingGetAuthToken(account, appConf.getAccountType(), false);
				// The syncer receives syncResult so it can record its own stats for the framework.
				syncer = contactSyncerFactory.create(new UserAuthentication(account, authToken), syncResult);
                // Skip if another sync is already running.
				if (syncer.inProgress()) {
					Log.d(TAG, "SKIP SYNC, ALREADY RUNNING");
					return;
				}
				syncer.performSync();
			} catch (Exception e) {
			   // A failed sync is logged and counted, so the system retries it; the import steps
			   // below still run.
			   Log.d(TAG, "Failed to perform contact sync", e);
			   syncResult.stats.numIoExceptions++;
			}
			
            // Import contacts of other accounts into this account's address book
			Log.d(TAG, "FINALLY CHECK FOR IMPORT");
			// Import starts at try count 0; doContactImport catches its own exceptions, so this
			// call does not throw them.
			if (isEligibleForContactImport(account)) {
				doContactImport(account, 0);
			}
			
			try {
				// Wrapped separately so an importer failure is only logged and cannot escape
				// onPerformSync.
				importer.run(account);
			} catch (Exception e) {
				Log.e(TAG, "Failed to run contact import", e);
			}
		}
		
		
		
		private boolean isEligibleForContactImport(Account account) {
			return account!=null;
		}
		
		
		/**
		 * Matches by name among accounts of the same type, so an account removed after the sync
		 * was requested yields false and the run is skipped.
		 */
		private boolean accountExists(Account account) {
			AccountManager am = AccountManager.get(getContext());
			Account[] accounts = am.getAccountsByType(account.type);
			for (Account a : accounts) {
				if (a.name.equals(account.name)) return true;
			}
			return false;
		}
		

		/**
		 * Failures of a single contact are caught in the loop; any other exception, such as from
		 * creating the client, the lookup or setDone, restarts the whole import with tried+1.
		 * Trace: tries 0 to 10 each sleep tried seconds and retry, and try 11 logs and gives up,
		 * so there are up to 12 attempts with 0+1+…+10 = 55 s of waiting.
		 */
		private void doContactImport(Account account, int tried) {
			Log.d(TAG, "DOING IMPORRT: "+account);
			try {
				ContactSyncSupportProviderClient supportClient = new ContactSyncSupportProviderClient(getContext());
				long ids[] = supportClient.findNewByAccount(account);
				Log.d(TAG, "FOUND FOR IMPORT: "+Arrays.toString(ids)+", len: "+ids.length);
				for (long id : ids) {
					try {
						Log.d(TAG, "IMPORTING : "+id+" for "+account.name);
						addConctactByIdToAccount(id, account);
					} catch (Exception e) {
						Log.d(TAG, "Failed to import contact", e);
					}
					// always mark done to prevent trying to import failing contacts every time
					supportClient.setDone(account, id);
				}
			} catch (Exception e) {
				if (tried>10) {
					Log.e(TAG, "Failed after try: "+tried+", whle importing contacts for: "+account, e);
					return;
				}
				// small throttle before next run
				try {
					// Try 0 retries at once and try 3 waits 3000 ms; an interrupt only logs, and
					// the retry still happens.
					Thread.sleep(tried*1000);
				} catch (InterruptedException e2) {
					Log.e(TAG, "Interrupted while sleep before retry: "+tried, e);
				}
				doContactImport(account, tried+1);
			}
		}
		
		/**
		 * Looks up the account that owns the raw contact with this _ID. It returns null when the
		 * query gives no cursor, and for a contact of the phone's own, which has no account.
		 */
		private Account getContactOwner(long contactId) {
			ContentResolver cr = getContext().getContentResolver();
			Cursor c = cr.query(
				RawContacts.CONTENT_URI,
				new String[] {RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE},
				RawContacts._ID + " = ?",
				new String[] {Long.toString(contactId)},
				null
			);
			
			if (c==null) return null;
			
			c.moveToFirst();
			try {
				// Index 0 is ACCOUNT_NAME and index 1 is ACCOUNT_TYPE, matching the projection
				// order; a null type means the raw contact has no account.
				return c.getString(1) == null ? null : new Account(c.getString(0), c.getString(1));
			} finally {
				c.close();
			}
		}
		
		/**
		 * Exceptions from the address books propagate to doContactImport, which logs them and
		 * still marks the contact done.
		 */
		private void addConctactByIdToAccount(long contactId, Account account)
				throws Exception {
			LocalAddressBook exportAddressBook = localAddressBookFactory.createForExport(account);
			// Both books are made for the same account: the export book is read from and the
			// import book is written to.
			LocalAddressBook importAddressBook = localAddressBookFactory.createForImport(account);
			
			Account owner = getContactOwner(contactId);
			Log.d(TAG, "Owner: "+owner+", me: "+account);
			// Any owner with the same account type is skipped, including another account of this
			// type, not only the target account itself.
			if (owner != null && owner.type.equals(account.type)) {
				Log.d(TAG, "NOT ADDING ALREADY NATIVE");
				return;
			}
			
			Contact c = exportAddressBook.findById(contactId, true);
			
			if (c.isVisible() && c.isImportable()) {
				Log.d(TAG, "Adding contact: "+c.toString());
				c.setRemoteName(null); // reset server name for the imported contact
				// addIfNotExists keeps repeat imports from duplicating the contact, and commit
				// follows each add, so every imported contact is committed on its own.
				importAddressBook.addIfNotExists(c);
				importAddressBook.commit();
			} else {
				Log.d(TAG, "CONTACT NOT AVAILABLE");
			}
		}
		
		
	}
	
}
