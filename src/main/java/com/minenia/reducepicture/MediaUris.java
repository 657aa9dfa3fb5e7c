/*
 * Builds the image query on the device's shared media store as a CursorLoader. create turns an
 * optional bucket id and an order code into a selection and a sort clause, and the static block
 * fixes which columns every cursor carries. Column positions in PROJECTION are fixed, so code that
 * reads the cursor by index can rely on _ID at 0 through LONGITUDE at 9. WIDTH and HEIGHT sit at
 * 10 and 11, but only on API 16 and later.
 */
package com.minenia.reducepicture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

public class MediaUris extends CursorLoader {

    public static final Uri CONTENT_URI = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    /**
     * Filled once in the static block, and its length, 10 or 12, depends on the running API level.
     */
    private static final String[] PROJECTION;

    static {
        // The WIDTH and HEIGHT columns exist only from API 16, so older devices get a shorter
        // array instead of column names they don't know.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            PROJECTION = new String[12];
        } else {
            PROJECTION = new String[10];
        }
        PROJECTION[0] = MediaStore.MediaColumns._ID;
        PROJECTION[1] = MediaStore.Images.ImageColumns.BUCKET_ID;
        PROJECTION[2] = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;
        PROJECTION[3] = MediaStore.Images.ImageColumns.ORIENTATION;
        PROJECTION[4] = MediaStore.MediaColumns.DATA;
        PROJECTION[5] = MediaStore.MediaColumns.TITLE;
        PROJECTION[6] = MediaStore.MediaColumns.DATE_MODIFIED;
        PROJECTION[7] = MediaStore.MediaColumns.SIZE;
        PROJECTION[8] = MediaStore.Images.ImageColumns.LATITUDE;
        PROJECTION[9] = MediaStore.Images.ImageColumns.LONGITUDE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // API Level 16以上の機能を使用しています
            PROJECTION[10] = MediaStore.Images.ImageColumns.WIDTH;
            PROJECTION[11] = MediaStore.Images.ImageColumns.HEIGHT;
        }
    }

    @SuppressLint("InlinedApi")
    public static MediaUris create(Context context, String bucketId, int order) {
        String selection = null;
        String[] args = null;
        String sortOrder;
        // Order 1 sorts oldest modified first and 2 sorts largest file first. Any other value,
        // including 0 and 3, sorts newest modified first.
        switch (order) {
            case 1:
                sortOrder = MediaStore.MediaColumns.DATE_MODIFIED + " ASC";
                break;
            case 2:
                sortOrder = MediaStore.MediaColumns.SIZE + " DESC";
                break;
            default:
                sortOrder = MediaStore.MediaColumns.DATE_MODIFIED + " DESC";
                break;
        }

        // A null bucket id leaves selection and args null, so the query returns every external
        // image.
        if (bucketId != null) {
            selection = MediaStore.Images.Media.BUCKET_ID + "=?";
            args = new String[] { bucketId };
        }

        return new MediaUris(context, MediaUris.CONTENT_URI, MediaUris.PROJECTION, selection, args, sortOrder);
    }

    private MediaUris(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Cursor loadInBackground() {
        return super.loadInBackground();
    }

}
