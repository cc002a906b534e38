/*
 * Relays screen power broadcasts to whichever ScrollListener setListener last stored; until one is
 * set, and for any other action, broadcasts are dropped.
 */
package com.jalrolix.mocha.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalrolix.mocha.listener.ScrollListener;

/**
 * Screen on and off, for an activity that registers it with ACTION_SCREEN_ON and ACTION_SCREEN_OFF:
 * on calls the listener's onScrollTop, off its onScrollBottom.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    private ScrollListener listener;

    public void setListener(ScrollListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || listener == null) {
            return;
        }
        // These two actions reach only receivers registered at run time, so the activity must
        // register and unregister this object itself.
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            listener.onScrollTop();
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            listener.onScrollBottom();
        }
    }
}
