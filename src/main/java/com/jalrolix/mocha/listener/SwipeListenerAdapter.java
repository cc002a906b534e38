/*
 * Gives empty bodies for the six SwipeLayout.SwipeActionListener callbacks. A subclass such as
 * SwipeAdapter's SwipeMemory can then override only the events it handles (start open, opened,
 * closed) and treat the rest as no-ops.
 */
package com.jalrolix.mocha.listener;

import com.jalrolix.mocha.ui.SwipeLayout;

public class SwipeListenerAdapter implements SwipeLayout.SwipeActionListener {
    public SwipeListenerAdapter() {
    }

    @Override
    public void onStartOpen(SwipeLayout layout) {
    }

    @Override
    public void onOpened(SwipeLayout layout) {
    }

    @Override
    public void onStartClose(SwipeLayout layout) {
    }

    @Override
    public void onClosed(SwipeLayout layout) {
    }

    @Override
    public void onSlide(SwipeLayout layout, float xVelocity, float yVelocity) {
    }

    @Override
    public void onOffset(SwipeLayout layout, int leftOffset, int topOffset) {
    }
}
