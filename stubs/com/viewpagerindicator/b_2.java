/*
 * Stand-in for an interface the app's copy of the view pager indicator library had and the served
 * apklib (com.viewpagerindicator 2.4.1) lacks: a pager adapter that gives the tab icon (a_2) of
 * each page.
 */
package com.viewpagerindicator;

public interface b_2 extends IconPagerAdapter {
    a_2 a(int index);

    /** The library's TabPageIndicator shows this icon on the page's tab (a tab whose icon is a link has none). */
    @Override
    default int getIconResId(int index) {
        a_2 item = a(index);
        return item == null ? 0 : item.getIconResId();
    }
}
