/*
 * A plain holder for a section's key and first-row position. It is filled through its setters
 * after the no-argument constructor.
 */
package com.jalrolix.mocha.database.model;

import java.io.Serializable;

/**
 * One section of the contact list: its label (the key, e.g. the first letter) and the position of
 * its first row.
 */
public class SectionIndex implements Serializable {
    private String key;
    private int position;

    public SectionIndex() {
    }

    public String getLabel() {
        // A null key reads as "", so callers can show the label without a null check.
        return key == null ? "" : key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
