package com.minenia.reducepicture;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.LinkedHashSet;

/**
 * One row per picture folder, newest first: 0 the id of the folder's newest picture, 1 the bucket
 * id, 2 the folder's name. A non-null path limits the list to the folders under it.
 */
public class BucketCursorLoader extends CursorLoader {

    public static final Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    private static final String[] PROJECTION = { MediaStore.MediaColumns._ID,
            MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME };

    public BucketCursorLoader(Context context, String path) {
        super(context, contentUri, PROJECTION,
                path == null ? null : MediaStore.MediaColumns.DATA + " LIKE ?",
                path == null ? null : new String[] { path + File.separator + "%" },
                MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
    }

    @Override
    public Cursor loadInBackground() {
        Cursor images = super.loadInBackground();
        MatrixCursor buckets = new MatrixCursor(PROJECTION);
        if (images != null) {
            LinkedHashSet<String> seen = new LinkedHashSet<String>();
            while (images.moveToNext()) {
                // The first row of a bucket is its newest picture.
                if (seen.add(images.getString(1))) {
                    buckets.addRow(new Object[] { images.getLong(0), images.getString(1), images.getString(2) });
                }
            }
            images.close();
        }
        buckets.setNotificationUri(getContext().getContentResolver(), contentUri);
        return buckets;
    }
}
