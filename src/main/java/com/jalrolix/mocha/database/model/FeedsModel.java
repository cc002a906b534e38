/*
 * Represents one activity-feed entry read by Gson: an action code, an optional media item, an
 * optional comment feed, a friend user and a listener list. Most getters delegate to media_item or
 * comment_feed and return fixed fallbacks when that part is null, so callers can read a partial
 * entry without null checks. genStringByFriendActionHistory builds an HTML-bold sentence from the
 * action code, a friend name and localized strings. The two isShow predicates decide which action
 * codes show a status or a title. Counter changes go through comment_feed and have no effect when
 * that object is absent.
 */
package com.jalrolix.mocha.database.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.jalrolix.mocha.app.timorleste.R;

import java.io.Serializable;
import java.util.ArrayList;

public class FeedsModel implements Serializable {
    /**
     * The action codes are compared against action_type as it comes from the JSON.
     */
    public static final int ACTION_LISTEN = 1;
    public static final int ACTION_LIKE = 2;
    public static final int ACTION_DOWNLOAD = 3;
    public static final int ACTION_SHARE_FACEBOOK = 4;
    public static final int ACTION_FOLLOW_USER = 10;
    public static final int ACTION_SINGER_LIKE = 8;
    public static final int ACTION_TAG_COMMENT = 14;
    public static final int ACTION_TAG_STATUS = 15;
    public static final int ACTION_UNFOLLOW_USER = 13;
    public static final int ACTION_LIKE_COM_STATUS = 16;
    public static final int ACTION_SHARE_STATUS = 6;
    public static final int ACTION_COMMENT_STATUS = 12;
    /**
     * The item type codes have the same values as the MediaModel constants with the same names.
     * getItemType returns TYPE_HISTORY when there is no media.
     */
    public static final int TYPE_BAI_HAT = 1;
    public static final int TYPE_ALBUM = 2;
    public static final int TYPE_VIDEO = 3;
    public static final int TYPE_SINGER = 4;
    public static final int TYPE_USER = 5;
    public static final int TYPE_PLAYLIST = 7;
    public static final int TYPE_VIDEO_OFFLINE = 8;
    public static final int TYPE_HISTORY = 9;
    public static final int TYPE_NOTIFICATION = 10;
    public static final int ACTION_BANNED = 21;

    private static final long serialVersionUID = 1L;
    /**
     * Starts as an empty list. getImageFirstUser still checks for null before reading it.
     */
    @SerializedName("listen_users")
    private ArrayList<UserInfo> list_user = new ArrayList<>();
    @SerializedName("total_user")
    private int total_user;
    @SerializedName("time")
    private long time;
    @SerializedName("action_type")
    private int action_type;
    @SerializedName("feed_id")
    private String feed_id;
    @SerializedName("media_item")
    private MediaModel media_item;
    @SerializedName("number_action")
    private int number_action = 0;
    @SerializedName("total_like")
    private int total_like = 0;
    @SerializedName("content")
    private String content = "";
    @SerializedName("total_status")
    private int total_status = 0;
    @SerializedName("comment_feed")
    private CommentFeed comment_feed;
    @SerializedName("friend")
    private UserInfo friend;

    public FeedsModel() {

    }

