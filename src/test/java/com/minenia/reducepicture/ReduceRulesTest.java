/*
 * Checks where and at what size ReducePictureLoader and ResizeService write reduced copies of
 * pictures that AppHost places in the media store. Each test starts from AppHost.device() and adds
 * pictures. It then either calls the loader directly through reduce(), with a 640 by 480 limit, or
 * sends ResizeService an Intent through AppHost.runService. Results are checked from the files
 * under REDUCED: their decoded bounds, their MIME type and their media-store rows.
 */
package com.minenia.reducepicture;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.evrofen.lib.base.ImageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J15, and where and at what size ResizeService and ReducePictureLoader save reduced copies. */
@RunWith(RobolectricTestRunner.class)
public class ReduceRulesTest {
    /**
     * Folder, relative to AppHost.storage(), under which every expected copy is looked for. Source
     * folders are mirrored below it with an "r_" prefix on the last folder, so DCIM/Camera becomes
     * DCIM/r_Camera.
     */
    private static final String REDUCED = "Pictures/" + ReduceConstants.reduceAuthority + "/";

    @Before
    public void device() {
        AppHost.device();
    }

    /**
     * Runs ReducePictureLoader on the test thread by calling loadInBackground, so the copy exists
     * when this returns. The result is the copy's Uri, which the tests resolve to a path or check
     * for non-null.
     */
    static Uri reduce(Uri uri, int format) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("URI", uri);
        bundle.putInt("RESIZE_LONG", 640);
        bundle.putInt("RESIZE_SHORT", 480);
        bundle.putInt("FORMAT", format);
        return new ReducePictureLoader(RuntimeEnvironment.getApplication(), bundle).loadInBackground();
    }

    /**
     * Reads the bounds of the file behind a media Uri, as the other asserts do on plain paths.
     */
    static BitmapFactory.Options bounds(Uri uri) {
        return ImageUtils.readImageBounds(ImageUtils.getRealPathFromUri(RuntimeEnvironment.getApplication(), uri));
    }

    @Test
    public void singleFileByPathIsReducedRegisteredAndRemoved() throws Exception {
        AppHost.addPicture("DCIM/Camera/big.jpg", 1600, 1200);
        String path = AppHost.storage("DCIM/Camera/big.jpg").getPath();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResizeService.class);
        // MODE 2 with PATH reduces one file given by its path. A 1600x1200 source under an 800
        // long by 600 short limit is halved on both sides, giving exactly 800x600, and FORMAT 1 is
        // written as a PNG.
        intent.putExtra("MODE", 2);
        intent.putExtra("PATH", path);
        intent.putExtra("RESIZE_LONG", 800);
        intent.putExtra("RESIZE_SHORT", 600);
        intent.putExtra("FORMAT", 1);
        AppHost.runService(intent);

        File copy = AppHost.storage(REDUCED + "DCIM/r_Camera/big.png");
        BitmapFactory.Options options = ImageUtils.readImageBounds(copy.getPath());
        assertEquals("image/png", options.outMimeType);
        assertEquals(800, options.outWidth);
        assertEquals(600, options.outHeight);
        assertNotNull(ImageUtils.getMediaUriForPath(RuntimeEnvironment.getApplication(), copy.getPath()));
        // The source file is deleted and its media row removed once the copy is saved.
        assertFalse(new File(path).exists());
        assertNull(ImageUtils.getMediaUriForPath(RuntimeEnvironment.getApplication(), path));

        // a name without an extension keeps it, as a JPEG, from the service and the loader
        AppHost.addPicture("DCIM/Camera/scan", 1600, 1200);
        // The same intent is reused, so MODE and the sizes carry over and only the extras put
        // again change.
        intent.putExtra("PATH", AppHost.storage("DCIM/Camera/scan").getPath());
        intent.putExtra("FORMAT", 0);
        AppHost.runService(intent);
        assertEquals("image/jpeg", ImageUtils.readImageBounds(AppHost.storage(REDUCED + "DCIM/r_Camera/scan").getPath()).outMimeType);
        assertNotNull(reduce(AppHost.addPicture("DCIM/Camera/page", 1600, 1200), 0));

        // a copy that cannot be saved leaves the source in place
        AppHost.addPicture("Download/Shots/keep.jpg", 800, 600);
        // A plain file sits at the path the mirrored folder needs, so the copy's folder cannot be
        // made and the save fails. createNewFile returning true shows nothing was there before.
        File blocked = AppHost.storage(REDUCED + "Download/r_Shots");
        blocked.getParentFile().mkdirs();
        assertTrue(blocked.createNewFile());
        intent.putExtra("PATH", AppHost.storage("Download/Shots/keep.jpg").getPath());
        AppHost.runService(intent);
        assertTrue(AppHost.storage("Download/Shots/keep.jpg").exists());
    }

    @Test
    public void longAndShortSidesFollowTheOrientation() throws Exception {
        Uri scan = AppHost.addPicture("DCIM/Camera/scan", 800, 600);
        Uri tall = AppHost.addPicture("DCIM/Camera/tall.jpg", 600, 800);
        Uri turned = AppHost.addPicture("DCIM/Camera/turned.jpg", 800, 600);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, 90);
        AppHost.resolver().update(turned, values, null, null);

        // 600x800 is taller than wide, so the 640 long side goes to the height and the copy is
        // 480x640.
        BitmapFactory.Options portrait = bounds(reduce(tall, 0));
        assertEquals(480, portrait.outWidth);
        assertEquals(640, portrait.outHeight);
        // stored landscape, shown turned: the copy is upright and portrait
        BitmapFactory.Options upright = bounds(reduce(turned, 0));
        assertEquals(480, upright.outWidth);
        assertEquals(640, upright.outHeight);

        // Ids are media row ids, and all three go to a single service run.
        HashMap<Long, Boolean> ids = new HashMap<Long, Boolean>();
        ids.put(Long.parseLong(turned.getLastPathSegment()), true);
        // an id with no row is skipped; a name whose extension can't be replaced fails alone
        ids.put(0L, true);
        ids.put(Long.parseLong(scan.getLastPathSegment()), true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResizeService.class);
        intent.putExtra("ID_MAP", ids);
        intent.putExtra("RESIZE_LONG", 640);
        intent.putExtra("RESIZE_SHORT", 480);
        intent.putExtra("FORMAT", 3);
        AppHost.runService(intent);
        // the loader's copy took the name; the service's gets a new one
        File[] copies = AppHost.storage(REDUCED + "DCIM/r_Camera").listFiles();
        // Three copies are expected: the loader's copies of tall and turned, plus the service's
        // newly named copy of turned. Id 0 and scan add none, and all three are portrait, so each
        // is 480 wide.
        assertEquals(3, copies.length);
        for (File copy : copies) {
            assertEquals(480, ImageUtils.readImageBounds(copy.getPath()).outWidth);
        }
    }

    @Test
    public void copiesGoToTheMirroredReducedOrExtraFolder() throws Exception {
        Uri inside = AppHost.addPicture("DCIM/Camera/a.jpg", 800, 600);
        // A picture in a shared folder lands in the mirrored folder, and FORMAT 1 turns .jpg into
        // .png.
        assertEquals(AppHost.storage(REDUCED + "DCIM/r_Camera/a.png").getPath(),
                ImageUtils.getRealPathFromUri(RuntimeEnvironment.getApplication(), reduce(inside, 1)));

        // A picture already inside REDUCED is not mirrored a second time: its copy goes into its
        // own folder, so b.jpg becomes b.png beside it.
        Uri reduced = AppHost.addPicture(REDUCED + "DCIM/r_Camera/b.jpg", 800, 600);
        assertEquals(AppHost.storage(REDUCED + "DCIM/r_Camera/b.png").getPath(),
                ImageUtils.getRealPathFromUri(RuntimeEnvironment.getApplication(), reduce(reduced, 1)));

        // The app's private files directory lies outside shared storage, so the copy of a picture
        // there goes under extraKey.
        File outside = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Own/c.jpg");
        outside.getParentFile().mkdirs();
        java.nio.file.Files.copy(AppHost.storage("DCIM/Camera/a.jpg").toPath(), outside.toPath());
        Uri other = ImageUtils.insertImage(AppHost.resolver(), outside.getPath(), null, 0, 0, null, 0, 0);
        // The bucket is the decimal String.hashCode of the lowercased parent path, which can be
        // negative, and the last folder still gets the r_ prefix.
        String bucket = String.valueOf(outside.getParentFile().getPath().toLowerCase().hashCode());
        assertEquals(AppHost.storage(REDUCED + ReduceConstants.extraKey + "/" + bucket + "/r_Own/c.png").getPath(),
                ImageUtils.getRealPathFromUri(RuntimeEnvironment.getApplication(), reduce(other, 1)));
        // The loader leaves the source in place, unlike the single-file service run.
        assertTrue(outside.exists());
    }
}
