// Stand-in for the phone's address book (the contacts provider, ContactsContract.AUTHORITY): one
// SQLite table of phone numbers, answered through the Contacts, Data and Phone tables (the selection
// in parentheses; LIMIT/OFFSET in the sort order). The device stand-in's `contact NAME PHONE` adds one.
package com.ixmevo.eyesup.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

public class AddressBookProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT, display_name TEXT,"
                + " data1 TEXT, data2 INTEGER DEFAULT " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE + ", has_phone_number INTEGER DEFAULT 1)");
        db.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, display_name, has_phone_number FROM data GROUP BY contact_id");
        return true;
    }

    /** A contact with one mobile number; the Uri of its phone row. */
    public static Uri add(android.content.Context context, String name, String phone) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.DISPLAY_NAME, name);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
        return context.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
    }

    /** The table and rows a Uri names: contacts, or phone rows (Data, Phone), one when it ends in an id. */
    private static String from(Uri uri, String selection) {
        boolean contacts = "contacts".equals(uri.getPathSegments().get(0));
        String where = "1";
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) where = "_id=" + last;
        if (selection != null && !selection.trim().isEmpty()) where += " AND (" + selection + ")";
        return (contacts ? "contacts" : "data") + " WHERE " + where;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String columns = projection == null || projection.length == 0 ? "*" : String.join(", ", projection);
        Cursor c = db.rawQuery("SELECT " + columns + " FROM " + from(uri, selection)
                + (sortOrder == null || sortOrder.isEmpty() ? "" : " ORDER BY " + sortOrder), args);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        long id = db.insert("data", null, row);
        ContentValues contact = new ContentValues();
        contact.put("contact_id", id);
        db.update("data", contact, "_id=" + id, null);
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "contacts".equals(uri.getPathSegments().get(0)) ? ContactsContract.Contacts.CONTENT_ITEM_TYPE
                : ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    }
}
