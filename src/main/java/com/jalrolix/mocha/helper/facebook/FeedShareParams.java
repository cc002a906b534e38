/*
 * Collects Graph feed-post fields into a Bundle through a builder and exposes them with the fixed
 * path "feed", which postGraphRequest appends to "me/". Each setter puts one string key; build
 * adds properties and actions as JSON strings only when they are non-empty. The built object holds
 * the builder's own Bundle, so setter calls after build also change it.
 */
package com.jalrolix.mocha.helper.facebook;

import android.os.Bundle;

import org.json.JSONObject;

public class FeedShareParams implements ShareParams {
    private Bundle parameters = null;

    private FeedShareParams(Builder builder) {
        parameters = builder.parameters;
    }

    @Override
    public Bundle getParameters() {
        return parameters;
    }

    @Override
    public String getPath() {
        return "feed";
    }

    public static class Builder {
        JSONObject properties = new JSONObject();
        JSONObject actions = new JSONObject();
        Bundle parameters = new Bundle();

        /**
         * A null val still stores the key with a null value; shareFeedPost avoids this by skipping
         * empty values.
         */
        public Builder setName(String val) {
            parameters.putString("name", val);
            return this;
        }

        public FeedShareParams build() {
            if (properties.length() > 0) {
                String propertiesString = properties.toString();
                parameters.putString("properties", propertiesString);
            }
            if (actions.length() > 0) {
                String actionsString = actions.toString();
                parameters.putString("actions", actionsString);
            }
            return new FeedShareParams(this);
        }

        public Builder setMessage(String val) {
            parameters.putString("message", val);
            return this;
        }

        public Builder setLink(String val) {
            parameters.putString("link", val);
            return this;
        }

        public Builder setPicture(String val) {
            parameters.putString("picture", val);
            return this;
        }

        public Builder setDescription(String val) {
            parameters.putString("description", val);
            return this;
        }
    }
}
