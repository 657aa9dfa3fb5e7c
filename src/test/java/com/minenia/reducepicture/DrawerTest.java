/*
 * Robolectric tests of the main screen's drawer of other apps. Each test either builds
 * MainActivity while the app-list server started in serve is running, or stops that server first
 * and seeds the "app_msg" preference so that the activity can only work from the stored copy. The
 * static helpers find the list, render one row through the adapter and read its title. appList
 * returns the text the server publishes, so a test can compare the stored preference with it
 * exactly. stop runs after every test, so a test that swaps in its own server must put it in the
 * field for it to be stopped.
 */
package com.minenia.reducepicture;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.AppListServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J16 and J17: the other-apps drawer and what its entries open. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private AppListServer server;

    @Before
    public void serve() throws Exception {
        // The device is set up before the server starts, and both come before any activity is
        // built, because the list is fetched once the activity has been set up.
        AppHost.device();
        server = AppHost.startAppList();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * The drawer's list uses the platform id android.R.id.list rather than an app id.
     */
    static ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    static MainActivity launchWithList() throws Exception {
        // setup() drives the activity through create, start and resume, but the list fills later,
        // so the helper waits for a non-zero count before any test reads the adapter.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.waitFor(() -> list(activity).getCount() > 0);
        return activity;
    }

    static View row(MainActivity activity, int position) {
        // The adapter builds a fresh row here because convertView is null, so the returned view
        // shows the entry at that position whatever the ListView itself has laid out.
        return list(activity).getAdapter().getView(position, null, list(activity));
    }

    static String title(MainActivity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.LutMenuTitle)).getText().toString();
    }

    static String appList() throws Exception {
        // Read as UTF-8 so that the text can be compared exactly with the string the app keeps in
        // app_msg.
        return new String(Files.readAllBytes(Paths.get("stubs/applist/utils/app_list.txt")), StandardCharsets.UTF_8);
    }

    @Test
    public void drawerFillsFromTheServerAndKeepsTheListForTheNextStart() throws Exception {
        MainActivity activity = launchWithList();
        // The published list has two entries, and the first one is this app.
        assertEquals(2, list(activity).getCount());
        assertEquals("Picture Reducer", title(activity, 0));
        // this app is installed, with a newer version on the list; the other is new
        View own = row(activity, 0);
        assertEquals(View.VISIBLE, own.findViewById(R.id.LutInstalled).getVisibility());
        assertEquals(View.VISIBLE, own.findViewById(R.id.LutBdgUp).getVisibility());
        View other = row(activity, 1);
        assertEquals(View.VISIBLE, other.findViewById(R.id.LutNoInstall).getVisibility());
        assertEquals(View.VISIBLE, other.findViewById(R.id.LutBdgNew).getVisibility());
        final ImageView icon = (ImageView) other.findViewById(R.id.LutMenuIcon);
        // The icon arrives after the row does, so the test waits for a BitmapDrawable before it
        // checks that the icon was cached under the app's files directory.
        AppHost.waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
        assertTrue(new File(activity.getFilesDir(), "utilities/applist/icons/cropper.png").exists());

        View box = activity.findViewById(R.id.LutMsgBox);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals("A new version is out.", ((TextView) activity.findViewById(R.id.LutMsgText)).getText().toString());
        assertEquals(Color.parseColor("#CC0099CC"), ((ColorDrawable) box.getBackground()).getColor());
        // Clicking the message box starts an activity whose data is the news page given in the
        // list.
        box.performClick();
        assertEquals("http://doc.apps.example/utils/news.html", shadowOf(activity).getNextStartedActivity().getDataString());
        // After a successful fetch, the whole downloaded text is kept in app_msg.
        assertEquals(appList(), PreferenceManager.getDefaultSharedPreferences(activity).getString("app_msg", null));

        // With the server stopped, the new activity still shows both entries, which it reads from
        // what the first start stored.
        server.stop();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // idle is used rather than waitFor: with no server there is no fetch to wait for, so the
        // list must already be there once pending work has run.
        AppHost.idle();
        assertEquals(2, list(next).getCount());
    }

    @Test
    public void reloadFetchesTheListAgain() throws Exception {
        MainActivity activity = launchWithList();
        // Overwriting app_msg with an empty JSON object means the later check can only pass once
        // the reload has stored the downloaded text again.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("app_msg", "{}").commit();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The drawer is opened before the reload item is selected, so the reload is tested with
        // the drawer showing.
        drawer.openDrawer(Gravity.START);
        AppHost.idle();
        // The menu callback is called directly, with a RoboMenuItem that carries only the reload
        // id; feature id 0 is the options panel.
        activity.onMenuItemSelected(0, new RoboMenuItem(R.id.action_app_list_reload));
        AppHost.waitFor(() -> appList().equals(PreferenceManager.getDefaultSharedPreferences(activity).getString("app_msg", null)));
    }

    @Test
    public void drawerOpensItselfForAnAlert() throws Exception {
        // The server is stopped first, so the activity has only the seeded preference to work
        // from.
        server.stop();
        // Changing ALERT from 1 to 2 in the stored list gives the message box a different
        // background and makes the drawer open by itself on start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("app_msg", appList().replace("\"ALERT\": 1", "\"ALERT\": 2")).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idle();
        View box = activity.findViewById(R.id.LutMsgBox);
        assertEquals(Color.parseColor("#CC669900"), ((ColorDrawable) box.getBackground()).getColor());
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
    }

    @Test
    public void newerEntriesReplaceAndOrderZeroRemoves() throws Exception {
        server.stop();
        // The stored copy gets an older subtitle and an older date for the first entry, so the
        // later download counts as newer for that entry.
        String old = appList().replace("Saves reduced copies of pictures", "Old text")
                .replace("2026-11-20 09:00:00", "2026-01-01 00:00:00");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("app_msg", old).commit();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idle();
        assertEquals(2, list(activity).getCount());
        assertEquals("Old text", ((TextView) row(activity, 0).findViewById(R.id.LutMenuSub)).getText().toString());

        // A second server serves a temp directory laid out like the stub, with a
        // utils/app_list.txt in which the entry that had ORDER 2 now has ORDER 0.
        File root = Files.createTempDirectory("applist").toFile();
        new File(root, "utils").mkdirs();
        // the reducer entry is newer; the cropper entry leaves the list
        Files.write(new File(root, "utils/app_list.txt").toPath(), appList()
                .replace("\"ORDER\": 2", "\"ORDER\": 0").getBytes(StandardCharsets.UTF_8));
        // Assigning the field lets the @After hook stop this server. point() is called before the
        // reload is triggered.
        server = new AppListServer(root);
        server.point();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        AppHost.idle();
        activity.onMenuItemSelected(0, new RoboMenuItem(R.id.action_app_list_reload));
        // After the reload, the ORDER 0 entry is gone, leaving one row whose subtitle is the
        // downloaded text instead of "Old text".
        AppHost.waitFor(() -> list(activity).getCount() == 1);
        assertEquals("Saves reduced copies of pictures", ((TextView) row(activity, 0).findViewById(R.id.LutMenuSub)).getText().toString());
    }

    @Test
    public void entriesOpenTheAppOrItsStorePageAndQuitCloses() throws Exception {
        MainActivity activity = launchWithList();
        // performItemClick takes a null view, the position and the id. Row 0 is this app, which is
        // installed, so the click starts its launch activity, MainActivity.
        list(activity).performItemClick(null, 0, 0);
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // Row 1 is not installed, so the click opens the store details page for its package.
        list(activity).performItemClick(null, 1, 1);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.minenia.cropper.android", store.getDataString());

        // Clicking the quit view finishes the activity.
        activity.findViewById(R.id.menuQuit).performClick();
        assertTrue(activity.isFinishing());
    }
}
