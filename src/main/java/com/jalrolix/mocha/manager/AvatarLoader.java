/*
 * Binds avatar images into views. It builds download URLs from phone numbers, avatar file names
 * and hashes, then hands them to the Universal Image Loader with one of several display-option
 * presets. When there is no URL it shows a colored placeholder bitmap and initials text instead.
 * init() takes the loader, the resources and the start-color array from the application, and
 * loadAvatars() then builds the color bitmaps, the color drawables and the option presets, in that
 * order, because the presets embed the drawables. The many displayAvatar overloads for contacts,
 * strangers and bare numbers end in setAvatarView or in a colorOptions preset picked by
 * colorIndexFor. The current user's avatar, fetched from the server or from Facebook, is saved as
 * a JPEG under the profile directory, and that local path is kept on the account through its email
 * field.
 */
package com.jalrolix.mocha.manager;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalrolix.mocha.activity.BaseSlidingFragmentActivity;
import com.jalrolix.mocha.activity.LoginActivity;
import com.jalrolix.mocha.activity.PreviewImageProfileActivity;
import com.jalrolix.mocha.activity.ProfileActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.ImageProfile;
import com.jalrolix.mocha.database.model.OfficialAccount;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.database.model.Room;
import com.jalrolix.mocha.database.model.StrangerInfo;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.GroupAvatarGenerator;
import com.jalrolix.mocha.helper.ImageHolder;
import com.jalrolix.mocha.helper.MessageHelper;
import com.jalrolix.mocha.helper.MiscConstants;
import com.jalrolix.mocha.helper.PhoneNumberHelper;
import com.jalrolix.mocha.helper.api.ServiceUrls;
import com.jalrolix.mocha.helper.image.BitmapCache;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.log.TextFormatUtils;
import com.jalrolix.mocha.network.fileTransfer.AvatarUploadTask;
import com.jalrolix.mocha.ui.CircleImageView;
import com.jalrolix.mocha.ui.ImageSize;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Binds avatars for contacts, strangers, groups, official accounts and the current user. Call
 * init() and then loadAvatars() before any display method; until then the loader, the resources
 * and the color tables are null.
 */
public class AvatarLoader {
    private static final String TAG = "b";
    private ApplicationController app;
    private ContactManager contactManager;
    private Resources resources;
    private ImageLoader imageLoader;
    /**
     * Filled from R.array.avatar_start_colors in init(). initColorBitmaps reads indices 0 through
     * 19, so that array must hold at least 20 entries.
     */
    private int[] startColors;
    /**
     * One preset per entry of colorDrawables, indexed 0–9 by colorIndexFor. Each preset uses its
     * color drawable while loading and for an empty URI, so a picture fades in over a color tied
     * to the number.
     */
    private com.nostra13.universalimageloader.core.DisplayImageOptions[] colorOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions[10];
    private com.nostra13.universalimageloader.core.DisplayImageOptions defaultOptions;
    private com.nostra13.universalimageloader.core.DisplayImageOptions circleOptions;
    private com.nostra13.universalimageloader.core.DisplayImageOptions keengOptions;
    private com.nostra13.universalimageloader.core.DisplayImageOptions threadOptions;
    private com.nostra13.universalimageloader.core.DisplayImageOptions loadingOptions;
    private com.nostra13.universalimageloader.core.DisplayImageOptions roundedOptions;
    private com.nostra13.universalimageloader.core.DisplayImageOptions groupOptions;
    private com.nostra13.universalimageloader.core.DisplayImageOptions musicOptions;
    private com.nostra13.universalimageloader.core.DisplayImageOptions grayOptions;
    private com.nostra13.universalimageloader.core.DisplayImageOptions mediaOptions;
    private com.nostra13.universalimageloader.core.DisplayImageOptions avatarOptions;
    /**
     * Holds the upload started by the most recent Facebook avatar download, so that a newer
     * download can cancel it before starting its own.
     */
    private AvatarUploadTask facebookTask;
    /**
     * Jid numbers whose number-only avatar download failed. Entries are only ever added here, so a
     * number stays marked for the life of this loader and is never fetched again.
     */
    private HashSet<String> failedUrls;
    /**
     * Ten colors turned into colorDrawables. The position of each color is also the colorOptions
     * index that uses it.
     */
    private String[] hexColors = {"#93d0ac", "#ffed46", "#ffcc99", "#82d554", "#f38aa5",
            "#b98215", "#cb95c3", "#007db6", "#01b199", "#657688"};
    /**
     * Twenty solid 50×50 bitmaps built from startColors. They serve as the image behind the
     * initials when no avatar URL exists.
     */
    private Bitmap[] colorBitmaps = new Bitmap[20];
    private Drawable[] colorDrawables = new Drawable[10];

    /**
     * Stores only the application. The loader, the resources and every preset stay null until
     * init() and loadAvatars() have both run.
     */
    public AvatarLoader(ApplicationController app) {
        this.failedUrls = new HashSet<>();
        this.app = app;
    }

