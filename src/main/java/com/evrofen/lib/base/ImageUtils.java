/*
 * Static helpers for images on Android: building file names, parsing paths, looking up MediaStore
 * rows, decoding a bitmap scaled and rotated to fit a view, saving bitmaps, registering and
 * deleting images, reading and writing EXIF orientation, and reading display sizes. Decoding
 * starts in the loadBitmap overloads. They find a file path and a rotation in degrees, taken from
 * EXIF for JPEG paths or from the MediaStore ORIENTATION column for content URIs. They pass both
 * to decodeFitBitmap, which computes the target size and asks buildDecodeOptions for a sample size
 * and pixel config on each attempt. Rotations move between methods as 0, 90, 180 or 270 degrees,
 * and getExifOrientation converts EXIF tag values into that form. The class has no fields, so
 * nothing is kept between calls.
 */
package com.evrofen.lib.base;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.MediaColumns;
import android.text.TextUtils;
import android.view.Display;
import android.webkit.MimeTypeMap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageUtils {

    /**
     * Produces a name of the form IMG_ followed by date, time and milliseconds, ending in .jpg.
     */
    public static String createDefaultImageName(){
        return createImageName(".jpg");
    }

    /**
     * The pattern resolves only down to milliseconds, so two calls in the same millisecond return
     * the same name. A dot is prepended unless ext already starts with one: "png" becomes ".png"
     * and ".png" stays as it is. "a.png" has its dot at index 1, so it becomes ".a.png". An empty
     * ext yields a name ending in a bare dot, and a null ext throws.
     */
    @SuppressLint("SimpleDateFormat")
    public static String createImageName(String ext){
        Date today = new Date(System.currentTimeMillis());
        SimpleDateFormat formatter = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss_SSS");
        if (ext.indexOf(".") != 0){
            ext = "." + ext;
        }
        return  formatter.format(today) + ext;
    }

    /**
     * For content URIs the file path is read from the DATA column of the first row. For every
     * other scheme the URI's own path part is returned. Any exception is printed and gives null: a
     * null uri, a null cursor, a missing column or an empty result.
     */
    public static String getRealPathFromUri(Context context, Uri uri){
        String path = null;
        Cursor cursor = null;
        try{
            if (uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())){
                String[] proj = { MediaColumns.DATA };
                cursor = context.getContentResolver().query(uri, proj, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaColumns.DATA);
                // The moveToFirst result is not checked. On an empty cursor the following
                // getString throws, which lands in the catch and leaves path null.
                cursor.moveToFirst();
                path = cursor.getString(column_index);
            } else {
                // Also reached when uri is null, where getPath throws a NullPointerException that
                // the catch turns into a null result.
                path = uri.getPath();
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            // Runs on success and on failure alike, so the cursor opened above is always released
            // before returning.
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return path;
    }

    /**
     * A file URI is converted by searching the external images table for its path. A content URI
     * is returned unchanged, whichever provider it belongs to. Any other scheme, a null context or
     * a null uri gives null.
     */
    public static Uri toMediaStoreUri(Context context, Uri uri){
        Uri store = null;
        if(context != null && uri != null){
            String scheme = uri.getScheme();
            if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                store = getMediaUriForPath(context, uri.getPath());
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                store = uri;
            }
        }
        return store;
    }

    /**
     * Matches the DATA column exactly against path in the external images table and appends the
     * first matching row's id to that table's URI. With no match or a null cursor the result is
     * null.
     */
    public static Uri getMediaUriForPath(Context context, String path) {
        Cursor cursor = context.getContentResolver().query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            new String[] { MediaColumns._ID },
            MediaColumns.DATA + " = ?",
            new String[] { path },
            null);

        Uri uri = null;
        if (cursor != null && cursor.moveToFirst()) {
            long id = cursor.getLong(0);
            uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        }

        if(cursor != null && !cursor.isClosed()){
            cursor.close();
        }

        return uri;
    }

    /**
     * Returns the text after the last platform separator, so "/sdcard/a/b.jpg" gives "b.jpg". A
     * path with no separator gives null rather than the whole string, and a trailing separator
     * gives an empty string.
     */
    public static String getFileName(String path) {
        String name = null;
        if(path != null){
            int index = path.lastIndexOf(File.separatorChar);
            if(index != -1){
                name = path.substring(index + 1);
            }
        }
        return name;
    }

    /**
     * Directories have no extension here; for files the whole path string is parsed, so a dot in a
     * parent directory name can be picked up.
     */
    public static String getFileExtension(File f) {
        if (f.isDirectory()) {
            return null;
        }
        return ImageUtils.getExtension(f.getPath());
    }

    public static String getExtension(String path){
        String ext = null;
        if(path != null){
            int index = path.lastIndexOf(".");
            if(index != -1){
                ext = path.substring(index + 1);
                index = ext.indexOf("?");
                if(index != -1){
                    ext = ext.substring(0, index);
                }
                index = ext.indexOf("&");
                if(index != -1){
                    ext = ext.substring(0, index);
                }
            }
        }
        return ext;
    }

    /**
     * The extension is lowercased with a fixed locale before the MimeTypeMap lookup, so
     * "PHOTO.JPG" resolves the same as "photo.jpg". An unknown or missing extension gives null.
     */
    public static String getMimeType(String path){
        String type = null;
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String ext = getExtension(path);
        if(ext != null){
            type = mime.getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
        }
        return type;
    }

    /**
     * Decides only from the extension text; the file is never opened. "jpg" and "jpeg" in any
     * letter case count, everything else including null gives false.
     */
    public static boolean isJpeg(String path){
        boolean result = false;
        if(path != null){
            String ext = getExtension(path);
            if(ext != null){
                ext = ext.toLowerCase(Locale.US);
            }
            if(ext != null && (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")) ){
                result = true;
            }
        }
        return result;
    }

    /**
     * Replaces everything after the last dot and keeps the dot itself, so ext should be passed
     * without one: ("a.png", "jpg") gives "a.jpg", while ".jpg" would give "a..jpg". A path
     * without a dot gives null.
     */
    public static String replaceExtension(String path, String ext){
        String newPath = null;
        if(path != null){
            int index = path.lastIndexOf(".");
            if(index >= 0){
                newPath = path.substring(0, index + 1) + ext;
            }
        }
        return newPath;
    }

    /**
     * Adding 0.5 before the cast rounds positive results to the nearest pixel: 3dp at density 1.5
     * is 4.5, plus 0.5 is 5.0, which gives 5. For negative dp the cast truncates toward zero
     * instead.
     */
    public static int dipToPx(Context context, int dp){
        float px = dp * context.getResources().getDisplayMetrics().density + 0.5f;
        return (int) px;
    }

    /**
     * Resolves the URI to a file path first, so this works for URIs that getRealPathFromUri can
     * turn into a path.
     */
    public static BitmapFactory.Options getImageOptions(Context context, Uri uri){
        return readImageBounds(ImageUtils.getRealPathFromUri(context, uri));
    }

    /**
     * Only the header is read; outWidth, outHeight and outMimeType are filled in and no pixels are
     * allocated. A file that cannot be decoded does not throw here, so callers must check the size
     * fields. Null is returned only when an exception escapes the decode.
     */
    public static BitmapFactory.Options readImageBounds(String path){
        BitmapFactory.Options opt = null;
        try{
            opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opt);
        } catch (Exception e){
            e.printStackTrace();
            opt = null;
        }
        return opt;
    }

    /**
     * Same as the full overload with a non-mutable result.
     */
    public static Bitmap loadBitmap(String path, int viewWidth, int viewHeight, int justify, boolean trialRotate, boolean use4444){
        return loadBitmap(path, viewWidth, viewHeight, justify, trialRotate, use4444,false);
    }

    /**
     * The EXIF rotation is read only for paths with a jpg or jpeg extension; other files are
     * decoded with rotation 0. The justify value picks the fitting rule in decodeFitBitmap: 0 fits
     * inside the view, 1 fills it, and any other value stretches to the exact view size.
     * trialRotate allows an extra quarter turn when the view and image orientations differ.
     */
    public static Bitmap loadBitmap(String path, int viewWidth, int viewHeight, int justify, boolean trialRotate, boolean use4444, boolean mutable){
        Bitmap bitmap = null;
        if(path != null){
            int exifRotation = 0;
            if(isJpeg(path)){
                exifRotation = getExifOrientation(path);
            }
            bitmap = decodeFitBitmap(path, exifRotation, viewWidth, viewHeight, justify, trialRotate, use4444, mutable);
        }
        return bitmap;
    }

    /**
     * Same as the full URI overload with a non-mutable result.
     */
    public static Bitmap loadBitmap(Context context, Uri uri, int viewWidth, int viewHeight, int justify, boolean trialRotate, boolean use4444){
        return loadBitmap(context, uri, viewWidth, viewHeight, justify, trialRotate, use4444, false);
    }

    /**
     * Reads both the file path and the rotation from the first row of the provider, so the EXIF
     * header is not consulted on this path. A null cursor, an empty result or a null DATA value
     * returns null without decoding.
     */
    public static Bitmap loadBitmap(Context context, Uri uri, int viewWidth, int viewHeight, int justify, boolean trialRotate, boolean use4444, boolean mutable){
        Bitmap bitmap = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaColumns.DATA, Images.ImageColumns.ORIENTATION}, null, null, null);
        String  path = null;
        int orientation = 0;
        if(cursor != null && cursor.moveToFirst() ){
            path = cursor.getString(0);
            orientation = cursor.getInt(1);
        }
        if(cursor != null && !cursor.isClosed()){
            cursor.close();
        }
        if(path != null){
            bitmap = decodeFitBitmap(path, orientation, viewWidth, viewHeight, justify, trialRotate, use4444, mutable);
        }
        return bitmap;
    }

    /**
     * Decodes the file at a reduced sample size, then applies one matrix that rotates it and
     * scales it to the computed fit size. On OutOfMemoryError it retries with cheaper decode
     * options. Returns null if the file cannot be decoded or every attempt runs out of memory.
     */
    private static Bitmap decodeFitBitmap(String path,
                                          int orientation,
                                          int viewWidth, int viewHeight,
                                          int justify,
                                          boolean extendViewRotate,
                                          boolean use4444, boolean mutable) {
        Bitmap bitmap = null;
        // Attempts run with loopCount 0, 1, 2 and 3, and the loop gives up once the count exceeds
        // 3, so at most four decodes are tried.
        final int MAX_RETRY_COUNT = 3;

        // This first pass decodes only the header; the width and height it reports are the stored
        // dimensions before any EXIF or MediaStore rotation.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt);
        int srcWidth = opt.outWidth;
        int srcHeight = opt.outHeight;
        // The longer stored edge stands in for any view dimension that is zero or negative.
        int maxEdge = srcWidth > srcHeight ? srcWidth : srcHeight;

        //回転用オブジェクトを準備
        Matrix matrix = new Matrix();
        // Records whether the base rotation is a quarter turn, which exchanges the output's width
        // and height.
        boolean swapedWH = false;
        //orientetinが0以外なら現在の画像は縦横反転している可能性がある
        switch(orientation){
            // A 180 degree turn is expressed as scaling by -1 on both axes, which is the same
            // transform. Any value other than 90, 180 or 270 leaves the matrix unrotated.
            case 90:
                matrix.postRotate(90);
                swapedWH= true;
                break;
            case 180:
                matrix.postScale(-1, -1);
                break;
            case 270:
                matrix.postRotate(270);
                swapedWH = true;
                break;
        }

        //回転後の幅、高さ
        int clcWidth = swapedWH ? srcHeight : srcWidth;
        // These are the dimensions after the base rotation. For example, a stored 4000x3000 image
        // with orientation 90 is treated as 3000x4000.
        int clcHeight = swapedWH ? srcWidth : srcHeight;

        int fitWidth;
        int fitHeight;

        // A missing width or height makes the target a square of the longest image edge, and
        // justify is forced to 0. Together these fit the image inside its own size, which keeps it
        // unscaled.
        if( viewWidth <= 0 ){
            viewWidth = maxEdge;
            justify = 0;
        }

        if( viewHeight <= 0 ){
            viewHeight = maxEdge;
            justify = 0;
        }

        // Viewと画像の縦横の向きが異なる場合は画像を90度回転
        boolean extendViewed = false;
        // The product is negative only when one of view and image is landscape and the other
        // portrait. If either is square the product is zero and nothing turns. For example, view
        // 1080x1920 (difference -840) against image 4000x3000 (difference +1000) gives a negative
        // product, so the image is treated as 3000x4000 and gets another 90 degree turn.
        if( extendViewRotate ){
            if( (viewWidth - viewHeight) * (clcWidth - clcHeight) < 0 ){
                int swap = clcWidth;
                clcWidth = clcHeight;
                clcHeight = swap;

                matrix.postRotate(90);

                DebugLog.log("fitLoadBitmap", "縦横回転");

                extendViewed = true;
            }
        }

        // 最終的にViewに収まる画像幅, 画像高さを計算
        float clcWidthScale  = (float)viewWidth / clcWidth;
        // These are the ratios of view size to rotated image size on each axis; a value below 1
        // means the image must shrink on that axis.
        float clcHeightScale = (float)viewHeight / clcHeight;
        switch (justify) {
            // Mode 0 applies the smaller ratio and only ever shrinks. View 1080x1920 with image
            // 3000x4000 gives width ratio 0.36 and height ratio 0.48. The width ratio is smaller
            // and below 1, so the result is 1080 by (int)(4000*0.36) = 1440. When the chosen ratio
            // is 1 or more, the native size is kept and small images are not enlarged.
            case 0: //画像がView内に収まる様に
                if (clcWidthScale > clcHeightScale) {
                    if (clcHeightScale < 1) {
                        fitHeight = viewHeight;
                        fitWidth = (int) (clcWidth * clcHeightScale);
                    } else {
                        fitWidth = clcWidth;
                        fitHeight = clcHeight;
                    }
                } else {
                    if (clcWidthScale < 1) {
                        fitWidth = viewWidth;
                        fitHeight = (int) (clcHeight * clcWidthScale);
                    } else {
                        fitWidth = clcWidth;
                        fitHeight = clcHeight;
                    }
                }
                break;
            // Mode 1 applies the larger ratio, so the result covers the view and may exceed it on
            // one axis; it is not cropped. With the same inputs, the height ratio 0.48 is chosen,
            // giving (int)(3000*0.48) = 1440 by 1920. As in mode 0, a ratio of 1 or more keeps the
            // native size.
            case 1: //Viewが画像で埋め尽くされる様に
                if (clcWidthScale < clcHeightScale) {
                    if (clcHeightScale < 1) {
                        fitHeight = viewHeight;
                        fitWidth = (int) (clcWidth * clcHeightScale);
                    } else {
                        fitWidth = clcWidth;
                        fitHeight = clcHeight;
                    }
                } else {
                    if (clcWidthScale < 1) {
                        fitWidth = viewWidth;
                        fitHeight = (int) (clcHeight * clcWidthScale);
                    } else {
                        fitWidth = clcWidth;
                        fitHeight = clcHeight;
                    }
                }
                break;
            // Any other justify value stretches to the exact view size, so the aspect ratio can
            // change.
            default:
                fitHeight = viewHeight;
                fitWidth = viewWidth;
        }

        DebugLog.log("fitLoadBitmap clcWidth:", clcWidth);
        DebugLog.log("fitLoadBitmap clcHeight:", clcHeight);
        DebugLog.log("fitLoadBitmap viewWidth:", viewWidth);
        DebugLog.log("fitLoadBitmap viewHeight:", viewHeight);
        DebugLog.log("fitLoadBitmap fitWidth:", fitWidth);
        DebugLog.log("fitLoadBitmap fitHeight:", fitHeight);

        int loopCount = 0;
        do {
            // The base matrix is copied on each attempt because a scale is appended to it below;
            // appending to the shared one would compound scales across retries.
            Matrix loadMatrix = new Matrix(matrix);
            BitmapFactory.Options decodeOptions;
            // The overload that sets inMutable is used only on Honeycomb and later; older builds
            // use the one without that field.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                decodeOptions = ImageUtils.buildDecodeOptions(clcWidth, clcHeight, fitWidth, fitHeight, use4444, mutable, loopCount);
            } else {
                decodeOptions = ImageUtils.buildDecodeOptions(clcWidth, clcHeight, fitWidth, fitHeight, use4444, loopCount);
            }
            try {
                DebugLog.log("fitLoadBitmap Create:", path);

                // The decoded bitmap keeps the stored orientation and is smaller than the file by
                // roughly inSampleSize on each side. A null result means the file could not be
                // decoded and leads straight to the break, without a retry.
                bitmap = BitmapFactory.decodeFile(path, decodeOptions);
                if (bitmap != null) {
                    // After the matrix turns the image by an odd number of quarter turns, its
                    // width is the decoded height, so the scale factors divide by the swapped
                    // dimensions. A 90 plus 90 or 270 plus 90 turn ends up on the stored axes
                    // again. Example: a stored 4000x3000 image at rotation 90 is decoded at sample
                    // 2 as 2000x1500. For a fit of 1080x1440 the factors are 1080/1500 = 0.72 and
                    // 1440/2000 = 0.72.
                    int decodedWidth = bitmap.getWidth();
                    int decodedHeight = bitmap.getHeight();
                    float dx;
                    float dy;

                    //エリアと生成画像の縦横が等しければ, 縦横回転しない
                    if( swapedWH ^ extendViewed){
                        // エリアと生成画像の縦横が異なるので縦横反転
                        dx = (float)fitWidth / decodedHeight;
                        dy = (float)fitHeight / decodedWidth;
                    } else {
                        // エリアと生成画像の縦横が等しい
                        dx = (float)fitWidth / decodedWidth;
                        dy = (float)fitHeight / decodedHeight;
                    }
                    loadMatrix.postScale(dx, dy);
                    // A single filtered transform applies the rotation and the scale together and
                    // replaces the reference returned to the caller.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, decodedWidth, decodedHeight, loadMatrix, true);
                }
                // Leaves the loop after any attempt that did not throw, whether or not decoding
                // produced a bitmap.
                break;
            } catch (OutOfMemoryError e) {
                // Each failure raises loopCount. The next attempt therefore switches away from
                // ARGB_8888 and, from the second retry onward, doubles the sample size.
                System.gc();
                loopCount++;
                DebugLog.log("FitLoadBitmap Retry Count:", loopCount);
                // After the fourth failed attempt any bitmap still referenced is recycled and null
                // is returned.
                if(loopCount > MAX_RETRY_COUNT){
                    if( bitmap != null){
                        bitmap.recycle();
                    }
                    bitmap = null;
                    break;
                }
            }
        } while(true);

        return bitmap;
    }

    /**
     * A quality of 0 falls into the defaults, giving JPEG at 95 or PNG at 100.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path){
        return saveBitmap(bitmap, path, 0);
    }

    /**
     * Only the extensions png and PNG select PNG; every other extension, or none, writes JPEG. For
     * PNG an out-of-range quality becomes 100. For JPEG, 0 or below becomes 95 and above 100
     * becomes 100.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path, int quality){
        boolean result = false;
        if(path != null && bitmap != null){
            String ext = getExtension(path);
            CompressFormat format = null;
            // getExtension returns the extension without its dot, so only the bare "PNG" and "png"
            // forms can match here.
            if(ext != null && (ext.equals("PNG") || ext.equals("png") || ext.equals(".png") || ext.equals(".PNG")) ){
                format = CompressFormat.PNG;
                if( quality <= 0 || quality > 100 ){
                    quality = 100;
                }
            } else {
                // Examples for JPEG: -5 becomes 95, 150 becomes 100, 80 stays 80.
                quality = quality <= 0 ? 95 : ( quality > 100 ? 100 : quality );
                format = CompressFormat.JPEG;
            }
            BufferedOutputStream bos = null;
            try{
                // An existing file at path is overwritten. A missing parent directory raises
                // FileNotFoundException, which returns false.
                bos = new BufferedOutputStream( new FileOutputStream(new File(path) )  );
                // The boolean returned by compress is not checked, so a true result means the
                // stream was written and flushed without an IOException.
                bitmap.compress(format, quality, bos);
                bos.flush();
                result = true;
            } catch (FileNotFoundException e){
                e.printStackTrace();
                result =  false;
            } catch (IOException e){
                e.printStackTrace();
                result =  false;
            } finally {
                // The stream is closed in every case; a failure while closing is printed and does
                // not change the result.
                if(bos != null){
                    try{
                        bos.close();
                    } catch (IOException e){
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Creates or updates the external images row whose DATA column equals path, and returns its
     * URI, or null if the insert fails. A null title becomes the file name, and a dateTaken of 0
     * becomes the current time. width and height are stored only on Jelly Bean and later, and only
     * when positive.
     */
    public static Uri insertImage(ContentResolver cr, String path, String title, long dateTaken, int orientation, Location lc, int width, int height) {
        String filename = ImageUtils.getFileName(path);
        String mime = ImageUtils.getMimeType(path);

        if(title == null){
            title = filename;
        }

        if(dateTaken == 0){
            dateTaken = System.currentTimeMillis();
        }

        ContentValues values = new ContentValues();
        values.put(Images.ImageColumns.TITLE, title);
        values.put(Images.ImageColumns.DISPLAY_NAME, filename);
        values.put(Images.ImageColumns.MIME_TYPE, mime);
        values.put(Images.ImageColumns.DATA, path);
        values.put(Images.ImageColumns.DATE_TAKEN, dateTaken);
        // An orientation of 0 triggers a read of the file's EXIF header. The column is written
        // only when a nonzero angle results, so on an update an existing value is left in place.
        if(orientation == 0){
            orientation = ImageUtils.getExifOrientation(path);
        }
        if(orientation != 0){
            values.put(Images.ImageColumns.ORIENTATION, orientation);
        }

        if (lc != null) {
            values.put(Images.ImageColumns.LATITUDE, lc.getLatitude());
            values.put(Images.ImageColumns.LONGITUDE, lc.getLongitude());
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            if(width > 0){
                values.put("width", width);
            }
            if(height > 0){
                values.put("height", height);
            }
        }

        long id = 0;
        Uri uri = null;
        // An existing row for the same path is looked up first, so calling this twice for one file
        // updates the row rather than adding a duplicate.
        Cursor cursor = cr.query(
                Media.EXTERNAL_CONTENT_URI, new String[] {MediaColumns._ID},
                MediaColumns.DATA + " = ?",
                new String[]{ path },null);

        if (cursor != null){
            if(cursor.moveToFirst()){
                id = cursor.getLong(0);
                uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            }

            if(!cursor.isClosed()){
                cursor.close();
            }
        }

        if(uri == null){
            uri = cr.insert(Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                cr.notifyChange(uri, null);
            }
        } else {
            // The selection is built from the numeric id read from the cursor, so it matches
            // exactly the row found above. Observers are notified only when at least one row
            // changed.
            int count = cr.update(Media.EXTERNAL_CONTENT_URI, values, MediaColumns._ID + " = " + id, null);
            if( count > 0){
                cr.notifyChange(uri, null);
            }
        }
        return uri;
    }

    /**
     * Removes the MediaStore row for path, if there is one, and then the file. The result reflects
     * only the file step: a file that does not exist counts as success, and the result of the
     * provider delete is ignored.
     */
    public static boolean deleteImage(Context context, String path){
        boolean result = false;

        Uri uri = getMediaUriForPath(context, path);
        if (uri != null) {
            context.getContentResolver().delete(uri, null, null);
        }

        File f = new File(path);
        if(f.exists()){
            result = f.delete();
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Reads the ORIENTATION column of the first row, giving 0 when the cursor is null or empty.
     */
    public static int getOrientation(Context context, Uri uri){
        int orientation = 0;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{ Images.ImageColumns.ORIENTATION }, null, null, null);
        if(cursor != null && cursor.moveToFirst() ){
            orientation = cursor.getInt(0);
        }
        if(cursor != null && !cursor.isClosed()){
            cursor.close();
        }
        return orientation;
    }

    /**
     * Only the three pure rotation tag values map to 90, 180 and 270. A missing tag, a normal
     * value, the mirrored values, an empty path or an unreadable header all give 0.
     */
    public static int getExifOrientation(String path){
        int orientation = 0;
        if (!TextUtils.isEmpty(path)) {
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(path);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if(exif != null){
                int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                if (rotation != -1) {
                    switch(rotation){
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            orientation = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            orientation = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            orientation = 270;
                            break;
                    }
                }
            }
        }
        return orientation;
    }

    /**
     * Adds a clockwise turn of orientation degrees to the transform already recorded in the file's
     * EXIF tag and writes back the combined tag. Returns false for an empty path, a name without a
     * jpg or jpeg extension, an angle that is not a multiple of 90, or an IOException. A turn of 0
     * returns true without writing.
     */
    public static boolean setExifRotation(String path, int orientation) {
        boolean result = true;
        int exifOrientation = 0;
        int outputOrientation = 0;

        if (TextUtils.isEmpty(path)) {
            return false;
        }

        //JPEG以外の場合は処理しない
        if (!isJpeg(path)) {
            return false;
        }

        //回転角度を360度未満に正規化
        orientation = orientation % 360;

        //負回転を正回転に変換
        switch(orientation){
            // Java's % keeps the sign of the left operand, so 450 becomes 90, -450 becomes -90 and
            // 720 becomes 0. The negative quarter turns are then mapped to their positive
            // equivalents.
            case 0:
            case 90:
            case 180:
            case 270:
                break;
            case -90:
                orientation = 270;
                break;
            case -180:
                orientation = 180;
                break;
            case -270:
                orientation = 90;
                break;
            case -360:
            case 360:
                orientation = 0;
                break;
            default:
                // Angles such as 45 or 100 are rejected before the file is opened.
                return false;
        }

        try {
            ExifInterface exifIF = new ExifInterface(path);
            // A missing tag reads as 0, which is the undefined value and is treated like normal.
            exifOrientation = exifIF.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

            // Each case maps the current tag plus the requested turn to the tag for the combined
            // transform. For example, ROTATE_90 plus 180 gives ROTATE_270, and FLIP_HORIZONTAL
            // plus 90 gives TRANSVERSE. The angle is always 0, 90, 180 or 270 here, so every inner
            // switch covers it.
            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_UNDEFINED:
                case ExifInterface.ORIENTATION_NORMAL:
                    switch (orientation) {
                        case 90:
                            outputOrientation = ExifInterface.ORIENTATION_ROTATE_90;
                            break;
                        case 180:
                            outputOrientation = ExifInterface.ORIENTATION_ROTATE_180;
                            break;
                        case 270:
                            outputOrientation = ExifInterface.ORIENTATION_ROTATE_270;
                            break;
                        case 0://変化なし
                            return true;
                    }
                    break;

                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL://左右反転
                    switch (orientation) {
                        case 90:
                            outputOrientation = ExifInterface.ORIENTATION_TRANSVERSE;
                            break;
                        case 180:
                            outputOrientation = ExifInterface.ORIENTATION_FLIP_VERTICAL;
                            break;
                        case 270:
                            outputOrientation = ExifInterface.ORIENTATION_TRANSPOSE;
                            break;
                        case 0://変化なし
                            return true;
                    }
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180://180度回転
                    switch (orientation) {
                        case 90:
                            outputOrientation = ExifInterface.ORIENTATION_ROTATE_270;
                            break;
                        case 180:
                            outputOrientation = ExifInterface.ORIENTATION_NORMAL;
                            break;
                        case 270:
                            outputOrientation = ExifInterface.ORIENTATION_ROTATE_90;
                            break;
                        case 0://変化なし
                            return true;
                    }
                    break;

                case ExifInterface.ORIENTATION_FLIP_VERTICAL://上下反転
                    switch (orientation) {
                        case 90:
                            outputOrientation = ExifInterface.ORIENTATION_TRANSPOSE;
                            break;
                        case 180:
                            outputOrientation = ExifInterface.ORIENTATION_FLIP_HORIZONTAL;
                            break;
                        case 270:
                            outputOrientation = ExifInterface.ORIENTATION_TRANSVERSE;
                            break;
                        case 0://変化なし
                            return true;
                    }
                    break;

                case ExifInterface.ORIENTATION_ROTATE_90://時計回りに90度
                    switch (orientation) {
                        case 90:
                            outputOrientation = ExifInterface.ORIENTATION_ROTATE_180;
                            break;
                        case 180:
                            outputOrientation = ExifInterface.ORIENTATION_ROTATE_270;
                            break;
                        case 270:
                            outputOrientation = ExifInterface.ORIENTATION_NORMAL;
                            break;
                        case 0://変化なし
                            return true;
                    }
                    break;

                case ExifInterface.ORIENTATION_TRANSPOSE://左上から右下の対角線で反転
                    switch (orientation) {
                        case 90:
                            outputOrientation = ExifInterface.ORIENTATION_FLIP_HORIZONTAL;
                            break;
                        case 180:
                            outputOrientation = ExifInterface.ORIENTATION_TRANSVERSE;
                            break;
                        case 270:
                            outputOrientation = ExifInterface.ORIENTATION_FLIP_VERTICAL;
                            break;
                        case 0://変化なし
                            return true;
                    }
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270://時計回りに270度
                    switch (orientation) {
                        case 90:
                            outputOrientation = ExifInterface.ORIENTATION_NORMAL;
                            break;
                        case 180:
                            outputOrientation = ExifInterface.ORIENTATION_ROTATE_90;
                            break;
                        case 270:
                            outputOrientation = ExifInterface.ORIENTATION_ROTATE_180;
                            break;
                        case 0://変化なし
                            return true;
                    }
                    break;

                case ExifInterface.ORIENTATION_TRANSVERSE://右上から左下の対角線上に反転
                    switch (orientation) {
                        case 90:
                            outputOrientation = ExifInterface.ORIENTATION_FLIP_VERTICAL;
                            break;
                        case 180:
                            outputOrientation = ExifInterface.ORIENTATION_TRANSPOSE;
                            break;
                        case 270:
                            outputOrientation = ExifInterface.ORIENTATION_FLIP_HORIZONTAL;
                            break;
                        case 0://変化なし
                            return true;
                    }
                    break;

                default://未知の値はそのまま書き戻す
                    outputOrientation = exifOrientation;
                    break;
            }

            // Only the orientation tag changes; the pixel data is not rotated.
            exifIF.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(outputOrientation));
            exifIF.saveAttributes();

        } catch (IOException ex) {
            ex.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Opens the EXIF header of the file at newFilePath and marks it as unrotated. It sets the
     * image length and width when these are positive, then copies each listed tag from inputExif
     * that has a non-empty value. Returns true once the header is saved and false for an empty
     * path or an IOException. inputExif is dereferenced with no null check, and only IOException
     * is caught.
     */
    @SuppressLint("InlinedApi")
    public static boolean copyExifAttributes(String newFilePath, int width, int height, ExifInterface inputExif) {
        boolean result = false;
        if (!TextUtils.isEmpty(newFilePath)) {
            String value;
            try {
                ExifInterface outputExif = new ExifInterface(newFilePath);

                DebugLog.log("EXIF 2", outputExif);

                // Set first, and not copied from inputExif, so the new file is displayed as stored
                // whatever the source header recorded.
                outputExif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));

                if (height > 0) {
                    outputExif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(height));
                }

                if (width > 0) {
                    outputExif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(width));
                }

                value = inputExif.getAttribute(ExifInterface.TAG_DATETIME);
                if (!TextUtils.isEmpty(value)) {
                    outputExif.setAttribute(ExifInterface.TAG_DATETIME, value);
                }

                value = inputExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                if (!TextUtils.isEmpty(value)) {
                    outputExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, value);
                }

                value = inputExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                if (!TextUtils.isEmpty(value)) {
                    outputExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, value);
                }

                value = inputExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                if (!TextUtils.isEmpty(value)) {
                    outputExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, value);
                }

                value = inputExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
                if (!TextUtils.isEmpty(value)) {
                    outputExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, value);
                }

                value = inputExif.getAttribute(ExifInterface.TAG_FLASH);
                if (!TextUtils.isEmpty(value)) {
                    outputExif.setAttribute(ExifInterface.TAG_FLASH, value);
                }

                value = inputExif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
                if (!TextUtils.isEmpty(value)) {
                    outputExif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, value);
                }

                value = inputExif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
                if (!TextUtils.isEmpty(value)) {
                    outputExif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, value);
                }

                value = inputExif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
                if (!TextUtils.isEmpty(value)) {
                    outputExif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, value);
                }

                value = inputExif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD);
                if (!TextUtils.isEmpty(value)) {
                    outputExif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, value);
                }

                value = inputExif.getAttribute(ExifInterface.TAG_MAKE);
                if (!TextUtils.isEmpty(value)) {
                    outputExif.setAttribute(ExifInterface.TAG_MAKE, value);
                }

                value = inputExif.getAttribute(ExifInterface.TAG_MODEL);
                if (!TextUtils.isEmpty(value)) {
                    outputExif.setAttribute(ExifInterface.TAG_MODEL, value);
                }

                value = inputExif.getAttribute(ExifInterface.TAG_WHITE_BALANCE);
                if (!TextUtils.isEmpty(value)) {
                    outputExif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, value);
                }

                // The altitude tags are read and written only on Gingerbread and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    value = inputExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
                    if (!TextUtils.isEmpty(value)) {
                        outputExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, value);
                    }

                    value = inputExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF);
                    if (!TextUtils.isEmpty(value)) {
                        outputExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, value);
                    }
                }

                // Aperture, exposure time and ISO are read and written only on Honeycomb and
                // later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    value = inputExif.getAttribute(ExifInterface.TAG_F_NUMBER);
                    if (!TextUtils.isEmpty(value)) {
                        outputExif.setAttribute(ExifInterface.TAG_F_NUMBER, value);
                    }

                    value = inputExif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
                    if (!TextUtils.isEmpty(value)) {
                        outputExif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, value);
                    }

                    value = inputExif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
                    if (!TextUtils.isEmpty(value)) {
                        outputExif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, value);
                    }
                }
                outputExif.saveAttributes();
                result = true;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Builds full decode options for the given retry count. The first attempt (0) uses
     * ARGB_8888; later attempts use ARGB_4444 when use4444 is set, else RGB_565.
     */
    public static BitmapFactory.Options buildDecodeOptions(int clcWidth, int clcHeight, int fitWidth, int fitHeight, boolean use4444, int retryCount){
        BitmapFactory.Options bopt = new BitmapFactory.Options();
        bopt.inJustDecodeBounds = false;
        if(retryCount == 0){
            bopt.inPreferredConfig = Config.ARGB_8888;
        } else if(use4444){
            bopt.inPreferredConfig = Config.ARGB_4444;
        } else {
            bopt.inPreferredConfig = Config.RGB_565;
        }
        // The sample size is the floor of the smaller size ratio. Image 3000x4000 fit to 1080x1440
        // gives min(2, 2) = 2. A fit larger than the image gives 0, which is raised to 1.
        int sampling = Math.min( (int)Math.floor(clcWidth / (double)fitWidth), (int)Math.floor(clcHeight / (double)fitHeight));
        if(sampling < 1){
            sampling = 1;
        }
        // Retry 1 changes only the pixel config. Retry 2 doubles the sample size and retry 3
        // multiplies it by 4, so 2 becomes 4 and then 8.
        if(retryCount > 1){
            sampling = (int)(sampling * Math.pow(2, retryCount - 1));
        }
        bopt.inSampleSize = sampling;

        return bopt;
    }

    /**
     * Same computation as the overload above, and it also sets inMutable, which exists only from
     * Honeycomb on.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static BitmapFactory.Options buildDecodeOptions(int clcWidth, int clcHeight, int fitWidth, int fitHeight, boolean use4444, boolean mutable, int retryCount){
        BitmapFactory.Options bopt = new BitmapFactory.Options();
        bopt.inJustDecodeBounds = false;
        bopt.inMutable = mutable;
        if(retryCount == 0){
            bopt.inPreferredConfig = Config.ARGB_8888;
        } else if(use4444){
            bopt.inPreferredConfig = Config.ARGB_4444;
        } else {
            bopt.inPreferredConfig = Config.RGB_565;
        }
        int sampling = Math.min( (int)Math.floor(clcWidth / (double)fitWidth), (int)Math.floor(clcHeight / (double)fitHeight));
        if(sampling < 1){
            sampling = 1;
        }
        if(retryCount > 1){
            sampling = (int)(sampling * Math.pow(2, retryCount - 1));
        }
        bopt.inSampleSize = sampling;

        return bopt;
    }

    /**
     * Fills the rectangle from the window's decor view. A null activity gives an empty rectangle
     * with all sides 0.
     */
    public static Rect getVisibleFrame(Activity context){
        Rect  rect  = new Rect();
        if (context != null) {
            context.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        }
        return rect;
    }

    /**
     * Jelly Bean MR1 and later use getRealSize. From Honeycomb MR2 up to that level, the raw width
     * and height are read through reflection, and any failure falls back to getSize. Below
     * Honeycomb MR2, or for a null activity, the result stays (0, 0).
     */
    @SuppressLint("NewApi")
    public static Point getRealDisplaySize(Activity context){
        Point size = new Point(0, 0);
        if (context != null) {
            Display display = context.getWindowManager().getDefaultDisplay();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                display.getRealSize(size);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                try {
                    int width;
                    int height;
                    Method getRawWidth;
                    Method getRawHeight;
                    getRawWidth = Display.class.getMethod("getRawWidth");
                    getRawHeight = Display.class.getMethod("getRawHeight");
                    width = (Integer) getRawWidth.invoke(display);
                    height = (Integer) getRawHeight.invoke(display);
                    size.set(width, height);
                } catch (Exception e1) {
                    display.getSize(size);
                    e1.printStackTrace();
                }
            }
        }
        return size;
    }
}
