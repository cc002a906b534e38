/*
 * Holds one label, read by Gson from the alias, groupId and iOrder keys, plus a checked flag.
 * getId, getTitle, isSelected and setSelected give the same fields under other names.
 */
package com.jalrolix.mocha.database.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ServiceLabel implements Serializable {
    private static final String TAG = "h";
    @SerializedName(value = "alias")
    private String alias;
    @SerializedName(value = "groupId")
    private int groupId;
    @SerializedName(value = "iOrder")
    private int order;

    /**
     * Has no SerializedName, so Gson matches it by its field name; it starts false.
     */
    private boolean checked = false;

    public String getAlias() {
        return alias;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getOrder() {
        return order;
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public String toString() {
        return TAG + " label: " + alias + " groupId: " + groupId + " order: " + order;
    }

    public int getId() {
        return groupId;
    }

    public String getTitle() {
        return alias;
    }

    public boolean isSelected() {
        return checked;
    }

    public void setSelected(boolean selected) {
        this.checked = selected;
    }
}
