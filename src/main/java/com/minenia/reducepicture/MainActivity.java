/*
 * Lists picture folders in a grid fed by BucketCursorLoader through loader 100, and lets the user
 * open a folder, work on its selected pictures and watch the batch job. The selected tab sets the
 * page field, which decides whether the loader lists every folder or only those under the app's
 * pictures directory. A tapped folder replaces the container with a PictureFragment under the tag
 * PICTURE_FRAGMENT and hides the grid; goUp removes it and shows the grid again. Delete starts
 * ResizeService at once, while resize waits for ResizeDialogFragment and keeps the selection in
 * pendingSelection meanwhile. The service reports back through a Messenger wrapping
 * progressHandler, which drives the overlay.
 */
package com.minenia.reducepicture;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.evrofen.lib.base.BaselayerLinearLayout;
import com.evrofen.lib.base.CrashReporter;
import com.evrofen.lib.base.OverlayLayout;
import com.minenia.utlib.android.NavigationDrawerFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The album screen: page 0 lists every picture folder, page 1 the folders of the reduced copies.
 * A tapped folder opens its pictures; batch jobs run in ResizeService, whose progress covers the
 * screen.
 */
public class MainActivity extends Activity implements PictureFragment.ThumbnailActionListener,
        ResizeDialogFragment.ResizeDialogListener, NavigationDrawerFragment.NavigationDrawerCallbacks {
    private ReduceApp app;
    private OverlayLayout overlayLayout;
    private GridView bucketGrid;
    private BucketAdapter bucketAdapter;
    private int page;
    /** The selection waiting for the resize dialog; PictureFragment clears its own map. */
    private HashMap<Long, Boolean> pendingSelection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (ReduceApp) getApplication();
        // The theme must be set before super.onCreate and setContentView, or the window and the
        // inflated views would keep the manifest theme.
        setTheme(app.themeResId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        overlayLayout = (OverlayLayout) findViewById(R.id.OverlayLayout);
        overlayLayout.attach(MainActivity.this, (BaselayerLinearLayout) findViewById(R.id.baselayer)
                , (LinearLayout) findViewById(R.id.loOverlay));
        // The overlay is configured once here; startResizeService only shows it and
        // progressHandler hides it.
        overlayLayout.reset().setMode(2).setKeepScreenFlag(true);

        bucketGrid = (GridView) findViewById(R.id.grdBucket);
        bucketAdapter = new BucketAdapter(this, null, 0);
        bucketGrid.setAdapter(bucketAdapter);
        bucketGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // BucketAdapter reports every tap as position 0, so the folder is read from the
                // tapped view's holder.
                BucketAdapter.ViewHolder holder = (BucketAdapter.ViewHolder) view.getTag();
                openFolder(holder.bucketId, holder.label.getText().toString());
            }
        });

        NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment) getFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        drawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                showPage(tab.getPosition());
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        };
        // Tabs are added unselected so that adding them fires no onTabSelected; the selectTab call
        // below then starts the loader exactly once, for the restored page.
        actionBar.addTab(actionBar.newTab().setText(R.string.tab_albums).setTabListener(tabListener), false);
        actionBar.addTab(actionBar.newTab().setText(R.string.tab_reduced).setTabListener(tabListener), false);
        // A fresh start opens page 0; after recreation the page saved in onSaveInstanceState is
        // selected again, which calls showPage through the tab listener.
        actionBar.selectTab(actionBar.getTabAt(savedInstanceState == null ? 0 : savedInstanceState.getInt("PAGE", 0)));

        CrashReporter.promptBugReport(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PAGE", page);
    }

    private void showPage(int page) {
        // The field must be set before restartLoader, because onCreateLoader reads page to choose
        // the folder filter.
        this.page = page;
        // Closes any open folder so the grid of the newly chosen page is what shows.
        goUp();
        // restartLoader rather than initLoader, so a tab change drops the previous page's loader
        // and builds a new one with the current filter.
        getLoaderManager().restartLoader(100, null, bucketCallbacks);
    }

    private LoaderManager.LoaderCallbacks<Cursor> bucketCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // A null path lists every folder (page 0); any other page limits the list to folders
            // under the pictures directory.
            return new BucketCursorLoader(MainActivity.this, page == 0 ? null : app.getPicturesDirectory());
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // swapCursor hands back the old cursor without closing it, leaving the cursor's
            // lifetime to the loader that created it.
            bucketAdapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            bucketAdapter.swapCursor(null);
        }
    };

    private void openFolder(String bucketId, String bucketName) {
        // The fixed tag lets getPictureFragment, goUp and onBackPressed find the fragment, and
        // replace keeps at most one in the container.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, PictureFragment.newInstance(page, bucketId, bucketName), "PICTURE_FRAGMENT")
                .commit();
        bucketGrid.setVisibility(View.GONE);
        findViewById(R.id.container).setVisibility(View.VISIBLE);
    }

    private PictureFragment getPictureFragment() {
        return (PictureFragment) getFragmentManager().findFragmentByTag("PICTURE_FRAGMENT");
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open folder; only from the folder grid does it reach the default
        // handling.
        if (getPictureFragment() != null) {
            goUp();
        } else {
            super.onBackPressed();
        }
    }

    /* PictureFragment listeners */
    @Override
    public void goUp() {
        // goUp is also called from showPage when no folder is open; then only the visibility of
        // the two views changes.
        PictureFragment fragment = getPictureFragment();
        if (fragment != null) {
            getFragmentManager().beginTransaction().remove(fragment).commit();
        }
        findViewById(R.id.container).setVisibility(View.GONE);
        bucketGrid.setVisibility(View.VISIBLE);
    }

    @Override
    public void onImageClicked(long id) {
        Intent intent = new Intent(this, PreviewActivity.class);
        intent.setData(ContentUris.withAppendedId(MediaUris.CONTENT_URI, id));
        startActivity(intent);
    }

    @Override
    public void resizeSelected(HashMap<Long, Boolean> selection) {
        // The copy keeps the ids until onSizeSelected, which may run long after this call returns.
        pendingSelection = new HashMap<Long, Boolean>(selection);
        // Repeated taps while the dialog is up replace the pending selection but show no second
        // dialog.
        if (getFragmentManager().findFragmentByTag("RESIZE_DIALOG_FRAGMENT") == null) {
            // Preselects the last saved preset; the zeros are the sizes, format and orientation
            // that preset 0 hands back unchanged.
            ResizeDialogFragment fragment = ResizeDialogFragment.newInstance(app.savedSize, 0, 0, 0, 0);
            fragment.show(getFragmentManager(), "RESIZE_DIALOG_FRAGMENT");
        }
    }

    @Override
    public void deleteSelected(HashMap<Long, Boolean> selection) {
        Intent intent = new Intent(this, ResizeService.class);
        // MODE 1 deletes the pictures in ID_MAP; MODE 0, set in onSizeSelected, resizes them.
        intent.putExtra("MODE", 1);
        intent.putExtra("ID_MAP", new HashMap<Long, Boolean>(selection));
        startResizeService(intent);
    }

    @Override
    public void shareSelected(HashMap<Long, Boolean> selection) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // One content URI per selected id; the map's Boolean values are not read.
        for (Long id : selection.keySet()) {
            uris.add(ContentUris.withAppendedId(MediaUris.CONTENT_URI, id));
        }
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
        share.setType("image/*");
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivity(share);
    }

    /* ResizeDialogFragment listeners */
    @Override
    public void onSizeSelected(int mode, int resize_long, int resize_short, int format, boolean exif, int orientation) {
        // Stores the preset so the next resizeSelected preselects it.
        app.setSavedSize(mode);
        Intent intent = new Intent(this, ResizeService.class);
        intent.putExtra("MODE", 0);
        intent.putExtra("ID_MAP", pendingSelection);
        intent.putExtra("RESIZE_LONG", resize_long);
        intent.putExtra("RESIZE_SHORT", resize_short);
        intent.putExtra("FORMAT", format);
        intent.putExtra("EXIF", exif);
        startResizeService(intent);
    }

    @Override
    public void onCancel() {
    }

    private void startResizeService(Intent intent) {
        // The Messenger lets the service post Messages to progressHandler, which runs them on the
        // main thread.
        intent.putExtra("com.minenia.reducepicture.EXTRA_RESIZE_MESSENGER", new Messenger(progressHandler));
        // The overlay is shown before the service starts so it covers the screen before the first
        // progress message arrives.
        overlayLayout.show();
        startService(intent);
    }

    /** ResizeService's messages: arg1 0 is progress (arg2 percent, obj text), 9 and 10 the end. */
    private final Handler progressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 0) {
                overlayLayout.setProgress(msg.arg2);
                overlayLayout.updateMessage((String) msg.obj);
            } else if (msg.arg1 == 9 || msg.arg1 == 10) {
                // On either end code the overlay goes away and an open folder reloads with -1, -1,
                // which keeps its current mode and order, so resized or deleted pictures show up.
                overlayLayout.hide();
                PictureFragment fragment = getPictureFragment();
                if (fragment != null) {
                    fragment.reloadLoader(-1, -1);
                }
            }
        }
    };

    /* NavigationDrawerFragment listener */
    @Override
    public void onNavigationDrawerItemSelected(String packageName, boolean installed) {
        // ACTION_QUIT is not a package but the drawer's quit entry, and it ends the activity.
        if ("ACTION_QUIT".equals(packageName)) {
            finish();
            return;
        }
        // The launch intent is looked up only for an installed package; if none is found, the
        // store page opens instead.
        Intent launch = installed ? getPackageManager().getLaunchIntentForPackage(packageName) : null;
        if (launch != null) {
            startActivity(launch);
        } else {
            app.openPlayStore(this, packageName);
        }
    }
}
