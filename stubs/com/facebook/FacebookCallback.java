/*
 * Stand-in for the social network SDK's result callback (com.facebook.FacebookCallback), which is
 * not served here.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
