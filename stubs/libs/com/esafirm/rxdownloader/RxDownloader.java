// Stand-in for RxDownloader (com.esafirm.rxdownloader, its RxJava 1 line; not served): enqueues the request
// to the system's DownloadManager and emits the downloaded file's local URI when the download completes.
package com.esafirm.rxdownloader;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import rx.Observable;
import rx.subjects.AsyncSubject;

public class RxDownloader {
    private final Context context;

    private RxDownloader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static RxDownloader getInstance(Context context) {
        return new RxDownloader(context);
    }

    public Observable<String> download(DownloadManager.Request request) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = manager.enqueue(request);
        AsyncSubject<String> path = AsyncSubject.create();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) {
                    return;
                }
                context.unregisterReceiver(this);
                try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
                    if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                            == DownloadManager.STATUS_SUCCESSFUL) {
                        path.onNext(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)));
                        path.onCompleted();
                    } else {
                        path.onError(new IllegalStateException("Download " + id + " failed"));
                    }
                }
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        return path;
    }
}
