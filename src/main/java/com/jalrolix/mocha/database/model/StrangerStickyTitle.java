/*
 * Holds a sticky title banner read from a JSON object: a title taken from the imageTitle key, an
 * image URL, an int type, confirm text and an action. parse copies only the keys that are present,
 * so missing keys keep earlier values, and getConfirmMessage and getLink are second names for
 * confirm and action.
 */
package com.jalrolix.mocha.database.model;

import org.json.JSONException;
import org.json.JSONObject;

public class StrangerStickyTitle {

    /**
     * Empty rather than null until parse finds imageTitle.
     */
    private String title = "";
    private String imageUrl;
    private int type;
    private String confirm;
    private String action;

    public String getImageUrl() {
        return imageUrl;
    }

    public void parse(JSONObject object) throws JSONException {
        if(object.has("imageTitle")) {
            title = object.getString("imageTitle");
        }
        if(object.has("imageUrl")) {
            imageUrl = object.getString("imageUrl");
        }
        if(object.has("type")) {
            // Stays 0 when the key is absent; getInt throws JSONException when the value cannot be
            // read as an int.
            type = object.getInt("type");
        }
        if(object.has("confirm")) {
            confirm = object.getString("confirm");
        }
        if(object.has("action")) {
            action = object.getString("action");
        }
    }

    public int getType() {
        return type;
    }

    public String getConfirm() {
        return confirm;
    }

    public String getAction() {
        return action;
    }

    @Override
    public String toString() {
        StringBuilder temp = new StringBuilder();
        temp.append("StrangerStickytitle: ");
        temp.append(title);
        temp.append(" imageUrl: ").append(imageUrl);
        temp.append(" type: ").append(type);
        temp.append(" confirm: ").append(confirm);
        temp.append(" action: ").append(action);
        return temp.toString();
    }

    public void parseFromJson(JSONObject object) throws JSONException {
        parse(object);
    }

    public String getConfirmMessage() {
        return confirm;
    }

    public String getLink() {
        return action;
    }
}
