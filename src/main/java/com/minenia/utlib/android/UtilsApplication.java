/*
 * Holds process-wide state for the drawer: one Volley request queue with a 64 MB disk cache and
 * five network threads, plus the automatic-open flag and the last message time. Both values are
 * loaded from default shared preferences at start and written back by the setters.
 * setLastMessageUpdate clears the flag so that a newer message can open the drawer once more, and
 * markDrawMenuOpenDone sets it.
 */
package com.minenia.utlib.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

public class UtilsApplication extends Application {
	public RequestQueue           requestQueue;
	public boolean drawMenuOpenDone;
	public SharedPreferences prefs;
	public long lastMsgUpdate;

	@Override
	public void onCreate() {
		super.onCreate();

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		drawMenuOpenDone = prefs.getBoolean("DRAW_MENU_OPEN_DONE", false);
		lastMsgUpdate = prefs.getLong("DRAW_MENU_MSG_LAST_UPDATE", 0L);

		// Instantiate the cache
		DiskBasedCache cache = new DiskBasedCache(getCacheDir(),
														  1024 * 1024 * 64);        // 64 MB cap

		// Set up the network to use HttpURLConnection as the HTTP client.
		BasicNetwork network = new BasicNetwork(new HurlStack());

		// Instantiate the request queue
		requestQueue = new RequestQueue(cache, network, 5);

		// Start the queue
		requestQueue.start();
	}

	/**
	 * Fields change at once in memory, while apply writes them to disk asynchronously.
	 */
	public void setLastMessageUpdate(long time) {
		drawMenuOpenDone = false;
		lastMsgUpdate = time;
		final SharedPreferences.Editor e = prefs.edit();
		e.putBoolean("DRAW_MENU_OPEN_DONE", false);
		e.putLong("DRAW_MENU_MSG_LAST_UPDATE", time);
		e.apply();
	}

	public void markDrawMenuOpenDone() {
		drawMenuOpenDone = true;
		final SharedPreferences.Editor e = prefs.edit();
		e.putBoolean("DRAW_MENU_OPEN_DONE", true);
		e.apply();
	}

	/**
	 * Opens the market details page for packageName; if starting the activity throws, the error is
	 * printed and a short toast is shown instead.
	 */
	public void openPlayStore(Context context, String packageName) {
		Intent play = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		try {
			context.startActivity(play);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.lut_err_no_app, Toast.LENGTH_SHORT).show();
		}
	}
}
