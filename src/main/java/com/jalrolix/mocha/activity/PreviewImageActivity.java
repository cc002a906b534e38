/*
 * Shows a full-screen, swipeable pager of images, with a top bar holding a title, a back button
 * and an "n/total" counter. onCreate binds the views, then builds the image list, adapter and bar
 * animations from the "list_image", "current_image" and "thread_name" extras, and then attaches
 * listeners. Each step uses fields set by the step before. Tapping a photo alternates between
 * hiding and showing the status bar and the top bar, with slide animations.
 */
package com.jalrolix.mocha.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrolix.mocha.adapter.PhotoPagerAdapter;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.log.AppLogger;

import java.util.ArrayList;
import java.util.Collections;

public class PreviewImageActivity extends BaseSlidingFragmentActivity {
    public final static String TAG = PreviewImageActivity.class.getSimpleName();
    private ViewPager viewPager;
    private View topBar;
    private TextView titleView;
    private View backButton;
    private ArrayList<String> imageList;
    private int imageCount;
    private TextView counterView;
    private String threadName;
    private PhotoPagerAdapter imagePagerAdapter;
    private ApplicationController app;
    private Animation slideDownAnimation, slideUpAnimation;
    /**
     * Starts false, so the first tap takes the hide path and sets it true, and the second tap
     * shows the bar again.
     */
    private boolean barVisible = false;

    private void openInviteFriend() {
        topBar = findViewById(R.id.ab_preview_image);
        titleView = (TextView) findViewById(R.id.ab_preview_image_title);
        counterView = (TextView) findViewById(R.id.ab_preview_image_counter);
        viewPager = (ViewPager) findViewById(R.id.preview_image_view_pager);
        backButton = findViewById(R.id.ab_preview_image_back_btn);
        // The window is laid out under the status bar, so the top bar is pushed down by the status
        // bar height to avoid being covered.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topBar.getLayoutParams();
        params.topMargin = app.getStatusBarHeight();
        topBar.setLayoutParams(params);
    }

    private void openRegisterVip() {
        imageList = getIntent().getStringArrayListExtra("list_image");
        String currentImage = getIntent().getStringExtra("current_image");
        threadName = getIntent().getStringExtra("thread_name");
        titleView.setText(threadName);
        // A missing list becomes empty, so the size, search and adapter below never see null.
        if (imageList == null) imageList = new ArrayList<String>();
        // The list is shown in reverse intent order. For example, [a, b, c] becomes [c, b, a], and
        // current image "a" is found at index 2, so the counter reads "3/3".
        Collections.reverse(imageList);
        imageCount = imageList.size();
        int currentIndex = 0;
        if (currentImage != null) {
            // An empty list with a current image shows just that image: the count becomes 1 and
            // the index stays 0.
            if (imageList.isEmpty()) {
                imageList.add(currentImage);
                imageCount = imageList.size();
            }
            // With no match, or no current image, paging starts at index 0.
            for (int i = 0; i < imageCount; i++) {
                if (currentImage.equals(imageList.get(i))) {
                    currentIndex = i;
                    break;
                }
            }
        }
        imagePagerAdapter = new PhotoPagerAdapter(getApplicationContext(), imageList);
        imagePagerAdapter.setListener(new PhotoPagerAdapter.OnPhotoTapListener() {
            @Override
            public void onTap() {
                AppLogger.info(TAG, "isonclick");
                // When barVisible is true this shows the bars, otherwise it hides them. The flag
                // is flipped after each call.
                if (barVisible) {
                    addNewContact();
                    barVisible = false;
                } else {
                    onInviteClicked2();
                    barVisible = true;
                }
            }
        });

        viewPager.setAdapter(imagePagerAdapter);
        viewPager.setCurrentItem(currentIndex);
        // The counter is one-based. Index 0 of 5 images reads "1/5".
        String counterString = (currentIndex + 1) + "/" + imageCount;
        counterView.setText(counterString);

        slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationStart(Animation arg0) {
                // The bar is made visible at the start of the slide-down, so it can be seen while
                // animating in.
                topBar.setVisibility(View.VISIBLE);
            }
        });

        slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
                // The bar is hidden only at the end of the slide-up, so the animation plays before
                // it disappears.
                topBar.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {

            }
        });
    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the counter in step with swipes, using the count fixed in openRegisterVip.
                String counterString = (i + 1) + "/" + imageCount;
                counterView.setText(counterString);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @TargetApi(11)
    public void onInviteClicked2() {
        AppLogger.info(TAG, "hide");
        // Below API 16 the window's FLAG_FULLSCREEN hides the status bar. From API 16 the decor
        // view's SYSTEM_UI_FLAG_FULLSCREEN is used instead.
        if (Build.VERSION.SDK_INT < 16)
            getWindow()
                    .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else {
            View decorView = getWindow().getDecorView();
            // Hide the status bar.
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
        topBar.startAnimation(slideUpAnimation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLogger.info(TAG, " onCreate ... ");
        // These flags let the content extend under the status bar, which the top bar margin
        // compensates for.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_preview_image);

        app = (ApplicationController) getApplication();
        openInviteFriend();
        openRegisterVip();
        setListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.warn(TAG, "on Destroy");
    }

    @TargetApi(11)
    public void addNewContact() {
        AppLogger.info(TAG, "show");
        // Reverses onInviteClicked2 by clearing the fullscreen flag below API 16, or resetting the
        // system UI flags to visible, then slides the bar down.
        if (Build.VERSION.SDK_INT < 16)
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else {
            View decorView = getWindow().getDecorView();
            // Show the status bar.
            int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
            decorView.setSystemUiVisibility(uiOptions);
        }
        topBar.startAnimation(slideDownAnimation);
    }


}
