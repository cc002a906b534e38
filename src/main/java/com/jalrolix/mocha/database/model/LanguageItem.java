/*
 * Parses a pipe-separated resource entry into a code and a display name, or takes both directly,
 * and keeps a selected mark for pick lists.
 */
package com.jalrolix.mocha.database.model;

import java.io.Serializable;

/**
 * A country (entry of R.array.country_codes, "region|dial code|name") or a language (entry of
 * R.array.setting_language, "code|name", or a code and a name from the server).
 */
public class LanguageItem implements Serializable {
    private String code;
    private String name;
    private boolean selected;

    public LanguageItem(String entry) {
        // Examples: "US|1|United States" gives code "US" and name "United States (1)", and
        // "en|English" gives "English". A single part is used as both code and name, and null
        // gives "" for both. Parts after the third are ignored.
        String[] parts = entry == null ? new String[]{""} : entry.split("\\|");
        code = parts[0];
        if (parts.length >= 3) {
            name = parts[2] + " (" + parts[1] + ")";
        } else if (parts.length == 2) {
            name = parts[1];
        } else {
            name = parts[0];
        }
    }

    public LanguageItem(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /** The region code (country list) or language code (language list). */
    public String getCode() {
        return code;
    }

    /** The region code of a country entry, the one the number is parsed with. */
    public String getCountryCode() {
        return code;
    }

    public String getLanguageCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