    /**
     * Download Facebook Avatar
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void loadFacebookAvatar(final ApplicationController application, final BaseSlidingFragmentActivity activity, String accessToken) {
        // Both the width and the height query values in the URL come from this one number. The
        // decode target handed to loadImage at the end is given separately.
        final int avatarSize = 600;
        // The access token fills the path segment of the picture URL, and both size placeholders
        // take avatarSize.
        String fbAvatarUrl = String.format("https://graph.facebook.com/%s/picture?width=%d&height=%d", accessToken, avatarSize, avatarSize);
        com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener listener = new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                // A null bitmap ends the callback: nothing is saved, no screen is notified and no
                // upload starts.
                if (loadedImage != null) {
                    // The chosen path is written to preferences under "avatar_facebook" with a
                    // synchronous commit, before the JPEG itself is written at the next steps.
                    SharedPreferences mPref = application.getSharedPreferences("com.jalrolix.reeng.app", Context.MODE_PRIVATE);
                    // Makes sure the profile directory exists before any file is written into
                    // external storage.
                    File mFileTemp = new File(AppConstants.StoragePaths.externalDir + "/.Profile");
                    if (!mFileTemp.exists()) {
                        mFileTemp.mkdirs();
                    }
                    String avatarPath = AppConstants.StoragePaths.externalDir + "/.Profileavatar_facebook.jpg";
                    mPref.edit().putString("avatar_facebook", avatarPath).commit();
                    BitmapCache.getInstance(application).saveBitmapToPath(loadedImage, avatarPath, Bitmap.CompressFormat.JPEG);
                    // Only a LoginActivity or a ProfileActivity is told the new path so it can
                    // refresh its avatar preview. Any other activity gets no callback.
                    if (activity instanceof LoginActivity) {
                        LoginActivity loginActivity = (LoginActivity) activity;
                        if (loginActivity != null) {
                            loginActivity.setAvatar(avatarPath);
                        }
                    } else if (activity instanceof ProfileActivity) {
                        ProfileActivity profileActivity = (ProfileActivity) activity;
                        if (activity != null) {
                            profileActivity.updateEditAvatar(avatarPath);
                        }
                    }
                    // MessageHelper copies the saved JPEG into profile storage. The path it
                    // returns, not avatarPath, is the one stored on the account and uploaded.
                    String filePath = MessageHelper.saveProfileImage(avatarPath, "/.Profile", false);
                    ReengAccount mAccount = application.getAccountManager().getCurrentUser();
                    // Marks the account as needing a server update and keeps the local avatar path
                    // in the email field. The displayAvatar overload that takes a filePath later
                    // reads getEmail() as a file path.
                    mAccount.setNeedUpdate(true);
                    mAccount.setEmail(filePath);
                    application.getAccountManager().updateAccount(mAccount);
                    // upload to server
                    if (facebookTask != null) {
                        facebookTask.cancel(true);
                        facebookTask = null;
                    }
                    facebookTask = new AvatarUploadTask(application, filePath);
                    // From Honeycomb on, a plain execute() runs AsyncTasks one at a time on a
                    // serial queue. The thread pool executor lets this upload run alongside other
                    // tasks.
                    if (DeviceUtils.hasHoneycomb()) {
                        facebookTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        facebookTask.execute();
                    }
                    AppLogger.warn(TAG, "downloadAndSaveAvatar onCompleted: " + filePath);
                }
            }
        };
        // No view is bound, so the only effect of this download is what the listener above does
        // with the bitmap.
        imageLoader.loadImage(fbAvatarUrl, new com.nostra13.universalimageloader.core.assist.ImageSize(800, 800), listener);
    }

    // end download Facebook Avatar
    public void preloadContactAvatar(ContactModel contact) {
        // Uses the small avatar dimension both in the URL and as the second decode size.
        int avatarSize = (int) (app.getResources().getDimension(R.dimen.avatar_small_size));
        // The contact's avatar hash is passed as the precomputed hash argument of
        // buildAvatarUrlWithPath.
        String imageId = contact.getAvatarHash();
        String avatarUrl = buildAvatarUrlWithPath(contact.getLastChangeAvatar(), contact.getNumberInServer(), avatarSize, imageId);
        ImageLoader imgLoader = imageLoader;
        // Both calls block the calling thread until the download finishes. They warm the caches
        // once at the default decode size and once at avatarSize, so the caller must not be the UI
        // thread.
        imgLoader.loadImageSync(avatarUrl);
        imgLoader.loadImageSync(avatarUrl, new com.nostra13.universalimageloader.core.assist.ImageSize(avatarSize, avatarSize));
    }

    /**
     * filter is the server number, used both to build the URL and to pick the color preset.
     * avatarUrl is the avatar file name, and pos picks the fallback color bitmap. Any exception is
     * caught and logged, so one bad row does not break a list binding.
     */
    private void setAvatarView(CircleImageView avatia, TextView textAvatar,
                               String textAvatarValue, String filter, String avatarUrl, int size, int width, int pos) {
        try {
            if (textAvatar != null) {
                textAvatar.setText(textAvatarValue);
            }
            // bind default avatar
            if (filter != null && null != avatarUrl && avatarUrl.length() > 0) {
                if (textAvatar != null) {
                    textAvatar.setVisibility(View.GONE);
                }
                // Replaces the file name with the full URL. For example, a filter ending in '5'
                // makes colorIndexFor return 5, so colorOptions[5] shows color drawable 5 while
                // the picture loads.
                avatarUrl = buildAvatarUrl(avatarUrl, filter, size);
                int index = colorIndexFor(filter);
                imageLoader.displayImage(avatarUrl, new ImageSize(avatia, size, size),
                        colorOptions[index]);
            } else {
                // bind text avatar
                pos = pos % 20;
                // Cancelling first stops a download still running for a recycled view from later
                // replacing the color bitmap.
                imageLoader.cancelDisplayTask(avatia);
                avatia.setImageBitmap(colorBitmaps[pos]);// set color avatar
                if (textAvatar != null) {
                    textAvatar.setVisibility(View.VISIBLE);// view avatar
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "setAvatar", e);
        }
    }

    /**
     * Shows the avatar with circleOptions. When loading completes, it hides the initials and saves
     * the bitmap under imageId, and isUpdateInfo decides whether that saved path is also written
     * to the current account.
     */
    private void loadAndSaveAvatar(String avatarUrl, CircleImageView display,
                                   final TextView feed_content_text, int size, final String imageId,
                                   final boolean isUpdateInfo) {
        com.nostra13.universalimageloader.core.listener.ImageLoadingListener listenerDownloadAvatar = new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (feed_content_text != null) {
                    feed_content_text.setVisibility(View.GONE);
                }
                // saveAvatarBitmap returns early on a null bitmap, so a failed decode saves
                // nothing.
                saveAvatarBitmap(loadedImage, imageId, isUpdateInfo);
                super.onLoadingComplete(imageUri, view, loadedImage);
            }
        };
        imageLoader.displayImage(avatarUrl,
                new ImageSize(display, size, size), circleOptions,
                listenerDownloadAvatar);

    }

    /**
     * An official account supplies its own URL. Otherwise the media manager is asked for a URL
     * stored under name, and an empty result shows the header or thread icon depending on
     * isButtonHeader.
     */
    public void displayAvatar(CircleImageView imageAvatar, int size, String name, OfficialAccount official, boolean isButtonHeader) {
        String avatarUrl;
        if (official != null) {
            avatarUrl = official.getAvatarUrl();
        } else {
            avatarUrl = app.getMediaManager().getValueByKey(name);
        }
        if (TextUtils.isEmpty(avatarUrl)) {
            // Cancelling before setting the resource keeps an older request for this view from
            // overwriting the icon.
            imageLoader.cancelDisplayTask(imageAvatar);
            imageAvatar.setImageResource(isButtonHeader ? R.drawable.ic_ab_mocha
                    : R.drawable.ic_thread_mocha);
        } else {
            imageLoader.displayImage(avatarUrl, new ImageSize(imageAvatar,
                    size, size), threadOptions);
        }
    }

    /**
     * Shows the current user's avatar at home-menu size. If the phone number or the avatar id is
     * missing, the views are left as they are; a null user only hides textUser.
     */
    public void displayAvatar(CircleImageView imgUser, TextView textUser, TextView textAvatar, ReengAccount user) {
        if (user == null) {
            textUser.setVisibility(View.GONE);
        } else {
            int size = (int) (resources.getDimension(R.dimen.avatar_home_menu_size));
            String phoneNumber = user.getPhoneNumber();
            String imageId = user.getLastChangeAvatar();
            if (phoneNumber != null && null != imageId && imageId.length() > 0) {
                textUser.setVisibility(View.GONE);
                textAvatar.setVisibility(View.GONE);
                // The normalized phone is passed as the hash part of the URL. isUpdateInfo true
                // below makes the saved file become the account's stored avatar path.
                String avatarUrl = buildAvatarUrlWithPath(imageId, phoneNumber, size, user.getNormalizedPhone());
                loadAndSaveAvatar(avatarUrl, imgUser, textAvatar, size, imageId, true);
            }
        }
    }

    /**
     * Picks the first source that applies: an explicit local filePath, then the account's saved
     * local file, then a server download. If the account has no avatar id, the default avatar
     * resource is shown.
     */
    public void displayAvatar(CircleImageView imgUser, final TextView textUser, final TextView textAvatar, ReengAccount user, String filePath) {
        if (user == null) {
            textUser.setVisibility(View.GONE);
        } else {
            int size = (int) (resources.getDimension(R.dimen.avatar_home_menu_size));
            if (filePath != null) {
                String tempAvatar = "file://" + filePath;
                ImageSize imageSize = new ImageSize(imgUser, size, size);
                imageLoader.displayImage(tempAvatar, imageSize, circleOptions,
                        new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // The name text is hidden only once the local file has decoded; on
                                // failure the views keep their current visibility.
                                textUser.setVisibility(View.GONE);
                                if (textAvatar != null) {
                                    textAvatar.setVisibility(View.GONE);
                                }
                                super.onLoadingComplete(imageUri, view, loadedImage);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                                super.onLoadingFailed(imageUri, view, failReason);
                            }
                        });
            } else {
                String phoneNumber = user.getPhoneNumber();
                String imageId = user.getLastChangeAvatar();
                if (phoneNumber != null && null != imageId && imageId.length() > 0) {
                    textUser.setVisibility(View.GONE);
                    if (textAvatar != null)
                        textAvatar.setVisibility(View.GONE);
                    // The email field holds the local avatar path written by saveAvatarBitmap or
                    // by the Facebook flow, so that file is reused when it still exists.
                    String myAvatarPath = user.getEmail();
                    if (!TextUtils.isEmpty(myAvatarPath) && new File(myAvatarPath).exists()) {
                        myAvatarPath = "file://" + myAvatarPath;
                        ImageSize imageSize = new ImageSize(imgUser, size, size);
                        imageLoader.displayImage(myAvatarPath, imageSize, circleOptions);
                    } else {
                        String avatarUrl = buildAvatarUrlWithPath(imageId, phoneNumber, size, user.getNormalizedPhone());
                        // false keeps this download from rewriting the account's stored path.
                        loadAndSaveAvatar(avatarUrl, imgUser, textAvatar, size, imageId, false);
                    }
                } else {
                    textUser.setVisibility(View.GONE);
                    if (textAvatar != null) {
                        textAvatar.setVisibility(View.GONE);
                    }
                    // The default resource is set before cancelling, so a request still in flight
                    // cannot replace it.
                    imgUser.setImageResource(R.drawable.ic_avatar_default);
                    imageLoader.cancelDisplayTask(imgUser);
                }
            }
        }
    }

    /**
     * build avatar url
     *
     * @param avatarFileName: name of avatar File
     * @param number:         User phone Number
     * @param avatarSize:     size of avatar
     */
    public String buildAvatarUrl(String avatarFileName, String number,
                                 int avatarSize) {
        // Returns "" when the file name or the number is missing. Callers treat an empty result as
        // having no avatar through TextUtils.isEmpty.
        if (TextUtils.isEmpty(avatarFileName) || TextUtils.isEmpty(number)) {
            return "";
        }
        // The hash is computed from the already-encoded number, so the URL's number and its hash
        // always agree.
        number = ServiceUrls.encodeUrl(number);
        String codeMD5 = TextFormatUtils.hashDecodedUrl(number);
        // The server template receives five arguments in order: width, height, hash, number and
        // file name. The template's placeholders must follow that order.
        return String.format(DomainManager.getInstance(app)
                        .getFileApiUrl(AppConstants.ServiceCommand.AVATAR_DOWNLOAD_URL),
                avatarSize, avatarSize, codeMD5, number, avatarFileName);
    }

    /**
     * Returns "" without an icon URL or an owner. Otherwise the template takes the size twice,
     * then the hash, the current user's number, the owner's number and the encoded icon id.
     */
    private String buildGroupAvatarUrl(String currentUrl, String ownerJid, int avatarSize, String hashedId) {
        if (TextUtils.isEmpty(currentUrl) || TextUtils.isEmpty(ownerJid)) {
            return "";
        }
        String number = ServiceUrls.encodeUrl(app.getAccountManager().getUserNumber());
        String imageId = ServiceUrls.encodeUrl(currentUrl);
        String ownerNumber = ServiceUrls.encodeUrl(ownerJid);
        return String.format(DomainManager.getInstance(app)
                        .getFileApiUrl(AppConstants.ServiceCommand.AVATAR_GROUP_DOWNLOAD),
                avatarSize, avatarSize, hashedId, number, ownerNumber, imageId);
    }

    public String buildThreadAvatarUrl(ChatThread thread, String ownerJid) {
        int avatarSize = (int) (app.getResources().getDimension(R.dimen.item_thread_avatar_height));
        // The hash input is the current user's number with the thread icon appended. getHashedId
        // on the thread turns it into the value placed in the URL.
        String hashText = app.getAccountManager().getUserNumber() + thread.getThreadIcon();
        String hashedId = thread.getHashedId(hashText);
        return buildGroupAvatarUrl(thread.getThreadIcon(), ownerJid, avatarSize, hashedId);
    }

    /**
     * Searches the memory cache for any bitmap stored for this URI, whatever its size, and returns
     * the first one found. It returns null when nothing is cached.
     */
    public Bitmap getCachedBitmap(String avatarUrl) {
        List<Bitmap> bitmapList = com.nostra13.universalimageloader.utils.MemoryCacheUtils.findCachedBitmapsForImageUri(avatarUrl, imageLoader.getMemoryCache());
        return bitmapList != null && !bitmapList.isEmpty() ? bitmapList.get(0) : null;
    }

    /**
     * build avatar url from a precomputed hash
     */
    public String buildAvatarUrlWithPath(String avatarFileName,
                                         String number, int avatarSize, String imageId) {
        // Works like buildAvatarUrl but takes the hash ready-made. Callers pass a normalized phone
        // number or a contact's avatar hash.
        if (TextUtils.isEmpty(avatarFileName) || TextUtils.isEmpty(number)) {
            return "";
        }
        number = ServiceUrls.encodeUrl(number);
        return String.format(DomainManager.getInstance(app)
                        .getFileApiUrl(AppConstants.ServiceCommand.AVATAR_DOWNLOAD_URL),
                avatarSize, avatarSize, imageId, number, avatarFileName);
    }

    /**
     * Reads colorDrawables, so it must run after initColorDrawables. loadAvatars keeps that order.
     */
    private void initDisplayOptions() {
        for (int i = 0; i < 10; i++) {
            colorOptions[i] = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                    .showImageOnLoading(colorDrawables[i])
                    .showImageForEmptyUri(colorDrawables[i])
                    .resetViewBeforeLoading(false)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(false)
                    .bitmapConfig(MiscConstants.ImageConfig.pixelFormat)
                    .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY).build();
        }

        // Uses color drawable 3 as the placeholder and a memory cache only. The number-only
        // displayAvatar overload uses this preset, so those downloads are not written to disk.
        defaultOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageOnLoading(colorDrawables[3])
                .showImageForEmptyUri(colorDrawables[3])
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(false)
                .bitmapConfig(MiscConstants.ImageConfig.pixelFormat)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY).build();

        // Shows the gray thread icon while loading and on failure.
        grayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_thread_mocha_gray)
                .showImageOnFail(R.drawable.ic_thread_mocha_gray)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .bitmapConfig(MiscConstants.ImageConfig.pixelFormat)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY).build();

        loadingOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.bg_image_loading)
                .showImageOnFail(R.drawable.bg_image_loading)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .bitmapConfig(MiscConstants.ImageConfig.pixelFormat)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY).build();

        threadOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_thread_mocha)
                .showImageOnFail(R.drawable.ic_thread_mocha)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .bitmapConfig(MiscConstants.ImageConfig.pixelFormat)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY).build();

        // Has no loading image. The displayAvatar overload that uses it sets ic_keeng on the view
        // itself first.
        keengOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_keeng)
                .showImageOnFail(R.drawable.ic_keeng)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .bitmapConfig(MiscConstants.ImageConfig.pixelFormat)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY).build();

        // Has no loading or failure image, and the view is not reset, so the previous picture
        // stays visible until the new one decodes.
        circleOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false)
                .showImageForEmptyUri(colorDrawables[3])
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .bitmapConfig(MiscConstants.ImageConfig.pixelFormat)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY).build();

        groupOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_group_default)
                .showImageOnFail(R.drawable.ic_group_default)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .bitmapConfig(MiscConstants.ImageConfig.pixelFormat)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY).build();

        // Resets the view and stretches the image to the exact target size. A plain color resource
        // stands in while loading, on failure and for an empty URI.
        mediaOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.color.bg_onmedia_content_item)
                .showImageOnFail(R.color.bg_onmedia_content_item)
                .showImageOnLoading(R.color.bg_onmedia_content_item)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .bitmapConfig(MiscConstants.ImageConfig.pixelFormat)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED).build();

        // Shows the default avatar while loading, on failure and for an empty URI, and resets the
        // view before each load.
        avatarOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_avatar_default)
                .showImageOnLoading(R.drawable.ic_avatar_default)
                .showImageOnFail(R.drawable.ic_avatar_default)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .bitmapConfig(MiscConstants.ImageConfig.pixelFormat)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED).build();

        // RoundedBitmapDisplayer gets a corner radius of 300 pixels.
        roundedOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(300))
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .bitmapConfig(MiscConstants.ImageConfig.pixelFormat)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY).build();

        // Shows the waiting music icon while loading and on failure.
        musicOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stranger_music_wait)
                .showImageOnFail(R.drawable.ic_stranger_music_wait)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .bitmapConfig(MiscConstants.ImageConfig.pixelFormat)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY).build();

    }

    private void initColorBitmaps() {
        for (int i = 0; i < 20; i++) {
            // All three gradient stops are the same color, so the gradient paints a solid fill.
            GradientDrawable gradientDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                    startColors[i],
                    startColors[i],
                    startColors[i]});
            // A 50×50 bitmap is drawn once per color through a Canvas, so later bindings reuse
            // these bitmaps instead of drawing again.
            Bitmap bitmap = Bitmap.createBitmap(50, 50, MiscConstants.ImageConfig.pixelFormat);
            Canvas canvas = new Canvas(bitmap);
            gradientDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            gradientDrawable.draw(canvas);
            colorBitmaps[i] = bitmap;
        }
    }

    private void initColorDrawables() {
        for (int i = 0; i < 10; i++) {
            int color = Color.parseColor(hexColors[i]);
            GradientDrawable gradientDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                    color,
                    color});
            // Sets a 50×50 intrinsic size. Alpha 154 out of 255 leaves each color about 60% opaque
            // behind the loading image.
            gradientDrawable.setSize(50, 50);
            gradientDrawable.setAlpha(154);
            colorDrawables[i] = gradientDrawable;
        }
    }

    /**
     * Must run before loadAvatars(), because initColorBitmaps reads startColors set here.
     */
    public void init() {
        contactManager = app.getContactManager();
        resources = app.getResources();
        imageLoader = app.getImageLoader();
        startColors = resources.getIntArray(R.array.avatar_start_colors);
    }

    public void displayAvatar(ImageView imgView, String url) {
        // The icon is set first because keengOptions has no loading image.
        imgView.setImageResource(R.drawable.ic_keeng);
        imageLoader.displayImage(url, imgView, keengOptions);
    }

    public void loadAvatarResource(ImageView imageView, int defaultImage) {
        // The URL comes from the call manager. The cancel icon always wins over any URL, and an
        // empty URL also shows defaultImage.
        String imageUrl = app.getCallManager().getMusicImageUrl();
        if (TextUtils.isEmpty(imageUrl) || defaultImage == R.drawable.ic_stranger_music_cancel) {
            imageLoader.cancelDisplayTask(imageView);
            imageView.setImageResource(defaultImage);
        } else {
            imageLoader.displayImage(imageUrl, imageView, musicOptions);
        }
    }

    public void loadGroupAvatar(ImageView imgAvatar, ChatThread thread) {
        // A thread without an owner jid gets a locally generated composite avatar. A thread with
        // an owner is downloaded from the server URL instead.
        if (TextUtils.isEmpty(thread.getOwnerJid())) {
            GroupAvatarGenerator groupAvatarGenerator = GroupAvatarGenerator.getInstance(app);
            int id = thread.getId();
            String filePath = BitmapCache.getAvatarPath(id);
            File f = new File(filePath);
            ImageHolder imageHolder = new ImageHolder(thread);

            // Shows the generated file if it already exists. Otherwise it shows the default and
            // sets the holder's selected flag before the request.
            if (f.exists()) {
                imageLoader.displayImage("file://" + filePath, imgAvatar, groupOptions);
            } else {
                imageLoader.cancelDisplayTask(imgAvatar);
                imgAvatar.setImageResource(R.drawable.ic_group_default);
                imageHolder.setSelected(true);
            }

            int avatarSize = (int) (app.getResources().getDimension(R.dimen.item_thread_avatar_height));
            // Tags the view with the thread id, and the holder carries the view. A new generation
            // is requested in both cases above.
            imgAvatar.setTag(String.valueOf(id));

            // The holder carries the member count plus one through setResId and the pixel size
            // through setPosition.
            imageHolder.setResId(thread.getMembers().size() + 1);
            imageHolder.setPosition(avatarSize);
            imageHolder.setImageView(imgAvatar);
            groupAvatarGenerator.requestGroupAvatar(imageHolder);
        } else {
            setNotificationThumb(imgAvatar, thread, thread.getOwnerJid());
        }
    }

    public void setNotificationThumb(ImageView imgAvatar, ChatThread thread, String ownerJid) {
        imageLoader.displayImage(buildThreadAvatarUrl(thread, ownerJid), imgAvatar, groupOptions);
    }

    /**
     * An empty URL shows the gray icon and cancels any pending load, so a late download cannot
     * replace it.
     */
    public void displayGrayAvatar(ImageView mAvatar, String avatarUrl) {
        if (!TextUtils.isEmpty(avatarUrl)) {
            imageLoader.displayImage(avatarUrl, mAvatar, grayOptions);
        } else {
            mAvatar.setImageResource(R.drawable.ic_thread_mocha_gray);
            imageLoader.cancelDisplayTask(mAvatar);
        }
    }

    public void loadAvatarUrl(ImageView imgAvatar, String avatarUrl, int size) {
        imageLoader.displayImage(avatarUrl, new ImageSize(imgAvatar, size, size), mediaOptions);
    }

    /**
     * Fetches the group avatar without a view, so the caller's listener receives the bitmap.
     */
    public void updateAvatar(ChatThread thread, String ownerJid, com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener) {
        imageLoader.loadImage(buildThreadAvatarUrl(thread, ownerJid), listener);
    }

    public void loadBitmap(String url, com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener, int size) {
        imageLoader.loadImage(url, new com.nostra13.universalimageloader.core.assist.ImageSize(size, size), listener);
    }

    /**
     * When no URL is given, one is built from imageId at the screen width minus 40; for example, a
     * 1080-pixel screen gives 1040. With neither a URL nor an imageId nothing is opened.
     */
    public void showFullAvatar(String myNumber, String imageId, String name, String urlToFollow, String pathLocal) {
        if (TextUtils.isEmpty(urlToFollow)) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels - 40;
            if (TextUtils.isEmpty(imageId)) {
                urlToFollow = null;
            } else {
                urlToFollow = buildAvatarUrl(imageId, myNumber, width);
            }
        }

        if (!TextUtils.isEmpty(urlToFollow)) {
            ArrayList<ImageProfile> mListImage = new ArrayList<>();
            ImageProfile imageProfile = new ImageProfile();
            imageProfile.setThumbUrl(urlToFollow);
            imageProfile.setThumbPath(pathLocal);
            mListImage.add(imageProfile);
            Intent intent = new Intent(app, PreviewImageProfileActivity.class);
            // NEW_TASK is required because the activity is started from the application context
            // rather than an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("list_image", mListImage);
            intent.putExtra("current_image", 0);
            intent.putExtra("display_avatar_cover", true);
            intent.putExtra("thread_name", name);
            intent.putExtra("phone_number", myNumber);
            intent.putExtra("last_avatar", imageId);
            app.startActivity(intent);
        }
    }

    public void showImagePreview(String name, String urlToFollow) {
        if (!TextUtils.isEmpty(urlToFollow)) {
            ArrayList<ImageProfile> mListImage = new ArrayList<>();
            ImageProfile imageProfile = new ImageProfile();
            imageProfile.setThumbUrl(urlToFollow);
            // The URL doubles as the thumb path, and contact_type 3 goes with it to the preview
            // screen.
            imageProfile.setThumbPath(urlToFollow);
            mListImage.add(imageProfile);
            Intent intent = new Intent(app, PreviewImageProfileActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("list_image", mListImage);
            intent.putExtra("current_image", 0);
            intent.putExtra("display_avatar_cover", true);
            intent.putExtra("thread_name", name);
            intent.putExtra("contact_type", 3);
            app.startActivity(intent);
        }
    }

    /**
     * lastMessageContent holds the thread's current group avatar URL and is filled lazily from the
     * saved value. When the URL is unchanged this returns false. Otherwise the cached avatar file
     * is deleted, so loadGroupAvatar shows the default and requests a new one; the new URL is
     * then saved and this returns true.
     */
    public boolean needRegenerate(GroupAvatarGenerator groupAvatarGenerator, String newUrl, ChatThread thread, int avatarSize) {
        String currentLink = thread.getLastMessageContent();
        int id = thread.getId();
        if (currentLink == null) {
            // Fills the field lazily from storage. A null saved value never matches below, so a
            // thread with no stored URL always regenerates, even when newUrl is null.
            currentLink = groupAvatarGenerator.getSavedGroupAvatar(id);
            thread.setLastMessageContent(currentLink);
        }
        if (currentLink != null && currentLink.equals(newUrl)) {
            return false;
        }
        String filePath = BitmapCache.getAvatarPath(id);
        File f = new File(filePath);
        // Deleting the file makes loadGroupAvatar show the default and request a fresh composite.
        if (f.exists()) f.delete();
        groupAvatarGenerator.saveGroupAvatar(id, newUrl);
        thread.setLastMessageContent(newUrl);
        return true;
    }

    /**
     * Bitmaps need startColors from init(), and the presets embed the drawables, so these three
     * calls must keep this order.
     */
    public void loadAvatars() {
        initColorBitmaps();
        initColorDrawables();
        initDisplayOptions();
    }

    public void loadAvatar(ImageView imgAvatar, String imgUrl) {
        if (!TextUtils.isEmpty(imgUrl)) {
            imageLoader.displayImage(imgUrl, imgAvatar, loadingOptions);
        } else {
            // An empty URL shows a transparent background rather than a placeholder.
            imgAvatar.setImageResource(R.drawable.bg_transparence);
            imageLoader.cancelDisplayTask(imgAvatar);
        }
    }

    public void displayFeedImage(ImageView imgAvatar, String mediaUrl) {
        imageLoader.displayImage(mediaUrl, imgAvatar, mediaOptions);
    }

    /**
     * Takes the last character of the value and passes it to ClipboardHelper.parseInt with
     * fallback 3, then reduces the result mod 10; for example, a number ending in '7' gives 7. A
     * null or empty value returns 3.
     */
    private int colorIndexFor(String thisTextAvatarValue) {
        if (thisTextAvatarValue != null) {
            int lendth = thisTextAvatarValue.length();
            if (lendth >= 1) {
                thisTextAvatarValue = "" + thisTextAvatarValue.charAt(lendth - 1);
                return ClipboardHelper.parseInt(thisTextAvatarValue, 0x03) % 10;
            }
        }
        return 3;
    }

    public void displayAvatar(CircleImageView imgAvatar, TextView tvAvatar,
                                             String jidNumber, String dirtyNumber, ContactModel contact, int size) {
        if (contact != null) {
            displayAvatar(imgAvatar, tvAvatar, contact, size);
        } else if (failedUrls != null && failedUrls.contains(jidNumber)) {
            int index = colorIndexFor(jidNumber);
            imgAvatar.setImageBitmap(colorBitmaps[index]);
            if (tvAvatar != null) {
                tvAvatar.setVisibility(View.VISIBLE);
                tvAvatar.setText(PhoneNumberHelper.getInstance().getAvatarText(dirtyNumber));
            }
            imageLoader.cancelDisplayTask(imgAvatar);
        } else {
            if (tvAvatar != null) {
                tvAvatar.setVisibility(View.GONE);
            }
            // Requests the number's avatar with the fixed file name "1". The initials stay hidden
            // unless the load fails.
            String avatarUrl = buildAvatarUrl("1", jidNumber, size);
            com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener loadListener = new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (tvAvatar != null) {
                        tvAvatar.setVisibility(View.GONE);
                    }
                    super.onLoadingComplete(imageUri, view, loadedImage);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                    if (tvAvatar != null) {
                        tvAvatar.setVisibility(View.VISIBLE);
                        tvAvatar.setText(PhoneNumberHelper.getInstance().getAvatarText(dirtyNumber));
                    }
                    // Recording the number makes later bindings take the offline branch above.
                    failedUrls.add(jidNumber);
                    super.onLoadingFailed(imageUri, view, failReason);
                }
            };
            ImageSize imageSize = new ImageSize(imgAvatar, size, size);
            ImageLoader imgLoader = imageLoader;
            imgLoader.displayImage(avatarUrl, imageSize, defaultOptions, loadListener);
        }
    }

    /**
     * The avatar file name is used only when the contact reports an avatar, and the color preset
     * follows the server number. The contact id is parsed as an int for the color position, so it
     * must be numeric or parseInt throws.
     */
    public void displayAvatar(CircleImageView imgAvatar, TextView tvAvatar, ContactModel contact, int size) {
        String phone = null;
        if (contact.hasAvatar()) {
            phone = contact.getLastChangeAvatar();
        }
        String filter = contact.getNumberInServer();
        int color = contact.getColor();
        if (contact.getContactId() != null) {
            int i = Integer.parseInt(contact.getContactId());
            setAvatarView(imgAvatar, tvAvatar, contact.getName(), filter, phone, size,
                    color, i);
        } else {
            // A contact without an id falls back to the number-only overload, with the server
            // number as jid.
            displayAvatar(imgAvatar, tvAvatar, filter, size);
        }
    }

    public void displayStrangerAvatarByNumber(CircleImageView imgAvatar, TextView tvAvatar, String jidNumber, String friendNumber, int size) {
        String txtAvatar = PhoneNumberHelper.getInstance().getAvatarText(friendNumber);
        int index = colorIndexFor(jidNumber);
        String avatarUrl = null;
        // Only a type-1 entry supplies a title, which is used as the avatar file name. Anything
        // else leaves the URL null and shows the initials.
        Room contact = contactManager.findContactInfo(jidNumber);
        if (contact != null && contact.getType() == 1) {
            String friendAvatarUrl = contact.getTitle();
            avatarUrl = buildAvatarUrl(friendAvatarUrl, jidNumber, size);
        }
        AppLogger.warn(TAG, "setStrangerAvatar: " + avatarUrl);
        if (!TextUtils.isEmpty(avatarUrl)) {
            if (tvAvatar != null) {
                tvAvatar.setVisibility(View.GONE);
            }
            ImageSize targetSize = new ImageSize(imgAvatar, size, size);
            imageLoader.displayImage(avatarUrl, targetSize, colorOptions[index]);
        } else {
            if (tvAvatar != null) {
                tvAvatar.setVisibility(View.VISIBLE);
                tvAvatar.setText(txtAvatar);
            }
            imageLoader.cancelDisplayTask(imgAvatar);
            imgAvatar.setImageBitmap(colorBitmaps[index]);
        }
    }

    public void displayAvatar(CircleImageView imgAvatar, TextView tvAvatar, StrangerInfo stranger,
                                      String jidNumber, String number, String friendAvatarUrl, int size) {
        int index = colorIndexFor(jidNumber);
        String avatarUrl = null;
        String txtAvatar = null;
        if (stranger != null) {
            // An other-app stranger's acceptor number is used as a ready URL. Other strangers get
            // a built URL from the room title, or from the acceptor number when no room exists.
            if (stranger.getStrangerType() == StrangerInfo.StrangerType.other_app_stranger) {
                avatarUrl = stranger.getAcceptorNumber();
            } else {
                avatarUrl = null;
                Room room = contactManager.findContactInfo(jidNumber);
                // A room of any type other than 1 leaves the file name null, so buildAvatarUrl
                // returns "" and the initials show.
                if (room != null && room.getType() == 1) {
                    avatarUrl = room.getTitle();
                } else if (room == null) {
                    avatarUrl = stranger.getAcceptorNumber();
                }
                avatarUrl = buildAvatarUrl(avatarUrl, jidNumber, size);
            }
            // For strangers, the initials text comes from getAvatarPath rather than from the
            // number.
            txtAvatar = stranger.getAvatarPath();
        } else {
            txtAvatar = PhoneNumberHelper.getInstance().getAvatarText(number);
            // Without a stranger, a given friend file name is preferred; otherwise a type-1 room
            // title is used.
            if (!TextUtils.isEmpty(friendAvatarUrl)) {
                avatarUrl = buildAvatarUrl(friendAvatarUrl, jidNumber, size);
            } else {
                avatarUrl = null;
                Room room = contactManager.findContactInfo(jidNumber);
                if (room != null
                        && room.getType() == 1) {
                    avatarUrl = buildAvatarUrl(room.getTitle(), jidNumber, size);
                }
            }
        }
        AppLogger.warn(TAG, "setStrangerAvatar: " + avatarUrl);
        if (!TextUtils.isEmpty(avatarUrl)) {
            if (tvAvatar != null) {
                tvAvatar.setVisibility(View.GONE);
            }
            ImageSize imageSize = new ImageSize(imgAvatar, size, size);
            imageLoader.displayImage(avatarUrl, imageSize, colorOptions[index]);
        } else {
            if (tvAvatar != null) {
                tvAvatar.setVisibility(View.VISIBLE);
                tvAvatar.setText(txtAvatar);
            }
            imageLoader.cancelDisplayTask(imgAvatar);
            imgAvatar.setImageBitmap(colorBitmaps[index]);
        }
    }

    public void displayAvatar(CircleImageView avatia, TextView textAvatar, String jidNumber, int size) {
        String stranger = null;
        // Only a type-1 room provides a file name, and the number itself is the color filter.
        Room contact = contactManager.findContactInfo(jidNumber);
        if (contact != null && contact.getType() == 1) {
            stranger = contact.getTitle();
        }
        String title;
        // The initials are the last three characters of the number; for example, "+67077123456"
        // gives "456". A shorter number is used whole, and a null number returns without touching
        // the views.
        if (jidNumber != null && jidNumber.length() >= 3) {
            int length = jidNumber.length();
            title = jidNumber.substring(length - 3);
        } else {
            if (jidNumber == null) return;
            title = jidNumber;
        }
        // The fixed position 5 always selects colorBitmaps[5] as the text background.
        setAvatarView(avatia, textAvatar, title,
                jidNumber, stranger, size, 1, 5);
    }

    public void setAvatar(CircleImageView avatia, TextView textAvatar,
                                        String avatarUrl, String jidNumber, String dirtyNumber, int size) {
        AppLogger.warn(TAG, "jidNumber" + jidNumber);
        // A given URL is shown over the color preset for the number. Without one, the lookup by
        // number decides between a picture and initials.
        if (!TextUtils.isEmpty(avatarUrl)) {
            if (textAvatar != null) {
                textAvatar.setVisibility(View.GONE);
            }
            int index = colorIndexFor(jidNumber);
            ImageSize imageSize = new ImageSize(avatia, size, size);
            imageLoader.displayImage(avatarUrl, imageSize,
                    colorOptions[index]);
        } else {
            displayStrangerAvatarByNumber(avatia, textAvatar, jidNumber, dirtyNumber, size);
        }
    }

    public void displayAccountAvatar(CircleImageView avatia, ReengAccount account) {
        // Shows the account avatar with no initials view. If either the phone number or the avatar
        // id is missing, it shows the default avatar and cancels any pending load.
        int size = (int) (resources
                .getDimension(R.dimen.avatar_home_menu_size));
        String phoneNumber = account.getPhoneNumber();
        String imageId = account.getLastChangeAvatar();
        if (phoneNumber != null && null != imageId
                && imageId.length() > 0) {
            String avatarUrl = buildAvatarUrlWithPath(imageId, phoneNumber,
                    size, account.getNormalizedPhone());
            imageLoader.displayImage(avatarUrl, avatia, circleOptions);
        } else {
            avatia.setImageResource(R.drawable.ic_avatar_default);
            imageLoader.cancelDisplayTask(avatia);
        }
    }

    /**
     * An empty URL shows the thread icon; otherwise threadOptions shows that same icon while
     * loading and on failure.
     */
    public void displayAvatar(CircleImageView imvAvatar, String avatarUrl, int size) {
        AppLogger.warn(TAG, "setOfficialThreadAvatar:avatarUrl " + avatarUrl);
        if (TextUtils.isEmpty(avatarUrl)) {
            imvAvatar.setImageResource(R.drawable.ic_thread_mocha);
            imageLoader.cancelDisplayTask(imvAvatar);
        } else {
            imageLoader.displayImage(avatarUrl, new ImageSize(imvAvatar, size, size),
                    threadOptions);
        }
    }

    /**
     * A picture stored on the phone (path without scheme).
     */
    public void displayLocalImage(String path, ImageView imageView) {
        imageLoader.displayImage("file://" + path, imageView, mediaOptions);
    }

    public void displayAvatarUrl(String imageUrl, ImageView imageView) {
        imageLoader.displayImage(imageUrl, imageView, roundedOptions);
    }

    // loads the image with the listener only; the view and text are not bound
    public void displayAvatar(ImageView imageAvatar, String imageUrl,
                                          TextView text, com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener listener) {
        // Only loadImage is called, so the listener decides what to do with the result. An empty
        // URL returns without calling the listener.
        if (!TextUtils.isEmpty(imageUrl)) {
            imageLoader.loadImage(imageUrl, roundedOptions, listener);
        }
    }

    private void saveAvatarBitmap(final Bitmap loadedImage, final String imageId, final boolean isUpdateInfo) {
        // A null bitmap writes nothing and leaves the account unchanged.
        if (loadedImage == null) {
            return;
        }
        File mAvatar = new File(AppConstants.StoragePaths.externalDir + "/.Profile");
        if (!mAvatar.exists()) {
            mAvatar.mkdirs();
        }

        // The file name includes imageId, so each avatar version gets its own file; for example,
        // imageId "12" gives avatar12.jpg in the profile directory.
        String avatarPath = AppConstants.StoragePaths.externalDir + "/.Profile/avatar" + imageId + ".jpg";
        BitmapCache.getInstance(app).saveBitmapToPath(loadedImage, avatarPath, Bitmap.CompressFormat.JPEG);
        // When set, clears the account's update flag and stores the file path in the email field,
        // where the displayAvatar overload that takes a filePath looks for the local copy.
        if (isUpdateInfo) {
            ReengAccount mAccount = app.getAccountManager().getCurrentUser();
            mAccount.setNeedUpdate(false);// update local path avatar
            mAccount.setEmail(avatarPath);
            app.getAccountManager().updateAccount(mAccount);
        }
    }
}
