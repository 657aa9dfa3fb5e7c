/*
 * Makes a reduced copy of one MediaStore image in the background and registers the copy as a new
 * image. The constructor reads the source URI, the long-side and short-side limits, the output
 * format and the EXIF flag from a Bundle. loadInBackground calls saveReducedImage, which queries
 * the image row, picks a destination folder and file name, decodes a scaled bitmap, writes it,
 * copies EXIF if asked, and inserts the file into MediaStore. The query fills the title, bucketId,
 * dateTaken, location and rotation fields, and the folder and insert steps read them later, so the
 * query has to come first.
 */
package com.minenia.reducepicture;

import android.annotation.SuppressLint;
import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
import android.text.TextUtils;

import com.evrofen.lib.base.DebugLog;
import com.evrofen.lib.base.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ReducePictureLoader <br>
 * 圖片縮圖與儲存
 */
public class ReducePictureLoader extends AsyncTaskLoader<Uri> {

  /** 圖片 URI <br> */
  private Uri uri;
  /** 長邊最大像素 <br> */
  private int resizeLong;
  /** 短邊最大像素 <br> */
  private int resizeShort;
  /** 圖片格式 <br> */
  private int format;
  /** 保留EXIF屬性 <br> */
  private boolean keepExif;

  /** 圖片 Title <br> */
  private String title;
  /** Bucket ID <br> */
  private String bucketId;
  /** 圖片地點 - latitude, longitude <br> */
  private Location location = null;
  /** 圖片日期 - datetaken <br> */
  private long dateTaken = 0L;
  /** CONTEXT <br> */
  private Context context;

  /**
   * Orientation in degrees from the MediaStore row; only 90 and 270 count as rotated when deciding
   * which limit applies to which side.
   */
  private int rotation;

  @Override
  public Uri loadInBackground() {
    return saveReducedImage();
  }

  public ReducePictureLoader(Context context, Bundle bundle) {
    super(context);

    this.context = context;

    if (bundle != null) {

      // With a null bundle every field keeps its default, so uri stays null and saveReducedImage
      // returns null without doing any work.
      uri = bundle.getParcelable("URI");
      resizeLong = bundle.getInt("RESIZE_LONG");
      resizeShort = bundle.getInt("RESIZE_SHORT");
      // A format of 0, which is also used when the key is absent, keeps the source file's
      // extension.
      format = bundle.getInt("FORMAT", 0);
      keepExif = bundle.getBoolean("EXIF");
    }
  }

  /**
   * 圖片縮圖與儲存
   */

