package com.jalrolix.mocha.helper.image;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ImageProfile;
import com.jalrolix.mocha.database.model.StickerItem;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.LocationHelper;
import com.jalrolix.mocha.helper.MiscConstants;
import com.jalrolix.mocha.helper.emoticon.HtmlEmoticonParser;
import com.jalrolix.mocha.helper.sticker.StickerFiles;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.ui.CustomImageView;
import com.jalrolix.mocha.ui.ImageSize;
import com.jalrolix.mocha.ui.RoundedImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ImageDisplayManager {

    private static final String TAG = "g";
    /**
     * Set by the first getInstance call and returned unchanged by every later call.
     */
    private static ImageDisplayManager instance;
    private ApplicationController application;
    /**
     * The presets differ only in placeholder drawable, disk caching, scale type and whether the
     * view is reset before loading.
     */
    private com.nostra13.universalimageloader.core.DisplayImageOptions defaultOptions, imageOptions, stickerOptions,
            backgroundOptions, noPlaceholderOptions, thumbnailMapsOptions,videoOptions, videoThumbOptions, defaultVideoOptions;
    // kich thuoc sticker (pixel)
    private int photoWidth, stickerSize, screenWidth, screenHeight,locationHeight,thumbnailSizeLarge,
            backgroundWidth, backgroundHeight, statusBarHeight = 0, thumbnailSize, roundedImageSize;
    private Resources resources;
    private ImageLoader imageLoader;
    /**
     * Maps a collection id string to its image profiles; getActiveSticker and getCoverImage look
     * entries up by this key.
     */
    public HashMap<String, ArrayList<ImageProfile>> stickerCollections = new HashMap<>();

    /**
     * Uses the application context, so the long-lived instance holds no Activity; the cast fails
     * with ClassCastException if that context is not an ApplicationController.
     */
    private ImageDisplayManager(Context context) {
        this.application = (ApplicationController) context.getApplicationContext();
        resources = this.application.getResources();
        // The resources field must be assigned first, because initSizes reads every dimension from
        // it.
        initSizes();
        initOptions();
    }

    /**
     * The context only matters on the first call; later calls ignore it and return the existing
     * instance.
     */
    public static ImageDisplayManager getInstance(Context c) {
        if (instance == null) {
            instance = new ImageDisplayManager(c);
        }
        return instance;
    }

    private void initOptions() {
        //define imageloader options
        imageLoader = application.getImageLoader();
        // Memory cache only, so these images are decoded again after the memory cache is evicted
        // or cleared.
        defaultOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_images_default)
                .showImageForEmptyUri(R.drawable.ic_images_default)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .bitmapConfig(MiscConstants.ImageConfig.pixelFormat)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
                .build();

        // Same as defaultOptions except that images are also kept in the disk cache.
        imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_images_default)
                .showImageForEmptyUri(R.drawable.ic_images_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(MiscConstants.ImageConfig.pixelFormat)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
                .build();
        thumbnailMapsOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_thumbnail_maps_default)
                .showImageForEmptyUri(R.drawable.ic_thumbnail_maps_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(MiscConstants.ImageConfig.pixelFormat)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
                .build();
        // No placeholders, and EXACTLY_STRETCHED lets small backgrounds be scaled up to fill the
        // requested size.
        backgroundOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(MiscConstants.ImageConfig.pixelFormat)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
                .build();
        stickerOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_sticker_default)
                .showImageForEmptyUri(R.drawable.ic_sticker_default)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .bitmapConfig(MiscConstants.ImageConfig.pixelFormat)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
                .build();
        noPlaceholderOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .bitmapConfig(MiscConstants.ImageConfig.pixelFormat)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
                .build();
        videoOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_videos_default)
                .showImageForEmptyUri(R.drawable.ic_videos_default)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .bitmapConfig(MiscConstants.ImageConfig.pixelFormat)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
                .build();
        // resetViewBeforeLoading blanks a recycled view, so an old thumbnail is not shown while
        // the new one loads.
        videoThumbOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_videos_default)
                .showImageForEmptyUri(R.drawable.ic_videos_default)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(MiscConstants.ImageConfig.pixelFormat)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
                .build();
        // No cacheOnDisk call, so disk caching follows the library's default for this preset.
        defaultVideoOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)
                .showImageOnLoading(R.drawable.default_video)
                .showImageForEmptyUri(R.drawable.default_video)
                .considerExifParams(true)
                .bitmapConfig(MiscConstants.ImageConfig.pixelFormat)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
                .build();

    }

    private void initSizes() {
        // getDimension returns float pixels, and each int cast below truncates the fraction, so
        // 47.9 becomes 47.
        DisplayMetrics display = new DisplayMetrics();
        ((WindowManager) application.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(display);
        // should be setted first
        screenWidth = display.widthPixels;
        screenHeight = display.heightPixels;
        // voice sticker size
        stickerSize = (int) resources.getDimension(R.dimen.voice_sticker_size);
        thumbnailSize = (int) resources.getDimension(R.dimen.image_thumbnail_size);
        photoWidth = (int) resources.getDimension(R.dimen.photo_width);
        roundedImageSize = (int) resources.getDimension(R.dimen.rounded_image);
        // Reads the same dimension as thumbnailSize but is capped at 640 instead of 600; a 700px
        // value gives thumbnailSize 600 and thumbnailSizeLarge 640.
        thumbnailSizeLarge = (int) resources.getDimension(R.dimen.image_thumbnail_size);
        locationHeight = (int) resources.getDimension(R.dimen.holder_thumbnail_location_height);
        //config size image
        stickerSize = stickerSize > 600 ? 600 : stickerSize;
        thumbnailSize = thumbnailSize > 600 ? 600 : thumbnailSize;
        photoWidth = photoWidth > 600 ? 600 : photoWidth;
        // Caps the request sizes: a 1440x2560 screen gives screenWidth 1080 and screenHeight 1440.
        screenWidth = screenWidth > 1080 ? 1080 : screenWidth;
        screenHeight = screenHeight > 1440 ? 1440 : screenHeight;
        thumbnailSizeLarge = thumbnailSizeLarge > 640 ? 640 : thumbnailSizeLarge;
        locationHeight = locationHeight > 370 ? 370 : locationHeight;
        //set size background
        updateBackgroundSize();
    }

    private void updateBackgroundSize() {
        // Multiplying by 1.0 and casting back leaves the value unchanged; with screenHeight 1440
        // and statusBarHeight 72 the height is 1368, and until a status bar height is found it is
        // the full 1440.
        backgroundHeight = (int) ((screenHeight - statusBarHeight) * 1.0);
        backgroundWidth = (int) (screenWidth * 1.0);
    }

    /**
     * Returns the first non-null profile whose type is 1, or null for an empty id, a missing or
     * empty list, or no match.
     */
    public ImageProfile getActiveSticker(String collectionId) {
        if (TextUtils.isEmpty(collectionId)) {
            return null;
        }
        ArrayList<ImageProfile> listSticker = stickerCollections.get(collectionId);
        if (listSticker == null || listSticker.isEmpty()) {
            return null;
        }
        for (ImageProfile item : listSticker) {
            if (null != item && item.getTypeImage() == 1)
                return item;
        }
        return null;
    }

    /**
     * Only the -1 branch can return an empty string, and displayStickerImage treats that as the
     * cue to fetch from the network.
     */
    private String getStickerPath(int collectionId, int stickerId) {
        // -1 is the bundled default sticker collection
        if (collectionId == -1) {
            StickerItem sticker = HtmlEmoticonParser.getDefaultSticker(stickerId);
            if (sticker != null)
                return "assets://" + sticker.getImagePath();
            else
                return "";
        } else {
            StickerItem sticker;
            sticker = application.getDataManager().findStickerInCollection(collectionId, stickerId);
            if (sticker != null && sticker.isDownloaded() && !TextUtils.isEmpty(sticker.getImagePath()))
                return "file://" + sticker.getImagePath();
            else
                return "file://" + AppConstants.StoragePaths.externalDir + "/.Sticker/" + collectionId + "/" + stickerId + ".png";
        }
    }

    /**
     * Returns null for an empty input, which the loader treats as an empty URI and shows the
     * preset's empty-URI placeholder.
     */
    private String addUrlScheme(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String urlFinal;
        if (url.startsWith("assets:")) {
            url = url.replaceAll("assets:", "");
            urlFinal = "assets://" + url;
        } else {
            urlFinal = "file://" + url;
        }
        return urlFinal;
    }

    public void preloadDefaultBackground() {
        // Blocks the calling thread, polling every 200 ms until the loader is initialised; an
        // interrupt is logged and the wait simply continues.
        while (true) {
            boolean imageLoaderInited = imageLoader.isInited();
            if (!imageLoaderInited) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    AppLogger.error(TAG, "InterruptedException", e);
                    continue;
                }
            } else {
                break;
            }
        }

        String defaultBgUrlDiskcache = addUrlScheme("assets:bgfull/default_v1.jpg");
        // The returned bitmap is discarded, so the call only keeps what the loader's configured
        // default options cache.
        imageLoader.loadImageSync(defaultBgUrlDiskcache);
    }

    public void clearStickerDiskCache(int collectionId) {
        // Waits for loader initialisation exactly as preloadDefaultBackground does.
        while (true) {
            boolean imageLoaderInited = imageLoader.isInited();
            if (!imageLoaderInited) {
                try {
                    AppLogger.info(TAG, "sleep wait clearDiskCacheSticker");
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    AppLogger.error(TAG, "InterruptedException", e);
                    continue;
                }
            } else {
                break;
            }
        }
        String stickerItemUrlDiskcache;
        // Only the bundled collection (-1) does any work after the wait: each bundled sticker
        // asset is loaded synchronously in turn and logged, and any other id returns straight
        // away.
        if (collectionId == -1) {
            for (int i = 0, size = HtmlEmoticonParser.defaultStickerPaths.length; i < size; i++) {
                stickerItemUrlDiskcache = "assets://" + HtmlEmoticonParser.defaultStickerPaths[i];
                imageLoader.loadImageSync(stickerItemUrlDiskcache);
                AppLogger.warn(TAG, "clearDiskCacheSticker: " + stickerItemUrlDiskcache);
            }
        }
    }

    public void updateStatusBarHeight(Resources resources) {
        // Runs the lookup until a height is found; if the platform dimen is absent the id is 0,
        // the height stays 0, and a later call tries again.
        if (statusBarHeight == 0) {
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = resources.getDimensionPixelSize(resourceId);
                // Recomputes the background size so later background loads exclude the status bar.
                updateBackgroundSize();
            }
        }
    }

    /*
        load ảnh quảng cáo onclick
    */
    public void showImageAndLoadUrlOnClick(final View container, final ImageView imageView,final WebView webView,String imgPath, final String urlAds) {
        // loadImage has no target view, so nothing shows while loading; the container only becomes
        // visible on success and keeps its current visibility if loading fails.
        imageLoader.loadImage(imgPath, noPlaceholderOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                imageView.setImageBitmap(loadedImage);
                imageView.setVisibility(View.VISIBLE);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap opens the ad URL in the given WebView and hides the whole banner
                        // container.
                        webView.loadUrl(urlAds);
                        container.setVisibility(View.GONE);
                    }
                });
                container.setVisibility(View.VISIBLE);
            }
        });
    }

    public void displayStickerImage(final ImageView imageView, final int collectionId, final int stickerId) {
        String stickerItemUrl = getStickerPath(collectionId, stickerId);
        AppLogger.info(TAG, "displayStickerImage collectionId " + collectionId + " itemId " + stickerId + " stickerPath " + stickerItemUrl);
        // An empty path only occurs for a bundled sticker missing from the default set.
        if (TextUtils.isEmpty(stickerItemUrl)) {
            displayStickerOnNetwork(imageView, collectionId, stickerId);
        } else {
            com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener imageLoadingListener = new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                    // Only a decoding error triggers a refetch and rewrite of the file; network or
                    // I/O failures leave the view as the loader left it.
                    if (failReason.getType() == com.nostra13.universalimageloader.core.assist.FailReason.FailType.DECODING_ERROR) { //loi giai ma sticker, tao lai tu nguon khac
                        cacheStickerImage(imageView, collectionId, stickerId);
                    }
                }
            };
            // Stickers are requested at stickerSize on both sides, at most 600px after initSizes.
            imageLoader.displayImage(stickerItemUrl, new ImageSize(imageView, stickerSize, stickerSize), stickerOptions, imageLoadingListener);
        }
    }

    /**
     * Hien thi media sticker
     */
    public void displayMediaItemImage(ImageView imageView, StickerItem sticker) {
        // Throws if sticker is null; an empty image path stays empty, so the sticker empty-URI
        // placeholder is shown.
        String stickerItemUrl = sticker.getImagePath();
        if (!TextUtils.isEmpty(stickerItemUrl))
            stickerItemUrl = "file://" + stickerItemUrl;
        imageLoader.displayImage(stickerItemUrl, new ImageSize(imageView, stickerSize, stickerSize), stickerOptions);
    }

    /**
     * Method to load Gif
     */
    public void displayGifSticker(ImageView imageView, String imgPath) {
        // The domain and path are joined with no separator, so one of them must supply the slash
        // between them.
        String stickerItemUrl = DomainManager.getInstance(application).getFileDomain() + imgPath;
        AppLogger.info(TAG, "URL GIF sticker: " + stickerItemUrl);
        imageLoader.displayImage(stickerItemUrl, new ImageSize(imageView, stickerSize, stickerSize), stickerOptions);

    }

    /*
        Hiển thị ảnh location theo kích thước truyền vào
     */
    public void displayScaledImage(ImageView imageView, String lat, String lng) {
        // Map snapshot at zoom 17, sized thumbnailSizeLarge by locationHeight, at most 640 by 370.
        String stickerItemUrl = LocationHelper.getInstance(application).buildStaticMapUrl(lat, lng, 17,thumbnailSizeLarge, locationHeight );
        imageLoader.displayImage(stickerItemUrl, imageView, thumbnailMapsOptions);
    }


    public void displayMessageImage(ChatMessage message, RoundedImageView imageView) {
        // Status 4 or an outgoing message shows the local file at once; any other message shows a
        // placeholder.
        if (message.getStatus() == 4 || message.getDirection() == MessageQueries.MessageDirection.send) {
            // tin gui khong can confirm hoac tin can confirm nhan cua minh =>
            // hien thi luon anh
            String filePath = null;
            if (!TextUtils.isEmpty(message.getFilePath())) {
                // A missing file path leaves filePath null, so the empty-URI placeholder of the
                // chosen preset is shown.
                filePath = "file://" + message.getFilePath();
            }
            if (message.getMessageType() == MessageQueries.MessageType.shareVideo) {
                imageLoader.displayImage(filePath, new ImageSize(imageView, thumbnailSize, thumbnailSize), videoThumbOptions);
            } else {
                imageLoader.displayImage(filePath, new ImageSize(imageView, thumbnailSize, thumbnailSize), imageOptions);
            }
        } else {
            // Cancels any pending load first, so a late result cannot replace the placeholder in a
            // recycled view.
            imageLoader.cancelDisplayTask(imageView);
            imageView.setImageResource(message.getMessageType() == MessageQueries.MessageType.shareVideo ? R.drawable.ic_videos_default :
                    R.drawable.ic_images_default);
        }
    }

    public void displayImage(String filePath, ImageView imageView) {
        // The path is passed unchanged, so the caller must supply a full URI with its scheme.
        imageLoader.displayImage(filePath, new ImageSize(imageView, thumbnailSize, thumbnailSize), imageOptions);
    }

    public void displayImageWithListener(String filePath, ImageView imageView,com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener listener) {
        // No size wrapper, so the loader sizes the image from the view itself, and the listener
        // receives the load callbacks.
        imageLoader.displayImage(filePath, imageView, imageOptions, listener);
    }

    public void displayImageOrThumb(String filePath, ImageView imageView, boolean isVideo) {
        String imagePath = filePath;
        if (!TextUtils.isEmpty(imagePath)) {
            imagePath = "file://" + imagePath;
        }
        if (isVideo) {
            imageLoader.displayImage(imagePath, new ImageSize(imageView, thumbnailSize, thumbnailSize), videoThumbOptions);
        } else {
            imageLoader.displayImage(imagePath, new ImageSize(imageView, thumbnailSize, thumbnailSize), imageOptions);
        }
    }

    /**
     * Loads without a view at backgroundWidth by backgroundHeight; the listener gets the bitmap
     * and must apply it itself.
     */
    public void displayThreadBackground(String backgroundPath, com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener listener) {
        AppLogger.warn(TAG, "displayBackgroundOfThreadDetail: " + backgroundPath);
        String backgroundUrl = addUrlScheme(backgroundPath);
        imageLoader.loadImage(backgroundUrl, new com.nostra13.universalimageloader.core.assist.ImageSize(backgroundWidth, backgroundHeight), backgroundOptions, listener);
    }

    public void displayCustomImage(String filePath, CustomImageView imageView) {
        String avatarUrl = addUrlScheme(filePath);
        // Square target of photoWidth on each side; defaultOptions keeps the result in memory
        // only.
        ImageSize imageSize = new ImageSize(imageView, photoWidth, photoWidth);
        imageLoader.displayImage(avatarUrl, imageSize, defaultOptions);
    }

    public void displayStickerOnNetwork(final ImageView imageView, final int collectionId, int stickerId) {
        // StickerFiles builds the remote path; no failure listener is attached, so a failed load
        // is not retried.
        final String stickerItemUrl = StickerFiles.getStickerImagePath(application, collectionId, stickerId);
        AppLogger.info(TAG, "displayStickerOnNetwork collectionId " + collectionId + " itemId " + stickerId + " stickerPath " + stickerItemUrl);
        imageLoader.displayImage(stickerItemUrl, new ImageSize(imageView, stickerSize, stickerSize), stickerOptions);
    }

    public void displayStickerUrl(final ImageView imageView, final String stickerItemUrl) {
        // Uses thumbnailSize rather than stickerSize, with the sticker placeholder.
        imageLoader.displayImage(stickerItemUrl, new ImageSize(imageView, thumbnailSize, thumbnailSize), stickerOptions);
    }

    public void displayVideoThumb(String videoUrl, final ImageView imageView) {
        // The URL is passed unchanged, at photoWidth square, with the video placeholder and no
        // disk caching.
        imageLoader.displayImage(videoUrl, new ImageSize(imageView, photoWidth, photoWidth), videoOptions);
    }

    public void cacheStickerImage(final ImageView imageView, final int collectionId, final int stickerId) {
        final String stickerItemUrl = StickerFiles.getStickerImagePath(application, collectionId, stickerId);
        AppLogger.warn(TAG, "stickerItemUrl: " + stickerItemUrl);
        // With no source path there is nothing to fetch, so no file is written and the view is
        // left untouched.
        if (TextUtils.isEmpty(stickerItemUrl)) {
            return;
        }

        imageLoader.loadImage(stickerItemUrl, stickerOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                if (loadedImage != null) {
                    FileOutputStream out = null;
                    try {
                        File dir = StickerFiles.getStickerDir(collectionId);
                        // The file is named <stickerId>.png inside the collection's sticker
                        // directory and overwrites any earlier copy.
                        File file = new File(dir + "/" + stickerId + ".png");
                        out = new FileOutputStream(file);
                        // PNG is lossless, so Android ignores the quality value of 80.
                        loadedImage.compress(Bitmap.CompressFormat.PNG, 80, out);
                        // The redisplay sits inside the try, so it is skipped if opening or
                        // writing the file fails; a null view just stores the file.
                        if (imageView != null) {
                            imageLoader.displayImage(getStickerPath(collectionId, stickerId),
                                    new ImageSize(imageView, stickerSize, stickerSize), stickerOptions);
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Closes the stream whether or not the write succeeded; each exception is
                        // only printed.
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    public void displayImageFile(ImageView imageItem, String imagePath) {
        String filePath = imagePath;
        if (!TextUtils.isEmpty(filePath)) {
            filePath = "file://" + filePath;
        }
        // Local files here are shown at sticker size with sticker options, whatever the picture
        // is.
        imageLoader.displayImage(filePath, new ImageSize(imageItem, stickerSize, stickerSize), stickerOptions);
    }

    /*
        Hàm helper displayThreadBackground có tích hợp thêm ImageLoadingListener để sử dụng cho
        trường hợp load ảnh lỗi
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void displayThreadBackground(String backgroundPath, final ImageView imageView) {
        // An empty path falls back to the bundled default background.
        if (TextUtils.isEmpty(backgroundPath)) {
            backgroundPath = "assets:bgfull/default_v1.jpg";
        }
        AppLogger.warn(TAG, "displayBackgroundOfThreadDetail: " + backgroundPath);
        String backgroundUrl;
        if (backgroundPath.startsWith("http:") || backgroundPath.startsWith("https:")) {
            backgroundUrl = backgroundPath;
        } else {
            backgroundUrl = addUrlScheme(backgroundPath);
        }

        com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener imageLoadingListener = new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                AppLogger.warn(TAG, "displayBackgroundOfThreadDetail: onLoadingFailed");
                // The fallback uses the application's screen size rather than the capped
                // background fields, and it has no listener, so a failing default cannot loop.
                imageLoader.displayImage(addUrlScheme("assets:bgfull/default_v1.jpg"),
                        new ImageSize(imageView, application.getScreenWidth(), application.getScreenHeight()), backgroundOptions);
            }
        };
        // Sized to the full application screen with the stretching background preset.
        imageLoader.displayImage(backgroundUrl, new ImageSize(imageView, application.getScreenWidth(), application.getScreenHeight()), backgroundOptions, imageLoadingListener);
    }

    public void displayThumbBackground(String backgroundPath, final ImageView imageView) {
        if (TextUtils.isEmpty(backgroundPath)) {
            backgroundPath = "assets:bgfull/default_v1.jpg";
        }
        AppLogger.warn(TAG, "displayThumbBackgroundOfThreadDetail: " + backgroundPath);
        String backgroundUrl;
        if (backgroundPath.startsWith("http:") || backgroundPath.startsWith("https:")) {
            backgroundUrl = backgroundPath;
        } else {
            backgroundUrl = addUrlScheme(backgroundPath);
        }

        com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener imageLoadingListener = new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                // Same fallback as displayThreadBackground, but the view's own size and
                // memory-only defaultOptions are used.
                imageLoader.displayImage(addUrlScheme("assets:bgfull/default_v1.jpg"),
                        imageView, defaultOptions);
            }
        };
        imageLoader.displayImage(backgroundUrl, imageView, defaultOptions, imageLoadingListener);
    }

    public void displaySticker(ImageView imageView, int collectionId, int stickerId) {
        // Delegates straight to displayStickerImage, with the same network and decode-failure
        // fallbacks.
        displayStickerImage(imageView, collectionId, stickerId);
    }

    /** The profile image of type 1 (the cover) kept for a number, as getActiveSticker reads it. */
    public ImageProfile getCoverImage(String phoneNumber) {
        // The number is used as a key into stickerCollections, so an empty number, no entry, or no
        // type-1 profile returns null.
        return getActiveSticker(phoneNumber);
    }

    /** The map picture of a shared location: the saved file when there is one, else its URL. */
    public void displayShareLocationImage(RoundedImageView imageView, String filePath, String imageUrl) {
        String uri;
        // The existence check reads the disk on each call; a missing or empty path uses the URL,
        // and an empty URL shows the maps placeholder.
        if (!TextUtils.isEmpty(filePath) && new java.io.File(filePath).exists()) {
            uri = "file://" + filePath;
        } else {
            uri = imageUrl;
        }
        imageLoader.displayImage(uri, imageView, thumbnailMapsOptions);
    }

    /** Drops the cached pictures of a sticker collection (-1: the bundled set) after an update. */
    public void resetSetting(int collectionId) {
        // Blocks until the loader is initialised, as clearStickerDiskCache does.
        clearStickerDiskCache(collectionId);
    }

    /** Empties the image loader's memory and disk caches. */
    public void resetAll() {
        // Clears the loader's caches for every image, not only stickers, so later displays decode
        // or download again.
        imageLoader.clearMemoryCache();
        imageLoader.clearDiskCache();
    }
}
