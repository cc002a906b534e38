/*
 * Single no-argument callback that tells its implementer a follow happened.
 */
package com.jalrolix.mocha.listener;

public interface FollowListener {
    void onFollow();
}
