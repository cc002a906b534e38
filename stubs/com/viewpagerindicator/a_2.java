/*
 * Stand-in for a class the app's copy of the view pager indicator library had and the served
 * apklib (com.viewpagerindicator 2.4.1) lacks: one tab icon of the sticker pager, given either
 * as drawable resources (normal and selected) or as image links (normal and selected).
 */
package com.viewpagerindicator;

public class a_2 {

    private final int iconResId;
    private final int selectedIconResId;
    private final String iconUrl;
    private final String selectedIconUrl;

    public a_2(int iconResId, int selectedIconResId) {
        this(iconResId, null, selectedIconResId, null);
    }

    public a_2(int iconResId, String iconUrl, int selectedIconResId) {
        this(iconResId, iconUrl, selectedIconResId, null);
    }

    public a_2(String iconUrl, String selectedIconUrl) {
        this(0, iconUrl, 0, selectedIconUrl);
    }

    private a_2(int iconResId, String iconUrl, int selectedIconResId, String selectedIconUrl) {
        this.iconResId = iconResId;
        this.iconUrl = iconUrl;
        this.selectedIconResId = selectedIconResId;
        this.selectedIconUrl = selectedIconUrl;
    }

    public int getIconResId() {
        return iconResId;
    }
}
