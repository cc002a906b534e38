/*
 * Fills a pager with gallery images read from the device's MediaStore and forwards taps to an
 * ImagePreviewListener. The constructor posts the load to a Handler, and that load builds a
 * MediaPagerAdapter over allMedia only once. onResume either refreshes that adapter or posts the
 * load again if the adapter does not exist yet. loadDeviceMedia appends rows to deviceMedia, and
 * the load copies them into allMedia and sorts that list by the natural order of ImageInfo.
 */
package com.jalrolix.mocha.ui.chatfooter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.jalrolix.mocha.activity.BaseSlidingFragmentActivity;
import com.jalrolix.mocha.adapter.MediaPagerAdapter;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.helper.image.ImageInfo;
import com.jalrolix.mocha.log.AppLogger;

import java.util.ArrayList;
import java.util.Collections;

public class ImagePreviewPanel {
    private String TAG = ImagePreviewPanel.class.getSimpleName();
    private ImageView previewAllImage;
    private ViewPager mediaPager;
    private MediaPagerAdapter imagePagerAdapter;
    private Activity activity;
    private View view;
    private Handler handler;
    private ImagePreviewListener listener;
    private ArrayList<ImageInfo> allMedia; //tong hop video, anh
    /**
     * Filled by loadDeviceMedia, which only appends and never clears it, so each call adds its
     * rows again.
     */
    private ArrayList<ImageInfo> deviceMedia;
    private ArrayList<ImageInfo> videoMedia;

    public ImagePreviewPanel(BaseSlidingFragmentActivity activity, View rootView, ImagePreviewListener listener) {
        this.activity = activity;
        this.view = rootView;
        this.listener = listener;
        allMedia = new ArrayList<ImageInfo>();
        deviceMedia = new ArrayList<ImageInfo>();
        videoMedia = new ArrayList<ImageInfo>();
        // Created on the constructing thread, so posted work runs later on that thread's looper,
        // not on a background thread.
        handler = new Handler();
        previewAllImage = (ImageView) rootView.findViewById(R.id.img_preview_all);
        mediaPager = (ViewPager) rootView.findViewById(R.id.chat_detail_image_and_video_pager);
        this.loadMediaAsync();
        setListeners();
    }

    private void setListeners() {
        previewAllImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPreviewClicked();
                }
            }
        });

        // Page changes are only logged; selection is not tracked here.
        mediaPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                AppLogger.info(TAG, "onPageSelected " + position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    /**
     * The adapter check makes the load run at most once: if onResume posts a second load before
     * the first has run, the second finds the adapter already set and returns.
     */
    private void loadMediaAsync() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (imagePagerAdapter != null) {
                    return;
                }
                long stime = System.currentTimeMillis();
                loadDeviceMedia(activity);
                // Adds every device row to allMedia and sorts it with ImageInfo's compareTo, which
                // replaces the newest-first order returned by the query.
                allMedia.addAll(deviceMedia);
                Collections.sort(allMedia);
                AppLogger.info(TAG, "get images and video take " + (System.currentTimeMillis() - stime) + " ms");
                imagePagerAdapter = new MediaPagerAdapter(activity, allMedia, listener);
                mediaPager.setAdapter(imagePagerAdapter);
                mediaPager.setOffscreenPageLimit(0);
            }
        });
    }

    /**
     * Refreshes an existing adapter. If none has been built yet, it posts another load, and the
     * guard in loadMediaAsync keeps that load from running twice.
     */
    public void onResume() {
        AppLogger.info(TAG, "onResume");
        if (imagePagerAdapter != null) {
            imagePagerAdapter.notifyDataSetChanged();
        } else {
            loadMediaAsync();
        }
    }

    /**
     * Queries external image entries, newest first by DATE_ADDED, and appends one ImageInfo per
     * row with its path and date; the _ID column is requested but not read. A null cursor returns
     * without adding, and an empty result adds nothing. Any exception is printed and swallowed,
     * keeping the rows added so far. The cursor is closed in finally on every path.
     */
    public void loadDeviceMedia(Context context) {
        Cursor cursor = null;
        try {
            String[] projection = {
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_ADDED,
                    MediaStore.Images.Media._ID
            };
            cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");

            if (null == cursor) {
                return;
            }
            if (cursor.moveToFirst()) {
                int columnPath = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                int columnDate = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
                do {
                    String strPath = cursor.getString(columnPath);
                    long strDate = cursor.getLong(columnDate);
                    ImageInfo imageInfor = new ImageInfo(strPath, strDate);
                    deviceMedia.add(imageInfor);
                }
                while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Does nothing until the first load has built the adapter.
     */
    public void notifyDataChanged() {
        if (imagePagerAdapter != null) {
            imagePagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only onPreviewClicked is called in this class, from the preview-all button; the listener is
     * also handed to the adapter.
     */
    public interface ImagePreviewListener {
        void onPathSelected(String path);

        void onMediaSelected(ImageInfo imageInfo);

        void onPreviewClicked();
    }
}
