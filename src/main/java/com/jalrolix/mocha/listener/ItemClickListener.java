/*
 * Single callback that delivers the StrangerStickyTitle whose banner was clicked.
 */
package com.jalrolix.mocha.listener;

import com.jalrolix.mocha.database.model.StrangerStickyTitle;

public interface ItemClickListener {
    void onBannerClick(StrangerStickyTitle strangerStickyTitle);
}
