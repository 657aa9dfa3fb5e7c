/*
 * Application object holding the values the activities share: theme resource, saved resize mode,
 * layout flag and premium flag. onCreate loads them from the inherited prefs, and the setters
 * write them back. One analytics tracker per TrackerType is created on first request and cached. A
 * crash reporter becomes the default uncaught exception handler, and a pictures subfolder is
 * resolved for output.
 */
package com.minenia.reducepicture;

import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.evrofen.lib.base.CrashReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.minenia.utlib.android.UtilsApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;

public class ReduceApp extends UtilsApplication {

    public enum TrackerType {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER
    }

    public static int launchCount = 0;
    /**
     * Cache of trackers per type. It is only read and filled inside the synchronized getTracker.
     */
    HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();

    int themeResId;
    int savedSize;
    boolean largeLayout;
    boolean premium;

    /**
     * Synchronized so that concurrent callers get a single tracker per type. APP_TRACKER is built
     * from a property id, and the other two types from XML configurations.
     */
    public synchronized Tracker getTracker(TrackerType trackerType) {
        if (!trackers.containsKey(trackerType)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

            Tracker tracker;
            if (trackerType == TrackerType.APP_TRACKER) {
                tracker = analytics.newTracker("UA-00000000-0");
            } else if (trackerType == TrackerType.GLOBAL_TRACKER) {
                tracker = analytics.newTracker(R.xml.global_tracker);
            } else {
                tracker = analytics.newTracker(R.xml.ecommerce_tracker);
            }
            trackers.put(trackerType, tracker);
        }
        return trackers.get(trackerType);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
        // Read once per process, so a later change to pref_theme does not reach themeResId until
        // this is run again.
        themeResId = getThemeResId();

        premium = prefs.getBoolean("PREMIUM", false);
        savedSize = prefs.getInt(ReduceConstants.keyMode, 0);

        // Set to false here, so PreviewActivity takes its non-large branches.
        largeLayout = false;

        // force the overflow menu even on devices with a menu key
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reflection on a private framework field. Any failure is caught and printed, so
            // startup continues.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public int getThemeResId() {
        String themeName = prefs.getString("pref_theme", "Default");
        // For example, "Dark" becomes "ReduceDarkTheme", and an empty stored name becomes
        // "ReduceDefaultTheme".
        themeName = "Reduce" + (TextUtils.isEmpty(themeName) ? "Default" : themeName) + "Theme";

        int resid = getResources().getIdentifier(themeName, "style", getPackageName());
        // getIdentifier returns 0 when no such style exists, in which case the name in
        // ReduceConstants.themeName is looked up instead.
        return (resid == 0 ? getResources().getIdentifier(ReduceConstants.themeName, "style", getPackageName()) : resid);
    }

    /**
     * Returns the existing or newly created subfolder path. It returns null when public storage is
     * unavailable or mkdirs fails.
     */
    public String getPicturesDirectory() {
        File file;
        String path = null;
        File storage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        if (storage != null) {
            path = storage.getPath() + File.separator + ReduceConstants.reduceAuthority;
            file = new File(path);
            if (file.exists()) {
                return file.getPath();
            } else {
                if (file.mkdirs()) return file.getPath();
            }
        }
        return null;
    }

    public void setSavedSize(int mode) {
        savedSize = mode;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(ReduceConstants.keyMode, savedSize);
        // apply writes to disk asynchronously, but the field is updated at once for current
        // readers.
        editor.apply();
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("PREMIUM", this.premium);
        editor.apply();
    }
}
