/*
 * Lets the user share a web link as a feed post with a status that can mention contacts, or edit
 * the status of an existing post. Text in the link field is checked against the web URL pattern. A
 * matching link either reuses a feed already held by FeedManager or has its metadata fetched
 * through OnMediaApi, and showMetaData renders it as a preview. The send button posts the
 * previewed content through shareLink; on success the in-memory feed lists are updated and the
 * host activity is told through FeedActionListener. feedContent, existingFeed and rowId carry
 * state from the link watcher to the send step, and a failed metadata fetch while state is saved
 * is held back until onResume.
 */
package com.jalrolix.mocha.onmedia;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.jalrolix.mocha.adapter.UserTokenAdapter;
import com.jalrolix.mocha.activity.OnMediaActivityNew;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.database.model.UserInfo;
import com.jalrolix.mocha.database.model.onmedia.FeedContent;
import com.jalrolix.mocha.database.model.onmedia.FeedModelOnMedia;
import com.jalrolix.mocha.database.model.onmedia.FeedModelOnMedia.ActionLogApp;
import com.jalrolix.mocha.database.model.onmedia.TagOnMedia;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.ViewHelper;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.FeedManager;
import com.jalrolix.mocha.restful.OnMediaApi;
import com.jalrolix.mocha.ui.CircleImageView;
import com.jalrolix.mocha.ui.tokenautocomplete.TagsCompletionView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ClickCallback so that the retry dialog opened by showRetryDialog reports its
 * confirmation back to onItemClick2.
 */
public class OnMediaPostFragment extends Fragment implements ClickHandler.ClickCallback {
    private static final String TAG = "i";
    private OnMediaActivityNew activity;
    private Resources resources;
    private Handler handler;
    private ApplicationController appController;
    private OnMediaApi feedRestClient;
    private FeedManager feedManager;
    private ReengAccount accountInfo;
    private View rootView;
    private TextView cancelText, postText;
    private ImageView clearLinkButton, videoThumbImage, albumImage, songImage, newFeedImage, pasteLinkButton, sendButton;
    private LinearLayout shareLinkLayout, searchContentLayout, previewFeedLayout, pasteLinkLayout;
    private LinearLayout albumLayout, songLayout, videoLayout, newFeedLayout;
    private TextView videoTitleText, videoSiteText, avatarTextView;
    private TextView albumTitleText, albumSiteText;
    private TextView songTitleText, songSiteText, newFeedTitleText, newFeedSiteText;
    private CircleImageView avatarImage;
    private EditText linkEditText;
    private ProgressBar previewProgress;
    private TagsCompletionView statusTagsView;
    private View dividerView;

    /**
     * Text passed in the "data" argument; onCreateView puts it into the link field, which starts
     * the same watcher flow as typing.
     */
    private String sharedData;
    /**
     * An empty string means a new post; a non-empty id makes the link watcher look up a temp feed
     * by row id. Edit mode overwrites it with the existing feed's row id, and shareLink receives
     * it.
     */
    private String rowId = "";
    private boolean editMode;
    /**
     * Set true in onSaveInstanceState and false in onResume; fetchMetaData's error handler reads
     * it to choose between showing the retry dialog now or deferring it.
     */
    private boolean paused = false;
    /**
     * Set when a metadata fetch fails while paused; onResume then shows the retry dialog for
     * lastLink and clears it.
     */
    private boolean pendingMetaFetch = false;
    private String lastLink;
    /**
     * Feed found by the link watcher for the current link; when present, the metadata fetch is
     * skipped. updateLocalFeed and the edit-success path also use it.
     */
    private FeedModelOnMedia existingFeed;
    /**
     * Metadata of the link shown in the preview; it is null until a preview exists, and while it
     * is null the send button does nothing.
     */
    private FeedContent feedContent;
    /**
     * Chooses the lookup and list updates: 2 makes the watcher use the last feed, 0 makes
     * updateLocalFeed update the main and post lists, and 1 makes it prepend to the temp feeds.
     */
    private int feedType;
    private UserTokenAdapter tagAdapter;
    /**
     * JSON of the mentioned users, rebuilt by shareFeed from the tags in the status field just
     * before each request.
     */
    private String mentionIds = "";

