/*
 * Shows one feed post with its comment thread and lets the user comment, like, share, reply to or
 * copy comments. onAttach caches the app-wide managers and the current account. onCreate finds the
 * feed locally from the fragment arguments or fetches it through loadFeed, and onCreateView builds
 * the list, its header rows and the first comment request through setupCommentList. Comment pages
 * flow from loadComments into onCommentsLoaded, and later pages are requested by the scroll
 * listener using the last comment's row id as a cursor. Like and share update the model and UI
 * first, then post to the server and revert their counts when the reply is not code 200; a failed
 * comment only shows a toast.
 */
package com.jalrolix.mocha.onmedia;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrolix.mocha.activity.OnMediaActivityNew;
import com.jalrolix.mocha.adapter.FeedActionAdapter;
import com.jalrolix.mocha.adapter.UserTokenAdapter;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.database.model.MenuItem;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.database.model.UserInfo;
import com.jalrolix.mocha.database.model.onmedia.FeedAction;
import com.jalrolix.mocha.database.model.onmedia.FeedContent;
import com.jalrolix.mocha.database.model.onmedia.FeedModelOnMedia;
import com.jalrolix.mocha.database.model.onmedia.RestAllFeedAction;
import com.jalrolix.mocha.database.model.onmedia.RestAllFeedsModel;
import com.jalrolix.mocha.database.model.onmedia.TagOnMedia;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.OnMediaActionHelper;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.ViewHelper;
import com.jalrolix.mocha.helper.VolleyRequestManager;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.listener.FeedCommentListener;
import com.jalrolix.mocha.listener.PauseListener;
import com.jalrolix.mocha.listener.UserActionListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.log.TextFormatUtils;
import com.jalrolix.mocha.manager.AvatarLoader;
import com.jalrolix.mocha.manager.ContactManager;
import com.jalrolix.mocha.manager.FeedManager;
import com.jalrolix.mocha.manager.MessageManager;
import com.jalrolix.mocha.manager.StrangerMusicManager;
import com.jalrolix.mocha.restful.OnMediaApi;
import com.jalrolix.mocha.ui.CircleImageView;
import com.jalrolix.mocha.ui.OnMediaShareDialog;
import com.jalrolix.mocha.ui.TagTextView;
import com.jalrolix.mocha.ui.tokenautocomplete.TagsCompletionView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment hosted by OnMediaActivityNew, which onAttach requires. It is passed as its own callback
 * for comment rows, tag clicks, dialog menus and ListenerManager data-load events, so those
 * components call back into the methods at the end of this class.
 */
