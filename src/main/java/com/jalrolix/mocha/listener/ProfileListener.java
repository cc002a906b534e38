/*
 * Callback that carries a caller, a callee and an isCaller flag, plus a separate no-argument
 * loaded signal.
 */
package com.jalrolix.mocha.listener;

public interface ProfileListener {
    void onProfile(String caller, String callee, boolean isCaller);
    void onLoaded();
}
