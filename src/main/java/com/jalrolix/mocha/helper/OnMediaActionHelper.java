/*
 * Turns taps and share requests on feed items into screen launches, playback and new posts. One
 * shared helper, created and re-pointed by getInstance, holds the latest activity plus managers
 * fetched once from the application; every screen launch, toast, dialog and tracked event goes
 * through that activity. Feed clicks are dispatched by item type: links go to the listener, while
 * songs, albums and videos first pass a check for an active music session that may show a confirm
 * dialog. Link sharing normalizes the text, reuses a feed that already holds that URL or fetches
 * metadata from the server, then opens the share dialog and adds the posted feed to the manager's
 * lists.
 */
package com.jalrolix.mocha.helper;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.jalrolix.mocha.activity.BaseSlidingFragmentActivity;
import com.jalrolix.mocha.activity.ContactDetailActivity;
import com.jalrolix.mocha.activity.ProfileActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.database.model.MenuItem;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.database.model.UserInfo;
import com.jalrolix.mocha.database.model.onmedia.FeedContent;
import com.jalrolix.mocha.database.model.onmedia.FeedModelOnMedia;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.listener.FeedCommentListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.FeedManager;
import com.jalrolix.mocha.manager.MessageManager;
import com.jalrolix.mocha.manager.StrangerMusicManager;
import com.jalrolix.mocha.restful.OnMediaApi;
import com.jalrolix.mocha.ui.OnMediaShareDialog;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Handles actions on feed items: clicks on songs, videos and links, opening a user's profile or
 * contact screen, sharing a link, and sharing a captured view. There is one shared instance, tied
 * to the activity passed on the latest call.
 */
public class OnMediaActionHelper {
    private static final String TAG = "h";
    /**
     * Shared instance, set on the first getInstance call and never cleared here; its activity
     * field is overwritten by each later call.
     */
    public static OnMediaActionHelper instance;
    public ApplicationController appController;
    public Resources resources;
    public FeedManager feedManager;
    public StrangerMusicManager dataManager;
    /**
     * Activity used for every intent, toast, dialog and tracking call, so actions always run
     * against whichever activity last called getInstance.
     */
    public BaseSlidingFragmentActivity activity;

    /**
     * Reads the application from the given activity and caches its resources and managers; only
     * the activity field is replaced later, so these stay bound to the same application object.
     */
    public OnMediaActionHelper(BaseSlidingFragmentActivity activity) {
        this.activity = activity;
        appController = (ApplicationController) this.activity.getApplication();
        resources = appController.getResources();
        dataManager = appController.getCallManager();
        feedManager = appController.getLocationManager();

    }

    /**
     * Later calls return that same instance and make it use the activity passed on that call.
     */
    public static OnMediaActionHelper getInstance(BaseSlidingFragmentActivity activity) {
        if (instance == null) {
            instance = new OnMediaActionHelper(activity);
        } else {
            instance.activity = activity;
        }
        return instance;
    }

