/*
 * An ImageView that sizes itself to its drawable's aspect ratio. When the width is bounded
 * (EXACTLY or AT_MOST), it fills the width and derives the height, shrinking both to fit a bounded
 * height, and switches to CENTER_CROP. Otherwise, with a bounded height, it derives the width from
 * the height less its grandparent's vertical padding. With no drawable, or one of zero width, it
 * measures as a plain ImageView.
 */
package com.minenia.reducepicture;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ScaleImageView extends ImageView {
	/**
	 * Recomputed on every measure pass. True means the width drives the size.
	 */
	private boolean matchParent = false;

	public ScaleImageView(Context context) {
		super(context);
		initScaleType();
	}

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScaleType();
	}

	public ScaleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initScaleType();
	}

	private void initScaleType() {
		setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		if ((widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST)) {
			matchParent = true;
		} else if (heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST) {
			matchParent = false;
		} else {
			// Neither dimension is bounded, so there is nothing to scale from.
			throw new IllegalStateException("width or height needs to be set to match_parent or a specific dimension");
		}

		if (getDrawable() != null && getDrawable().getIntrinsicWidth() != 0) {
			if (matchParent) {
				int w = getDrawable().getIntrinsicWidth();
				int h = getDrawable().getIntrinsicHeight();
				// A 400 by 300 drawable in a 200-wide spec gives height 150. If heightSize is 100,
				// the width becomes 133 and the height 100. A heightSize of 0 skips this cap.
				int height = widthSize * h / w;
				int width = widthSize;
				if (heightSize > 0 && height > heightSize) {
					width = heightSize * w / h;
					height = heightSize;
				}
				setScaleType(ImageView.ScaleType.CENTER_CROP);
				setMeasuredDimension(width, height);
			} else {
				int margin = 0;
				// The grandparent must be a RelativeLayout. Its top and bottom padding shrink the
				// height, and the width follows the shrunk height.
				if (getParent() != null && getParent().getParent() != null) {
					int paddingTop = ((RelativeLayout) getParent().getParent()).getPaddingTop();
					int paddingBottom = ((RelativeLayout) getParent().getParent()).getPaddingBottom();
					margin += paddingTop;
					margin += paddingBottom;
				}
				// For example, a 400 by 300 drawable with heightSize 320 and padding 10 plus 10
				// gives height 300 and width 400.
				int width = getDrawable().getIntrinsicWidth() * (heightSize - margin) / getDrawable().getIntrinsicHeight();
				setMeasuredDimension(width, heightSize - margin);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
