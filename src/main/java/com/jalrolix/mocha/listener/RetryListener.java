/*
 * Single no-argument callback that asks its implementer to retry.
 */
package com.jalrolix.mocha.listener;

public interface RetryListener {
    void onRetry();
}
