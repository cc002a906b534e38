/*
 * Represents a user tag inside media content: the tag text, a display name and a phone number
 * mapped from Gson keys, plus a contactName filled locally. All four fields start as empty
 * strings, so a record from the no-arg constructor reads as empty rather than null. The
 * three-argument constructor stores its values as given, including null. OnClickTag is the
 * callback for a tap on a tag.
 */
package com.jalrolix.mocha.database.model.onmedia;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TagOnMedia implements Serializable {
    @SerializedName("tag_name")
    private String tagName = "";
    @SerializedName("name")
    private String name = "";
    @SerializedName("msisdn")
    private String msisdn = "";

    /**
     * Filled through setContactName. The three-argument constructor leaves it as the empty string.
     */
    private String contactName = "";

    public TagOnMedia(){

    }

    public TagOnMedia(String tagName, String name, String msisdn) {
        this.tagName = tagName;
        this.name = name;
        this.msisdn = msisdn;
    }

    public String getContactName() {
        return contactName;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getName() {
        return name;
    }

    public String getTagName() {
        return tagName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;

    }

    @Override
    public String toString() {
        return "TagOnMedia{" +
                "tagName='" + tagName + '\'' +
                ", name='" + name + '\'' +
                ", msisdn='" + msisdn + '\'' +
                ", contactName='" + contactName + '\'' +
                '}';
    }

    public interface OnClickTag {
        void OnClickUser(String tagName, String name);
    }

}
