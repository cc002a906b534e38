/*
 * Stand-in for the social network SDK's sign-in manager (com.facebook.login.LoginManager), which
 * is not served here. No sign-in screen can be shown, so a sign-in request is answered at once: it
 * fails with no account signed in, unless a test has set a current, unexpired access token, in
 * which case it succeeds with the requested permissions that token holds.
 */
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * The callback manager is ignored here, while the real SDK registers the callback with it and
     * answers through onActivityResult.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /**
     * Answers at once from the current token instead of starting the sign-in screen.
     */
    private void logIn(Collection<String> permissions) {
        FacebookCallback<LoginResult> target = callback;
        if (target == null) {
            return;
        }
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null || token.isExpired()) {
            target.onError(new FacebookException("No account is signed in"));
            return;
        }
        Set<String> granted = new HashSet<String>();
        Set<String> denied = new HashSet<String>();
        if (permissions != null) {
            for (String permission : permissions) {
                if (token.getPermissions().contains(permission)) {
                    granted.add(permission);
                } else {
                    denied.add(permission);
                }
            }
        }
        target.onSuccess(new LoginResult(token, granted, denied));
    }
}