    /**
     * Paints a white background on the view itself, which stays changed after the capture, then
     * draws it into a new bitmap of the same size. RGB_565 keeps no alpha channel, so the white
     * background also fills the transparent areas. The view must already be laid out, since
     * Bitmap.createBitmap throws when the width or height is zero.
     */
    private Bitmap captureView(View rootView) {
        rootView.setBackgroundColor(ContextCompat.getColor(appController, R.color.white));
        AppLogger.info(TAG, "width: " + rootView.getWidth() + " height: " + rootView
                .getHeight());
        Bitmap bm = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.RGB_565);
        final Canvas c = new Canvas(bm);
        rootView.draw(c);
        return bm;
    }

    /**
     * Captures only the child with id layout_horoscope_share inside the given view, hands the
     * bitmap to the activity's Facebook share, then logs the share-total event under the caller's
     * category and action.
     */
    public void shareViewToFacebook(View view, int categoryID, int actionID) {
        Bitmap bitmap = captureView(view.findViewById(R.id.layout_horoscope_share));
        activity.shareBitmapToFacebook(bitmap);
        activity.trackEventByIds(categoryID, actionID,
                R.string.ga_onmedia_label_share_fb_total);
    }

    /**
     * Opens the contact detail screen in detail type 1, keyed by the saved contact's number id.
     */
    private void openContactDetail(ContactModel entry) {
        Intent intent = new Intent(activity, ContactDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("CONTACT_DETAIL_TYPE", 1);
        bundle.putString("number_id", entry.getNumberId());
        intent.putExtras(bundle);
        activity.startActivityAnimated(intent, true);
    }

    /**
     * Opens the contact detail screen in detail type 5 for an official account, passing its id,
     * name and avatar URL.
     */
    private void openOfficialDetail(String msisdn, String name, String avatarUrl) {
        Intent intent = new Intent(activity, ContactDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("CONTACT_DETAIL_TYPE", 5);
        bundle.putString("official_id", msisdn);
        bundle.putString("official_name", name);
        bundle.putString("official_avatar", avatarUrl);
        intent.putExtras(bundle);
        activity.startActivityAnimated(intent, true);
    }

    private void openProfile() {
        Intent intent = new Intent(activity, ProfileActivity.class);
        activity.startActivityAnimated(intent, true);
    }


    /**
     * Opens the contact detail screen in detail type 4 for a number not in the contacts, passing
     * its name, avatar, number and status text.
     */
    private void openStrangerDetail(String number, String name, String avatar, String status) {
        Intent intent = new Intent(activity, ContactDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("CONTACT_DETAIL_TYPE", 4);
        bundle.putString("name", name);
        bundle.putString("lc_avatar", avatar);
        bundle.putString("STRANGER_PHONE_NUMBER", number);
        bundle.putString("status", status);
        intent.putExtras(bundle);
        activity.startActivityAnimated(intent, true);
    }

    /**
     * Picks the screen in a fixed order: own number first, then user type, then whether the number
     * is on Mocha. Example: a Mocha user of type 0 whose number is saved with a number id opens
     * the contact screen; the same user without a saved entry opens the stranger screen with an
     * empty status. Any type other than 0 or 2 does nothing.
     */
    public void openUserProfile(UserInfo userInfo) {
        String myNumber = appController.getAccountManager().getMyNumber();
        if (userInfo.getMsisdn().equals(myNumber)) {
            openProfile();
        } else {
            // 0: normal user, 2: official account
            if (userInfo.getUser_type() == 0) {
                if (userInfo.isUserMocha()) {
                    ContactModel entry = appController.getContactManager().getPhoneNumberByKey
                            (userInfo.getMsisdn());
                    if (entry != null && entry.getNumberId() != null) {
                        openContactDetail(entry);
                    } else {
                        openStrangerDetail(userInfo.getMsisdn(), userInfo.getName(), userInfo
                                .getAvatar(), "");
                    }
                } else {
                    // A user who is not on Mocha gets the contact screen only when the number is
                    // valid, the current account is valid and the number is in the contacts; each
                    // failed case shows the same not-a-Mocha-user toast.
                    ReengAccount account = appController.getAccountManager().getCurrentAccount();
                    if (PhoneNumberHelper.getInstance().isValidPhoneNumber(userInfo.getMsisdn())
                            && account.isAccountValid()) {
                        ContactModel entry = appController.getContactManager().getPhoneNumberByKey
                                (userInfo.getMsisdn());
                        if (entry != null) openContactDetail(entry);
                        else activity.showToast(R.string.number_not_user_mocha);
                    } else {
                        activity.showToast(R.string.number_not_user_mocha);
                    }
                }
            } else if (userInfo.getUser_type() == 2) {
                openOfficialDetail(userInfo.getMsisdn(), userInfo.getName(), userInfo.getAvatar());
            }
        }
    }

    /**
     * Each branch tracks its event even when nothing opens, for example a news item with an empty
     * URL. Audio and image items are logged with the news label. An unknown type is only logged
     * and tracks no event.
     */
    public void onFeedItemClicked(FeedModelOnMedia feedModel, int categoryId,
                                  int actionId,
                                  final FeedCommentListener listener,
                                  ClickHandler.ClickCallback clickListener) {
        FeedContent feedContent = feedModel.getFeedContent();
        String type = feedContent.getItemType();
        if (type.equals("song") || type.equals("album")) {
            handleMediaClick(feedModel, listener, clickListener);
            activity.trackEventByIds(categoryId, actionId,
                    R.string.ga_onmedia_label_click_song);
        } else if (type.equals("video")) {
            handleMediaClick(feedModel, listener, clickListener);
            activity.trackEventByIds(categoryId, actionId,
                    R.string.ga_onmedia_label_click_video);
        } else if (type.equals("news")) {
            // The link branches call the listener without a null check, so callers that click
            // news, audio, image or total items must pass one.
            if (!TextUtils.isEmpty(feedContent.getUrl()))
                listener.onOpenFeedLink(feedModel);
            activity.trackEventByIds(categoryId, actionId,
                    R.string.ga_onmedia_label_click_news);
        } else if (type.equals("audio")) {
            if (!TextUtils.isEmpty(feedContent.getUrl()))
                listener.onOpenFeedLink(feedModel);
            activity.trackEventByIds(categoryId, actionId,
                    R.string.ga_onmedia_label_click_news);
        } else if (type.equals("image")) {
            if (!TextUtils.isEmpty(feedContent.getUrl()))
                listener.onOpenFeedLink(feedModel);
            activity.trackEventByIds(categoryId, actionId,
                    R.string.ga_onmedia_label_click_news);
        } else if (type.equals("total")) {
            if (!TextUtils.isEmpty(feedContent.getUrl()))
                listener.onOpenFeedLink(feedModel);
            activity.trackEventByIds(categoryId, actionId,
                    R.string.ga_onmedia_label_click_total);
        } else {
            AppLogger.info(TAG, "Loi roi@@@@");
        }
    }

    /**
     * Videos without a media URL fall back to opening the feed link. Any other playback first
     * checks for an active music session, which routes to the warning dialog.
     */
    private void handleMediaClick(FeedModelOnMedia feedModel,
                                  final FeedCommentListener listener,
                                  ClickHandler.ClickCallback clickListener) {
        FeedContent feedContent = feedModel.getFeedContent();
        String type = feedContent.getItemType();
        if (type.equals("video")) {
            if (TextUtils.isEmpty(feedContent.getMediaUrl())) {
                if (listener != null) {
                    listener.onOpenFeedLink(feedModel);
                }
            } else {
                if (dataManager.isInSession()) {
                    playMediaWithWarning(feedModel, clickListener, listener);
                } else {
                    // Pauses music that is already playing before the video starts, so the two
                    // never play together.
                    if (appController.getConnectionManager().isPlaying())
                        appController.getConnectionManager().pauseMusic();
                    if (!TextUtils.isEmpty(feedContent.getMediaUrl())) {
                        if (listener != null) {
                            listener.playVideo(feedModel);
                        }
                    }
                }
            }
        } else {
            if (dataManager.isInSession()) {
                playMediaWithWarning(feedModel, clickListener, listener);
            } else {
                // If the player is already playing from a feed and that feed has the same URL, the
                // player is only shown again and playback is not restarted. A different URL starts
                // fresh playback. This needs the clicked item's URL to be non-null.
                if (appController.getConnectionManager().isPlayFromFeed() && appController.getLocationManager().getCurrentFeed() != null) {
                    FeedContent feedContentParent = appController.getLocationManager().getCurrentFeed().getFeedContent();
                    if (feedContent.getUrl().equals(feedContentParent.getUrl())) {
                        if (listener != null) {
                            listener.showMusicPlayer(feedModel);
                        }
                    } else {
                        startMediaPlayback(feedModel, listener);
                    }
                } else {
                    startMediaPlayback(feedModel, listener);
                }
            }
        }
    }

    /**
     * Steps run in order: stop the current track, reset listen-together, set the new song, then
     * log it. Setting play-from-feed lets a later click on the same URL reuse the running player
     * through the check in handleMediaClick.
     */
    private void startMediaPlayback(FeedModelOnMedia feedModel,
                                    final FeedCommentListener listener) {
        appController.getConnectionManager().stopPlaying();
        dataManager.resetListenTogether();
        MediaModel mediaModel = feedModel.getFeedContent()
                .getMediaMode();
        appController.getConnectionManager().setCurrentSong(mediaModel);
        appController.getSoundManager().logListenTogether(mediaModel);
        AppLogger.info(TAG, "mediamode: mediaurl: " + mediaModel.getMedia_url() + " itemid: " + mediaModel.getId() + " " +
                "url: " + mediaModel.getUrl());
        appController.getConnectionManager().setPlayFromFeed(true);
        if (listener != null) {
            listener.showMusicPlayer(feedModel);
        }
    }

    /**
     * A confirm dialog appears when a friend's number is set, named by that number's display name,
     * or in a stranger room with the generic stranger label. The dialog passes the click callback,
     * the feed and code 135, so playback after confirming is left to that callback; with neither
     * condition, playback starts right away.
     */
    private void playMediaWithWarning(final FeedModelOnMedia feedModel,
                                      final ClickHandler.ClickCallback clickListener, final FeedCommentListener listener) {
        String musicNumber = dataManager.getFriendNumber();
        MessageManager messageManager = appController.getMessageManager();
        if (!TextUtils.isEmpty(musicNumber)) {
            String number = messageManager.getStrangerDisplayName(musicNumber);
            DialogHelper.getInstance((Context) activity).showConfirmDialog(activity.getSupportFragmentManager(), "", String.format(resources.getString(R.string.warning_quit_music_and_play_onmedia), number), resources.getString(R.string.ok),
                    resources.getString(R.string.cancel), clickListener, feedModel, 135);
        } else if (dataManager.isStrangerRoom()) {
            DialogHelper.getInstance((Context) activity).showConfirmDialog(activity.getSupportFragmentManager(), "", String.format(resources.getString(R.string.warning_quit_music_and_play_onmedia),
                    resources.getString(R.string.stranger)), resources.getString(R.string.ok),
                    resources.getString(R.string.cancel), clickListener, feedModel, 135);
        } else {
            playMedia(feedModel, listener);
        }
    }

    /**
     * Clears the music session and stops the current track for both branches. The song path then
     * sets the feed's media as current, marks play-from-feed, shows the player and logs
     * listen-together last.
     */
    private void playMedia(FeedModelOnMedia feedModel,
                           final FeedCommentListener listener) {
        FeedContent feedContent = feedModel.getFeedContent();
        String type = feedContent.getItemType();
        if (type.equals("video")) {
            dataManager.resetSession();
            appController.getConnectionManager().stopPlaying();
            if (!TextUtils.isEmpty(feedContent.getMediaUrl())) {
                if (listener != null) {
                    listener.playVideo(feedModel);
                }
            }
        } else {
            dataManager.resetSession();
            appController.getConnectionManager().stopPlaying();
            appController.getConnectionManager().setCurrentSong(feedContent
                    .getMediaMode());
            appController.getConnectionManager().setPlayFromFeed(true);
            if (listener != null) {
                listener.showMusicPlayer(feedModel);
            }
            appController.getSoundManager().logListenTogether(feedContent.getMediaMode());
        }
    }


    /**
     * Builds the menu in display order: share-now first, then write-status only for items whose
     * type is not total, then list-share. Each entry carries the feed and its own action code for
     * the click callback. The list therefore holds two or three items.
     */
    public void showShareDialog(FeedModelOnMedia feedModel, ClickHandler.ClickCallback clickListener) {
        ArrayList<MenuItem> mListMenuItem = new ArrayList<>();
        MenuItem editStatus = new MenuItem(activity,
                resources.getString(R.string.onmedia_share_now), -1, feedModel, 192);
        final MenuItem writeStatus = new MenuItem(activity,
                resources.getString(R.string.onmedia_list_share), -1, feedModel, 215);

        mListMenuItem.add(editStatus);
        if (!feedModel.getFeedContent().getItemType().equals("total")) {
            MenuItem tagFrends = new MenuItem(activity,
                    resources.getString(R.string.onmedia_write_status), -1, feedModel, 193);
            mListMenuItem.add(tagFrends);
        }
        mListMenuItem.add(writeStatus);
        if (!mListMenuItem.isEmpty()) {
            DialogHelper.getInstance((Context) activity).showContextMenu(activity.getSupportFragmentManager(), null,
                    mListMenuItem, clickListener);
        }
    }

    public void shareLink(String strLink, int categoryId, int actionId) {
        if (!strLink.startsWith("http")) {
            strLink = "http://" + strLink;
        }
        if (Patterns.WEB_URL.matcher(strLink).matches()) {
            FeedModelOnMedia feedModel = feedManager.findFeedByUrl(strLink);
            if (feedModel != null) {
                // tin moi xuat hien, update tren newsfeed
                AppLogger.info(TAG, "already has url in news feed");
                postSharedLink(feedModel.getFeedContent(), categoryId, actionId);
            } else {
                // chua co tren tin moi, fetch metadata to share
                fetchMetaDataFromServer(strLink, categoryId, actionId);
            }
        } else {
            // chua copy link, hoac copy text bat dong dang link
            String title = resources.getString(R.string.you_must_copy_link);
            String btnOk = resources.getString(R.string.ok);
            DialogHelper.getInstance((Context) activity).showAlertDialog(activity, "", title, btnOk, "", null, null);
        }
    }

    /**
     * Cancels pending requests tagged TAG_GET_METADATA before opening the share dialog. The posted
     * feed goes to the front of the feed list and the temp list and to the end of the post list,
     * then the manager is asked to notify. A success toast and the post-link event follow.
     */
    private void postSharedLink(final FeedContent feedContent, final int categoryId,
                                final int actionId) {
        AppLogger.info(TAG, "handleGetMetaData");
        VolleyRequestManager.getInstance(appController).cancelPendingRequests("TAG_GET_METADATA");
        DialogHelper.getInstance(appController).showShareContentDialog(this.activity, feedContent, new
                OnMediaShareDialog.OnMediaShareListener() {
                    @Override
                    public void onShared(FeedModelOnMedia newFeed) {
                        feedManager.getFeedList().add(0, newFeed);
                        feedManager.getFeedListPost().add(newFeed);
                        feedManager.getTempFeeds().add(0, newFeed);
                        feedManager.showNotify(true, false);
                        //update tab newfeed
                        activity.showToast(R.string.onmedia_share_success);
                        activity.trackEventByIds(categoryId, actionId,
                                R.string.ga_onmedia_label_post_link);
                    }
                });
    }

    /**
     * Without a connection, only a toast is shown and no request is sent. Otherwise a progress
     * dialog stays up until the response or error callback dismisses it.
     */
    private void fetchMetaDataFromServer(String url, final int categoryId, final int actionId) {
        if (!NetworkHelper.isConnected(activity)) {
            activity.showToast(R.string.no_connectivity_check_again);
        } else {
            activity.showProgressDialogByRes("", R.string.loadding_data);
            new OnMediaApi(appController).getMetaData(url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    AppLogger.info(TAG, "getMetaDataFromServer: " + response);
                    activity.dismissProgressDialog();
                    // A response without code, a code 200 without content, or content that parses
                    // to null all show the generic error toast. A non-200 code shows the server's
                    // desc when present. Example: a code of 200 with valid content goes on to
                    // postSharedLink.
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (!jsonObject.has("code")) {
                            activity.showToast(R.string.e601_error_but_undefined);
                        } else if (Integer.parseInt(jsonObject.getString("code")) == 200) {
                            if (jsonObject.has("content")) {
                                String data = jsonObject.getString("content");
                                AppLogger.info(TAG, "content: " + data);
                                Gson gson = new Gson();
                                FeedContent feedContent = gson.fromJson(data,
                                        FeedContent.class);
                                if (feedContent != null) {
                                    postSharedLink(feedContent, categoryId, actionId);
                                } else {
                                    activity.showToast(R.string.e601_error_but_undefined);
                                }
                            } else {
                                activity.showToast(R.string.e601_error_but_undefined);
                            }
                        } else {
                            if (jsonObject.has("desc")) {
                                String desc = jsonObject.getString("desc");
                                activity.showToastWithDuration(desc, Toast
                                        .LENGTH_SHORT);
                            } else {
                                activity.showToast(R.string.e601_error_but_undefined);
                            }
                        }
                    } catch (Exception e) {
                        AppLogger.error(TAG, "getMetaDataFromServer parse error", e);
                        activity.showToast(R.string.e601_error_but_undefined);
                        activity.dismissProgressDialog();
                    }
                }
            }, new Response.ErrorListener() {
                // Network or server failures dismiss the progress dialog and show the same generic
                // error as parse failures.
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    activity.dismissProgressDialog();
                    activity.showToast(R.string.e601_error_but_undefined);
                }
            });
        }
    }

    /**
     * Kept as a separate entry point for user clicks; it follows exactly the rules of
     * openUserProfile.
     */
    public void handleClickUser(UserInfo userInfo) {
        openUserProfile(userInfo);
    }

    /**
     * Entry point for view clicks; it shares the captured view through shareViewToFacebook with
     * the caller's tracking ids.
     */
    public void handleClickView(View view, int categoryId, int actionId) {
        shareViewToFacebook(view, categoryId, actionId);
    }
}
