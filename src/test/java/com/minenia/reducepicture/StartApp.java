/*
 * Sets up the device, its pictures and the app-list server first, so that they are in place when
 * setup() creates the activity. It then polls until the folder grid and drawer have content and
 * every folder cell holds a bitmap. After that it prints the tabs, folder names and drawer titles,
 * and renders the window's decor view to a PNG.
 */
package com.minenia.reducepicture;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, as a user would: the device's pictures (the folder in
 * the system property "pictures", by default stubs/samples) are in the media store, the app-list
 * server stand-in answers, and MainActivity is launched. Prints the screen and writes it to
 * target/screen.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost.device();
        AppHost.copyPictures(new File(System.getProperty("pictures", "stubs/samples")));
        AppHost.startAppList();

        // setup() drives create, start, resume and visible, so the views are laid out and can be
        // drawn.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final GridView folders = (GridView) activity.findViewById(R.id.grdBucket);
        final ListView drawer = (ListView) activity.findViewById(android.R.id.list);
        // Content arrives asynchronously, so AppHost.waitFor polls until the grid has cells and
        // the drawer's adapter has rows.
        AppHost.waitFor(() -> folders.getChildCount() > 0 && drawer.getCount() > 0);
        // Waits again until every cell's imgPict holds a BitmapDrawable, so the shot is taken only
        // after each cell has one.
        AppHost.waitFor(() -> {
            for (int i = 0; i < folders.getChildCount(); i++) {
                if (!(((ImageView) folders.getChildAt(i).findViewById(R.id.imgPict)).getDrawable() instanceof BitmapDrawable)) {
                    return false;
                }
            }
            return true;
        });

        ActionBar bar = activity.getActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            // The selected tab is found by identity against each tab in turn and marked "(shown)".
            System.out.println("tab: " + bar.getTabAt(i).getText() + (bar.getSelectedTab() == bar.getTabAt(i) ? " (shown)" : ""));
        }
        for (int i = 0; i < folders.getChildCount(); i++) {
            System.out.println("folder: " + ((TextView) folders.getChildAt(i).findViewById(R.id.textView1)).getText());
        }
        for (int i = 0; i < drawer.getCount(); i++) {
            // Rows are built from the adapter with no recycled view, because drawer.getCount()
            // counts every item while only laid-out rows exist as children.
            View row = drawer.getAdapter().getView(i, null, drawer);
            System.out.println("drawer: " + ((TextView) row.findViewById(R.id.LutMenuTitle)).getText());
        }

        View root = activity.getWindow().getDecorView();
        // At xhdpi each dp is two pixels, so a decor view spanning the 360dp width gives a
        // 720-pixel-wide shot.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The target path is relative to the working directory, which is the project root when run
        // through mvn.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png " + shot.getWidth() + "x" + shot.getHeight());
    }
}
