/*
 * Keeps a static two-way mapping between message ids and the views showing them, plus a shared
 * Handler. Background code uses it to find a message's view and check that the view still belongs
 * to that message.
 */
package com.jalrolix.mocha.helper.view;

import android.os.Handler;
import android.view.View;

import java.util.concurrent.ConcurrentHashMap;

public class ViewCache {
    private static final String TAG = "a";
    private static ConcurrentHashMap<Long, View> viewsById = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<View, Long> idsByView = new ConcurrentHashMap<>();
    public static Handler handler;

    public static long getViewId(View view) {
        if (idsByView.containsKey(view)) {
            return idsByView.get(view);
        } else {
            return -1;
        }
    }

    /**
     * Earlier pairs are not removed, so getView can return a view since bound to another id, while
     * getViewId gives that view's latest id.
     */
    public static void put(long position, View view) {
        viewsById.put(position, view);
        idsByView.put(view, position);
    }

    public static View getView(long position) {
        if (viewsById.containsKey(position)) {
            return viewsById.get(position);
        } else {
            return null;
        }
    }

    public static void clear() {
        viewsById.clear();
        idsByView.clear();
        handler = null;
    }
}
