/*
 * Forwards three calls to inherited OnMediaApi methods with the same arguments, so the requests,
 * listeners and error handling are those of the parent. Each result or failure arrives on the
 * Volley listener or error listener the caller passed. Construction only hands the application
 * controller to the parent.
 */
package com.jalrolix.mocha.restful;

import com.android.volley.Response;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.onmedia.FeedModelOnMedia;
import com.jalrolix.mocha.database.model.onmedia.RestAllFeedsModel;

/**
 * The media API as the feed screen names it: the same calls as OnMediaApi, with the home timeline,
 * unfollow and report under their short names.
 */
public class OnMediaService extends OnMediaApi {

    public OnMediaService(ApplicationController app) {
        super(app);
    }

    // home timeline page after rowId
    public void getFeeds(String rowId, Response.Listener<RestAllFeedsModel> listener,
                         Response.ErrorListener errorListener) {
        getFeedOnMedia(rowId, listener, errorListener);
    }

    public void unfollow(String friendId, Response.Listener<String> listener,
                         Response.ErrorListener errorListener) {
        unFollowFriend(friendId, listener, errorListener);
    }

    public void report(FeedModelOnMedia feed, Response.Listener<String> listener,
                       Response.ErrorListener errorListener) {
        reportViolation(feed, listener, errorListener);
    }
}
