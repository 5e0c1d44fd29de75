/*
 * Keeps contacts in an in-memory SQLite database, because SQLiteOpenHelper is given a null name.
 * Reads go through views that add contact_id and display_name, and target() maps each URI to a
 * table and a WHERE clause.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric lacks:
 * SQLite tables raw_contacts and data, one contact per raw contact, serving only the URIs and
 * columns the app uses (raw_contacts[/#[/data]], data[/#], data/phones[/#], contacts[/#]).
 * Not app code: the tests and the start register it with Robolectric.setupContentProvider.
 */
public class ContactsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.contacts";
    static final int RAW = 1, RAW_ID = 2, RAW_DATA = 3, DATA = 4, DATA_ID = 5, PHONES = 6, PHONES_ID = 7, CONTACTS = 8, CONTACTS_ID = 9;
    static final String NAME = "vnd.android.cursor.item/name", PHONE = "vnd.android.cursor.item/phone_v2";
    final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        String[] paths = {"raw_contacts", "raw_contacts/#", "raw_contacts/#/data", "data", "data/#", "data/phones", "data/phones/#", "contacts", "contacts/#"};
        for (int i = 0; i < paths.length; i++) matcher.addURI(AUTHORITY, paths[i], i + 1);
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase database) {
                database.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_type TEXT, account_name TEXT, starred INTEGER DEFAULT 0)");
                database.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data5 TEXT)");
                String name = "(SELECT n.data1 FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = '" + NAME + "')";
                database.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, " + name + " AS display_name FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id");
                database.execSQL("CREATE VIEW view_contacts AS SELECT r.contact_id AS _id, " + name + " AS display_name, r.starred AS starred FROM raw_contacts r");
            }

            @Override
            public void onUpgrade(SQLiteDatabase database, int from, int to) {
            }
        }.getWritableDatabase();
        return true;
    }

    /** The table to write and the selection that narrows it to the URI. */
    String[] target(Uri uri, String selection) {
        int match = matcher.match(uri);
        String id = match == RAW_ID || match == DATA_ID || match == PHONES_ID || match == CONTACTS_ID ? uri.getLastPathSegment() : null;
        String where = match == RAW_ID ? "_id = " + Long.parseLong(id) : match == CONTACTS_ID ? "contact_id = " + Long.parseLong(id)
                : match == DATA_ID || match == PHONES_ID ? "_id = " + Long.parseLong(id) : match == PHONES ? "mimetype = '" + PHONE + "'" : null;
        if (match == UriMatcher.NO_MATCH || match == RAW_DATA) throw new IllegalArgumentException("unknown URI " + uri);
        String table = match <= RAW_ID || match >= CONTACTS ? "raw_contacts" : "data";
        if (!TextUtils.isEmpty(selection)) where = where == null ? selection : where + " AND (" + selection + ")";
        return new String[] {table, where};
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        int match = matcher.match(uri);
        String[] target = target(uri, selection);
        String view = match >= CONTACTS ? "view_contacts" : target[0].equals("data") ? "view_data" : "raw_contacts";
        if (match == CONTACTS_ID) target[1] = target[1].replaceFirst("^contact_id", "_id");
        return db.query(view, projection, target[1], args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = matcher.match(uri);
        ContentValues row = new ContentValues(values);
        if (match == RAW) {
            long id = db.insert("raw_contacts", "account_type", row);
            db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] {id});
            return ContentUris.withAppendedId(uri, id);
        }
        if (match == RAW_DATA) row.put("raw_contact_id", Long.parseLong(uri.getPathSegments().get(1)));
        else if (match != DATA) throw new IllegalArgumentException("unknown URI " + uri);
        return ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY + "/data"), db.insert("data", null, row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String[] target = target(uri, selection);
        // as Android's provider, a data row is chosen by the columns of its view (contact_id, display_name)
        if (target[0].equals("data") && target[1] != null) target[1] = "_id IN (SELECT _id FROM view_data WHERE " + target[1] + ")";
        return db.update(target[0], values, target[1], args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String[] target = target(uri, selection);
        int deleted = db.delete(target[0], target[1], args);
        // Deleting removes rows at once and drops data rows that have lost their raw contact.
        // Android's contacts provider instead marks a raw contact as deleted unless the caller is
        // a sync adapter.
        db.execSQL("DELETE FROM data WHERE raw_contact_id NOT IN (SELECT _id FROM raw_contacts)");
        return deleted;
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI in this stub, unlike Android's contacts provider, which gives
        // a MIME type for the URIs it serves.
        return null;
    }
}
