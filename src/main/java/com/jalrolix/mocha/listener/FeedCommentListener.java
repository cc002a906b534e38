package com.jalrolix.mocha.listener;

import com.jalrolix.mocha.database.model.onmedia.FeedModelOnMedia;

/**
 * Feed comment screen callbacks for per-feed actions and the entered comment text.
 */
public interface FeedCommentListener {
    void onDone();

    void onFeedSelected(FeedModelOnMedia feedModelOnMedia);

    void onFeedLiked(FeedModelOnMedia feedModelOnMedia);

    void onFeedCommented(FeedModelOnMedia feedModelOnMedia);

    void onFeedShared(FeedModelOnMedia feedModelOnMedia);

    void onCommentText(String comment);
}