    private FeedActionListener feedListener;

    /**
     * The argument keys written here are the ones onCreate reads back; a null rowId is accepted
     * and turned into an empty string there.
     */
    public static OnMediaPostFragment newInstance(String data, boolean isEditMode, String rowId, int feedType) {
        OnMediaPostFragment fragment = new OnMediaPostFragment();
        Bundle args = new Bundle();
        args.putString("data", data);
        args.putBoolean("edit_feed", isEditMode);
        args.putString("row_id", rowId);
        args.putInt("feed_type", feedType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs rootView inflated and appController set by onAttach. It leaves the paste area visible
     * and hides all four preview variants until showMetaData picks one.
     */
    private void initViews(final LayoutInflater inflater) {
        shareLinkLayout = (LinearLayout) rootView.findViewById(R.id.layout_share_link);
        searchContentLayout = (LinearLayout) rootView.findViewById(R.id.layout_search_content);
        pasteLinkLayout = (LinearLayout) rootView.findViewById(R.id.layout_paste_link);
        previewFeedLayout = (LinearLayout) rootView.findViewById(R.id.layout_preview_feed);
        albumLayout = (LinearLayout) rootView.findViewById(R.id.layout_feed_album);
        songLayout = (LinearLayout) rootView.findViewById(R.id.layout_feed_song);
        videoLayout = (LinearLayout) rootView.findViewById(R.id.layout_feed_video);
        newFeedLayout = (LinearLayout) rootView.findViewById(R.id.layout_feed_new);

        linkEditText = (EditText) rootView.findViewById(R.id.edt_paste_link);
        statusTagsView = (TagsCompletionView) rootView.findViewById(R.id.edt_write_status);
        // The adapter is given the contact manager's list so the status field can suggest users to
        // mention.
        tagAdapter = new UserTokenAdapter(appController, appController.getContactManager().getMochaList(), statusTagsView);
        statusTagsView.setAdapter(tagAdapter);

        previewProgress = (ProgressBar) rootView.findViewById(R.id.progress_preview_link);
        previewProgress.setVisibility(View.GONE);
        pasteLinkButton = (ImageView) rootView.findViewById(R.id.img_paste_link);
        avatarTextView = (TextView) rootView.findViewById(R.id.tvw_onmedia_avatar);
        avatarImage = (CircleImageView) rootView.findViewById(R.id.img_onmedia_avatar);
        sendButton = (ImageView) rootView.findViewById(R.id.img_onmedia_send);

        pasteLinkLayout.setVisibility(View.VISIBLE);
        previewFeedLayout.setVisibility(View.GONE);
        albumLayout.setVisibility(View.GONE);
        songLayout.setVisibility(View.GONE);
        videoLayout.setVisibility(View.GONE);
        newFeedLayout.setVisibility(View.GONE);

        videoThumbImage = (ImageView) rootView.findViewById(R.id.img_feed_video_thumb);
        albumImage = (ImageView) rootView.findViewById(R.id.img_feed_album);
        songImage = (ImageView) rootView.findViewById(R.id.img_feed_song);
        newFeedImage = (ImageView) rootView.findViewById(R.id.img_feed_new);

        videoTitleText = (TextView) rootView.findViewById(R.id.tvw_feed_video_title);
        videoSiteText = (TextView) rootView.findViewById(R.id.tvw_feed_video_site);

        albumTitleText = (TextView) rootView.findViewById(R.id.tvw_feed_album_title);
        albumSiteText = (TextView) rootView.findViewById(R.id.tvw_feed_album_site);

        songTitleText = (TextView) rootView.findViewById(R.id.tvw_feed_song_title);
        songSiteText = (TextView) rootView.findViewById(R.id.tvw_feed_song_site);

        newFeedTitleText = (TextView) rootView.findViewById(R.id.tvw_feed_new_title);
        newFeedSiteText = (TextView) rootView.findViewById(R.id.tvw_feed_new_site);

        clearLinkButton = (ImageView) rootView.findViewById(R.id.img_clear_link);
        // INVISIBLE rather than GONE matters: the link watcher only switches the button to VISIBLE
        // while it is INVISIBLE.
        clearLinkButton.setVisibility(View.INVISIBLE);

        cancelText = (TextView) rootView.findViewById(R.id.tvw_cancel);
        postText = (TextView) rootView.findViewById(R.id.tvw_post);
        cancelText.setText(resources.getString(R.string.cancel).toUpperCase());
        postText.setText(resources.getString(R.string.share).toUpperCase());

        dividerView = rootView.findViewById(R.id.view_divider_post);
        dividerView.setVisibility(View.GONE);
    }

    /**
     * Checks connectivity, then serializes feedContent with Gson as the action data and picks EDIT
     * or POST from editMode. It turns the tagged users into TagOnMedia objects and mention JSON,
     * and sends everything with the raw status text. The response listener decides whether local
     * state is updated.
     */
    private void shareFeed(String url) {
        if (!NetworkHelper.isConnected(activity)) {
            activity.showToast(R.string.no_connectivity_check_again);
            return;
        }

        previewProgress.setVisibility(View.VISIBLE);
        ViewHelper.hideKeyboard(activity);

        String actDataJson = new Gson().toJson(feedContent);
        ActionLogApp type;
        if (editMode) {
            type = ActionLogApp.EDIT;
        } else {
            type = ActionLogApp.POST;
        }
        ArrayList<TagOnMedia> listTag = feedManager.buildTags(statusTagsView.getUserInfo());
        mentionIds = feedManager.tagsToJson(listTag);
        // The raw status must be read before clearTags below, because clearing the tags changes
        // the field this text comes from.
        final String status = ClipboardHelper.getRawText(statusTagsView.getTextTag());
        statusTagsView.clearTags();//  remove all tag
        AppLogger.info(TAG, "text after getRaw: " + status);
        feedRestClient.shareLink(
                url,
                actDataJson,
                type,
                status,
                rowId,
                mentionIds,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppLogger.info(TAG, "actionLike: onresponse: " + response);
                        previewProgress.setVisibility(View.GONE);
                        linkEditText.setText("");
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            if (responseObject.has("code")) {
                                // Only a code of 200 counts as success; any other code, a missing
                                // code or an unparsable body shows the generic error toast.
                                if (responseObject.getInt("code") == 200) {
                                    activity.showToast(R.string.onmedia_share_success);
                                    previewFeedLayout.setVisibility(View.GONE);
                                    pasteLinkLayout.setVisibility(View.GONE);
                                    // An edit only replaces the existing feed's status in memory
                                    // and notifies the listener; the return skips updateLocalFeed,
                                    // so edits never add a feed to the lists. With no existing
                                    // feed, nothing is notified.
                                    if (type == ActionLogApp.EDIT) {
                                        if (existingFeed != null) {
                                            existingFeed.setUserStatus(status);
                                            if (feedListener != null) {
                                                feedListener.onFeedUpdated(existingFeed, true);
                                            }
                                        }
                                        return;
                                    }
                                    // Only posts reach here; status, url and tags are the values
                                    // captured before the request was sent.
                                    updateLocalFeed(status, url, listTag);
                                } else {
                                    activity.showToast(R.string.e601_error_but_undefined);
                                }
                            } else {
                                activity.showToast(R.string.e601_error_but_undefined);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            activity.showToast(R.string.e601_error_but_undefined);
                            previewProgress.setVisibility(View.GONE);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A network failure only shows a toast and hides the spinner; the typed
                        // link and preview stay, so the user can press send again.
                        activity.showToast(R.string.e601_error_but_undefined);
                        previewProgress.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Builds the local model of a newly shared post. With feedType 0 it first reuses the feed in
     * the main list with the same url, then existingFeed, and otherwise a fresh model from
     * feedContent with like and share flags at 0. Other types reuse only the existing feed's
     * content and like flag. In all cases the share count is incremented, e.g. from 4 to 5, and
     * the current account, status, tags and current time are stamped.
     */
    private void updateLocalFeed(String status, String url, ArrayList<TagOnMedia> listTag) {
        FeedModelOnMedia result = new FeedModelOnMedia();
        if (feedType == 0) {

            FeedModelOnMedia feedPost = feedManager.findFeedByUrl(url);
            if (feedPost != null) {
                result = feedPost;
                // Removing the matching feed before it is added at index 0 below moves it to the
                // top instead of listing it twice.
                feedManager.getFeedList().remove(feedPost);
            } else if (existingFeed != null) {
                result = existingFeed;
            } else {
                result.setFeedContent(feedContent);
                result.setIsLike(0);
                result.setIsShare(0);
            }
            long count = result.getFeedContent().getCountShare();
            result.getFeedContent().setCountShare(count + 1);
            result.setUserStatus(status);
            result.setUserInfo(new UserInfo(accountInfo.getPhoneNumber(), accountInfo.getName()));
            result.setTimeStamp(System.currentTimeMillis());
            result.setTimeServer(System.currentTimeMillis());
            // POST is set even when an existing feed is reused, because this method is only
            // reached for new posts.
            result.setActionType(ActionLogApp.POST);
            if (!listTag.isEmpty()) {
                AppLogger.info(TAG, "size tag: " + listTag.size());
                result.setListTag(listTag);
            }

            // The main list is kept newest first, so the post goes to index 0, while the post list
            // gets it appended at the end.
            feedManager.getFeedList().add(0, result);
            feedManager.getFeedListPost().add(result);

            if (feedListener != null) {
                feedListener.onFeedAdded(result, true);
            }
        } else {
            if (existingFeed != null) {
                result.setFeedContent(existingFeed.getFeedContent());
                result.setIsLike(existingFeed.getIsLike());
            } else {
                result.setFeedContent(feedContent);
                result.setIsLike(0);
                result.setIsShare(0);
            }
            long count = result.getFeedContent().getCountShare();
            result.getFeedContent().setCountShare(count + 1);
            result.setUserStatus(status);
            result.setUserInfo(new UserInfo(accountInfo.getPhoneNumber(), accountInfo.getName()));
            result.setTimeStamp(System.currentTimeMillis());
            result.setTimeServer(System.currentTimeMillis());
            result.setActionType(ActionLogApp.POST);
            if (!listTag.isEmpty()) {
                result.setListTag(listTag);
            }
            // Only type 1 is stored in the temp feeds, at the front; other non-zero types, such as
            // 2, only notify the listener.
            if (feedType == 1) {
                feedManager.getTempFeeds().add(0, result);
            }

            if (feedListener != null) {
                feedListener.onFeedAdded(result, true);
            }
        }
    }

    /**
     * Wires the paste, link-text, clear and send controls; it must run after initViews, which
     * creates the views these listeners use.
     */
    private void setListeners() {
        pasteLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Pasting only happens into an empty field; if the field already has text,
                        // the click does nothing.
                        if (TextUtils.isEmpty(linkEditText.getText().toString())) {
                            String urlClipboard = ClipboardHelper.getClipboardText(appController);
                            urlClipboard = urlClipboard.trim();
                            AppLogger.info(TAG, "urlClipboard: " + urlClipboard);
                            boolean hasLink = Patterns.WEB_URL.matcher(urlClipboard).matches();
                            if (!hasLink) {
                                if (!urlClipboard.startsWith("http")) {
                                    String tempUrl = "http://" + urlClipboard;
                                    hasLink = Patterns.WEB_URL.matcher(tempUrl).matches();
                                }
                            }
                            if (hasLink) {
                                linkEditText.setText(urlClipboard);
                                linkEditText.setSelection(urlClipboard.length());
                                linkEditText.requestFocus();
                            } else {
                                // Text that is not a link is still placed in the field, which
                                // fires the watcher, and the keyboard, hint and toast ask the user
                                // to type a link instead.
                                linkEditText.setText(urlClipboard);
                                linkEditText.setSelection(urlClipboard.length());
                                linkEditText.requestFocus();
                                ViewHelper.showKeyboard(activity, linkEditText);
                                linkEditText.setHint(R.string.onmedia_type_link_to_share);
                                activity.showToast(R.string.onmedia_toast_no_link);
                            }
                        }
                    }
                });
            }
        });

        linkEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit of the link field decides between hiding the preview, reusing a known
                // feed and fetching metadata; a trimmed empty text only hides the clear button.
                String url = s.toString().trim();
                AppLogger.info(TAG, "link: " + url);
                if (TextUtils.isEmpty(url) == false && clearLinkButton.getVisibility() == View.INVISIBLE) {
                    clearLinkButton.setVisibility(View.VISIBLE);
                } else if (TextUtils.isEmpty(url)) {
                    clearLinkButton.setVisibility(View.INVISIBLE);
                    return;
                }

                boolean hasLink = Patterns.WEB_URL.matcher(url).matches();
                if (!hasLink) {
                    if (!url.startsWith("http")) {
                        url = "http://" + url;
                        hasLink = Patterns.WEB_URL.matcher(url).matches();
                        if (!hasLink) {
                            previewFeedLayout.setVisibility(View.GONE);
                            return;
                        }
                    } else {
                        previewFeedLayout.setVisibility(View.GONE);
                        return;
                    }
                } else {
                    //check duplicate
                    if (!TextUtils.isEmpty(rowId)) {
                        existingFeed = feedManager.findTempFeedByRowId(rowId);
                        AppLogger.info(TAG, "already has feed in profile");
                    } else {
                        if (feedType == 2) {
                            existingFeed = feedManager.getLastFeed();
                        } else {
                            existingFeed = feedManager.findFeedByUrl(url);
                        }
                    }
                    // A known feed supplies the preview content without a network call; in edit
                    // mode its status prefills the status field with the cursor at the end, and
                    // its row id replaces rowId.
                    if (existingFeed != null) {
                        feedContent = existingFeed.getFeedContent();
                        showMetaData();
                        if (editMode) {
                            statusTagsView.setText(existingFeed.getUserStatus());
                            statusTagsView.setSelection(statusTagsView.getText().toString().length());
                            rowId = existingFeed.getStringRowId();
                        }
                        return;
                    }
                }

