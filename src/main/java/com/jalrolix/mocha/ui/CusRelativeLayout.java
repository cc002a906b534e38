/*
 * A RelativeLayout that, on each global layout pass, compares the window's visible display frame
 * with the display metrics to infer whether a soft keyboard covers the bottom of the screen. Every
 * constructor creates the listener list and then installs that layout listener. Each pass reports
 * a show or hide transition first, then the content height. The keyboardState and contentHeight
 * fields remember what was last reported, so repeated passes with unchanged values don't call the
 * listeners again.
 */
package com.jalrolix.mocha.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.jalrolix.mocha.log.AppLogger;

import java.util.ArrayList;

public class CusRelativeLayout extends RelativeLayout {

    public interface KeyboardListener {
        void onKeyboardShown(int contentHeight, int keyboardHeight);

        void onContentHeightChanged(int contentHeight);

        void onKeyboardHidden();
    }

    private final String tag = CusRelativeLayout.class.getSimpleName();
    /**
     * UNKNOWN is the starting state, so the first pass always notifies either shown or hidden.
     */
    private final int STATE_UNKNOWN = -1;
    private final int STATE_HIDDEN = 0;
    private final int STATE_SHOWN = 1;
    private int keyboardState = STATE_UNKNOWN;
    private int contentHeight;
    private ArrayList<KeyboardListener> listeners;
    private DisplayMetrics displayMetrics;
    private WindowManager windowManager;

    public CusRelativeLayout(Context context) {
        super(context);
        listeners = new ArrayList<>();
        registerScreenSizeListener();
    }

    public CusRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        listeners = new ArrayList<>();
        registerScreenSizeListener();
    }

    public CusRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        listeners = new ArrayList<>();
        registerScreenSizeListener();
    }

    /**
     * Adds up the space above the visible frame (hh) and the keyboard height, then subtracts both
     * from the screen height. Example: bottom 1200, view height 1100, screen 1920, keyboard 720
     * gives hh 100 and content 1100.
     */
    private int computeContentHeight(int bottom, int screenHeight, int systemKeyboardHeight) {
        int hh = bottom - getHeight();
        // If the view is taller than the visible bottom, for example a height of 1800, hh falls
        // back to screen minus view height, which is 120.
        if (hh < 0) hh = screenHeight - getHeight();
        int contentHeight = screenHeight - hh - systemKeyboardHeight;
        // A result of zero or less falls back to the view's own height.
        if (contentHeight <= 0) {
            contentHeight = getHeight();
        }
        return contentHeight;
    }

    private void registerScreenSizeListener() {
        displayMetrics = new DisplayMetrics();
        AppLogger.warn(tag, "registerScreenSizeListener");
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                getWindowVisibleDisplayFrame(r); // Calculate the visible window frame
                windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE); // Get Device parameters
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);

                int screenHeight = displayMetrics.heightPixels;
                int screenWidth = displayMetrics.widthPixels;
                // A visible frame whose width differs from the display width ends the pass early,
                // with no notifications.
                if (r.right - r.left != screenWidth) {
                    AppLogger.warn(tag, "return because r.right - r.left != screenWidth");
                    return;
                }
                // Any space below the visible frame counts as keyboard, so zero or negative means
                // hidden.
                int systemKeyboardHeight = screenHeight - r.bottom;
                AppLogger.info(tag, "screenHeight = " + screenHeight + " - r.bottom = " + r.bottom);

                int contentHeight = computeContentHeight(r.bottom, screenHeight, systemKeyboardHeight);
                if (systemKeyboardHeight > 0) {
                    AppLogger.warn(tag, "notifyKeyboardShown systemKeyboardHeight = " + systemKeyboardHeight + " - contentHeight = " + contentHeight);
                    notifyKeyboardShown(contentHeight, systemKeyboardHeight);
                } else {
                    AppLogger.warn(tag, "notifyKeyboardHidden systemKeyboardHeight = " + systemKeyboardHeight + " - contentHeight = " + contentHeight);
                    notifyKeyboardHidden();
                }
                // Runs after the shown or hidden notice. When the keyboard was just shown,
                // contentHeight was already stored, so this call reports nothing unless the value
                // differs.
                notifyContentHeight(contentHeight);
            }
        });
    }

    private void notifyContentHeight(final int contentHeight) {
        // only positive heights that differ from the last known one are reported
        if (contentHeight > 0 && this.contentHeight != contentHeight) {

            this.contentHeight = contentHeight;

            for (KeyboardListener listener : listeners) {
                if (listener != null) listener.onContentHeightChanged(contentHeight);
            }
        }
    }

    private void notifyKeyboardShown(final int contentHeight, final int keyboardHeight) {
        // Only the transition into SHOWN notifies. Later size changes while the keyboard is shown
        // don't call onKeyboardShown again.
        if (keyboardState != STATE_SHOWN) {
            keyboardState = STATE_SHOWN;
            // Storing the height here keeps onContentHeightChanged from firing for the same value
            // in the same pass.
            this.contentHeight = contentHeight;
            for (KeyboardListener listener : listeners) {
                if (listener != null) {
                    listener.onKeyboardShown(contentHeight, keyboardHeight);
                }
            }
        } else {
            // Reached when the keyboard was already reported as shown.
            AppLogger.warn(tag, "notifyKeyboardShown no listener");
        }
    }

    private void notifyKeyboardHidden() {
        if (keyboardState != STATE_HIDDEN) {
            keyboardState = STATE_HIDDEN;
            for (KeyboardListener listener : listeners) {
                if (listener != null) listener.onKeyboardHidden();
            }
        }
    }

    /**
     * Duplicates are kept and each one is called. Null entries are skipped when notifying.
     */
    public void addKeyboardListener(KeyboardListener listener) {
        listeners.add(listener);
    }

    public void removeKeyboardListener(KeyboardListener listener) {
        // ArrayList.remove(Object) removes only the first matching entry.
        listeners.remove(listener);
    }
}
