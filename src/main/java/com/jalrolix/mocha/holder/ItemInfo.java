/*
 * Plain holder for one list entry: title, subtitle, tag, detail, icon URL and link. tag and
 * iconUrl have only setters, while the other four fields have both a getter and a setter.
 */
package com.jalrolix.mocha.holder;

public class ItemInfo {
    private String title;
    private String subtitle;
    private String tag;
    private String detail;
    private String iconUrl;
    private String url;

    public ItemInfo() {
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDetail() {
        return detail;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

}
