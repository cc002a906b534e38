/*
 * Turns a View click into one ClickCallback call that carries the data object and id fixed in the
 * constructor.
 */
package com.jalrolix.mocha.listener;

import android.view.View;

public class ClickHandler implements View.OnClickListener {

    private ClickCallback callback;
    private int clickId;
    private Object data;

    public interface ClickCallback {
        void onItemClick2(View view, Object data, int position);
    }

    public ClickHandler(ClickCallback callback, Object data, int clickId) {
        this.callback = callback;
        this.data = data;
        this.clickId = clickId;
    }

    @Override
    public void onClick(View v) {
        // A null callback is allowed, and clicks are then dropped.
        if (null == callback) return;
        // The fixed clickId goes in the position argument, so the receiver gets the same value on
        // every click of this handler.
        callback.onItemClick2(v, data, clickId);
    }
}
