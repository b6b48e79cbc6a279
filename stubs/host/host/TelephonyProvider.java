// Stand-in for the phone's telephony providers (the SMS, MMS and threads providers of
// com.android.providers.telephony), which Robolectric lacks: one SQLite database answering the
// URIs and columns YeivoSms and YeivoMms use. Authorities "sms" (content://sms and its boxes,
// content://sms/ID), "mms" (content://mms and its boxes, content://mms/ID, content://mms/ID/addr,
// content://mms/ID/part, content://mms/part/ID with its data file) and "mms-sms"
// (content://mms-sms/threadID?recipient=...: the thread id of a set of addresses, made on first use).
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class TelephonyProvider extends ContentProvider {

    /** The authorities, as Robolectric.setupContentProvider takes them: one instance for all three. */
    public static final String AUTHORITIES = "sms;mms;mms-sms";

    // Box names in the URI and the type / msg_box value they stand for.
    private static final List<String> SMS_BOXES =
            Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");
    private static final List<String> MMS_BOXES =
            Arrays.asList("", "inbox", "sent", "drafts", "outbox", "failed");

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // An in-memory database: it lives as long as the session.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER DEFAULT 0,"
                + " address TEXT, person INTEGER, date INTEGER DEFAULT 0, date_sent INTEGER DEFAULT 0,"
                + " protocol INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER,"
                + " reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT,"
                + " locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, error_code INTEGER DEFAULT 0,"
                + " creator TEXT, seen INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                + " date INTEGER, date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0,"
                + " seen INTEGER DEFAULT 0, sub TEXT, sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER,"
                + " m_cls TEXT, m_type INTEGER, v INTEGER, m_size INTEGER, pri INTEGER, rr INTEGER,"
                + " d_rpt INTEGER, tr_id TEXT, m_id TEXT, st INTEGER, locked INTEGER DEFAULT 0,"
                + " sub_id INTEGER DEFAULT -1, creator TEXT, text_only INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER,"
                + " contact_id INTEGER, address TEXT, type INTEGER, charset INTEGER)");
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER,"
                + " seq INTEGER DEFAULT 0, ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT,"
                + " cl TEXT, ctt_s INTEGER, ctt_t TEXT, _data TEXT, text TEXT)");
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipients TEXT UNIQUE)");
        // As in the real provider, a deleted MMS takes its addresses and parts with it.
        db.execSQL("CREATE TRIGGER pdu_cleanup AFTER DELETE ON pdu BEGIN"
                + " DELETE FROM addr WHERE msg_id = old._id; DELETE FROM part WHERE mid = old._id; END");
        return true;
    }

    /** Table, fixed condition and its argument for a URI; box paths also fix a column on insert. */
    private static final class Target {
        String table;
        String where;
        String arg;
        String fixedColumn;
        Integer fixedValue;
        Target(String table, String where, String arg) {
            this.table = table;
            this.where = where;
            this.arg = arg;
        }
    }

    private static Target target(Uri uri) {
        List<String> seg = uri.getPathSegments();
        String authority = uri.getAuthority();
        String first = seg.isEmpty() ? "" : seg.get(0);
        if ("sms".equals(authority)) {
            if (seg.isEmpty()) return new Target("sms", null, null);
            if (isId(first)) return new Target("sms", "_id = ?", first);
            int box = SMS_BOXES.indexOf(first);
            if (box > 0) return box("sms", "type", box, seg);
        } else if ("mms".equals(authority)) {
            if (seg.isEmpty()) return new Target("pdu", null, null);
            if ("part".equals(first) && seg.size() > 1) return new Target("part", "_id = ?", seg.get(1));
            if (isId(first)) {
                if (seg.size() == 1) return new Target("pdu", "_id = ?", first);
                if ("addr".equals(seg.get(1))) return new Target("addr", "msg_id = ?", first);
                if ("part".equals(seg.get(1))) return new Target("part", "mid = ?", first);
            }
            int box = MMS_BOXES.indexOf(first);
            if (box > 0) return box("pdu", "msg_box", box, seg);
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    // A box path: the box's rows, or one row by id; either way the box is fixed on insert.
    private static Target box(String table, String column, int box, List<String> seg) {
        Target t = seg.size() > 1 ? new Target(table, "_id = ?", seg.get(1))
                : new Target(table, column + " = ?", String.valueOf(box));
        t.fixedColumn = column;
        t.fixedValue = box;
        return t;
    }

    private static boolean isId(String s) {
        return !s.isEmpty() && s.chars().allMatch(Character::isDigit);
    }

    private static String where(Target t, String selection) {
        if (t.where == null) return selection;
        if (selection == null || selection.isEmpty()) return t.where;
        return t.where + " AND (" + selection + ")";
    }

    private static String[] args(Target t, String[] selectionArgs) {
        if (t.where == null) return selectionArgs;
        List<String> all = new ArrayList<>();
        all.add(t.arg);
        if (selectionArgs != null) all.addAll(Arrays.asList(selectionArgs));
        return all.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("mms-sms".equals(uri.getAuthority()) && "threadID".equals(uri.getLastPathSegment())) {
            long id = threadId(uri.getQueryParameters("recipient"));
            return db.rawQuery("SELECT _id FROM threads WHERE _id = ?", new String[] {String.valueOf(id)});
        }
        Target t = target(uri);
        return db.query(t.table, projection, where(t, selection), args(t, selectionArgs), null, null, sortOrder);
    }

    /** The thread of this set of addresses; numbers compare on their last 10 digits. */
    private long threadId(List<String> recipients) {
        TreeSet<String> keys = new TreeSet<>();
        for (String r : recipients) {
            String digits = r.replaceAll("[^0-9]", "");
            keys.add(digits.length() >= 7 ? digits.substring(Math.max(0, digits.length() - 10))
                    : r.trim().toLowerCase(Locale.ROOT));
        }
        String key = String.join(",", keys);
        try (Cursor c = db.rawQuery("SELECT _id FROM threads WHERE recipients = ?", new String[] {key})) {
            if (c.moveToFirst()) return c.getLong(0);
        }
        ContentValues v = new ContentValues();
        v.put("recipients", key);
        return db.insert("threads", null, v);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        ContentValues v = new ContentValues(values);
        if (t.fixedColumn != null) v.put(t.fixedColumn, t.fixedValue);
        if (t.table.equals("addr")) v.put("msg_id", Long.parseLong(t.arg));
        if (t.table.equals("part")) v.put("mid", Long.parseLong(t.arg));
        // SMS rows are stored with the values as given, so one inserted without thread_id or date
        // keeps 0 in both. The phone's SMS provider fills a missing thread_id from the address and
        // a missing date with the current time. No insert, update or delete here calls
        // notifyChange, so registered content observers are never told of a change, unlike the
        // phone's providers.
        long id = db.insert(t.table, null, v);
        if (id < 0) return null;
        if (t.table.equals("part")) {
            // Each part gets its data file, written and read through openFile.
            ContentValues data = new ContentValues();
            data.put("_data", new File(new File(getContext().getFilesDir(), "mms-parts"), "PART_" + id).getPath());
            db.update("part", data, "_id = ?", new String[] {String.valueOf(id)});
            return ContentUris.withAppendedId(Uri.parse("content://mms/part"), id);
        }
        if (t.table.equals("addr")) return Uri.parse("content://mms/" + t.arg + "/addr/" + id);
        return ContentUris.withAppendedId(Uri.parse("content://" + uri.getAuthority()), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        return db.update(t.table, values, where(t, selection), args(t, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        return db.delete(t.table, where(t, selection), args(t, selectionArgs));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Target t = target(uri);
        if (!t.table.equals("part") || !"_id = ?".equals(t.where)) throw new FileNotFoundException(uri.toString());
        String path = null;
        try (Cursor c = db.query("part", new String[] {"_data"}, "_id = ?", new String[] {t.arg}, null, null, null)) {
            if (c.moveToFirst()) path = c.getString(0);
        }
        if (path == null) throw new FileNotFoundException(uri.toString());
        File file = new File(path);
        if (mode.contains("w")) file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI in this stub, while the phone's SMS and MMS providers return a
        // MIME type for the URIs they serve.
        return null;
    }
}
