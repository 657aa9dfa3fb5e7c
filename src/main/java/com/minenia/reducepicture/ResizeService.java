/*
 * An IntentService that, for each intent, reads the job settings from extras into fields and then
 * deletes a batch of media-store images, shrinks one file given by path, or shrinks a batch of
 * media-store images. It runs in the foreground with a notification. Progress goes to that
 * notification and, when a Messenger extra was sent, to the Messenger as messages with arg1 0 and
 * arg2 a percent. Shrunk copies are written into a mirror folder under the public Pictures
 * directory and inserted into the media store. The fields hold only the latest intent's settings,
 * which the helper methods read.
 */
package com.minenia.reducepicture;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.evrofen.lib.base.DebugLog;
import com.evrofen.lib.base.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ResizeService extends IntentService {

	private Messenger messenger = null;
	private ContentResolver contentResolver;
	
	public ResizeService() {
		this("ResizeService");
	}

	public ResizeService(String name) {
		super(name);
	}

	/**
	 * Keys are media-store image ids. Only entries mapped to true are processed, but every key
	 * counts toward progress and total.
	 */
	private HashMap<Long, Boolean> idMap;
	private String path;
	/**
	 * 1 deletes, 2 shrinks the single file in path, and any other value shrinks the idMap batch.
	 * onDestroy also reads it to choose the final message.
	 */
	private int mode;
	/**
	 * Target long and short sides. If either is 0, processMode stays 0 instead of 2.
	 */
	private int resizeLong;
	private int resizeShort;
	/**
	 * 0 keeps the source extension, 1 writes png, and any other value writes jpg.
	 */
	private int format;
	/**
	 * Defaults to true when the extra is absent.
	 */
	private boolean exif;
	
	@Override
	protected void onHandleIntent(Intent intent) {
		DebugLog.log(getClass().getSimpleName(), "onHandleIntent");
		messenger = (Messenger) intent.getExtras().get(
				"com.minenia.reducepicture.EXTRA_RESIZE_MESSENGER");
		idMap = (HashMap<Long, Boolean>) intent
				.getSerializableExtra("ID_MAP");
		path = intent.getStringExtra("PATH");
		mode = intent.getIntExtra("MODE", 0);
		resizeLong = intent.getIntExtra("RESIZE_LONG", 0);
		resizeShort = intent.getIntExtra("RESIZE_SHORT", 0);
		format = intent.getIntExtra("FORMAT", 0);
		exif = intent.getBooleanExtra("EXIF", true);

		// The intent is ignored, with no notification shown, unless it carries a non-empty idMap
		// or a path.
		if ((idMap != null && idMap.size() != 0) || path != null) {
			contentResolver = getContentResolver();
			switch(mode){
			case 1:
				showForegroundNotification(1);
				deleteAll();
				break;
			case 2:
				showForegroundNotification(0);
				reduceSingle(path);
				break;
			default:
				showForegroundNotification(0);
				reduceAll();
				break;
			}
		}
	}
	
	
	@Override
	public void onDestroy() {
		DebugLog.log("ResizeService", "onDestroy");
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			nm.cancel(R.string.app_name);
		}

		// arg1 10 marks the end of a delete job and 9 the end of a reduce job. arg2 is 0.
		if (messenger != null) {
			Message msg = Message.obtain();
			if(mode == 1){
				msg.arg1 = 10;
			}else{
				msg.arg1 = 9;
			}
			msg.arg2 = 0;
			try {
				messenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}


	/**
	 * The parameter shadows the mode field: 1 picks the deleting texts and any other value the
	 * reducing ones. notify and startForeground share the R.string.app_name id, so
	 * showNotification's progress texts replace this notification and onDestroy's cancel removes
	 * it.
	 */
	private void showForegroundNotification(int mode){
		String text;
		String ticker;
		if(mode == 1){
			text = getString(R.string.notify_text_deleting);
			ticker = getString(R.string.notify_ticker_deleting);
		}else{
			text = getString(R.string.notify_text_reducing);
			ticker = getString(R.string.notify_ticker_reducing);
		}
		Notification notification = new NotificationCompat.Builder(this)
		.setContentTitle(getString(R.string.app_name))
		.setContentText(text)
		.setSmallIcon(R.drawable.notify_icon)
		.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notify_icon_large))
		.setTicker(ticker)
		.build();
	    
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(R.string.app_name, notification);
		this.startForeground(R.string.app_name, notification);
	}
	/**
	 * Each call uses the same id, so it overwrites the previous progress text.
	 */
	private void showNotification(String info){
		Notification notification = new NotificationCompat.Builder(this)
		.setContentTitle(getString(R.string.app_name))
		.setContentText(info)
		.setSmallIcon(R.drawable.notify_icon)
		.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notify_icon_large))
		.setTicker(info)
		.build();
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(R.string.app_name, notification);
	}
	
	
	/**
	 * For each selected id, reports progress and reads the path, title, bucket, date, location and
	 * orientation from the media store. It then picks the target file, decodes a bitmap bounded by
	 * a box that depends on orientation, and saves it. Finally it copies EXIF when asked and
	 * inserts the new file into the media store. The source file is left in place.
	 */
	private void reduceAll(){
		int total = idMap.size();
		Cursor cursor = null;
		Bitmap src = null;

		String data_path = null;
		String title = null;
		String bucket_id = null;
		long date_taken = 0;
		Location location = null; 
		int orientation = 0; 
		File saveDir = null;
		String lastBucketId = null;
		
		String[] targetFields = { ImageColumns.DATA, ImageColumns.TITLE, ImageColumns.BUCKET_ID,ImageColumns.DATE_TAKEN,	ImageColumns.LATITUDE, ImageColumns.LONGITUDE, ImageColumns.ORIENTATION };
		int processMode = 0;
		// The product is nonzero only when both sides are set: 1600 by 1200 gives processMode 2,
		// while 1600 by 0 leaves it 0.
		if(resizeLong*resizeShort!=0){
			processMode = 2;
		}
		String fileExtension = null;
		switch(format){
		case 0:
			fileExtension = null;
			break;
		case 1:
			fileExtension = "png";
			break;
		default:
			fileExtension = "jpg";
			break;
		}
		
		try {
			int progress = 0;
			// A HashMap gives no fixed order, and progress counts every key visited, including
			// skipped ones. With 4 keys where the third is false, the reports are 25, 50 and 100
			// percent.
			for (long id : idMap.keySet()) {
				try {
					progress++;
					if (!idMap.get(id)) {
						continue;
					}
					String info = getString(R.string.notify_text_reduce_progress, progress, total);
					showNotification(info);
					if (messenger != null) {
						Message msg = Message.obtain();
						msg.obj = info;
						msg.arg1 = 0;
						msg.arg2 = progress * 100 / total;
						try {
							messenger.send(msg);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}

					Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
					// Closing the previous row's cursor before the next query keeps one cursor
					// open at a time. The finally block closes the last one.
					if(cursor!=null)cursor.close();
					cursor = contentResolver.query(contentUri, targetFields, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						data_path      = cursor.getString(0);
						title          = cursor.getString(1);
						bucket_id      = cursor.getString(2);
						date_taken     = cursor.getLong(3);
						location       = null;
						// location is reset to null first so one image's coordinates can't carry
						// over to the next. It is set only when both latitude and longitude are
						// non-null.
						if (!cursor.isNull(4) && !cursor.isNull(5)) {
							location = new Location("Location");
							location.setLatitude( cursor.getDouble(4) );
							location.setLongitude( cursor.getDouble(5) );
						}
						orientation    = cursor.getInt(6);
					}else{
						continue;
					}

					File srcFile = new File(data_path);
					// When getAlbumDirectory returns null after a failed mkdirs, getReduceSaveFile
					// also returns null and the image is skipped.
					if(!bucket_id.equals(lastBucketId)){//相册不同，创建新的目录
						saveDir = getAlbumDirectory(bucket_id, srcFile);
						lastBucketId = bucket_id;
					}
					File saveFile = getReduceSaveFile(saveDir,srcFile,fileExtension);
					String saveName = saveFile == null ? null : saveFile.getPath();
					if(saveName == null){
						continue;
					}

					BitmapFactory.Options options = ImageUtils.readImageBounds(data_path);
					int maxWidth = 0;
					int maxHeight = 0;
					// A 4000 by 3000 source with orientation 0 gets maxWidth resizeLong and
					// maxHeight resizeShort. With orientation 90 or 270 the two are swapped. A
					// square source takes the else branch.
					if(options.outWidth > options.outHeight){
						if(orientation == 90 || orientation == 270){
							maxWidth = resizeShort;
							maxHeight = resizeLong;
						}else{
							maxWidth = resizeLong;
							maxHeight = resizeShort;
						}
					}else{
						if(orientation == 90 || orientation == 270){
							maxWidth = resizeLong;
							maxHeight = resizeShort;
						}else{
							maxWidth = resizeShort;
							maxHeight = resizeLong;
						}
					}
					src = ImageUtils.loadBitmap(getApplicationContext(),
							contentUri, maxWidth, maxHeight,
							processMode, false, true);
					if (src != null) {
						boolean saved = true;
						// Quality follows the saved file's extension, not format. So with format
						// 0, a .jpg source is saved at 75. Format 2 gives 95, and format 4 gives
						// 30.
						if("jpg".equals(ImageUtils.getExtension(saveName))){
							int quality = 75;
							switch(format){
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
								quality = 75;
								break;
							}
							saved = ImageUtils.saveBitmap(src, saveName, quality);
						}else{
							saved = ImageUtils.saveBitmap(src, saveName);
						}
						// Width and height are taken from the decoded bitmap, so the EXIF copy and
						// the media-store row describe the reduced image.
						if(saved){
							int orgWidth = src.getWidth();
							int orgHeight = src.getHeight();
							if(exif && ImageUtils.isJpeg(data_path)){//拷贝EXIF
								try {
									ExifInterface exif = new ExifInterface( data_path );
									ImageUtils.copyExifAttributes(saveName,orgWidth,orgHeight,exif);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}else{
								// Without copied EXIF, the location is not kept in the new
								// media-store row either.
								location = null;
							}
							ImageUtils.insertImage(contentResolver, saveName, title, date_taken, 0, location, orgWidth, orgHeight );
						}
					
					}
				} catch (Exception e) {
					// One picture's failure leaves the rest of the batch to run.
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(src!=null)src.recycle();
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Maps the source folder to a folder under Pictures plus reduceAuthority. For example,
	 * /sdcard/DCIM/Camera/a.jpg with storage root /sdcard goes to base/DCIM/ followed by
	 * album_prefix plus Camera. A source outside external storage goes to base/extraKey/bucket
	 * id/prefixed name. When the source folder's parent is already inside base, the copy is
	 * written beside the source. Returns null if the folder can't be created.
	 */
	@SuppressLint("SimpleDateFormat")
	private File getAlbumDirectory(String bucket_id, File srcFile){
		File saveDir = null;
		if(srcFile!=null){

			StringBuilder saveDirPath = new StringBuilder();
			File parentDir = srcFile.getParentFile();
			File pictureDir = null;
			if(parentDir == null){
				pictureDir = new File("/");
			}else{
				pictureDir = parentDir;
			}
			String newName = getString(R.string.album_prefix) + pictureDir.getName();
			
			File parentDir2 = pictureDir.getParentFile();
			String parentPath = parentDir2.getPath();
			String storagePath = Environment.getExternalStorageDirectory().getPath();
			saveDirPath.append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath())
			.append(File.separator).append(ReduceConstants.reduceAuthority);
			String reducePath = saveDirPath.toString();
			if(parentPath.indexOf(reducePath, 0) != 0){//不在Reduce相册内
				if (parentPath.indexOf(storagePath, 0) == 0) {
					saveDirPath.setLength(0);
					String replace = parentPath.replaceFirst(storagePath, reducePath);
					saveDirPath.append(replace).append(File.separator).append(newName);
					saveDir = new File(saveDirPath.toString());
				}else{
					// A null or empty bucket id, which reduceSingle always passes, is replaced by
					// the current time formatted to the millisecond.
					if (TextUtils.isEmpty(bucket_id)) {
						Date nowTime = new Date(System.currentTimeMillis());
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
						bucket_id = sdf.format(nowTime);
					}
					saveDirPath.append(File.separator).append(ReduceConstants.extraKey).append(File.separator).append(bucket_id).append(File.separator).append(newName);
					saveDir = new File(saveDirPath.toString());
				}
			}else{
				saveDir = pictureDir;
			}
			if (!saveDir.exists()) {
				boolean create = saveDir.mkdirs();
				if(!create){
					return null;
				}
			}
		}
		return saveDir;
	}
	
	/**
	 * Keeps the source file name, with the extension replaced when fileExtension is set. If a file
	 * of that name already exists, a name from createImageName with the same extension is used
	 * instead. Returns null when saveDir is null.
	 */
	private File getReduceSaveFile(File saveDir, File srcFile, String fileExtension){
		DebugLog.log(getClass().getSimpleName(), "getReduceSaveFile srcFile:"+srcFile.getPath());
		File saveFile = null;
		if(srcFile!=null && saveDir != null){
			
			String savePath = ImageUtils.getFileName(srcFile.getPath());
			if(fileExtension!=null){
				savePath = ImageUtils.replaceExtension(savePath, fileExtension);
			}
			saveFile = new File(saveDir, savePath);
			if (saveFile.exists()) {
				String extension = null;
				if(fileExtension!=null){
					extension = fileExtension;
				}else{
					extension = ImageUtils.getFileExtension(saveFile);
				}
				saveFile = new File(saveDir, ImageUtils.createImageName(extension));
			}
			DebugLog.log(getClass().getSimpleName(), "getReduceSaveFile saveFile:"+saveFile.getPath());
		}
		return saveFile;
	}
	
	/**
	 * For each selected id, reads the file path, removes the media-store row and then the file,
	 * and reports progress as reduceAll does. The only catch is outside the loop, so an exception
	 * ends the whole batch.
	 */
	private void deleteAll(){
		int total = idMap.size();
		Cursor cursor = null;

		String data_path = null;
		String[] targetFields = { ImageColumns.DATA };
		try {
			int progress = 0;
			for (long id : idMap.keySet()) {
				progress++;
				if (!idMap.get(id)) {
					continue;
				}
				String info = getString(R.string.notify_text_delete_progress, progress, total);
				showNotification(info);
				if (messenger != null) {
					Message msg = Message.obtain();
					msg.obj = info;
					msg.arg1 = 0;
					msg.arg2 = progress * 100 / total;
					try {
						messenger.send(msg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
				if(cursor!=null)cursor.close();
				cursor = contentResolver.query(contentUri, targetFields, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					data_path = cursor.getString(0);
					contentResolver.delete(contentUri, null, null);
					new File(data_path).delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Path-based variant with no media id. No bucket is passed, and title and date are inserted as
	 * null and 0. Unlike reduceAll, it removes the source through ImageUtils.deleteImage, once the
	 * copy is saved.
	 */
	private void reduceSingle(String filename){
		Bitmap src = null;
		int processMode = 0;
		if(resizeLong*resizeShort!=0){
			processMode = 2;
		}
		String fileExtension = null;
		switch(format){
		case 0:
			fileExtension = null;
			break;
		case 1:
			fileExtension = "png";
			break;
		default:
			fileExtension = "jpg";
			break;
		}
		try {
			File srcFile = new File(filename);
			File saveDir = getAlbumDirectory(null, srcFile);
			File saveFile = getReduceSaveFile(saveDir,srcFile,fileExtension);
			String saveName = saveFile == null ? null : saveFile.getPath();
			if(saveName == null){
				return ;
			}

			int orientation = 0; 
			BitmapFactory.Options options = ImageUtils.readImageBounds(filename);
			// With no media-store row, orientation is read from the file's EXIF. Non-JPEG files
			// keep 0.
			if(options.outMimeType.toLowerCase().equals("image/jpeg")){
				orientation = ImageUtils.getExifOrientation(filename);
			}
			int maxWidth = 0;
			int maxHeight = 0;
			if(options.outWidth > options.outHeight){
				if(orientation == 90 || orientation == 270){
					maxWidth = resizeShort;
					maxHeight = resizeLong;
				}else{
					maxWidth = resizeLong;
					maxHeight = resizeShort;
				}
			}else{
				if(orientation == 90 || orientation == 270){
					maxWidth = resizeLong;
					maxHeight = resizeShort;
				}else{
					maxWidth = resizeShort;
					maxHeight = resizeLong;
				}
			}
			
			// Decodes from the file path, while reduceAll decodes from the content URI.
			src = ImageUtils.loadBitmap(filename,maxWidth,maxHeight,processMode, false, true);
			if (src != null) {
				boolean saved = true;
				if("jpg".equals(ImageUtils.getExtension(saveName))){
					int quality = 75;
					switch(format){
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
						quality = 75;
						break;
					}
					saved = ImageUtils.saveBitmap(src, saveName, quality);
				}else{
					saved = ImageUtils.saveBitmap(src, saveName);
				}
				if(saved){
					int orgWidth = src.getWidth();
					int orgHeight = src.getHeight();
					if(exif && ImageUtils.isJpeg(filename)){//拷贝EXIF
						try {
							ExifInterface exif = new ExifInterface( filename );
							ImageUtils.copyExifAttributes(saveName,orgWidth,orgHeight,exif);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Title, date, orientation and location are not known here, so they are passed
					// as null and 0.
					ImageUtils.insertImage(contentResolver, saveName, null, 0, 0, null, orgWidth, orgHeight );
					ImageUtils.deleteImage(getApplicationContext(), filename);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(src!=null)src.recycle();
		}
	}
}