@TargetApi(11)
public class OnMediaCommentFragment extends Fragment implements TagOnMedia.OnClickTag, ClickHandler.ClickCallback,
        PauseListener, UserActionListener {

    private static final String TAG = "a";
    private View rootView;
    /**
     * closeButton's click toggles the like on the feed. updateLikeCount and bindFeedContent swap
     * its background between the pressed and plain like icons.
     */
    private ImageView closeButton, likeButton, moreOptionView_placeholder;
    /**
     * titleView shows the like summary built by updateLikeSummary, and tapping it opens the like
     * list. emptyCommentView lives inside noCommentView and is shown when the thread has nothing
     * to show.
     */
    private TextView titleView, timeView, userNameView, avatarTextView, userCommentTextView,
            mediaTitleView, siteView, likeCountView, commentCountView, shareCountView, emptyCommentView,
            userCommentInFeed;
    private ProgressBar progressBar;
    /**
     * noCommentView and footerView are inflated once and attached to the list as a header row and
     * a footer row. feedView is the feed card that setupHeader inflates for the current item type.
     */
    private View noCommentView, footerView, sendButton, feedView, fakeDivider, commentDivider,
            feedLayout;
    private OnMediaApi restClient;
    private OnMediaActivityNew host;
    private TagTextView moreOptionView;
    private CircleImageView avatarView;
    private ImageView mediaImageView, likeImageView, shareImageView;
    private Handler handler;
    private ApplicationController app;
    private Resources resources;
    private FeedActionAdapter commentAdapter;
    /**
     * True while a comment page request is pending. Set by the scroll listener and loadComments,
     * and cleared by both response callbacks and by the offline path, so a failed attempt can be
     * retried.
     */
    private boolean loadingMore = false;
    /**
     * feedUrl keys the comment requests; it comes from the arguments and is overwritten in
     * onFeedsLoaded. rowId drives findFeedByRowId, loadFeed and resetNotify, and a non-empty
     * actionType makes onCreate reset the notification count.
     */
    private String feedUrl, rowId, actionType;
    /**
     * Backing list for commentAdapter. A first page replaces it, later pages are appended, and
     * locally sent comments are inserted at index 0. getLastRowId reads its last element as the
     * paging cursor.
     */
    private ArrayList<FeedAction> actions = new ArrayList<FeedAction>();
    /**
     * Set when a page comes back empty and cleared when a page has data; while set, the scroll
     * listener stops requesting pages.
     */
    private boolean noMoreFeed = false;
    private ContactManager contactManager;
    private AvatarLoader imageLoader;
    private FeedCommentListener feedListener;
    private ReengAccount currentUser;
    private RelativeLayout loadMoreLayout;
    private OnMediaActionHelper userInfoHelper;
    private StrangerMusicManager mediaManager;
    private String myMsisdn;
    private String myName;
    private ListView commentListView;
    private FeedManager dataManager;
    private RelativeLayout userStatusLayout, shareLikeCommentLayout;
    private SharedPreferences preferences;
    /**
     * showPreview decides whether the feed card is a list header, which shifts the scroll targets
     * to position 1. loadingFeed is true while loadFeed is waiting, and both loadComments and the
     * scroll listener do nothing during that time.
     */
    private boolean showPreview = false, loadingFeed = false;
    /**
     * feed is the model on screen. originalFeed is the entry with the same URL in the feed
     * manager's main list, and like, share and comment counts are written to both so the two
     * copies agree.
     */
    private FeedModelOnMedia feed, originalFeed;
    /**
     * JSON of the tags in the last sent comment, built by dataManager.tagsToJson and sent with the
     * comment.
     */
    private String commentStatus = "";
    private LinearLayout userInfoLayout;
    /**
     * String resource ids passed as category and action to every trackEventByIds call; assigned in
     * onCreate.
     */
    private int gaCategory, gaAction;

    private UserTokenAdapter mentionAdapter;
    private TagsCompletionView commentInput;
    /**
     * Gate for OnClickUser. A click while it is true opens the profile and sets it false, the next
     * click only sets it back to true, and onResume forces it true.
     */
    private boolean enableClickTag = true;
    /**
     * Liker names shown in the summary. The first comment page replaces this list, and likeFeed
     * keeps at most two entries because updateLikeSummary reads no more than indices 0 and 1.
     */
    private ArrayList<UserInfo> likeUsers = new ArrayList<UserInfo>();
    /**
     * Set in onSaveInstanceState and cleared in onResume; onStop calls showNotify only while it is
     * false.
     */
    private boolean stateSaved = false;
    /**
     * Blocks opening the like list again after one open, until onResume sets it back to true.
     */
    private boolean canShowLikeList = true;
    /**
     * Set when onCreate finds no feed before app data is ready, so addNewContact performs the
     * fetch later.
     */
    private boolean needLoadFromServer = false;
    private LayoutInflater inflater;
    /**
     * Chooses where onCreate looks for the feed when there is no preview: 2 uses getLastFeed, 1
     * uses findTempFeedByUrl, and any other value uses findFeedByUrl. With value 1,
     * addLocalComment also routes the count change through addCommentToList.
     */
    private int feedType;

    /**
     * Android recreates fragments through this public no-argument constructor, so all inputs
     * travel in the arguments bundle set by the factories below.
     */
    public OnMediaCommentFragment() {
        noMoreFeed = false;
    }

    /**
     * Sets only "data", so onCreate reads showPreview false, a null rowId and feedType 0, and
     * therefore looks the feed up by URL in the main list.
     */
    public static OnMediaCommentFragment newInstance(String url) {
        OnMediaCommentFragment fragment = new OnMediaCommentFragment();
        Bundle args = new Bundle();
        args.putString("data", url);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The bundle keys written here must match the keys onCreate reads. A non-empty actionType
     * makes onCreate reset the notification count for rowId.
     */
    public static OnMediaCommentFragment newInstanceWithPreview(String url, boolean showPreview, String rowId,
                                                                int feedType, String actionType) {
        OnMediaCommentFragment fragment = new OnMediaCommentFragment();
        Bundle args = new Bundle();
        args.putString("data", url);
        args.putBoolean("show_preview", showPreview);
        args.putString("row_id", rowId);
        args.putInt("feed_type", feedType);
        args.putString("action_type", actionType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Finds the views and wires their clicks. It needs app and currentUser from onAttach and the
     * inflater field that onCreateView sets first, because setupHeader inflates with that field.
     * If onCreate already found the feed, the header rows are added here; otherwise onFeedsLoaded
     * adds them after the fetch.
     */
    private void initViews(LayoutInflater inflater) {
        commentListView = (ListView) rootView.findViewById(R.id.list_comment_onmedia);

        commentInput = (TagsCompletionView) rootView.findViewById(R.id.person_chat_detail_input_text);
        // Suggests Mocha contacts from the contact manager while typing, so users can be tagged in
        // the comment.
        mentionAdapter = new UserTokenAdapter(app,
                app.getContactManager().getMochaList(), commentInput);
        commentInput.setAdapter(mentionAdapter);
        sendButton = rootView.findViewById(R.id.person_chat_detail_send_reeng_text);
        titleView = (TextView) rootView.findViewById(R.id.ab_title);
        closeButton = (ImageView) rootView.findViewById(R.id.ab_close);
        likeButton = (ImageView) rootView.findViewById(R.id.ab_list_like);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_comment);
        progressBar.setVisibility(View.GONE);
        commentInput.setHint(R.string.onmedia_hint_enter_comment);
        // Inflated with a null root, so the attach flag has no effect and the view stays free to
        // be added to the list as a header.
        noCommentView = inflater.inflate(R.layout.view_no_comment, null, true);
        emptyCommentView = (TextView) noCommentView.findViewById(R.id.layout_no_comment);
        emptyCommentView.setVisibility(View.GONE);
        footerView = inflater.inflate(R.layout.item_onmedia_loading_footer, null, true);
        loadMoreLayout = (RelativeLayout) footerView.findViewById(R.id.load_more_layout);
        //Avatar
        TextView tvAvatar = (TextView) rootView.findViewById(R.id.tvw_onmedia_avatar);
        CircleImageView imgAvatar = (CircleImageView) rootView.findViewById(R.id.img_onmedia_avatar);
        // Shows the current user's avatar next to the comment input.
        app.getAvatarManager().displayAvatar(imgAvatar, tvAvatar, tvAvatar, currentUser, null);

        // The click is tracked even when sendComment returns early because of empty text or no
        // network.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
                host.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_comment);
            }
        });
        // Despite the field name, this button likes or unlikes the feed; it does nothing until a
        // feed exists.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (feed != null)
                    likeFeed(feed);
                host.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_like);
            }
        });
        // The like-list button and the summary title both go through showLikeList, which applies
        // its own guards.
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLikeList();
            }
        });
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLikeList();
            }
        });
        // Header rows go in before the footer and before setupCommentList sets the adapter.
        // setupHeader returns at once while feed is still null.
        setupHeader();
        commentListView.addFooterView(footerView);
        commentListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The position counts header rows. With showPreview there are two (feed card, then
                // noCommentView), so position 2 maps to index 0; without the preview position 1
                // maps to index 0.
                int index = position - commentListView.getHeaderViewsCount();
                // header and footer rows have no comment behind them
                if (index < 0 || index >= actions.size()) {
                    return false;
                }
                FeedAction item = actions.get(index);
                if (item != null) {
                    showCommentMenu(item);
                }
                // Returning true consumes the long press, so no normal item click follows it.
                return true;
            }
        });
    }

    /**
     * Looks up the card's views in the inflated layout and adapts the list-style card for this
     * screen: it shows the comment divider and hides the fake divider, the inline user comment and
     * the share/like/comment bar. setupHeader passes feedView itself, so view and feedView are the
     * same object here.
     */
    private void initFeedViews(View view) {
        likeCountView = (TextView) view.findViewById(R.id.tvw_number_like);
        likeImageView = (ImageView) view.findViewById(R.id.img_like_feed);
        shareImageView = (ImageView) view.findViewById(R.id.img_share_feed);
        commentCountView = (TextView) view.findViewById(R.id.tvw_comment);
        shareCountView = (TextView) view.findViewById(R.id.tvw_share);
        mediaImageView = (ImageView) view.findViewById(R.id.img_media_item);
        mediaTitleView = (TextView) view.findViewById(R.id.tvw_media_item_title);
        siteView = (TextView) view.findViewById(R.id.tvw_site);
        // Stored in the field declared near onResume. bindFeedContent uses it as one more tap
        // target for opening the item.
        feedContentView = view.findViewById(R.id.feed_content);

        avatarView = (CircleImageView) view.findViewById(R.id.img_onmedia_avatar);
        avatarTextView = (TextView) view.findViewById(R.id.tvw_onmedia_avatar);
        userNameView = (TextView) view.findViewById(R.id.tvw_onmedia_user);
        timeView = (TextView) view.findViewById(R.id.tvw_onmedia_time);
        moreOptionView = (TagTextView) view.findViewById(R.id.tvw_status);
        moreOptionView_placeholder = (ImageView) view.findViewById(R.id.img_more_option);
        // The more-options icon has no use on this screen.
        moreOptionView_placeholder.setVisibility(View.GONE);

        userCommentTextView = (TextView) view.findViewById(R.id.tvw_user_comment);
        userStatusLayout = (RelativeLayout) view.findViewById(R.id.layout_user_status);
        userInfoLayout = (LinearLayout) view.findViewById(R.id.layout_user_info);

        commentDivider = feedView.findViewById(R.id.layout_divider_comment);
        fakeDivider = feedView.findViewById(R.id.layout_fake_divider);
        feedLayout = feedView.findViewById(R.id.layout_feed);
        userCommentInFeed = (TextView) feedView.findViewById(R.id.tvw_user_comment);
        shareLikeCommentLayout = (RelativeLayout) feedView.findViewById(R.id.item_share_like_com);

        // The fixed white background and hidden rows apply only to this detail copy of the card.
        commentDivider.setVisibility(View.VISIBLE);
        fakeDivider.setVisibility(View.GONE);
        feedLayout.setBackgroundResource(R.color.white);
        userCommentInFeed.setVisibility(View.GONE);
        shareLikeCommentLayout.setVisibility(View.GONE);

        // Fills the card right away, since setupHeader only reaches this method when feed is set.
        bindFeedContent();
    }

    /**
     * Adds rtl (+1 when sharing, -1 when undoing a share) to the share count of entry and
     * originalFeed and updates the share icon and number. Example: 4 shares and rtl 1 give 5 with
     * isShare 1, and a rollback with rtl -1 gives 4 with isShare 0. It returns without changes
     * when the card is not shown.
     */
    private void updateShareCount(FeedModelOnMedia entry, int rtl) {
        if (!showPreview) return;

        //update share count

        long countShare = entry.getFeedContent().getCountShare();
        // The same total goes to originalFeed so the copy in the main list keeps the same number.
        countShare += rtl;
        entry.getFeedContent().setCountShare(countShare);
        FeedModelOnMedia model = originalFeed;
        if (model != null) {
            model.getFeedContent().setCountShare(countShare);
        }

        // Only +1 marks the feed as shared; any other rtl clears the flag.
        if (rtl == 1) {
            entry.setIsShare(1);
        } else {
            entry.setIsShare(0);
        }

        // The icon follows feed's flag, which is the same object as entry when called from
        // shareFeed with the displayed feed.
        if (feed.getIsShare() == 1) {
            shareImageView.setBackgroundResource(R.drawable.ic_onmedia_share_press);
        } else {
            shareImageView.setBackgroundResource(R.drawable.ic_onmedia_share);
        }
        shareCountView.setText(String.valueOf(countShare));
    }

    /**
     * Sets the like flag and icons and moves the count by one in the given direction on entry and
     * originalFeed. likeFeed calls it with the new state before the request and with the old state
     * to roll back. Example: 3 likes, not liked; liking gives 4, and a rollback with false gives 3
     * again.
     */
    private void updateLikeCount(FeedModelOnMedia entry, boolean like) {
        if (like) {
            entry.setIsLike(1);
            likeImageView.setBackgroundResource(R.drawable.ic_onmedia_like_press);
            closeButton.setBackgroundResource(R.drawable.ic_onmedia_like_press);
        } else {
            entry.setIsLike(0);
            likeImageView.setBackgroundResource(R.drawable.ic_onmedia_like);
            closeButton.setBackgroundResource(R.drawable.ic_onmedia_like);
        }

        //update like count
        long countLike = entry.getFeedContent().getCountLike();

        // The count moves by exactly one each call, so an apply and a rollback cancel out.
        if (like)
            countLike++;
        else
            countLike--;

        entry.getFeedContent().setCountLike(countLike);

        // originalFeed can be null when the feed was not found in the main list; then only entry
        // changes.
        FeedModelOnMedia model = originalFeed;

        if (model != null) {
            model.getFeedContent().setCountLike(countLike);
        }

    }

    /**
     * Requests one page of comments: an empty lastId asks for the first page, otherwise lastId is
     * the row id of the oldest comment already shown. The first page also carries the users who
     * liked the feed, which feeds updateLikeSummary.
     */
    private void loadComments(String feedUrl, final String lastId) {
        // No request while the feed itself is still being fetched; onFeedsLoaded starts the first
        // page once it arrives.
        if (loadingFeed) return;
        FeedModelOnMedia entry = feed;
        // A feed with 0 comments and 0 likes has nothing to fetch, so no request is made.
        // bindFeedContent shows the empty view for that case instead.
        if (entry == null || (entry != null && entry.getFeedContent().getCountComment() == 0
                && entry.getFeedContent().getCountLike() == 0)) {
            return;
        } else {
            // The fragment may be detached, in which case there is no context for the network
            // check or toasts.
            if (host == null)
                return;
            // Offline: clears loadingMore and hides the spinners, so a later scroll can try again.
            if (!NetworkHelper.isConnectInternet(host)) {
                loadingMore = false;
                host.showToast(R.string.no_connectivity_check_again);
                progressBar.setVisibility(View.GONE);
                loadMoreLayout.setVisibility(View.GONE);
                return;
            }
            // Set before the request so the scroll listener does not fire a second one while this
            // one is pending.
            loadingMore = true;
            loadMoreLayout.setVisibility(View.VISIBLE);
            // Results come back on the response listener below; a non-200 code clears loadingMore
            // and the progress bar but changes nothing else.
            restClient.getListComment(feedUrl, lastId, new Response.Listener<RestAllFeedAction>() {
                @Override
                public void onResponse(RestAllFeedAction response) {
                    loadingMore = false;
                    progressBar.setVisibility(View.GONE);
                    AppLogger.info(TAG, "list cmt code: " + response.getCode());
                    if (response.getCode() == 200) {
                        // Stores the local minus server clock offset for TimeHelper.formatTime.
                        // Example: local time 1000500 and server time 1000000 give a delta of 500.
                        dataManager.setDeltaTime(System.currentTimeMillis() - response.getCurrentTimeServer());
                        // Must run before the first-page block, which depends on the list having
                        // been replaced.
                        onCommentsLoaded(response.getData(), lastId);
                        // Only a first page replaces likeUsers and decides whether the empty view
                        // shows; later pages just hide it.
                        if (TextUtils.isEmpty(lastId)) {
                            likeUsers = response.getUserLikesInComment();
                            updateLikeSummary();

                            // An empty first page means the feed has likes but no comments, so the
                            // empty view is shown.
                            if (response.getData() == null || response.getData().isEmpty()) {
                                emptyCommentView.setVisibility(View.VISIBLE);
                            } else {
                                emptyCommentView.setVisibility(View.GONE);
                            }
                        } else {
                            emptyCommentView.setVisibility(View.GONE);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Clears the paging flag and hides both spinners, so scrolling to the end
                    // again retries the page.
                    loadingMore = false;
                    progressBar.setVisibility(View.GONE);
                    loadMoreLayout.setVisibility(View.GONE);
                    AppLogger.error(TAG, "error: " + error.toString());
                }
            });
        }
    }

    /**
     * Shows the user's comment at once, before the server confirms it. The count is read once and
     * the new value count + 1 goes to the card, the models or the temporary feed list, depending
     * on feedType.
     */
    private void addLocalComment(String text, ArrayList<TagOnMedia> listTag) {
        String number = app.getAccountManager().getJidNumber();
        // The jid number identifies the author, and the current time fills both time fields until
        // the server's copy is loaded.
        FeedAction action = new FeedAction(number, text, System.currentTimeMillis(), System.currentTimeMillis());
        if (!listTag.isEmpty())
            action.setListTag(listTag);
        // Index 0 puts the newest comment first, matching the list's order. It leaves
        // getLastRowId's cursor at the end unchanged.
        actions.add(0, action);
        long count = feed.getFeedContent().getCountComment();
        // For feedType 1 the count change goes through addCommentToList, which bumps the temporary
        // feeds and adds a comment entry there; otherwise feed and originalFeed are bumped
        // directly.
        if (feedType == 1) {
            addCommentToList(text);
        } else {
            // Example: a count of 7 becomes 8 on both copies.
            if (originalFeed != null)
                originalFeed.getFeedContent().setCountComment(count + 1);
            feed.getFeedContent().setCountComment(count + 1);
        }
        commentAdapter.notifyDataSetChanged();
        // Posted so the scroll runs after the list has processed the data change.
        commentListView.post(new Runnable() {
            @Override
            public void run() {
                if (DeviceUtils.hasHoneycomb()) {
                    // With the preview, position 1 is the noCommentView header right under the
                    // card, so the newest comment comes into view below the card; without it,
                    // position 0 is that header.
                    if (showPreview) {
                        commentListView.smoothScrollToPositionFromTop(1, 0);
                    } else {
                        commentListView.smoothScrollToPositionFromTop(0, 0);
                    }
                } else {
                    if (showPreview) {
                        commentListView.smoothScrollToPosition(1, 0);
                    } else {
                        commentListView.smoothScrollToPosition(0, 0);
                    }
                }
            }
        });
        // Uses the count read before any change, so the label shows count + 1 in both feedType
        // branches.
        commentCountView.setText(String.valueOf(count + 1));
    }

    /**
     * Handles the feed fetched by loadFeed: takes the first entry, links originalFeed, adds the
     * header rows, sets the adapter and starts the first comment page. An empty, null or
     * null-first result leaves the screen as it is.
     */
    private void onFeedsLoaded(ArrayList<FeedModelOnMedia> mData) {
        if (mData == null || mData.isEmpty()) {
            AppLogger.info(TAG, "ko tim thay @@");
            return;
        }

        // Replaces the tag markers in each feed's text with names before display.
        mData = dataManager.resolveAllTagNames(mData);

        // Only the first entry is used; the rest of the result is ignored.
        if (mData.get(0) != null) {
            feed = mData.get(0);
            //set corresponding feed so we can update displays and like
            originalFeed = dataManager.findFeedByUrl(feed.getFeedContent().getUrl());
        } else {
            return;
        }

        // Adds the card and noCommentView as header rows now that a feed exists; initViews skipped
        // this while feed was null.
        setupHeader();
        // setupCommentList set no adapter while the feed was missing, so the list gets it here.
        commentListView.setAdapter(commentAdapter);

        // Fills the card again, including the like icon state and the empty-view decision.
        bindFeedContent();
        feedUrl = feed.getFeedContent().getUrl();
        // The comment request needs a URL taken from the fetched feed, since the arguments may not
        // have supplied one.
        loadComments(feedUrl, "");

    }

    /**
     * Applies a page of comments: an empty page stops paging, a first page (empty lastId) replaces
     * the list and a later page is appended.
     */
    private void onCommentsLoaded(ArrayList<FeedAction> mData, String lastId) {
        loadMoreLayout.setVisibility(View.GONE);
        // An empty page sets noMoreFeed, which stops the scroll listener from asking for more.
        if (mData == null || mData.isEmpty()) {
            AppLogger.info(TAG, "nomore feed");
            noMoreFeed = true;
        } else {
            noMoreFeed = false;
            mData = dataManager.resolveTagNames(mData);
            // A first page replaces the list object, so the adapter must be given the new list
            // through setItems.
            if (TextUtils.isEmpty(lastId)) {
                // From here on actions is the list object that arrived in the response, and local
                // comments and later pages are added to it.
                actions = mData;
                commentAdapter.setItems(actions);
                commentAdapter.notifyDataSetChanged();
                // With the preview card, the list scrolls to position 1 after a one-second delay
                // so the comments show under the card.
                if (showPreview) {
                    commentListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (DeviceUtils.hasHoneycomb()) {
                                commentListView.smoothScrollToPositionFromTop(1, 0);
                            } else {
                                commentListView.smoothScrollToPosition(1);
                            }
                        }
                    }, 1000);
                }
            } else {
                // Appending keeps the oldest comment last, which is where getLastRowId reads the
                // cursor for the next page.
                actions.addAll(mData);
                commentAdapter.setItems(actions);
                commentAdapter.notifyDataSetChanged();
            }
            AppLogger.info(TAG, "load data done: " + actions.size());
        }
    }

    /**
     * Picks a liker's name for the summary: the "you" string for the current user, then the local
     * contact name, then the server-sent name, then the formatted number.
     */
    private String getDisplayName(UserInfo userInfo) {
        // Compares the liker's number with the current account's phone number.
        if (currentUser != null && userInfo.getMsisdn().equals(currentUser.getPhoneNumber())) {
            return resources.getString(R.string.you);
        }
        String name;
        // A saved contact's name takes precedence over the name sent by the server.
        ContactModel friend = contactManager.getPhoneNumberByKey(userInfo.getMsisdn());
        if (friend != null) {
            name = friend.getName();
        } else if (!TextUtils.isEmpty(userInfo.getName())) {
            name = userInfo.getName();
        } else {
            name = TextFormatUtils.formatMsisdn(userInfo.getMsisdn());
        }
        return name;
    }

    /**
     * Asks the server to reset the notification count for rowId. The reply is only logged and
     * nothing on screen depends on it.
     */
    private void reduceTotalNotify() {
        restClient.resetNotify(rowId, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppLogger.info(TAG, "reduceTotalNotify response: " + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLogger.info(TAG, "err: " + error.toString());
            }
        });
    }

    /**
     * Builds the long-press menu for a comment: copy is always offered, and Reply only for another
     * user's comment whose author is a Mocha user. The request codes 227 and 228 come back in
     * onItemClick2.
     */
    private void showCommentMenu(FeedAction item) {
        ArrayList<MenuItem> menuList = new ArrayList<MenuItem>();
        MenuItem copy = new MenuItem(host, resources.getString(R.string.onmedia_copy_text), -1, item, 227);
        menuList.add(copy);
        // The user's own comments and comments from non-Mocha users get no Reply item.
        if (item.getUserInfo() != null && !item.getUserInfo().getMsisdn().equals(myMsisdn)
                && item.getUserInfo().isUserMocha()) {
            MenuItem mention = new MenuItem(host, "Reply", -1, item, 228);
            menuList.add(mention);
        }

        // The dialog calls back into this fragment, which is passed as the listener.
        if (!menuList.isEmpty()) {
            DialogHelper.getInstance(host).showContextMenu(getFragmentManager(), null, menuList, this);
        }
    }

    /**
     * Fetches the feed detail by row id when it was not found locally. loadingFeed blocks comment
     * loading until the reply arrives, and a 200 reply goes to onFeedsLoaded.
     */
    private void loadFeed(String feedRowId) {
        // Set before the request so loadComments and the scroll listener stay idle while it is
        // pending.
        loadingFeed = true;
        restClient.getDetailNotify(new Response.Listener<RestAllFeedsModel>() {
            @Override
            public void onResponse(RestAllFeedsModel response) {
                loadingFeed = false;
                AppLogger.info(TAG, "get feed success: code " + response.getCode());
                // A reply with another code only clears loadingFeed, which leaves the screen
                // without a feed.
                if (response.getCode() == 200) {
                    onFeedsLoaded(response.getData());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Clears the flag so comment loading is not blocked forever after a failed fetch.
                loadingFeed = false;
                AppLogger.error(TAG, "error: " + error);
            }
        }, feedRowId);
    }

    /**
     * Inflates the feed card for the item type and adds the header rows. With showPreview the card
     * is position 0 and noCommentView position 1; otherwise noCommentView is position 0. The
     * scroll targets and the long-press index math rely on these positions.
     */
    private void setupHeader() {
        if (feed == null) return;
        FeedContent entry = feed.getFeedContent();
        if (entry == null) return;

        String itemType = entry.getItemType();
        // "song", "album" and "video" get their own layouts; an empty type or any other type uses
        // the news layout.
        if (!TextUtils.isEmpty(itemType)) {
            if (itemType.equals("song")) {
                feedView = inflater.inflate(R.layout.holder_onmedia_feeds_song, null, true);
            } else if (itemType.equals("album")) {
                feedView = inflater.inflate(R.layout.holder_onmedia_feeds_album, null, true);
            } else if (itemType.equals("video")) {
                feedView = inflater.inflate(R.layout.holder_onmedia_feeds_video, null, true);
            } else {
                feedView = inflater.inflate(R.layout.holder_onmedia_feeds_news, null, true);
            }
        } else {
            feedView = inflater.inflate(R.layout.holder_onmedia_feeds_news, null, true);
        }
        initFeedViews(feedView);
        // The card is a list row only in preview mode, although its views are still bound in both
        // cases.
        if (showPreview) {
            commentListView.addHeaderView(feedView);
        }
        // noCommentView is always a header, so the empty message sits above the comments.
        commentListView.addHeaderView(noCommentView);
    }

    /**
     * Starts a reply: clears the input and inserts the comment's author as a mention token. It
     * runs on the UI thread because it changes the input view.
     */
    private void mentionUser(final FeedAction action) {
        // Posting to the UI thread lets the menu callback run this safely from any thread.
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserInfo user = action.getUserInfo();
                ContactModel friend = contactManager.getPhoneNumberByKey(user.getMsisdn());
                // A commenter who is not a saved contact gets a temporary ContactModel built from
                // the server's number and name, so the token still has a display name.
                if (friend == null) {
                    friend = new ContactModel();
                    friend.setMsisdn(user.getMsisdn());
                    friend.setName(user.getName());
                    friend.setNickName(user.getName());
                    friend.setNameUnicode(user.getName());
                }
                // Clearing first leaves the mention as the only content of the new comment.
                commentInput.clearText();
                commentInput.setSelectedObject(friend);
                commentInput.addObject(friend);
            }
        });
    }

    /**
     * Compares the number with myMsisdn, which onAttach captured from the current account.
     */
    private boolean isOwnMsisdn(String msisdn) {
        AppLogger.info(TAG, "msisdn: " + msisdn);
        return myMsisdn.equals(msisdn);
    }

    /**
     * Builds the poster line: the formatted name followed by the like or comment phrase for the
     * feed's action type, or the name alone for other types. Callers pass the result through
     * Html.fromHtml.
     */
    private String buildActionText(String displayName) {
        String contactName = ClipboardHelper.formatUserName(displayName);
        String action = "";
        // LIKE and COMMENT are constants of the feed's action type enum.
        switch (feed.getActionType()) {
            case LIKE:
                action = contactName + " " + resources.getString(R.string.connections_cung_thich);
                break;
            case COMMENT:
                action = contactName + " " + resources.getString(R.string.connections_feed_comment);
                break;
            default:
                action = contactName;
                break;
        }

        return action;
    }

    /**
     * Fills the feed card from feed: image, title, site, time, like icon, item click targets and
     * the poster's header. It ends by setting the avatar and name click listeners, which replace
     * the empty listeners that bindPosterInfo installs.
     */
    private void bindFeedContent() {
        if (feed != null) {
            FeedContent entry = feed.getFeedContent();
            String imageUrl = entry.getImageUrl();
            String itemType = entry.getItemType();
            String itemName = entry.getItemName();
            String site = entry.getSite();

            // The card's views exist only after initFeedViews has run.
            if (mediaImageView != null) {
                AppLogger.warn(TAG, "url: " + imageUrl);
                // With no image URL, a news item hides the image and keeps the title to 1 line,
                // while other types keep the image view with 2 lines.
                if (TextUtils.isEmpty(imageUrl)) {
                    if (itemType.equals("news")) {
                        mediaTitleView.setMaxLines(1);
                        mediaImageView.setVisibility(View.GONE);
                    } else {
                        mediaTitleView.setMaxLines(2);
                        mediaImageView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // With an image, news titles get 3 lines and other types 2, and the image is
                    // loaded from the URL.
                    mediaImageView.setVisibility(View.VISIBLE);
                    if (itemType.equals("news")) {
                        mediaTitleView.setMaxLines(3);
                    } else {
                        mediaTitleView.setMaxLines(2);
                    }
                    app.getAvatarManager().displayFeedImage(mediaImageView, entry.getImageUrl());
                }

                // When the item has no name, the site name is used as the title.
                if (TextUtils.isEmpty(itemName)) {
                    itemName = site;
                }
                mediaTitleView.setText(itemName);
                siteView.setText(site);
                AppLogger.info(TAG, "timeSV: " + feed.getTimeServer() + " timeStamp: " + feed.getTimeStamp());
                // The delta from loadComments corrects the feed's timestamp for the local clock
                // offset.
                timeView.setText(TimeHelper.formatTime(app, feed.getTimeStamp(), dataManager.getDeltaTime()));
            }

            // A feed with 0 likes and 0 comments triggers no comment request in loadComments, so
            // the empty view is set here instead.
            if (feed.getFeedContent().getCountLike() == 0 && feed.getFeedContent().getCountComment() == 0) {
                emptyCommentView.setVisibility(View.VISIBLE);
            } else {
                emptyCommentView.setVisibility(View.GONE);
            }
        } else {
            emptyCommentView.setVisibility(View.GONE);
        }

        // The footer spinner is hidden until a page request shows it.
        loadMoreLayout.setVisibility(View.GONE);

        // The top like button mirrors the feed's like flag.
        if (feed.getIsLike() == 1) {
            closeButton.setBackgroundResource(R.drawable.ic_onmedia_like_press);
        } else {
            closeButton.setBackgroundResource(R.drawable.ic_onmedia_like);
        }

        // The image, title, site and content area all open the item through onFeedItemClick, which
        // reads the feed field when the tap happens.
        mediaImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFeedItemClick(feed);
            }
        });

        mediaTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFeedItemClick(feed);
            }
        });

        siteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFeedItemClick(feed);
            }
        });

        feedContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFeedItemClick(feed);
            }
        });

        // Must run before the two listeners below, because it installs empty listeners on the same
        // views and those must be replaced.
        bindPosterInfo();

        // Opens the poster's profile when the feed has user info; the tap is tracked either way.
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (feed.getUserInfo() != null) {
                    UserInfo userInfo1 = feed.getUserInfo();
                    if (userInfo1 != null) {
                        userInfoHelper.openUserProfile(userInfo1);
                    }
                }
                host.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_avatar);
            }
        });
        userInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (feed.getUserInfo() != null) {
                    UserInfo userInfo1 = feed.getUserInfo();
                    if (userInfo1 != null) {
                        userInfoHelper.openUserProfile(userInfo1);
                    }
                }
                host.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_avatar);
            }
        });
    }

    /**
     * Starts playback after any confirmation. A video resets the stranger music session, stops
     * music and plays through the host if there is a media URL. Other types set the feed's media
     * as the current song, mark playback as coming from the feed, show the player and log the
     * listen.
     */
    private void playMedia(FeedModelOnMedia entry) {
        FeedContent item = entry.getFeedContent();
        // Both branches end the current session and stop music before anything new starts.
        if (item.getItemType().equals("video")) {
            mediaManager.resetSession();
            app.getConnectionManager().stopMusic();
            if (!TextUtils.isEmpty(item.getMediaUrl()) && feedListener != null) {
                feedListener.playVideo(entry);
            }
        } else {
            // The current song is set before the player opens, so the player shows this feed's
            // media.
            mediaManager.resetSession();
            app.getConnectionManager().stopMusic();
            app.getConnectionManager().setCurrentSong(item.getMediaMode());
            app.getConnectionManager().setPlayFromFeed(true);

            if (feedListener != null) {
                feedListener.showMusicPlayer(entry);
            }
            app.getSoundManager().logListenTogether(item.getMediaMode());
        }
    }

    /**
     * Opens the like list for feedUrl, or shows a toast asking for the first like when the count
     * is 0.
     */
    private void showLikeList() {
        if (feed == null) return;
        // Stays false after one open until onResume, which blocks repeated taps from opening the
        // list twice.
        if (!canShowLikeList) return;
        // The check uses the feed's count, not likeUsers, so a feed with likes but no loaded names
        // still opens the list.
        if (feed.getFeedContent().getCountLike() != 0) {
            host.openLikeList(feedUrl);
            canShowLikeList = false;
        } else {
            host.showToast(R.string.onmedia_fisrt_like);
        }
        host.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_list_like);
    }

    /**
     * Handles taps on song, album and video cards. If the music session has no partner the media
     * plays right away; otherwise confirmPlayMedia asks first.
     */
    private void onFeedClick(FeedModelOnMedia entry) {
        FeedContent item = entry.getFeedContent();
        // A video with no media URL opens its link instead of playing.
        if (item.getItemType().equals("video")) {
            if (TextUtils.isEmpty(item.getMediaUrl())) {
                if (feedListener != null) {
                    feedListener.onOpenFeedLink(entry);
                }
                return;
            }
            // isInSession decides between playing at once and asking for confirmation.
            if (!mediaManager.isInSession()) {
                // Music that is playing is paused before the video starts.
                if (app.getConnectionManager().isPlaying()) {
                    app.getConnectionManager().pauseMusic();
                    if (!TextUtils.isEmpty(item.getMediaUrl()) && feedListener != null) {
                        feedListener.playVideo(entry);
                    }
                } else if (!TextUtils.isEmpty(item.getMediaUrl()) && feedListener != null) {
                    feedListener.playVideo(entry);
                }
            } else {
                confirmPlayMedia(entry);
            }
        } else {
            if (!mediaManager.isInSession()) {
                // Tapping the feed whose song is already playing only shows the player again and
                // does not restart playback. The match is by URL.
                if (app.getConnectionManager().isPlayingFeedSong() && dataManager.getCurrentFeed() != null) {
                    FeedContent p = dataManager.getCurrentFeed().getFeedContent();
                    if (item.getUrl().equals(p.getUrl())) {
                        if (feedListener != null) {
                            feedListener.showMusicPlayer(entry);
                        }
                        return;
                    }
                }
                // Any other song restarts playback with this feed's media.
                playStrangerMedia(entry);
            } else {
                // In a session the user confirms first, and playMedia runs from onItemClick2.
                confirmPlayMedia(entry);
            }
        }
    }

    private void addCommentToList(String text) {
        // Bumps the comment count on every temporary feed with this URL, then adds a comment entry
        // by the current user at the top of the temporary list. Inside the loop, feed is the loop
        // variable and hides the field; after the loop it again refers to the displayed feed.
        String url = feed.getFeedContent().getUrl();
        // increase on temp list
        for (FeedModelOnMedia feed : dataManager.getTempFeeds()) {
            if (feed.getFeedContent().getUrl().equals(url)) {
                long count = feed.getFeedContent().getCountComment();
                feed.getFeedContent().setCountComment(count + 1);
            }
        }

        // The new entry reuses the displayed feed's content and like flag, with the comment text
        // as its status.
        FeedModelOnMedia myFeed = new FeedModelOnMedia();
        myFeed.setFeedContent(feed.getFeedContent());
        myFeed.setIsLike(feed.getIsLike());
        // The comment text becomes the status shown for this entry.
        myFeed.setUserStatus(text);
        myFeed.setUserInfo(new UserInfo(currentUser.getPhoneNumber(), currentUser.getName()));
        myFeed.setTimeStamp(System.currentTimeMillis());
        myFeed.setTimeServer(System.currentTimeMillis());
        myFeed.setActionType(FeedModelOnMedia.ActionLogApp.COMMENT);
        // Index 0 puts the new comment entry at the top of the temporary list.
        dataManager.getTempFeeds().add(0, myFeed);
    }

    /**
     * Fills the card's header from the feed's poster. User type 0 is resolved by phone number to
     * the current user, a saved contact or the server-sent details; any other user type shows the
     * server's name and avatar as they are. It then shows the status text with clickable tags when
     * any exist.
     */
    private void bindPosterInfo() {
        if (feed == null) return;
        UserInfo posterInfo = feed.getUserInfo();
        if (posterInfo != null) {
            // Avatar size in pixels from the dimension resource, used for both loading and
            // building URLs.
            int size = (int) resources.getDimension(R.dimen.avatar_small_size);
            // Only user type 0 is looked up by phone number.
            if (posterInfo.getUser_type() == 0) {
                String msisdn = posterInfo.getMsisdn();
                if (!TextUtils.isEmpty(msisdn)) {
                    // The current user is shown with the account name and avatar instead of a
                    // contact lookup.
                    if (isOwnMsisdn(msisdn)) {
                        userNameView.setText(Html.fromHtml(buildActionText(myName)));
                        imageLoader.displayAvatar(avatarView, avatarTextView, avatarTextView, currentUser, null);
                    } else {
                        // A saved contact's name and avatar are used when the number is in the
                        // contact book.
                        ContactModel friend = contactManager.getPhoneNumberByKey(msisdn);
                        if (friend != null) {
                            AppLogger.info(TAG, "avatar: " + posterInfo.getAvatar());
                            userNameView.setText(Html.fromHtml(buildActionText(friend.getName())));
                            imageLoader.displayAvatar(avatarView, avatarTextView, friend, size);
                        } else {
                            // Name falls back to the formatted number when the server sends none.
                            String name = posterInfo.getName();
                            if (TextUtils.isEmpty(name)) {
                                name = TextFormatUtils.formatMsisdn(msisdn);
                            }
                            userNameView.setText(Html.fromHtml(buildActionText(name)));

                            String avatarPath = posterInfo.getAvatar();
                            // A Mocha user's avatar URL is built from the avatar path, number and
                            // size; other users use the avatar path as it is.
                            if (posterInfo.isUserMocha()) {
                                avatarPath = imageLoader.buildAvatarUrl(avatarPath,
                                        posterInfo.getMsisdn(), size);
                            }
                            imageLoader.setAvatar(avatarView, avatarTextView,
                                    avatarPath, posterInfo.getMsisdn(), name, size);

                        }
                    }
                    // Empty listeners; bindFeedContent replaces them right after this method
                    // returns.
                    avatarView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });

                    userInfoLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                } else {
                    AppLogger.warn(TAG, "sao lai vao day dc @@ phoneNumber null");
                }
            } else {
                // Other user types have no number lookup and show the server's name and avatar
                // directly.
                userNameView.setText(Html.fromHtml(buildActionText(posterInfo.getName())));
                imageLoader.displayAvatar(avatarView, posterInfo.getAvatar(), size);
            }

            AppLogger.info(TAG, "status: " + feed.getUserStatus());
            // An empty status hides the status view completely.
            if (!TextUtils.isEmpty(feed.getUserStatus())) {
                moreOptionView.setVisibility(View.VISIBLE);
                String status = feed.getUserStatus();

                // With tags, the tagged names become clickable and call OnClickUser on this
                // fragment; the status hash is passed as the key for the text.
                if (feed.getListTag() != null && !feed.getListTag().isEmpty()) {
                    moreOptionView.setEmoticonWithTag(app, status, status.hashCode(), status, feed.getListTag(), this);
                } else {
                    moreOptionView.setEmoticon(app, status, status.hashCode(), status);
                }
            } else {
                moreOptionView.setVisibility(View.GONE);
            }
        } else {
            AppLogger.warn(TAG, "sao lai vao day dc @@ user null");
        }
    }

    /**
     * Plays the feed's song: stops music, resets the stranger session, sets the song, logs the
     * listen, marks playback as coming from the feed and shows the player.
     */
    private void playStrangerMedia(FeedModelOnMedia entry) {
        app.getConnectionManager().stopMusic();
        mediaManager.resetSession();
        FeedContent item = entry.getFeedContent();
        MediaModel mediaModel = item.getMediaMode();
        // The song must be current before the player opens, so the player shows it.
        app.getConnectionManager().setCurrentSong(mediaModel);
        app.getSoundManager().logListenTogether(mediaModel);

        AppLogger.info(TAG, "mediamode: mediaurl: " + mediaModel.getMedia_url() + " itemid: "
                + mediaModel.getId() + " url: " + mediaModel.getUrl());
        // Marks that playback started from the feed.
        app.getConnectionManager().setPlayFromFeed(true);

        if (feedListener != null) {
            feedListener.showMusicPlayer(entry);
        }
    }

    /**
     * Opens the feed's page through the host; nothing happens without a feed.
     */
    private void openNewsLink() {
        if (feed == null) return;
        host.openWebFeed(feed);
    }

    /**
     * Asks before replacing a shared music session. A known partner number shows that person's
     * name, a stranger room shows the generic stranger text, and with neither the media plays at
     * once. Confirming returns through onItemClick2 with code 135 and the entry.
     */
    private void confirmPlayMedia(final FeedModelOnMedia entry) {
        String msisdn = mediaManager.getFriendNumber();
        MessageManager messageManager = app.getMessageManager();
        // A non-empty partner number is checked before the stranger-room flag.
        if (!TextUtils.isEmpty(msisdn)) {
            String name = messageManager.getStrangerDisplayName(msisdn);
            DialogHelper.getInstance(host).showConfirmDialog(host.getSupportFragmentManager(), "",
                    String.format(resources.getString(R.string.warning_quit_music_and_play_onmedia), name),
                    resources.getString(R.string.ok),
                    resources.getString(R.string.cancel),
                    this, entry, 135);
        } else if (mediaManager.isStrangerRoom()) {
            // The same confirmation, using the stranger string in place of a name.
            DialogHelper.getInstance(host).showConfirmDialog(host.getSupportFragmentManager(), "",
                    String.format(resources.getString(R.string.warning_quit_music_and_play_onmedia),
                            resources.getString(R.string.stranger)),
                    resources.getString(R.string.ok),
                    resources.getString(R.string.cancel),
                    this, entry, 135);
        } else {
            // No shared session is active, so there is nothing to confirm.
            playMedia(entry);
        }
    }

    /**
     * Creates the comment adapter over the emptied actions list, installs the paging scroll
     * listener and requests the first page. Called once from onCreateView, after initViews has
     * added the header and footer rows.
     */
    private void setupCommentList() {
        // The list is cleared before the adapter takes it, so a recreated view starts with no
        // comments.
        actions.clear();
        commentAdapter = new FeedActionAdapter(host, actions, this, this);
        // Without a feed the adapter is set later by onFeedsLoaded.
        if (feed != null) {
            commentListView.setAdapter(commentAdapter);
        }

        // Paging is driven only by scrolling to the end of the list.
        commentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItem, int totalItems) {
                // scroll den cuoi roi thi load
                if (firstVisibleItem + visibleItem == totalItems && !loadingMore
                        && actions.size() >= 10 && !loadingFeed && !noMoreFeed) {
                    // Fires when the last row is visible: first 5 + visible 8 = total 13. Fewer
                    // than 10 loaded comments, a pending request, a pending feed fetch or
                    // noMoreFeed stop it.
                    AppLogger.info(TAG, "needToLoad");
                    // onScroll repeats while the list stays at the end, so the flag is set here
                    // before loadComments runs.
                    loadingMore = true;
                    loadMoreComments();
                }
            }
        });

        // Default title until the first page brings like data for updateLikeSummary.
        titleView.setText(resources.getString(R.string.onmedia_fisrt_like));
        // Returns without a request when the feed is missing or has no comments and no likes.
        loadComments(feedUrl, "");
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Opens the share dialog for the feed's content. After a share, the new feed is added at the
     * top of the main and temporary lists and at the end of the post list.
     */
    private void openShareDialog(FeedModelOnMedia entry) {
        DialogHelper.getInstance(app).showShareDialog(host, entry.getFeedContent(), "", entry.getStringRowId(), false, new OnMediaShareDialog.OnMediaShareListener() {
            @Override
            public void onShared(FeedModelOnMedia feed) {
                // Index 0 makes the shared post appear first in the main feed list.
                dataManager.getFeedList().add(0, feed);
                dataManager.getFeedListPost().add(feed);
                dataManager.getTempFeeds().add(0, feed);
                host.showToast(R.string.onmedia_share_success);
            }
        });
    }

    /**
     * Requests the next page after the oldest shown comment, or hides the footer when the end was
     * already reached.
     */
    private void loadMoreComments() {
        if (!noMoreFeed) {
            AppLogger.info(TAG, "loaddata onLoadMore " + getLastRowId());
            // The cursor is the row id of the last comment in the list.
            loadComments(feedUrl, getLastRowId());
        } else {
            AppLogger.info(TAG, "loaddata onLoadMore nomorefeed");
            loadMoreLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the like line from the feed's like count and up to two names in likeUsers. Example: 5
     * likes with A and B loaded gives A, B and 3 others like this. Each part goes through
     * ClipboardHelper.highlightName and the whole text through Html.fromHtml.
     */
    private void updateLikeSummary() {
        if (feed == null) return;
        long totalLikes = feed.getFeedContent().getCountLike();
        int actualSize = likeUsers.size();
        String text = "";

        // No likes shows the prompt for the first like.
        if (totalLikes == 0) {
            text = resources.getString(R.string.onmedia_fisrt_like);
        } else if (totalLikes == 1) {
            String str;
            // No liker names came back, so only the count is shown.
            if (actualSize == 0) {
                AppLogger.info(TAG, "1 person liked this");
                str = "1 " + resources.getString(R.string.onmedia_person);
            } else {
                AppLogger.info(TAG, "contact A liked this");
                UserInfo userInfo = likeUsers.get(0);
                if (userInfo != null) {
                    str = getDisplayName(userInfo);
                } else {
                    str = "1 " + resources.getString(R.string.onmedia_person);
                }
            }
            // Example: one like by a saved contact named A gives A like this, with A highlighted.
            text = new StringBuilder().append(ClipboardHelper.highlightName(str)).append(" ")
                    .append(resources.getString(R.string.onmedia_like_this)).toString();
        } else if (totalLikes == 2) {
            // Two likes with no names gives 2 people like this.
            if (actualSize == 0) {
                AppLogger.info(TAG, "2 people liked this");
                text = "2 " + resources.getString(R.string.onmedia_people);
                text = ClipboardHelper.highlightName(text) + " " + resources.getString(R.string.onmedia_like_this);
            } else if (actualSize == 1) {
                AppLogger.info(TAG, "contact A and 1 other liked this");
                String contactAName = "";
                String contactBName = "";
                UserInfo userInfo = likeUsers.get(0);
                if (userInfo != null) {
                    contactBName = getDisplayName(userInfo);
                    contactAName = "1 " + resources.getString(R.string.onmedia_other);
                    text = new StringBuilder().append(ClipboardHelper.highlightName(contactBName)).append(" ").append(resources.getString(R.string.text_and))
                            .append(" ").append(ClipboardHelper.highlightName(contactAName)).append(" ").append(resources.getString(R.string.onmedia_like_this)).toString();
                } else {
                    contactAName = "2 " + resources.getString(R.string.onmedia_others);
                    text = new StringBuilder().append(ClipboardHelper.highlightName(contactAName)).append(" ")
                            .append(resources.getString(R.string.onmedia_like_this)).toString();
                }
            } else {
                // Two likes and at least two names: both names when both are present, one name and
                // 1 other when one is null, or 2 people when both are null.
                String contactAName = "";
                String contactBName = "";
                UserInfo userInfo = likeUsers.get(0);
                UserInfo userInfo1 = likeUsers.get(1);

                // likeUsers[0] goes first in the sentence and likeUsers[1] second.
                if (userInfo != null && userInfo1 != null) {
                    AppLogger.info(TAG, "contact A and contact B liked this");
                    contactBName = getDisplayName(userInfo);
                    contactAName = getDisplayName(userInfo1);
                } else if (userInfo == null && userInfo1 != null) {
                    AppLogger.info(TAG, "contact B and 1 other liked this");
                    contactBName = getDisplayName(userInfo1);
                    contactAName = "1 " + resources.getString(R.string.onmedia_other);
                } else if (userInfo != null && userInfo1 == null) {
                    AppLogger.info(TAG, "contact A and 1 other liked this");
                    contactBName = getDisplayName(userInfo);
                    contactAName = "1 " + resources.getString(R.string.onmedia_other);
                } else {
                    AppLogger.info(TAG, "2 people liked this");
                    contactAName = "2 " + resources.getString(R.string.onmedia_people);
                }

                // A single named liker gets the name and count form; with no names only the count
                // remains.
                if (userInfo != null || userInfo1 != null) {
                    text = new StringBuilder().append(ClipboardHelper.highlightName(contactBName)).append(" ").append(resources.getString(R.string.text_and))
                            .append(" ").append(ClipboardHelper.highlightName(contactAName)).append(" ").append(resources.getString(R.string.onmedia_like_this)).toString();
                } else {
                    text = new StringBuilder().append(ClipboardHelper.highlightName(contactAName)).append(" ")
                            .append(resources.getString(R.string.onmedia_like_this)).toString();
                }
            }
        } else {
            // Three or more likes: with no names, for example 7 likes gives 7 people like this.
            if (actualSize == 0) {
                AppLogger.info(TAG, "3 people liked this");
                text = String.valueOf(totalLikes) + " " + resources.getString(R.string.onmedia_people);
                text = ClipboardHelper.highlightName(text) + " " + resources.getString(R.string.onmedia_like_this);
            } else if (actualSize == 1) {
                AppLogger.info(TAG, "contact A and 2 others liked this");
                String contactAName = "";
                String contactBName = "";
                UserInfo userInfo = likeUsers.get(0);
                if (userInfo != null) {
                    contactBName = getDisplayName(userInfo);
                    // The name counts as one of the likes, so the remainder is totalLikes minus 1.
                    contactAName = String.valueOf(totalLikes-1) + " " + resources.getString(R.string.onmedia_others);
                    text =  new StringBuilder().append(ClipboardHelper.highlightName(contactBName))
                            .append(" ").append(resources.getString(R.string.text_and))
                            .append(" ").append(ClipboardHelper.highlightName(contactAName))
                            .append(resources.getString(R.string.onmedia_like_this)).toString();
                } else {
                    contactAName = String.valueOf(totalLikes) + " " + resources.getString(R.string.onmedia_people);
                    text = new StringBuilder().append(ClipboardHelper.highlightName(contactAName)).append(" ")
                            .append(resources.getString(R.string.onmedia_like_this)).toString();
                }
            } else {
                // Two names: for example 5 likes with A and B gives A, B and 3 others. With one
                // null entry it becomes A and 4 others, and with both null 5 people.
                String contactAName = "";
                String contactBName = "";
                String contactYou = "";
                UserInfo userInfo = likeUsers.get(0);
                UserInfo userInfo1 = likeUsers.get(1);

                // Both names shown, so two likes are subtracted from the remainder.
                if (userInfo != null && userInfo1 != null) {
                    AppLogger.info(TAG, "contact A, contact B and 1 other liked this");
                    contactBName = getDisplayName(userInfo);
                    contactYou = getDisplayName(userInfo1);
                    // A remainder of exactly one uses the singular word, for example 3 likes with
                    // A and B gives A, B and 1 other.
                    if (totalLikes -2 == 1) {
                        contactAName = "1 " + resources.getString(R.string.onmedia_other);
                    } else {
                        contactAName = String.valueOf(totalLikes - 2) + " " + resources.getString(R.string.onmedia_others);
                    }
                } else if (userInfo == null && userInfo1 != null) {
                    AppLogger.info(TAG, "contact B and 2 other liked this");
                    contactBName = getDisplayName(userInfo1);
                    contactAName = String.valueOf(totalLikes-1) + " " + resources.getString(R.string.onmedia_others);
                    contactYou = "";
                } else if (userInfo != null && userInfo1 == null) {
                    AppLogger.info(TAG, "contact A and 2 other liked this");
                    contactBName = getDisplayName(userInfo);
                    contactAName = String.valueOf(totalLikes-1) + " " + resources.getString(R.string.onmedia_others);
                    contactYou = "";
                } else {
                    AppLogger.info(TAG, "3 people liked this");
                    contactAName = String.valueOf(totalLikes) + " " + resources.getString(R.string.onmedia_people);
                    contactYou = "";
                }

                // The three sentence forms: two names, one name, or only the count.
                if (userInfo != null && userInfo1 != null) {
                    text = new StringBuilder().append(ClipboardHelper.highlightName(contactBName))
                            .append(", ").append(ClipboardHelper.highlightName(contactYou))
                            .append(" ").append(resources.getString(R.string.text_and))
                            .append(" ").append(ClipboardHelper.highlightName(contactAName))
                            .append(" ").append(resources.getString(R.string.onmedia_like_this)).toString();
                } else if (userInfo != null || userInfo1 != null) {
                    text =  new StringBuilder().append(ClipboardHelper.highlightName(contactBName))
                            .append(" ").append(resources.getString(R.string.text_and))
                            .append(" ").append(ClipboardHelper.highlightName(contactAName))
                            .append(" ").append(resources.getString(R.string.onmedia_like_this)).toString();
                } else {
                    text = new StringBuilder().append(ClipboardHelper.highlightName(contactAName)).append(" ")
                            .append(resources.getString(R.string.onmedia_like_this)).toString();
                }
            }
        }

        // Html.fromHtml turns the highlight markup into styled text in the title.
        titleView.setText(Html.fromHtml(text));
    }

    /**
     * Sends the typed comment. It reads the tags and raw text, clears the input, shows the comment
     * locally and then posts it with the tags JSON. The local comment stays even when the server
     * rejects it; only a toast reports the failure.
     */
    private void sendComment() {
        String text = commentInput.getText().toString();
        // No feed, empty text or only whitespace sends nothing and keeps the input as it is.
        if (feed == null || text.length() == 0 || TextUtils.isEmpty(text.trim())) {
            return;
        }
        // Offline keeps the text in the input so the user can send it later.
        if (!NetworkHelper.isConnectInternet(host)) {
            host.showToast(R.string.no_connectivity_check_again);
            return;
        }
        AppLogger.info(TAG, "send text: " + commentInput.getText().toString());
        // Tags come from the users mentioned in the input, and must be read before clearText
        // empties it.
        ArrayList<TagOnMedia> listTag = dataManager.buildTags(commentInput.getUserInfo());
        commentStatus = dataManager.tagsToJson(listTag);

        // The raw text is read from the input's tagged text, also before the input is cleared.
        text = ClipboardHelper.getRawText(commentInput.getTextTag());
        // Cleared before the local add, so the input is empty as soon as the comment appears.
        commentInput.clearText();
        AppLogger.info(TAG, "text after getRaw: " + text);
        // The comment appears in the list at once, before the server answers.
        addLocalComment(text, listTag);
        emptyCommentView.setVisibility(View.GONE);

        // The server receives the comment text together with the tags JSON.
        restClient.logApp(feed.getFeedContent().getUrl(), "", FeedModelOnMedia.ActionLogApp.COMMENT,
                text, feed.getStringRowId(), commentStatus, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppLogger.info(TAG, "actionComment: onresponse: " + response);
                        progressBar.setVisibility(View.GONE);
                        try {
                            JSONObject responseObj = new JSONObject(response);
                            // A missing code field, a code other than 200 or unreadable JSON each
                            // show the same generic error toast.
                            if (responseObj.has("code")) {
                                int code = responseObj.getInt("code");
                                if (code != 200) {
                                    host.showToast(R.string.e601_error_but_undefined);
                                }
                            } else {
                                host.showToast(R.string.e601_error_but_undefined);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            host.showToast(R.string.e601_error_but_undefined);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure also shows only the toast; the local comment and the
                        // raised count stay.
                        AppLogger.info(TAG, "Response error" + error.getMessage());
                        progressBar.setVisibility(View.GONE);
                        host.showToast(R.string.e601_error_but_undefined);
                    }
                });
    }

    /**
     * Row id of the oldest shown comment, used as the next-page cursor.
     */
    private String getLastRowId() {
        // An empty list gives "", which loadComments treats as a first-page request.
        if (actions == null || actions.isEmpty()) return "";
        FeedAction lastItem = actions.get(actions.size() - 1);
        return lastItem.getStringRowId();
    }

    /**
     * Caches the host, app managers and current account for the rest of the lifecycle. The host
     * must be an OnMediaActivityNew, since the cast throws otherwise, and must also implement
     * FeedCommentListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Every later host call, such as toasts, tracking and opening the like list, uses this
        // cast reference.
        host = (OnMediaActivityNew) activity;
        app = (ApplicationController) host.getApplication();
        restClient = new OnMediaApi(app);
        resources = app.getResources();
        contactManager = app.getContactManager();
        imageLoader = app.getAvatarManager();
        mediaManager = app.getCallManager();
        currentUser = app.getAccountManager().getCurrentAccount();
        dataManager = app.getLocationManager();
        // The account must exist here, since its phone number and name are read at once.
        myMsisdn = currentUser.getPhoneNumber();
        myName = currentUser.getName();
        handler = new Handler();
        preferences = app.getSharedPreferences("com.jalrolix.reeng.app", Context.MODE_PRIVATE);
        // A host that is not a FeedCommentListener fails here with a message instead of later at
        // playback.
        try {
            feedListener = (FeedCommentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ConnectionFeedInterface");
        }
    }

    /**
     * Reads the arguments and finds the feed: by row id when showPreview is set, otherwise by
     * feedType. A missing feed is fetched, or the fetch is deferred. Without arguments the
     * fragment closes itself and shows an error toast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host's toolbar is hidden because this screen draws its own title bar; onResume hides
        // it again.
        if (host.getToolbar() != null)
            host.getToolbar().setVisibility(View.GONE);
        // Every factory sets arguments, so the else branch is reached only when the fragment was
        // created without them.
        if (getArguments() != null) {
            feedUrl = getArguments().getString("data");
            showPreview = getArguments().getBoolean("show_preview");
            rowId = getArguments().getString("row_id");
            feedType = getArguments().getInt("feed_type");
            actionType = getArguments().getString("action_type");
            AppLogger.info(TAG, "show preview: " + showPreview + " rowid: " + rowId + " actionType: " + actionType);
            noMoreFeed = false;

            // Preview mode looks the feed up by row id and links originalFeed by URL.
            if (showPreview) {
                feed = dataManager.findFeedByRowId(rowId);
                if (feed != null) {
                    originalFeed = dataManager.findFeedByUrl(feed.getFeedContent().getUrl());
                }
                // Opening from a notification resets its count on the server and clears the stored
                // notification flag for the hot tab.
                if (!TextUtils.isEmpty(actionType)) {
                    reduceTotalNotify();
                    // commit writes the preference before continuing.
                    preferences.edit().putBoolean("PREF_HAD_NOTIFY_TAB_HOT", false).commit();
                }
            } else {
                // Without the preview, feedType picks the source: 2 the last feed, 1 the temporary
                // list, any other value the main list by URL.
                if (feedType == 2) {
                    feed = dataManager.getLastFeed();
                } else if (feedType == 1) {
                    feed = dataManager.findTempFeedByUrl(feedUrl);
                } else {
                    feed = dataManager.findFeedByUrl(feedUrl);
                }
            }

            // A missing feed is fetched only once app data is ready. Otherwise needLoadFromServer
            // defers the fetch to addNewContact. A feed found locally is not reloaded by a later
            // contact callback.
            if (feed == null && app.isDataReady()) {
                loadFeed(rowId);
                needLoadFromServer = false;
            } else if (feed == null) {
                needLoadFromServer = true;
            }
        } else {
            // Without arguments there is nothing to show, so the host goes back and shows an error
            // toast.
            host.onBackPressed();
            host.showToast(R.string.e601_error_but_undefined);
        }

        // Every tracked event on this screen uses this category and action.
        gaCategory = R.string.ga_category_onmedia;
        gaAction = R.string.ga_onmedia_action_comment;
        userInfoHelper = new OnMediaActionHelper(host);
    }

    /**
     * Builds the view. The inflater is stored before initViews because setupHeader inflates
     * through that field, and setupCommentList runs last so header rows precede the adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_onmedia_comment_status, container, false);
        // setupHeader, called from initViews and onFeedsLoaded, inflates with this field.
        this.inflater = inflater;
        // Needs app and currentUser from onAttach and, when the feed is known, adds its header
        // rows.
        initViews(inflater);
        ViewHelper.hideKeyboardOnTouch(commentListView, host);
        if (handler == null)
            handler = new Handler();
        // Creates the adapter and starts the first comment request.
        setupCommentList();

        host.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_comment);
        // With a navigation bar the keyboard is kept out of fullscreen mode; otherwise no action
        // is attached to the enter key.
        if (DeviceUtils.hasNavigationBar(host)) {
            commentInput.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        } else {
            commentInput.setImeOptions(EditorInfo.IME_ACTION_NONE);
        }
        return rootView;
    }

    /**
     * Drops pending handler messages and cancels queued Volley requests under the "TAG_COMMENT"
     * tag when the fragment leaves its host.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Passing null removes every callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
        VolleyRequestManager.getInstance(host).cancelPendingRequests("TAG_COMMENT");
    }

    /**
     * Hides the keyboard and removes this fragment from ListenerManager; onResume adds it back.
     */
    @Override
    public void onPause() {
        super.onPause();
        ViewHelper.hideKeyboard(host);
        // Pairs with addDataLoadListener in onResume, so the registration lasts only while the
        // fragment is resumed.
        ListenerManager.getInstance().removeDataLoadListener(this);
    }

    /**
     * Resets the per-visit gates, hides the toolbar, registers for data-load callbacks and redraws
     * the comments.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Resets the tag-click gate so the first tag tap after returning opens a profile.
        enableClickTag = true;
        AppLogger.info(TAG, "enableClickTag: " + enableClickTag);
        stateSaved = false;
        // Allows the like list to be opened again after returning from it.
        canShowLikeList = true;
        host.getToolbar().setVisibility(View.GONE);
        ListenerManager.getInstance().addDataLoadListener(this);
        AppLogger.info(TAG, "onresume");
        // Redraws the rows only when there are comments, so any changed names or counts show.
        if (commentAdapter != null && commentAdapter.getCount() != 0) {
            commentAdapter.notifyDataSetChanged();
            AppLogger.info(TAG, "notify when resume");
        }
    }

    /**
     * Content area of the feed card, set in initFeedViews and made a tap target in
     * bindFeedContent.
     */
    private View feedContentView;

    /**
     * Receives dialog and menu choices by request code: 135 plays the confirmed media, 192 shares,
     * 193 opens the share dialog, 227 copies a comment and 228 starts a reply. Other codes are
     * ignored.
     */
    @Override
    public void onItemClick2(View view, Object object, int requestCode) {
        switch (requestCode) {
            // Confirmation from confirmPlayMedia, carrying the feed to play.
            case 135:
                FeedModelOnMedia entry = (FeedModelOnMedia) object;
                playMedia(entry);
                break;
            // 192 and 193 expect a FeedModelOnMedia object and share it directly or through the
            // share dialog.
            case 192:
                shareFeed((FeedModelOnMedia) object);
                break;
            case 193:
                openShareDialog((FeedModelOnMedia) object);
                break;
            // Copy action from showCommentMenu.
            case 227:
                FeedAction action = (FeedAction) object;
                // Tag markers are replaced with names so the copied text reads like the text on
                // screen.
                String text = dataManager.replaceTagNames(action.getComment(), action.getListTag());
                ClipboardHelper.copyToClipboard(host, text);
                host.showToast(R.string.copy_to_clipboard);
                host.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_opt_copy_text);
                break;
            // Reply action from showCommentMenu.
            case 228:
                mentionUser((FeedAction) object);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the profile of a tagged user. The enableClickTag gate lets only every other call
     * through: one opens the profile and the next only re-enables, until onResume resets it to
     * true.
     */
    @Override
    public void OnClickUser(String msisdn, String name) {
        AppLogger.info(TAG, "enableClickTag: " + enableClickTag);
        // The gate is toggled before opening, so a second call right after is only consumed.
        if (enableClickTag) {
            enableClickTag = false;
            AppLogger.info(TAG, "msisdn: " + msisdn);
            UserInfo userInfo = new UserInfo();
            userInfo.setMsisdn(msisdn);
            userInfo.setName(name);
            // The profile is opened from a minimal user record with user type 0 and Mocha state 1.
            userInfo.setUser_type(0);
            userInfo.setStateMocha(1);
            userInfoHelper.openUserProfile(userInfo);
        } else {
            enableClickTag = true;
        }
    }

    /**
     * Marks that the state was saved, so onStop skips showNotify.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        AppLogger.info(TAG, "onsaveinstancestate");
        stateSaved = true;
    }

    /**
     * Calls dataManager.showNotify only when leaving without a saved state; onResume clears the
     * flag for the next visit.
     */
    @Override
    public void onStop() {
        super.onStop();
        // False means the fragment is stopping without a saved state, so showNotify is called.
        if (!stateSaved) {
            AppLogger.info(TAG, "onstop: notify");
            dataManager.showNotify(true, false);
        }
    }

    /**
     * Performs the fetch deferred by onCreate when app data was not ready. It runs on the UI
     * thread because it touches fragment state.
     */
    @Override
    public void addNewContact() {
        if (needLoadFromServer) {
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadFeed(rowId);
                    // The flag is cleared after the request starts, so later callbacks do not
                    // fetch the feed again.
                    needLoadFromServer = false;
                }
            });
        }
    }

    /**
     * Opens the profile of a user picked in a comment row; null is ignored.
     */
    @Override
    public void onUser(UserInfo user) {
        if (user != null) {
            userInfoHelper.openUserProfile(user);
        }
    }

    /**
     * A comment row's action opens the same menu as a long press; null is ignored.
     */
    @Override
    public void onAction(FeedAction action) {
        if (action != null) {
            showCommentMenu(action);
        }
    }

    /**
     * Toggles the like. The count and icons change first, then the action is posted. On code 200
     * likeUsers and the summary are updated, and on any other outcome updateLikeCount with the old
     * state undoes the change. Example: 3 likes, not liked, shows 4 at once and returns to 3 if
     * the request fails.
     */
    public void likeFeed(final FeedModelOnMedia entry) {
        // kiem tra mang
        if (!NetworkHelper.isConnectInternet(host)) {
            host.showToast(R.string.no_connectivity_check_again);
            return;
        }
        // Captures the state before the toggle; the callbacks read it to know which change to keep
        // or undo.
        boolean like = entry.getIsLike() == 1;
        // A liked feed sends UNLIKE, an unliked feed sends LIKE.
        final FeedModelOnMedia.ActionLogApp type = like ? FeedModelOnMedia.ActionLogApp.UNLIKE : FeedModelOnMedia.ActionLogApp.LIKE;
        // The model and icons change right away, so later reads of the like flag already see the
        // new state.
        updateLikeCount(entry, !like);

        restClient.logApp(entry.getFeedContent().getUrl(), "", type, "", entry.getStringRowId(), "",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppLogger.info(TAG, "actionLike: onresponse: " + response);
                        try {
                            JSONObject responseObj = new JSONObject(response);
                            if (responseObj.has("code")) {
                                int code = responseObj.getInt("code");
                                // On success the summary is updated; a non-200 code, a missing
                                // code field, bad JSON and network errors all roll back the count.
                                if (code == 200) {
                                    // A new like puts the user first in likeUsers. Example: [B]
                                    // becomes [me, B], and [B, C] becomes [me, B, C], which is cut
                                    // to [me, B].
                                    if (!like) {
                                        //add user to top
                                        likeUsers.add(0, new UserInfo(myMsisdn, myName));
                                        // The list is cut to the first two entries because the
                                        // summary reads no more than two names.
                                        if (likeUsers.size() > 2) {
                                            ArrayList<UserInfo> listN = new ArrayList<UserInfo>();
                                            listN.add(0, likeUsers.get(0));
                                            listN.add(1, likeUsers.get(1));
                                            likeUsers = listN;
                                        }
                                    } else {
                                        // An unlike removes the user from likeUsers. A size of 0
                                        // or more than 2 is only logged.
                                        int size = likeUsers.size();
                                        if (size == 0) {
                                            AppLogger.info(TAG, "Loi roi, size phai khac 0");
                                        } else if (size == 1) {
                                            // With one entry the list is cleared without checking
                                            // whose entry it is.
                                            likeUsers.clear();
                                        } else if (size == 2) {
                                            // With two entries only the one whose number matches
                                            // myMsisdn is removed; if none matches, both stay.
                                            int id = -1;
                                            for (int i = 0; i < likeUsers.size(); i++) {
                                                UserInfo user = likeUsers.get(i);
                                                if (user.getMsisdn().equals(myMsisdn)) {
                                                    id = i;
                                                    break;
                                                }
                                            }
                                            if (id != -1)
                                                likeUsers.remove(id);
                                        } else {
                                            AppLogger.info(TAG, "Loi roi, size phai < 3");
                                        }
                                    }
                                    updateLikeSummary();
                                } else {
                                    // Passing the pre-toggle state reverses the earlier update to
                                    // flag, icons and count.
                                    updateLikeCount(entry, like);
                                    host.showToast(R.string.e601_error_but_undefined);
                                }
                            } else {
                                updateLikeCount(entry, like);
                                host.showToast(R.string.e601_error_but_undefined);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            updateLikeCount(entry, like);
                            host.showToast(R.string.e601_error_but_undefined);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        updateLikeCount(entry, like);
                        host.showToast(R.string.e601_error_but_undefined);
                    }
                });
    }

    /**
     * Shares the feed: raises the share count at once, posts the share, and lowers it again when
     * the reply lacks code 200, cannot be read or fails. updateShareCount changes nothing when the
     * card is not shown.
     */
    public void shareFeed(final FeedModelOnMedia entry) {
        if (!NetworkHelper.isConnectInternet(host)) {
            host.showToast(R.string.no_connectivity_check_again);
            return;
        }
        // The +1 here and the -1 in every failure path cancel out, leaving the original count.
        updateShareCount(entry, 1);

        restClient.logApp(entry.getFeedContent().getUrl(), "", FeedModelOnMedia.ActionLogApp.SHARE, "",
                entry.getStringRowId(), "", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppLogger.info(TAG, "actionShare: onresponse: " + response);
                        try {
                            JSONObject responseObj = new JSONObject(response);
                            if (responseObj.has("code")) {
                                int code = responseObj.getInt("code");
                                if (code == 200) {
                                    host.showToast(R.string.onmedia_share_success);
                                } else {
                                    // Each failure path undoes the share with -1 and shows the
                                    // generic error toast.
                                    updateShareCount(entry, -1);
                                    host.showToast(R.string.e601_error_but_undefined);
                                }
                            } else {
                                updateShareCount(entry, -1);

                                host.showToast(R.string.e601_error_but_undefined);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            updateShareCount(entry, -1);
                            host.showToast(R.string.e601_error_but_undefined);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        updateShareCount(entry, -1);
                        host.showToast(R.string.e601_error_but_undefined);

                    }
                });
    }

    /**
     * Routes a tap on the card by item type. Song, album and video go to onFeedClick with their
     * own tracking labels. News, audio and image open the page when the URL is not empty and are
     * tracked with the news label, and any other type is only logged.
     */
    public void onFeedItemClick(FeedModelOnMedia entry) {
        if (entry == null) return;
        FeedContent item = entry.getFeedContent();
        String video = item.getItemType();
        // Song and album share one path and one tracking label.
        if (video.equals("song")
                || video.equals("album")) {
            onFeedClick(entry);
            host.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_song);
        } else if (video.equals("video")) {
            onFeedClick(entry);
            host.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_video);
        } else if (video.equals("news")) {
            // An empty URL skips opening the page, but the tap is still tracked.
            if (!TextUtils.isEmpty(item.getUrl()))
                openNewsLink();
            host.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_news);
        } else if (video.equals("audio")) {
            if (!TextUtils.isEmpty(item.getUrl()))
                openNewsLink();
            host.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_news);
        } else if (video.equals("image")) {
            if (!TextUtils.isEmpty(item.getUrl()))
                openNewsLink();
            host.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_news);
        } else {
            // Unknown item types do nothing beyond a log line.
            AppLogger.info(TAG, "Loi roi@@@@");
        }
    }

}
