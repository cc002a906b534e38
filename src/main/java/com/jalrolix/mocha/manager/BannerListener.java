/*
 * Callback interface with one method that receives the current banner list each time
 * ConfigManager.saveBanners stores a new one.
 */
package com.jalrolix.mocha.manager;

import com.jalrolix.mocha.database.model.BannerMocha;

import java.util.ArrayList;

/**
 * Told by ListenerManager.notifyBannerChanged when the banner list changes.
 */
public interface BannerListener {
    void onBannersLoaded(ArrayList<BannerMocha> banners);
}
