/*
 * Base for the view holders in this package. A subclass inflates its layout in createView and
 * passes the root to setView, then bind fills it from a data item. The selected, pressed, hidden
 * and disabled flags are plain state for callers, and setting them does not change the view here.
 */
package com.jalrolix.mocha.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseHolder {
    private boolean selected = false;
    private boolean pressed = false;
    private boolean hidden = false;
    private boolean disabled = false;
    protected Context context;
    private View view;

    public View getView() {
        return view;
    }

    protected void setContext(Context context) {
        this.context = context;
    }

    /**
     * Makes the root non-focusable before storing it. Each subclass in this package passes its
     * inflated root through here.
     */
    protected void setView(View view) {
        view.setFocusable(false);
        this.view = view;
    }

    public abstract void createView(ViewGroup parent, View convertView, int position, LayoutInflater inflater);

    public abstract void bind(Object item);

    protected boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    protected boolean isPressed() {
        return pressed;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    protected Context getContext() {
        return context;
    }
}
