/*
 * Opens a real folder, an empty folder and a bare ThumbnailAdapter on a fake device from AppHost
 * and MainScreenTest. It checks how PictureFragment.reloadLoader normalises its arguments, what
 * select-all does with nothing to select, and which info background a picture gets.
 */
package com.minenia.reducepicture;

import android.content.CursorLoader;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of a folder's grid: mode and order, the empty folder, the info colours. */
@RunWith(RobolectricTestRunner.class)
public class BrowseRulesTest {

    @Test
    public void modeAndOrderAreNormalised() throws Exception {
        AppHost.device();
        AppHost.addPicture("DCIM/Camera/a.jpg", 320, 240);
        MainActivity activity = MainScreenTest.launch();
        MainScreenTest.open(activity, "Camera", 1);
        PictureFragment fragment = (PictureFragment) activity.getFragmentManager().findFragmentByTag("PICTURE_FRAGMENT");

        // Out-of-range values fall back to the single-selection bar and the date order.
        fragment.reloadLoader(5, 7);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loMenuBarSingle).getVisibility());
        assertEquals("date_modified DESC", sortOrder(fragment));
        // 1 turns on the multi-selection bar, and order 2 sorts by file size.
        fragment.reloadLoader(1, 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loMenuBarMulti).getVisibility());
        assertEquals("_size DESC", sortOrder(fragment));
        // -1 keeps the current value, so both the bar and the size order remain.
        fragment.reloadLoader(-1, -1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loMenuBarMulti).getVisibility());
        assertEquals("_size DESC", sortOrder(fragment));
        // Order 3 is out of range and falls back to date order, even after a valid order.
        fragment.reloadLoader(-1, 3);
        assertEquals("date_modified DESC", sortOrder(fragment));
    }

    static String sortOrder(PictureFragment fragment) {
        // The detour through Object lets the generic Loader be cast to CursorLoader; 200 is the
        // fragment's picture loader.
        return ((CursorLoader) (Object) fragment.getLoaderManager().getLoader(200)).getSortOrder();
    }

    @Test
    public void selectAllInAnEmptyFolderSelectsNothing() throws Exception {
        AppHost.device();
        AppHost.addPicture("DCIM/Camera/a.jpg", 320, 240);
        MainActivity activity = MainScreenTest.launch();
        activity.getFragmentManager().beginTransaction()
                .replace(R.id.container, PictureFragment.newInstance(0, "0", "Empty"), "PICTURE_FRAGMENT").commit();
        AppHost.idle();
        activity.findViewById(R.id.ibtMulti).performClick();
        AppHost.idle();
        Spinner selection = (Spinner) activity.findViewById(R.id.spnSelection);
        // Position 1 selects all; with no rows the count stays at 0 and resize stays disabled.
        selection.setSelection(1);
        AppHost.idle();
        assertEquals("0 selected", selection.getItemAtPosition(0));
        assertFalse(activity.findViewById(R.id.btnResize).isEnabled());
    }

    @Test
    public void infoIsColouredByHowThePictureFitsTheScreen() {
        // The 720 x 1280 screen size sets where a picture counts as larger than the screen.
        ThumbnailAdapter adapter = new ThumbnailAdapter(RuntimeEnvironment.getApplication(), null, 0, new Point(720, 1280));
        assertEquals(ReduceConstants.colorGreen, infoColour(adapter, 1000, 700));
        assertEquals(ReduceConstants.colorGreen, infoColour(adapter, 700, 1000));
        assertEquals(ReduceConstants.colorBlue, infoColour(adapter, 640, 480));
        assertEquals(ReduceConstants.colorPurple, infoColour(adapter, 300, 200));
        assertEquals(ReduceConstants.colorOrange, infoColour(adapter, 2000, 1000));
        // 1300 exceeds the screen's 1280, so the picture counts as larger than the screen even
        // though it is narrower than 2000x1000.
        assertEquals(ReduceConstants.colorOrange, infoColour(adapter, 800, 1300));
        assertEquals(ReduceConstants.colorDark, infoColour(adapter, 0, 0));
        String info = ((ThumbnailAdapter.ViewHolder) bound(adapter, 640, 480).getTag()).info.getText().toString();
        // 2048 bytes shows as 2 kb, and a non-null latitude adds the [GPS] mark.
        assertTrue(info, info.startsWith("640 x 480 px / 2 kb\n[GPS] "));
    }

    static View bound(ThumbnailAdapter adapter, int width, int height) {
        MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "bucket_id", "bucket_display_name", "orientation",
                "_data", "title", "date_modified", "_size", "latitude", "longitude", "width", "height" });
        // One row with every column the adapter binds, so only width and height change between the
        // cases.
        cursor.addRow(new Object[] { 1, 1, "b", 0, "/x/a.jpg", "a", 0, 2048, 35.0, 139.0, width, height });
        cursor.moveToFirst();
        View view = adapter.newView(RuntimeEnvironment.getApplication(), cursor, null);
        adapter.bindView(view, RuntimeEnvironment.getApplication(), cursor);
        return view;
    }

    static int infoColour(ThumbnailAdapter adapter, int width, int height) {
        View view = bound(adapter, width, height);
        return ((ColorDrawable) ((ThumbnailAdapter.ViewHolder) view.getTag()).info.getBackground()).getColor();
    }
}
