/*
 * Stand-in for the social network SDK's request method (com.facebook.HttpMethod), which is not
 * served here.
 */
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
