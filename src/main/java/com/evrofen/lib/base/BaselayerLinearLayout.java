/*
 * Blocks all touch input to itself and its children while an overlay is up: OverlayLayout calls
 * show() and hide() on a container that implements the listener, and both touch hooks return the
 * flag set there.
 */
package com.evrofen.lib.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public final class BaselayerLinearLayout extends LinearLayout implements OverlayLayout.OverlayVisibilityListener {

	private boolean touchBlocked = false;

	public BaselayerLinearLayout(Context context) {
		super(context);
	}

	public BaselayerLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return touchBlocked;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return touchBlocked;
	}

	@Override
	public void show() {
		this.touchBlocked = true;
	}

	@Override
	public void hide() {
		this.touchBlocked = false;
	}
}
