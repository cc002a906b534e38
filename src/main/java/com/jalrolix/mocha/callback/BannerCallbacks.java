/*
 * A holder that cannot be instantiated, for one listener type that only renames GameBannerHolder's
 * click listener and adds no methods of its own.
 */
package com.jalrolix.mocha.callback;

import com.jalrolix.mocha.holder.GameBannerHolder;

/**
 * Callbacks of the banner pagers. A banner click is the one the banner holder reports
 * (GameBannerHolder.OnBannerClickListener.onLinkClick), so a screen that implements this can be
 * handed to the banner adapter.
 */
public final class BannerCallbacks {

    private BannerCallbacks() {
    }

    public interface OnBannerClickListener extends GameBannerHolder.OnBannerClickListener {
    }
}
