/*
 * Gives SwipeAdapter.bindSwipe the view id of the SwipeLayout for each adapter position.
 */
package com.jalrolix.mocha.listener;

public interface ViewTypeProvider {
    int getSwipeViewId(int adapterPosition);
}
