/*
 * Holds one search entry: the query key and id, which Gson reads from "id" and "keyQuery", plus
 * name, image, singer, score, listen count and two type codes set through setters.
 */
package com.jalrolix.mocha.database.model;

import com.google.gson.annotations.SerializedName;

public class SearchQuery {
    @SerializedName("id")
    private long id;
    @SerializedName("keyQuery")
    private String keyQuery;
    private String name;
    private String image;
    private String singer;
    private int score;
    /**
     * The field keeps its underscore name while the accessors are getListenNo and setListenNo;
     * with no annotation, Gson matches it by the JSON key "listen_no".
     */
    private int listen_no;
    private int type;
    private int typeSearchAt;

    public SearchQuery() {
    }

    /**
     * Only the query text is set; the numbers stay 0 and the other strings null.
     */
    public SearchQuery(String keyQuery) {
        this.keyQuery = keyQuery;
    }

    public long getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getKeyQuery() {
        return keyQuery;
    }

    public int getListenNo() {
        return listen_no;
    }

    public String getName() {
        return name;
    }

    public int getScore() {
        return score;
    }

    public String getSinger() {
        return singer;
    }

    public int getType() {
        return type;
    }

    public int getTypeSearchAt() {
        return typeSearchAt;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setKeyQuery(String keyQuery) {
        this.keyQuery = keyQuery;
    }

    public void setListenNo(int listenNo) {
        this.listen_no = listenNo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTypeSearchAt(int i) {
        this.typeSearchAt = i;
    }


    @Override
    public String toString() {
        // Shows only keyQuery, e.g. SearchQuery [keyQuery=abc].
        return "SearchQuery [keyQuery=" + keyQuery + "]";
    }
}
