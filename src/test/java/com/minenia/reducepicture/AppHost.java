package com.minenia.reducepicture;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.evrofen.lib.base.ImageUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import standin.AppListServer;

import static org.robolectric.Shadows.shadowOf;

/** The host's part: the media store stand-in, pictures in it, the app-list stand-in, waiting. */
public class AppHost {
    private static long modified = 1700000000000L;

    /** A device before scoped storage: Pictures lies inside external storage, the media store is legacy. */
    public static void device() {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Robolectric.setupContentProvider(standin.LegacyMediaProvider.class, MediaStore.AUTHORITY);
    }

    public static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    public static File storage(String relative) {
        return new File(Environment.getExternalStorageDirectory(), relative);
    }

    /** A JPEG (or PNG, by the name) of w x h pixels under external storage, registered. */
    public static Uri addPicture(String relative, int w, int h) throws IOException {
        File file = storage(relative);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.rgb(30, 120, 200));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(relative.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        // each picture is a second newer than the one before
        file.setLastModified(modified += 1000);
        return ImageUtils.insertImage(resolver(), file.getPath(), null, 0, 0, null, 0, 0);
    }

    /** Whether the media row of the file carries a location. */
    public static boolean located(File file) {
        try (android.database.Cursor row = resolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.ImageColumns.LATITUDE }, MediaStore.MediaColumns.DATA + " = ?",
                new String[] { file.getPath() }, null)) {
            return row.moveToFirst() && !row.isNull(0);
        }
    }

    /** Copies each sub-folder's pictures of source into DCIM/<sub-folder> and registers them. */
    public static void copyPictures(File source) throws IOException {
        File[] folders = source.listFiles();
        for (File folder : folders) {
            File[] pictures = folder.listFiles();
            if (pictures == null) {
                continue;
            }
            for (File picture : pictures) {
                File target = storage("DCIM/" + folder.getName() + "/" + picture.getName());
                target.getParentFile().mkdirs();
                Files.copy(picture.toPath(), target.toPath());
                ImageUtils.insertImage(resolver(), target.getPath(), null, 0, 0, null, 0, 0);
            }
        }
    }

    public static AppListServer startAppList() throws IOException {
        AppListServer server = new AppListServer(new File("stubs/applist"));
        server.point();
        return server;
    }

    /** Runs ResizeService with the Intent, as Android would: create, handle, destroy. */
    public static ResizeService runService(android.content.Intent intent) {
        org.robolectric.android.controller.ServiceController<ResizeService> controller =
                Robolectric.buildService(ResizeService.class, intent).create();
        controller.get().onHandleIntent(intent);
        controller.destroy();
        idle();
        return controller.get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work on real background threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }
}
