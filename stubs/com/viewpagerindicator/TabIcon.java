/*
 * Stand-in for a class the app's copy of the view pager indicator library had and the served
 * apklib (com.viewpagerindicator 2.4.1) lacks: one tab icon of the sticker pager, given either
 * as drawable resources (normal and selected) or as image links (normal and selected).
 */
package com.viewpagerindicator;

public class TabIcon {

    private final int iconResId;
    private final int selectedIconResId;
    private final String iconUrl;
    private final String selectedIconUrl;

    public TabIcon(int iconResId, int selectedIconResId) {
        this(iconResId, null, selectedIconResId, null);
    }

    public TabIcon(int iconResId, String iconUrl, int selectedIconResId) {
        this(iconResId, iconUrl, selectedIconResId, null);
    }

    public TabIcon(String iconUrl, String selectedIconUrl) {
        this(0, iconUrl, 0, selectedIconUrl);
    }

    private TabIcon(int iconResId, String iconUrl, int selectedIconResId, String selectedIconUrl) {
        this.iconResId = iconResId;
        this.iconUrl = iconUrl;
        this.selectedIconResId = selectedIconResId;
        this.selectedIconUrl = selectedIconUrl;
    }

    public int getIconResId() {
        return iconResId;
    }
}
