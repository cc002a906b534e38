package com.jalrolix.mocha.listener;

import com.jalrolix.mocha.database.model.onmedia.FeedModelOnMedia;

/**
 * Feed screen callbacks handled by the hosting activity: open a feed's link, play its video, open
 * its comments, open its player (music or media detail), open the list of who liked or shared
 * (by url), and the feed menu's done action, which hosts without that menu ignore.
 */
public interface FeedCommentListener {
    default void onDone() {
    }

    void onOpenFeedLink(FeedModelOnMedia feedModelOnMedia);

    void playVideo(FeedModelOnMedia feedModelOnMedia);

    void openComment(FeedModelOnMedia feedModelOnMedia);

    void showMusicPlayer(FeedModelOnMedia feedModelOnMedia);

    void openListShare(String url);
}
