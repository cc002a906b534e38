/*
 * Holds one menu entry: a title, an optional icon resolved once when the entry is built, a sort
 * order and an opaque data object. Only getters exist, so the values are fixed after construction.
 */
package com.jalrolix.mocha.database.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import java.io.Serializable;

public class MenuItem implements Serializable {
    private CharSequence title;
    private Drawable icon;
    private int order;
    private Object data;

    public MenuItem() {
    }

    public MenuItem(Context context, CharSequence title, int icon, Object data, int order) {
        this.title = title;
        // An icon id of -1 means no icon; any other value goes to ContextCompat.getDrawable as a
        // drawable resource id.
        this.icon = (icon != -1) ? ContextCompat.getDrawable(context, icon) : null;
        this.order = order;
        this.data = data;
    }

    public CharSequence getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public int getOrder() {
        return order;
    }

    public Object getData() {
        return data;
    }
}
