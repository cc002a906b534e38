/*
 * Shows a full-screen, swipeable gallery of profile images with a toolbar holding a title, a
 * position counter, a back button and an optional remove button. onCreate binds the views, then
 * loads the image list from a source picked by intent extras and builds the pager adapter, then
 * wires the click, page and upload listeners. These steps must run in that order because each one
 * uses views or data set by the step before. Tapping an image toggles the toolbar together with
 * system fullscreen mode. Removing an image goes through a confirm dialog that calls back into
 * onItemClick2, then a server request whose success callback updates the list, count, pager and
 * counter together.
 */
package com.jalrolix.mocha.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrolix.mocha.adapter.ImagePagerAdapter;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ImageProfile;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.api.UserProfileManager;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.listener.MessageListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.manager.ImageProfileBusiness;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PreviewImageProfileActivity extends BaseSlidingFragmentActivity implements ClickHandler.ClickCallback{
    public static final String TAG = PreviewImageProfileActivity.class.getSimpleName();
    /**
     * Created in setListeners during onCreate, so it exists before onResume adds it to the shared
     * ListenerManager; onPause removes it again, so upload results only reach this screen while it
     * is in the foreground.
     */
    MessageListener uploadListener;
    private ViewPager viewPager;
    private ImagePagerAdapter imageAdapter;
    private TextView titleView;
    private TextView counterView;
    private View toolbar2;
    private View backButton;
    private View removeButton;
    /**
     * Starts false, so the first tap takes the hiding path and sets it true; the next tap shows
     * the toolbar again and sets it back to false.
     */
    private boolean controlsVisible = false;
    private Animation slideDownAnimation;
    private Animation slideUpAnimation;
    /**
     * Filled from the intent in openRegisterVip; when true the remove button is set to GONE.
     */
    private boolean hideRemoveButton = true;
    private boolean imagesChanged = false;
    private String threadName;
    /**
     * Set to the list size at setup and lowered by one on each successful removal; it is the
     * denominator shown in the counter.
     */
    private int imageCount;
    /**
     * Pager position of the image on screen, set at setup and on every page change; the remove
     * button and the removal callback index the list with it.
     */
    private int currentIndex = -1;
    private ArrayList<ImageProfile> images;
    private ApplicationController application;
    private Handler handler;
    private AccountManager userStore;
    private ImageProfileBusiness profileImageManager;
    private boolean displayAvatarCover = false;
    private String phoneNumber;
    private String lastAvatar;
    /**
     * Chooses where the image list is loaded from and how a removal updates it; only 0 also
     * deletes the image through profileImageManager.
     */
    private int contactType = 0;
    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.info(TAG, " onCreate ... ");
        // These window flags let the layout extend under the status bar, which is why
        // openInviteFriend pushes the toolbar down by the status bar height.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_preview_image);
        application = (ApplicationController) getApplication();
        userStore = application.getAccountManager();
        profileImageManager = application.getStatisticsManager();
        // Binds the views; it must come first because openRegisterVip and setListeners both use
        // them.
        openInviteFriend();
        openRegisterVip();
        setListeners();
        trackScreenName(TAG);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.warn(TAG, "on Destroy");
        if (handler == null) handler = new Handler();


    }

    @Override
    protected void onPause() {
        super.onPause();
        ListenerManager.getInstance().removeUploadListener(uploadListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        ListenerManager.getInstance().addUploadListener(uploadListener);
        if (handler == null) handler = new Handler();


    }

    private void removeImage(final ImageProfile image) {
        if (image == null) {
            return;
        }
        if (!NetworkHelper.isConnected(this)) {
            showToastWithDuration(getString(R.string.error_internet_disconnect), Toast.LENGTH_SHORT);
            return;
        }
        ReengAccount mRegAccount = userStore.getCurrentUser();
        // Both callbacks below dismiss this dialog, whichever way the request ends.
        showProgressDialogByRes("", R.string.processing);
        UserProfileManager.RemoveProfileImageCallback mCallback = new UserProfileManager.RemoveProfileImageCallback() {
            @Override
            public void onSuccess() {
                showToast(R.string.remove_image_profile_response);
                dismissProgressDialog();
                // For type 0 the list is a clone of the manager's list, so the image is dropped
                // from both; for other types only the local list entry at the current position is
                // removed.
                if(contactType == 0){
                    profileImageManager.deleteImageProfile(image);
                    images.remove(image);
                }else {
                    images.remove(images.get(currentIndex));
                }
                imageCount -= 1;

                // When the last image is gone the screen closes, since there is nothing left to
                // show.
                if (imageCount <= 0) {
                    onBackPressed();
                    return;
                } else {
                    // This steps back when the index is at or past the new last slot. Example:
                    // with 3 images, removing index 2 leaves size 2, 2 >= 1 and 2 > 0, so the
                    // index becomes 1.
                    if (currentIndex >= images.size() - 1 && currentIndex > 0) {
                        currentIndex--;
                    }
                    imagesChanged = true;
                    imageAdapter.setItems(images);
                    imageAdapter.notifyDataSetChanged();
                    // Setting the adapter again rebuilds the pager pages from the changed list
                    // before it jumps to the adjusted index.
                    viewPager.setAdapter(imageAdapter);
                    viewPager.setCurrentItem(currentIndex);
                    String c = currentIndex + 1 + "/" + imageCount;
                    counterView.setText(c);

                }
            }

            @Override
            public void onError(int responseCode) {
                dismissProgressDialog();
                AppLogger.warn(TAG, "onError: " + responseCode);
                showToastWithDuration(getString(R.string.e490_illegal_state_exception), Toast.LENGTH_SHORT);
            }
        };
        // The request runs for the signed-in account; its result arrives through mCallback above.
        UserProfileManager.getInstance(application).removeProfileImage(mRegAccount, image, mCallback);
    }

    private void openInviteFriend() {
        toolbar2 = (View) findViewById(R.id.ab_preview_image);
        titleView = (TextView) findViewById(R.id.ab_preview_image_title);
        counterView = (TextView) findViewById(R.id.ab_preview_image_counter);
        viewPager = (ViewPager) findViewById(R.id.preview_image_view_pager);
        backButton = (View) findViewById(R.id.ab_preview_image_back_btn);
        removeButton = (View) findViewById(R.id.ab_preview_image_remove_btn);
        // Assumes the toolbar sits in a RelativeLayout; its top margin equals the status bar
        // height, so it is not drawn under the status bar.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toolbar2.getLayoutParams();
        params.topMargin = application.getStatusBarHeight();
        toolbar2.setLayoutParams(params);
    }

    private void openRegisterVip() {
        // Falls back to the first image when no start position is passed.
        int startPosition = getIntent().getIntExtra("current_image", 0);
        displayAvatarCover = getIntent().getBooleanExtra("display_avatar_cover", false);
        phoneNumber = getIntent().getStringExtra("phone_number");
        lastAvatar = getIntent().getStringExtra("last_avatar");
        // Falls back to type 1, the contact lookup by phone number, when the extra is missing.
        contactType = getIntent().getIntExtra("contact_type", 1);
        if(!displayAvatarCover){
            if(contactType == 0){
                // ArrayList.clone makes a shallow copy, so removing items here does not change the
                // manager's own list until deleteImageProfile is called.
                images = (ArrayList<ImageProfile>) profileImageManager.getImageProfiles().clone();
            }else if(contactType == 1) {
                images = application.getContactManager().findContactInfo(phoneNumber).getImageProfiles();
            }else if(contactType == 3){
                // Types 3 and the avatar-cover mode both take the list serialized in the intent.
                images = (ArrayList<ImageProfile>) getIntent().getSerializableExtra("list_image");
            }
            else {
                images = application.getContactManager().getPhoneNumberByKey(phoneNumber).getImageProfiles();
            }
        }else {
            images = (ArrayList<ImageProfile>) getIntent().getSerializableExtra("list_image");
        }

        AppLogger.warn(TAG,"contactType: "+contactType);
        AppLogger.warn(TAG,"isDisplayAvatar: "+displayAvatarCover);
        AppLogger.warn(TAG,"mListImage: "+(images == null ? 0 : images.size()));

        threadName = getIntent().getStringExtra("thread_name");
        // Defaults to true, so the remove button stays hidden unless the caller passes false.
        hideRemoveButton = getIntent().getBooleanExtra("hire_remove_btn", true);
        AppLogger.warn(TAG, "isHideRemove" + hideRemoveButton);
        if (hideRemoveButton) {
            removeButton.setVisibility(View.GONE);
        } else {
            removeButton.setVisibility(View.VISIBLE);
        }
        titleView.setText(threadName);
        // A missing list becomes an empty one and the start position is reset to 0, so the adapter
        // and counter below always get a non-null list.
        if (images == null) {
            images = new ArrayList<>();
            startPosition = 0;
        }
        imageCount = images.size();
        imageAdapter = new ImagePagerAdapter(application, images);
        imageAdapter.setListener(new ImagePagerAdapter.OnPhotoTapListener() {

            @Override
            public void onTap() {
                AppLogger.info(TAG, "isonclick");
                // Each tap runs the path opposite to the current flag, then flips the flag.
                if (controlsVisible) {
                    addNewContact();
                    controlsVisible = false;
                } else {
                    onInviteClicked2();
                    controlsVisible = true;
                }
            }
        });

        viewPager.setAdapter(imageAdapter);
        viewPager.setCurrentItem(startPosition);
        currentIndex = startPosition;

        // Java evaluates left to right, so startPosition + 1 is added as numbers before it is
        // joined to the text. Example: start 0 with 5 images gives "1/5".
        String c = startPosition + 1 + "/" + imageCount;
        counterView.setText(c);

        slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // Makes the toolbar visible when the slide begins, so the slide-down animation can
                // be seen.
                toolbar2.setVisibility(View.VISIBLE);
            }
        });

        slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Hides the toolbar only after the slide finishes, so the slide-up stays visible
                // while it runs.
                toolbar2.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ImageProfile image;
                try {
                    // The catch turns an index outside the list, such as any index on an empty
                    // list, into a logged no-op instead of a crash.
                    image = images.get(currentIndex);
                    if (image == null) return;
                } catch (Exception e) {
                    AppLogger.error(TAG, "mRemoveBtn.setOnClickListener", e);
                    return;
                }
                String textYes = getString(R.string.yes);
                String textNo = getString(R.string.no);
                String title = getString(R.string.remove_image_profile_title);
                String content = getString(R.string.remove_image_profile_msg);
                // The activity is passed as callback, the image as the item and 204 as the action,
                // so the user's answer comes back through onItemClick2 with that same image.
                DialogHelper.getInstance(getApplicationContext())
                        .showConfirmDialog(getSupportFragmentManager(), title, content,
                                textYes, textNo, PreviewImageProfileActivity.this, image,
                                204);

            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Keeps currentIndex in step with swipes, so the remove button acts on the image
                // that is shown.
                currentIndex = position;
                String c = position + 1 + "/" + imageCount;
                counterView.setText(c);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        uploadListener = new MessageListener() {
            @Override
            public void onUploadEnd(int requestCode, ArrayList<ImageProfile> listProfile, String reason) {
                AppLogger.info(TAG, "type= " + requestCode + ". onUploadEnd");
                // Code 3 only shows a success toast; zero, one or several uploaded images each
                // pick a different message.
                if (requestCode == 3) {
                    if (listProfile == null || listProfile.isEmpty()) {
                        showToast(R.string.upload_image_profile_success3);
                    } else {
                        // Example: 3 uploaded profiles pick the plural string formatted with 3;
                        // exactly 1 picks the singular string.
                        int l = listProfile.size();
                        if (l > 1) {
                            showToastWithDuration(String.format(getString(R.string.upload_image_profile_success), l), Toast.LENGTH_LONG);
                        } else {
                            showToastWithDuration(String.format(getString(R.string.upload_image_profile_success2), l), Toast.LENGTH_LONG);

                        }
                    }
                    return;
                } else if (requestCode == 2) {
                    String decodeReason = reason;
                    // re-read the reason's Latin-1 bytes as UTF-8 text
                    try {
                        // A null reason throws here and the catch below handles it; decodeReason
                        // then stays null and the flow falls through to the generic failure toast.
                        decodeReason = new String(reason.getBytes("ISO-8859-1"), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        AppLogger.error(TAG, "onUploadExceeded UnsupportedEncodingException", e);
                    } catch (Exception e) {
                        AppLogger.error(TAG, "onUploadExceeded Exception", e);
                    }
                    if (!TextUtils.isEmpty(decodeReason)) {
                        showToastWithDuration(decodeReason, Toast.LENGTH_LONG);
                        return;
                    }
                }
                // Reached for every code other than 3, and for code 2 when the decoded reason is
                // empty.
                showToast(R.string.upload_image_profile_fail);
            }

            @Override
            public void onUploadSuccess(ImageProfile entry) {
                AppLogger.info(TAG, "onUploadSuccess");
            }

            @Override
            public void onUploadFail(ImageProfile entry) {
                AppLogger.info(TAG, "onUploadFail");
            }
        };
    }

    @Override
    public void onItemClick2(View view, Object item, int action) {
        // Only action 204, the code given when the remove confirm dialog is opened, starts a
        // removal; any other action is ignored.
        if (action == 204) {
            removeImage((ImageProfile) item);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onInviteClicked2() {
        AppLogger.info(TAG, "hide");
        // Devices below Jelly Bean use the window fullscreen flag; newer ones use the system UI
        // fullscreen flag on the decor view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Hides the status bar, then slides the toolbar up; its end listener sets the toolbar
            // to GONE.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        toolbar2.startAnimation(slideUpAnimation);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void addNewContact() {
        AppLogger.info(TAG, "show");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Setting 0 clears all system UI visibility flags, which brings the status bar back
            // before the toolbar slides down.
            getWindow().getDecorView().setSystemUiVisibility(0);
        }
        toolbar2.startAnimation(slideDownAnimation);
    }
}
