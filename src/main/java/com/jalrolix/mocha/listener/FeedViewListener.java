/*
 * Callback for feed view events: a user, a plain View, a feed item, and five actions (like,
 * comment, share, delete, report), each given the FeedModelOnMedia it applies to.
 */
package com.jalrolix.mocha.listener;

import android.view.View;

import com.jalrolix.mocha.database.model.UserInfo;
import com.jalrolix.mocha.database.model.onmedia.FeedModelOnMedia;

public interface FeedViewListener {
    void onUser(UserInfo userInfo);

    void onView(View view);

    void onFeed(FeedModelOnMedia feedModelOnMedia);

    void onFeedLike(FeedModelOnMedia feed);

    void onFeedComment(FeedModelOnMedia feed);

    void onFeedShare(FeedModelOnMedia feed);

    void onFeedDelete(FeedModelOnMedia feed);

    void onFeedReport(FeedModelOnMedia feed);
}
