/*
 * Robolectric tests of MainActivity's album screen. Three pictures in two folders are added before
 * each test, and launch waits until the folder grid has tiles. The helpers open a folder by
 * clicking its tile's image and waiting for an exact picture count, turn on multi-select with a
 * long click and then choose spinner entry 1 to select every picture, and run ResizeService with
 * the Intent the activity started, so the batch work happens inside the test. Reduced copies are
 * expected under Pictures/<reduceAuthority>/, mirroring the source path with an r_ prefix on the
 * folder name, and the second action-bar tab lists only those folders.
 */
package com.minenia.reducepicture;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.evrofen.lib.base.ImageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 to J7 and J18: the album screen, a folder's pictures and the batch jobs. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Before
    public void pictures() throws Exception {
        AppHost.device();
        // Camera gets a landscape picture and then a portrait one, in that order, and Shots gets
        // one picture. Later tests depend on both the sizes and the order.
        AppHost.addPicture("DCIM/Camera/big.jpg", 1600, 1200);
        AppHost.addPicture("DCIM/Camera/tall.jpg", 600, 800);
        AppHost.addPicture("Download/Shots/small.jpg", 320, 240);
    }

    static MainActivity launch() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The folder tiles fill in later, so launch waits for the first child view to appear.
        AppHost.waitFor(() -> folders(activity).getChildCount() > 0);
        return activity;
    }

    static GridView folders(MainActivity activity) {
        return (GridView) activity.findViewById(R.id.grdBucket);
    }

    static List<String> folderNames(MainActivity activity) {
        List<String> names = new ArrayList<String>();
        // Names are read from the child views the GridView has laid out, in display order.
        for (int i = 0; i < folders(activity).getChildCount(); i++) {
            names.add(((TextView) folders(activity).getChildAt(i).findViewById(R.id.textView1)).getText().toString());
        }
        return names;
    }

    /** Taps the folder's tile and waits for its pictures. */
    static StaggeredGridView open(MainActivity activity, String name, final int count) throws Exception {
        // For an unknown name indexOf returns -1 and getChildAt(-1) returns null, so a wrong name
        // fails here with a NullPointerException.
        int i = folderNames(activity).indexOf(name);
        // The click goes to the tile's image view rather than to the tile itself.
        folders(activity).getChildAt(i).findViewById(R.id.imgPict).performClick();
        AppHost.idle();
        final StaggeredGridView grid = (StaggeredGridView) activity.findViewById(R.id.grid_view);
        // count must be the folder's exact number of pictures, because the wait ends only when the
        // grid holds exactly that many children.
        AppHost.waitFor(() -> grid.getChildCount() == count);
        return grid;
    }

    static void selectAll(MainActivity activity, StaggeredGridView grid) throws Exception {
        // A long click on the first picture turns on multi-select, and a visible checkbox shows
        // that the mode is on. Spinner entry 1 then selects every picture in the folder.
        grid.getChildAt(0).performLongClick();
        AppHost.waitFor(() -> grid.getChildAt(0).findViewById(R.id.ckbSelector).getVisibility() == View.VISIBLE);
        ((Spinner) activity.findViewById(R.id.spnSelection)).setSelection(1);
        AppHost.idle();
    }

    /** Runs the service with the Intent the app started. */
    static ResizeService runService(MainActivity activity) {
        // getNextStartedService takes the Intent recorded by startService, or null if no service
        // was started.
        return AppHost.runService(shadowOf(activity).getNextStartedService());
    }

    static String info(View item) {
        // The info line reads "<width> x <height> px / ...", and the tests match it by its prefix.
        return ((TextView) item.findViewById(R.id.txtInfoView)).getText().toString();
    }

    @Test
    public void startShowsEveryPictureFolderWithItsNewestThumbnail() throws Exception {
        MainActivity activity = launch();
        // Tab 0 lists every picture folder and tab 1 lists the reduced folders.
        assertEquals(2, activity.getActionBar().getTabCount());
        android.util.TypedValue logo = new android.util.TypedValue();
        // Passing true follows references, so resourceId is the final drawable that the theme
        // attribute points to.
        activity.getTheme().resolveAttribute(R.attr.ReduceAcbPreviewLogo, logo, true);
        assertEquals(R.drawable.acb_icon_kantan, logo.resourceId);
        // Shots, whose only picture was added last, is listed before Camera.
        assertEquals(Arrays.asList("Shots", "Camera"), folderNames(activity));
        final View tile = folders(activity).getChildAt(1).findViewById(R.id.imgPict);
        AppHost.waitFor(() -> ((android.widget.ImageView) tile).getDrawable() instanceof BitmapDrawable);
        // the newest picture of Camera is the portrait one
        BitmapDrawable thumbnail = (BitmapDrawable) ((android.widget.ImageView) tile).getDrawable();
        // Height greater than width picks out tall.jpg (600x800), which was added after big.jpg.
        assertTrue(thumbnail.getBitmap().getHeight() > thumbnail.getBitmap().getWidth());
    }

    @Test
    public void secondPageListsOnlyTheReducedFolders() throws Exception {
        // A single picture in the reduced tree is enough to make its folder appear on the second
        // tab, under its r_ name.
        AppHost.addPicture("Pictures/" + ReduceConstants.reduceAuthority + "/DCIM/r_Camera/big.jpg", 640, 480);
        MainActivity activity = launch();
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
        // The list is only r_Camera: the source folders shown on the first tab are left out here.
        AppHost.waitFor(() -> folderNames(activity).equals(Arrays.asList("r_Camera")));
    }

    @Test
    public void folderShowsItsPicturesAndGoesUp() throws Exception {
        MainActivity activity = launch();
        // In the default order, the later-added 600x800 picture comes first.
        StaggeredGridView grid = open(activity, "Camera", 2);
        assertEquals("Camera", ((TextView) activity.findViewById(R.id.txDirName)).getText().toString());
        // The message argument prints the actual info text if the prefix check fails.
        assertTrue(info(grid.getChildAt(0)), info(grid.getChildAt(0)).startsWith("600 x 800 px / "));
        assertTrue(info(grid.getChildAt(1)).startsWith("1600 x 1200 px / "));

        // The up button hides the picture container and shows the folder grid again.
        activity.findViewById(R.id.ibtUpDir).performClick();
        AppHost.idle();
        assertEquals(View.VISIBLE, folders(activity).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.container).getVisibility());
    }

    @Test
    public void orderSpinnerSortsOldestAndLargestFirst() throws Exception {
        MainActivity activity = launch();
        final StaggeredGridView grid = open(activity, "Camera", 2);
        Spinner order = (Spinner) activity.findViewById(R.id.spnOrder);
        // Position 1 puts big.jpg first, position 0 goes back to the newest-first default, and
        // position 2 puts the 1600x1200 picture first again. With these two pictures, oldest-first
        // and largest-first give the same order.
        order.setSelection(1);
        AppHost.waitFor(() -> info(grid.getChildAt(0)).startsWith("1600 x 1200"));
        order.setSelection(0);
        AppHost.waitFor(() -> info(grid.getChildAt(0)).startsWith("600 x 800"));
        order.setSelection(2);
        AppHost.waitFor(() -> info(grid.getChildAt(0)).startsWith("1600 x 1200"));
    }

    @Test
    public void multiSelectCountsAndEnablesTheActions() throws Exception {
        MainActivity activity = launch();
        StaggeredGridView grid = open(activity, "Camera", 2);
        Spinner selection = (Spinner) activity.findViewById(R.id.spnSelection);
        Button resize = (Button) activity.findViewById(R.id.btnResize);

        // Entering multi-select shows the multi menu bar and the checkboxes but selects nothing,
        // so Resize stays disabled.
        grid.getChildAt(0).performLongClick();
        AppHost.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loMenuBarMulti).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.ckbSelector).getVisibility());
        assertFalse(resize.isEnabled());

        // Spinner item 0 is a live count of the selection: one checkbox click turns it into "1
        // selected" and enables Resize.
        grid.getChildAt(0).findViewById(R.id.ckbSelector).performClick();
        assertEquals("1 selected", selection.getItemAtPosition(0));
        assertTrue(resize.isEnabled());

        // Item 1 selects both pictures, and item 2 clears them, which disables Resize again.
        selection.setSelection(1);
        AppHost.idle();
        assertEquals("2 selected", selection.getItemAtPosition(0));
        selection.setSelection(2);
        AppHost.idle();
        assertEquals("0 selected", selection.getItemAtPosition(0));
        assertFalse(resize.isEnabled());

        // Leaving multi-select brings back the single menu bar and hides the checkboxes.
        activity.findViewById(R.id.ibtClearMulti).performClick();
        AppHost.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loMenuBarSingle).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.ckbSelector).getVisibility());
    }

    @Test
    public void resizeSavesReducedCopiesInTheMirroredFolder() throws Exception {
        // A GPS latitude is written into the source's EXIF, so that the copy can be checked for
        // carrying it over.
        ExifInterface source = new ExifInterface(AppHost.storage("DCIM/Camera/big.jpg").getPath());
        source.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "35/1,39/1,0/1");
        source.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        source.saveAttributes();
        MainActivity activity = launch();
        StaggeredGridView grid = open(activity, "Camera", 2);
        selectAll(activity, grid);
        activity.findViewById(R.id.btnResize).performClick();
        AppHost.idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 1 of the size dialog is chosen and confirmed. Its index is saved under keyMode, and
        // the overlay shows until the service runs.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt(ReduceConstants.keyMode, 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loOverlay).getVisibility());

        // Running the service does the work: it goes to the foreground with a notification,
        // reports 2 of 2 at 100 percent, and then the overlay is hidden.
        ResizeService service = runService(activity);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals("Reducing 2 / 2", ((TextView) activity.findViewById(R.id.txtProgressMsg)).getText().toString());
        assertEquals(100, ((android.widget.ProgressBar) activity.findViewById(R.id.pgbProgress)).getProgress());
        assertEquals(View.GONE, activity.findViewById(R.id.loOverlay).getVisibility());

        File folder = AppHost.storage("Pictures/" + ReduceConstants.reduceAuthority + "/DCIM/r_Camera");
        BitmapFactory.Options wide = ImageUtils.readImageBounds(new File(folder, "big.jpg").getPath());
        BitmapFactory.Options high = ImageUtils.readImageBounds(new File(folder, "tall.jpg").getPath());
        // 1600x1200 becomes 640x480 and 600x800 becomes 480x640: with mode 1, both copies get a
        // long side of 640 and keep their aspect ratio.
        assertEquals(640, wide.outWidth);
        assertEquals(480, wide.outHeight);
        // The GPS tag survives into the copy, and the copy's orientation tag reads normal.
        ExifInterface copied = new ExifInterface(new File(folder, "big.jpg").getPath());
        assertEquals("35/1,39/1,0/1", copied.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        assertEquals(ExifInterface.ORIENTATION_NORMAL, copied.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals(480, high.outWidth);
        assertEquals(640, high.outHeight);
        // The copy has a media store row, and the reduced tab then lists r_Camera.
        assertNotNull(ImageUtils.getMediaUriForPath(activity, new File(folder, "big.jpg").getPath()));
        // the source's media row has no location, so the copy's has none either
        assertFalse(AppHost.located(new File(folder, "big.jpg")));

        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
        AppHost.waitFor(() -> folderNames(activity).equals(Arrays.asList("r_Camera")));
    }

    @Test
    public void deleteRemovesTheReducedPicturesAndRows() throws Exception {
        // The returned Uri is the copy's media row, used later to check that the row was removed.
        Uri copy = AppHost.addPicture("Pictures/" + ReduceConstants.reduceAuthority + "/DCIM/r_Camera/big.jpg", 640, 480);
        MainActivity activity = launch();
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
        AppHost.waitFor(() -> folderNames(activity).equals(Arrays.asList("r_Camera")));
        StaggeredGridView grid = open(activity, "r_Camera", 1);
        // Resize is hidden inside a reduced folder.
        assertEquals(View.GONE, activity.findViewById(R.id.btnResize).getVisibility());
        selectAll(activity, grid);
        // Delete starts the service, and running it removes both the file and its media row.
        activity.findViewById(R.id.ibtDelete).performClick();
        runService(activity);

        assertFalse(AppHost.storage("Pictures/" + ReduceConstants.reduceAuthority + "/DCIM/r_Camera/big.jpg").exists());
        assertFalse(AppHost.resolver().query(copy, null, null, null, null).moveToFirst());
        // The grid empties once the deletion reaches the activity.
        AppHost.waitFor(() -> grid.getChildCount() == 0);
        // the next multi-select starts with nothing selected
        activity.findViewById(R.id.ibtMulti).performClick();
        AppHost.idle();
        assertEquals("0 selected", ((Spinner) activity.findViewById(R.id.spnSelection)).getItemAtPosition(0));
        assertFalse(activity.findViewById(R.id.ibtDelete).isEnabled());
    }

    @Test
    public void shareSendsTheSelectedPictures() throws Exception {
        AppHost.addPicture("Pictures/" + ReduceConstants.reduceAuthority + "/DCIM/r_Camera/big.jpg", 640, 480);
        Uri second = AppHost.addPicture("Pictures/" + ReduceConstants.reduceAuthority + "/DCIM/r_Camera/tall.jpg", 480, 640);
        MainActivity activity = launch();
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
        AppHost.waitFor(() -> folderNames(activity).equals(Arrays.asList("r_Camera")));
        StaggeredGridView grid = open(activity, "r_Camera", 2);
        selectAll(activity, grid);
        // Sharing starts ACTION_SEND_MULTIPLE with every selected Uri in EXTRA_STREAM; finding the
        // second picture's media Uri shows that the whole selection is sent.
        activity.findViewById(R.id.ibtShare).performClick();

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertTrue(uris.contains(second));
    }

    @Test
    public void emptySelectionDoesNoWork() throws Exception {
        MainActivity activity = launch();
        // The service is started by hand with an empty ID_MAP. With nothing to do, it never goes
        // to the foreground and creates no output folder.
        Intent intent = new Intent(activity, ResizeService.class);
        intent.putExtra("ID_MAP", new java.util.HashMap<Long, Boolean>());
        activity.startService(intent);
        ResizeService service = runService(activity);
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(AppHost.storage("Pictures/" + ReduceConstants.reduceAuthority + "/DCIM").exists());
    }

    @Test
    public void crashIsReportedOnTheNextStart() throws Exception {
        // An activity is built first so the app is set up before the thread dies; the uncaught
        // exception on that thread then leaves a BugReport file.
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        crashing.join();
        File report = RuntimeEnvironment.getApplication().getFileStreamPath("BugReport");
        assertTrue(report.exists());

        // with no mail app the report stays for the next start
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The next start asks to send the report, and confirming while no mail app is available
        // leaves the file in place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(report.exists());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // With checks off, confirming on the third start sends an ACTION_SENDTO mailto Intent
        // whose text contains the exception message, and the report file is deleted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("boom"));
        assertFalse(report.exists());
    }
}
