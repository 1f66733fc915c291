// Host replacement, not app code: Robolectric has none of Android's system content providers, so the
// tests and the start register small SQLite-backed ones built on this class.
package hostproviders;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;

/** Each table is named by the first path segment of its Uris; a numeric second segment picks a row by _id. */
public abstract class SqliteProvider extends ContentProvider {
    protected SQLiteDatabase db;

    /** The CREATE statements of the tables and views. */
    protected abstract String[] schema();

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String sql : schema()) db.execSQL(sql);
        return true;
    }

    private static boolean byId(Uri uri) {
        return uri.getPathSegments().size() == 2 && uri.getLastPathSegment().matches("\\d+");
    }

    /** The selection narrowed to the Uri's row, if it names one. */
    private static String where(Uri uri, String selection) {
        if (!byId(uri)) return selection;
        return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    private static String[] args(Uri uri, String[] args) {
        if (!byId(uri)) return args;
        String[] all = args == null ? new String[1] : Arrays.copyOf(args, args.length + 1);
        all[all.length - 1] = uri.getLastPathSegment();
        return all;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = db.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
        changed(uri);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int n = db.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
        if (n > 0) changed(uri);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int n = db.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
        if (n > 0) changed(uri);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
