/*
 * Runs the mail sync adapter as a one-time WorkManager job. requestSync packs the account and
 * extras bundle into the work input and schedules the job after the delay the bundle carries.
 * doWork restores both from parcel bytes and calls onPerformSync with the provider client acquired
 * when the worker was built. That client is closed after the run, whether the sync succeeds or
 * throws.
 */
package lv.inbox.v2.sync

import android.accounts.Account
import android.content.ContentProviderClient
import android.content.Context
import android.content.SyncResult
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import lv.inbox.mailapp.sync.MailSyncAdapter
import timber.log.Timber
import java.util.concurrent.TimeUnit

class MailSyncWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    companion object {
        const val KEY_PARCEL = "key"
        const val KEY_ACCOUNT = "account"
        @JvmField
        val log: Timber.Tree = Timber.tag("MailSyncWorker")

        @JvmStatic
        fun requestSync(ctx: Context?, bundle: Bundle?, account: Account?) {
            // A missing argument drops the request apart from the warning, so no work is enqueued.
            if (ctx == null || bundle == null || account == null) {
                log.w("Skipping sync, null param provided account=$account, bundle=$bundle, ctx=$ctx")
                return
            }

            log.d("Requesting sync $account, bundle=$bundle")
            val builder = Data.Builder()
            builder.putParcelable(KEY_ACCOUNT, account)
            builder.putParcelable(KEY_PARCEL, bundle)

            val request: OneTimeWorkRequest = OneTimeWorkRequest.Builder(MailSyncWorker::class.java)
                .setInputData(builder.build())
                .setInitialDelay(bundle.getLong(MailSyncAdapter.DELAY_KEY), TimeUnit.MILLISECONDS)
                .build()
            WorkManager.getInstance(ctx).enqueue(request)
        }
    }

    @JvmField
    val contentProviderClient: ContentProviderClient?
    init {
        val resolver = applicationContext.contentResolver
        // Null when no provider answers this authority; doWork then skips the sync yet still
        // returns success.
        contentProviderClient = resolver.acquireContentProviderClient("la.inbox.provider")
    }

    override fun doWork(): Result {
        // Reads the value back as raw parcel bytes and rewinds to position 0 before the creator
        // reads it; a missing key leaves the value null, which is passed to the adapter as is.
        val bundle: Bundle? = inputData.getByteArray(KEY_PARCEL)?.let { byteArr ->
            val parcel = Parcel.obtain()
            try {
                parcel.unmarshall(byteArr, 0, byteArr.size)
                parcel.setDataPosition(0)
                val creator = Bundle::class.java.getField("CREATOR").get(null)
                (creator as Parcelable.Creator<*>).createFromParcel(parcel) as Bundle
            } finally {
                parcel.recycle()
            }
        }

        val account: Account? = inputData.getByteArray(KEY_ACCOUNT)?.let { byteArr ->
            val parcel = Parcel.obtain()
            try {
                parcel.unmarshall(byteArr, 0, byteArr.size)
                parcel.setDataPosition(0)
                val creator = Account::class.java.getField("CREATOR").get(null)
                (creator as Parcelable.Creator<*>).createFromParcel(parcel) as Account
            } finally {
                parcel.recycle()
            }
        }

        val syncResult = SyncResult()
        val syncAdapter = MailSyncAdapter(applicationContext, true, false)
        try {
            log.d("Execing sync")
            contentProviderClient?.let {
                syncAdapter.onPerformSync(account, bundle, "la.inbox.provider", it, syncResult)
            }

        } catch (e: Exception) {
            log.e("Failed to sync $e")
            // A failed result is final for WorkManager, so a thrown sync is not retried.
            return Result.failure()
        } finally {
            contentProviderClient?.close()
        }

        return Result.success()
    }
}
