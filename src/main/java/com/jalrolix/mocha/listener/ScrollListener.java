/*
 * Two no-argument callbacks, one for the top of a scroll and one for the bottom.
 */
package com.jalrolix.mocha.listener;

public interface ScrollListener {
    void onScrollTop();
    void onScrollBottom();
}