                fetchMetaData(url);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        clearLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode the link is fixed, so clearing is ignored.
                if (editMode) {
                    return;//can not clear in edit mode
                }

                // Emptying the field fires the watcher, which makes the clear button INVISIBLE
                // again.
                linkEditText.setText("");
                statusTagsView.clearTags();
                previewFeedLayout.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The url sent is the one stored in the previewed content, not the current text of
                // the link field.
                if (feedContent != null) {
                    shareFeed(feedContent.getUrl());
                }
            }
        });
    }

    /**
     * Installs the gray title bar as the toolbar's custom view, then finds its back button and
     * title through the activity's toolbar; back is handed to the activity's onBackPressed.
     */
    private void setupToolbar(LayoutInflater inflater) {
        View actionBarView = activity.getToolbar();
        View abView = inflater.inflate(R.layout.ab_title_gray, null);
        activity.setCustomViewToolBar(abView);
        ImageView btnBack = (ImageView) actionBarView.findViewById(R.id.ab_back_btn);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        TextView title = (TextView) actionBarView.findViewById(R.id.ab_title);
        title.setText(resources.getString(R.string.onmedia_write_status));
        btnBack.setColorFilter(resources.getColor(R.color.black));
    }

    /**
     * lastLink is recorded before the connectivity check so that onResume can retry this url. The
     * response must carry a code of 200 and a "content" string that Gson parses into a
     * FeedContent; any missing part jumps to the catch, which hides the preview without offering a
     * retry. Only a network error leads to the retry dialog.
     */
    private void fetchMetaData(final String url) {
        lastLink = url;
        if (!NetworkHelper.isConnected(activity)) {
            activity.showToast(R.string.no_connectivity_check_again);
            return;
        }

        previewProgress.setVisibility(View.VISIBLE);
        feedRestClient.getMetaData(
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppLogger.info(TAG, "getMetaDataFromServer: " + response);
                        // The spinner is hidden here already; showMetaData also sets it to GONE.
                        previewProgress.setVisibility(View.INVISIBLE);
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            if(responseObject.has("code")) {
                                // The code is read as a string and then parsed, so a numeric 200
                                // or the string "200" is accepted, while a non-numeric code ends
                                // in the catch below.
                                int code = Integer.parseInt(responseObject.getString("code"));
                                if (code != 200) {
                                    throw new Exception();
                                }
                            } else {
                                throw new Exception();
                            }

                            if (!responseObject.has("content")) {
                                throw new Exception();
                            }

                            String json = responseObject.getString("content");
                            FeedContent content = new Gson().fromJson(json, FeedContent.class);

                            if (content == null) {
                                throw new Exception();
                            }
                            feedContent = content;
                            AppLogger.info(TAG, "content: " + new Gson().toJson(feedContent));
                            showMetaData();
                        } catch (Exception e) {
                            AppLogger.error(TAG, "getMetaDataFromServer parse error", e);
                            previewProgress.setVisibility(View.GONE);
                            previewFeedLayout.setVisibility(View.GONE);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        volleyError.printStackTrace();
                        previewProgress.setVisibility(View.GONE);
                        previewFeedLayout.setVisibility(View.GONE);
                        // While the fragment's state is saved, the dialog is not shown; the flag
                        // makes onResume show it for lastLink instead.
                        if (!paused) {
                            showRetryDialog(url);
                        } else {
                            pendingMetaFetch = true;
                        }
                    }
                }
        );

    }

    /**
     * Requires feedContent and its item type to be non-null. Exactly one of the album, song or
     * video layouts is shown for those item types, and the generic layout for any other type.
     */
    private void showMetaData() {
        AppLogger.info(TAG, "handleGetMetaData");
        String type = feedContent.getItemType();
        previewFeedLayout.setVisibility(View.VISIBLE);
        previewProgress.setVisibility(View.GONE);
        if (type.equals("album")) {
            albumLayout.setVisibility(View.VISIBLE);
            songLayout.setVisibility(View.GONE);
            videoLayout.setVisibility(View.GONE);
            newFeedLayout.setVisibility(View.GONE);

            appController.getAvatarManager().displayFeedImage(albumImage, feedContent.getImageUrl());
            albumTitleText.setText(feedContent.getItemName());
            albumSiteText.setText(feedContent.getSite());
        } else if (type.equals("song")) {
            albumLayout.setVisibility(View.GONE);
            songLayout.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.GONE);
            newFeedLayout.setVisibility(View.GONE);

            appController.getAvatarManager().displayFeedImage(songImage, feedContent.getImageUrl());
            songTitleText.setText(feedContent.getItemName());
            songSiteText.setText(feedContent.getSite());
        } else if (type.equals("video")) {
            albumLayout.setVisibility(View.GONE);
            songLayout.setVisibility(View.GONE);
            videoLayout.setVisibility(View.VISIBLE);
            newFeedLayout.setVisibility(View.GONE);

            // Only the video branch changes the divider, hiding it; the other branches leave its
            // visibility as it is.
            dividerView.setVisibility(View.GONE);

            appController.getAvatarManager().displayFeedImage(videoThumbImage, feedContent.getImageUrl());
            videoTitleText.setText(feedContent.getItemName());
            videoSiteText.setText(feedContent.getSite());
        } else {
            albumLayout.setVisibility(View.GONE);
            songLayout.setVisibility(View.GONE);
            videoLayout.setVisibility(View.GONE);
            newFeedLayout.setVisibility(View.VISIBLE);

            // Without an image the generic preview hides the image view, limits the title to one
            // line and uses the item background; with an image it shows the image, allows two
            // lines and uses a transparent background.
            if(TextUtils.isEmpty(feedContent.getImageUrl())) {
                newFeedTitleText.setMaxLines(1);
                newFeedImage.setVisibility(View.GONE);
                newFeedLayout.setBackgroundResource(R.drawable.bg_item_onmedia);
            } else {
                newFeedImage.setVisibility(View.VISIBLE);
                appController.getAvatarManager().displayFeedImage(newFeedImage, feedContent.getImageUrl());
                newFeedTitleText.setMaxLines(2);
                newFeedLayout.setBackgroundResource(android.R.color.transparent);
            }

            newFeedTitleText.setText(feedContent.getItemName());
            newFeedSiteText.setText(feedContent.getSite());
        }
    }

    /**
     * The url travels as the dialog's item and 216 as its action code, which onItemClick2 matches
     * to fetch that url again.
     */
    private void showRetryDialog(String url) {
        String message = resources.getString(R.string.onmedia_get_metadata_fail);
        DialogHelper.getInstance(activity).showConfirmDialog(getFragmentManager(), "", message, this, url, 216);
    }

    @Override
    public void onItemClick2(View v, Object item, int action) {
        // Other action codes are ignored; for 216 the item is the url string given to
        // showRetryDialog.
        if (action == 216) {
            String url = (String) item;
            fetchMetaData(url);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The host must be an OnMediaActivityNew that also implements FeedActionListener, otherwise a
     * ClassCastException is thrown. The controller, resources, handler, managers, API client and
     * account set here are used by every later method, so this must run before onCreateView.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (OnMediaActivityNew) activity;
        appController = (ApplicationController) this.activity.getApplication();
        resources = this.activity.getResources();
        handler = new Handler();
        feedManager = appController.getLocationManager();
        feedRestClient = new OnMediaApi(appController);
        accountInfo = appController.getAccountManager().getCurrentAccount();
        try {
            feedListener = (FeedActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ConnectionFeedInterface");
        }
    }

    /**
     * rowId is turned from null into an empty string because the link watcher tests it with
     * TextUtils.isEmpty and shareFeed sends it as is.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            sharedData = getArguments().getString("data");
            editMode = getArguments().getBoolean("edit_feed", false);
            rowId = getArguments().getString("row_id");
            feedType = getArguments().getInt("feed_type");
            if (rowId == null) rowId = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.header_post_onmedia, container, false);
        setupToolbar(inflater);
        initViews(inflater);
        setListeners();
        if (!TextUtils.isEmpty(sharedData)) {
            linkEditText.setText(sharedData);
        }
        if (editMode) {
            linkEditText.setEnabled(false);
            clearLinkButton.setVisibility(View.GONE);
        } else {
            linkEditText.setEnabled(true);
            clearLinkButton.setVisibility(View.VISIBLE);
        }

        // The 200 ms delay lets the new view settle before the status field takes focus and the
        // keyboard opens.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                statusTagsView.requestFocus();
                ViewHelper.showKeyboard(activity, statusTagsView);
            }
        }, 200);

        appController.getAvatarManager().displayAvatar(avatarImage, avatarTextView, avatarTextView,
                accountInfo, null);

        // On tablets the full-screen editor is turned off for the status field; on phones the
        // action is set to none.
        if (DeviceUtils.isTablet(activity)) {
            statusTagsView.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        } else {
            statusTagsView.setImeOptions(EditorInfo.IME_ACTION_NONE);
        }

        return rootView;
    }

    @Override
    public void onPause() {
        // The keyboard is hidden before pausing so it does not stay open over another screen.
        ViewHelper.hideKeyboard(activity);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Clears the paused flag and shows any retry dialog held back while state was saved, then
        // clears the pending flag.
        super.onResume();
        paused = false;
        if (pendingMetaFetch && !lastLink.isEmpty()) {
            showRetryDialog(lastLink);
            pendingMetaFetch = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marks the fragment as paused so that a failed fetch after this point defers its dialog
        // to onResume.
        paused = true;
    }

    /**
     * Implemented by the host activity: onFeedAdded is called after a successful post, and
     * onFeedUpdated after a successful edit; this fragment always passes true for openDetail.
     */
    public interface FeedActionListener {
        void onFeedAdded(FeedModelOnMedia feedModel, boolean openDetail);

        void onFeedUpdated(FeedModelOnMedia feedModel, boolean openDetail);
    }
}
