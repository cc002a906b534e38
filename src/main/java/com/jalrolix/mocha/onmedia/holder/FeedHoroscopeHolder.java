/*
 * Renders one horoscope post in the media feed. createView inflates the row and keeps every child
 * view in a field, so it has to run before bind, which writes to those fields. bind takes a
 * FeedModelOnMedia and fills the title, description, background image, like/comment/share counts
 * and a preview of the first comment. Each tap on like, comment, share, the layout_share_fb area,
 * the detail area or the comment preview goes to the inherited listener, if one is set. The
 * handlers read feedModel3 at tap time, so a recycled row reports the model it was last bound to.
 */
package com.jalrolix.mocha.onmedia.holder;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.database.model.UserInfo;
import com.jalrolix.mocha.database.model.onmedia.FeedAction;
import com.jalrolix.mocha.database.model.onmedia.FeedModelOnMedia;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.log.TextFormatUtils;
import com.jalrolix.mocha.manager.AvatarLoader;
import com.jalrolix.mocha.manager.ContactManager;
import com.jalrolix.mocha.manager.FeedManager;
import com.jalrolix.mocha.ui.CircleImageView;
import com.jalrolix.mocha.ui.TagTextView;

import java.util.ArrayList;

public class FeedHoroscopeHolder extends BaseFeedHolder {
    private static final String TAG = "d";
    private ApplicationController app3;
    private Resources resources2;
    private int maxNameLength2;
    private ReengAccount currentUser;
    private String currentMsisdn;
    private String currentName;
    private FeedManager settingsManager;
    private ContactManager contactManager2;
    private AvatarLoader avatarLoader;
    private FeedModelOnMedia feedModel3;
    private View shareFbLayout;
    private View detailLayout;
    private ImageView backgroundImage;


    private ImageView commentButton2;
    private ImageView likeButton2;
    private ImageView shareButton2;
    private TextView commentCountView;
    private TextView shareCountView;
    private TextView likeCountView;
    private CircleImageView avatarView;
    private TextView avatarNameView;
    private TextView userNameView;
    private TextView timeView;
    private TextView titleView, descView;
    private TagTextView statusView;
    private LinearLayout userCommentLayout2;
    private TagTextView userCommentView;

    /**
     * Reads the signed-in account once. Its name and number are cached so that each bind can label
     * the current user's own comments without asking the account manager again.
     */
    public FeedHoroscopeHolder(ApplicationController app3) {
        this.app3 = app3;
        resources2 = app3.getResources();
        contactManager2 = app3.getContactManager();
        avatarLoader = app3.getAvatarManager();
        settingsManager = app3.getLocationManager();
        currentUser = app3.getAccountManager().getCurrentAccount();
        currentName = currentUser.getName();
        currentMsisdn = currentUser.getPhoneNumber();
        maxNameLength2 = resources2.getInteger(R.integer.max_length_name_onmedia);
    }

