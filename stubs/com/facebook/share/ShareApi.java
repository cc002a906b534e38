/*
 * Stand-in for the social network SDK's direct share call (com.facebook.share.ShareApi), which is
 * not served here. Posting needs a signed-in account with publish permission and the graph
 * service, which cannot be reached from this machine, so the callback always hears why the share
 * did not go out.
 */
package com.facebook.share;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareContent;

public final class ShareApi {

    private ShareApi() {
    }

    /**
     * Always ends in onError and never posts, while the real call sends the content to the graph
     * service.
     */
    public static void share(ShareContent shareContent, FacebookCallback<Sharer.Result> callback) {
        if (callback == null) {
            return;
        }
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null || token.isExpired()) {
            callback.onError(new FacebookException("No account is signed in"));
        } else if (!token.getPermissions().contains("publish_actions")) {
            callback.onError(new FacebookException("The signed-in account has not granted publish permission"));
        } else {
            callback.onError(new FacebookException("The graph service cannot be reached"));
        }
    }
}
