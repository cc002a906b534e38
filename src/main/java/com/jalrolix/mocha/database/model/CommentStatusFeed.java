/*
 * Carries one status comment with its author and like, comment and share totals, filled by Gson
 * through the @SerializedName keys. The channel starts as "android" and keeps that value unless
 * the JSON or setChannel replaces it. The avatar and user name are read through the nested
 * UserInfo, with a fixed fallback when no user is set.
 */
package com.jalrolix.mocha.database.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CommentStatusFeed implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("id")
    public String id;
    @SerializedName("comment")
    public String comment;
    @SerializedName("channel")
    public String channel;
    @SerializedName("created_at")
    public String created_at;
    @SerializedName("user")
    private UserInfo user;
    @SerializedName("status")
    private String status;
    /**
     * The totals are ints that stay 0 when their keys are absent from the JSON.
     */
    @SerializedName("total_comment")
    private int total_comment = 0;
    @SerializedName("total_like")
    private int total_like = 0;
    @SerializedName("total_share")
    private int total_share = 0;

    /**
     * Gson uses this no-arg constructor, so a parsed object keeps "android" unless the JSON has a
     * "channel" key. Objects built in code get the same default.
     */
    public CommentStatusFeed() {
        channel = "android";
    }

    public String getAvatar() {
        // Without a user the avatar is the empty string, not null.
        if (user == null) {
            return "";
        }
        return user.getAvatar();
    }

    public String getChannel() {
        return channel;
    }

    public String getComment() {
        return comment;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public int getTotal_comment() {
        return total_comment;
    }

    public int getTotal_like() {
        return total_like;
    }

    public int getTotal_share() {
        return total_share;
    }

    public UserInfo getUser() {
        return user;
    }

    public String getUserName() {
        // Uses the literal "***" as a placeholder name when no user is attached. Otherwise it
        // returns whatever name UserInfo holds.
        if (user == null) {
            return "***";
        }
        return user.getNameUser();
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTotal_comment(int total_comment) {
        this.total_comment = total_comment;
    }

    public void setTotal_like(int total_like) {
        this.total_like = total_like;
    }

    public void setTotal_share(int total_share) {
        this.total_share = total_share;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }

    /**
     * The status field is left out of this text.
     */
    @Override
    public String toString() {
        return "CommentStatusFeed{" +
                "id='" + id + '\'' +
                ", comment='" + comment + '\'' +
                ", channel='" + channel + '\'' +
                ", created_at='" + created_at + '\'' +
                ", user=" + user +
                ", total_comment=" + total_comment +
                ", total_like=" + total_like +
                ", total_share=" + total_share +
                '}';
    }
}
