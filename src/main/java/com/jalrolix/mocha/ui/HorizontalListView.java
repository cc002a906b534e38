/*
 * Shows all of an adapter's item views in one horizontal row, moved by the view's own scroll
 * offset. Whenever dataChanged is set (by setAdapter or the data observer), onLayout builds a
 * child for every adapter position. It then measures each child at its natural width and the full
 * inner height and places them end to end. A GestureDetector fed from dispatchTouchEvent turns
 * drags into clamped scrolls and maps taps and long presses to a child index through childIndexAt.
 * Children are built in adapter order, so a child index equals its adapter position.
 */
package com.jalrolix.mocha.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * List whose items stand side by side in one row and scroll sideways. Every item of the adapter
 * has a view (meant for short lists, such as the picked contacts). Taps and long presses on an
 * item go to the AdapterView listeners.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    private final GestureDetector gestureDetector;
    /**
     * Starts true so the first layout builds the children.
     */
    private boolean dataChanged = true;
    /**
     * Set to 1 by setSelectionEnd; the next onLayout scrolls to the end and clears it.
     */
    private int scrollToEndPending = 0;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            dataChanged = true;
            requestLayout();
            invalidate();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown lets the detector go on to report scrolls, taps and
                // long presses for the gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous x minus the new x, so dragging left gives a positive
                // distance and moves the content left.
                scrollToClamped(getScrollX() + (int) distanceX);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int index = childIndexAt(e.getX());
                if (index >= 0) {
                    View child = getChildAt(index);
                    performItemClick(child, index, adapter.getItemId(index));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int index = childIndexAt(e.getX());
                OnItemLongClickListener listener = getOnItemLongClickListener();
                if (index >= 0 && listener != null) {
                    listener.onItemLongClick(HorizontalListView.this, getChildAt(index), index,
                            adapter.getItemId(index));
                }
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        dataChanged = true;
        // A new adapter starts scrolled back to the beginning.
        scrollTo(0, 0);
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        // position is used as a child index; when no child is there, nothing happens.
        View child = getChildAt(position);
        if (child != null) scrollToClamped(child.getLeft());
    }

    /**
     * Scrolls to the last item (after the next layout if the items are being rebuilt).
     */
    public void setSelectionEnd() {
        // The flag makes the next onLayout end at the last item. The posted call repeats the
        // scroll later on the UI thread, clamped against whatever children are laid out by then.
        scrollToEndPending = 1;
        requestLayout();
        post(new Runnable() {
            @Override
            public void run() {
                scrollToClamped(Integer.MAX_VALUE);
            }
        });
    }

    private int contentWidth() {
        int count = getChildCount();
        // Children are laid out left to right in order, so the last child's right edge plus right
        // padding is where the content ends.
        return count == 0 ? 0 : getChildAt(count - 1).getRight() + getPaddingRight();
    }

    private void scrollToClamped(int x) {
        // The largest offset puts the last item flush with the right edge. Example: content 900
        // and view 400 keep x in 0..500, so Integer.MAX_VALUE becomes 500.
        int max = Math.max(0, contentWidth() - getWidth());
        scrollTo(Math.max(0, Math.min(max, x)), 0);
    }

    private int childIndexAt(float x) {
        // Touch x is in view coordinates; adding the scroll offset converts it to the children's
        // layout coordinates.
        float contentX = x + getScrollX();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (contentX >= child.getLeft() && contentX < child.getRight()) return i;
        }
        return -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Without an exact height, the row takes the height of item 0 measured unbounded, plus
        // padding. That view is fetched only for measuring and is never added.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && adapter != null
                && adapter.getCount() > 0) {
            View first = adapter.getView(0, null, this);
            first.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            setMeasuredDimension(getMeasuredWidth(), resolveSize(first.getMeasuredHeight()
                    + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (adapter == null) {
            removeAllViewsInLayout();
            return;
        }
        if (dataChanged) {
            removeAllViewsInLayout();
            for (int i = 0; i < adapter.getCount(); i++) {
                View child = adapter.getView(i, null, this);
                LayoutParams lp = child.getLayoutParams();
                if (lp == null) {
                    // addViewInLayout needs params, but the measuring below ignores them and
                    // always uses natural width and full height.
                    lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                // Passing true keeps the added views from requesting another layout while this one
                // runs.
                addViewInLayout(child, -1, lp, true);
            }
            dataChanged = false;
        }
        int height = bottom - top - getPaddingTop() - getPaddingBottom();
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children are re-measured on every layout because onMeasure never measures them.
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + height);
            x += child.getMeasuredWidth();
        }
        if (scrollToEndPending > 0) {
            scrollToEndPending = 0;
            scrollToClamped(Integer.MAX_VALUE);
        } else {
            // Re-clamping keeps the offset valid when the content has shrunk, for example after
            // items were removed.
            scrollToClamped(getScrollX());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The row sees every touch (drags scroll it, taps pick an item) and the item views too.
        boolean handled = gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev) || handled;
    }
}
