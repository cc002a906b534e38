/*
 * Hosts the user's profile screen: it loads a profile fragment and routes that fragment's requests
 * (open feeds, comments, music, Facebook login, edit profile, take or pick photos) to other
 * activities. Photo handling is a chain of activity results. A camera shot (1014) or a gallery
 * pick (1016) leads either to a direct upload or to a crop (1018), which then uploads as avatar,
 * cover or normal image. The field imageSource is set when a photo action starts and is read at
 * each later step to choose the branch. Captured and cropped file paths go through shared
 * preferences between the launch and the result.
 */
package com.jalrolix.mocha.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.onmedia.FeedModelOnMedia;
import com.jalrolix.mocha.fragment.PersonalInfoFragment;
import com.jalrolix.mocha.fragment.ProfileFragment;
import com.jalrolix.mocha.helper.Constants;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.MessageHelper;
import com.jalrolix.mocha.helper.PermissionHelper;
import com.jalrolix.mocha.helper.facebook.FacebookShareHelper;
import com.jalrolix.mocha.listener.CountListener;
import com.jalrolix.mocha.listener.FeedCommentListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.manager.FeedManager;
import com.jalrolix.mocha.manager.ImageProfileBusiness;
import com.jalrolix.mocha.manager.PreferenceManager;
import com.jalrolix.mocha.network.fileTransfer.CoverUploadTask;
import com.jalrolix.mocha.network.fileTransfer.FileTransferManager;
import com.jalrolix.mocha.network.uploader.ImageUploader;
import com.jalrolix.mocha.ui.cropimage.CropImage;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Also acts as the callback target for upload results and Facebook user info, so upload and login
 * outcomes come back to this activity.
 */
