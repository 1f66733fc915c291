package lv.inbox.v2.sync

import android.os.Parcel
import android.os.Parcelable
import androidx.work.Data

/**
 * Stores a Parcelable as its marshalled bytes (written with writeToParcel, so its CREATOR reads
 * it back); MailSyncWorker.doWork unmarshals them.
 */
fun Data.Builder.putParcelable(key: String, value: Parcelable): Data.Builder {
    val parcel = Parcel.obtain()
    try {
        value.writeToParcel(parcel, 0)
        return putByteArray(key, parcel.marshall())
    } finally {
        parcel.recycle()
    }
}
