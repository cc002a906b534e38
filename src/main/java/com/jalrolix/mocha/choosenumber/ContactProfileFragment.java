/*
 * Shows a saved contact's or a stranger's profile inside ContactDetailActivity as a parallax list.
 * The list header holds the avatar, name, status, gender, birthday, cover and album grid, and the
 * rows below are that user's OnMedia timeline feeds. onCreateView resolves who is shown from the
 * fragment arguments, fills the header, loads the follow status and, when OnMedia is enabled,
 * fetches the first feed page. Scrolling fades in the action bar and pages in more feeds, keyed by
 * the last row id. Feed actions arrive through listener callbacks and menu codes handled in
 * onItemClick2, and they update the shared feeds list before or after the server call. Listeners
 * registered in onResume are removed in onPause, and the handler created in onResume gates
 * presence and contact-ready refreshes.
 */
package com.jalrolix.mocha.choosenumber;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.jalrolix.mocha.activity.AlbumViewActivity;
import com.jalrolix.mocha.activity.ContactDetailActivity;
import com.jalrolix.mocha.activity.PreviewImageProfileActivity;
import com.jalrolix.mocha.adapter.OnMediaAdapter;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.ImageProfile;
import com.jalrolix.mocha.database.model.MenuItem;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.database.model.Room;
import com.jalrolix.mocha.database.model.UserInfo;
import com.jalrolix.mocha.database.model.onmedia.FeedContent;
import com.jalrolix.mocha.database.model.onmedia.FeedModelOnMedia;
import com.jalrolix.mocha.database.model.onmedia.RestAllFeedsModel;
import com.jalrolix.mocha.database.model.onmedia.TagOnMedia;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.JsonHelper;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.OnMediaActionHelper;
import com.jalrolix.mocha.helper.PhoneNumberHelper;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.api.ContactRequestHelper;
import com.jalrolix.mocha.helper.api.InviteHelper;
import com.jalrolix.mocha.helper.image.ImageDisplayManager;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.listener.ContactListener;
import com.jalrolix.mocha.listener.FeedCommentListener;
import com.jalrolix.mocha.listener.FeedViewListener;
import com.jalrolix.mocha.listener.SwipeVisibilityListener;
import com.jalrolix.mocha.listener.LoadStateListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.manager.AvatarLoader;
import com.jalrolix.mocha.manager.ContactManager;
import com.jalrolix.mocha.manager.FeedManager;
import com.jalrolix.mocha.manager.ImageProfileBusiness;
import com.jalrolix.mocha.manager.StrangerMusicManager;
import com.jalrolix.mocha.network.connection.XmppConnectionManager;
import com.jalrolix.mocha.restful.OnMediaApi;
import com.jalrolix.mocha.ui.CircleImageView;
import com.jalrolix.mocha.ui.EllipsisTextView;
import com.jalrolix.mocha.ui.OnMediaShareDialog;
import com.jalrolix.mocha.ui.ParallaxScollListView;
import com.jalrolix.mocha.ui.SquareImageView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactProfileFragment extends Fragment implements TagOnMedia.OnClickTag, LoadStateListener,
        ClickHandler.ClickCallback, ContactListener, SwipeVisibilityListener, FeedViewListener {
    private final String TAG = ContactProfileFragment.class.getSimpleName();
    /**
     * Set by resolveContact from the "number_id" argument; when it is non-empty, the contact is
     * looked up by this id before any phone number.
     */
    private String numberId;
    /**
     * Phone number from the "number" argument. It is used for the stranger lookup, as the fallback
     * title and name, and by the more button when neither a contact nor a stranger is known.
     */
    private String number;
    /**
     * Number used for server calls about this profile (timeline, follow state, follow toggle,
     * preview), taken from the resolved contact or else from number. Taps on a user with this same
     * number do not reopen the profile.
     */
    private String msisdn;
    /**
     * Formatted birthday and computed age of the shown user. The birthday row toggles between them
     * and starts on the age.
     */
    private String birthdayValue = "";
    private int age = 0;
    private ContactModel contact;
    /**
     * Profile data used when no saved contact matched; bindContactInfo treats state 1 as an app
     * user and shows full details for it.
     */
    private Room strangerContact;
    private ContactManager contactBusiness;
    private AvatarLoader avatarBusiness;
    private FeedManager feedBusiness;
    private Resources resources;
    private ApplicationController app;
    private AccountManager sessionManager;
    private ReengAccount account;
    private ArrayList<ImageProfile> albumImages;
    private ImageProfile profileImage;
    private ContactDetailActivity activity;
    private ParallaxScollListView listView;
    private ImageView updateAvatarButton;
    private ImageView updateCoverButton;
    private ImageView editStatusButton;
    private ImageView coverImage;
    private TextView titleText;
    private View headerView;
    private View footerView;
    private View loadMoreLayout;
    private RelativeLayout headerLayout;
    private CircleImageView avatarImage;
    private TextView avatarText;
    private EllipsisTextView nameText;
    private EllipsisTextView statusText;
    private TextView genderText;
    private TextView birthdayText;
    private LinearLayout birthdayLayout;
    private Drawable actionBarBackground;
    private View showAllAlbumLayout;
    private View imageViewLayout;
    private OnMediaAdapter adapter;
    /**
     * Scroll distance in pixels at which the action bar becomes fully opaque. It stays 500 until
     * setupAdapter and the header layout listener replace it.
     */
    private int listHeight = 500;
    /**
     * Header height minus the action bar height, measured once after layout; calcAlpha copies it
     * back into listHeight.
     */
    private int maxHeight = 500;
    /**
     * Timeline feeds shown by the adapter. A first page replaces the list, later pages append to
     * it, and like, share and refresh updates edit entries in place.
     */
    private ArrayList<FeedModelOnMedia> feeds = new ArrayList<>();
    /**
     * True while a timeline request is in flight; it keeps the scroll listener and loadMore from
     * starting another one.
     */
    private boolean isLoading = false;
    private StrangerMusicManager mediaManager;
    private OnMediaApi onMediaApi;
    private String threadName;
    private FeedCommentListener connectionFeedListener;
    private ProfileCallback callback;
    /**
     * True when a stranger rather than a saved contact is shown. It picks where fetchContactInfo
     * stores the album and which extras openAlbum sends.
     */
    private boolean isNonContact = false;
    /**
     * Set when a page comes back empty, which stops further paging until a non-empty page clears
     * it.
     */
    private boolean noMoreFeeds = false;
    /**
     * linear show 2,3 or more album images
     **/
    private View smallImagesLayout;
    private View bigImagesLayout;
    private View headerActionLayout;
    /**
     * Toggled by OnClickUser so that only every other call opens a profile. onResume sets it to
     * true, so the first call after resuming acts.
     */
    private boolean userClickPending = false;
    private ImageProfileBusiness photoGallery;
    private ImageDisplayManager profileImageManager;
    /**
     * Five album thumbnails: indexes 0 to 2 sit in the small row and 3 and 4 in the big row. The
     * array is allocated in onCreateView before initViews fills it.
     */
    private SquareImageView[] photoViews;
    private View messageLayout;
    private Button followButton;
    private Button messageButton;
    private ImageView moreButton;
    private View actionBarBg;
    private ImageView backButton;
    private ImageView uploadImageButton;
    /**
     * Created in onResume and cleared in onDetach. Presence and contact-ready callbacks post
     * through it and are dropped while it is null.
     */
    private Handler handler;
    /**
     * Full avatar URL built in bindContactInfo and handed to the full-avatar viewer when the
     * avatar is tapped.
     */
    private String avatarUrl = "";
    // ga
    private int gaCategory;
    private int gaAction;
    /**
     * Points at this fragment and is passed to the feed helper, so menu choices from feed clicks
     * come back to onItemClick2.
     */
    private ClickHandler.ClickCallback dialogListener;
    private OnMediaActionHelper feedHelper;
    /**
     * Follow relation with the shown user as returned by the server. Values 0 to 3 pick the button
     * label, and 3 routes a tap through the unfollow dialog. The starting value -2 keeps the
     * button hidden until loadFollowStatus succeeds.
     */
    private int followStatus = -2;

    /**
     * Builds the fragment for a phone number, which resolveContact reads back under the "number"
     * key.
     */
    public static ContactProfileFragment newInstance(String phoneNumber) {
        ContactProfileFragment fragment = new ContactProfileFragment();
        Bundle args = new Bundle();
        args.putString("number", phoneNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the fragment for a contact number id stored under "number_id"; resolveContact tries
     * this id before any number.
     */
    public static ContactProfileFragment newInstanceByNumberId(String id) {
        ContactProfileFragment fragment = new ContactProfileFragment();
        Bundle args = new Bundle();
        args.putString("number_id", id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * find view
     */
    private void initViews(View rootView, LayoutInflater inflater, ViewGroup container) {
        // The fragment draws its own back button, title and more button over the list, so the
        // activity toolbar is hidden first.
        activity.getToolbar().setVisibility(View.GONE);
        resources = activity.getResources();
        listView = (ParallaxScollListView) rootView.findViewById(R.id.list_action);
        // The header is inflated unattached and added as list position 0. refreshFeeds relies on
        // position 1 being the first feed row.
        headerView = inflater.inflate(R.layout.header_contact_detail_v2, null, true);
        coverImage = (ImageView) headerView.findViewById(R.id.img_cover);
        // The cover image is the parallax view that zooms when the list is pulled past its top, up
        // to a ratio of 2.
        listView.setZoomRatio(2);
        listView.setParallaxImageView(coverImage);
        listView.addHeaderView(headerView);
        avatarImage = (CircleImageView) headerView.findViewById(R.id.profile_avatar_image);
        avatarText = (TextView) headerView.findViewById(R.id.contact_avatar_text);
        nameText = (EllipsisTextView) headerView.findViewById(R.id.profile_name);
        statusText = (EllipsisTextView) headerView.findViewById(R.id.profile_status);
        birthdayText = (TextView) headerView.findViewById(R.id.tvw_birthday);
        genderText = (TextView) headerView.findViewById(R.id.tvw_gender);
        birthdayLayout = (LinearLayout) headerView.findViewById(R.id.layout_birthday);
        updateAvatarButton = (ImageView) headerView
                .findViewById(R.id.img_update_avatar);
        updateCoverButton = (ImageView) headerView
                .findViewById(R.id.img_update_cover);
        editStatusButton = (ImageView) headerView
                .findViewById(R.id.img_edit_status);
        // The footer carries the paging spinner, which stays hidden except while loadMore fetches
        // a page.
        footerView = inflater.inflate(R.layout.item_onmedia_loading_footer, null, true);
        loadMoreLayout = (LinearLayout) footerView.findViewById(R.id.layout_loadmore);
        loadMoreLayout.setVisibility(View.GONE);
        listView.addFooterView(footerView);
        headerLayout = (RelativeLayout) headerView.findViewById(R.id.layout_header);
        headerActionLayout = headerView.findViewById(R.id.layoutHeaderAction);
        messageLayout = headerView.findViewById(R.id.layout_header_message);
        messageButton = (Button) headerView.findViewById(R.id.btn_header_message);
        followButton = (Button) headerView.findViewById(R.id.btn_header_follow);
        //album
        imageViewLayout = headerView.findViewById(R.id.rl_image_view);
        showAllAlbumLayout = imageViewLayout.findViewById(R.id.rl_show_all_album);
        // Album controls and the follow button start hidden; loadAlbumImages and
        // updateFollowButton reveal them once server data arrives.
        showAllAlbumLayout.setVisibility(View.GONE);
        followButton.setVisibility(View.GONE);
        // displayImageGrid later decides which of these two rows and which of the five views are
        // shown, based on the album size.
        smallImagesLayout = imageViewLayout.findViewById(R.id.ll_image_view_small);
        bigImagesLayout = imageViewLayout.findViewById(R.id.ll_image_view_big);
        //init photo views
        photoViews[0] = (SquareImageView) smallImagesLayout.findViewById(R.id.img_0);
        photoViews[1] = (SquareImageView) smallImagesLayout.findViewById(R.id.img_1);
        photoViews[2] = (SquareImageView) smallImagesLayout.findViewById(R.id.img_2);
        photoViews[3] = (SquareImageView) bigImagesLayout.findViewById(R.id.img_3);
        photoViews[4] = (SquareImageView) bigImagesLayout.findViewById(R.id.img_4);
        uploadImageButton = (ImageView) imageViewLayout.findViewById(R.id.btn_upload_image);
        uploadImageButton.setVisibility(View.GONE);
        smallImagesLayout.setVisibility(View.GONE);
        bigImagesLayout.setVisibility(View.GONE);
        // All five thumbnails start hidden so that an empty album shows nothing.
        for (int i = 0; i < 5; i++) {
            photoViews[i].setVisibility(View.GONE);
        }
        showAllAlbumLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAlbum();
            }
        });
        messageLayout.setVisibility(View.VISIBLE);
        // Header actions stay hidden until the first feed page arrives in onFeedsLoaded.
        headerActionLayout.setVisibility(View.GONE);
        actionBarBg = (View) rootView.findViewById(R.id.view_bg_actionbar);
        backButton = (ImageView) rootView.findViewById(R.id.ab_back_btn);
        moreButton = (ImageView) rootView.findViewById(R.id.ab_more_action_btn);
        titleText = (TextView) rootView.findViewById(R.id.ab_title);
        titleText.setText(R.string.setting_profile);
        titleText.setVisibility(View.INVISIBLE);
        // The action bar drawable starts fully transparent and the title invisible. The scroll
        // listener raises the alpha as the header scrolls away.
        actionBarBackground = ContextCompat.getDrawable(activity, R.drawable.bg_actionbar);
        actionBarBackground.setAlpha(0);
        // setBackground exists only from API 16, so older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            actionBarBg.setBackground(actionBarBackground);
        } else {
            actionBarBg.setBackgroundDrawable(actionBarBackground);
        }
        // The avatar, cover and status edit buttons stay hidden; nothing in this fragment shows
        // them.
        editStatusButton.setVisibility(View.GONE);
        updateAvatarButton.setVisibility(View.GONE);
        updateCoverButton.setVisibility(View.GONE);
    }

    /**
     * Maps the header scroll distance to an action bar alpha from 0 to 255: above listHeight the
     * result is 255, below 0 it is 0, and in between it is linear. For example, with listHeight
     * 500 a distance of 250 gives 255/500*250 = 127.5, truncated to 127. The linear branch also
     * copies maxHeight into listHeight, so later calls use the measured header height as the
     * threshold.
     */
    private int calcAlpha(int calcHeight) {
        int height = listHeight;
        if (calcHeight > height) {
            return 255;
        }
        if (calcHeight < 0) {
            return 0;
        }
        // The return below still divides by the height saved above, so only later calls see the
        // value of maxHeight.
        listHeight = maxHeight;
        return (int) ((255d / ((double) height)) * calcHeight);
    }

    /**
     * setting listener
     */
    private void initListeners() {
        // Every setter here attaches to views found in initViews, so this must run after it.
        setAvatarClick();
        setScrollListener();
        setBackClick();
        setMoreClick();
        setBirthdayClick();
        setupFollowListeners();
    }

    /**
     * Applies a share change to every loaded feed with the same content URL, since one link can
     * appear in several posts. A delta of 1 marks those feeds as shared; any other delta, such as
     * the -1 rollback in shareFeed, clears the mark.
     */
    private void updateShareCount(FeedModelOnMedia feedModel, int deltaShare) {
        String url = feedModel.getFeedContent().getUrl();
        for (int i = 0; i < feeds.size(); i++) {
            if (feeds.get(i).getFeedContent().getUrl().equals(url)) {
                long temp = feeds.get(i).getFeedContent().getCountShare();
                feeds.get(i).getFeedContent().setCountShare(temp + deltaShare);
                // The mark follows only the sign of this call, not the resulting count.
                if (deltaShare == 1)
                    feeds.get(i).setIsShare(1);
                else
                    feeds.get(i).setIsShare(0);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Uses the same URL matching as updateShareCount. A like sets isLike to 1 and adds 1 to the
     * count; an unlike sets it to 0 and subtracts 1. For example, a feed at 10 likes goes to 11 on
     * a like and back to 10 on an unlike.
     */
    private void updateLikeCount(FeedModelOnMedia feed, boolean isLike) {
        int delta = 1;
        String url = feed.getFeedContent().getUrl();
        for (int i = 0; i < feeds.size(); i++) {
            if (feeds.get(i).getFeedContent().getUrl().equals(url)) {
                if (isLike) {
                    feeds.get(i).setIsLike(1);
                } else {
                    delta = -1;
                    feeds.get(i).setIsLike(0);
                }
                long temp = feeds.get(i).getFeedContent().getCountLike();
                feeds.get(i).getFeedContent().setCountLike(temp + delta);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * A null or empty page marks the end of the timeline, and the adapter keeps its current list.
     * An empty offset means a first page, which replaces feeds and reveals the header actions; any
     * other offset appends. Tag names are resolved before the list reaches the adapter.
     */
    private void onFeedsLoaded(ArrayList<FeedModelOnMedia> data, String offset) {
        if (data == null || data.isEmpty()) {
            AppLogger.info(TAG, "nomore feed");
            noMoreFeeds = true;
        } else {
            noMoreFeeds = false;
            data = feedBusiness.resolveAllTagNames(data);

            if (TextUtils.isEmpty(offset)) {// refresh
                feeds = data;
                headerActionLayout.setVisibility(View.VISIBLE);
            } else {
                feeds.addAll(data);
            }

            AppLogger.info(TAG, "load data done: " + feeds.size());

            adapter.setListFeed(feeds);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Fetches one timeline page for msisdn, starting after offset, where an empty offset asks for
     * the first page. Without a connection it only shows a toast and hides the spinner, leaving
     * isLoading false so a later scroll can retry. Both callbacks clear isLoading and hide the
     * spinner, and replies with a code other than 200 are dropped without a message.
     */
    private void loadFeeds(final String offset) {
        if (activity != null) {
            if (!NetworkHelper.isConnected(activity)) {
                activity.showToast(R.string.no_connectivity_check_again);
                loadMoreLayout.setVisibility(View.GONE);
                return;
            }
            isLoading = true;
            onMediaApi.getUserTimeLine(msisdn, offset, new Response.Listener<RestAllFeedsModel>() {
                @Override
                public void onResponse(RestAllFeedsModel model) {
                    AppLogger.info(TAG, "onResponse: getUserTimeLine code " + model.getCode());
                    isLoading = false;
                    loadMoreLayout.setVisibility(View.GONE);
                    if (model.getCode() == 200) {
                        // Stores how far the local clock runs ahead of the server: local 1,000,500
                        // ms against server 1,000,000 ms gives 500. The offset is passed on so
                        // onFeedsLoaded can tell a first page from a later one.
                        feedBusiness.setDeltaTime(System.currentTimeMillis() - model.getCurrentTimeServer());
                        onFeedsLoaded(model.getData(), offset);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    isLoading = false;
                    loadMoreLayout.setVisibility(View.GONE);
                    AppLogger.info(TAG, "error");
                }
            });
        }
    }

    /**
     * A follow tap is tracked and then needs a connection. Status 3 first goes through the
     * unfollow confirmation; every other status sends the follow request directly.
     */
    private void setupFollowListeners() {
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.trackEventByIds(gaCategory, R.string.ga_action_interaction, R.string.ga_label_follow);
                if (!NetworkHelper.isConnected(app)) {
                    activity.showToast(R.string.error_internet_disconnect);
                    return;
                }
                if (followStatus == 3) {
                    showUnfollowDialog();
                } else {
                    sendFollowRequest();
                }
            }
        });
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChat();
            }
        });
    }

    /**
     * Maps followStatus 0 to 3 to their labels and shows the button; any other value, including
     * the starting -2, hides it.
     */
    private void updateFollowButton() {
        int statusRes;
        switch (followStatus) {
            case 0:
                statusRes = R.string.contact_follow_none;
                followButton.setVisibility(View.VISIBLE);
                followButton.setText(statusRes);
                break;
            case 1:
                statusRes = R.string.contact_follow_followed;
                followButton.setVisibility(View.VISIBLE);
                followButton.setText(statusRes);
                break;
            case 2:
                statusRes = R.string.contact_follow_be_followed;
                followButton.setVisibility(View.VISIBLE);
                followButton.setText(statusRes);
                break;
            case 3:
                statusRes = R.string.contact_follow_friend;
                followButton.setVisibility(View.VISIBLE);
                followButton.setText(statusRes);
                break;
            default:
                followButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Opens a chat for a contact who is an app user, or when both the current account and the
     * contact are in network. A stranger gets a chat when it, or its number, is in network.
     * Otherwise the invite flow opens for the contact, or for msisdn used as both name and number.
     * Nothing happens when no callback is attached, as after onDetach.
     */
    private void openChat() {
        if (callback == null) {
            return;
        }
        // Reads the current user at tap time instead of using the account field captured in
        // onAttach.
        ReengAccount account = app.getAccountManager().getCurrentUser();
        Room stranger = strangerContact;
        if (contact != null && (contact.isMochaUser() || (account.isInNetwork() && contact.isInNetwork()))) {
            callback.onChatRequested(contact.getPhoneNumber());
        } else if (stranger != null && (stranger.isInNetwork() || PhoneNumberHelper.getInstance().isInNetworkNumber(stranger.getPhoneNumber()))) {
            callback.onChatRequested(stranger.getPhoneNumber());
        } else {
            if (contact != null) {
                InviteHelper.getInstance().inviteFriend(app, activity, getFragmentManager(), contact.getName(), contact.getPhoneNumber(), false);
            } else if (msisdn != null) {
                InviteHelper.getInstance().inviteFriend(app, activity, getFragmentManager(), msisdn, msisdn, false);
            } else {
                return;
            }
        }
    }

    /**
     * The more button opens the saved contact by id, or else the stranger's number or the raw
     * number with no name. bindContactInfo sets its icon to edit or add to match.
     */
    private void setMoreClick() {
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    if (contact != null) {
                        callback.onContactRequested(contact.getContactId());
                    } else if (strangerContact != null) {
                        callback.onContactWithNameRequested(strangerContact.getPhoneNumber(), null);
                    } else {
                        callback.onContactWithNameRequested(number, null);
                    }
                }
            }
        });
    }

    private void setBackClick() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    private void setScrollListener() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The scroll distance can only be derived while the header is the first child;
                // otherwise the alpha keeps its last value.
                View c = listView.getChildAt(0);
                if (c != null && headerView == c) {
                    // With the header at position 0 the second term is zero, so the distance is
                    // minus its top. A header top of -300 gives 300; with listHeight 400 that
                    // yields alpha 191, which is under 200, so the title stays hidden.
                    int scrolly = -c.getTop() + listView.getFirstVisiblePosition() * c.getHeight();
                    int alpha = calcAlpha(scrolly);
                    actionBarBackground.setAlpha(alpha);
                    if (alpha < 200) {
                        titleText.setVisibility(View.INVISIBLE);
                    } else {
                        titleText.setVisibility(View.VISIBLE);
                    }
                }
                // Fires when the last row, footer included, is visible, for example 8 + 4 == 12.
                // Paging waits until a first page has loaded and stops once a page comes back
                // empty.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount && !isLoading) {
                    if (!feeds.isEmpty() && !noMoreFeeds) {
                        AppLogger.info(TAG, "loading");
                        loadMore();
                    }
                }
            }
        });
    }

    /**
     * Uses the last loaded feed's row id as the offset so the server continues after it. The
     * isLoading check repeats the one in the scroll listener because onScroll fires many times
     * during one fling.
     */
    private void loadMore() {
        if (isLoading) {
            return;
        }
        if (!noMoreFeeds) {
            loadMoreLayout.setVisibility(View.VISIBLE);
            loadFeeds(lastFeedRowId());
        } else {
            AppLogger.info(TAG, "loaddata onLoadMore nomorefeed");
        }
    }

    /**
     * setting listener
     */
    private void setAvatarClick() {
        // Opens the full avatar only for a contact who is an app user or, when there is no
        // contact, for a stranger in state 1. It also needs a non-empty last-change stamp; other
        // taps do nothing.
        avatarImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String lastChangeAvatar = null;
                String phoneNumber = null;
                if (contact != null && contact.isMochaUser()) {
                    lastChangeAvatar = contact.getLastChangeAvatar();
                    phoneNumber = contact.getPhoneNumber();
                } else if (contact == null && strangerContact != null && strangerContact.getState() == 1) {
                    lastChangeAvatar = strangerContact.getLastChangeAvatar();
                    phoneNumber = strangerContact.getPhoneNumber();
                }
                if (!TextUtils.isEmpty(lastChangeAvatar)) {
                    avatarBusiness.showFullAvatar(phoneNumber, lastChangeAvatar, threadName, null, avatarUrl);
                }
            }
        });
    }

    /**
     * Tapping flips the row between the age and the formatted date. When the shown text equals
     * birthdayValue it switches to the age, otherwise to the date; bindContactInfo starts it on
     * the age.
     */
    private void setBirthdayClick() {
        birthdayLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (birthdayText.getText().equals(birthdayValue)) {
                    birthdayText.setText(String.valueOf(age));
                } else {
                    birthdayText.setText(birthdayValue);
                }
            }
        });
    }

    /**
     * Decides whom to show from the arguments. A non-empty number_id is looked up first; if it is
     * missing or finds nothing, number is matched to a saved contact and then to stranger info,
     * and msisdn is set from the result. When no stranger info was found, including when a saved
     * contact matched by number, requestContactInfo is sent. onReady later calls this method again
     * and rebinds the header.
     */
    private void resolveContact() {
        if (getArguments() != null) {
            numberId = getArguments().getString("number_id");
            if (!TextUtils.isEmpty(numberId)) {
                contact = contactBusiness.getContactFromNumberId(numberId);
                if (contact != null) {
                    msisdn = contact.getPhoneNumber();
                    return;
                } else {
                    number = getArguments().getString("number");
                    contact = contactBusiness.findPhoneNumberByNumber(number);
                    msisdn = number;
                    if (contact == null) {
                        strangerContact = contactBusiness.findContactInfo(number);
                    }
                    if (strangerContact != null)
                        return;
                }
            } else {
                number = getArguments().getString("number");
                contact = contactBusiness.findPhoneNumberByNumber(number);
                msisdn = number;
                if (contact == null) {
                    strangerContact = contactBusiness.findContactInfo(number);
                }
                if (strangerContact != null)
                    return;
            }
            contactBusiness.requestContactInfo(number);
        }
    }

    /**
     * Takes the title from the contact name or the raw number and puts the feed adapter over the
     * shared feeds list behind a swing-in animation. It then fixes the list height to the screen
     * height minus the status bar.
     */
    private void setupAdapter() {
        String phoneNumber;
        String name;
        if (contact != null) {
            phoneNumber = contact.getPhoneNumber();
            name = contact.getName();
        } else {
            phoneNumber = number;
            name = number;
        }
        threadName = name;
        AppLogger.info(TAG, "phone: " + phoneNumber);
        adapter = new OnMediaAdapter(app, feeds, this, this);
        SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(adapter);
        animationAdapter.setAbsListView(listView);
        listView.setAdapter(animationAdapter);
        // The layout listener fires after this method returns, so the screen-based listHeight set
        // below is what calcAlpha uses only until the header has been measured.
        setupHeightLayout();
        ViewGroup.LayoutParams layoutParas = listView.getLayoutParams();
        AppLogger.info(TAG, "height listview: " + listHeight);
        listHeight = app.getScreenHeight() - app.getStatusBarHeight();
        layoutParas.height = listHeight;
        listView.setLayoutParams(layoutParas);
        listView.requestLayout();
        titleText.setText(threadName);
    }

    /**
     * Measures the header once after layout. Its height minus the default action bar height is the
     * distance over which the bar fades in, and it is stored in both listHeight and maxHeight. The
     * listener removes itself so later layouts don't reset these values; the removal method
     * changed its name in API 16.
     */
    private void setupHeightLayout() {
        headerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                listHeight = headerLayout.getHeight()
                        - resources.getDimensionPixelOffset(R.dimen.mocha_abs_default_height);
                maxHeight = listHeight;
                AppLogger.info(TAG, "maxheight: " + listHeight);
                ViewTreeObserver viewTreeObserver = headerLayout.getViewTreeObserver();
                if (Build.VERSION.SDK_INT >= 16) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this);
                } else {
                    viewTreeObserver.removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Called from onResume so that a renamed saved contact shows its current name; strangers fall
     * back to the raw number.
     */
    private void refreshName() {
        if (contact != null) {
            threadName = contact.getName();
        } else {
            threadName = number;
        }
        titleText.setText(threadName);
    }

    /**
     * Opens the write-status dialog for the feed. When the user shares, the new post goes to the
     * head of the manager's feed list and temporary feeds and into its posted list. Loaded feeds
     * with the same URL then take the counters and like state of item. The loop stops at the first
     * entry without content or URL, so entries after it stay unchanged.
     */
    private void writeStatusFeed(final FeedModelOnMedia item) {
        DialogHelper.getInstance(app).showWriteStatusDialog(activity, item.getFeedContent(), "", item.getStringRowId(),
                false, new OnMediaShareDialog.OnMediaShareListener() {
                    @Override
                    public void onShared(FeedModelOnMedia feed) {
                        ArrayList<FeedModelOnMedia> feedList = feedBusiness.getFeedList();
                        feedList.add(0, feed);
                        feedBusiness.getFeedListPost().add(feed);
                        feedBusiness.getTempFeeds().add(0, feed);
                        for (int i = 0; i < feeds.size(); i++) {
                            FeedModelOnMedia feedModel = feeds.get(i);
                            if (feedModel == null || feedModel.getFeedContent() == null || TextUtils.isEmpty(feedModel.getFeedContent().getUrl()))
                                break;
                            if (feedModel.getFeedContent().getUrl().equals(item.getFeedContent().getUrl())) {
                                feedModel.getFeedContent().setCountShare(item.getFeedContent().getCountShare());
                                feedModel.getFeedContent().setCountComment(item.getFeedContent().getCountComment());
                                feedModel.getFeedContent().setCountLike(item.getFeedContent().getCountLike());
                                feedModel.setIsLike(item.getIsLike());
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Gives the offset for the next page. An empty list yields an empty string, which
     * onFeedsLoaded treats as a first page.
     */
    private String lastFeedRowId() {
        if (feeds == null || feeds.isEmpty())
            return "";
        return feeds.get(feeds.size() - 1).getStringRowId();
    }

    /**
     * Single-entry menu whose code 227 comes back to onItemClick2, which copies the status text
     * with tag names filled in.
     */
    private void showCopyMenu(FeedModelOnMedia feed) {
        ArrayList<MenuItem> menuItems = new ArrayList<>();
        MenuItem menuItem = new MenuItem(activity,
                resources.getString(R.string.onmedia_copy_text), -1, feed, 227);
        menuItems.add(menuItem);
        if (!menuItems.isEmpty())
            DialogHelper.getInstance((Context) activity).showContextMenu(getFragmentManager(), null, menuItems, this);
    }

    /**
     * Dispatches menu and confirm-dialog choices by the code given when the item was built. The
     * codes are: 215 lists sharers, 227 copies the status text, 135 opens media, 102 copies the
     * link, 192 shares now, 193 writes a status, 205 and 206 ask to confirm an unfollow or report,
     * and 207 and 208 carry them out. Other codes are ignored, and every handled case casts
     * userData to a feed.
     */
    @Override
    public void onItemClick2(View v, Object userData, int position) {
        FeedModelOnMedia item;
        switch (position) {
            case 215:
                item = (FeedModelOnMedia) userData;
                if (connectionFeedListener != null && !TextUtils.isEmpty(item.getFeedContent().getUrl())) {
                    connectionFeedListener.openListShare(item.getFeedContent().getUrl());
                }
                activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_list_share);
                break;
            case 227:
                item = (FeedModelOnMedia) userData;
                String content = feedBusiness.replaceTagNames(item.getUserStatus(), item.getListTag());
                ClipboardHelper.copyToClipboard(activity, content);
                activity.showToast(R.string.copy_to_clipboard);
                activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_opt_copy_text);
                break;
            case 135:
                item = (FeedModelOnMedia) userData;
                openMedia(item);
                break;
            case 102:
                item = (FeedModelOnMedia) userData;
                ClipboardHelper.copyToClipboard(activity, item.getFeedContent().getUrl());
                activity.showToast(R.string.copy_to_clipboard);
                activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_opt_copy);
                break;
            case 192:
                shareFeed((FeedModelOnMedia) userData);
                activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_share_now);
                break;
            case 193:
                writeStatusFeed((FeedModelOnMedia) userData);
                activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_write_status);
                break;
            case 205:
                confirmUnfollow((FeedModelOnMedia) userData);
                break;
            case 206:
                confirmReport((FeedModelOnMedia) userData);
                activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_opt_report);
                break;
            case 207:
                unfollowUser((FeedModelOnMedia) userData);
                break;
            case 208:
                reportFeed((FeedModelOnMedia) userData);
                break;
            default:
                break;
        }
    }

    /**
     * Both branches first close the music notification and stop the media controller. A video is
     * then handed to the host to play, and only when it has a media URL. Any other item switches
     * the controller to the feed's mode, opens the music player and logs a listen-together event.
     */
    private void openMedia(FeedModelOnMedia item) {
        FeedContent feedContent = item.getFeedContent();
        if (feedContent.getItemType().equals("video")) {
            mediaManager.closeMusicNotify();
            app.getMediaController().stopMedia();
            if (!TextUtils.isEmpty(feedContent.getMediaUrl())) {
                if (connectionFeedListener != null) {
                    connectionFeedListener.playVideo(item);
                }
            }
        } else {
            mediaManager.closeMusicNotify();
            app.getMediaController().stopMedia();
            app.getMediaController().setMediaMode(feedContent.getMediaMode());
            app.getMediaController().setFromFeed(true);
            if (connectionFeedListener != null) {
                connectionFeedListener.showMusicPlayer(item);
            }
            app.getSoundManager().logListenTogether(feedContent.getMediaMode());
        }
    }

    /**
     * Options menu for a feed: report (206, which asks for confirmation before 208 sends it) and
     * copy link (102).
     */
    private void showFeedOptions(FeedModelOnMedia feed) {
        ArrayList<MenuItem> menuItems = new ArrayList<>();
        MenuItem menuItem = new MenuItem(app,
                resources.getString(R.string.onmedia_setting_report), -1, feed, 206);
        menuItems.add(menuItem);
        menuItem = new MenuItem(app,
                resources.getString(R.string.web_pop_copylink), -1, feed, 102);
        menuItems.add(menuItem);
        if (!menuItems.isEmpty()) {
            DialogHelper.getInstance((Context) activity).showContextMenu(getFragmentManager(), null, menuItems, this);
        }
    }

    /**
     * Acts on alternate calls. When userClickPending is true it clears the flag and opens the
     * tapped user's profile as an app user, unless that user is the one already shown; when it is
     * false it only sets the flag.
     */
    @Override
    public void OnClickUser(String userNumber, String userName) {
        if (userClickPending) {
            userClickPending = false;
            AppLogger.info(TAG, "msisdn: " + userNumber);
            if (!userNumber.equals(msisdn)) {
                UserInfo userInfo = new UserInfo();
                userInfo.setMsisdn(userNumber);
                userInfo.setName(userName);
                userInfo.setUser_type(0);
                userInfo.setStateMocha(1);
                feedHelper.openUserProfile(userInfo);
            }
        } else {
            userClickPending = true;
        }
    }

    @Override
    public void onCount2(int totalComment) {

    }

    @Override
    public void onView(View view) {
        feedHelper.handleClickView(view, gaCategory, gaAction);
    }

    /**
     * Skips opening the profile already shown here; the avatar click is tracked either way.
     */
    @Override
    public void onUser(UserInfo userInfo) {
        if (userInfo != null && !userInfo.getMsisdn().equals(msisdn)) {
            feedHelper.openUserProfile(userInfo);
        }
        activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_avatar);
    }

    @Override
    public void onEmpty() {
    }

    /**
     * Posts to the handler created on the main thread in onResume. It rebinds only when the
     * changed number matches the shown contact, or the stranger when there is no contact.
     */
    @Override
    public void onPresenceChanged(final ContactModel contactPresence) {
        AppLogger.warn(TAG, "onPresenceChange");
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (contact != null ? contact.getPhoneNumber().equals(contactPresence.getPhoneNumber()) :
                        strangerContact != null && strangerContact.getPhoneNumber().equals(contactPresence.getPhoneNumber())) {
                    bindContactInfo();
                }
            }
        });
    }

    @Override
    public void onFeedComment(FeedModelOnMedia feedAction) {
        openComments(feedAction);
        activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_comment);
    }

    /**
     * Requires a connection, then flips the like state locally before recording the action, so the
     * list reacts at once. The action type is UNLIKE when the feed was already liked.
     */
    @Override
    public void onFeedLike(FeedModelOnMedia feedModel) {
        if (!NetworkHelper.isConnected(activity)) {
            activity.showToast(R.string.no_connectivity_check_again);
            return;
        }
        boolean liked = feedModel.getIsLike() == 1;
        FeedModelOnMedia.ActionLogApp type = liked ? FeedModelOnMedia.ActionLogApp.UNLIKE : FeedModelOnMedia.ActionLogApp.LIKE;
        updateLikeCount(feedModel, !liked);
        feedBusiness.addLikeAction(feedModel.getFeedContent().getUrl(), feedModel.getStringRowId(), type);
        activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_like);
    }

    /**
     * Opens the share dialog with this fragment as the click callback.
     */
    @Override
    public void onFeedShare(FeedModelOnMedia feedModel) {
        feedHelper.showShareDialog(feedModel, this);
        activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_share);
    }

    /**
     * Copies the counters and like state of the manager's last feed onto loaded feeds with the
     * same URL, running on the UI thread. Nothing happens if that feed lacks content or a URL, and
     * the scan stops at the first loaded entry without them. With focus set, the list moves to
     * position 1, the first row below the header.
     */
    public void refreshFeeds(final boolean focus) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppLogger.info(TAG, "notify nowwwwwwwwwwwwww");
                FeedModelOnMedia feed = feedBusiness.getLastFeed();
                if (feed == null || feed.getFeedContent() == null || TextUtils.isEmpty(feed.getFeedContent().getUrl())) {
                    return;
                }
                for (int i = 0; i < feeds.size(); i++) {
                    FeedModelOnMedia feedModel = feeds.get(i);
                    if (feedModel == null || feedModel.getFeedContent() == null ||
                            TextUtils.isEmpty(feedModel.getFeedContent().getUrl()))
                        break;
                    if (feedModel.getFeedContent().getUrl().equals(feed.getFeedContent().getUrl())) {
                        feedModel.getFeedContent().setCountShare(feed.getFeedContent().getCountShare());
                        feedModel.getFeedContent().setCountComment(feed.getFeedContent().getCountComment());
                        feedModel.getFeedContent().setCountLike(feed.getFeedContent().getCountLike());
                        feedModel.setIsLike(feed.getIsLike());
                    }
                }
                adapter.notifyDataSetChanged();
                if (focus) {
                    listView.setSelection(1);
                }
            }
        });
    }

    public void openComments(FeedModelOnMedia feedAction) {
        if (connectionFeedListener != null) {
            connectionFeedListener.openComment(feedAction);
        }
    }

    @Override
    public void onXmppConnecting() {
    }

    /**
     * Feed clicks go to the helper together with the host listener and this fragment as the dialog
     * listener.
     */
    @Override
    public void onFeed(FeedModelOnMedia feedAction) {
        feedHelper.onFeedItemClicked(feedAction, gaCategory, gaAction, connectionFeedListener, dialogListener);
    }

    /**
     * Shows the report and copy-link options menu for the feed.
     */
    @Override
    public void onFeedDelete(FeedModelOnMedia feedAction) {
        showFeedOptions(feedAction);
        activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_option_feed);
    }

    /**
     * Shows the copy-text menu for a non-null feed.
     */
    @Override
    public void onFeedReport(FeedModelOnMedia feedModel) {
        if (feedModel != null)
            showCopyMenu(feedModel);
    }

    /**
     * needRefresh decides the jump to the first feed row; focus is only logged.
     */
    @Override
    public void onStateChanged(boolean focus, boolean needRefresh) {
        AppLogger.info(TAG, "notifyFeedOnMedia: " + focus + " selection: " + needRefresh);
        refreshFeeds(needRefresh);
    }

    @Override
    public void onXmppDisconnected() {
    }

    @Override
    public void onXmppConnected() {
    }

    /**
     * Fires when contact data changes. It re-resolves the arguments and rebinds, so a contact or
     * stranger that was missing at the first resolveContact gets shown.
     */
    @Override
    public void onReady() {
        AppLogger.warn(TAG, "onContactChange");
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                resolveContact();
                bindContactInfo();
            }
        });
    }

    /**
     * Takes managers and the API client from the application. The host must be a
     * ContactDetailActivity that implements ProfileCallback and FeedCommentListener; a missing
     * type throws ClassCastException and attaching fails.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (ContactDetailActivity) activity;
        app = (ApplicationController) activity.getApplicationContext();
        sessionManager = app.getAccountManager();
        avatarBusiness = app.getAvatarManager();
        contactBusiness = app.getContactManager();
        feedBusiness = app.getFeedManager();
        account = sessionManager.getCurrentUser();
        photoGallery = app.getImageProfileBusiness();
        profileImageManager = ImageDisplayManager.getInstance(app.getApplicationContext());
        mediaManager = app.getMusicManager();
        onMediaApi = new OnMediaApi(app);
        try {
            callback = (ProfileCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }

        try {
            connectionFeedListener = (FeedCommentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ConnectionFeedInterface");
        }
    }

    /**
     * Fills the header from the contact when one is resolved, otherwise from the stranger, and
     * closes the activity when there is neither. App users show gender, age and status. Others get
     * a fixed status line and a chat or invite label depending on network membership. Both paths
     * show any cached cover, and then fetchContactInfo asks the server for the cover and album.
     */
    private void bindContactInfo() {
        if (contact == null && strangerContact == null) {
            activity.finish();
            return;
        }
        String phoneNumber = "";
        String status = "";
        int avatarSize = (int) resources.getDimension(R.dimen.avatar_small_size);
        if (contact != null) {
            AppLogger.warn(TAG, "mPhoneNumber" + contact.getPhoneNumber());
            moreButton.setImageResource(R.drawable.ic_profile_edit);
            isNonContact = false;
            avatarBusiness.displayAvatar(avatarImage, avatarText, contact, avatarSize);
            avatarUrl = avatarBusiness.buildAvatarUrl(contact.getLastChangeAvatar(), contact.getPhoneNumber(), avatarSize);
            nameText.setText(contact.getName());
            phoneNumber = contact.getPhoneNumber();
            status = contact.getStatus();
            // Gender 0 is female, 1 is male, and any other value hides the label. The dot drawable
            // that separates gender from age appears only when a birthday is shown.
            if (contact.isMochaUser()) {
                if (contact.getGender() == 0) {
                    genderText.setText(resources.getString(R.string.sex_female));
                    genderText.setVisibility(View.VISIBLE);
                } else if (contact.getGender() == 1) {
                    genderText.setText(resources.getString(R.string.sex_male));
                    genderText.setVisibility(View.VISIBLE);
                } else {
                    genderText.setVisibility(View.GONE); // other
                }
                if (contact.hasBirthday()) {
                    birthdayValue = TimeHelper.formatBirthday(contact.getBirthday());
                    age = TimeHelper.getAge(TimeHelper.getBirthdayTime(contact.getBirthday()));
                    birthdayText.setText(String.valueOf(age));
                    birthdayText.setVisibility(View.VISIBLE);
                    genderText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(activity,
                            R.drawable.ic_dot), null);
                } else {
                    genderText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    birthdayText.setVisibility(View.GONE);
                }
                if (status != null && status.length() > 0) {
                    statusText.setEmoticon(activity, status, contact.getStatusId(), contact);
                    statusText.setVisibility(View.VISIBLE);
                } else {
                    statusText.setText("");
                    statusText.setVisibility(View.GONE);
                }
                messageButton.setText(resources.getText(R.string.chat));
            } else if (!contact.isInNetwork()) {
                // Contacts who are not app users and not in network get the invite label.
                // In-network ones get chat only if the current account is also in network.
                birthdayText.setVisibility(View.GONE);
                genderText.setVisibility(View.GONE);
                messageButton.setText(resources.getText(R.string.title_banner_invite));
                statusText.setText(resources.getString(R.string.status_invite_mocha));
                statusText.setVisibility(View.VISIBLE);
            } else if (account.isInNetwork()) {
                messageButton.setText(resources.getText(R.string.chat));
                birthdayText.setVisibility(View.GONE);
                genderText.setVisibility(View.GONE);
                statusText.setText(resources.getString(R.string.status_non_mocha));
                statusText.setVisibility(View.VISIBLE);
            } else {
                messageButton.setText(resources.getText(R.string.title_banner_invite));
                birthdayText.setVisibility(View.GONE);
                genderText.setVisibility(View.GONE);
                statusText.setText(resources.getString(R.string.status_invite_mocha));
                statusText.setVisibility(View.VISIBLE);
            }
            //bind cover image
            profileImage = profileImageManager.getCoverImage(contact.getPhoneNumber());
            if (profileImage != null) {
                loadCoverImage();
            }
        } else if (strangerContact != null) {
            // Strangers pass number rather than msisdn to fetchContactInfo; state 1 marks one
            // shown with full app-user details.
            moreButton.setImageResource(R.drawable.ic_add_white);
            isNonContact = true;
            avatarBusiness.displayAvatar(avatarImage, avatarText, strangerContact.getPhoneNumber(), avatarSize);
            avatarUrl = avatarBusiness.buildAvatarUrl(strangerContact.getLastChangeAvatar(), strangerContact.getPhoneNumber(), avatarSize);
            nameText.setText(strangerContact.getDisplayName(app));
            phoneNumber = number;
            status = strangerContact.getChatName();
            if (strangerContact.getState() == 1) {
                if (strangerContact.getGender() == 0) {
                    genderText.setText(resources.getString(R.string.sex_female));
                    genderText.setVisibility(View.VISIBLE);
                } else if (strangerContact.getGender() == 1) {
                    genderText.setText(resources.getString(R.string.sex_male));
                    genderText.setVisibility(View.VISIBLE);
                } else {
                    genderText.setVisibility(View.GONE); // other
                }
                if (strangerContact.hasBirthday()) {
                    birthdayValue = TimeHelper.formatBirthday(strangerContact.getBirthday());
                    age = TimeHelper.getAge(TimeHelper.getBirthdayTime(strangerContact.getBirthday()));
                    birthdayText.setText(String.valueOf(age));
                    birthdayText.setVisibility(View.VISIBLE);
                    genderText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(activity,
                            R.drawable.ic_dot), null);
                } else {
                    genderText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    birthdayText.setVisibility(View.GONE);
                }
                if (status != null && status.length() > 0) {
                    statusText.setEmoticon(activity, status, (int) strangerContact.getId(), strangerContact);
                    statusText.setVisibility(View.VISIBLE);
                } else {
                    statusText.setText("");
                    statusText.setVisibility(View.GONE);
                }
                messageButton.setText(resources.getText(R.string.chat));
            } else if (!PhoneNumberHelper.getInstance().isInNetworkNumber(strangerContact.getPhoneNumber())) {
                messageButton.setText(resources.getText(R.string.title_banner_invite));
                statusText.setText(resources.getString(R.string.status_invite_mocha));
                statusText.setVisibility(View.VISIBLE);
                birthdayText.setVisibility(View.GONE);
                genderText.setVisibility(View.GONE);
            } else {
                messageButton.setText(resources.getText(R.string.chat));
                statusText.setText(resources.getString(R.string.status_non_mocha));
                statusText.setVisibility(View.VISIBLE);
                birthdayText.setVisibility(View.GONE);
                genderText.setVisibility(View.GONE);
            }
            //bind cover image
            profileImage = profileImageManager.getCoverImage(strangerContact.getPhoneNumber());
            if (profileImage != null) {
                loadCoverImage();
            }
        }
        fetchContactInfo(phoneNumber);//get album list
        // The row holding gender and birthday is hidden when both of them are hidden.
        if (genderText.getVisibility() == View.VISIBLE ||
                birthdayText.getVisibility() == View.VISIBLE) {
            birthdayLayout.setVisibility(View.VISIBLE);
        } else {
            birthdayLayout.setVisibility(View.GONE);
        }
        if (statusText.getVisibility() == View.VISIBLE) {
            updateStatusBackground();
        }
    }

    /**
     * update status background
     */
    private void updateStatusBackground() {
        // The line count is known only after layout, so the check is posted to the view. One line
        // or fewer gets the nic_quote background, and more lines get ic_quote.
        if (activity == null || statusText == null)
            return;
        statusText.post(new Runnable() {
            @Override
            public void run() {
                int count = statusText.getLineCount();
                AppLogger.info(TAG, "lineCount=" + count);
                if (count <= 1) {
                    statusText.setBackgroundResource(R.drawable.nic_quote);
                } else if (count > 1) {
                    statusText.setBackgroundResource(R.drawable.ic_quote);
                }
            }
        });
    }

    /**
     * Asks the server for the shown number's cover and album. An empty number, an error or a null
     * model still calls loadCoverImage, so the cover falls back to a default. On success the album
     * list is refilled in place, the cover and grid are redrawn, and the album is stored on the
     * stranger or the contact according to isNonContact.
     */
    public void fetchContactInfo(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            loadCoverImage();
            return;
        }
        AppLogger.warn(TAG, "getInfoContactFromNumber");
        ContactRequestHelper.getInstance(app).getInfoContactFromNumber(phoneNumber, new ContactRequestHelper.ContactInfoCallback2() {
            @Override
            public void onError(int errorCode) {
                loadCoverImage();
                AppLogger.error(TAG, "Error getInfoContactFromNumber: " + errorCode);
            }

            @Override
            public void onContactInfo(ContactModel contactModel) {
                if (contactModel != null) {
                    profileImage = contactModel.getImageCover();
                    if (albumImages == null) {
                        albumImages = new ArrayList<>();
                    } else {
                        albumImages.clear();
                    }
                    albumImages.addAll(contactModel.getImageAlbum());
                    loadCoverImage();
                    loadAlbumImages();
                    // isNonContact was set in bindContactInfo together with whichever of
                    // strangerContact or contact is in use.
                    if (isNonContact) {
                        strangerContact.setImageAlbum(contactModel.getImageAlbum());
                    } else {
                        contact.setImageAlbum(contactModel.getImageAlbum());
                    }
                } else {
                    loadCoverImage();
                }

            }
        });
    }

    /**
     * Without a cover, the default-type image is shown instead. Each call also resets the cover
     * tap to preview the cover alone, passing index -1.
     */
    private void loadCoverImage() {
        if (profileImage == null) {
            profileImage = new ImageProfile();
            profileImage.setTypeImage(1);//default image
        }
        photoGallery.displayImageProfile(coverImage, profileImage, false);
        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPreviewImage(-1);
            }
        });
    }

    /**
     * An empty album hides the whole grid section and leaves albumImages non-null for openAlbum.
     * Otherwise click handlers are attached and the grid helper fills the thumbnails, rows and
     * show-all link.
     */
    private void loadAlbumImages() {
        if (albumImages == null || albumImages.isEmpty()) {
            albumImages = new ArrayList<>();
            imageViewLayout.setVisibility(View.GONE);
        } else {
            imageViewLayout.setVisibility(View.VISIBLE);
            setupPhotoClicks();
            photoGallery.displayImageGrid(albumImages,
                    photoViews, showAllAlbumLayout, smallImagesLayout, bigImagesLayout, false);
        }
    }

    /**
     * Opens the full album in a new task with the image list and phone number. The activity is
     * started with request code 1, which onActivityResult only passes to the superclass.
     */
    private void openAlbum() {
        activity.trackEventByIds(gaCategory, R.string.ga_action_interaction, R.string.ga_label_show_all_album);
        if (albumImages == null)
            albumImages = new ArrayList<>();
        Intent intent = new Intent(app, AlbumViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("list_image", albumImages);
        intent.putExtra("hire_remove_btn", true);
        intent.putExtra("fragment_type", 0);
        // contact_type is 1 for a stranger and 2 for a saved contact.
        intent.putExtra("contact_type", isNonContact ? 1 : 2);
        intent.putExtra("phone_number", isNonContact ? strangerContact.getPhoneNumber() : contact.getPhoneNumber());
        activity.startActivityForResult(intent, 1);
    }

    /**
     * Each thumbnail maps its slot to an album position through getGridImageIndex, given the
     * number of images in the grid.
     */
    private void setupPhotoClicks() {
        for (int i = 0; i < 5; i++) {
            final int index = i;
            photoViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (photoGallery != null && albumImages != null && albumImages.size() != 0) {
                        // The count is capped at the five grid slots: with 7 images, 5 is passed.
                        int indexInList = photoGallery.getGridImageIndex(Math.min(5, albumImages.size()), index);
                        showPreviewImage(indexInList);
                    } else {
                        AppLogger.warn(TAG, "NULL CMNR");
                    }
                }
            });
        }
    }

    /**
     * A non-negative index previews the album from that position; a negative one previews only the
     * cover, at index 0.
     */
    public void showPreviewImage(int indexInList) {
        ArrayList<ImageProfile> thumbnails = new ArrayList<>();
        int index = 0;
        if (indexInList >= 0) {
            thumbnails = albumImages;
            index = indexInList;
        } else {
            thumbnails.add(profileImage);
            index = 0;
        }
        Intent intent = new Intent(app, PreviewImageProfileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("list_image", thumbnails);
        intent.putExtra("current_image", index);
        intent.putExtra("display_avatar_cover", true);
        intent.putExtra("thread_name", threadName);
        intent.putExtra("phone_number", msisdn);
        activity.startActivity(intent);
    }

    /**
     * On success it stores the server's follow state and updates the button; errors are only
     * logged, so the button stays hidden.
     */
    private void loadFollowStatus() {
        ContactRequestHelper.getInstance(app).getDetailFollow(msisdn, new ContactRequestHelper.FollowCallback() {
            @Override
            public void onSuccess(int follow) {
                followStatus = follow;
                updateFollowButton();
            }

            @Override
            public void onError(int errorCode) {
                AppLogger.warn(TAG, "getDetailFollow onError: " + errorCode);
            }
        });
    }

    /**
     * Unfollowing takes two steps: a one-item menu (225), then a confirm dialog naming the user.
     * Confirming sends the same follow request with the current status 3, and the reply sets the
     * new status.
     */
    private void showUnfollowDialog() {
        ArrayList<MenuItem> menuItems = new ArrayList<>();
        MenuItem menuItem = new MenuItem(activity,
                resources.getString(R.string.contact_follow_menu_un_follow), -1, null, 225);
        menuItems.add(menuItem);
        DialogHelper.getInstance((Context) activity).showContextMenu(getFragmentManager(), null, menuItems, new ClickHandler.ClickCallback() {
            @Override
            public void onItemClick2(View v, Object userData, final int position) {
                String name = nameText.getText().toString();
                String content = String.format(resources.getString(R.string.msg_confirm_social_unfriend), name);
                DialogHelper.getInstance((Context) activity).showMessageDialog(getFragmentManager(), null, content,
                        new ClickHandler.ClickCallback() {
                            @Override
                            public void onItemClick2(View v, Object userData, int position) {
                                sendFollowRequest();
                            }
                        }, null, 229);
            }
        });
    }

    /**
     * Sends the follow toggle with the current followStatus under a progress dialog that is
     * dismissed in both outcomes. Only a success changes followStatus and the button.
     */
    private void sendFollowRequest() {
        activity.showProgressDialogByRes(null, R.string.waiting);
        String name = nameText.getText().toString();
        ContactRequestHelper.getInstance(app).handleFollow(msisdn, name, 1, followStatus,
                new ContactRequestHelper.FollowCallback() {
                    @Override
                    public void onSuccess(int follow) {
                        activity.dismissProgressDialog();
                        followStatus = follow;
                        updateFollowButton();
                    }

                    @Override
                    public void onError(int errorCode) {
                        activity.dismissProgressDialog();
                        activity.showToast(R.string.e601_error_but_undefined);
                    }
                });
    }


    /**
     * Unfollows the feed's author. The reply counts as success only when it is JSON with a code of
     * 200; a missing code, another code or a parse failure all end in the error toast.
     */
    private void unfollowUser(FeedModelOnMedia feedModel) {
        if (!NetworkHelper.isConnected(activity)) {
            activity.showToast(R.string.no_connectivity_check_again);
            return;
        }

        onMediaApi.unFollowFriend(feedModel.getUserInfo().getMsisdn(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject mRoot = new JSONObject(response);
                    if (!mRoot.has("code")) throw new Exception();
                    int code = JsonHelper.getInt(mRoot, "code", 0);
                    if (code != 200) throw new Exception();
                    activity.showToast(R.string.onmedia_action_success);
                } catch (Exception e) {
                    activity.showToast(R.string.e601_error_but_undefined);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                activity.showToast(R.string.e601_error_but_undefined);
            }
        });
    }

    /**
     * Confirming returns code 208 with the feed to onItemClick2, which calls reportFeed.
     */
    private void confirmReport(final FeedModelOnMedia feedModel) {
        String ok = resources.getString(R.string.ok);
        String cancel = resources.getString(R.string.cancel);
        String title = resources.getString(R.string.onmedia_setting_report);
        String msg = resources.getString(R.string.onmedia_message_report);
        DialogHelper.getInstance((Context) activity).showConfirmDialog(getFragmentManager(),
                title,
                msg,
                ok, cancel,
                this, feedModel, 208);
    }

    /**
     * Uses the same reply check as unfollowUser: JSON with code 200 counts as success, and
     * anything else gives the error toast.
     */
    private void reportFeed(FeedModelOnMedia feedModel) {
        if (!NetworkHelper.isConnected(activity)) {
            activity.showToast(R.string.no_connectivity_check_again);
            return;
        }

        onMediaApi.reportViolation(feedModel, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject mRoot = new JSONObject(response);
                    if (!mRoot.has("code")) throw new Exception();
                    int code = JsonHelper.getInt(mRoot, "code", 0);
                    if (code != 200) throw new Exception();
                    activity.showToast(R.string.onmedia_action_success);
                } catch (Exception e) {
                    activity.showToast(R.string.e601_error_but_undefined);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                activity.showToast(R.string.e601_error_but_undefined);
            }
        });
    }

    /**
     * Confirming returns code 207 with the feed to onItemClick2, which calls unfollowUser.
     */
    private void confirmUnfollow(FeedModelOnMedia feedModel) {
        String ok = resources.getString(R.string.ok);
        String cancel = resources.getString(R.string.cancel);
        String title = resources.getString(R.string.onmedia_setting_unfollow_text1);
        String msg = resources.getString(R.string.onmedia_message_unfollow);
        DialogHelper.getInstance((Context) activity).showConfirmDialog(getFragmentManager(),
                title,
                msg,
                ok, cancel,
                this, feedModel, 207);
    }

    /**
     * A feed already shared, or a tap while offline, stops with a toast. Otherwise the count rises
     * by one at once. A code other than 200, a missing code, bad JSON or a network error rolls it
     * back with -1, which also clears the shared mark.
     */
    public void shareFeed(final FeedModelOnMedia feedModel) {
        if (feedModel.getIsShare() == 1) {
            activity.showToast(R.string.onmedia_already_shared);
            return;
        }
        if (!NetworkHelper.isConnected(activity)) {
            activity.showToast(R.string.no_connectivity_check_again);
            return;
        }
        updateShareCount(feedModel, 1);
        onMediaApi.logApp(feedModel.getFeedContent().getUrl(), "", FeedModelOnMedia.ActionLogApp.SHARE, "",
                feedModel.getStringRowId(), "", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppLogger.info(TAG, "actionShare: onresponse: " + response);
                        try {
                            JSONObject entry = new JSONObject(response);
                            if (entry.has("code")) {
                                int code = entry.getInt("code");
                                if (code == 200) {
                                    activity.showToast(R.string.onmedia_share_success);
                                } else {
                                    updateShareCount(feedModel, -1);
                                    activity.showToast(R.string.e601_error_but_undefined);
                                }
                            } else {
                                updateShareCount(feedModel, -1);
                                activity.showToast(R.string.e601_error_but_undefined);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            updateShareCount(feedModel, -1);
                            activity.showToast(R.string.e601_error_but_undefined);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //rollback
                        updateShareCount(feedModel, -1);
                        activity.showToast(R.string.e601_error_but_undefined);
                    }
                });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * feedHelper needs the activity set in onAttach, which runs before onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ga
        gaCategory = R.string.ga_category_onmedia;
        gaAction = R.string.ga_onmedia_action_friend_profile;
        dialogListener = this;
        feedHelper = new OnMediaActionHelper(activity);
    }

    /**
     * The order of calls matters: photoViews must exist before initViews fills it, and the views
     * before the listeners. resolveContact must run before setupAdapter and bindContactInfo, which
     * read contact, number and msisdn. The first timeline page is loaded only when OnMedia is
     * enabled.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AppLogger.info(TAG, "onCreateView");
        View rootView = inflater
                .inflate(R.layout.fragment_profile2, container, false);
        photoViews = new SquareImageView[5];
        initViews(rootView, inflater, container);
        initListeners();
        resolveContact();
        setupAdapter();
        bindContactInfo();
        loadFollowStatus();
        if (app.getBannerManager().isOnMediaEnabled()) loadFeeds("");
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Releases the avatar bitmap together with the view hierarchy.
        avatarImage.setImageBitmap(null);
        super.onDestroyView();
    }

    /**
     * Clearing callback stops openChat and the more button from acting. Clearing handler makes
     * later presence and ready callbacks return early.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
        handler = null;
    }

    /**
     * Unregisters exactly what onResume registered, so callbacks stop reaching the paused
     * fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        ListenerManager.getInstance().removeLoadCompleteListener((SwipeVisibilityListener) this);
        ListenerManager.getInstance().removeContactListener(this);
        XmppConnectionManager.removeListener(this);
    }

    /**
     * Registers the contact, XMPP and load listeners and creates the handler if it is missing. It
     * also refreshes the title and redraws any loaded feeds.
     */
    @Override
    public void onResume() {
        AppLogger.warn(TAG, "onResume");
        userClickPending = true;
        ListenerManager.getInstance().addContactListener(this);
        refreshName();
        XmppConnectionManager.addListener(this);
        ListenerManager.getInstance().addLoadCompleteListener((SwipeVisibilityListener) this);
        if (handler == null) {
            handler = new Handler();
        }
        if (adapter != null && adapter.getCount() != 0) {
            adapter.notifyDataSetChanged();
            AppLogger.info(TAG, "notify when resume");
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Implemented by the host activity to open a chat with a number, a saved contact by id, or a
     * number with an optional name; this fragment always passes null as the name.
     */
    public interface ProfileCallback {
        void onChatRequested(String number);

        void onContactRequested(String code);

        void onContactWithNameRequested(String number, String name);
    }
}