  public Uri saveReducedImage() {

    ContentResolver resolver;
    String[] projection;
    Cursor cursor;

    Bitmap bitmap = null;
    Uri result = null;

    DebugLog.log(this.getClass().getSimpleName(), "loadInBackground");

    if (uri != null) {

      resolver = context.getContentResolver();
      // The cursor reads below use indexes 0 to 6, so this column order must not change.
      projection = new String[]{Media.DATA, Media.TITLE, Media.BUCKET_ID, Media.DATE_TAKEN, Media.LATITUDE, Media.LONGITUDE, Media.ORIENTATION };

      File srcFile = null, destDir;
      String sourcePath;
      BitmapFactory.Options options;
      // 設定 Original 尺寸as input value
      int inputLong = resizeLong;
      int inputShort = resizeShort;
      // processMode is 0 when either limit is zero and 2 otherwise; for example, 1600 and 1200
      // give 2, while 0 and 1200 give 0.
      int processMode = (inputLong * inputShort == 0) ? 0 : 2;

      String extension;

      // A format of 1 gives png and 0 keeps the source extension; every other value gives jpg, and
      // 2 to 4 also choose the JPEG quality further down.
      switch (format) {
        case 1:
          extension = "png";
          break;
        case 0:
          extension = null;
          break;
        default:
          extension = "jpg";
      }

      cursor = null;

      try {

        cursor = resolver.query(uri, projection, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {

          sourcePath = cursor.getString(0);

          title = cursor.getString(1);
          bucketId = cursor.getString(2);
          dateTaken = cursor.getLong(3);
          // Location, only when the row has one
          if (!cursor.isNull(4) && !cursor.isNull(5)) {
            location = new Location("Location");

            location.setLatitude(cursor.getDouble(4));
            location.setLongitude(cursor.getDouble(5));
          }
          // Get Rotation
          rotation = cursor.getInt(6);
        } else {

          sourcePath = null;
        }

        srcFile = new File(sourcePath);
        // getReduceFolder reads bucketId, so this call must come after the cursor reads above.
        destDir = getReduceFolder(resolver, uri, srcFile);
        String destPath = getReduceSaveFile(destDir, srcFile, extension).getPath();

        if (destPath == null) {

          return result;
        }

        // Get 圖片 Width, Height
        options = ImageUtils.readImageBounds(sourcePath);

        DebugLog.log(getClass().getSimpleName(), "\u2605" + " Lx:" + inputLong + " Sx:" + inputShort + " W:" + options.outWidth + " H:" + options.outHeight + " R:" + rotation);
        // 圖片 縮小
        if (options.outWidth > options.outHeight) {

          if (rotation == 90 || rotation == 270) {
            // 應縮短長邊Reverse
            inputLong = resizeShort;
            inputShort = resizeLong;
          }
        } else {
          if (rotation != 90 && rotation != 270) {
            // 長邊Reverse
            inputLong = resizeShort;
            inputShort = resizeLong;
          }
        }

        bitmap = ImageUtils.loadBitmap(context, uri, inputLong, inputShort, processMode, false, true);

        if (bitmap != null) {

          boolean isSaveBitmap;

          // The destination can end in jpg with a format of 0 when the source was a jpg, and that
          // case takes the default quality.
          if ("jpg".equals(ImageUtils.getExtension(destPath))) {

            int quality;

            switch (format) {

              case 2:
                quality = 95;
                break;
              case 3:
                quality = 75;
                break;
              case 4:
                quality = 30;
                break;
              default:
                quality = 75;/* Middle */
                break;
            }
            isSaveBitmap = ImageUtils.saveBitmap(bitmap, destPath, quality);
          } else {

            isSaveBitmap = ImageUtils.saveBitmap(bitmap, destPath);
          }

          if (isSaveBitmap) {

            // The decoded bitmap's real size, not the requested limits, is what goes into EXIF and
            // the MediaStore record.
            int res_w = bitmap.getWidth();
            int res_h = bitmap.getHeight();

            // When EXIF is not copied, the location is cleared so that the inserted record carries
            // no GPS position.
            if (keepExif && ImageUtils.isJpeg(sourcePath)) {

              try {

                ImageUtils.copyExifAttributes(destPath, res_w, res_h, new ExifInterface(sourcePath));
              } catch (IOException e) {
                // A failure to copy EXIF is only logged, and the image is still inserted.
                e.printStackTrace();
              }
            } else {
              location = null; /* Remove location */
            }
            // return Result
            result = ImageUtils.insertImage(resolver, destPath, title, dateTaken, 0, location, res_w, res_h);
          }
        }
      } catch (Exception ex) {

        ex.printStackTrace();
      } finally {

        // The bitmap is recycled only after saving has finished, whether or not the save
        // succeeded.
        if (bitmap != null) {

          bitmap.recycle();
        }

        if (cursor != null && !cursor.isClosed()) {

          cursor.close();
        }
      }
    }

    return result;
  }

  @SuppressLint("SimpleDateFormat")
  private File getReduceFolder(final ContentResolver resolver, final Uri uri, final File srcFile) {

    File parentDir = null;
    File newDir = null;
    StringBuilder builder = new StringBuilder();

    if (srcFile == null) {

      return null;
    } else {

      parentDir = srcFile.getParentFile();

      if (parentDir == null) {

        parentDir = new File("/");
      }
      // new DIR name
      String newDirName = context.getString(R.string.album_prefix) + parentDir.getName();
      // PATH
      String parentDirPath = parentDir.getParent();

      String strSDCardPath = Environment.getExternalStorageDirectory().getPath();

      builder.append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath());
      builder.append(File.separator).append(ReduceConstants.reduceAuthority);

      String pictureDir = builder.toString();

      // Already inside the reduce folder: save next to the source
      newDir = parentDir;

      if (parentDirPath.indexOf(pictureDir, 0) != 0) {

        if (parentDirPath.indexOf(strSDCardPath, 0) == 0) {

          builder.setLength(0);
          String subPath = parentDirPath.replaceFirst(strSDCardPath, pictureDir);

          builder.append(subPath);
          builder.append(File.separator).append(newDirName);

          newDir = new File(builder.toString());
        } else {

          // When bucketId is null or empty, a millisecond timestamp becomes the folder name.
          if (TextUtils.isEmpty(bucketId)) {

            Date date = new Date(System.currentTimeMillis());
            bucketId = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(date);/* 設定 Default 名稱 */
          }

          // In this branch the builder still holds pictureDir, because only the other branch
          // resets it, so these parts are added after it.
          builder.append(File.separator).append(ReduceConstants.extraKey).append(File.separator).append(bucketId);
          builder.append(File.separator).append(newDirName);

          newDir = new File(builder.toString());
        }
      }

      if (!newDir.exists()) {

        if (!newDir.mkdirs()) {

          return null;
        }
      }
    }

    return newDir;
  }

  /**
   * Keeps the source file name and swaps its extension when one is given. If that name already
   * exists in destDir, a generated name with the same extension is used instead. Returns null when
   * either argument is null.
   */
  private File getReduceSaveFile(File destDir, File srcFile, String extension) {

    DebugLog.log(getClass().getSimpleName(), "getReduceSaveFile srcFile:" + srcFile.getPath());

    File saveFile = null;
    String fileName;
    String newExt;

    if (srcFile != null && destDir != null) {

      fileName = ImageUtils.getFileName(srcFile.getPath());

      if (extension != null) {
        // 產生檔名
        fileName = ImageUtils.replaceExtension(fileName, extension);
      }
      // 檢查是否已存在同名檔
      saveFile = new File(destDir, fileName);

      if (saveFile.exists()) {

        if (extension == null) {

          // With no target extension, the new name reuses the extension of the existing file.
          newExt = ImageUtils.getFileExtension(saveFile);
        } else {

          newExt = extension;
        }
        // 重新產生檔名
        fileName = ImageUtils.createImageName(newExt);
        // 產生實體檔名
        saveFile = new File(destDir, fileName);
      }

      DebugLog.log(getClass().getSimpleName(), "getReduceSaveFile saveFile:" + saveFile.getPath());
    }

    return saveFile;
  }
}
