/*
 * Static helpers for the soft keyboard, the search field's clear icon and int values in the app's
 * shared preference file. The setup method walks a view tree so that touching anything but a text
 * field hides the keyboard. The other keyboard methods hide or show it for one activity or field.
 * The short methods at the end only forward to these helpers.
 */
package com.jalrolix.mocha.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.ui.ReengSearchView;

/**
 * View helper
 */
public class ViewHelper {

    private static final String tag = "l";

    /**
     * Get preferences
     * 
     * @param c
     *            Context
     * @param key
     *            Key to be retrieved
     * @param defValue
     *            Default value
     * @return value the value that stored in setting, or default value if key
     *         does not exist
     */
    public static int getIntPreference(Context c, String key, int defValue) {
        // Reads from the same "com.jalrolix.reeng.app" file that putIntPreference and
        // LocationHelper write. Returns defValue when the key is absent.
        return c.getSharedPreferences("com.jalrolix.reeng.app", Context.MODE_PRIVATE).getInt(key, defValue);
    }


    /**
     * Hides using the window token of the currently focused view; with nothing focused it does
     * nothing, and any exception is logged instead of thrown.
     */
    public static void hideKeyboard(final Activity activity) {
        try {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (activity.getCurrentFocus() != null) {
                inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            AppLogger.error(tag, "Exception", e);
        }
    }

    /**
     * Returns quietly on a null context or view; otherwise toggles the input method and then asks
     * it to show for this field.
     */
    public static void showKeyboard(Context mContext, EditText searchView) {
        if (mContext == null || searchView == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(2, 1);
        imm.showSoftInput(searchView, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Empty text clears all four compound drawables, so any other drawable on the view goes too;
     * otherwise only the end slot gets the clear icon and the other three are cleared.
     */
    public static void setClearIconVisible(Context mContext, ReengSearchView searchView, boolean isTextEmpty) {
        Drawable x = ContextCompat.getDrawable(mContext, R.drawable.ic_action_clear);
        if (isTextEmpty) {
            searchView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            // Display it
            searchView.setCompoundDrawablesWithIntrinsicBounds(null, null, x, null);
        }
    }

    /**
     * Recurses through the whole tree. Every view that is not an EditText gets a touch listener,
     * replacing any it had, that hides the keyboard and returns false so the touch still reaches
     * the view's own handling. EditText views are skipped so tapping them keeps the keyboard.
     */
    public static void setupHideKeyboardOnTouch(View view, final Activity activity) {
        if (view == null || activity == null)
            return;

        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(activity);
                    return false;
                }
            });
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupHideKeyboardOnTouch(innerView, activity);
            }
        }
    }

    /**
     * Only the EditText is checked for null; the context is used directly.
     */
    public static void hideSoftKeyboard2(EditText editText, Context context) {
        AppLogger.info(tag, "hideSoftKeyboard(EditText editText, Context context)");
        if (editText == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) context
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Store value to preferences
     * 
     * @param c
     *            context
     * @param key
     *            key
     * @param value
     *            value
     */
    public static void putIntPreference(Context c, String key, int value) {
        // commit writes synchronously before returning, so a following getIntPreference on the
        // same key sees the value.
        c.getSharedPreferences("com.jalrolix.reeng.app", Context.MODE_PRIVATE).edit().putInt(key, value)
                .commit();
    }

    public static void hideSoftKeyboard(EditText editText, Context context) {
        hideSoftKeyboard2(editText, context);
    }

    public static void hideSoftKeyboard(Activity activity) {
        hideKeyboard(activity);
    }

    public static void hideKeyboardOnTouch(View view, Activity activity) {
        setupHideKeyboardOnTouch(view, activity);
    }
}
