/*
 * Drives an in-layout overlay panel that can show a spinner, a progress bar or a list, together
 * with an optional title, message and two buttons. attach or attachWithBackground must run first,
 * since it looks up the child views that every other method touches. Callers then set options
 * through chained setters, often after reset(), and call show(). show() and hide() also notify a
 * container that implements OverlayVisibilityListener, toggle the action bar's home button,
 * refresh the options menu and, when requested, keep the screen on. Button and message taps report
 * callbackId to the matching listener.
 */
package com.evrofen.lib.base;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class OverlayLayout extends FrameLayout {

	/**
	 * Fallback used when no color is given or when the given one cannot be parsed.
	 */
	public static final int DEFAULT_COLOR = Color.parseColor("#CC000000");

	public static interface MessageListener {
		void onMessageClick(int id);
	}

	public static interface CancelListener {
		void onCancel(int id);
	}

	public static interface OkListener {
		void onOk(int id);
	}

	public static interface ItemListener {
		void onItemClick2(int position);
	}

	/**
	 * Implemented by a container that should react to the overlay, as BaselayerLinearLayout does
	 * by blocking touches.
	 */
	public static interface OverlayVisibilityListener {
		void show();

		void hide();
	}

	protected ViewGroup container;
	protected Activity activity;
	protected LinearLayout overlayView;
	protected ProgressBar circleProgress;
	protected ProgressBar barProgress;
	protected TextView titleView;
	protected TextView messageView;
	protected ListView listView;
	protected Button cancelButton;
	protected Button okButton;

	protected MessageListener messageListener;
	protected CancelListener cancelListener;
	protected OkListener okListener;
	protected ItemListener itemListener;

	/**
	 * Value handed to the message, cancel and OK listeners; reset() sets it to 0.
	 */
	protected int callbackId;

	// overlay params
	protected int mode;
	/**
	 * Read by show() and applyMode(); the chained setters only store these values, so nothing on
	 * screen changes until the next show().
	 */
	protected int backgroundColor;
	protected String title;
	protected String message;
	protected String cancelLabel;
	protected String okLabel;
	protected int maxProgress;
	protected int progress;
	protected boolean keepScreen;
	protected boolean visible;

	public OverlayLayout(Context context) {
		super(context);
	}

	public OverlayLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void attach(final Activity activity, ViewGroup container,
			LinearLayout overlayView) {
		attachWithBackground(activity, container, overlayView, null);
	}

	/**
	 * The overlay view must contain children with the ids looked up here, since the message, list
	 * and button views get click handlers right away.
	 */
	public void attachWithBackground(final Activity activity,
			ViewGroup container, LinearLayout overlayView, String overlayColor) {
		this.activity = activity;
		this.container = container;
		this.overlayView = overlayView;
		circleProgress = (ProgressBar) this.overlayView
				.findViewById(R.id.pgbCircle);
		barProgress = (ProgressBar) this.overlayView
				.findViewById(R.id.pgbProgress);
		titleView = (TextView) this.overlayView
				.findViewById(R.id.txtProgressTitle);
		messageView = (TextView) this.overlayView
				.findViewById(R.id.txtProgressMsg);
		messageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (messageListener != null) {
					messageListener.onMessageClick(callbackId);
				}
			}
		});
		listView = (ListView) this.overlayView.findViewById(R.id.listOverlay);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List taps report the row position rather than callbackId, then close the
				// overlay.
				itemListener.onItemClick2(position);
				hide();
			}
		});
		cancelButton = (Button) this.overlayView
				.findViewById(R.id.btnProgressCancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides before notifying, so the listener may call show() again with new settings
				// without that call being undone.
				hide();
				if (cancelListener != null) {
					cancelListener.onCancel(callbackId);
				}
			}
		});
		okButton = (Button) this.overlayView.findViewById(R.id.btnProgressOK);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
				if (okListener != null) {
					okListener.onOk(callbackId);
				}
			}
		});
		setOverlayColor(overlayColor);
	}

	public void show() {

		applyMode(mode);

		// Empty or null text hides each optional view, so a button appears only when it has a
		// label.
		if (TextUtils.isEmpty(title)) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setText(title);
			titleView.setVisibility(View.VISIBLE);
		}
		if (TextUtils.isEmpty(message)) {
			messageView.setVisibility(View.GONE);
		} else {
			messageView.setText(message);
			messageView.setVisibility(View.VISIBLE);
		}
		if (TextUtils.isEmpty(cancelLabel)) {
			cancelButton.setVisibility(View.GONE);
		} else {
			cancelButton.setText(cancelLabel);
			cancelButton.setVisibility(View.VISIBLE);
		}
		if (TextUtils.isEmpty(okLabel)) {
			okButton.setVisibility(View.GONE);
		} else {
			okButton.setText(okLabel);
			okButton.setVisibility(View.VISIBLE);
		}

		overlayView.setVisibility(View.VISIBLE);
		visible = true;

		if (container instanceof OverlayVisibilityListener) {
			((OverlayVisibilityListener) container).show();
		}

		// While the overlay is shown, the home button is disabled and the options menu is rebuilt;
		// a finishing activity is skipped.
		if (activity != null && !activity.isFinishing()) {
			ActionBar actionBar = activity.getActionBar();
			if (actionBar != null) {
				actionBar.setHomeButtonEnabled(false);
			}
			activity.invalidateOptionsMenu();
			if (this.keepScreen) {
				activity.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	/**
	 * Undoes show(): restores the home button, rebuilds the menu and clears the keep-screen flag
	 * if it was requested.
	 */
	public void hide() {
		overlayView.setVisibility(View.GONE);

		if (container instanceof OverlayVisibilityListener) {
			((OverlayVisibilityListener) container).hide();
		}

		visible = false;
		if (activity != null && !activity.isFinishing()) {
			ActionBar actionBar = activity.getActionBar();
			if (actionBar != null) {
				actionBar.setHomeButtonEnabled(true);
			}
			activity.invalidateOptionsMenu();
			if (this.keepScreen) {
				activity.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	/**
	 * Restores defaults for a fresh show(): mode 0, no texts or listeners, a bar at 0 of 100 and
	 * no list adapter. It does not hide the panel or change the color or item listener, and it
	 * clears the keep-screen flag only if it was set.
	 */
	public OverlayLayout reset() {
		this.okListener = null;
		this.cancelListener = null;
		this.messageListener = null;
		this.callbackId = 0;
		this.mode = 0;
		this.title = null;
		this.message = null;
		this.cancelLabel = null;
		this.okLabel = null;
		this.maxProgress = 100;
		this.progress = 0;
		this.barProgress.setMax(maxProgress);
		this.barProgress.setProgress(progress);
		this.listView.setAdapter(null);
		if (this.keepScreen && activity != null) {
			activity.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		this.keepScreen = false;

		this.visible = false;
		return this;
	}

	public OverlayLayout setOverlayColor(String overlayColor) {
		try {
			// A null string selects the default; a malformed one makes parseColor throw, which
			// also falls back to the default.
			this.backgroundColor = (overlayColor == null) ? DEFAULT_COLOR
					: Color.parseColor(overlayColor);
		} catch (IllegalArgumentException e) {
			this.backgroundColor = DEFAULT_COLOR;
		}
		this.overlayView.setBackgroundColor(backgroundColor);
		return this;
	}

	/**
	 * Mode 1 shows the spinner, 2 shows the bar with the stored max and progress, and 3 shows the
	 * list; any other value, including the 0 set by reset(), hides all three.
	 */
	public void applyMode(int mode) {
		switch (mode) {
		case 1:
			barProgress.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			circleProgress.setVisibility(View.VISIBLE);
			break;
		case 2:
			circleProgress.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			barProgress.setVisibility(View.VISIBLE);
			barProgress.setMax(maxProgress);
			barProgress.setProgress(progress);
			break;
		case 3:
			barProgress.setVisibility(View.GONE);
			circleProgress.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			break;
		default:
			circleProgress.setVisibility(View.GONE);
			barProgress.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
		}
	}

	/**
	 * Changes only the bar view and leaves the progress field untouched, so a later show() in mode
	 * 2 puts the bar back to that field's value.
	 */
	public void setProgress(int progress) {
		barProgress.setProgress(progress);
	}

	/**
	 * Takes effect at once, unlike setMessage; only null hides the view here, while an empty
	 * string leaves it visible but blank.
	 */
	public void updateMessage(String message) {
		this.message = message;
		this.messageView.setText(this.message);
		if (message == null) {
			this.messageView.setVisibility(View.GONE);
		} else {
			this.messageView.setVisibility(View.VISIBLE);
		}
	}

	// ACCESSORS

	public OverlayLayout setMode(int mode) {
		// Each setter returns this, so calls can be chained before show().
		this.mode = mode;
		return this;
	}

	public OverlayLayout setTitle(String title) {
		this.title = title;
		return this;
	}

	public OverlayLayout setMessage(String message) {
		this.message = message;
		return this;
	}

	public OverlayLayout setCancelLabel(String label) {
		this.cancelLabel = label;
		return this;
	}

	public OverlayLayout setOkLabel(String label) {
		this.okLabel = label;
		return this;
	}

	public OverlayLayout setKeepScreenFlag(boolean flag) {
		this.keepScreen = flag;
		return this;
	}

	public OverlayLayout setOkListener(OkListener okListener) {
		this.okListener = okListener;
		return this;
	}

	public OverlayLayout setCancelListener(CancelListener cancelListener) {
		this.cancelListener = cancelListener;
		return this;
	}

}
