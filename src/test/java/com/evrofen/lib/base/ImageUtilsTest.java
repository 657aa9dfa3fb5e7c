/*
 * Pins the behaviour of ImageUtils against real files in a temporary folder: the size a loaded
 * bitmap comes out at, how EXIF rotation adds up, the path helpers and the format saveBitmap
 * writes.
 */
package com.evrofen.lib.base;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The picture rules the reduce, rotate and preview jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Saves a blank bitmap as quality 90 and asserts the save succeeded, so later failures point
     * at the code under test.
     */
    private String picture(String name, int width, int height) throws Exception {
        String path = new File(folder.getRoot(), name).getPath();
        assertTrue(ImageUtils.saveBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), path, 90));
        return path;
    }

    private static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void loadBitmapFitsCoversOrStretches() throws Exception {
        String path = picture("a.jpg", 1600, 1200);
        // Mode 0 fits inside the box: 1600x1200 scaled by 0.5 gives 800x600.
        assertEquals("800x600", size(ImageUtils.loadBitmap(path, 800, 800, 0, false, true)));
        // Mode 1 covers the box: scaled by 800/1200, so 1600 becomes 1066, rounded down.
        assertEquals("1066x800", size(ImageUtils.loadBitmap(path, 800, 800, 1, false, true)));
        // Mode 2 stretches to the exact box, ignoring the aspect ratio.
        assertEquals("800x800", size(ImageUtils.loadBitmap(path, 800, 800, 2, false, true)));
        // A 0 x 0 box means no limit, so the picture keeps its own size.
        assertEquals("1600x1200", size(ImageUtils.loadBitmap(path, 0, 0, 2, false, true)));
        // never enlarged
        assertEquals("1600x1200", size(ImageUtils.loadBitmap(path, 3200, 3200, 0, false, true)));
        // turned to the view's shape
        assertEquals("600x800", size(ImageUtils.loadBitmap(path, 600, 800, 0, true, true)));
        // turned by its EXIF orientation
        assertTrue(ImageUtils.setExifRotation(path, 90));
        // A stored 90-degree EXIF rotation swaps the sides before fitting, so 1200x1600 fits
        // 800x800 as 600x800.
        assertEquals("600x800", size(ImageUtils.loadBitmap(path, 800, 800, 0, false, true)));
    }

    private static int orientation(String path) throws Exception {
        return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
    }

    @Test
    public void exifRotationAddsToTheStoredOrientation() throws Exception {
        String path = picture("b.jpg", 40, 30);
        // Rotations add to the stored orientation modulo 360: -90 from normal gives 270.
        assertTrue(ImageUtils.setExifRotation(path, -90));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270, orientation(path));
        // 270 + 450 = 720, which is 0 modulo 360, so the picture reads as normal again.
        assertTrue(ImageUtils.setExifRotation(path, 450));
        assertEquals(ExifInterface.ORIENTATION_NORMAL, orientation(path));
        assertTrue(ImageUtils.setExifRotation(path, 180));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_180, orientation(path));
        // Adding 0 still succeeds and leaves the stored orientation as it is.
        assertTrue(ImageUtils.setExifRotation(path, 0));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_180, orientation(path));

        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_FLIP_HORIZONTAL));
        exif.saveAttributes();
        // A mirrored picture stays mirrored: a horizontal flip turned by 180 becomes a vertical
        // flip, and a further 90 gives transpose.
        assertTrue(ImageUtils.setExifRotation(path, 180));
        assertEquals(ExifInterface.ORIENTATION_FLIP_VERTICAL, orientation(path));
        assertTrue(ImageUtils.setExifRotation(path, 90));
        assertEquals(ExifInterface.ORIENTATION_TRANSPOSE, orientation(path));

        // Only multiples of 90 are accepted, and only on a JPEG that exists.
        assertFalse(ImageUtils.setExifRotation(path, 45));
        assertFalse(ImageUtils.setExifRotation(picture("c.png", 4, 4), 90));
        assertFalse(ImageUtils.setExifRotation(new File(folder.getRoot(), "missing.jpg").getPath(), 90));
    }

    @Test
    public void namesAndExtensions() {
        // The extension is read from the last path segment and ends at ? or &, keeping its case.
        assertEquals("JPG", ImageUtils.getExtension("/a/photo.JPG?x=1&y=2"));
        assertEquals("png", ImageUtils.getExtension("/a/b.c/photo.png&x"));
        assertNull(ImageUtils.getExtension("/a/photo"));
        assertEquals("/a/photo.jpg", ImageUtils.replaceExtension("/a/photo.png", "jpg"));
        assertNull(ImageUtils.replaceExtension("photo", "jpg"));
        assertEquals("photo.png", ImageUtils.getFileName("/a/photo.png"));
        // A bare name without a separator yields null.
        assertNull(ImageUtils.getFileName("photo.png"));
        assertTrue(ImageUtils.isJpeg("/a/photo.JPEG"));
        assertTrue(ImageUtils.createImageName("png").matches("IMG_\\d{8}_\\d{6}_\\d{3}\\.png"));
    }

    private static int firstByte(String path) throws Exception {
        try (FileInputStream in = new FileInputStream(path)) {
            return in.read();
        }
    }

    @Test
    public void saveBitmapChoosesTheFormatByExtension() throws Exception {
        // The first byte shows the format written: 0x89 begins the PNG signature and 0xFF a JPEG,
        // so only .png and .PNG give PNG, while .Png and a missing extension give JPEG.
        assertEquals(0x89, firstByte(picture("a.png", 4, 4)));
        assertEquals(0x89, firstByte(picture("b.PNG", 4, 4)));
        assertEquals(0xFF, firstByte(picture("c.Png", 4, 4)));
        assertEquals(0xFF, firstByte(picture("d.jpg", 4, 4)));
        assertEquals(0xFF, firstByte(picture("no_extension", 4, 4)));
        assertFalse(ImageUtils.saveBitmap(null, new File(folder.getRoot(), "e.jpg").getPath()));
    }
}
