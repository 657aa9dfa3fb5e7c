/*
 * Shows a picture handed over by another app in a preview fragment and resizes it on a background
 * loader. The URI comes from the launching intent in onCreate or onNewIntent, is kept in
 * previewUri across recreation, and is passed to the fragment. The fragment calls back through the
 * listener methods for crop, resize, save and delete. Picking a size in the resize dialog shows a
 * blocking overlay and restarts the loader with the resize settings. When the load finishes, the
 * fragment is refreshed, the overlay is hidden, and the activity either returns the result to its
 * caller or shows a completion message dialog.
 */
package com.minenia.reducepicture;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.minenia.utlib.android.PreviewFragment;
import com.evrofen.ads.MessageDialogFragment;
import com.evrofen.lib.base.BaselayerLinearLayout;
import com.evrofen.lib.base.DebugLog;
import com.evrofen.lib.base.OverlayLayout;

public class PreviewActivity extends Activity implements ResizeDialogFragment.ResizeDialogListener,
        PreviewFragment.PreviewListener, MessageDialogFragment.MessageDialogListener {
    /**
     * Source of the theme, layout, premium and saved-size values read throughout the activity.
     */
    private ReduceApp app;
    private OverlayLayout overlayLayout;
    private AdView adView;
    /**
     * The picture being shown. It is replaced by the intent, a loader result or onPictureSaved,
     * and is saved under "PREVIEW_URI" so a recreated activity keeps it.
     */
    private Uri previewUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cancelled is set first, so any exit before a successful resize, such as the home button
        // or back, gives the caller no result.
        setResult(RESULT_CANCELED);

        app = (ReduceApp) getApplication();
        // The theme has to be applied before super.onCreate and setContentView, or the layout
        // would inflate with the manifest theme.
        setTheme(app.themeResId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        TypedValue logo = new TypedValue();
        // The logo comes from a theme attribute, so each theme can supply its own drawable through
        // the resolved resourceId.
        getTheme().resolveAttribute(R.attr.ReduceAcbPreviewLogo, logo, true);
        actionBar.setLogo(logo.resourceId);

        overlayLayout = (OverlayLayout) findViewById(R.id.OverlayLayout);
        overlayLayout.attach(PreviewActivity.this, (BaselayerLinearLayout) findViewById(R.id.baselayer)
                , (LinearLayout) findViewById(R.id.loOverlay));
        overlayLayout.setMode(1).setKeepScreenFlag(true);

        // On first creation the URI is read from the intent. After recreation the saved value is
        // used instead, because a resize result may have replaced it.
        if (savedInstanceState == null) {
            previewUri = parseIntentUri(getIntent());
        } else {
            previewUri = savedInstanceState.getParcelable("PREVIEW_URI");
        }

        // With a null bundle, initLoader reconnects to a loader kept across configuration changes,
        // so a resize still running reaches the new callbacks. onSizeSelected uses the same id 600
        // with restartLoader.
        getLoaderManager().initLoader(600, null, loaderCallbacks);

        adView = (AdView) findViewById(R.id.adView);
        // Ads are hidden only when premium is set and modeNone is zero. In every other case a
        // banner request is built and loaded.
        if (app.premium && ReduceConstants.modeNone == 0) {
            adView.setVisibility(View.GONE);
        } else {
            adView.setVisibility(View.VISIBLE);

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        PreviewFragment previewFragment;
        // preview fragment menu flags
        int menu;
        // Large layouts pass only the BTN_SPECIAL flag. Other layouts pass 31, the same value
        // handleLoadResult uses when it refreshes the preview.
        if (app.largeLayout) {
            menu = PreviewFragment.BTN_SPECIAL;
        } else {
            menu = 31;
        }
        previewFragment = PreviewFragment.newInstance(previewUri, menu, R.drawable.ic_menu_resize_blue);
        // The fragment is tagged so handleLoadResult can find it again. Replacing it also discards
        // a restored copy in favour of one built from the current URI.
        getFragmentManager().beginTransaction().replace(R.id.container, previewFragment, "PREVIEW_FRAGMENT").commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Runs when a new intent reaches the existing activity. It resets the result and rebuilds
        // the fragment for the new URI, as onCreate does.
        super.onNewIntent(intent);
        setResult(RESULT_CANCELED);
        previewUri = parseIntentUri(intent);

        PreviewFragment previewFragment;
        // preview fragment menu flags
        int menu;
        if (app.largeLayout) {
            menu = PreviewFragment.BTN_SPECIAL;
        } else {
            menu = 31;
        }
        previewFragment = PreviewFragment.newInstance(previewUri, menu, R.drawable.ic_menu_resize_blue);
        getFragmentManager().beginTransaction().replace(R.id.container, previewFragment, "PREVIEW_FRAGMENT").commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sends a screen view hit each time the activity starts, named after the simple class
        // name.
        Tracker tracker = app.getTracker(ReduceApp.TrackerType.APP_TRACKER);
        tracker.setScreenName(getClass().getSimpleName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The home logo closes the activity, so the caller gets RESULT_CANCELED unless a
            // resize result was set earlier.
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * This is an instance field initializer, so it is assigned before onCreate calls initLoader
     * with it.
     */
    private LoaderManager.LoaderCallbacks<Uri> loaderCallbacks = new LoaderManager.LoaderCallbacks<Uri>() {
        @Override
        public Loader<Uri> onCreateLoader(int id, Bundle bundle) {
            // The bundle holds the resize settings from onSizeSelected, or is null when the loader
            // is created by initLoader.
            return new ReducePictureLoader(PreviewActivity.this, bundle);
        }

        @Override
        public void onLoadFinished(Loader<Uri> uriLoader, Uri result) {
            handleLoadResult(uriLoader, result);
        }

        @Override
        public void onLoaderReset(Loader<Uri> uriLoader) {
            // Hiding the overlay on reset keeps the screen from staying blocked when the loader is
            // discarded.
            hideOverlay();
        }

        public void handleLoadResult(Loader<Uri> uriLoader, Uri result) {
            // A null result leaves previewUri and the fragment unchanged. The overlay is still
            // hidden and the result or dialog branch below still runs.
            if (result != null) {
                previewUri = result;
                PreviewFragment previewFragment = (PreviewFragment) getFragmentManager()
                        .findFragmentByTag("PREVIEW_FRAGMENT");
                if (previewFragment != null) {
                    previewFragment.updatePreview(previewUri
                            , 31
                            , R.drawable.ic_menu_resize_blue);
                }
            }
            hideOverlay();
            // On large layouts a saved picture goes back to the caller with RESULT_OK, and the
            // activity closes, so no dialog is shown.
            if (app.largeLayout) {
                if (result != null) {
                    Intent intent = new Intent();
                    intent.setData(result);
                    // The resized picture goes back to the caller as the data URI of the result
                    // intent.
                    setResult(RESULT_OK, intent);
                }
                finish();
            } else if (!app.premium || ReduceConstants.modeNone > 0) {
                // Posting moves the dialog show out of onLoadFinished, because the framework does
                // not allow fragment transactions to be committed there.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        MessageDialogFragment dialog = (MessageDialogFragment) getFragmentManager()
                                .findFragmentByTag("TAG_AD_MSG_RESIZE_DIALOG");
                        // A dialog already registered under the tag, such as one restored after
                        // recreation, is left showing instead of being shown a second time.
                        if (dialog == null) {
                            dialog = MessageDialogFragment.newInstance(
                                    0
                                    , getString(R.string.dialog_msg_reduce_done)
                                    , ReduceConstants.adUnitInterstitial
                            );
                            dialog.show(getFragmentManager(), "TAG_AD_MSG_RESIZE_DIALOG");
                        }
                    }
                });
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The banner's resume, pause and destroy calls are made only for non-premium users.
        if (!app.premium) {
            adView.resume();
        }
    }

    @Override
    protected void onPause() {
        if (!app.premium) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (!app.premium) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so that a rotation or process restart keeps showing the latest
        // picture.
        outState.putParcelable("PREVIEW_URI", previewUri);
    }

    /**
     * ACTION_SEND reads EXTRA_STREAM, while ACTION_EDIT and an intent with no action read the data
     * URI. Any other action yields null, which is passed on to the fragment.
     */
    private Uri parseIntentUri(Intent intent) {
        Uri uri = null;
        if (intent.getAction() != null) {
            if (intent.getAction().equals(Intent.ACTION_SEND)) {
                uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            } else if (intent.getAction().equals(Intent.ACTION_EDIT)) {
                uri = intent.getData();
            }
        } else {
            uri = intent.getData();
        }
        DebugLog.log("INTENT uri", uri == null ? null : uri.getPath());
        return uri;
    }

    /* PreviewFragment listeners */
    @Override
    public void onPictureDeleted() {
        // premium version exits without the message dialog
        if (app.premium && ReduceConstants.modeNone == 0) {
            finish();
        } else {
            MessageDialogFragment dialog = (MessageDialogFragment) getFragmentManager()
                    .findFragmentByTag("TAG_AD_MSG_DELETE_DIALOG");
            if (dialog == null) {
                // Created with id 1, which is the value that makes onMessageResult close the
                // activity.
                dialog = MessageDialogFragment.newInstance(
                        1
                        , getString(R.string.dialog_msg_delete_done)
                        , ReduceConstants.adUnitInterstitial
                );
            }
            dialog.show(getFragmentManager(), "TAG_AD_MSG_DELETE_DIALOG");
        }
    }

    @Override
    public void onMessageResult(int which) {
        // Only 1 closes the activity. Any other value leaves it open.
        if (which == 1) {
            finish();
        }
    }

    @Override
    public void onCropRequested(Uri uri) {
        try {
            Intent intent = new Intent();
            // Starts a crop activity in another package by explicit class name. If that app is not
            // installed, startActivity throws ActivityNotFoundException and the store page for the
            // package is opened instead.
            intent.setClassName("com.minenia.cropper.android", "com.minenia.cropper.android.CropActivity");
            intent.setData(previewUri);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            app.openPlayStore(PreviewActivity.this, "com.minenia.cropper.android");
        }
    }

    @Override
    public void onPictureSaved(Uri uri) {
        // The latest saved URI is what later resize, crop and instance-state saving work from.
        previewUri = uri;
    }

    @Override
    public void onSpecialRequested(Uri uri) {
        // The tag check stops repeated taps from stacking a second resize dialog.
        if (getFragmentManager().findFragmentByTag("RESIZE_DIALOG_FRAGMENT") == null) {
            ResizeDialogFragment fragment = ResizeDialogFragment.newInstance(app.savedSize, 0, 0, 0, 0);
            fragment.show(getFragmentManager(), "RESIZE_DIALOG_FRAGMENT");
        }
    }

    @Override
    public void onSizeSelected(int mode, int resize_long, int resize_short, int format, boolean exif, int orientation) {
        showOverlay();
        // Persisting the mode lets the next resize dialog open with it preselected through
        // app.savedSize.
        app.setSavedSize(mode);
        Bundle bundle = new Bundle();
        bundle.putParcelable("URI", previewUri);
        bundle.putInt("RESIZE_LONG", resize_long);
        bundle.putInt("RESIZE_SHORT", resize_short);
        bundle.putInt("FORMAT", format);
        bundle.putBoolean("EXIF", exif);

        // restartLoader drops any running load and creates a new loader with this bundle.
        // forceLoad then starts the work right away, and the result arrives in handleLoadResult.
        getLoaderManager().restartLoader(600, bundle, loaderCallbacks).forceLoad();
    }

    @Override
    public void onCancel() {

    }


    private void showOverlay() {
        // The null check covers calls made before onCreate has attached the overlay layout.
        if (overlayLayout != null) {
            overlayLayout.show();
        }
    }

    private void hideOverlay() {
        if (overlayLayout != null) {
            overlayLayout.hide();
        }
    }
}
