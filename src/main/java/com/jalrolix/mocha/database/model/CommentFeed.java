/*
 * Holds one comment-feed record read by Gson, keeping its like, comment and status counters as
 * decimal text. Numeric reads and increments parse that text with Long.parseLong. The display
 * getters turn a stored "0" into an empty string, or into a single space for the status count.
 * Parse failures are printed and swallowed: getCountCommentStatus then returns 0, and the add
 * methods leave the text as it was.
 */
package com.jalrolix.mocha.database.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CommentFeed implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Two different JSON keys land here: "id" goes to st_id and "_id" goes to id. FeedsModel reads
     * st_id for getStatusId and id for getIDcommentFeeds.
     */
    @SerializedName("id")
    protected String st_id = "";
    @SerializedName("_id")
    public String id;
    @SerializedName("comment")
    protected String comment;
    @SerializedName("count_like_status")
    private String count_like_status = "0";
    @SerializedName("count_comment_status")
    private String count_comment_status = "0";
    @SerializedName("count_status")
    private String count_status = "0";

    public CommentFeed() {
    }

    public String getComment() {
        return comment;
    }

    /**
     * For null or non-numeric text such as "abc", the exception is printed and 0 is returned.
     */
    public long getCountCommentStatus() {
        try {
            return Long.parseLong(count_comment_status);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    public String getCount_comment_status() {
        // Only the exact text "0" is blanked. "00" or " 0" is returned unchanged.
        if ("0".equals(count_comment_status)) {
            return "";
        }
        return count_comment_status;
    }

    public String getCount_like_status() {
        if ("0".equals(count_like_status)) {
            return "";
        }
        return count_like_status;
    }

    public String getCount_status() {
        if ("0".equals(count_status)) {
            // Returns a single space instead of the empty string that the other two display
            // getters use for zero.
            return " ";
        }
        return count_status;
    }

    public String getId() {
        return id;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * For example, "4" becomes "5". If the text is null or not a number, the stack trace is
     * printed and the field keeps its old value.
     */
    public void setCountCommentAdd() {
        try {
            long temp = Long.parseLong(count_comment_status);
            temp = temp + 1;
            count_comment_status = "" + temp;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same parse-and-increment as the comment counter. FeedsModel.setCount_like_status_plus calls
     * it.
     */
    public void setCountLikeAdd() {
        try {
            long temp = Long.parseLong(count_like_status);
            temp = temp + 1;
            count_like_status = "" + temp;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setCount_comment_status(String count_comment_status) {
        this.count_comment_status = count_comment_status;
    }

    public void setCount_like_status(String count_like_status) {
        this.count_like_status = count_like_status;
    }

    public void setCount_status(String count_status) {
        this.count_status = count_status;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "CommentFeed [id=" + id + ", comment=" + comment
                + ", count_like_status=" + count_like_status
                + ", count_comment_status=" + count_comment_status
                + ", count_status=" + count_status + "]";
    }
}
