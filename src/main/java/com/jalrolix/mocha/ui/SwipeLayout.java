/*
 * Lets a row's front child be dragged left to reveal the child beneath it, driven by a
 * ViewDragHelper. Touch passes through onInterceptTouchEvent and onTouchEvent into the helper. Its
 * callback clamps the surface horizontally and, on release, chooses whether to settle open or
 * closed. computeScroll keeps the settle animation running; once it stops, settleState turns the
 * final position into OPEN or CLOSED. Programmatic open and close, the drag callback and onLayout
 * all share the state field.
 */
package com.jalrolix.mocha.ui;

import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Row that slides sideways: its last child (the surface) can be dragged to the left to show the
 * child under it (the bottom view, held at the right edge). Listeners hear when it starts and ends
 * opening or closing; layout listeners can set the state again after each layout, so a reused row
 * shows the state of the item it now holds.
 */
public class SwipeLayout extends FrameLayout {

    public interface SwipeActionListener {
        void onStartOpen(SwipeLayout layout);

        void onOpened(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClosed(SwipeLayout layout);

        void onSlide(SwipeLayout layout, float xVelocity, float yVelocity);

        void onOffset(SwipeLayout layout, int leftOffset, int topOffset);
    }

    public interface SwipeLayoutListener {
        void applyState(SwipeLayout layout);
    }

    public interface DoubleClickListener {
        /**
         * surface: true when the surface (front) view was double tapped.
         */
        void onDoubleClick(SwipeLayout swipeLayout, boolean surface);
    }

    /**
     * OPENING and CLOSING are set only by the notifyStart methods, and OPEN and CLOSED only by
     * setState.
     */
    private enum State {CLOSED, OPENING, OPEN, CLOSING}

