/*
 * Base holder that adds a stored position, set with setPosition and read back with getPosition,
 * plus an indent value and a selected flag returned by getSelected.
 */
package com.jalrolix.mocha.holder2;

import com.jalrolix.mocha.holder.BaseHolder;

public abstract class AbstractViewHolder extends BaseHolder {
    private boolean selected = false;
    private int dirty = -1;
    private int indent = 0;
    private boolean dirty2 = false;


    public void setPosition(int position) {
        this.dirty = position;
    }

    public void setIndent(int indent) {
        this.indent = indent;
    }

    public int getPosition() {
        return this.dirty;
    }

    public boolean getSelected() {
        return this.selected;
    }

}
