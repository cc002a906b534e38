/*
 * Wraps the Facebook SDK for one activity: logging in, sharing a photo or a link through the share
 * dialog or the share API, posting to the user's feed with a Graph request, and reading the user's
 * profile. Public entry points first look at the current access token and profile. When those are
 * missing, they register a login callback, start a login with read or publish permissions, and
 * resume the share or request from that callback. The pendingAction field, together with the
 * message, name, description, link and picture fields, holds work queued until login ends;
 * handlePendingAction reads it, resets it to NONE and dispatches it. Outcomes reach the user only
 * as toasts and dialogs on the activity.
 */
package com.jalrolix.mocha.helper.facebook;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.jalrolix.mocha.activity.BaseSlidingFragmentActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.log.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FacebookShareHelper {
    private static final String TAG = "a";
    private ShareDialog shareDialog;
    private BaseSlidingFragmentActivity activity;
    /**
     * Cached token, reloaded from AccessToken.getCurrentAccessToken at the start of most methods,
     * so it never drives a decision on its own.
     */
    private AccessToken accessToken;
    //Share
    private String message, name, description, link, picture;
    /**
     * Action to run once login completes; set by loginAndHandle, shareLink and the re-queue paths,
     * and cleared by handlePendingAction and by login cancel or error.
     */
    private PendingAction pendingAction = PendingAction.NONE;
    /**
     * Both flags are computed once in the constructor from ShareDialog.canShow and are not
     * refreshed, so they reflect the device at construction time.
     */
    private boolean canShareLinks;
    private boolean canSharePhotos;
    private ApplicationController application;
    /**
     * Last share result callback, replaced by each call to sharePhotoContent or
     * shareLinkViaFacebook; sharePendingPhoto reuses whatever is stored here for ShareApi.
     */
    private FacebookCallback<Sharer.Result> callback;

    /**
     * The activity's application context must be an ApplicationController, or the cast throws
     * ClassCastException.
     */
    public FacebookShareHelper(BaseSlidingFragmentActivity activity) {
        this.activity = activity;
        this.application = (ApplicationController) activity.getApplicationContext();
        canSharePhotos = ShareDialog.canShow(SharePhotoContent.class);
        canShareLinks = ShareDialog.canShow(ShareLinkContent.class);
    }

    /**
     * True only for a current token that is non-null and not expired; a null token gives false,
     * and so does an expired one.
     */
    public static boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && accessToken.isExpired()) {
            return false;
        }
        return accessToken != null;
    }

    public boolean canSharePhotos() {
        return canSharePhotos;
    }

    /**
     * Starts a publish-permission login only when the dialog cannot show photos and no profile is
     * loaded; the login success callback then shares the captured bitmap. Otherwise it shares at
     * once, even with no token, and leaves sharePhotoContent to choose the dialog, the API or an
     * error toast.
     */
    public void sharePhotoToFacebook(Bitmap bitmap, final CallbackManager manager, final BaseSlidingFragmentActivity activity) {
        accessToken = AccessToken.getCurrentAccessToken();
        Profile profile = Profile.getCurrentProfile();
        AppLogger.info(TAG, "profile = " + profile + " - accessToken = " + accessToken);
        if (!canSharePhotos && profile == null) {
            AppLogger.info(TAG, "sharePhotoToFacebook log in now");
            // The callback only fires if the caller forwards the activity's onActivityResult to
            // this same CallbackManager.
            LoginManager.getInstance().registerCallback(manager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            AppLogger.info(TAG, "onSuccess " + loginResult);
                            sharePhotoContent(activity, manager, bitmap);
                        }

                        @Override
                        public void onCancel() {
                            AppLogger.info(TAG, "onCancel ");
                        }

                        @Override
                        public void onError(FacebookException e) {
                            activity.showInfoDialogByRes(R.string.login_facebook_error, "");
                        }
                    });
            // publish_actions is requested so that, after login, hasPublishPermission can allow
            // the ShareApi route in sharePhotoContent.
            LoginManager.getInstance().logInWithPublishPermissions(activity, Arrays.asList("publish_actions"));
        } else {
            if (canSharePhotos) {
                AppLogger.info(TAG, "sharePhotoToFacebook via app Facebook");
            } else {
                AppLogger.info(TAG, "sharePhotoToFacebook already has token");
            }
            sharePhotoContent(activity, manager, bitmap);
        }
    }

    /**
     * Wraps the bitmap in a one-photo SharePhotoContent and tries the routes in order: the native
     * share dialog if photos can be shown, then a direct ShareApi upload if the token holds
     * publish_actions, otherwise an error toast. The callback field is assigned before either
     * route uses it.
     */
    private void sharePhotoContent(final BaseSlidingFragmentActivity activity, CallbackManager manager, Bitmap bitmap) {
        SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
        final List<SharePhoto> photos = new ArrayList<>();
        photos.add(photo);
        SharePhotoContent content = new SharePhotoContent.Builder().setPhotos(photos).build();
        callback = new FacebookCallback<Sharer.Result>() {
            private void handleShareResult(Sharer.Result result) {
                AppLogger.warn(TAG, "Success!");
                // Success with a post id shows a toast; success without a post id only logs.
                if (result.getPostId() != null) {
                    // Each UI call is guarded because the result can arrive after the activity has
                    // started finishing.
                    if (activity != null && !activity.isFinishing())
                        activity.showToast(R.string.share_music_via_facebook_success);
                }
            }

            @Override
            public void onCancel() {
                AppLogger.warn("HelloFacebook", "Canceled");
            }

            @Override
            public void onError(FacebookException e) {
                AppLogger.warn(TAG, String.format("Error: %s", e.toString()));
                if (activity != null && !activity.isFinishing())
                    activity.showInfoDialog(activity.getString(R.string.facebook_publish_error), "");
            }

            @Override
            public void onSuccess(Sharer.Result result) {
                handleShareResult(result);

            }
        };

        if (canSharePhotos()) {
            //trong app Facebook -> share vao app
            AppLogger.info(TAG, "canPresentShareDialogWithPhotos");
            ShareDialog dialog = new ShareDialog(activity);
            dialog.registerCallback(manager, callback);
            // NATIVE mode asks for the installed app's dialog instead of letting the SDK choose a
            // web fallback.
            dialog.show(content, ShareDialog.Mode.NATIVE);
        } else if (hasPublishPermission()) {
            AppLogger.info(TAG, "share with publish permission");
            // Posts with no UI, using the token's publish permission; the result arrives on the
            // same callback.
            ShareApi.share(content, callback);
        } else {
            if (activity != null && !activity.isFinishing())
                activity.showToast(R.string.e601_error_but_undefined);
        }
    }

    /**
     * Stores pending as the queued action, then runs it at once if both a profile and a token
     * exist, or else after a read-permission login succeeds. The UserInfoCallback is handed on so
     * GET_USER_INFO can deliver its data; other actions ignore it. Example: pending GET_USER_INFO
     * with no token starts login, and on success handlePendingAction calls
     * fetchUserInfo(callback).
     */
    public void loginAndHandle(CallbackManager manager, final UserInfoCallback callback, final PendingAction pending) {
        accessToken = AccessToken.getCurrentAccessToken();
        pendingAction = pending;
        Profile profile = Profile.getCurrentProfile();
        AppLogger.info(TAG, "profile = " + profile + " ; accessToken = " + accessToken);
        if (profile == null || accessToken == null) {
            LoginManager.getInstance().registerCallback(manager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            AppLogger.info(TAG, "onSuccess " + loginResult);
                            handlePendingAction(callback);
                        }

                        @Override
                        public void onCancel() {
                            AppLogger.info(TAG, "onCancel ");
                            // Dropping the queued action on cancel stops a later
                            // performPendingAction from running it.
                            if (pendingAction != PendingAction.NONE) {
                                pendingAction = PendingAction.NONE;
                            }
                        }

                        @Override
                        public void onError(FacebookException e) {
                            if (pendingAction != PendingAction.NONE) {
                                pendingAction = PendingAction.NONE;
                            }
                            // This tests the pending argument, not the field that was just reset,
                            // so the dialog still shows when a non-null action was passed.
                            if (pending != null && !activity.isFinishing())
                                activity.showInfoDialogByRes(R.string.login_facebook_error, "");

                        }
                    });
            // user_birthday is requested here because fetchUserInfo asks for the birthday field.
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "user_birthday"));
        } else {
            handlePendingAction(callback);
        }
    }

    /**
     * Clears any queued action and requests publish_actions with a CallbackManager created here;
     * success only logs and starts no share.
     */
    public void loginForPublish() {
        pendingAction = PendingAction.NONE;
        CallbackManager manager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(manager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        AppLogger.info(TAG, "logInWithPublishPermissions success, share now");
                    }

                    @Override
                    public void onCancel() {
                        AppLogger.info(TAG, "logInWithPublishPermissions onCancel ");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        if (activity != null && !activity.isFinishing())
                            activity.showInfoDialogByRes(R.string.login_facebook_error, "");
                    }
                });
        LoginManager.getInstance().logInWithPublishPermissions(activity, Arrays.asList("publish_actions"));
    }

    /**
     * Logs in for publish_actions only when there is no profile and either links cannot be shown
     * or there is no token; after that login, or at once otherwise, shareLinkViaFacebook sends the
     * link. Example: with canShareLinks true and no token or profile, it logs in; with a profile
     * loaded, it shares at once.
     */
    public void shareContentToFacebook(final BaseSlidingFragmentActivity activity, final CallbackManager manager, final String linkUrl, final String imageUrl, final String contentTitle, final String contentDesc) {
        AppLogger.info(TAG, "shareContentToFacebook contentTitle = " + contentTitle + " ; contentDesc = " + contentDesc + " ; linkUrl = " + linkUrl + " ; imageUrl = " + imageUrl);
        accessToken = AccessToken.getCurrentAccessToken();
        Profile profile = Profile.getCurrentProfile();
        AppLogger.info(TAG, " ; profile = " + profile + " ; accessToken = " + accessToken);
        if ((!canShareLinks || accessToken == null) && profile == null) {
            AppLogger.info(TAG, "shareContentToFacebook do login to publish");
            LoginManager.getInstance().registerCallback(manager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            AppLogger.info(TAG, "onSuccess " + loginResult);
                            shareLinkViaFacebook(manager, activity, contentTitle, contentDesc, linkUrl, imageUrl);
                        }

                        @Override
                        public void onCancel() {
                            AppLogger.info(TAG, "onCancel ");
                        }

                        @Override
                        public void onError(FacebookException e) {
                            if (activity != null && !activity.isFinishing())
                                activity.showInfoDialogByRes(R.string.login_facebook_error, "");
                        }
                    });
            LoginManager.getInstance().logInWithPublishPermissions(activity, Arrays.asList("publish_actions"));
        } else {
            // This only chooses the log line; both branches share the same way.
            if (canShareLinks && accessToken != null) {
                AppLogger.info(TAG, "shareContentToFacebook via app Facebook");
            } else {
                AppLogger.info(TAG, "shareContentToFacebook already has token");
            }
            shareLinkViaFacebook(manager, activity, contentTitle, contentDesc, linkUrl, imageUrl);
        }
    }

    /**
     * Builds a ShareLinkContent from the title, the link, and an optional description and image.
     * It sends it through an automatic-mode dialog if links can be shown, else through ShareApi
     * when a profile and publish permission exist, else shows the publish error. Any exception
     * while building or sending shows the generic error dialog instead of propagating.
     */
    private void shareLinkViaFacebook(CallbackManager manager,
                                      final BaseSlidingFragmentActivity activity,
                                      String contentTitle,
                                      String contentDesc,
                                      String linkUrl,
                                      String imageUrl) {
        // The profile is read once here, at call time, and the ShareApi branch tests it.
        Profile profile = Profile.getCurrentProfile();
        try {
            ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
                    .setContentTitle(contentTitle);
            // A null or empty link is replaced by the app's download-link string, so Uri.parse
            // always gets a value.
            if (TextUtils.isEmpty(linkUrl)) {
                linkUrl = activity.getString(R.string.link_download_mocha);
            }
            builder.setContentUrl(Uri.parse(linkUrl));
            if (!TextUtils.isEmpty(contentDesc)) {
                builder.setContentDescription(contentDesc);
            }
            if (!TextUtils.isEmpty(imageUrl)) {
                builder.setImageUrl(Uri.parse(imageUrl));
            }
            ShareLinkContent content = builder.build();
            callback = new FacebookCallback<Sharer.Result>() {
                private void handleShareResult(Sharer.Result result) {
                    AppLogger.warn(TAG, "postStatusUpdate Success!");
                    // The share is logged through the message manager on every success, with or
                    // without a post id; the photo route makes no such call.
                    application.getMessageManager().logShareFacebook();
                    if (result.getPostId() != null) {
                        if (activity != null && !activity.isFinishing())
                            activity.showToast(R.string.share_music_via_facebook_success);
                    }
                }

                @Override
                public void onCancel() {
                    AppLogger.warn("HelloFacebook", "Canceled");
                }

                @Override
                public void onError(FacebookException e) {
                    AppLogger.warn(TAG, String.format("Error: %s", e.toString()));
                    if (activity != null && !activity.isFinishing())
                        activity.showInfoDialog(activity.getString(R.string.facebook_publish_error), "");
                }

                @Override
                public void onSuccess(Sharer.Result result) {
                    handleShareResult(result);
                }
            };
            if (canShareLinks) {
                AppLogger.info(TAG, "shareContentToFacebook share via dialog");
                ShareDialog shareDialog = new ShareDialog(activity);
                shareDialog.registerCallback(manager, callback);
                // AUTOMATIC lets the SDK pick the native, web or feed dialog.
                shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
            } else if (profile != null && hasPublishPermission()) {
                AppLogger.info(TAG, "shareContentToFacebook share via api");
                ShareApi.share(content, callback);
            } else {
                if (activity != null && !activity.isFinishing())
                    activity.showInfoDialog(activity.getString(R.string.facebook_publish_error), "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (activity != null && !activity.isFinishing())
                activity.showInfoDialog(activity.getString(R.string.e601_error_but_undefined), "");
        }
    }

    /**
     * Shows a progress dialog and sends an asynchronous Graph "me" request with the current token.
     * The completion callback parses the fields and calls callback.onUserInfo. A response error or
     * an exception shows the fetch error instead, and the callback is not called. The progress
     * dialog is dismissed on every outcome.
     */
    public void fetchUserInfo(final UserInfoCallback callback) {
        if (activity != null && !activity.isFinishing())
            activity.showProgressDialogByRes("", R.string.loading_get_facebook_info);
        accessToken = AccessToken.getCurrentAccessToken();
        GraphRequest request;
        request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {
                        AppLogger.info(TAG, " jsonObject = " + object + " ; \n" + response);

                        if (response.getError() != null) {
                            if (activity != null && !activity.isFinishing())
                                activity.showInfoDialogByRes(R.string.facebook_get_error, "");
                        } else {
                            try {
                                String name = null, fbUserId = null, birthday;
                                // Gender defaults to 1 and stays 1 when the field is missing,
                                // empty, or equals male ignoring case; any other non-empty value
                                // gives 0. Example: "Female" gives 0 and "MALE" gives 1.
                                int gender = 1;

                                // Missing name or id stay null and are passed to the callback as
                                // null rather than failing.
                                if (object.has("name")) name = object.getString("name");
                                if (object.has("id")) fbUserId = object.getString("id");
                                if (object.has("gender")) {
                                    String genderFb = object.getString("gender");
                                    if (TextUtils.isEmpty(genderFb))
                                        gender = 1;
                                    else if (genderFb.toLowerCase().equals("male"))
                                        gender = 1;
                                    else gender = 0;
                                }
                                if (object.has("birthday")) {
                                    String birthdayFormat = object.getString("birthday");
                                    // TimeHelper reformats the Graph birthday string; a missing
                                    // birthday gives null.
                                    birthday = TimeHelper.formatFacebookBirthday(birthdayFormat);
                                } else birthday = null;

                                if (callback != null)
                                    callback.onUserInfo(fbUserId, name, birthday, gender);
                            } catch (Exception e) {
                                if (activity != null && !activity.isFinishing())
                                    activity.showInfoDialogByRes(R.string.facebook_get_error, "");
                            }
                        }
                        // Placed after both branches so the progress dialog closes after an error
                        // as well as after success.
                        if (activity != null && !activity.isFinishing())
                            activity.dismissProgressDialog();
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,link,birthday, gender");
        request.setParameters(parameters);
        // Returns at once; the result arrives later in onCompleted.
        request.executeAsync();
    }

    /**
     * Saves the post fields and pending action in instance state, then runs the action at once if
     * a profile is loaded, or else after a public_profile read login succeeds. With
     * POST_STATUS_UPDATE this leads to shareWithPublishPermission with the saved fields. The
     * UserInfoCallback passed on is null, so a GET_USER_INFO given here fetches data that no
     * caller receives.
     */
    public void shareLink(String message, String name, String description, String link, String picture, PendingAction pending) {
        this.message = message;
        this.name = name;
        this.description = description;
        this.link = link;
        this.picture = picture;
        pendingAction = pending;
        accessToken = AccessToken.getCurrentAccessToken();
        Profile profile = Profile.getCurrentProfile();
        if (profile != null) {
            AppLogger.info(TAG, "shareLinkOnFb: profile = " + profile + " ; accessToken = " + accessToken);
            handlePendingAction(null);
        } else {
            CallbackManager manager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(manager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            AppLogger.info(TAG, "onSuccess shareLinkOnFb" + loginResult);
                            handlePendingAction(null);
                        }

                        @Override
                        public void onCancel() {
                            AppLogger.info(TAG, "onCancel ");
                            if (pendingAction != PendingAction.NONE) {
                                pendingAction = PendingAction.NONE;
                            }
                        }

                        @Override
                        public void onError(FacebookException e) {
                            if (activity != null && !activity.isFinishing())
                                activity.showInfoDialogByRes(R.string.login_facebook_error, "");
                            if (pendingAction != PendingAction.NONE) {
                                pendingAction = PendingAction.NONE;
                            }
                        }
                    });
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
        }
    }

    /**
     * Takes a copy of pendingAction and clears it before dispatching. An action that cannot finish
     * can then set it again, as shareWithPublishPermission and sharePendingPhoto do, and the old
     * value is not run twice. The callback is used only by GET_USER_INFO.
     */
    private void handlePendingAction(UserInfoCallback callback) {
        PendingAction previouslyPendingAction = pendingAction;
        // These actions may re-set pendingAction if they are still pending, but we assume they
        // will succeed.
        pendingAction = PendingAction.NONE;
        switch (previouslyPendingAction) {
            case NONE:
                break;
            case POST_PHOTO:
                sharePendingPhoto();
                break;
            case POST_STATUS_UPDATE:
                shareWithPublishPermission(message, name, description, link, picture);
                break;
            case GET_USER_INFO:
                fetchUserInfo(callback);
                break;
        }
    }

    /**
     * Posts at once when the token has publish_actions. Otherwise it queues POST_STATUS_UPDATE
     * again, logs in for publish_actions, and posts from the success callback with the same
     * arguments.
     */
    private void shareWithPublishPermission(final String message, final String name, final String description, final String link, final String picture) {
        if (hasPublishPermission()) {
            AppLogger.info(TAG, "hasPublishPermission, share now");
            shareFeedPost(activity, message, name, description, link, picture);
        } else {
            pendingAction = PendingAction.POST_STATUS_UPDATE;
            CallbackManager manager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(manager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            AppLogger.info(TAG, "logInWithPublishPermissions success, share now");
                            shareFeedPost(activity, message, name, description, link, picture);
                        }

                        @Override
                        public void onCancel() {
                            AppLogger.info(TAG, "logInWithPublishPermissions onCancel ");
                        }

                        @Override
                        public void onError(FacebookException e) {
                            if (activity != null && !activity.isFinishing())
                                activity.showInfoDialogByRes(R.string.login_facebook_error, "");
                        }
                    });
            LoginManager.getInstance().logInWithPublishPermissions(activity, Arrays.asList("publish_actions"));
        }
    }

    /**
     * Also overwrites the cached accessToken field; returns false when there is no current token.
     */
    private boolean hasPublishPermission() {
        accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains("publish_actions");
    }

    /**
     * Adds only non-empty fields to the feed parameters, so empty strings are left out instead of
     * being sent blank. Any exception shows the generic error dialog on the given activity.
     */
    private void shareFeedPost(BaseSlidingFragmentActivity activity, String message, String name, String description, String link, String picture) {
        try {
            FeedShareParams.Builder builder = new FeedShareParams.Builder();
            if (!TextUtils.isEmpty(message)) builder.setMessage(message);
            if (!TextUtils.isEmpty(name)) builder.setName(name);
            if (!TextUtils.isEmpty(link)) builder.setLink(link);
            if (!TextUtils.isEmpty(description)) builder.setDescription(description);
            if (!TextUtils.isEmpty(picture)) builder.setPicture(picture);
            postGraphRequest(builder.build());
        } catch (Exception e) {
            e.printStackTrace();
            activity.showInfoDialog(activity.getString(R.string.e601_error_but_undefined), "");
        }
    }

    /**
     * The annotation covers executeOnExecutor, which exists from Honeycomb on; the branch at the
     * end falls back to execute() on older devices.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void postGraphRequest(ShareParams shareParams) {
        // This local token shadows the field; without a token, the method shows the generic error
        // and sends nothing.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            activity.showToast(R.string.e601_error_but_undefined);
            return;
        }
        activity.showToast(R.string.processing);
        // POSTs to "me/" plus the path from the params, so FeedShareParams gives me/feed with its
        // Bundle as the request fields.
        GraphRequest graphRequest = new GraphRequest(
                accessToken,
                "me/" + shareParams.getPath(),
                shareParams.getParameters(),
                HttpMethod.POST,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        // A Graph error shows the error dialog. A body whose JSON has an id counts
                        // as success, and one without an id gives the unidentified-error toast. No
                        // raw body at all shows the error dialog.
                        if (response.getError() != null) {
                            if (activity != null && !activity.isFinishing())
                                activity.showInfoDialog(activity.getString(R.string.e601_error_but_undefined), "");
                        } else if (response.getRawResponse() != null) {
                            JSONObject jsonObject = response.getJSONObject();
                            AppLogger.info(TAG, "okie: " + jsonObject);

                            if (jsonObject.has("id")) {
                                if (activity != null && !activity.isFinishing())
                                    activity.showToast(R.string.share_music_via_facebook_success);
                            } else {
                                if (activity != null && !activity.isFinishing())
                                    activity.showToast(R.string.error_unidentify);
                            }
                        } else {
                            if (activity != null && !activity.isFinishing())
                                activity.showInfoDialog(activity.getString(R.string.e601_error_but_undefined), "");
                        }
                    }
                }
        );
        GraphRequestAsyncTask task = new GraphRequestAsyncTask(graphRequest);
        if (DeviceUtils.isHoneycombOrLater()) {
            // THREAD_POOL_EXECUTOR lets the request run beside other AsyncTasks instead of waiting
            // in the default serial queue.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Builds one-photo content and, as sharePhotoContent does, tries the dialog and then ShareApi
     * with the stored callback; if neither is possible it queues POST_PHOTO again for a later
     * handlePendingAction.
     */
    private void sharePendingPhoto() {
        SharePhoto photo = new
                SharePhoto.Builder().setBitmap(null).build();
        final List<SharePhoto> photos = new ArrayList<>();
        photos.add(photo);
        SharePhotoContent content = new SharePhotoContent.Builder().setPhotos(photos).build();
        if (canSharePhotos) {
            shareDialog.show(content);
        } else if (hasPublishPermission()) {
            ShareApi.share(content, callback);
        } else {
            pendingAction = PendingAction.POST_PHOTO;
        }
    }

    /**
     * Receives profile data from fetchUserInfo: gender is 1 or 0 as derived there, and any of the
     * strings may be null.
     */
    public interface UserInfoCallback {
        void onUserInfo(String userId, String name, String birthday, int gender);
    }

    /**
     * Work to run after login; NONE means nothing is queued.
     */
    public enum PendingAction {
        NONE,
        POST_PHOTO,
        POST_STATUS_UPDATE,
        GET_USER_INFO
    }

    /** Runs the action queued for after login, if any. */
    public void performPendingAction() {
        // Passes no UserInfoCallback, so a queued GET_USER_INFO fetches data but delivers it to no
        // caller.
        handlePendingAction(null);
    }
}
