/*
 * Keeps the user's profile and cover images in step across the local database, an in-memory list
 * of uploaded profile images, files on external storage and image views. After construction,
 * init() must run before any display or DAO call, since it obtains the DAO and image loader,
 * builds the display options, loads the list and the current image, and reads the list cap from
 * config. Display goes local file first: when an image's stored path exists it is shown from disk,
 * otherwise it is fetched from its URL and, when asked, written to disk with its new path and time
 * stored through updateImageProfile. The in-memory list holds only uploaded profile-type images
 * and is capped by maxImageProfiles.
 */
package com.jalrolix.mocha.manager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.jalrolix.mocha.activity.PreviewImageProfileActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.dao.ImageProfileDao;
import com.jalrolix.mocha.database.model.ImageProfile;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.MiscConstants;
import com.jalrolix.mocha.helper.image.BitmapCache;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.ui.SquareImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class ImageProfileBusiness {
    private static final String TAG = "i";
    private ApplicationController application;
    private ImageProfileDao imageProfileDao;
    /**
     * Holds uploaded profile-type images mirrored from the DAO. getImageProfiles hands out this
     * same instance, so callers see and can change it, but loadAllImageProfile and
     * deleteAllImageProfile swap in a new one.
     */
    private ArrayList<ImageProfile> imageProfiles;
    private ImageLoader imageLoader;
    private DisplayImageOptions optionsAvatar;
    private DisplayImageOptions optionsCover;
    /**
     * Last row from the DAO, refreshed on load and after saveOrUpdateImageProfile; it may be null,
     * which getCurrentImageProfile covers.
     */
    private ImageProfile currentImageProfile;
    /**
     * Default cap until init() replaces it with the config value "imageprofile.max.size".
     */
    private int maxImageProfiles = 20;

    /**
     * Only the application and an empty list are set here; the DAO, loader and display options
     * stay null until init() runs.
     */
    public ImageProfileBusiness(ApplicationController application) {
        this.application = application;
        AppLogger.warn(TAG,"ImageProfileBusiness") ;
        this.imageProfiles = new ArrayList<>();
    }

    /**
     * Writes a freshly downloaded bitmap under the hidden .Profile folder and records it. Covers
     * are named image_cover_<time>.jpg and other types image_profile_<id>_<time>.jpg, so id 7 with
     * time 1000 gives image_profile_7_1000.jpg. Path and time are set on the object before
     * updateImageProfile so the stored row and the in-memory list point at the new file.
     */
    private void saveImageProfile(ImageProfile image, Bitmap bitmap, long time) {
        // save local.
        File dir = new File(AppConstants.StoragePaths.externalDir + "/.Profile");
        if (!dir.exists()) {
            // Creates any missing parent folders so the bitmap write has a target.
            dir.mkdirs();
        }
        String path;
        if (image.getTypeImage() == ImageProfile.IMAGE_COVER) {
            path = AppConstants.StoragePaths.externalDir + "/.Profile" + "/image_cover_" + time + ".jpg";
        } else {
            path = AppConstants.StoragePaths.externalDir + "/.Profile" + "/" + "image_profile" + "_" + image.getId() + "_" + time + ".jpg";
        }
        // save cache bitmap
        BitmapCache.getInstance(application)
                .saveBitmapToPath(bitmap, path, Bitmap.CompressFormat.JPEG);
        // update localPath.
        image.setImagePathLocal(path);
        // set thoi gian
        image.setTime(time);
        // update database.
        updateImageProfile(image);
    }

    /**
     * Fetches an image from its URL and shows it, optionally saving it first. loadImage only
     * decodes the bitmap and is not bound to the view, so each listener sets the bitmap on the
     * view itself; it is saved before being shown, and only when non-null.
     */
    private void displayAndSaveImageProfile(final ImageProfile imageProfile, final ImageView imageView, final long time,
                                            final boolean isSaveDB) {
        int typeImage = ImageProfile.IMAGE_PROFILE; //de mac dinh = 2
        if (imageProfile != null) {
            typeImage = imageProfile.getTypeImage();
        }
        if (typeImage == ImageProfile.IMAGE_COVER) {
            AppLogger.warn(TAG, "displayAndSaveImageProfile isSaveDB=" + isSaveDB + "; IMAGE_COVER=" + imageProfile.getImageUrl());
            // A cover with no URL leaves the view untouched, unlike the profile branch, which
            // shows the default image.
            if (TextUtils.isEmpty(imageProfile.getImageUrl())) {
                return;
            }
            imageLoader.loadImage(imageProfile.getImageUrl(), optionsCover, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null) {
                        if (isSaveDB) {
                            saveImageProfile(imageProfile, loadedImage, time);
                        }
                        imageView.setImageBitmap(loadedImage);
                    }
                    super.onLoadingComplete(imageUri, view, loadedImage);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                }
            });

        } else {
            // Profile-type images with no URL show the bundled default instead of loading
            // anything.
            if (TextUtils.isEmpty(imageProfile.getImageUrl())) {
                displayDefaultProfile(imageView);
                return;
            }
            AppLogger.warn(TAG, "displayAndSaveImageProfile isSaveDB=" + isSaveDB + "; IMAGE_PROFILE=" + imageProfile.getImageUrl());
            imageLoader.loadImage(imageProfile.getImageUrl(), optionsAvatar, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // The request is not tied to this view, so the loading placeholder from
                    // optionsAvatar is applied here by hand.
                    imageView.setImageResource(R.drawable.ic_images_default);
                    super.onLoadingStarted(imageUri, view);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null) {
                        if (isSaveDB) {
                            saveImageProfile(imageProfile, loadedImage, time);
                        }
                        imageView.setImageBitmap(loadedImage);
                    }
                    super.onLoadingComplete(imageUri, view, loadedImage);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                    // Failure and cancellation both leave the placeholder rather than whatever
                    // bitmap the view held before.
                    imageView.setImageResource(R.drawable.ic_images_default);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    imageView.setImageResource(R.drawable.ic_images_default);
                    super.onLoadingCancelled(imageUri, view);
                }
            });
        }
    }

    /**
     * Avatars get a placeholder for loading, empty URI and failure, and are cached on disk only.
     * Covers get no placeholders and no caching at all, so every cover load from a URL goes back
     * to the source.
     */
    private void initDisplayOptions() {
        optionsAvatar = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_images_default)
                .showImageForEmptyUri(R.drawable.ic_images_default)
                .showImageOnFail(R.drawable.ic_images_default)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .resetViewBeforeLoading(false)
                .bitmapConfig(MiscConstants.ImageConfig.pixelFormat)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        optionsCover = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .considerExifParams(false)
                .resetViewBeforeLoading(false)
                .bitmapConfig(MiscConstants.ImageConfig.pixelFormat)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
    }

    // maps a grid slot to the position in the image list shown there
    public int getGridImageIndex(int imageListSize, int positionImage) {
        // Lists of up to three map one to one. With five, slots 0 to 2 show images 2 to 4 and
        // slots 3 and 4 show images 0 and 1, so slot 3 maps to 0. With four, slots 0 and 1 map to
        // images 2 and 3 and slot 3 to image 0; displayImageGrid handles that size by hand. Any
        // other size returns -1.
        if (imageListSize <= 3) {
            return positionImage;
        } else if (imageListSize == 5) {
            if (positionImage < 3) {
                return positionImage + 2;
            } else {
                return positionImage - 3;
            }
        } else if (imageListSize == 4) {
            if (positionImage < 2) {
                return positionImage + 2;
            } else {
                return positionImage - 3;
            }
        }
        return -1;
    }

    /**
     * Order matters: the DAO must exist before loadAllImageProfile, and the cap is read last.
     * Integer.valueOf throws NumberFormatException if the config value is not a decimal integer,
     * after the list has already been loaded.
     */
    public void init() {
        imageProfileDao = ImageProfileDao.getInstance(application);
        imageLoader = application.getImageLoader();
        initDisplayOptions();
        loadAllImageProfile();
        maxImageProfiles = Integer.valueOf(application.getConfigManager().getConfig("imageprofile.max.size"));
    }

    /**
     * Opens the preview screen on the given list at position, with request code 1 so the caller's
     * onActivityResult can tell this result apart. A null list is sent as an empty one, and the
     * intent is built from the application context.
     */
    public void startPreviewActivity(Activity activity, ArrayList<ImageProfile> listImage,
                                     String threadName, boolean hideRemoveIcon,
                                     int contactType, String number, int position) {
        if (listImage == null) {
            listImage = new ArrayList<>();
        }
        Intent intent = new Intent(activity.getApplication(), PreviewImageProfileActivity.class);
        intent.putExtra("list_image", listImage);
        intent.putExtra("current_image", position);
        intent.putExtra("thread_name", threadName);
        intent.putExtra("hire_remove_btn", hideRemoveIcon);
        intent.putExtra("contact_type", contactType);
        intent.putExtra("phone_number", number);
        activity.startActivityForResult(intent, 1);
    }

    public void displayDefaultProfile(ImageView imageView) {
        // Shows the bundled asset through the avatar options, so it is disk-cached like any other
        // avatar.
        imageLoader.displayImage("assets://profile/img_profile_default.png", imageView, optionsAvatar);
    }

    /**
     * Prefers the file at the stored local path. Only when the path is empty or the file is gone
     * does it fetch from the URL; with isSaveDB true the download is written to disk and its path
     * stored, so later calls take the local branch.
     */
    public void displayImageProfile(final ImageView imageView, final ImageProfile imageProfile, boolean isSaveDB) {
        String path = null;
        if (imageProfile == null) {
            displayDefaultProfile(imageView);
            AppLogger.warn(TAG, "displayImageProfile imageProfile null");
            return;
        } else {
            path = imageProfile.getImagePathLocal();
        }
        AppLogger.info(TAG, "displayImageProfile: imagePath: " + path);
        // One timestamp is taken per call so the saved file name and the time stored on the
        // profile match.
        final long time = new Date().getTime();
        if (TextUtils.isEmpty(path)) {  //neu path chua co luu url truc tiep
            AppLogger.info(TAG, "displayImageProfile--- path empty");
        } else {
            File avatarFile = new File(path);
            if (avatarFile.exists()) {
                String uri = "file://" + path;
                AppLogger.info(TAG, "displayImageProfile--- avatarFile.exists=" + avatarFile.getPath());
                if (imageProfile.getTypeImage() == ImageProfile.IMAGE_COVER) {
                    AppLogger.warn(TAG, "displayImageProfile IMAGE_COVER=" + uri);
                    // Covers read from disk use optionsCover, so no placeholder appears while
                    // decoding.
                    imageLoader.displayImage(uri, imageView, optionsCover);
                } else {
                    imageLoader.displayImage(uri, imageView, optionsAvatar, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                        }
                    });
                }
                // Returning here keeps a found local file from also triggering a download.
                return;
            } else {
                AppLogger.info(TAG, "displayImageProfile file not found id=" + imageProfile.getId() +
                        " ; url=" + imageProfile.getImagePathLocal());
            }
        }
        displayAndSaveImageProfile(imageProfile, imageView, time, isSaveDB);
    }

    /**
     * The row is inserted even when it is not kept in memory. Only uploaded profile-type images
     * join the list, and only while it has fewer than maxImageProfiles entries; with the default
     * cap of 20, a 21st image is stored in the database but not added.
     */
    public void insertImageProfile(ImageProfile imageProfile) {
        imageProfileDao.insertImageProfile(imageProfile);
        if (imageProfile != null
                && imageProfile.getTypeImage() == ImageProfile.IMAGE_PROFILE
                && imageProfile.isUploaded() && imageProfiles.size() < maxImageProfiles) {
            AppLogger.warn(TAG,"insertImageProfile") ;
            imageProfiles.add(imageProfile);
        }
    }

    /**
     * Lays out up to five images across two rows: layout1 is the first row, layout2 shows only for
     * four or five images, and imageView5 only for five. imageViews needs five entries for four or
     * five images. Every image is shown with isSaveDB false, so the grid never writes files or
     * rows. With isUpload, the slot after one or two images, or slot 2 with four, shows the upload
     * icon; three and five images get none.
     */
    public void displayImageGrid(ArrayList<ImageProfile> imageList, final SquareImageView[] imageViews,
                                 View imageView5, View layout1, View layout2, boolean isUpload) {
        if (!imageList.isEmpty()) {
            // Anything past the fifth image is ignored.
            int sizeImageList = Math.min(imageList.size(), 5);
            AppLogger.warn(TAG, "sizeImageList: " + sizeImageList);
            if (sizeImageList > 0 && sizeImageList <= 3) {
                layout1.setVisibility(View.VISIBLE);
                layout2.setVisibility(View.GONE);
            } else {
                layout1.setVisibility(View.VISIBLE);
                layout2.setVisibility(View.VISIBLE);
            }
            if (sizeImageList != 4) {
                for (int i = 0; i < sizeImageList; i++) {
                    imageViews[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageViews[i].setVisibility(View.VISIBLE);
                    int imageIndex = getGridImageIndex(sizeImageList, i);
                    displayImageProfile(imageViews[i], imageList.get(imageIndex), false);
                }
                if (sizeImageList == 5) {
                    imageView5.setVisibility(View.VISIBLE);
                }
                if (isUpload) {
                    if (sizeImageList == 2) {
                        imageViews[2].setVisibility(View.VISIBLE);
                        imageViews[2].setScaleType(ImageView.ScaleType.CENTER);
                        imageViews[2].setImageResource(R.drawable.ic_upload_image);
                    } else if (sizeImageList == 1) {
                        imageViews[1].setVisibility(View.VISIBLE);
                        imageViews[1].setScaleType(ImageView.ScaleType.CENTER);
                        imageViews[1].setImageResource(R.drawable.ic_upload_image);
                    }
                }
            } else {
                // With four images slot 2 is kept free for the upload tile: slots 0 and 1 show
                // images 2 and 3, and slots 3 and 4 show images 0 and 1.
                imageViews[4].setVisibility(View.VISIBLE);
                imageViews[3].setVisibility(View.VISIBLE);
                imageViews[0].setVisibility(View.VISIBLE);
                imageViews[1].setVisibility(View.VISIBLE);
                for (int i = 0; i < sizeImageList; i++) {
                    imageViews[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageViews[i].setVisibility(View.VISIBLE);
                }
                displayImageProfile(imageViews[0], imageList.get(2), false);
                displayImageProfile(imageViews[1], imageList.get(3), false);
                displayImageProfile(imageViews[3], imageList.get(0), false);
                displayImageProfile(imageViews[4], imageList.get(1), false);
                if (isUpload) {
                    imageViews[2].setVisibility(View.VISIBLE);
                    imageViews[2].setScaleType(ImageView.ScaleType.CENTER);
                    imageViews[2].setImageResource(R.drawable.ic_upload_image);
                }
            }
        } else {
            // An empty list hides the whole grid.
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);
            imageView5.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the list instance outright, so lists handed out earlier by getImageProfiles stop
     * following it.
     */
    public void loadAllImageProfile() {
        AppLogger.warn(TAG,"loadAllImageProfile")  ;
        imageProfiles = imageProfileDao.getUploadedImageProfiles();
        currentImageProfile = imageProfileDao.getLastImageProfile();
    }

    /**
     * Writes the row first. Uploaded profile-type images then replace their entry in the in-memory
     * list, or are appended when not yet present.
     */
    public void updateImageProfile(ImageProfile imageProfile) {
        imageProfileDao.updateImageProfile(imageProfile);
        if (imageProfile != null
                && imageProfile.getTypeImage() == ImageProfile.IMAGE_PROFILE
                && imageProfile.isUploaded() && imageProfiles.size() <= maxImageProfiles) {
            AppLogger.warn(TAG,"updateImageProfile")  ;
            // Matching uses ImageProfile's equals, so an equal entry is replaced in place rather
            // than added twice.
            int index = imageProfiles.indexOf(imageProfile);
            if (index >= 0) {
                imageProfiles.set(index, imageProfile);
            } else {
                imageProfiles.add(imageProfile);
            }
        }
    }

    public ArrayList<ImageProfile> getImageProfiles() {
        return imageProfiles;
    }

    public void deleteImageProfile(ImageProfile imageProfile) {
        AppLogger.warn(TAG,"deleteImageProfile")  ;
        // Removes from memory before the database; remove matches by equals and does nothing if
        // the image is absent.
        imageProfiles.remove(imageProfile);
        imageProfileDao.deleteImageProfile(imageProfile);
    }

    public void deleteAllImageProfile() {
        imageProfileDao.deleteAllImageProfiles();
        AppLogger.warn(TAG,"deleteAllImageProfile")  ;
        // A new instance replaces the old list, so lists handed out before keep their old
        // contents.
        imageProfiles = new ArrayList<>();
    }

    /**
     * An id of 0 marks a profile that was never stored, so it is inserted; any other id is
     * updated. The current image is then re-read from the DAO, while the in-memory list is left
     * untouched. A null profile is ignored.
     */
    public void saveOrUpdateImageProfile(ImageProfile imageProfile) {
        if (imageProfile == null) return;
        if (imageProfile.getId() == 0) {
            imageProfileDao.insertImageProfile(imageProfile);
        } else {
            imageProfileDao.updateImageProfile(imageProfile);
        }
        currentImageProfile = imageProfileDao.getLastImageProfile();
    }

    public ImageProfile getCurrentImageProfile() {
        // With no stored image, this returns a fresh cover-type profile that is not kept in the
        // field, so each call gives a new object and changes made to it do not persist.
        if (currentImageProfile == null) {
            ImageProfile imageProfile = new ImageProfile();
            imageProfile.setTypeImage(ImageProfile.IMAGE_COVER);
            return imageProfile;
        }
        return currentImageProfile;
    }

    public int getMaxImageProfiles() {
        return maxImageProfiles;
    }

    public int getImageProfileCount() {
        return imageProfiles.size();
    }
}
