/*
 * Single no-argument callback that asks its implementer to refresh.
 */
package com.jalrolix.mocha.listener;

public interface RefreshListener {
    void onRefresh();
}
