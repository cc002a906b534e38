/*
 * Holds one campaign app entry as Gson reads it: each @SerializedName key such as "id" or
 * "packageId" fills the matching field, and the install flag is set afterwards through
 * setInstalled and read through isInstalled.
 */
package com.jalrolix.mocha.database.model;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class CampaignApp implements Serializable {

    //List of field
    @SerializedName("id")
    private long campaignId;
    @SerializedName("name")
    private String name;
    @SerializedName("icon")
    private String icon;
    @SerializedName("location")
    private String location;
    @SerializedName("detail")
    private String detail;
    @SerializedName("description")
    private String description;
    @SerializedName("url")
    private String url;

    @SerializedName("packageId")
    private String packageId;


    /**
     * Not named in the JSON mapping; it starts false and changes only through setInstalled.
     */
    private boolean installed = false;

    public String getName() {
        return name;
    }

    public void setInstalled(boolean result) {
        installed = result;
    }

    public String getIcon() {
        return icon;
    }

    public String getLocation() {
        return location;
    }

    public String getDetail() {
        return detail;
    }

    public String getDescription() {
        return description;
    }

    public String getPackageId() {
        return packageId;
    }

    public boolean isInstalled() {
        return installed;
    }

    @Override
    public String toString() {
        // Joins every field, installed included, into one line for logging; a null string prints
        // as "null".
        StringBuilder builder = new StringBuilder();
        builder.append("CampaignApp");
        builder.append(" id: ").append(campaignId);
        builder.append(" name: ").append(name);
        builder.append(" icon: ").append(icon);
        builder.append(" appLocation: ").append(location);
        builder.append(" detail: ").append(detail);
        builder.append(" desc: ").append(description);
        builder.append(" url: ").append(url);
        builder.append(" packageName: ").append(packageId);
        builder.append(" isInstall: ").append(installed);
        return builder.toString();
    }
}
