/*
 * Records which swipeable rows of a list are open and keeps each recycled SwipeLayout matched to
 * that record. bindSwipe gives each layout, once, a SwipeMemory that updates the record when the
 * row opens or closes, and an OnLayoutListener that applies the record again on layout. Later
 * binds of the same layout only move both listeners to the new position. In Single mode one
 * position is kept in openPosition, and opening a row closes all other known layouts. In Multiple
 * mode a set of open positions is kept instead.
 */
package com.jalrolix.mocha.listener;

import android.view.View;

import com.jalrolix.mocha.log.MediaModes;
import com.jalrolix.mocha.ui.SwipeLayout;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SwipeAdapter {
    public final int itemId = -1;
    protected ViewTypeProvider adapterInterface;
    /**
     * A value of -1 means no row is open in Single mode; onOpened sets it and onClosed resets it.
     */
    protected int openPosition = -1;
    /**
     * Holds the positions that are open in Multiple mode; because it is a set, opening the same
     * row twice stores it once.
     */
    protected Set<Integer> selectedPositions = new HashSet();
    /**
     * Holds every layout that bindSwipe has set up, open or not; closeOthers walks this set.
     */
    protected Set<SwipeLayout> openLayouts = new HashSet();
    private MediaModes.PlayMode choiceMode = MediaModes.PlayMode.Single;

    public SwipeAdapter(ViewTypeProvider adapterInterface) {
        // A null provider is rejected here because bindSwipe calls it on every bind.
        if (adapterInterface == null) {
            throw new IllegalArgumentException("SwipeAdapterInterface can not be null");
        } else {
            this.adapterInterface = adapterInterface;
        }
    }

    public void bindSwipe(View target, int position) {
        // The provider gives the id for each position, so rows of different kinds can keep their
        // SwipeLayout under different ids.
        int resId = adapterInterface.getSwipeViewId(position);
        SwipeLayout swipeLayout = (SwipeLayout) target.findViewById(resId);
        if (swipeLayout == null) {
            throw new IllegalStateException("can not find SwipeLayout in target view");
        } else {
            // A tag keyed by the layout id marks a layout that is already set up; without this
            // check, a recycled row would gain another pair of listeners on every bind.
            if (swipeLayout.getTag(resId) == null) {
                OnLayoutListener onLayoutListener = new OnLayoutListener(position);
                SwipeMemory swipeMemory = new SwipeMemory(position);
                swipeLayout.addSwipeListener(swipeMemory);
                swipeLayout.addOnLayoutListener(onLayoutListener);
                swipeLayout.setTag(resId, new ValueBox(position, swipeMemory, onLayoutListener));
                this.openLayouts.add(swipeLayout);
            } else {
                // For a recycled layout, the existing listeners are moved to the new position, so
                // open and close events update the row now shown and not the row it held before.
                ValueBox valueBox = (ValueBox) swipeLayout.getTag(resId);
                valueBox.swipeMemory.setPosition(position);
                valueBox.onLayoutListener.setPosition(position);
                valueBox.position = position;
            }

        }
    }

    /**
     * Closes every layout in openLayouts except exclude, including layouts that are already closed
     * or belong to rows bound earlier.
     */
    public void closeOthers(SwipeLayout exclude) {
        Iterator iterator = this.openLayouts.iterator();

        while (iterator.hasNext()) {
            SwipeLayout layout = (SwipeLayout) iterator.next();
            if (layout != exclude)
            layout.close();
        }

    }

    public boolean isOpen(int position) {
        // For example, in Single mode with openPosition 3, isOpen(3) is true and isOpen(4) is
        // false; in Multiple mode the answer comes from the set instead.
        return this.choiceMode == MediaModes.PlayMode.Multiple ? this.selectedPositions.contains(position) : this.openPosition == position;
    }

    class ValueBox {
        OnLayoutListener onLayoutListener;
        SwipeMemory swipeMemory;
        int position;

        ValueBox(int position, SwipeMemory swipeMemory, OnLayoutListener onLayoutListener) {
            this.swipeMemory = swipeMemory;
            this.onLayoutListener = onLayoutListener;
            this.position = position;
        }
    }

    class OnLayoutListener implements SwipeLayout.SwipeLayoutListener {
        private int position;

        OnLayoutListener(int position) {
            this.position = position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void applyState(SwipeLayout layout) {
            // Applies the recorded state each time the layout is laid out, so a reused view shows
            // the state of its new row and not the old one.
            if (SwipeAdapter.this.isOpen(this.position)) {
                layout.open(false, false);
            } else {
                layout.close(false, false);
            }

        }
    }

    class SwipeMemory extends SwipeListenerAdapter {
        private int position;

        SwipeMemory(int position) {
            this.position = position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onOpened(SwipeLayout layout) {
            if (SwipeAdapter.this.choiceMode == MediaModes.PlayMode.Multiple) {
                SwipeAdapter.this.selectedPositions.add(this.position);
            } else {
                // The others are closed before openPosition moves, so the record ends with only
                // this row open.
                SwipeAdapter.this.closeOthers(layout);
                SwipeAdapter.this.openPosition = this.position;
            }

        }

        @Override
        public void onStartOpen(SwipeLayout layout) {
            // In Single mode the other rows are already closed when a swipe starts, before
            // onOpened records the new position.
            if (SwipeAdapter.this.choiceMode == MediaModes.PlayMode.Single) {
                SwipeAdapter.this.closeOthers(layout);
            }

        }

        @Override
        public void onClosed(SwipeLayout layout) {
            if (SwipeAdapter.this.choiceMode == MediaModes.PlayMode.Multiple) {
                SwipeAdapter.this.selectedPositions.remove(this.position);
            } else {
                // In Single mode any close sets openPosition back to -1, whichever row the close
                // came from.
                SwipeAdapter.this.openPosition = -1;
            }

        }
    }
}
