/*
 * Stand-in for an interface the app's copy of the view pager indicator library had and the served
 * apklib (com.viewpagerindicator 2.4.1) lacks: a pager adapter that gives the tab icon (TabIcon) of
 * each page.
 */
package com.viewpagerindicator;

public interface TabIconPagerAdapter extends IconPagerAdapter {
    TabIcon getTabIcon(int index);

    /**
     * The library's TabPageIndicator shows this icon on the page's tab. It takes resources only,
     * so a tab whose icon is a link (a downloaded sticker collection) shows the app's sticker
     * placeholder.
     */
    @Override
    default int getIconResId(int index) {
        TabIcon item = getTabIcon(index);
        if (item == null) {
            return 0;
        }
        return item.getIconResId() != 0 ? item.getIconResId() : com.jalrolix.mocha.app.timorleste.R.drawable.ic_sticker_default;
    }
}
