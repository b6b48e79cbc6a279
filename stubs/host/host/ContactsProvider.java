// Stand-in for the device's contacts storage (com.android.providers.contacts), which Robolectric
// lacks: its call log provider (CallLog.Calls, authority call_log) and its contacts provider
// (ContactsContract, authority com.android.contacts). One in-memory SQLite database answers
// content://call_log/calls with the columns the app reads and writes (_id, number, name, type,
// date, duration, new) and content://com.android.contacts/data/phones (CommonDataKinds.Phone) with
// the columns it reads (contact_id, display_name, data1 = the number). The console fills both
// through the same URIs.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

public class ContactsProvider extends ContentProvider {

    /** The authorities, as Robolectric.setupContentProvider takes them: one instance for both. */
    public static final String AUTHORITIES = CallLog.AUTHORITY + ";" + ContactsContract.AUTHORITY;

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // An in-memory database: it lives as long as the session.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                + " name TEXT, type INTEGER, date INTEGER, duration INTEGER, new INTEGER)");
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " contact_id INTEGER, display_name TEXT, data1 TEXT)");
        return true;
    }

    // The table behind each URI served; no other URI is.
    private static String table(Uri uri) {
        if (CallLog.Calls.CONTENT_URI.equals(uri)) return "calls";
        if (Phone.CONTENT_URI.equals(uri)) return "phones";
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return table(uri).equals("calls") ? CallLog.Calls.CONTENT_TYPE : Phone.CONTENT_TYPE;
    }
}
