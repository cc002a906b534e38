/*
 * Single progress callback with a count, a total and a long detail value.
 */
package com.jalrolix.mocha.listener;

public interface ProgressListener {
    void onProgress(int count, int total, long detail);
}