    /**
     * Returns true only when msisdn equals the cached number of the current user. A null msisdn
     * gives false through String.equals.
     */
    private boolean buildActionText(String msisdn) {
        AppLogger.info(TAG, "msisdn: " + msisdn);

        if (currentMsisdn.equals(msisdn)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fills the three counters in compact form from the feed content. Both branches set the like
     * icon, so a reused row never keeps the previous post's liked state.
     */
    private void setStatusLongClick() {
        String countLike = TextFormatUtils.formatCompactNumber(feedModel3.getFeedContent().getCountLike());
        String countComment = TextFormatUtils.formatCompactNumber(feedModel3.getFeedContent().getCountComment());
        String countShare = TextFormatUtils.formatCompactNumber(feedModel3.getFeedContent().getCountShare());
        likeCountView.setText(countLike);
        commentCountView.setText(countComment);
        shareCountView.setText(countShare);
        // 1: the feed is liked by the current user
        if (feedModel3.getIsLike() == 1) {
            likeButton2.setBackgroundResource(R.drawable.ic_onmedia_like_press);
        } else {
            likeButton2.setBackgroundResource(R.drawable.ic_onmedia_like);
        }
    }


    /**
     * The listener reads feedModel3 when tapped, not when set, so rebinding the row changes which
     * model is reported without replacing the listener.
     */
    private void setMoreOptionClick() {
        likeButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) getListener().onFeedLike(feedModel3);
            }
        });
    }

    /**
     * Taps on the comment icon report the bound model to onFeedComment. Tapping the comment
     * preview in bindCounts does the same.
     */
    private void bindComment() {
        commentButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) getListener().onFeedComment(feedModel3);
            }
        });
    }

    /**
     * Share taps forward the model bound at tap time to onFeedShare.
     */
    private void bindMediaContent() {
        shareButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) getListener().onFeedShare(feedModel3);
            }
        });
    }

    /**
     * Shows only the first entry of getListComment as a one-line preview, or hides the preview
     * layout when the list is null or empty.
     */
    private void bindCounts() {
        ArrayList<FeedAction> listComments = feedModel3.getListComment();
        if (listComments != null && !listComments.isEmpty()) {
            UserInfo user = listComments.get(0).getUserInfo();
            // A first comment without user info returns before any visibility change, so the
            // layout keeps whatever state the previous bind gave it.
            if (user == null) {
                return;
            }
            FeedAction comm = listComments.get(0);
            String msisdn = "";
            // A comment whose author has no msisdn is hidden, because the author name below is
            // resolved from that number.
            if (TextUtils.isEmpty(user.getMsisdn())) {
                userCommentLayout2.setVisibility(View.GONE);
                return;
            } else {
                userCommentLayout2.setVisibility(View.VISIBLE);
            }
            msisdn = comm.getUserInfo().getMsisdn();
            String comment = comm.getComment();
            String userName = "";
            // The author name is resolved in this order: the current user's own name, then the
            // contact-book name, then the name sent with the comment, then the masked number. For
            // example, a stranger whose name arrives empty is shown as maskString(msisdn).
            if (buildActionText(msisdn)) {

                userName = currentName;
            } else {
                ContactModel phoneNumber = contactManager2.getPhoneNumberByKey(msisdn);
                if (phoneNumber != null) {
                    userName = phoneNumber.getName();
                } else {
                    // user bên ngoài
                    if (!TextUtils.isEmpty(comm.getUserInfo().getName())) {
                        userName = comm.getUserInfo().getName();
                    } else {
                        userName = TextFormatUtils.maskString(msisdn);
                    }
                }
            }
            // Draws the comment with its tag list and the resolved author name. comment.hashCode()
            // is passed as one of the arguments.
            userCommentView.setEmoticonWithTagFirstTextBold(app3, comment, comment.hashCode(), comment, comm.getListTag(), userName, null);
            userCommentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (getListener() != null) {
                        getListener().onFeedComment(feedModel3);
                    }

                }
            });
        } else {
            userCommentLayout2.setVisibility(View.GONE);
        }
    }

    /**
     * Inflating against parent with attachToRoot false keeps the XML layout params and leaves
     * adding the view to the list.
     */
    @Override
    public void createView(ViewGroup parent, View convertView, int position, LayoutInflater inflater) {
        convertView = inflater.inflate(R.layout.holder_onmedia_feeds_horoscope, parent, false);
        shareFbLayout = convertView.findViewById(R.id.layout_share_fb);
        detailLayout = convertView.findViewById(R.id.layout_view_detail);
        backgroundImage = (ImageView) convertView.findViewById(R.id.img_background_feed);
        titleView = (TextView) convertView.findViewById(R.id.title_horoscope);
        descView = (TextView) convertView.findViewById(R.id.desc_horo);
        likeCountView = (TextView) convertView.findViewById(R.id.tvw_number_like);
        likeButton2 = (ImageView) convertView.findViewById(R.id.img_like_feed);
        shareButton2 = (ImageView) convertView.findViewById(R.id.img_share_feed);
        commentButton2 = (ImageView) convertView.findViewById(R.id.img_comment_feed);
        commentCountView = (TextView) convertView.findViewById(R.id.tvw_comment);
        shareCountView = (TextView) convertView.findViewById(R.id.tvw_share);
        avatarView = (CircleImageView) convertView.findViewById(R.id.img_onmedia_avatar);
        avatarNameView = (TextView) convertView.findViewById(R.id.tvw_onmedia_avatar);
        userNameView = (TextView) convertView.findViewById(R.id.tvw_onmedia_user);
        timeView = (TextView) convertView.findViewById(R.id.tvw_onmedia_time);
        statusView = (TagTextView) convertView.findViewById(R.id.tvw_status);
        userCommentLayout2 = (LinearLayout) convertView.findViewById(R.id.layout_user_comment);
        userCommentView = (TagTextView) convertView.findViewById(R.id.tvw_user_comment);
        // The tag lets a reused convertView give back this holder without looking up its views
        // again.
        convertView.setTag(this);
        setView(convertView);
    }

    @Override
    public void bind(Object data) {
        // The cast throws ClassCastException for any object that is not a FeedModelOnMedia.
        feedModel3 = (FeedModelOnMedia) data;
        titleView.setText(feedModel3.getFeedContent().getItemName());
        descView.setText(feedModel3.getFeedContent().getDescription());
        app3.getAvatarManager().displayFeedImage(backgroundImage, feedModel3.getFeedContent().getImageUrl());
        // The order matters: the counters and the three button listeners come first, then the
        // comment preview, then the two layout listeners.
        setStatusLongClick();
        setMoreOptionClick();
        bindComment();
        bindMediaContent();
        bindCounts();
        // Unlike the other handlers, this one passes the whole row view to onView, not the model.
        shareFbLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getListener() != null) {
                    getListener().onView(getView());
                }
            }
        });
        detailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getListener() != null) {
                    getListener().onFeed(feedModel3);
                }
            }
        });

    }

}
