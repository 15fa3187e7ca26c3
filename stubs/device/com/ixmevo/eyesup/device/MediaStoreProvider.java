// Stand-in for the phone's MediaStore (the `media` authority): one SQLite table of files, answered
// through the images, video and files tables as Android's media provider answers them (the selection
// in parentheses, so a GROUP BY in it works; LIMIT/OFFSET in the sort order; count(...) projections;
// a row's Uri opens its file). The device stand-in's `media PATH` command adds a file to it.
package com.ixmevo.eyesup.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The table lives in memory, so its rows are gone when the process ends, unlike a phone's
        // media store, which keeps them.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, title TEXT,"
                + " mime_type TEXT, media_type INTEGER, _size INTEGER, width INTEGER, height INTEGER, duration INTEGER,"
                + " orientation INTEGER DEFAULT 0, bucket_id TEXT, bucket_display_name TEXT, date_added INTEGER,"
                + " date_modified INTEGER, datetaken INTEGER)");
        return true;
    }

    /** The rows a Uri names: images, video or all files, and one row when it ends in an id. */
    private static String where(Uri uri) {
        List<String> path = uri.getPathSegments();
        // Any other Uri, an audio one included, names every row here, while a phone's audio tables
        // hold only audio.
        String where = path.contains("images") ? "media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                : path.contains("video") ? "media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : "1";
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) where += " AND _id=" + last;
        return where;
    }

    private static String where(Uri uri, String selection) {
        return selection == null || selection.trim().isEmpty() ? where(uri) : where(uri) + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String columns = projection == null || projection.length == 0 ? "*" : String.join(", ", projection);
        Cursor c = db.rawQuery("SELECT " + columns + " FROM files WHERE " + where(uri, selection)
                + (sortOrder == null || sortOrder.isEmpty() ? "" : " ORDER BY " + sortOrder), args);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        List<String> path = uri.getPathSegments();
        if (!row.containsKey("media_type")) {
            row.put("media_type", path.contains("images") ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    : path.contains("video") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
        }
        String data = row.getAsString("_data");
        if (data != null) {
            File file = new File(data), dir = file.getParentFile();
            long now = System.currentTimeMillis();
            if (!row.containsKey("_display_name")) row.put("_display_name", file.getName());
            if (!row.containsKey("_size")) row.put("_size", file.length());
            if (!row.containsKey("bucket_id") && dir != null) row.put("bucket_id", String.valueOf(dir.getAbsolutePath().toLowerCase().hashCode()));
            if (!row.containsKey("bucket_display_name") && dir != null) row.put("bucket_display_name", dir.getName());
            if (!row.containsKey("date_added")) row.put("date_added", now / 1000);
            if (!row.containsKey("date_modified")) row.put("date_modified", file.lastModified() / 1000);
            if (!row.containsKey("datetaken")) row.put("datetaken", now);
        }
        long id = db.insert("files", null, row);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int n = db.update("files", values, where(uri, selection), args);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int n = db.delete("files", where(uri, selection), args);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        // For a whole table this gives the first row's mime type, or null when empty, where the
        // phone's provider answers a directory type.
        try (Cursor c = query(uri, new String[] {"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
            if (!c.moveToFirst() || c.getString(0) == null) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
