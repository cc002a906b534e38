/*
 * Stand-in for the social network SDK's error type (com.facebook.FacebookException), which is not
 * served here.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
