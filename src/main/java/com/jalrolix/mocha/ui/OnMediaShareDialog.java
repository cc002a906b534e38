/*
 * Full-screen dialog that shows a preview of one feed item and lets the user write a status with
 * tagged contacts before sharing or re-sharing it. onCreate builds the views and the tag adapter,
 * fillContent draws the preview and seeds the status text, and bindListeners wires the buttons.
 * Pressing yes runs shareContent, which sends the item through OnMediaApi.logApp. While that
 * request is in flight the status field and both buttons are disabled, and both the success and
 * the error callback turn them back on. A response with code 200 becomes a FeedModelOnMedia that
 * is handed to the listener before the dialog closes.
 */
package com.jalrolix.mocha.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.jalrolix.mocha.adapter.UserTokenAdapter;
import com.jalrolix.mocha.activity.BaseSlidingFragmentActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.UserInfo;
import com.jalrolix.mocha.database.model.onmedia.FeedContent;
import com.jalrolix.mocha.database.model.onmedia.FeedModelOnMedia;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.ViewHelper;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.log.TextFormatUtils;
import com.jalrolix.mocha.manager.FeedManager;
import com.jalrolix.mocha.restful.OnMediaApi;
import com.jalrolix.mocha.ui.tokenautocomplete.TagsCompletionView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OnMediaShareDialog extends Dialog{
	private static final String LOG_TAG = "n";
	private BaseSlidingFragmentActivity activity;
	private ApplicationController app;
	private OnMediaShareListener listener;
	private FeedContent feedContent;
	private TagsCompletionView statusInput;
	private Button noButton, yesButton;
	/**
	 * These stay empty unless the second constructor sets them. initialText seeds the status
	 * field, and initialLink is passed to logApp unchanged.
	 */
	private String initialText = "";
	private String initialLink = "";
	/**
	 * Chooses the logged action: true sends EDIT and false sends POST.
	 */
	private boolean editMode = false;
	/**
	 * Public, and filled only while shareContent runs, with the JSON form of the tags built from
	 * the status input.
	 */
	public String tagString = "";
	private FeedModelOnMedia.ActionLogApp actionType;
	private UserTokenAdapter tagsAdapter;
	private Resources resources;
	private FeedManager feedManager;

	/**
	 * Leaves initialText and initialLink empty and editMode false, so a share made through this
	 * constructor is logged as a new POST.
	 */
	public OnMediaShareDialog(BaseSlidingFragmentActivity activity, FeedContent
			feedContent, OnMediaShareListener listener) {
		super(activity, R.style.DialogFullscreen);
		this.activity = activity;
		this.app = (ApplicationController) activity.getApplication();
		this.listener = listener;
		this.feedContent = feedContent;
		setCancelable(true);
		resources = activity.getResources();
		feedManager = app.getFeedManager();
	}

	/**
	 * The given text prefills the status field, and editMode switches the logged action to EDIT.
	 */
	public OnMediaShareDialog(BaseSlidingFragmentActivity activity, FeedContent
			feedContent, String initialText, String initialLink, boolean
			editMode, OnMediaShareListener listener) {
		super(activity, R.style.DialogFullscreen);
		this.activity = activity;
		this.app = (ApplicationController) activity.getApplication();
		this.listener = listener;
		this.feedContent = feedContent;
		this.initialText = initialText;
		this.initialLink = initialLink;
		this.editMode = editMode;
		setCancelable(true);
		resources = activity.getResources();
		feedManager = app.getFeedManager();
	}

	/**
	 * Picks a preview layout from feedContent's item type. It must run after onCreate has assigned
	 * statusInput, because it ends by writing initialText into it. itemType must be non-null,
	 * since equals is called on it.
	 */
	private void fillContent(LayoutInflater inflater) {
		RelativeLayout mediaContainer = (RelativeLayout) findViewById(R.id
				.layout_inflate);
		String itemType = feedContent.getItemType();
		View mediaView;
		// Any type other than album, song or video falls through to the news layout.
		if (itemType.equals("album"))
			mediaView = inflater.inflate(R.layout.item_onmedia_feed_album, null);
		else if (itemType.equals("song"))
			mediaView = inflater.inflate(R.layout.item_onmedia_feed_song, null);
		else if (itemType.equals("video"))
			mediaView = inflater.inflate(R.layout.item_onmedia_feed_video, null);
		else mediaView = inflater.inflate(R.layout.item_onmedia_feed_new, null);

		mediaContainer.addView(mediaView);
		// The inflated item keeps its own layout but loses its card background, so it blends into
		// the dialog.
		mediaView.findViewById(R.id.feed_content).setBackgroundResource(android.R.color.transparent);
		ImageView imgMediaItem = (ImageView) mediaView.findViewById(R.id
				.img_media_item);
		if (itemType.equals("album")) {
			imgMediaItem.getLayoutParams().height = TextFormatUtils.dimensionToDp(R.dimen.size_thumb_album_mini, resources);
			imgMediaItem.getLayoutParams().width = TextFormatUtils.dimensionToDp(R.dimen.size_thumb_album_mini, resources);
		} else if (itemType.equals("song")) {
			imgMediaItem.getLayoutParams().height = TextFormatUtils.dimensionToDp(R.dimen.size_thumb_song_mini, resources);
			imgMediaItem.getLayoutParams().width = TextFormatUtils.dimensionToDp(R.dimen.size_thumb_song_mini, resources);
		} else if (itemType.equals("video")) {
			// For video only the height is forced; the width keeps whatever the video layout
			// declares.
			imgMediaItem.getLayoutParams().height = TextFormatUtils.dimensionToDp(R.dimen.height_thumb_video_mini, resources);
		} else {
			imgMediaItem.getLayoutParams().height = TextFormatUtils.dimensionToDp(R.dimen.height_thumb_news_mini, resources);
			imgMediaItem.getLayoutParams().width = TextFormatUtils.dimensionToDp(R.dimen.width_thumb_news_mini, resources);
		}
		// The layout params were changed in place, so a new layout pass is requested for the new
		// sizes to take effect.
		imgMediaItem.requestLayout();
		TextView tvwMediaItemTitle = (TextView) mediaView.findViewById(R.id
				.tvw_media_item_title);
		TextView tvwSite = (TextView) mediaView.findViewById(R.id.tvw_site);
		tvwMediaItemTitle.setText(feedContent.getItemName());
		tvwSite.setText(feedContent.getSite());
		// With a thumbnail the title may wrap to three lines; without one the image is removed and
		// the title is cut to a single line.
		if (!TextUtils.isEmpty(feedContent.getImageUrl())) {
			imgMediaItem.setVisibility(View.VISIBLE);
			app.getImageHelper().loadImage(imgMediaItem, feedContent.getImageUrl());
			tvwMediaItemTitle.setMaxLines(3);
		} else {
			tvwMediaItemTitle.setMaxLines(1);
			imgMediaItem.setVisibility(View.GONE);
		}
		// bind to status edittext
		if (!TextUtils.isEmpty(initialText)) {
			statusInput.setText(initialText);
		}
	}

	/**
	 * Sends the share for url and, on success, builds the feed entry the listener receives. With
	 * no connection it returns at once with a toast, before anything is disabled.
	 */
	private void shareContent(final String url) {
		if (!NetworkHelper.isConnected(activity)) {
			activity.showToast(R.string.no_connectivity_check_again);
			return;
		}

		String feedJson = new Gson().toJson(feedContent);
		// Captured before the inputs are disabled and kept final, because the success callback
		// stores this same text in the feed model after the field has been cleared.
		final String userStatus = ClipboardHelper.getRawText(statusInput.getTextTag());
		// disable status input
		disableInputs();

		AppLogger.info(LOG_TAG, "text after getRaw: " + userStatus);
		// build tag list
		final ArrayList listTag = feedManager.buildTags(statusInput
				.getUserInfo());
		tagString = feedManager.tagsToJson(listTag);

		OnMediaApi mediaApi = new OnMediaApi(app);
		actionType = editMode ? FeedModelOnMedia.ActionLogApp.EDIT :
				FeedModelOnMedia.ActionLogApp.POST;
		// Both callbacks call enableInputs first, so the form is usable again whatever the
		// outcome.
		mediaApi.logApp(url, feedJson, actionType, userStatus, initialLink, tagString, new Response.Listener<String>
				() {

			@Override
			public void onResponse(String response) {
				AppLogger.info(LOG_TAG, "postLink: onresponse: " + response);
				// enable status input
				enableInputs();
				try {
					JSONObject responseObj = new JSONObject(response);
					// Only a JSON body whose code field equals 200 counts as success. A missing
					// code, any other code or unparseable text all end in the same generic error
					// toast and leave the dialog open.
					if (responseObj.has("code")) {
						if (responseObj.getInt("code") == 200) {
							statusInput.clearText();
                            // create new obj
							activity.showToast(R.string.onmedia_share_success);
							FeedModelOnMedia feedModel = new FeedModelOnMedia();
							// If the feed list already holds an entry for this url, that entry is
							// taken out of the list and reused, keeping its like and share state.
							// Otherwise a fresh model wraps feedContent with like and share set to
							// 0.
							FeedModelOnMedia feedModelDuplicate = feedManager
									.findFeedByUrl(url);
							if (feedModelDuplicate != null) {
								feedManager.getFeedList().remove
										(feedModelDuplicate);
								feedModel = feedModelDuplicate;
							} else {
								feedModel.setFeedContent(feedContent);
								feedModel.setIsLike(0);
								feedModel.setIsShare(0);
							}
							// An empty tag list leaves any tags the reused entry already had.
							if (!listTag.isEmpty())
								feedModel.setListTag(listTag);
							feedModel.setRowId(new byte[0]);
							// The share count goes up by one locally, for example from 4 to 5,
							// without waiting for the server to report it.
							long countShare = feedModel.getFeedContent()
									.getCountShare();
							feedModel.getFeedContent().setCountShare
									(countShare + 1);

							feedModel.setUserStatus(userStatus);
							feedModel.setUserInfo(new UserInfo(app.getAccountManager().getPhoneNumber(),
									app.getAccountManager().getUserName()));
							// Both times come from the device clock, since the response body is
							// read only for its code.
							feedModel.setTimeStamp(System.currentTimeMillis());
							feedModel.setTimeServer(System.currentTimeMillis());
							feedModel.setActionType(actionType);
							if (listener != null) {
								listener.onShared(feedModel);
							}
							// Dismissing fires the dismiss listener, which hides the soft
							// keyboard.
							dismiss();
						} else {
							activity.showToast(R.string
									.e601_error_but_undefined);
						}
					} else {
						activity.showToast(R.string.e601_error_but_undefined);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					activity.showToast(R.string.e601_error_but_undefined);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// enable status input
				enableInputs();
				activity.showToast(R.string.e601_error_but_undefined);
			}
		});
	}

	/**
	 * The button wiring is guarded against null views. The dismiss listener runs for every way the
	 * dialog closes.
	 */
	private void bindListeners() {

		if (yesButton != null) {
			yesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each press resends feedContent's url. The disabled state set in shareContent
					// stops a second press from starting another request until a callback arrives.
					shareContent(feedContent.getUrl());
				}
			});
		}
		if (noButton != null) {
			noButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// hide virtual keyboard when dismiss dialog
				ViewHelper.hideKeyboard(activity);
			}
		});
	}

	/**
	 * Both helpers use the views found in onCreate, so they are only valid after it has run.
	 */
	private void enableInputs() {
		statusInput.setEnabled(true);
		noButton.setEnabled(true);
		yesButton.setEnabled(true);
	}

	private void disableInputs() {
		statusInput.setEnabled(false);
		noButton.setEnabled(false);
		yesButton.setEnabled(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup_fragment_onmedia);
		yesButton = (Button) findViewById(R.id.popup_yes_btn);
		noButton = (Button) findViewById(R.id.popup_no_btn);
		CircleImageView imgAvatar = (CircleImageView) findViewById(R.id
				.img_onmedia_avatar);
		TextView tvwAvatar = (TextView) findViewById(R.id.tvw_onmedia_avatar);
		// Shows the current account's avatar, with the text view as the fallback.
		app.getImageHelper().displayAvatar(imgAvatar, tvwAvatar, tvwAvatar
				, app.getAccountManager().getCurrentAccount(), null);
		TextView tvwTitle = (TextView) findViewById(R.id.popup_title_txt);
		tvwTitle.setText(feedContent.getUrl());
		statusInput = (TagsCompletionView) findViewById(R.id.edt_write_status);
		// Tag suggestions are built from the phone numbers held by the contact manager.
		tagsAdapter = new UserTokenAdapter(app, app
				.getContactManager().getPhoneNumbers(), statusInput);
		statusInput.setAdapter(tagsAdapter);
		LayoutInflater inflater = (LayoutInflater) app.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		fillContent(inflater);
		bindListeners();
		// On devices where DeviceUtils says so, the keyboard is kept out of its full-screen
		// editing mode.
		if (DeviceUtils.shouldDisableFullscreenIme(activity)) {
			statusInput.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		} else {
			statusInput.setImeOptions(EditorInfo.IME_ACTION_NONE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Receives the finished model only after a code-200 response; it is never called on failure or
	 * when the dialog is simply closed.
	 */
	public interface OnMediaShareListener {
		void onShared(FeedModelOnMedia feedModel);
	}
}
