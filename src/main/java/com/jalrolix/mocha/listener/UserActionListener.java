/*
 * Two callbacks: one receives a UserInfo, and the other receives a FeedAction.
 */
package com.jalrolix.mocha.listener;

import com.jalrolix.mocha.database.model.UserInfo;
import com.jalrolix.mocha.database.model.onmedia.FeedAction;

public interface UserActionListener {
    void onUser(UserInfo userInfo);
    void onAction(FeedAction feedAction);
}
