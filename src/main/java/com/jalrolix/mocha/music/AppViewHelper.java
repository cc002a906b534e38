/*
 * Holds a sliding-fragment activity, a root view and a private SharedPreferences store taken from
 * that activity when the object is built; reset takes no action.
 */
package com.jalrolix.mocha.music;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import com.jalrolix.mocha.activity.BaseSlidingFragmentActivity;

public class AppViewHelper {
    private static final String TAG = "a";
    private BaseSlidingFragmentActivity activity;
    private View rootView;
    private int counter = 0;
    private SharedPreferences preferences;

    public AppViewHelper(BaseSlidingFragmentActivity activity, View view) {
        this.activity = activity;
        rootView = view;
        // The store is opened once here with MODE_PRIVATE, so only this app can read or write that
        // preference file.
        preferences = this.activity.getSharedPreferences("com.jalrolix.reeng.app", Activity.MODE_PRIVATE);
    }

    public void reset() {
    }


}
