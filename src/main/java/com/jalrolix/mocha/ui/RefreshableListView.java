/*
 * Adds nothing to the platform ListView beyond its three constructors, so every behaviour is the
 * list's own.
 */
package com.jalrolix.mocha.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Base of the lists that load more rows as they are scrolled (ListViewLoadMoreAndRefresh): the
 * platform ListView.
 */
public class RefreshableListView extends ListView {

    public RefreshableListView(Context context) {
        super(context);
    }

    public RefreshableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RefreshableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
