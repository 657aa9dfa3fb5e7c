/*
 * Runs the navigation drawer that lists other apps. It shows the last stored list JSON, fetches a
 * fresh copy over the network, merges entries by app id, marks which apps are installed or
 * updatable, and shows a coloured message box. Row taps and the quit button report a package name
 * to the host activity through NavigationDrawerCallbacks. The list and message survive recreation
 * through saved state, and the raw JSON survives through default shared preferences. The
 * application object supplies the request queue and the flags that limit automatic opening of the
 * drawer.
 */
package com.minenia.utlib.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evrofen.lib.base.DateUtil;
import com.evrofen.lib.base.DebugLog;
import com.evrofen.lib.base.JsonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {
	/**
	 * Set in onAttach and cleared in onDetach; selectItem checks it for null before reporting.
	 */
	private NavigationDrawerCallbacks callbacks;
	private RequestQueue requestQueue;
	private AppListAdapter adapter;
	/**
	 * The merged list that persists across parses; the adapter is cleared and refilled from it
	 * after every parse or restore.
	 */
	private ArrayList<AppItem> appItems;
	/**
	 * The current drawer message; parseAppList replaces its fields only when a newer UPDATE time
	 * arrives.
	 */
	private MessageData messageData;
	private LinearLayout msgBox;
	private TextView msgText;
	private ImageView linkImage;
	private ListView drawerListView;
	private View drawerView;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private Button quitButton;
	private SharedPreferences preferences;
	private UtilsApplication app;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		app = (UtilsApplication) activity.getApplication();
		// A host activity without the interface fails here with a clear message instead of at the
		// first selection.
		try {
			callbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		drawerListView = (ListView) rootView.findViewById(android.R.id.list);
		drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		quitButton = (Button) rootView.findViewById(R.id.menuQuit);
		quitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 999 is a sentinel that selectItem turns into ACTION_QUIT instead of treating it
				// as a list position.
				selectItem(999);
			}
		});
		msgBox = (LinearLayout) rootView.findViewById(R.id.LutMsgBox);
		msgBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap opens the link with ACTION_VIEW only when a message is loaded and its link
				// is non-empty.
				if (messageData != null) {
					if (!TextUtils.isEmpty(messageData.link)) {
						final Uri uri = Uri.parse(messageData.link);
						final Intent                       intent = new Intent(Intent.ACTION_VIEW, uri);

						startActivity(intent);
					}
				}
			}
		});
		msgText = (TextView) rootView.findViewById(R.id.LutMsgText);
		linkImage = (ImageView) rootView.findViewById(R.id.imgLink);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		// The application-wide queue is shared, so onDetach can cancel this fragment's tagged list
		// request.
		requestQueue = ((UtilsApplication) getActivity().getApplication()).requestQueue;
		adapter = new AppListAdapter(getActivity());

		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

		// On a fresh start the stored JSON is parsed first so the list appears at once, and the
		// later network response is merged over it.
		if (savedInstanceState == null) {
			appItems = new ArrayList<AppItem>();
			messageData = new MessageData();
			// Show the last stored list first, then reload it from the network.
			String msg = preferences.getString("app_msg", null);
			if (msg != null) {
				parseAppList(msg);
			}
			loadAppList(false);
		} else {
			// Restore items and message from the saved state.
			appItems = savedInstanceState.getParcelableArrayList("app_item_list");
			messageData = savedInstanceState.getParcelable("msg_data");
			updateMessageBox(messageData);

			adapter.clear();
			if (appItems == null) {
				appItems = new ArrayList<AppItem>();
			} else {
				adapter.addItems(appItems);
			}

			drawerListView.setAdapter(adapter);
		}
	}

	public void closeDrawer() {
		drawerLayout.closeDrawer(drawerView);
	}

	/**
	 * Returns false before setUp, while drawerLayout is still null.
	 */
	public boolean isDrawerOpen() {
		return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
	}

	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 *
	 * @param fragmentId the android:id of this fragment in its activity's layout.
	 * @param drawerLayout the DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		setUp(fragmentId, drawerLayout, DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 *
	 * @param fragmentId the android:id of this fragment in its activity's layout.
	 * @param drawerLayout the DrawerLayout containing this fragment's UI.
	 * @param lockMode the lock mode of the drawer.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout, int lockMode) {
		// The fragment's container is looked up in the activity, so fragmentId must name a view in
		// the activity's layout.
		drawerView = getActivity().findViewById(fragmentId);
		this.drawerLayout = drawerLayout;

		this.drawerLayout.setDrawerLockMode(lockMode);

		// set a custom shadow that overlays the main content when the drawer opens
		this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		ActionBar actionBar = getActionBarOrNull();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the navigation drawer and the action bar app icon.
		drawerToggle = new ActionBarDrawerToggle(getActivity(),                    /* host Activity */
		                                                              this.drawerLayout,                    /* DrawerLayout object */
		                                                              R.drawable.ic_drawer,             /* nav drawer image to replace 'Up' caret */
		                                                              R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
		                                                              R.string.navigation_drawer_close  /* "close drawer" description for accessibility */) {
			// Closing the drawer turns forced network icons off, so rows built afterwards prefer
			// local files again.
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// The toggle can fire after the fragment is detached, when getActivity() would
				// return null, so such calls are dropped.
				if (!isAdded()) {
					return;
				}
				adapter.setForceNetworkIcons(false);
				getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}
				getActivity().invalidateOptionsMenu();             // calls onPrepareOptionsMenu()
				// Opening the drawer by hand also counts as the one-time automatic open, so a
				// level 2 or 3 message will not pop it open again.
				app.markDrawMenuOpenDone();
				DebugLog.log("\u2605NavigationDrawerFragment Menu SET OPEN flag:", app.drawMenuOpenDone);
			}
		};

		// Defer code dependent on restoration of previous instance state.
		this.drawerLayout.post(new Runnable() {
			@Override
			public void run() {
				drawerToggle.syncState();
			}
		});

		this.drawerLayout.setDrawerListener(drawerToggle);
	}

	/**
	 * Closes the drawer first, then reports either ACTION_QUIT with installed false for 999, or
	 * the package and installed flag of the adapter row, which must then be a valid index.
	 */
	private void selectItem(int position) {
		if (drawerLayout != null) {
			drawerLayout.closeDrawer(drawerView);
		}
		if (callbacks != null) {
			final String packageName;
			final boolean installed;
			if (position == 999) {
				packageName = "ACTION_QUIT";
				installed = false;
			} else {
				packageName = adapter.getItem(position).packageName;
				installed = adapter.getItem(position).installed;
			}
			callbacks.onNavigationDrawerItemSelected(packageName, installed);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callbacks = null;
		// A list response delivered after this would touch the fragment's old views.
		if (requestQueue != null) {
			requestQueue.cancelAll("REQ_APP_LIST");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both values are Parcelable, so onActivityCreated can rebuild the list without hitting
		// the network.
		outState.putParcelableArrayList("app_item_list", appItems);
		outState.putParcelable("msg_data", messageData);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forward the new configuration the drawer toggle component.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// If the drawer is open, show the global app actions in the action bar. See also
		// configureActionBar, which controls the top-left area of the action bar.
		if (drawerLayout != null && isDrawerOpen()) {
			inflater.inflate(R.menu.app_list, menu);
			configureActionBar();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle handles taps on the home or drawer icon before the menu items are checked.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		if (item.getItemId() == R.id.action_app_list_reload) {
			// A manual reload forces icons from the network for the rows rebuilt when that
			// response arrives.
			loadAppList(true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Updates the action bar to show the global app 'context', rather than just what's in the current screen.
	 */
	private void configureActionBar() {
		ActionBar actionBar = getActionBarOrNull();
		if (actionBar == null) {
			return;
		}
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setLogo(R.drawable.acb_icon_kantan);
		actionBar.setTitle(R.string.lut_top_menu);
	}

	private ActionBar getActionBarOrNull() {
		Activity activity = getActivity();
		return activity == null ? null : activity.getActionBar();
	}

	/**
	 * Callbacks interface that all activities using this fragment must implement.
	 */
	public interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationDrawerItemSelected(String packageName, boolean installed);
	}

	/**
	 * forceNetwork takes effect only when a non-null response arrives, just before parsing. The
	 * tag lets onDetach cancel a pending request.
	 */
	private void loadAppList(final boolean forceNetwork) {
		String url = "https://doc.apps.example/utils/app_list.txt";
		StringRequest request =
				new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (response != null) {
							adapter.setForceNetworkIcons(forceNetwork);
							parseAppList(response);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Errors are ignored; the current list stays.
					}
				});
		request.setTag("REQ_APP_LIST");
		requestQueue.add(request);
	}

	/**
	 * Expects a root object with an APPLIST array, an APPNAME object of per-language arrays and a
	 * MESSAGE object of per-language objects. It merges these into appItems and messageData and
	 * stores the JSON, then rebuilds the adapter with install state and may open the drawer. With
	 * a null json only the rebuild part runs.
	 */
	private void parseAppList(String json) {
		if (json != null) {
			try {
				Locale          locale = Locale.getDefault();
				final String lang = locale.getLanguage();
				DebugLog.log("Locale Language", lang);
				JSONObject      root = new JSONObject(json);
				JSONArray apps = JsonUtil.optJSONArray(root, "APPLIST");
				JSONObject names = JsonUtil.optJSONObject(root, "APPNAME");
				JSONObject messages = JsonUtil.optJSONObject(root, "MESSAGE");
				// Falls back from the device language to default. If neither exists, no items are
				// merged, but sorting and message handling still run.
				JSONArray        appNames  = JsonUtil.optJSONArray(names, lang);
				if (appNames == null) {
					appNames = JsonUtil.optJSONArray(names, "default");
				}

				if (appNames != null) {
					// Name entry i belongs to app i; names are paired with apps by position, not
					// by LUID, so both arrays must be in the same order.
					final int size = apps.length();
					for (int i = 0; i < size; i++) {
						JSONObject app = JsonUtil.getJSONObjectAt(apps, i);
						int        order          = JsonUtil.optInt(app, "ORDER");
						boolean    isNew          = (JsonUtil.optInt(app, "NEW") != 0);
						int        id             = JsonUtil.optInt(app, "LUID");
						String     icon           = JsonUtil.optString(app, "ICON");
						String     packageName    = JsonUtil.optString(app, "PACKAGE");
						int        versionCode    = JsonUtil.optInt(app, "VERSION");
						long       versionUpdate  = DateUtil.parseToMillis(JsonUtil.optString(app, "UPDATE"));

						JSONObject name = JsonUtil.getJSONObjectAt(appNames, i);
						String title = JsonUtil.optString(name, "NAME");
						String description = JsonUtil.optString(name, "DESCRIPTION");


						// installed and hasUpdate start false and are recomputed below from the
						// installed packages.
						final AppItem item = new AppItem(id, title, description, icon, packageName,
						                                 versionCode, versionUpdate,
						                                 false, isNew, false, order);

						// indexOf matches by LUID. An ORDER above 0 adds an unknown id, or updates
						// a known one when its UPDATE time is newer, keeping that entry's isNew.
						// An ORDER of 0 or less removes a known id. For example, a stored id 7 is
						// dropped by a JSON id 7 with ORDER 0, while an unstored id 9 with ORDER 0
						// is ignored.
						int       point    = appItems.indexOf(item);
						if (point == -1 && item.order > 0) {
							appItems.add(item);
						} else if (item.order > 0) {
							//If found app id, check update time.
							final AppItem cur = appItems.get(point);
							if (cur.updateTime < item.updateTime) {
								cur.title = item.title;
								cur.description = item.description;
								cur.iconName = item.iconName;
								cur.packageName = item.packageName;
								cur.updateTime = item.updateTime;
								cur.order = item.order;
								cur.versionCode = item.versionCode;
							}
						} else if (point != -1) {
							//0 order == remove.
							appItems.remove(point);
						}
					}
				}

				// Sorted ascending by ORDER after each parse, so ORDER 1 is shown first.
				Collections.sort(appItems, new AppItemComparator());

				// When neither the language nor default has a message, messageData is reset.
				// Otherwise its fields change only if UPDATE is later than the time already held,
				// so an older stored JSON parsed at start never overwrites a newer message.
				JSONObject msg = JsonUtil.optJSONObject(messages, lang);
				if (msg == null) {
					msg = JsonUtil.optJSONObject(messages, "default");
				}
				if (msg == null) {
					messageData.reset();
				} else {
					final long updateTime = DateUtil.parseToMillis(JsonUtil.optString(msg, "UPDATE"));
					if (messageData.updateTime < updateTime) {
						messageData.updateTime = updateTime;
						messageData.alert = JsonUtil.optInt(msg, "ALERT");
						messageData.text = JsonUtil.optString(msg, "TEXT");
						messageData.link = JsonUtil.optString(msg, "LINK");
					}
					// A message newer than the one the application last recorded clears
					// drawMenuOpenDone through setLastMessageUpdate, which allows one more
					// automatic open.
					if (messageData.updateTime > app.lastMsgUpdate) {
						//New App Msg Update.
						app.setLastMessageUpdate(messageData.updateTime);
					}
				}
				updateMessageBox(messageData);

				// The raw JSON is saved only when parsing reaches this point without a
				// JSONException, and the next fresh start shows it first.
				preferences.edit().putString("app_msg", json).commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Runs even when json is null or parsing failed, so the install flags are refreshed
		// against the current packages whenever the fragment is attached.
		adapter.clear();
		Activity activity = getActivity();
		if (activity != null) {
			final List<PackageInfo> packages = activity.getPackageManager().getInstalledPackages(0);
			if (appItems != null) {
				for (AppItem i : appItems) {
					// Flags are reset on each pass. An installed app loses its isNew mark, and
					// hasUpdate is set when the installed versionCode is below the listed VERSION,
					// for example installed 12 against listed 15.
					i.installed = false;
					i.hasUpdate = false;
					for (PackageInfo p : packages) {
						if (p.packageName.equals(i.packageName)) {
							i.installed = true;
							i.isNew = false;
							if (p.versionCode < i.versionCode) {
								i.hasUpdate = true;
							}
							break;
						}
					}
				}
				adapter.addItems(appItems);
			}
		}

		drawerListView.setAdapter(adapter);

		//Auto Menu Open.
		if (messageData.alert > 3 || (messageData.alert > 1 && !app.drawMenuOpenDone)) {
			drawerLayout.openDrawer(drawerView);
			app.markDrawMenuOpenDone();
		}
	}

	/**
	 * Does nothing for a null message and hides the box when the text is empty. The colour is
	 * chosen by alert level 0 to 4, and any other value reuses the level 0 colour. The link icon
	 * is shown only when a link exists, matching the tap handler.
	 */
	private void updateMessageBox(final MessageData md) {
		if (md != null) {
			if (TextUtils.isEmpty(md.text)) {
				msgBox.setVisibility(View.GONE);
			} else {
				msgText.setText(md.text);
				msgBox.setVisibility(View.VISIBLE);
				final String bgColor;
				switch (md.alert) {
					case 0  : bgColor = "#CC999999"; break;
					case 1  : bgColor = "#CC0099CC"; break;
					case 2  : bgColor = "#CC669900"; break;
					case 3  : bgColor = "#CCFF8800"; break;
					case 4  : bgColor = "#CCCC0000"; break;
					default : bgColor = "#CC999999"; break;
				}
				msgBox.setBackgroundColor(Color.parseColor(bgColor));
				if (TextUtils.isEmpty(md.link)) {
					linkImage.setVisibility(View.GONE);
				} else {
					linkImage.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
