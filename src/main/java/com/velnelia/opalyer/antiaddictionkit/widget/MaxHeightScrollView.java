/*
 * Caps a ScrollView's height at a set maximum: shorter content shrinks to fit, and taller content
 * stops at the cap and scrolls.
 */
package com.velnelia.opalyer.antiaddictionkit.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.hhcoco.wangliang.mylibrary.R;
import com.velnelia.opalyer.antiaddictionkit.util.ScreenUtils;

public class MaxHeightScrollView extends ScrollView {

	private final int maxHeight;

	public MaxHeightScrollView(final Context context) {
		this(context, null);
	}

	public MaxHeightScrollView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MaxHeightScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView);
		// Without the scroll_view_maxHeight attribute, the cap is half the screen height, for
		// example 960 px on a 1920 px screen.
		maxHeight = attributes.getDimensionPixelSize(R.styleable.MaxHeightScrollView_scroll_view_maxHeight,
				(int) (ScreenUtils.getScreenHeight(context) * 0.5));
		// Hands the TypedArray back to the system for reuse, so it must not be read after this.
		attributes.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// The parent's height spec is replaced with AT_MOST maxHeight, so the view can take any
		// height up to the cap, whatever the parent offered.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
	}
}