public class ProfileActivity extends BaseSlidingFragmentActivity implements
        ProfileFragment.ProfileInteractionListener, CountListener,
		FeedCommentListener, FacebookShareHelper.UserInfoCallback,
		ImageUploader.UploadCallback {
	private static final String TAG = ProfileActivity.class.getSimpleName();
	private ProfileFragment profileFragment;
	private FacebookShareHelper facebookHelper;
	private CallbackManager callbackManager;
	private FileTransferManager uploadManager;
	private AccountManager mediaManager;
	private FeedManager onMediaManager;
	private CoverUploadTask coverUploadTask;
	private ImageProfileBusiness profileSettings;
	private ImageUploader imageUploadTask;
	private ApplicationController app;
	private PersonalInfoFragment editFragment;
	/**
	 * Which kind of image the current photo flow is for (TYPE_IMAGE_AVATAR, TYPE_IMAGE_COVER or
	 * TYPE_IMAGE_NORMAL). It is set by openCamera, onDeselect and pickImages, then read by
	 * onActivityResult and startCrop.
	 */
	private int imageSource = 0;
	/**
	 * Holds the paths under "avatar_capture" and "avatar_crop" so that onActivityResult can find
	 * the file the camera or crop screen wrote.
	 */
	private SharedPreferences prefs;
	private int pageIndex = 0;
	/**
	 * Remembers the image type asked for while the camera permission prompt is showing, so
	 * onRequestPermissionsResult can continue with the same type.
	 */
	private int pendingImageType;

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLogger.info(TAG, "oncreate ProfileActivity");
		setContentView(R.layout.activity_detail);
		// Loaded once here; onActivityResult repeats the null check before reading stored paths.
		if (prefs == null) {
			prefs = getSharedPreferences("com.jalrolix.reeng.app",
					Context.MODE_PRIVATE);
		}
		app = (ApplicationController) getApplicationContext();
		mediaManager = app.getAccountManager();
		onMediaManager = app.getLocationManager();
		profileSettings = app.getStatisticsManager();

		facebookHelper = new FacebookShareHelper(this);
		callbackManager = CallbackManager.Factory.create();

		uploadManager = FileTransferManager.getInstance(app, app.getMessageManager());
		setToolBar(findViewById(R.id.tool_bar));
		getToolbar().setVisibility(View.GONE);
		profileFragment = ProfileFragment.newInstance();
		// The profile fragment is kept in profileFragment so that later results can redraw it or
		// reload its feeds.
		replaceFragment(profileFragment, R.id.fragment_container, false, true);
		trackScreenName(TAG);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 3 is the one captureImage passes when asking for CAMERA. If the permission
        // is granted, the deferred camera launch resumes; if it is denied, nothing happens.
        if (requestCode == 3) {
            if (PermissionHelper.verifyPermissions(grantResults)) {
                openCamera(pendingImageType);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
	public void openListShare(String text) {
		Intent intent = new Intent(this, OnMediaListLikeShareActivity.class);
		intent.putExtra("data", text);
		intent.putExtra("type_fragment", 11);
		startActivityAnimated(intent, true);
	}

	@Override
	public void onOpenFeedLink(FeedModelOnMedia feed) {
		// Records the feed as the last one opened before leaving, so the next screen can find it
		// through the feed manager.
		onMediaManager.setLastFeed(feed);
		Intent intent = new Intent(app, WebViewActivity.class);
		intent.putExtra("data", feed.getFeedContent().getUrl());// chuc nang xem
		// truc tiep
		intent.putExtra("type_fragment", 1);
		intent.putExtra("feed_type", 1);
		startActivityAnimated(intent, true);
	}

	@Override
	public void playVideo(FeedModelOnMedia feed) {
		onMediaManager.setLastFeed(feed);
		Intent intent = new Intent(this, VideoPlayerActivity.class);
		intent.putExtra("data", feed.getFeedContent().getUrl());
		intent.putExtra("feeds_data", feed);
		startActivity(intent);
	}

	@Override
	public void openComment(FeedModelOnMedia feed) {
		// The comment screen gets the feed both as current and as last, whereas the link, video
		// and music paths set only the last feed.
		onMediaManager.setCurrentFeed(feed);
		onMediaManager.setLastFeed(feed);
		Intent intent = new Intent(app, OnMediaActivityNew.class);
		intent.putExtra("type_fragment", 8);
		intent.putExtra("feed_type", 1);
		startActivityAnimated(intent, true);
	}

	@Override
	public void showMusicPlayer(FeedModelOnMedia feed) {
		onMediaManager.setLastFeed(feed);
		Intent intent = new Intent(app, OnMediaActivityNew.class);
		intent.putExtra("type_fragment", 9);
		intent.putExtra("data", feed.getFeedContent().getUrl());// chuc nang xem
		// truc tiep
		intent.putExtra("feed_type", 1);

		// Started for a result with 1028, so the profile feeds are reloaded without a full refresh
		// when this screen returns OK.
		startActivityForResult(intent, 1028);
	}

	@Override
	@TargetApi(11)
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (prefs == null)
			prefs = getSharedPreferences(
					"com.jalrolix.reeng.app",
					Context.MODE_PRIVATE);
		// Read on every result, but only the cover branch of 1018 uses it, to decide how
		// saveProfileImage stores the copy.
		boolean isNotIncognitoMode = PreferenceManager.getInstance(getApplicationContext())
				.isNotIncognitoMode();
		AppLogger.warn(TAG, "onActivityResult requestCode: "
				+ requestCode + " resultCode: " + resultCode);
		// Only successful results are routed. Any other result code just resets the app and screen
		// state set by openCamera.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				// Camera result. The photo was written to the path saved under "avatar_capture"
				// before the camera was launched, so that path is read back here rather than taken
				// from data.
				case 1014: {
					String imagePath = prefs.getString(
							"avatar_capture", "");
					File file = new File(imagePath);
					// Normal images skip cropping and upload right away. Avatar and cover photos
					// go to the crop screen first.
					if (imageSource == 2) {
						ArrayList<String> listFile = new ArrayList<>();
						listFile.add(file.getPath());
						// Any earlier upload is cancelled first, so this activity drives at most
						// one ImageUploader at a time.
						if (imageUploadTask != null) {
							imageUploadTask.cancelTask();
							imageUploadTask = null;
						}
						imageUploadTask = new ImageUploader(app, ProfileActivity.this, listFile);
						showProgressDialogByRes("", R.string.text_uploading);
						// On Honeycomb and later, the thread pool executor lets the upload run in
						// parallel instead of queueing behind other AsyncTasks on the default
						// serial executor.
						if (DeviceUtils.hasHoneycomb()) {
							imageUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							imageUploadTask.execute();
						}
					} else {
						startCrop(file.getPath());
					}
					// Undoes the true state set just before the camera was launched.
					updateAppState(false);
					updateScreenState(false);
				}
				break;
				case 1016: {
					if (data != null) {
						AppLogger.warn(TAG, "onActivityResult ACTION_PICK_PICTURE");
						ArrayList<String> listFile = data.getStringArrayListExtra("data");
						// An empty or missing "data" list from the image browser does nothing
						// apart from resetting the state below.
						if (data != null && listFile != null && listFile.size() > 0) {
							if (imageSource == 2) {
								if (imageUploadTask != null) {
									imageUploadTask.cancelTask();
									imageUploadTask = null;
								}
								imageUploadTask = new ImageUploader(app, ProfileActivity.this, listFile);
								showProgressDialogByRes("", R.string.text_uploading);
								if (DeviceUtils.hasHoneycomb()) {
									imageUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								} else {
									imageUploadTask.execute();
								}
							} else {
								// Only the first picked path is cropped. For non-normal types the
								// browser was opened in single-pick mode.
								String path = listFile.get(0);
								startCrop(path);
							}
						}
					}
					updateAppState(false);
					updateScreenState(false);
				}
				break;
				// Crop result. The output path comes from "avatar_crop", written by startCrop. The
				// edit fragment, if open, shows it at once, and then imageSource chooses how it is
				// uploaded.
				case 1018:
					if (data != null) {
						String avatarPath = prefs.getString("avatar_crop", "");
						updateEditAvatar(avatarPath);
						if (imageSource == TYPE_IMAGE_AVATAR) {
							mediaManager.uploadAvatar(avatarPath);
							AppLogger.info(TAG, "upload anh IMAGE_AVATAR sau khi crop");
						} else if (imageSource == TYPE_IMAGE_COVER) {
							AppLogger.info(TAG, "upload anh IMAGE_COVER sau khi crop path=" + avatarPath);
							if (coverUploadTask != null) {
								coverUploadTask.cancel(true);
								coverUploadTask = null;
							}
							// The cover is copied to "/.Profile" first, and the copy is what gets
							// uploaded. A running cover upload is cancelled beforehand, as with
							// ImageUploader.
							String tempPath = MessageHelper.saveProfileImage(
									avatarPath,
									"/.Profile", isNotIncognitoMode);
							coverUploadTask = new CoverUploadTask(app, tempPath);
							if (DeviceUtils.hasHoneycomb()) {
								coverUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								coverUploadTask.execute();
							}
						}else if (imageSource == TYPE_IMAGE_NORMAL) {
							AppLogger.info(TAG, "upload anh IMAGE_NORMAL sau khi crop");
							ArrayList<String> listFile = new ArrayList<>();
							listFile.add(avatarPath);
							if (imageUploadTask != null) {
								imageUploadTask.cancelTask();
								imageUploadTask = null;
							}
							imageUploadTask = new ImageUploader(app, ProfileActivity.this, listFile);
							showProgressDialogByRes("", R.string.text_uploading);
							if (DeviceUtils.hasHoneycomb()) {
								imageUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								imageUploadTask.execute();
							}
						}
					}
					break;

				// A post screen's result. An edit reloads feeds with false; a new post, or neither
				// flag, reloads with true. Feeds reload only while the profile fragment is
				// visible.
				case 1027:
					boolean isPost = data.getBooleanExtra("POST_SUCCESS", false);
					boolean isEdit = data.getBooleanExtra("EDIT_SUCCESS", false);
					if (isEdit) {
						if (profileFragment != null && profileFragment.isVisible()) {
							//can get lai bai viet
							profileFragment.reloadFeeds(false);
						}
					} else if (isPost) {
						if (profileFragment != null && profileFragment.isVisible()) {
							//can get lai bai viet
							profileFragment.reloadFeeds(true);
						}
					} else {
						if (profileFragment != null && profileFragment.isVisible()) {
							//can get lai bai viet
							profileFragment.reloadFeeds(true);
						}
					}
					break;

				// The music player started in showMusicPlayer has returned OK.
				case 1028:
					if (profileFragment != null && profileFragment.isVisible()) {
						profileFragment.reloadFeeds(false);
					}
					break;

				default:
					break;
			}

		} else {
			updateScreenState(false);
			updateAppState(false);
		}
		// Forwarding to the Facebook CallbackManager lets a login started by openRegisterVip
		// finish. It runs for every request code and result.
		super.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Chooses the crop size from imageSource. Starting from 800x720, the avatar sets Y to 800,
	 * giving 800x800. The cover sets X to 720, giving 720x720. Any other type sets Y to 800,
	 * giving 800x800. The same numbers are used for both the aspect ratio and the output size.
	 */
	private void startCrop(String imagePath) {
		int mAspectY = 720;
		int mAspectX = 800;
		if (imageSource != TYPE_IMAGE_AVATAR) {
			if (imageSource == TYPE_IMAGE_COVER) {
				mAspectX = 720;
			} else {
				mAspectY = 800;
			}
		} else {
			mAspectY = 800;
		}
		try {
			// A timestamp in the file name keeps each crop output distinct from earlier ones.
			String name = String.valueOf(System.currentTimeMillis());
			File file = new File(Constants.FILE.FOLDER_APP + "/.cpthumbs", "/avatar"
					+ name + ".jpg");
			// commit() writes the path synchronously before the crop screen starts, so the 1018
			// result can read it even if this activity is recreated in between.
			prefs.edit()
					.putString("avatar_crop",
							file.toString()).commit();
			Intent intent = new Intent(this,
					CropImage.class);
			intent.putExtra("image-path", imagePath);
			intent.putExtra("image-output-path", file.getPath());
			intent.putExtra("scale", true);
			intent.putExtra("outputX", mAspectX);
			intent.putExtra("outputY", mAspectY);
			intent.putExtra("aspectX", mAspectX);
			intent.putExtra("aspectY", mAspectY);
			intent.putExtra("scaleUpIfNeeded", true);
			// The crop screen writes to image-output-path instead of returning bitmap data, which
			// is why the 1018 branch reads the path from preferences.
			intent.putExtra("return-data", false);
			startActivityForResult(intent, 1018);
		} catch (Exception e) {
			AppLogger.error(TAG, "Exception", e);
			showInfoDialogByRes(R.string.file_not_found_exception, null);
		}
	}

	/**
	 * Passes the cropped path to the edit fragment only if openInviteFriend has created one;
	 * otherwise it does nothing.
	 */
	public void updateEditAvatar(String path) {
		if (editFragment != null) {
			AppLogger.info(TAG, "setAvatarEditProfile");
			editFragment.updateAvatar(path);
		}
	}

	@Override
	public void captureImage(int type) {
        // The type is stored before the permission check, because if the prompt is needed,
        // openCamera runs later from onRequestPermissionsResult.
        pendingImageType = type;
        if (PermissionHelper.isPermissionDenied(this, Manifest.permission.CAMERA)) {
            PermissionHelper.requestPermission(this, Manifest.permission.CAMERA, 3);
        } else {
            openCamera(type);
        }
	}

    private void openCamera(int type) {
		try {
			// Set before the camera intent starts, so the 1014 result knows whether to upload or
			// crop.
			imageSource = type;
			mediaManager.clearThumbnailCache();
			String name = String.valueOf(System.currentTimeMillis());
			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			File file = new File(Constants.FILE.FOLDER_APP + "/.cpthumbs", "tmp" + name
					+ ".jpg");
			// The camera writes the full-size photo to this file instead of returning it in the
			// result.
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(file));
			intent.putExtra("return-data", true);
			// The path is committed before launching the camera, because the 1014 branch reads it
			// back from preferences.
			prefs.edit()
					.putString(
							"avatar_capture",
							file.toString()).commit();
			// Set true while the camera is in front. Every outcome resets it to false: the 1014
			// branch, a non-OK result, or either catch below.
			updateScreenState(true);
			updateAppState(true);
			startActivityForResult(intent, 1014);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            updateScreenState(false);
            updateAppState(false);
            showToast(R.string.permission_activity_notfound);
        }  catch (Exception e) {
            e.printStackTrace();
            updateScreenState(false);
            updateAppState(false);
            showToast(R.string.prepare_photo_fail);
        }
    }

    /**
     * Values compared against imageSource. Branches written with a literal 2 mean
     * TYPE_IMAGE_NORMAL.
     */
    private static final int TYPE_IMAGE_AVATAR = 0;
    private static final int TYPE_IMAGE_COVER = 1;
    private static final int TYPE_IMAGE_NORMAL = 2;

	@Override
	public void onDeselect(int type) {
		imageSource = type;
		mediaManager.clearThumbnailCache();
		Intent intent = new Intent(getApplicationContext(),
				ImageBrowserActivity.class);
		// Normal images allow picking several at once; avatar and cover allow only one, which
		// matches the single-path crop in the 1016 branch.
		intent.putExtra("param_action", imageSource == TYPE_IMAGE_NORMAL ?
						"action.MULTIPLE_PICK" : "action.SIMPLE_PICK");
		intent.putExtra("path_root", "/");
		intent.putExtra("accept_text", getResources().getString(R.string.action_done));
		intent.putExtra("show_take_and_gallery", 0);// hien thi lua chon chup hay kh
		intent.putExtra("crop_size", 0);// hien thi giao dien cat anh

		startActivityForResult(intent, 1016);
	}

    @Override
    public void pickImages(int type, int maxImages) {
        imageSource = type;
        mediaManager.clearThumbnailCache();
        Intent intent = new Intent(getApplicationContext(),
                ImageBrowserActivity.class);
        intent.putExtra("param_action", imageSource == TYPE_IMAGE_NORMAL ?
                "action.MULTIPLE_PICK" : "action.SIMPLE_PICK");
        intent.putExtra("path_root", "/");
        intent.putExtra("accept_text", getResources().getString(R.string.action_done));
        intent.putExtra("show_take_and_gallery", 0);// hien thi lua chon chup hay kh
        intent.putExtra("crop_size", 0);// hien thi giao dien cat anh
        // Same launch as onDeselect, plus a cap on how many images can be picked.
        intent.putExtra("max_images", maxImages);
        startActivityForResult(intent, 1016);

    }

    @Override
	public void addNewContact() {
		Intent intent = new Intent(getApplicationContext(),
				SettingActivity.class);
		intent.putExtra("fragment", 6);
		startActivityAnimated(intent, true);
	}

	@Override
	public void openRegisterVip() {
		// Starts a Facebook login that will fetch user info. The result arrives through
		// callbackManager in onActivityResult and then in onUserInfo.
		facebookHelper.loginAndHandle(callbackManager, ProfileActivity.this,
				FacebookShareHelper.PendingAction.GET_USER_INFO);
	}

	@Override
	public void openInviteFriend() {
		// Kept in a field so that updateEditAvatar can push a new cropped avatar into this
		// fragment.
		editFragment = PersonalInfoFragment.newInstance();
		addFragment(editFragment, R.id.fragment_container, true, true);
	}

	@Override
	public void onEnabled(boolean isSuccess) {
		// On success, goes back and then redraws the profile. On failure, nothing happens.
		if (isSuccess) {
			onBackPressed();
			// The redraw is posted to the UI thread so it runs after the back navigation has been
			// queued.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					AppLogger.info(TAG, "onEditSuccess");
					if (profileFragment != null) {
						AppLogger.info(TAG, "drawProfile");
						profileFragment.drawProfile();
					}
				}
			});

		}

	}

	@Override
	public void onDone() {

	}

	@Override
	public void onUserInfo(String userId, String fullName, String birthday,
			int gender) {
		try {
			// Stores the Facebook id on the current user, passes name, birthday and gender to
			// listeners, and loads the Facebook avatar. Any exception shows one error dialog.
			app.getAccountManager().getCurrentUser().setFacebookId(userId);
			ListenerManager.getInstance().notifyFacebookRequest(fullName,
					birthday, gender);
			app.getAvatarManager().loadFacebookAvatar(app,
					ProfileActivity.this, userId);
			AppLogger.warn(TAG, "requestGetProfile fullName: " + fullName + " userId: " + userId + " birthDay: " + birthday + " gender: " + gender + "=====:");
		} catch (Exception e) {
			showInfoDialogByRes(R.string.facebook_get_error, "");
		}
	}

    @Override
    public void onUploadStart() {

    }

    @Override
	public void onUploadFinished(int status, String originalResponse, int uploadCount) {
		// The progress dialog shown when the upload started is dismissed before any message.
		dismissProgressDialog();
		String message;
		// Any count above zero redraws the profile. The message text is chosen by count: more than
		// one uses the plural string formatted with the count, and exactly one uses the singular
		// string.
		if (uploadCount > 0) {
			profileFragment.drawProfile();
		}
		if (uploadCount > 1) {
			message = getString(R.string.upload_image_profile_success);
			showToastWithDuration(String.format(message, uploadCount), Toast.LENGTH_LONG);
		} else if (uploadCount == 1) {
			message = getString(R.string.upload_image_profile_success2);
			showToastWithDuration(String.format(message, uploadCount), Toast.LENGTH_LONG);
		}
		// For status 402, the server text is shown instead of the generic failure toast, but only
		// when it is non-empty.
		if (status == 402) {
			try {
				// Takes the response's characters as ISO-8859-1 bytes and decodes them again as
				// UTF-8. This recovers text whose UTF-8 bytes had been read as Latin-1.
				String messageError = new String(originalResponse.getBytes("ISO-8859-1"), "UTF-8");
				if (!TextUtils.isEmpty(messageError)) {
					showToastWithDuration(messageError, Toast.LENGTH_LONG);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			showToast(R.string.upload_image_profile_fail);
		}
	}

	@Override
	public void onPartialSuccess(int uploadCount) {
		AppLogger.warn(TAG, "Upload profile image successfully");
		String message;
		if (uploadCount > 1) {
			message = getString(R.string.upload_image_profile_success);
			showToastWithDuration(String.format(message, uploadCount), Toast.LENGTH_LONG);
		} else if (uploadCount == 1) {
			message = getString(R.string.upload_image_profile_success2);
			showToastWithDuration(String.format(message, uploadCount), Toast.LENGTH_LONG);
		}

		if (uploadCount > 0) {
			profileFragment.drawProfile();
		}
		dismissProgressDialog();
	}

}
