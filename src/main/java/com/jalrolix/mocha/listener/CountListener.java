/*
 * Callback with an enabled flag, two count events and a plain action.
 */
package com.jalrolix.mocha.listener;

public interface CountListener {
    void onEnabled(boolean isEnable);
    void captureImage(int count);
    void openRegisterVip();
    void onDeselect(int count);
}
