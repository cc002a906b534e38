/*
 * Lets the user pick images, videos or bundled asset images from folder albums, optionally take a
 * photo, crop it and cache it as a background, then returns the chosen paths to the caller as a
 * result intent. onCreate reads its settings from saved state or the launching intent, loads
 * albums from MediaStore or assets, and shows either a single album or a folder browser fragment.
 * The fragments call back onAlbumSelected and onImageSelected, which keep the selection in
 * selectedImages and mirror it in each MediaAlbum's position counter and each ImageInfo's selected
 * flag. The send button leads to finishSelection, which either caches one background through
 * cacheBackground or returns the whole selection through returnSelection. Camera capture, a nested
 * picker and cropping are chained through request codes 1014, 1016 and 1018, with file paths
 * handed between steps in SharedPreferences.
 */
package com.jalrolix.mocha.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.gallery.viewer.DirectoryViewerFragment;
import com.jalrolix.mocha.gallery.viewer.ImageViewerFragment;
import com.jalrolix.mocha.listener.MediaListeners;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.image.MediaAlbum;
import com.jalrolix.mocha.helper.image.BitmapCache;
import com.jalrolix.mocha.helper.image.ImageInfo;
import com.jalrolix.mocha.helper.image.ImageDisplayManager;
import com.jalrolix.mocha.helper.MediaFileUtils;
import com.jalrolix.mocha.helper.PermissionHelper;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.ui.cropimage.CropImage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class ImageBrowserActivity extends BaseSlidingFragmentActivity implements MediaListeners.MediaSingleListener,
       MediaListeners.MediaPairListener {
    private static final String TAG = "ImageBrowserActivity";
    private TextView titleView;
    private ImageViewerFragment imageListFragment;
    private DirectoryViewerFragment folderListFragment;
    private Button sendButton;
    private String action;
    private String pathRoot;
    private String acceptText;
    private ProgressDialog progressDialog2;
    private boolean pickBackground;
    private LinearLayout applyLayout;
    private CheckBox applyAllCheckBox;
    private boolean applyAllBackground;
    private ArrayList<MediaAlbum> folders;
    private ApplicationController app;
    private SharedPreferences preferences;
    private String threadId;
    /**
     * When true, onImageSelected enforces maxImages in multi-pick mode; onCreate sets it false if
     * the upload limit cannot be read.
     */
    private boolean limitImages = true;
    private int uploadLimit = 1;
    /**
     * When true, finishSelection caches the first selected image as a background instead of
     * returning the raw selection.
     */
    private boolean genCacheFile = false;
    private String pathSelected;
    /**
     * 1 makes a captured or nested-picked image go through startCrop first; any other value
     * returns it directly.
     */
    private int cropSize = 1;// 1-true, 0-false
    private int showTakeAndGallery = 1;
    private boolean showAllVideo = false;
    /**
     * Duration, size and resolution of the picked video, captured in onImageSelected in
     * single-pick video mode and read back by returnSelection.
     */
    private long videoDuration = 0;
    private long videoSize = 0;
    private String videoResolution = "";
    /**
     * Tag sent back under CHANGE_BACKGROUND_IN_CHAT_SCREEN, set according to where the image came
     * from (assets or device).
     */
    private String imageSource = "";

    /**
     * Saved state wins over the intent so a recreated activity keeps its original settings; the
     * key names must match those written in onSaveInstanceState. Must run after initViews and
     * after app is assigned, because it sets the send button text and may read a string resource
     * through app.
     */
    private void readArguments(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            action = savedInstanceState.getString("param_action");
            pathRoot = savedInstanceState.getString("path_root");
            acceptText = savedInstanceState.getString("accept_text");
            pickBackground = savedInstanceState.getBoolean("pick_background", false);
            threadId = savedInstanceState.getString("thread_id");
            genCacheFile = savedInstanceState.getBoolean("gen_cache_file", false);
            pathSelected = savedInstanceState.getString("path_selected");
            cropSize = savedInstanceState.getInt("crop_size", 1);
            showTakeAndGallery = savedInstanceState.getInt("show_take_and_gallery", 1);
            showAllVideo = savedInstanceState.getBoolean("show_all_video", false);
            maxImages = savedInstanceState.getInt("max_images", 1);
        } else {
            Intent intent = getIntent();
            action = intent.getStringExtra("param_action");
            pathRoot = intent.getStringExtra("path_root");
            acceptText = intent.getStringExtra("accept_text");
            pickBackground = intent.getBooleanExtra("pick_background", false);
            threadId = intent.getStringExtra("thread_id");
            genCacheFile = intent.getBooleanExtra("gen_cache_file", false);
            pathSelected = intent.getStringExtra("path_selected");
            cropSize = intent.getIntExtra("crop_size", 1);
            showTakeAndGallery = intent.getIntExtra("show_take_and_gallery", 1);// take and gallery
            showAllVideo = intent.getBooleanExtra("show_all_video", false);
            maxImages = intent.getIntExtra("max_images", 1);
        }

        // Defaults: multi-pick, root "/", the send string as button label, and a time-based thread
        // id so startCrop always has a background path key.
        if (action == null) {
            action =  "action.MULTIPLE_PICK";
        }
        if (pathRoot == null) {
            pathRoot = "/";
        }

        if (acceptText == null) {
            acceptText = app.getResources().getString(R.string.send);
        }
        if (threadId == null) {
            threadId = String.valueOf(System.currentTimeMillis());
        }
        sendButton.setText(acceptText);
    }

    /**
     * set current image list
     *
     * @param album
     */
    private void showFolder(MediaAlbum album, boolean reAuth) {
        imageListFragment = new ImageViewerFragment();
        titleView.setText(album.getName());
        imageListFragment.setListener(this);
        replaceFragment(imageListFragment, R.id.fragment_container, reAuth, true);
    }

    private void showBrowser() {
        folderListFragment = new DirectoryViewerFragment();
        titleView.setText(getString(R.string.browser_title));
        // Browsing device folders marks any result as coming from the device.
        imageSource = "CHANGE_BACKGROUND_FROM_DEVICE";
        replaceFragment(folderListFragment, R.id.fragment_container, false, false);
    }


    /**
     * Returns the album currently shown, or null before one is chosen.
     */
    public MediaAlbum openRegisterVip() {

        return currentFolder;
    }

    /**
     * Returns the full album list loaded in onCreate.
     */
    public ArrayList<MediaAlbum> openInviteFriend() {

        return folders;
    }

    /**
     * Asks for the camera permission first when needed; the answer arrives in
     * onRequestPermissionsResult with request code 3, which then calls captureImage.
     */
    public void onInviteClicked2() {
        boolean needRequestPermissionCamera = PermissionHelper.needsPermission(ImageBrowserActivity.this,
                Manifest.permission.CAMERA);
        if (needRequestPermissionCamera) {
            PermissionHelper.requestPermission(ImageBrowserActivity.this, Manifest.permission.CAMERA,
                    3);
        } else {
            captureImage();
        }
    }

    private void captureImage() {
        // launch the system camera app
        try {
            imageSource = "CHANGE_BACKGROUND_FROM_DEVICE";
            // The current time makes the temporary file name unique per capture, for example
            // tmp1700000000000.jpg under the .Profile folder.
            String IMGTMP = String.valueOf(System.currentTimeMillis());
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File file = new File(AppConstants.StoragePaths.externalDir + "/.Profile", "tmp" + IMGTMP + ".jpg");
            Uri outputFileUri = Uri.fromFile(file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            intent.putExtra("return-data", true);
            // The camera result does not carry the output path, so it is stored here with commit()
            // and read back under the same key in onActivityResult for request code 1014.
            preferences.edit().putString("image_capture", file.toString()).commit();
            // Both states are set true here and set back to false when onActivityResult runs.
            updateScreenState(true);
            updateAppState(true);
            startActivityForResult(intent, 1014);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            showToast(R.string.permission_activity_notfound);
        } catch (Exception e) {
            e.printStackTrace();
            showToast(R.string.prepare_photo_fail);
        }
    }

    public String getAction() {
        return action;
    }

    public int getShowTakeAndGallery() {
        return showTakeAndGallery;
    }

    public boolean isShowAllVideo() {
        return showAllVideo;
    }

    /**
     * Returns an empty list rather than null when no album is chosen, so callers can iterate
     * safely.
     */
    public ArrayList<ImageInfo> getCurrentImages() {
        if (currentFolder != null) {
            return currentFolder.getItems();
        }
        return new ArrayList<>();
    }

    /**
     * return selected images
     */
    private void finishSelection() {
        // In cache mode only the first non-empty selected path is cached, and whenever the
        // selection is non-empty this method returns without calling returnSelection; the result
        // is then delivered from cacheBackground's listener. An empty selection falls through to
        // returnSelection.
        if (genCacheFile) {
            AppLogger.warn(TAG, "SelectImageComplete paramGenCacheFile true");
            Collection<String> result = selectedImages.values();
            if (result.size() > 0) {
                for (String path : result) {
                    if (path != null && !path.equals("")) {
                        cacheBackground(path);
                        break;
                    }
                }
                return;
            }
        } else {
            AppLogger.warn(TAG, "SelectImageComplete paramGenCacheFile false");
        }
        returnSelection();
    }

    //Upload single or list image
    private void returnSelection() {
        Intent resultIntent;
        ArrayList<String> listSelect = new ArrayList<>();

        // selectedImages maps each path to itself, so its values are the unique selected paths;
        // their order follows the HashMap, not selection order.
        listSelect.addAll(selectedImages.values());
        resultIntent = new Intent().putStringArrayListExtra("data", listSelect);

        // In video mode the picked video's size is checked against limitByte first; if it is
        // larger, a toast shows the limit in megabytes and the activity stays open with no result
        // set.
        if (showAllVideo) {
            AppLogger.info(TAG, "sizeFileSelected: " + videoSize);
            long limitByte = 26214400L;
            if (videoSize > limitByte) {
                String mess = String.format(getString(R.string.video_size_limit), (int) (MediaFileUtils.bytesToMegabytes(limitByte)));
                showToastWithDuration(mess, Toast.LENGTH_SHORT);
                return;
            }
            resultIntent.putExtra("duration", videoDuration);
            resultIntent.putExtra("resolution", videoResolution);
        }
        // The source tag is always attached, whether or not the pick was a background.
        resultIntent.putExtra("CHANGE_BACKGROUND_IN_CHAT_SCREEN", imageSource);
        AppLogger.warn(TAG, "finishBrower image_source:" + imageSource);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Album whose items are shown by the image list fragment; set when a single album exists or
     * the user opens one.
     */
    private MediaAlbum currentFolder = null;


    /**
     * Selected paths keyed by path, so selecting the same path twice keeps one entry.
     */
    private HashMap<String, String> selectedImages = new HashMap<String, String>();
    /**
     * Upper bound for multi-pick, read from max_images; it is only enforced while it is at least 1
     * and limitImages is true.
     */
    public int maxImages = 1;

    @Override
    public void onAlbumSelected(MediaAlbum album) {
        if (album != null) {
            currentFolder = album;
            showFolder(album,true);
        }
    }

    @Override
    public void onImageSelected(MediaAlbum album, ImageInfo imageInfo) {
        if (imageInfo == null) {
            return;
        }
        if (action.equals("action.SIMPLE_PICK")) {
            if (!imageInfo.isSelected()) {
                clearSelection();
                imageInfo.setSelected(true);
                selectedImages.clear();
                selectedImages.put(imageInfo.getImagePath(), imageInfo.getImagePath());
                if (showAllVideo) {
                    videoDuration = imageInfo.getDurationInSecond();
                    // In video mode the thumbnail path field holds the resolution string, as
                    // filled in by loadVideoFolders.
                    videoResolution = imageInfo.getThumbnailPath();
                    videoSize = imageInfo.getFileSize();
                }
                // Position 1 marks this album as holding the single selected file after
                // clearSelection reset all positions to 0.
                album.setPosition(1);// select 1 file
            }
        } else {
            // Refuses a new selection once the limit is reached. Example: maxImages 3 with 3
            // already selected and an unselected item tapped shows the maximum toast and returns;
            // tapping a selected item still deselects it.
            int number = selectedImages != null ? selectedImages.size() : 0;
            if (!imageInfo.isSelected() && limitImages
                    && number >= maxImages && maxImages >= 1) {
                String mess = String.format(getString(R.string.upload_image_maximum), maxImages);
                showToastWithDuration(mess, Toast.LENGTH_SHORT);
                return;
            }
            imageInfo.setSelected(!imageInfo.isSelected());
            int currentSelect = 0;
            if (imageInfo.isSelected()) {
                selectedImages.put(imageInfo.getImagePath(), imageInfo.getImagePath());
                currentSelect = album.getPosition() + 1;
            } else {
                //remove out list select
                selectedImages.remove(imageInfo.getImagePath());
                currentSelect = album.getPosition() - 1;
            }
            album.setPosition(currentSelect);
        }
        updateSendButton();
    }

    /**
     * Resets every album's count to 0 and every item's selected flag, across all folders and not
     * just the current one.
     */
    private void clearSelection() {
        for (MediaAlbum folder : folders) {
            ArrayList<ImageInfo> items = folder.getItems();
            folder.setPosition(0);
            for (ImageInfo image : items) {
                image.setSelected(false);
            }
        }
    }

    /**
     * Posted to the UI thread so it can be called from any thread. In multi-pick the count is
     * appended, for example label Send with 2 selected becomes "Send  (2)" and 0 selected disables
     * the button; in single pick the button is only ever enabled here, never disabled.
     */
    private void updateSendButton() {
        runOnUiThread(new Runnable() {
            public void run() {
                int number = selectedImages.size();
                if (action.equals("action.SIMPLE_PICK")) {
                    if (number > 0) {
                        sendButton.setEnabled(true);
                    }
                } else {
                    if (number > 0) {
                        sendButton.setEnabled(true);
                        sendButton.setText(acceptText + "  (" + number + ")");
                    } else {
                        sendButton.setEnabled(false);
                        sendButton.setText(acceptText);
                    }
                }
            }
        });
    }

    private void startCrop(String uri) {
        // Width is used for the X values and height for the Y values, so the crop frame has the
        // screen's aspect ratio and output size.
        int minScreen = app.getScreenWidth();
        int maxScreen = app.getScreenHeight();
        try {
            // The output goes to the cache's background path for this threadId; the path is also
            // saved under image_crop because request code 1018 reads it from preferences, not from
            // the crop result.
            File out = new File(BitmapCache.getInstance(this).getBackgroundPath(threadId));
            //save path image crop
            preferences.edit().putString("image_crop", out.toString()).commit();
            Intent crop = new Intent(this, CropImage.class);
            crop.putExtra("image-path", uri);
            crop.putExtra("image-output-path", out.getPath());
            crop.putExtra("scale", true);
            crop.putExtra("outputX", minScreen);
            crop.putExtra("outputY", maxScreen);
            crop.putExtra("aspectX", minScreen);
            crop.putExtra("aspectY", maxScreen);
            crop.putExtra("scaleUpIfNeeded", true);
            // The crop screen writes its result to the output file instead of returning bitmap
            // data.
            crop.putExtra("return-data", false);//only cache file
            startActivityForResult(crop, 1018);
        } catch (Exception e) {
            AppLogger.error( TAG, "Exception", e);
            showInfoDialogByRes(R.string.file_not_found_exception, null);
        }

    }

    /**
     * Returns exactly one path, together with the source tag and the current state of the
     * apply-to-all checkbox, and closes the activity.
     */
    private void returnImage(String url) {
        ArrayList<String> listSelect = new ArrayList<>();
        listSelect.add(url);
        Intent resultIntent = new Intent().putStringArrayListExtra("data", listSelect);
        resultIntent.putExtra("CHANGE_BACKGROUND_IN_CHAT_SCREEN", imageSource);
        resultIntent.putExtra("CHANGE_BACKGROUND_APPLY_ALL", applyAllCheckBox.isChecked());
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Shows a non-cancelable progress dialog while the image display manager loads the path as a
     * thread background. Only a successful load calls returnImage; failure or cancel dismisses the
     * dialog, shows a toast and leaves the activity open for another try.
     */
    private void cacheBackground(final String path) {
        progressDialog2 = new ProgressDialog(this);
        progressDialog2.setTitle(getString(R.string.app_name));
        progressDialog2.setMessage(getString(R.string.msg_waiting));
        progressDialog2.setIndeterminate(false);
        progressDialog2.setCancelable(false);
        progressDialog2.show();
        SimpleImageLoadingListener loader = new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                progressDialog2.dismiss();
                returnImage(path);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                progressDialog2.dismiss();
                showToastWithDuration(getResources().getString(R.string.error_cache_background), Toast.LENGTH_LONG);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                super.onLoadingCancelled(imageUri, view);
                progressDialog2.dismiss();
                showToastWithDuration(getResources().getString(R.string.error_cache_cancelled), Toast.LENGTH_LONG);
            }
        };
        ImageDisplayManager.getInstance(this).displayThreadBackground(path, loader);
    }

    /**
     * Lists a bundled assets directory into one album. Example: "assets:backgrounds" is listed as
     * "backgrounds", and each entry becomes an item path such as "assets:backgrounds" + separator
     * + "a.jpg", keeping the prefix. The album gets no name or path here; onCreate names it when
     * it is the only album. Any exception yields an empty list.
     */
    private ArrayList<MediaAlbum> loadAssetFolders(String path){
        ArrayList<MediaAlbum> result = new ArrayList<>();
        try {
            String path2 = path.replaceAll("assets:","");
            String[] imageInDirs = getAssets().list(path2);
            if(imageInDirs != null){
                MediaAlbum mediaAlbum = new MediaAlbum();
                for (String fileName : imageInDirs){
                    ImageInfo imageInfo = new ImageInfo(path+ File.separator+fileName);
                    mediaAlbum.addItem(imageInfo);
                }
                result.add(mediaAlbum);
            }
        } catch (Exception e){e.printStackTrace();}
        return result;
    }

    /**
     * Groups every external image into one album per parent folder. The query is sorted newest
     * first, so items within an album are newest first, while album order follows HashMap values
     * and is not defined. Files that no longer exist on disk are skipped because getFolderPath
     * returns null for them; the cursor is closed in finally even after an exception.
     */
    private ArrayList<MediaAlbum> loadImageFolders() {
        // load dir
        ArrayList<MediaAlbum> result = new ArrayList<>();
        HashMap<String, MediaAlbum> folderMap = new HashMap<String, MediaAlbum>();
        Cursor imageCursor = null;
        try {
            String[] imageFields = new String[]{MediaStore.Images.Media.DATA,MediaStore.Images.Media._ID};
            String condition = null;
            String[] conditionArg = null;
            String order = MediaStore.Images.Media.DATE_ADDED + " DESC";
            imageCursor = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageFields,
                    condition, conditionArg, order);
            if (imageCursor != null && imageCursor.getCount() > 0) {
                while (imageCursor.moveToNext()) {
                    String path, folderName;
                    int dateColumn = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    path = imageCursor.getString(dateColumn);
                    String folderPath = getFolderPath(path);
                    // The name is computed before the null check, so for missing files it is
                    // worked out and then discarded by the continue below.
                    folderName =getFolderName(path);
                    if (folderPath == null) continue;
                    MediaAlbum folderInfo = folderMap.get(folderPath);
                    if (folderInfo == null) {
                        folderInfo = new MediaAlbum();
                        folderInfo.setPath(folderPath);
                        folderInfo.setName(folderName);
                        folderMap.put(folderPath, folderInfo);
                    }
                    ImageInfo imageInfo = new ImageInfo(path);
                    folderInfo.addItem(imageInfo);
                }
                result.addAll(folderMap.values());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (imageCursor != null) {
                imageCursor.close();
            }
        }
        return result;
    }

    /**
     * Same grouping as loadImageFolders, but for videos, and each item also carries a content URI
     * built from the row id, its size, its duration and its resolution.
     */
    private ArrayList<MediaAlbum> loadVideoFolders() {
        // load dir
        ArrayList<MediaAlbum> result = new ArrayList<>();
        HashMap<String, MediaAlbum> folderMap = new HashMap<String, MediaAlbum>();
        Cursor videoCursor = null;
        try {
            String[] imageFields = new String[]{MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION, MediaStore.Video.Media._ID,MediaStore.Video.Media.RESOLUTION};
            String condition = null;
            String[] conditionArg = null;
            String order = MediaStore.Video.Media.DATE_ADDED + " DESC";

            videoCursor = getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, imageFields,
                    condition, conditionArg, order);
            if (videoCursor != null && videoCursor.getCount() > 0) {
                while (videoCursor.moveToNext()) {
                    String path, folderName;
                    int idx = videoCursor.getInt(videoCursor.getColumnIndex(MediaStore.Video.Media._ID));
                    int idx1 = videoCursor.getColumnIndex(MediaStore.Video.Media.DATA);
                    long sizeVideo = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media.SIZE));
                    // Milliseconds are rounded to whole seconds, for example 2499 ms gives 2.499
                    // and rounds to 2, while 2500 ms gives 2.5 and rounds to 3.
                    int durationInSeconds = Math.round(videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media.DURATION)) / 1000f);//ms to s
                    path = videoCursor.getString(idx1);
                    String uriPath = "content://media/external/video/media/" + idx;
                    String folderPath = getFolderPath(path);
                    folderName = getFolderName(path);
                    if (folderPath == null) continue;
                    MediaAlbum folderInfo = folderMap.get(folderPath);
                    if (folderInfo == null) {
                        folderInfo = new MediaAlbum();
                        folderInfo.setPath(folderPath);
                        folderInfo.setName(folderName);
                        folderMap.put(folderPath, folderInfo);
                    }
                    ImageInfo imageInfo = new ImageInfo(path, uriPath);
                    String videoResolution = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION));
                    AppLogger.info(TAG, "duration: " + durationInSeconds + " size: " + sizeVideo + " filepath: " + path + " video uri: " + uriPath);
                    AppLogger.info(TAG, "RESOLUTION: " + videoResolution);
                    // The resolution string is kept in the thumbnail path field; onImageSelected
                    // reads it from there as videoResolution.
                    imageInfo.setThumbnailPath(videoResolution);
                    imageInfo.setDurationInSecond(durationInSeconds);
                    imageInfo.setFileSize(sizeVideo);
                    folderInfo.addItem(imageInfo);
                }
                result.addAll(folderMap.values());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (videoCursor != null) {
                videoCursor.close();
            }
        }
        return result;
    }

    /**
     * Returns "Other" for a null path, the parent directory for an existing file, and null for a
     * missing file, which the loaders use to skip the entry.
     */
    private String getFolderPath(String filePath) {
        if (filePath == null) return "Other";
        File file = new File(filePath);
        if (file.exists()) {
            return file.getParent();
        }
        return null;
    }

    /**
     * For an existing file this is the parent directory's name; null input gives "Other".
     */
    private String getFolderName(String filePath) {
        if (filePath == null) return "Other";
        File file = new File(filePath);
        if (file.exists()) {
            File parentFile = file.getParentFile();
            return parentFile.getName();
        }
        String folders = filePath.substring(0, filePath.lastIndexOf("/"));
        if(folders.indexOf("/") > 0){
            String folderName = folders.substring(filePath.lastIndexOf("/"));
            return folderName;
        }
        return "Other";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLogger.info(TAG, " onCreate ... ");
        super.onCreate(savedInstanceState);
        // app and preferences must be set before initViews, because the views' listeners and
        // readArguments rely on them.
        setContentView(R.layout.activity_browser_image);
        trackScreenName(TAG);
        app = (ApplicationController) getApplication();
        if (preferences == null) {
            preferences = getSharedPreferences("com.jalrolix.reeng.app", MODE_PRIVATE);
        }
        initViews();
        initToolbar();
        readArguments(savedInstanceState);

        // The source is chosen in this order: an assets root wins, then video mode, then device
        // images.
        if (pathRoot.startsWith("assets:")) {
            folders = loadAssetFolders(pathRoot);
        } else if (showAllVideo) {
            folders = loadVideoFolders();
        } else {
            folders = loadImageFolders();
        }

        // Restore runs after loading because it marks items inside the freshly built albums.
        restoreSelection();

        // With exactly one album the browser is skipped and that album is opened directly under a
        // fixed title, and the source tag depends on whether it came from assets; zero or several
        // albums show the folder browser.
        if (folders.size() == 1) {
            currentFolder = folders.get(0);
            if (pathRoot.startsWith("assets:")) {
                currentFolder.setName(getString(R.string.background_app_source));
                imageSource = "CHANGE_BACKGROUND_FROM_SERVER";
            } else {
                currentFolder.setName(getString(R.string.browser_title)); //set title when only one folder -> set this folder browser image
                imageSource = "CHANGE_BACKGROUND_FROM_DEVICE";
            }
            showFolder(currentFolder, false);
        } else {
            showBrowser();
        }
        updateSendButton();

        // If the statistics manager throws, limitImages becomes false, which lifts the maximum
        // check in onImageSelected's multi-pick branch.
        try {
            uploadLimit = app.getStatisticsManager().getMaxImageProfiles();
            limitImages = true;
        } catch (Exception e) {
            limitImages = false;
            uploadLimit = 1;
            AppLogger.error(TAG , "Exception" , e);
        }
    }

    /**
     * Marks the item matching path_selected as selected and sets its album's count to 1; the break
     * leaves only the inner loop, so each album marks at most its first match.
     */
    private void restoreSelection() {
        if (pathSelected != null) {
            for (MediaAlbum folder : folders) {
                for (ImageInfo image : folder.getItems()) {
                    if (pathSelected.equals(image.getImagePath())) {
                        folder.setPosition(1);
                        image.setSelected(true);
                        selectedImages.put(image.getImagePath(),image.getImagePath());
                        break;
                    }
                }
            }
        }
    }

    private void initViews() {
        sendButton = (Button) findViewById(R.id.button_send);
        sendButton.setEnabled(false);
        // The send button starts disabled, and updateSendButton enables it once a selection
        // exists.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishSelection();
            }
        });
        applyLayout = (LinearLayout) findViewById(R.id.layout_applly);
        applyAllCheckBox = (CheckBox) findViewById(R.id.cb_apply_all);
        // Each change is saved to preferences right away, so onResume can restore the checkbox
        // later.
        applyAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                applyAllBackground = b;
                preferences.edit().putBoolean("PREF_APPLY_BACKGROUND_ALL", applyAllBackground).apply();
                AppLogger.warn(TAG, "" + applyAllBackground);
            }
        });

        // Tapping anywhere on the row toggles the checkbox, which in turn fires the listener
        // above.
        applyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyAllCheckBox.setChecked(!applyAllCheckBox.isChecked());
            }
        });
    }

    private void initToolbar() {
        LayoutInflater mInflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toolBar = findViewById(R.id.tool_bar);
        setToolBar(toolBar);
        // The custom title layout is inflated with no parent, and titleView is then looked up on
        // the toolbar view, which showFolder and showBrowser update.
        View viewtoolBar = mInflater.inflate(R.layout.ab_browser_title, null);
        setCustomViewToolBar(viewtoolBar);
        titleView = (TextView) toolBar.findViewById(R.id.ab_title);
        titleView.setText(getString(R.string.browser_title));
    }

    /**
     * Watches the app's images folder and adds an item for a changed file name to the album with
     * that exact folder path, unless some existing item path already contains the name. Names
     * equal to ".probe" are ignored, and only the create, delete and modify event values are
     * matched exactly.
     */
    FileObserver directoryObserver = new FileObserver(AppConstants.StoragePaths.externalDir + "/Mocha Images") {

        @Override
        public void onEvent(int event, String path) {
            if ((event == FileObserver.CREATE
                    || event == FileObserver.DELETE || event == FileObserver.MODIFY)
                    && !path.equals(".probe")) {
                String fileUrl = AppConstants.StoragePaths.externalDir + "/Mocha Images" + File.separator + path;
                AppLogger.warn(TAG, "File created [" + fileUrl + "]");
                for (MediaAlbum mediaAlbum : folders) {
                    if ((AppConstants.StoragePaths.externalDir + "/Mocha Images").equals(mediaAlbum.getPath())) {
                        ArrayList<ImageInfo> images = mediaAlbum.getItems();
                        boolean exist = false;
                        for (ImageInfo image : images) {
                            if (image.getImagePath().contains(path)) {
                                exist = true;
                            }
                        }
                        if (!exist) {
                            ImageInfo imageImage = new ImageInfo(fileUrl);
                            mediaAlbum.addItem(imageImage);
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onResume() {
        // Watching starts on each resume.
        directoryObserver.startWatching();
        // The apply-to-all row is shown only for background picks; setChecked fires the change
        // listener, which writes the same value back to preferences.
        if (pickBackground) {
            applyLayout.setVisibility(View.VISIBLE);
            applyAllBackground = preferences.getBoolean("PREF_APPLY_BACKGROUND_ALL", false);
            applyAllCheckBox.setChecked(applyAllBackground);
            AppLogger.warn(TAG, "" + applyAllBackground);
        }
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request code 3 comes from onInviteClicked2; the capture starts only when every requested
        // permission was granted.
        if (requestCode == 3) {
            if (PermissionHelper.isAllGranted(grantResults)) {
                captureImage();
            }
        }
        super.onRequestPermissionsResult(requestCode,  permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Preferences are reloaded if missing, since the handlers below read paths saved in them.
        if (preferences == null) {
            preferences = getSharedPreferences("com.jalrolix.reeng.app", MODE_PRIVATE);
        }
        switch (requestCode) {
            // Camera result: the saved capture path is scanned so it appears in the media store,
            // then either cropped or returned depending on cropSize. A result other than OK does
            // nothing beyond resetting the states.
            case 1014: {
                try {
                    // This local shadows the pathSelected field and only holds the capture path.
                    String pathSelected = preferences.getString("image_capture", "");
                    if (resultCode == RESULT_OK) {
                        app.scanFile(pathSelected);
                        if (cropSize == 1) {
                            startCrop(pathSelected);
                        } else {
                            returnImage(pathSelected);
                        }
                    }
                } catch (Exception e) {
                    AppLogger.warn(TAG, "Exception" , e);
                    showToastWithDuration(getResources().getString(R.string.file_not_found_exception), Toast.LENGTH_LONG);
                }
                updateAppState(false);
                updateScreenState(false);
            }
            break;
            
            // Result of the nested single-pick picker started by addNewContact; only the first
            // returned path is used, then it is cropped or returned directly.
            case 1016: {
                if (resultCode == RESULT_OK) {
                    ArrayList<String> listSelect = data != null ? data.getStringArrayListExtra("data") : null;
                    if (data != null && listSelect != null && listSelect.size() > 0) {
                        String path = listSelect.get(0);
                        selectedPath = path;
                        if (cropSize == 1) {
                            startCrop(path);
                        } else {
                            returnImage(path);
                        }
                    }
                }
                updateAppState(false);
                updateScreenState(false);
            }
            break;
            
            // Crop result: the proceeding step depends only on data being non-null, and the
            // cropped file path comes from preferences, saved earlier by startCrop; caching then
            // ends in returnImage on success.
            case 1018: {
                if (data != null) {
                    String path = preferences.getString("image_crop", "");
                    cacheBackground(path);
                }
            }
            break;
            
            default:
                break;
        }

        // Runs after every request code, including the ones that already reset these states.
        updateScreenState(false);
        updateAppState(false);

    }

    private String selectedPath;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("param_action", action);
        outState.putBoolean("pick_background", pickBackground);
        outState.putString("path_root", pathRoot);
        outState.putString("accept_text", acceptText);
        outState.putString("thread_id", threadId);
        outState.putBoolean("gen_cache_file", genCacheFile);
        outState.putString("path_selected", pathSelected);
        outState.putInt("crop_size", cropSize);
        outState.putInt("show_take_and_gallery", showTakeAndGallery);
        outState.putBoolean("show_all_video", showAllVideo);
        outState.putInt("max_images", maxImages);
        super.onSaveInstanceState(outState);
    }

    /**
     * Opens a second copy of this activity in single-pick mode over the device root with the take
     * and gallery option hidden; its result comes back under request code 1016.
     */
    public void addNewContact() {
        AppLogger.warn(TAG, "openGallery");
        imageSource = "CHANGE_BACKGROUND_FROM_DEVICE";
        Intent inviteFriendIntent = new Intent(getApplicationContext(), ImageBrowserActivity.class);
        inviteFriendIntent.putExtra("param_action", "action.SIMPLE_PICK");
        inviteFriendIntent.putExtra("path_root", "/");
        inviteFriendIntent.putExtra("accept_text", getResources().getString(R.string.action_done));
        inviteFriendIntent.putExtra("show_take_and_gallery", 0);//not show take, gallery option

        // The background flag is passed on so the nested picker also shows the apply-to-all row.
        if (pickBackground) {
            inviteFriendIntent.putExtra("pick_background", true);
        }
        startActivityForResult(inviteFriendIntent, 1016);
    }

}