    private final ViewDragHelper dragHelper;
    private final GestureDetector gestureDetector;
    private final List<SwipeActionListener> swipeListeners = new ArrayList<>();
    private final List<SwipeLayoutListener> layoutListeners = new ArrayList<>();
    private DoubleClickListener doubleClickListener;
    private boolean swipeEnabled = true;
    private State state = State.CLOSED;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dragHelper = ViewDragHelper.create(this, new DragCallback());
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleClickListener != null) {
                    View surface = getSurfaceView();
                    // Only x is compared with the surface's span; a double tap anywhere else
                    // counts as the bottom view.
                    boolean onSurface = surface != null && e.getX() >= surface.getLeft() && e.getX() < surface.getRight();
                    doubleClickListener.onDoubleClick(SwipeLayout.this, onSurface);
                }
                return true;
            }
        });
    }

    public void addSwipeListener(SwipeActionListener listener) {
        swipeListeners.add(listener);
    }

    public void addOnLayoutListener(SwipeLayoutListener listener) {
        layoutListeners.add(listener);
    }

    public void setOnDoubleClickListener(DoubleClickListener listener) {
        this.doubleClickListener = listener;
    }

    public void setSwipeEnabled(boolean enabled) {
        this.swipeEnabled = enabled;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    /**
     * The last child is drawn on top in a FrameLayout; null when there are no children.
     */
    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private View getBottomView() {
        return getChildCount() < 2 ? null : getChildAt(getChildCount() - 2);
    }

    /**
     * The surface can move exactly as far as the bottom view is wide; with no bottom view this is
     * 0 and the surface cannot move.
     */
    private int getDragDistance() {
        View bottom = getBottomView();
        return bottom == null ? 0 : bottom.getMeasuredWidth();
    }

    public void open() {
        open(true, true);
    }

    /**
     * With smooth, this only starts the animation. OPEN is set later by computeScroll through
     * settleState, which always notifies whatever notify says. Without smooth, the surface jumps
     * at once and the state is set here.
     */
    public void open(boolean smooth, boolean notify) {
        View surface = getSurfaceView();
        if (surface == null) return;
        // Open position: padding 0 and a 180px bottom view give left -180.
        int target = getPaddingLeft() - getDragDistance();
        if (notify && state != State.OPEN) notifyStartOpen();
        if (smooth) {
            // smoothSlideViewTo returns true while there is distance to cover; the posted frame
            // drives computeScroll.
            if (dragHelper.smoothSlideViewTo(surface, target, surface.getTop())) {
                postInvalidateOnAnimation();
            }
        } else {
            // offsetLeftAndRight takes a delta, so the target minus the current left moves the
            // surface exactly onto the target.
            surface.offsetLeftAndRight(target - surface.getLeft());
        }
        if (!smooth) {
            setState(State.OPEN, notify);
        }
    }

    public void close() {
        close(true, true);
    }

    public void close(boolean smooth, boolean notify) {
        View surface = getSurfaceView();
        if (surface == null) return;
        int target = getPaddingLeft();
        if (notify && state != State.CLOSED) notifyStartClose();
        if (smooth) {
            if (dragHelper.smoothSlideViewTo(surface, target, surface.getTop())) {
                postInvalidateOnAnimation();
            }
        } else {
            surface.offsetLeftAndRight(target - surface.getLeft());
        }
        if (!smooth) {
            setState(State.CLOSED, notify);
        }
    }

    private void notifyStartOpen() {
        state = State.OPENING;
        // Listeners are iterated over a copy, so a listener may add or remove listeners without a
        // ConcurrentModificationException.
        for (SwipeActionListener l : new ArrayList<>(swipeListeners)) l.onStartOpen(this);
    }

    private void notifyStartClose() {
        state = State.CLOSING;
        for (SwipeActionListener l : new ArrayList<>(swipeListeners)) l.onStartClose(this);
    }

    private void setState(State newState, boolean notify) {
        State old = state;
        state = newState;
        // Notifies only on a real change. OPENING to OPEN counts as a change, so onOpened follows
        // a drag; a repeated OPEN stays silent.
        if (!notify || old == newState) return;
        for (SwipeActionListener l : new ArrayList<>(swipeListeners)) {
            if (newState == State.OPEN) l.onOpened(this);
            else if (newState == State.CLOSED) l.onClosed(this);
        }
    }

    /**
     * Runs on every frame where no settle is active; only the exact closed or open positions
     * change the state, and any other position leaves it as it is.
     */
    private void settleState() {
        View surface = getSurfaceView();
        if (surface == null) return;
        if (surface.getLeft() == getPaddingLeft()) {
            setState(State.CLOSED, true);
        } else if (surface.getLeft() == getPaddingLeft() - getDragDistance()) {
            setState(State.OPEN, true);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // FrameLayout's layout puts the surface back at its gravity position. The open offset is
        // reapplied below, and the layout listeners run last so they can override it.
        super.onLayout(changed, left, top, right, bottom);
        View bottomView = getBottomView();
        if (bottomView != null) {
            // The bottom view stays at the right edge, under the surface.
            int r = right - left - getPaddingRight();
            bottomView.layout(r - bottomView.getMeasuredWidth(), bottomView.getTop(), r, bottomView.getBottom());
        }
        View surface = getSurfaceView();
        if (surface != null && state == State.OPEN) {
            surface.offsetLeftAndRight(getPaddingLeft() - getDragDistance() - surface.getLeft());
        }
        for (SwipeLayoutListener l : new ArrayList<>(layoutListeners)) l.applyState(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) return false;
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // The gesture detector is fed first, so double taps are seen even with swiping off.
        if (!swipeEnabled) return super.onTouchEvent(event);
        dragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture (move, up) coming to this view.
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        } else {
            settleState();
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the surface can be grabbed, so the bottom view never moves by drag.
            return swipeEnabled && child == getSurfaceView();
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getDragDistance();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            int min = getPaddingLeft() - getDragDistance();
            // Keeps left between open and closed: with padding 0 and distance 200, -250 becomes
            // -200 and 30 becomes 0.
            return Math.max(min, Math.min(getPaddingLeft(), left));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Vertical motion is locked to the current top.
            return child.getTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // A leftward move from CLOSED starts opening, and a rightward move from OPEN starts
            // closing; moves in other states only report offsets.
            if (dx < 0 && state == State.CLOSED) notifyStartOpen();
            else if (dx > 0 && state == State.OPEN) notifyStartClose();
            for (SwipeActionListener l : new ArrayList<>(swipeListeners)) {
                // The offset is relative to the closed position: 0 when closed and -distance when
                // fully open.
                l.onOffset(SwipeLayout.this, left - getPaddingLeft(), top);
            }
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            for (SwipeActionListener l : new ArrayList<>(swipeListeners)) {
                l.onSlide(SwipeLayout.this, xvel, yvel);
            }
            int distance = getDragDistance();
            // Any leftward fling opens and any rightward one closes. With no velocity, the halfway
            // point decides: distance 200 and left -120 is past -100, so the row opens.
            boolean open = xvel < 0 || (xvel == 0 && releasedChild.getLeft() < getPaddingLeft() - distance / 2);
            int target = open ? getPaddingLeft() - distance : getPaddingLeft();
            // Start notifications are skipped when already moving toward, or resting at, the
            // chosen end.
            if (open && state != State.OPENING && state != State.OPEN) notifyStartOpen();
            if (!open && state != State.CLOSING && state != State.CLOSED) notifyStartClose();
            dragHelper.settleCapturedViewAt(target, releasedChild.getTop());
            SwipeLayout.this.postInvalidateOnAnimation();
        }
    }
}