    /**
     * Wraps the name in the literal "[lt]b[gt]" and "[lt]/b[gt]" markers instead of real angle
     * brackets, unlike boldString. A null user gives "".
     */
    private String boldUserName(UserInfo userInfo) {
        if (userInfo == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[lt]b[gt]");
        stringBuilder.append(userInfo.getNameUser());
        stringBuilder.append("[lt]/b[gt]");
        String nameUserBold = stringBuilder.toString();
        return nameUserBold;
    }

    private String getTag(UserInfo user) {
        return "#tag_start_@" + friend + "#tag_end_@";
    }

    /**
     * A null argument puts the fixed literal "Bạn" between the bracket-placeholder markers. Any
     * other value is used as given. A trailing space is always appended.
     */
    private String myUser(String myFriend) {
        StringBuilder sb = new StringBuilder();
        sb.append("[lt]b[gt]");
        if (myFriend == null) {
            sb.append("Bạn");
        } else {
            sb.append(myFriend);
        }
        sb.append("[lt]/b[gt]");
        sb.append(" ");
        return sb.toString();
    }

    /**
     * Each handled branch starts with the bolded friend name, a space and a localized phrase. The
     * follow, unfollow and tag branches also append the bolded name of the friend field, so those
     * branches need friend to be set. Any other code, such as ACTION_LISTEN (1), returns "". For
     * example, code 10 with name "X" and friend name "Y" gives "<b>X</b> phrase <b>Y</b>". An
     * empty friendName makes the result start with a space.
     */
    public String genStringByFriendActionHistory(String friendName, Context context) {
        String result = "";
        StringBuilder sb = new StringBuilder();
        if (action_type == ACTION_FOLLOW_USER) {
            sb.append(boldString(friendName));
            sb.append(" ");
            sb.append(context.getString(R.string.v15_ban_follow3));
            sb.append(" ");
            String followName = boldString(friend.getNameUser());
            sb.append(followName);
            result = sb.toString();
        } else if (action_type == ACTION_UNFOLLOW_USER) {
            sb.append(boldString(friendName));
            sb.append(" ");
            sb.append(context.getString(R.string.v15_ban_unfollow3));
            sb.append(" ");
            String unFollowName = boldString(friend.getNameUser());
            sb.append(unFollowName);
            result = sb.toString();
        } else if (action_type == ACTION_LIKE_COM_STATUS) {
            sb.append(boldString(friendName));
            sb.append(" ");
            sb.append(context.getString(R.string.v15_ban_like_comment2));
            result = sb.toString();
        } else if (action_type == ACTION_SHARE_STATUS) {
            sb.append(boldString(friendName));
            sb.append(" ");
            sb.append(context.getString(R.string.v15_ban_share_stt2));
            result = sb.toString();
        } else if (action_type == ACTION_COMMENT_STATUS) {
            sb.append(boldString(friendName));
            sb.append(" ");
            sb.append(context.getString(R.string.v15_ban_commment2));
            result = sb.toString();
        } else if (action_type == ACTION_TAG_COMMENT || action_type == ACTION_TAG_STATUS) {
            sb.append(boldString(friendName));
            sb.append(" ");
            sb.append(context.getString(R.string.v15_ban_tag3));
            sb.append(" ");
            String tagName = boldString(friend.getNameUser());
            sb.append(tagName);
            result = sb.toString();
        } else if (action_type == ACTION_LIKE) {
            sb.append(boldString(friendName));
            sb.append(" ");
            sb.append(context.getString(R.string.v15_ban_like2));
            result = sb.toString();
        }
        return result;
    }

    /**
     * Returns "" for null or empty input. Otherwise it wraps the text in real <b> tags, unlike the
     * bracket placeholders used by boldUserName and myUser.
     */
    private String boldString(String strToBold) {
        if (TextUtils.isEmpty(strToBold)) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<b>");
        stringBuilder.append(strToBold);
        stringBuilder.append("</b>");
        return stringBuilder.toString();
    }

    public int getActionType() {
        return action_type;
    }

    public String getComment() {
        if (comment_feed == null) {
            return "";
        }
        return comment_feed.getComment();
    }

    public String getContent() {
        return content;
    }

    /**
     * Returns 0 without a comment feed. Otherwise it returns the parsed count, which is also 0
     * when the parse fails.
     */
    public long getCountCommentStatus() {
        if (comment_feed == null) {
            return 0;
        }
        return comment_feed.getCountCommentStatus();
    }

    /**
     * Returns "0" only when comment_feed is missing. A stored zero comes back from CommentFeed as
     * "".
     */
    public String getCount_comment_status() {
        if (comment_feed == null) {
            return "0";
        }
        return comment_feed.getCount_comment_status();
    }

    public String getCount_like_status() {
        if (comment_feed == null) {
            return "0";
        }
        return comment_feed.getCount_like_status();
    }

    /**
     * The missing-feed fallback here is "0", while a stored zero comes back from CommentFeed as "
     * ".
     */
    public String getCount_status() {
        if (comment_feed == null) {
            return "0";
        }
        return comment_feed.getCount_status();
    }

    public String getFeedId() {
        return feed_id;
    }

    public UserInfo getFriendInfo() {
        return friend;
    }

    /**
     * Returns "0" when there is no comment feed or its "_id" value is absent.
     */
    public String getIDcommentFeeds() {
        if (comment_feed != null && comment_feed.id != null) {
            return comment_feed.id;
        }
        return "0";
    }

    public long getIdMediaModel() {
        if (media_item == null) {
            return 0;
        }
        return media_item.getId();
    }

    public String getImage() {
        if (media_item == null) {
            return "";
        }
        return media_item.getImage();
    }

    public String getImage310() {
        if (media_item == null) {
            return "";
        }
        return media_item.getImage310();
    }

    /**
     * Prefers the first listener's image. If the list is empty, it falls back to the media image,
     * which may be "".
     */
    public String getImageFirstUser() {
        if (list_user != null && list_user.size() > 0) {
            return list_user.get(0).getImage();
        }
        return getImage();
    }

    /**
     * Returns the same value as getImage310.
     */
    public String getImageForTablet() {
        if (media_item == null) {
            return "";
        }
        return media_item.getImage310();
    }

    /**
     * Falls back to the media image when no friend is attached.
     */
    public String getImageFriend() {
        if (friend == null) {
            return getImage();
        }
        return friend.getImage();
    }

    /**
     * Returns 1 when there is no media, while getIdMediaModel returns 0 in the same case.
     */
    public long getItemId() {
        if (media_item == null) {
            return 1;
        }
        return media_item.getId();
    }

    /**
     * Returns 0 without media, while getItemType returns TYPE_HISTORY (9) in the same case.
     */
    public int getItemMediaTypeInUser() {
        if (media_item == null) {
            return 0;
        }
        return media_item.getType();
    }

    public int getItemType() {
        if (media_item == null) {
            return TYPE_HISTORY;
        }
        return media_item.getType();
    }

    public ArrayList<UserInfo> getListUser() {
        return list_user;
    }

    /**
     * Returns 1 when there is no media item.
     */
    public long getListen() {
        if (media_item == null) {
            return 1;
        }
        return media_item.getListened();
    }

    public MediaModel getMediaItem() {
        return media_item;
    }

    public String getMediaUrl() {
        if (media_item == null) {
            return "";
        }
        return media_item.getMedia_url();
    }

    public String getNameItem() {
        if (media_item == null) {
            return "";
        }
        return media_item.getName();
    }

    public String getSinger() {
        if (media_item == null) {
            return "";
        }
        return media_item.getSinger();
    }

    /**
     * Returns the comment feed's st_id, which comes from the JSON "id" key, not from "_id" like
     * getIDcommentFeeds. Falls back to "0".
     */
    public String getStatusId() {
        if (comment_feed != null && comment_feed.st_id != null) {
            return comment_feed.st_id;
        }
        return "0";
    }

    public long getTime() {
        return time;
    }

    public int getTotal_like() {
        return total_like;
    }

    public int getTotal_status() {
        return total_status;
    }

    public String getUrl() {
        if (media_item == null) {
            return "";
        }
        return media_item.getUrl();
    }

    /**
     * True for share, comment, both tag codes, like and like-comment. Follow, unfollow and every
     * other code give false.
     */
    public boolean isShowStatusByActionHistory() {
        return (action_type == ACTION_SHARE_STATUS || action_type == ACTION_COMMENT_STATUS
                || action_type == ACTION_TAG_COMMENT || action_type == ACTION_TAG_STATUS
                || action_type == ACTION_LIKE
                || action_type == ACTION_LIKE_COM_STATUS);
    }

    /**
     * The same set as isShowStatusByActionHistory minus ACTION_SHARE_STATUS.
     */
    public boolean isShowTitleActionHistory() {
        return (action_type == ACTION_COMMENT_STATUS
                || action_type == ACTION_TAG_COMMENT || action_type == ACTION_TAG_STATUS
                || action_type == ACTION_LIKE
                || action_type == ACTION_LIKE_COM_STATUS);
    }

    /**
     * Does nothing without a comment feed. Otherwise the like count goes up by one, for example
     * from "3" to "4".
     */
    public void setCount_like_status_plus() {
        if (comment_feed != null) {
            comment_feed.setCountLikeAdd();
        }
    }

    /**
     * For example, total_user 5, time 100 and action 2 with no comment feed give "5/100 id comment
     * feed 0 action_type = 2".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(total_user);
        sb.append("/");
        sb.append(time);
        sb.append(" id comment feed ");
        sb.append(getIDcommentFeeds());
        sb.append(" action_type = ");
        sb.append(action_type);
        return sb.toString();
    }
}
