package com.jalrolix.mocha.helper.facebook;

public class FacebookHelper {
}
