/*
 * Keeps image rows in an in-memory SQLite table and serves query, insert, update, delete and file
 * opening for the external images collection and its id URIs, filling in columns derived from the
 * file on insert.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for a device's media provider before scoped storage, as the app was written for: the
 * images table of content://media/external/images/media, backed by SQLite, whose _data column the
 * app reads and writes. Register it over the "media" authority with
 * Robolectric.setupContentProvider(LegacyMediaProvider.class, MediaStore.AUTHORITY).
 */
public class LegacyMediaProvider extends ContentProvider {
    private static final int IMAGES = 1;
    private static final int IMAGE_ID = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only these two image URIs are matched, and any other URI throws, whereas the device's
        // media provider also serves other collections such as video, audio and files.
        MATCHER.addURI(MediaStore.AUTHORITY, "external/images/media", IMAGES);
        MATCHER.addURI(MediaStore.AUTHORITY, "external/images/media/#", IMAGE_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The null database name makes the table in-memory, so rows are lost when the provider is
        // recreated, unlike the device's provider, which keeps its database on disk.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, title TEXT, mime_type TEXT, bucket_id INTEGER, bucket_display_name TEXT,"
                        + " orientation INTEGER DEFAULT 0, date_added INTEGER, date_modified INTEGER, datetaken INTEGER,"
                        + " _size INTEGER, latitude DOUBLE, longitude DOUBLE, width INTEGER, height INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The selection, narrowed to the row of an id URI. */
    private String where(Uri uri, String selection) {
        switch (MATCHER.match(uri)) {
            case IMAGES:
                return selection;
            case IMAGE_ID:
                return DatabaseUtils.concatenateWhere(selection, "_id = ?");
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** The selection args, with the id of an id URI after them. */
    private String[] args(Uri uri, String[] selectionArgs) {
        return MATCHER.match(uri) == IMAGE_ID
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() })
                : selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query("images", projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return MATCHER.match(uri) == IMAGE_ID ? "image/*" : "vnd.android.cursor.dir/image";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != IMAGES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues row = new ContentValues(values);
        String path = row.getAsString(MediaStore.MediaColumns.DATA);
        if (path != null) {
            // What a device fills in from the file when the values lack it.
            File file = new File(path);
            File folder = file.getParentFile();
            putIfMissing(row, MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            if (folder != null) {
                putIfMissing(row, MediaStore.Images.ImageColumns.BUCKET_ID, folder.getPath().toLowerCase().hashCode());
                putIfMissing(row, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, folder.getName());
            }
            putIfMissing(row, MediaStore.MediaColumns.SIZE, file.length());
            putIfMissing(row, MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            if (bounds.outWidth > 0) {
                putIfMissing(row, MediaStore.Images.ImageColumns.WIDTH, bounds.outWidth);
                putIfMissing(row, MediaStore.Images.ImageColumns.HEIGHT, bounds.outHeight);
            }
        }
        putIfMissing(row, MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        long id = helper.getWritableDatabase().insert("images", null, row);
        if (id < 0) {
            return null;
        }
        Uri inserted = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(inserted, null);
        return inserted;
    }

    private static void putIfMissing(ContentValues row, String column, Object value) {
        if (!row.containsKey(column)) {
            if (value instanceof Long) {
                row.put(column, (Long) value);
            } else if (value instanceof Integer) {
                row.put(column, (Integer) value);
            } else {
                row.put(column, (String) value);
            }
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update("images", values, where(uri, selection), args(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete("images", where(uri, selection), args(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor cursor = query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
        try {
            if (MATCHER.match(uri) != IMAGE_ID || !cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            // The mode argument is ignored and the file always opens read-only, unlike the
            // device's provider, which honours write modes such as "w" and "rw".
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        } finally {
            cursor.close();
        }
    }
}
