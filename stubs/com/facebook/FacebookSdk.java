/*
 * Stand-in for the social network SDK's entry point (com.facebook.FacebookSdk), which is not
 * served here. Sign-in and sharing go through the stand-ins beside this file; no account is
 * signed in unless a test sets one (AccessToken.setCurrentAccessToken, Profile.setCurrentProfile).
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        // Only keeps the context, while the real SDK also reads the application ID from the
        // manifest.
        applicationContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    public static synchronized boolean isInitialized() {
        return applicationContext != null;
    }
}
