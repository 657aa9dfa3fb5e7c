/*
 * Robolectric tests of PreviewActivity, each starting from one 1600x1200 JPEG in DCIM/Camera. The
 * preview helpers set the activity class on whatever Intent they are given, build the activity and
 * wait until the image view holds a bitmap, so every test starts with the picture decoded. The
 * click helpers call AppHost.idle after each click, so the work a click starts has run before the
 * next assertion. The badge helper samples one pixel of a view's background bitmap, so colours are
 * compared as ARGB ints.
 */
package com.minenia.reducepicture;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrofen.lib.base.ImageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8 to J14: the preview of one picture and its actions. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    /**
     * Media Uri of the picture added before each test.
     */
    private Uri big;

    @Before
    public void picture() throws Exception {
        AppHost.device();
        big = AppHost.addPicture("DCIM/Camera/big.jpg", 1600, 1200);
    }

    static PreviewActivity preview(Intent intent) throws Exception {
        // setClass keeps the action, data and extras, so the same helper serves views, shares and
        // edits.
        intent.setClass(RuntimeEnvironment.getApplication(), PreviewActivity.class);
        final PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        AppHost.waitFor(() -> image(activity).getDrawable() instanceof BitmapDrawable);
        return activity;
    }

    static PreviewActivity preview(Uri uri) throws Exception {
        return preview(new Intent().setData(uri));
    }

    static ImageView image(PreviewActivity activity) {
        return (ImageView) activity.findViewById(R.id.imgPreView);
    }

    static String text(PreviewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int badge(PreviewActivity activity, int id) {
        // Pixel (0, 0) of the background bitmap is taken as the badge's colour.
        return ((BitmapDrawable) activity.findViewById(id).getBackground()).getBitmap().getPixel(0, 0);
    }

    static void click(PreviewActivity activity, int id) {
        activity.findViewById(id).performClick();
        AppHost.idle();
    }

    static void clickOk(Dialog dialog) {
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    @Test
    public void previewShowsThePictureWithItsSizeAgainstTheScreen() throws Exception {
        Uri small = AppHost.addPicture("DCIM/Camera/small.jpg", 400, 300);
        PreviewActivity activity = preview(big);
        // Width and height are shown as "<n> px", taken from the picture's bounds.
        assertEquals("1600 px", text(activity, R.id.txtWidth));
        assertEquals("1200 px", text(activity, R.id.txtHeight));
        // larger than the screen
        assertEquals(0xFFE65100, badge(activity, R.id.txtWidth));
        // The ad view and the action bar are visible in a normal preview.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertTrue(activity.getActionBar().isShowing());

        PreviewActivity second = preview(small);
        // fits the screen, medium size
        assertEquals(0xFF1565C0, badge(second, R.id.txtWidth));
        assertEquals(0xFF1565C0, badge(second, R.id.txtHeight));
    }

    @Test
    public void picturesFromOtherAppsArePreviewed() throws Exception {
        // ACTION_SEND takes the picture from EXTRA_STREAM and ACTION_EDIT takes it from the data
        // Uri; both show the 1600 px width.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, big);
        assertEquals("1600 px", text(preview(send), R.id.txtWidth));
        Intent edit = new Intent(Intent.ACTION_EDIT, big);
        assertEquals("1600 px", text(preview(edit), R.id.txtWidth));
        // a share without a picture shows none
        assertEquals(View.GONE, preview(new Intent(Intent.ACTION_SEND)).findViewById(R.id.txtWidth).getVisibility());

        // a second picture goes to the preview already shown
        Uri small = AppHost.addPicture("DCIM/Camera/small.jpg", 400, 300);
        // The manifest declares singleTop, so a second Intent reaches the activity already shown;
        // the controller's newIntent delivers it, and the width then switches to 400 px.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), PreviewActivity.class), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
        ActivityController<PreviewActivity> shown = Robolectric.buildActivity(PreviewActivity.class, edit).setup();
        shown.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, small));
        AppHost.waitFor(() -> "400 px".equals(text(shown.get(), R.id.txtWidth)));
    }

    @Test
    public void reduceSavesTheCopyAndSwitchesThePreview() throws Exception {
        // A controller is kept so that the activity can be recreated later in the test.
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class).setData(big)).setup();
        PreviewActivity activity = controller.get();
        AppHost.waitFor(() -> image(activity).getDrawable() instanceof BitmapDrawable);
        // The special button opens the size dialog; item 1 is chosen and confirmed, after which
        // the progress circle shows.
        click(activity, R.id.ibtSpecial);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        clickOk(dialog);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pgbCircle).getVisibility());

        // The test waits for the fragment tagged TAG_AD_MSG_RESIZE_DIALOG, and by then the overlay
        // is hidden and the copy has been written.
        AppHost.waitFor(() -> activity.getFragmentManager().findFragmentByTag("TAG_AD_MSG_RESIZE_DIALOG") != null);
        assertEquals(View.GONE, activity.findViewById(R.id.loOverlay).getVisibility());
        File copy = AppHost.storage("Pictures/" + ReduceConstants.reduceAuthority + "/DCIM/r_Camera/big.jpg");
        BitmapFactory.Options bounds = ImageUtils.readImageBounds(copy.getPath());
        // 1600x1200 becomes 640x480, the same result as the batch resize with mode 1, and the
        // preview switches to the copy's 640 px width.
        assertEquals(640, bounds.outWidth);
        assertEquals(480, bounds.outHeight);
        assertEquals("640 px", text(activity, R.id.txtWidth));
        assertNotNull(ImageUtils.getMediaUriForPath(activity, copy.getPath()));
        // the source has no location, so the copy has none either
        assertFalse(AppHost.located(copy));
        assertEquals(getString(R.string.dialog_msg_reduce_done), text((AlertDialog) ShadowAlertDialog.getLatestDialog(), android.R.id.message));

        // turned: the result comes again, with the message dialog still there
        controller.recreate();
        AppHost.idle();
        assertEquals("640 px", text(controller.get(), R.id.txtWidth));
    }

    static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void deleteRemovesThePictureAndOkCloses() throws Exception {
        PreviewActivity activity = preview(big);
        // Confirming the delete removes both the file and its media row. A done dialog follows,
        // and its OK button finishes the activity.
        click(activity, R.id.ibtDelete);
        clickOk(ShadowAlertDialog.getLatestDialog());
        assertFalse(AppHost.storage("DCIM/Camera/big.jpg").exists());
        assertFalse(AppHost.resolver().query(big, null, null, null, null).moveToFirst());

        AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(getString(R.string.dialog_msg_delete_done), text(done, android.R.id.message));
        clickOk(done);
        assertTrue(activity.isFinishing());
    }

    static void rotate(PreviewActivity activity, int... buttons) {
        // Opens the rotate bar, presses each button in order, then saves, so several turns add up
        // before a single save.
        click(activity, R.id.ibtRotate);
        for (int button : buttons) {
            click(activity, button);
        }
        click(activity, R.id.btnRotateSave);
    }

    static int exifOrientation() throws Exception {
        // Reads the orientation tag from the file, or 0 when the tag is missing.
        return new ExifInterface(AppHost.storage("DCIM/Camera/big.jpg").getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
    }

    @Test
    public void rotateUpdatesTheJpegsExifOrPngCopies() throws Exception {
        PreviewActivity activity = preview(big);
        // For a JPEG, a right turn is saved as the EXIF tag ORIENTATION_ROTATE_90, and the rotate
        // bar then closes.
        rotate(activity, R.id.ibtRotateRight);
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, exifOrientation());
        assertEquals(View.GONE, activity.findViewById(R.id.loRotate).getVisibility());

        // For a PNG, a left turn writes a rotated copy, wide.r.png, whose 300x200 size becomes
        // 200x300 and which stays a PNG.
        Uri png = AppHost.addPicture("DCIM/png/wide.png", 300, 200);
        PreviewActivity other = preview(png);
        rotate(other, R.id.ibtRotateLeft);
        File copy = AppHost.storage("DCIM/png/wide.r.png");
        BitmapFactory.Options bounds = ImageUtils.readImageBounds(copy.getPath());
        assertEquals(200, bounds.outWidth);
        assertEquals(300, bounds.outHeight);
        assertEquals("image/png", bounds.outMimeType);
        // the size was kept, so the original is gone
        assertFalse(AppHost.storage("DCIM/png/wide.png").exists());
        // The original's media row is removed as well.
        assertFalse(AppHost.resolver().query(png, null, null, null, null).moveToFirst());
    }

    @Test
    public void rotationAnglesAddUpBeforeSaving() throws Exception {
        PreviewActivity activity = preview(big);
        // One left turn on an unrotated JPEG gives ROTATE_270.
        rotate(activity, R.id.ibtRotateLeft);
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270, exifOrientation());
        // four turns left come back to where they started
        rotate(activity, R.id.ibtRotateLeft, R.id.ibtRotateLeft, R.id.ibtRotateLeft, R.id.ibtRotateLeft);
        // Four left turns add up to 360 degrees, so the tag stays at 270.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270, exifOrientation());
        // Right, right, left is a net 90 degrees to the right; added to the saved 270 it makes
        // 360, which brings the tag back to NORMAL.
        rotate(activity, R.id.ibtRotateRight, R.id.ibtRotateRight, R.id.ibtRotateLeft);
        assertEquals(ExifInterface.ORIENTATION_NORMAL, exifOrientation());
    }

    @Test
    public void rotationThatCannotBeSavedShowsAToast() throws Exception {
        PreviewActivity activity = preview(big);
        // Deleting the file after the preview has loaded makes the save fail, which shows
        // lut_err_exif_rotate as a toast.
        AppHost.storage("DCIM/Camera/big.jpg").delete();
        rotate(activity, R.id.ibtRotateRight);
        assertEquals(getString(R.string.lut_err_exif_rotate), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsThePicture() throws Exception {
        PreviewActivity activity = preview(big);
        // Sharing one picture sends ACTION_SEND with the preview's Uri in EXTRA_STREAM.
        click(activity, R.id.ibtShare);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(big, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void cropGoesToTheCropperOrItsStorePage() throws Exception {
        PreviewActivity activity = preview(big);
        // With activity checks off, the crop Intent names the cropper package explicitly and
        // carries the picture as its data.
        click(activity, R.id.ibtCrop);
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.minenia.cropper.android", crop.getComponent().getPackageName());
        assertEquals(big, crop.getData());

        // With checks on and nothing to resolve the crop Intent, a no-app toast is shown.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(activity, R.id.ibtCrop);
        assertEquals(getString(com.minenia.utlib.android.R.string.lut_err_no_app), ShadowToast.getTextOfLatestToast());

        // Once a store activity is registered for the market details Intent, the crop button opens
        // that page instead.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.minenia.cropper.android"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);
        click(activity, R.id.ibtCrop);
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
