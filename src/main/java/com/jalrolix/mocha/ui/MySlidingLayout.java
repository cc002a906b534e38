/*
 * A SlidingPaneLayout whose dragging can be turned off. When disabled, it neither intercepts nor
 * handles touches, so events go to the children.
 */
package com.jalrolix.mocha.ui;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MySlidingLayout extends SlidingPaneLayout {

	private boolean slidingEnabled=true;

	public MySlidingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (slidingEnabled) {
			return super.onInterceptTouchEvent(event);
		}
		// Returning false here lets the pane content keep every touch.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (slidingEnabled) {
			return super.onTouchEvent(event);
		}
		return false;
	}

	public void setSlidingEnabled(boolean b) {
		slidingEnabled = b;
	}
}
