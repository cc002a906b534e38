/*
 * Coordinates the chat screen's custom keyboard drawer (CusKeyboardWidget) with the system soft
 * keyboard and the footer panels for stickers, voice recording, media preview, more options and
 * camera. init wires the views and then registers global-layout listeners on the root and the
 * footer tool bar. Those listeners measure the soft keyboard and chat bar heights, store a top
 * offset in CusKeyboardController2, and push it to the widget and to countListener so the message
 * list can resize. Footer mode changes arrive through onModeChanged, which shows one panel in
 * panelViews and, if the drawer is closed, opens it with a slide-up animation. A controlInProgress
 * flag serves as a lock: touches and voice mode are ignored while it is set, and drawer callbacks,
 * animation ends and scroll ends clear it. Panel results are forwarded to actionListener or to
 * ChatActivity.
 */
package com.jalrolix.mocha.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrolix.mocha.activity.ChatActivity;
import com.jalrolix.mocha.adapter.EmoticonAdapter;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.StickerItem;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.LocationHelper;
import com.jalrolix.mocha.helper.MediaFileUtils;
import com.jalrolix.mocha.helper.ViewHelper;
import com.jalrolix.mocha.helper.image.ImageInfo;
import com.jalrolix.mocha.listener.ChatListener;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.listener.DialogListeners;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.log.TextFormatUtils;
import com.jalrolix.mocha.ui.chatfooter.ChatFooter;
import com.jalrolix.mocha.ui.chatfooter.EmoticonPanel;
import com.jalrolix.mocha.ui.chatfooter.ImagePreviewPanel;
import com.jalrolix.mocha.ui.chatfooter.LocationContactPanel;
import com.jalrolix.mocha.ui.chatfooter.VoicemailRecordView;

import java.util.ArrayList;

public class CusKeyboardController implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, TextView.OnEditorActionListener, ChatActivity.ChatActivityCallback, CusKeyboardWidget.OnDrawerOpenListener, CusKeyboardWidget.OnDrawerScrollListener, CusKeyboardWidget.OnDrawerCloseListener, CusRelativeLayout.KeyboardListener, ChatFooter.FooterListener, ImagePreviewPanel.ImagePreviewListener, LocationContactPanel.LocationContactListener {
    private static final String TAG = "CusKeyboardController";
    /**
     * The view whose slide-up animation most recently finished, set in slideUpContent's end
     * callback. startContentSlidingOff acts only while this is null, and slideDownContent animates
     * it out before showing a new view.
     */
    private View openedView = null;
    private ApplicationController appController;
    private ChatActivity activity;
    private ChatFooter chatFooter;
    private EmoticonPanel emoticonPanel;
    private VoicemailRecordView voicemailView;
    private LocationContactPanel locationContactPanel;
    private ImagePreviewPanel imagePreviewPanel;
    /**
     * Lock flag. It is set by lockControl, onInputTouched and onScrollStarted, and cleared by
     * unlockControl through resetControl, drawer open/close, scroll end and animation ends. While
     * it is true, onTouch consumes every event and showVoiceRecord returns early.
     */
    private boolean controlInProgress = false;
    /**
     * True only after the sticker (1) or voice (5) mode. onKeyboardHidden reads it to decide
     * whether the drawer should close along with the soft keyboard.
     */
    private boolean customKeyboardOpening = false;
    private LinearLayout contentLayout;
    private CusKeyboardWidget keyboardWidget;
    private DialogListeners.DialogCountListener countListener;
    private DialogListeners.DialogCloseListener closeListener;
    private DialogListeners.DialogConfirmListener confirmListener;
    private DialogListeners.DialogActionListener actionListener;
    private DialogListeners.EmptyListener emptyListener;
    private MultiLineEditText inputText;
    /**
     * Last measured root layout height. While the drawer is closed, the message list is given
     * contentHeight - chatBarHeight.
     */
    private int contentHeight;
    private DisplayMetrics displayMetrics;
    private WindowManager windowManager;
    /**
     * Kept in step by onKeyboardShown and onKeyboardHidden. onTouch uses it to decide how a tap
     * behaves while the drawer is open.
     */
    private boolean systemKeyboardHidden = true;
    /**
     * Last soft keyboard height measured outside tablet landscape. A new, different positive
     * height triggers a new top offset.
     */
    private int keyboardHeight;
    /**
     * Same as keyboardHeight, but for tablets in landscape. The two are kept apart so rotating
     * does not look like a height change.
     */
    private int landscapeKeyboardHeight;
    private int keyboardOffset = 0;
    private boolean gsmMode = true;
    private ViewTreeObserver.OnGlobalLayoutListener chatBarLayoutListener;
    private int chatBarHeight;
    private Fragment fragment;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private boolean keepPreview = false;
    private Animation slideDownAnim;
    private Animation slideUpAnim;
    private EmoticonAdapter.EmoticonListener emoticonListener;
    private CusRelativeLayout rootLayout;
    boolean isHidden = true;
    private View mediaPreviewView, moreOptionView, stickerView, cameraOptionView, voiceMailView;
    /**
     * The five footer panels, filled in initKeyboard. showPanel and hideAllPanels treat them as
     * mutually exclusive, and both do nothing while the list is still null.
     */
    private ArrayList<View> panelViews;
    /**
     * A pointer that moves more than 10 pixels on either axis after ACTION_DOWN stops counting as
     * a tap in onTouch.
     */
    private final float touchSlop = 10;
    private float downX, downY;
    // 0: idle, 1: touched, 2: released, 3: long pressed
    private int touchState = 0;
    /**
     * Holds the current orientation, the available height and the top chat bar height. Every
     * offset this class applies to the widget is read back from here.
     */
    private CusKeyboardController2 orientationController;
    private int layoutMode;
    /**
     * Mode most recently passed to onModeChanged. refreshImagePreview resumes the preview panel
     * only when this is 4.
     */
    private int lastFunction = -1;
    private ChatThread thread;
    private ChatListener chatListener;

    /**
     * Only stores the application and creates the orientation helper. init must run before any
     * other method that touches views, because the activity, widget, root layout and footer are
     * null until then.
     */
    public CusKeyboardController(ApplicationController appController) {
        this.appController = appController;
        orientationController = new CusKeyboardController2(appController);
    }

    private void setupDrawerListeners() {
        keyboardWidget.setOnDrawerOpenListener(this);
        keyboardWidget.setOnDrawerCloseListener(this);
        keyboardWidget.setOnDrawerScrollListener(this);
    }

    /**
     * Closes the drawer at once, without animation, and hides all panels. Modes 2 and 8 call it
     * only on phones in landscape.
     */
    private void hideCustomKeyboardForLandscape() {
        isHidden = true;
        AppLogger.info(TAG, "hideCustomKeyboardWhenShowSoftLangScape");
        customKeyboardOpening = false;
        keyboardWidget.close();
        hideAllPanels();
    }

    /**
     * Posted to the root layout, so the check runs after the current message. The drawer state is
     * read again when the runnable runs, so nothing happens if the drawer has closed in the
     * meantime.
     */
    private void hideCustomKeyboardAfterPost() {
        rootLayout.post(new Runnable() {
            @Override
            public void run() {
                if (keyboardWidget != null && keyboardWidget.isOpened()) {
                    customKeyboardOpening = false;
                    keyboardWidget.animateClose();
                }
            }
        });
    }

    /**
     * Tap detector for the input. DOWN sets state 1 and MOVE beyond touchSlop resets it to 0. UP
     * in state 1 with the drawer closed calls onTouchRelease and consumes the event; with the
     * drawer open it returns false so the view handles it normally. UP after a long press (state
     * 3) is consumed. Example: down at (100,200) and move to (105,212) gives dy 12 > 10, state 0,
     * so the UP is not treated as a tap.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        AppLogger.warn(TAG + "[Rotate]", "onTouch: " + (event.getAction() & MotionEvent.ACTION_MASK));
        if (isControlInProgress()) {
            AppLogger.warn(TAG + "[Rotate]", "onTouch: inProcessControlClick");
            return true;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                touchState = 1;

                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (touchState == 1) {
                    touchState = 2;
                    if (isKeyboardShown()) {
                        if (systemKeyboardHidden) {
                            break;
                        }
                        return false;
                    } else {
                        onTouchRelease(event);
                        return true;
                    }
                } else if (touchState == 3) {
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (touchState == 1
                        && (Math.abs(downX - event.getX()) > touchSlop || Math
                        .abs(downY - event.getY()) > touchSlop)) {
                    touchState = 0;
                }
                break;
        }
        return false;
    }

    private void onTouchRelease(MotionEvent event) {
        onInputTouched();
    }

    /**
     * The two lock calls set the same flag. The lock is released later, by startContentSlidingOff
     * when no view is recorded as opened, or by the drawer's open, close or scroll-end callbacks.
     */
    private void onInputTouched() {
        if (isControlInProgress()) {
            return;
        }
        setControlInProgress(true);
        lockControl();
        onSelectChatInput();
        if (confirmListener != null) {
            confirmListener.onCancel();
        }
    }

    /**
     * With the drawer already open, mode 3 asks the footer for the soft keyboard. Otherwise the
     * drawer is opened first and then the keyboard is requested.
     */
    private synchronized void onSelectChatInput() {
        AppLogger.info(TAG, "onSelectChatInput");
        if (keyboardWidget.isOpened()) {
            startContentSlidingOff(3);
        } else {
            keyboardWidget.open();  // show custom keyboard
            chatFooter.showKeyboard();
        }

    }

    /**
     * customKeyboardOpening is cleared first, and only the sticker and voice cases set it again.
     * Those two modes therefore keep the drawer open when the soft keyboard hides. lastFunction is
     * recorded before dispatch so refreshImagePreview can see the current mode.
     */
    @Override
    public void onModeChanged(int newMode) {
        customKeyboardOpening = false;
        lastFunction = newMode;
        boolean isTablet = DeviceUtils.isTablet(appController);
        switch (newMode) {
            case 1: // sticker
                customKeyboardOpening = true;
                showStickerView();
                break;
            // Modes 2 and 8 act only on phones in landscape, where they close the drawer at once.
            case 2:
                if (!isTablet) {
                    final int screenOrientation = orientationController.getOrientation();
                    if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        hideCustomKeyboardForLandscape();
                    }
                }
                break;
            case 3: // camera
                requestCameraOption();
                break;
            case 4: // media preview
                showImagePreview();
                break;
            case 5: // voice
                AppLogger.info(TAG, "");
                customKeyboardOpening = true;
                showVoiceRecord();
                break;
            case 6: // payment
                showTransferMoney();
                break;
            case 7: // more options
                showMoreOption();
                break;
            case 8: // edit text
                if (!isTablet) {
                    final int screenOrientation = orientationController.getOrientation();
                    if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        hideCustomKeyboardForLandscape();
                    }
                }
                AppLogger.warn(TAG, "FUNCTION_EDIT_TEXT");
                break;
            case 9:
                openContacts();
                break;
            default:
                break;
        }
    }

    private void openContacts() {
        activity.openContactInfo();
    }

    /**
     * Does nothing when no thread is set. Only a solo thread with a non-stranger contact goes on
     * to activity.onGroupClick with the solo number. Every other thread type, including types not
     * listed, ends in an informational dialog with a matching message.
     */
    private void showTransferMoney() {
        AppLogger.warn(TAG, "showTransferMoney");
        if (thread != null) {
            Resources res = activity.getResources();
            String message = "";
            if (thread.getThreadType() == 1) { // Thread Group
                message = res.getString(R.string.msg_not_support_transfer_group);
            } else if (thread.getThreadType() == 2) { // Thread CSKH
                message = res.getString(R.string.msg_not_support_transfer_officer);
            } else if (thread.getThreadType() == 4) { // Thread Broadcast
                message = res.getString(R.string.msg_not_support_transfer_broadcast);
            } else if (thread.getThreadType() == 0) { // Thread solo
                if (!thread.isStranger()) {
                    String mFriendName = thread.getSoloNumber();
                    activity.onGroupClick(mFriendName);
                    return;
                }
                message = res.getString(R.string.msg_not_support_transfer_stranger);
            } else {
                message = res.getString(R.string.e601_error_but_undefined);
            }
            activity.showInfoDialog(message, res.getString(R.string.note_title));
        }
    }

    /**
     * The controller registers itself as the activity's callback before asking for the permission,
     * so the permission result can reach it.
     */
    private void requestCameraOption() {
        activity.setCallback(this);
        activity.requestPermission(1014);
    }

    /**
     * The panel is rebuilt when none exists or when setKeepPreview(true) was called; keepPreview
     * is then consumed by resetting it. Otherwise the existing panel is only refreshed. The drawer
     * is opened only if it is not open already.
     */
    private void showImagePreview() {
        if (imagePreviewPanel == null || keepPreview) {
            imagePreviewPanel = new ImagePreviewPanel(activity, mediaPreviewView, this);
            keepPreview = false;
        } else {
            // only refresh, dont re-create
            refreshImagePreview();
        }
        showPanel(mediaPreviewView);
        if (!keyboardWidget.isOpened()) {
            keyboardWidget.open();  // show custom keyboard
            showContentView();
        }
    }

    /**
     * The preview resumes only while the drawer is open and media preview was the last mode. The
     * voice view is told the current orientation either way. onScreenStateChange calls this 55 ms
     * after a rotation.
     */
    private void refreshImagePreview() {
        if (imagePreviewPanel != null && keyboardWidget.isOpened()) {
            if (lastFunction == 4) {
                imagePreviewPanel.onResume();
            }
        }
        if (voicemailView != null) {
            voicemailView.updateLayout(orientationController.getOrientation());
        }
    }

    /**
     * The panel is built on first use and reused after that.
     */
    private void showMoreOption() {
        AppLogger.info(TAG, "showMoreOption");
        if (locationContactPanel == null) {
            locationContactPanel = new LocationContactPanel(appController, moreOptionView, this);
        }
        showPanel(moreOptionView);
        if (!keyboardWidget.isOpened()) {
            AppLogger.info(TAG, "showStickerView open mCusKeyboardWidget");

            keyboardWidget.open();  // show custom keyboard
            showContentView();
        }
    }

    /**
     * The emoticon panel is built once, with the listeners, input field and layoutMode held at
     * that moment. Later calls only change which panel is visible.
     */
    private void showStickerView() {
        AppLogger.info(TAG, "showStickerView");
        if (emoticonPanel == null) {
            emoticonPanel = new EmoticonPanel(activity, stickerView, emoticonListener, pageChangeListener, inputText, layoutMode);
        }
        showPanel(stickerView);
        if (!keyboardWidget.isOpened()) {
            AppLogger.info(TAG, "showStickerView open mCusKeyboardWidget");

            keyboardWidget.open();  // show custom keyboard
            showContentView();
        }
    }

    /**
     * Returns early while the lock is held. The recording callback calls actionListener without a
     * null check, so setActionListener must have run before a recording completes. Unlike the
     * other panels, the drawer is opened before the panel is made visible.
     */
    private void showVoiceRecord() {
        AppLogger.warn(TAG, "showVoiceRecord");
        if (isControlInProgress()) {
            return;
        }
        if (voicemailView == null) {
            final VoicemailRecordView.VoicemailListener listener = new VoicemailRecordView.VoicemailListener() {

                @Override
                public void onRecordComplete(String filePath, int duration, String message) {
                    actionListener.onTextAt(filePath, duration, message);
                }
            };
            voicemailView = new VoicemailRecordView(activity, listener, orientationController);
            voicemailView.bindViews(voiceMailView);
        }
        if (!keyboardWidget.isOpened()) {
            keyboardWidget.open();  // show custom keyboard
            showContentView();
        }
        showPanel(voiceMailView);
    }

    /**
     * The visibility loop only logs. The listener attached to slideDownAnim slides contentLayout
     * up whenever a later slide-down ends. The direct slideUpContent call starts the animation
     * now; its end records contentLayout as openedView and releases the lock.
     */
    private synchronized void showContentView() {
        for (View panelView : panelViews) {
            if (panelView.getVisibility() == View.VISIBLE) {
                AppLogger.info(TAG, panelView.getClass().getSimpleName() + " is visible");
            }
        }
        slideDownAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                slideUpContent(contentLayout);
            }
        });
        AppLogger.info(TAG, "showContentView startContentSlidingOn");
        slideUpContent(contentLayout);
    }

    private void hideAllPanels() {
        if (panelViews == null) {
            return;
        }
        for (View panelView : panelViews) {
            panelView.setVisibility(View.GONE);
        }
    }

    /**
     * The positive button first tries the store app's market URI. If no activity can handle it, it
     * falls back to the store web page.
     */
    private void showInstallPlayServicesDialog() {
        final Resources res = activity.getResources();
        final ClickHandler.ClickCallback callback = new ClickHandler.ClickCallback() {
            @Override
            public void onItemClick2(View view, Object o, int pos) {
                try {
                    fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=com.google.android.gms")));
                } catch (ActivityNotFoundException anfe) {
                    fragment.startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
                }
            }
        };

        String strYes = res.getString(R.string.ok);
        String strNo = res.getString(R.string.cancel);
        String strTitle = res.getString(R.string.note_title);
        String strContent = res.getString(R.string.need_install_play_service);
        DialogHelper.getInstance(activity).showTwoButtonDialog(activity.getSupportFragmentManager(), strTitle, strContent, strYes, strNo, callback, null, 142);
    }

    /**
     * Checks run in order: OpenGL ES 2 support first, then Play Services availability. Location
     * sharing opens only when both pass; otherwise the user sees a toast or the install dialog.
     */
    @Override
    public void onLocationClicked() {
        if (!LocationHelper.getInstance(appController).isOpenGlEs2Supported()){
            activity.showToastWithDuration(activity.getResources().getString(R.string.not_support_gle_v2),
                    Toast.LENGTH_LONG);
        } else if (LocationHelper.getInstance(appController).isGcmAvailable()) {
            AppLogger.info(TAG, "checkGooglePlayService-----ok");
            activity.openShareLocation();
        } else {
            showInstallPlayServicesDialog();
        }
    }

    /**
     * When the input method reports that the keyboard was not shown, it slides content down
     * through the owning controller. The constructor leaves controller and view null, so both must
     * be assigned before the receiver is handed out. A null handler means the result runs on the
     * thread that delivers it.
     */
    @SuppressLint("ParcelCreator")
    class ResultReceiverHiddenKeyboardForSlidingContent extends ResultReceiver {

        CusKeyboardController controller;
        private View view;

        protected ResultReceiverHiddenKeyboardForSlidingContent() {
            super(null);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode != InputMethodManager.RESULT_SHOWN
                    && resultCode != InputMethodManager.RESULT_UNCHANGED_SHOWN) {
                controller.slideDownContent(view);
            }
        }
    }

    /**
     * Must run before any show method, because it loads both animations, resolves the input field
     * and builds panelViews in a fixed order. resetControl clears any lock left over from earlier
     * calls.
     */
    private void initKeyboard(View view) {

        slideDownAnim = AnimationUtils.loadAnimation(activity, R.anim.keyboard_slide_down);
        slideUpAnim = AnimationUtils.loadAnimation(activity, R.anim.keyboard_slide_up);

        keyboardWidget.setOnDrawerCloseListener(this);
        keyboardWidget.setTopOffset(orientationController.getTopChatBarHeight());
        AppLogger.warn(TAG, "mCusKeyboardWidget.setTopOffset: " + orientationController.getTopChatBarHeight());
        keyboardWidget.initLayout();

        // init chat ui
        inputText = (MultiLineEditText) view.findViewById(R.id.person_chat_detail_input_text);
        inputText.requestFocus();
        inputText.setOnEditorActionListener(this);
        resetControl();
        // init emoticon
        contentLayout = (LinearLayout) view.findViewById(R.id.content);
        panelViews = new ArrayList<View>();
        stickerView = contentLayout.findViewById(R.id.include_voice_sticker);
        voiceMailView = contentLayout.findViewById(R.id.include_voice_mail);
        mediaPreviewView = contentLayout.findViewById(R.id.include_media_preview);
        moreOptionView = contentLayout.findViewById(R.id.include_more_option);
        cameraOptionView = contentLayout.findViewById(R.id.include_camera_option);
        panelViews.add(stickerView);
        panelViews.add(voiceMailView);
        panelViews.add(mediaPreviewView);
        panelViews.add(moreOptionView);
        panelViews.add(cameraOptionView);

        keyboardOffset = TextFormatUtils.dpToPx(35, activity.getResources());
    }

    private void resetControl() {
        unlockControl();
    }

    /**
     * Starts from a dimension resource. The chat bar layout listener later replaces it with the
     * measured footer height and shifts the top offset by the difference.
     */
    private void initChatBarHeight(View view) {
        this.chatBarHeight = (int) activity.getResources().getDimension(R.dimen.emoticon_icon_height);
        AppLogger.warn(TAG, "init chatBar height from dimen: " + chatBarHeight);
    }

    /**
     * Acts only while no view is recorded as opened. Mode 2 animates the drawer closed and mode 3
     * requests the soft keyboard, and both release the lock. When openedView is set, the method
     * changes nothing, not even the lock.
     */
    private synchronized void startContentSlidingOff(int contantMode) {
        AppLogger.info(TAG, "startContentSlidingOffAnd");
        if (openedView == null) {
            if (contantMode == 2) {
                if (keyboardWidget != null && keyboardWidget.isOpened()) { // if keyboard custom is showing
                    customKeyboardOpening = false;
                    keyboardWidget.animateClose();
                }

            } else if (contantMode == 3) {

                chatFooter.showKeyboard();
            }
            unlockControl();
        }
    }

    /**
     * When the drawer opens, the list is sized to the top chat bar height, the lock is released,
     * and confirmListener is told to confirm.
     */
    @Override
    public void onDrawerOpened(String message) {
        AppLogger.warn(TAG, "onCusKeyboardOpened isHidden:" + isHidden);
        if (countListener != null) {
            countListener.onCount(orientationController.getTopChatBarHeight());
        }
        resetControl();
        if (confirmListener != null) {
            // for emoticon view
            confirmListener.onConfirm();
        }
        isHidden = false;
    }

    @Override
    public synchronized void onScrollStarted() {
        lockControl();
    }

    @Override
    public synchronized void onScrollEnded() {
        unlockControl();

    }

    /**
     * When the drawer closes, the list gets the full content height minus the chat bar. For
     * example, 1200 - 120 = 1080. The lock is then released and closeListener is notified.
     */
    @Override
    public synchronized void onDrawerClosed() {
            AppLogger.warn(TAG, " - onCusKeyboardClosed isHidden:" + isHidden);
            if (countListener != null) {
                countListener.onCount(contentHeight - chatBarHeight);
            }
            resetControl();
            isHidden = true;
            if (closeListener != null) {
                closeListener.onClose();
            }
    }

    /**
     * contentHeight is seeded from the orientation helper. The listener then recalculates keyboard
     * and content heights on every layout of the root view.
     */
    private void registerContentLayoutListener(final View rootView) {
        if (orientationController != null) {
            contentHeight = orientationController.getAvailableHeight();
        }
        displayMetrics = new DisplayMetrics();
        windowManager = (WindowManager) appController.getSystemService(Context.WINDOW_SERVICE);

        final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                final int screenHeight = displayMetrics.heightPixels;
                // Skips layouts whose display metrics disagree with the recorded orientation, such
                // as portrait with height < width. Those happen mid-rotation and would give wrong
                // heights.
                if (orientationController.getOrientation() == Configuration.ORIENTATION_PORTRAIT && displayMetrics.heightPixels < displayMetrics.widthPixels
                        || orientationController.getOrientation() == Configuration.ORIENTATION_LANDSCAPE && displayMetrics.heightPixels > displayMetrics.widthPixels) {
                    return;
                }
                // The soft keyboard height is the part of the screen below the visible frame. For
                // example, a 1920 px screen with r.bottom 1100 gives 820. A value of zero or less
                // means no keyboard is showing.
                final int heightDifference = screenHeight - r.bottom;
                AppLogger.info(TAG, "onGlobalLayout screenHeight = " + screenHeight + " screen: " + orientationController.getOrientation() +
                        " rootView.getHeight(): " + rootView.getHeight());
                AppLogger.info(TAG, "onGlobalLayout heightDifference = " + heightDifference + " r.bottom: " + r.bottom
                        + " mCurrentKeyboardHeight: " + keyboardHeight + " mCurrentKeyboardLandscapeHeight: " + landscapeKeyboardHeight);

                if (orientationController.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    // In landscape, only tablets record a keyboard height; phones in landscape go
                    // straight to the content height check below. The new top is the root height
                    // minus the chat bar, and it is saved in the orientation helper and in a
                    // preference.
                    if (DeviceUtils.isTablet(appController)) { // tablet in landscape
                        if (heightDifference > 0 && heightDifference != landscapeKeyboardHeight) {
                            landscapeKeyboardHeight = heightDifference;
                            final int topFooter = rootView.getHeight() - chatBarHeight;
                            orientationController.setTopChatBarHeight(activity, topFooter, true);
                            AppLogger.warn(TAG, "setTopChatBatPopup: " + topFooter);

                            final long focusTime = 40;
                            // The offset is applied 40 ms later. The deferred run sets the
                            // widget's top offset, opens the drawer and resizes the list to the
                            // new top.
                            rootView.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    AppLogger.warn(TAG, "registerKeyboardHeightChange.setTopOffset: "
                                            + orientationController.getTopChatBarHeight());
                                    keyboardWidget
                                            .setTopOffset(orientationController.getTopChatBarHeight());
                                    keyboardWidget.open();
                                    if (countListener != null) { // update list message
                                        countListener.onCount(orientationController
                                                .getTopChatBarHeight());
                                    }
                                }
                            }, focusTime);
                            ViewHelper.putIntPreference(activity, "pref_taplet_langscape_keyboard_offset_height", topFooter);
                        }
                    }

                    // The list is resized only while the drawer is closed, but contentHeight is
                    // refreshed even when it is open. That way the next close uses the new height.
                    if (rootView.getHeight() > 0
                            && contentHeight != rootView.getHeight()) {
                        // chat list scrollview height not reflect the layout height

                        if (keyboardWidget != null && !keyboardWidget.isOpened()) {
                            int diff = rootView.getHeight() - chatBarHeight;
                            if (countListener != null) { // update list message
                                countListener.onCount(diff);
                            }
                        }

                        contentHeight = rootView.getHeight();
                        AppLogger.warn(TAG, "listMessage height : " + contentHeight);
                    }
                } else {
                    // Same as the tablet landscape branch, but keyed on keyboardHeight and saved
                    // under a separate preference key.
                    if (heightDifference > 0 && heightDifference != keyboardHeight) {
                        keyboardHeight = heightDifference;
                        int topFooter = rootView.getHeight() - chatBarHeight;

                        orientationController.setTopChatBarHeight(activity, topFooter, true);
                        AppLogger.warn(TAG, "setTopChatBatPopup: " + topFooter);

                        final long focusTime = 40;
                        rootView.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                AppLogger.warn(TAG, "registerKeyboardHeightChange.setTopOffset: "
                                        + orientationController.getTopChatBarHeight());
                                keyboardWidget
                                        .setTopOffset(orientationController.getTopChatBarHeight());
                                keyboardWidget.open();
                                if (countListener != null) {
                                    countListener.onCount(orientationController
                                            .getTopChatBarHeight());
                                }
                            }
                        }, focusTime);
                        ViewHelper.putIntPreference(activity, "pref_keyboard_offset_height", topFooter);
                    }

                    if (rootView.getHeight() > 0
                            && contentHeight != rootView.getHeight()) {
                        // chat list scrollview height not reflect the layout height

                        if (keyboardWidget != null && !keyboardWidget.isOpened()) {
                            int diff = rootView.getHeight() - chatBarHeight;
                            if (countListener != null) { // update list message
                                countListener.onCount(diff);
                            }
                        }

                        contentHeight = rootView.getHeight();
                        AppLogger.warn(TAG, "listMessage height : " + contentHeight);
                    }
                }

                AppLogger.warn(TAG, "set mContentHeight: " + contentHeight);
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    /**
     * Watches the footer tool bar's height. When the chat bar grows, the top offset shrinks by the
     * same amount. Example: a chat bar going from 120 to 180 gives diff 60, so a top of 900
     * becomes 840. The list then gets 840 if the drawer is open, or contentHeight - 180 otherwise.
     * The listener is kept in a field so release can remove it.
     */
    private void registerChatBarLayoutListener(final View rootView) {
        final RelativeLayout footerTool = (RelativeLayout) rootView.findViewById(R.id.person_chat_detail_footer_tool);
        chatBarLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (chatBarHeight != footerTool.getHeight()) {
                    AppLogger.warn(TAG, "registerChatbarHeightChange");
                    final int
                            diff = footerTool.getHeight() - chatBarHeight; // diff > 0 se la giam, diff < 0 la tang len
                    chatBarHeight = footerTool.getHeight();
                    final int topChatBar = orientationController.getTopChatBarHeight() - diff;
                    orientationController.setTopChatBarHeight(activity, topChatBar, true);
                    keyboardWidget.setTopOffset(orientationController.getTopChatBarHeight());
                    if (countListener != null) {
                        if (isKeyboardShown()) {
                            countListener.onCount(orientationController.getTopChatBarHeight());
                        } else {
                            countListener.onCount(contentHeight - chatBarHeight);
                        }
                    }
                }
            }
        };
        footerTool.getViewTreeObserver().addOnGlobalLayoutListener(chatBarLayoutListener);
    }

    /**
     * Any click routed here cancels a pending confirmation.
     */
    @Override
    public void onClick(View v) {
        if (confirmListener != null) {
            confirmListener.onCancel();
        }
    }

    /**
     * IME send goes to actionListener.onSecond. Action 1010 hides the soft keyboard first and then
     * goes through onSendSmsRequested to onFirst. Both are consumed; other actions return false.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        AppLogger.warn(TAG, "onEditorAction actionId: " + actionId);
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            if (actionListener != null) {
                actionListener.onSecond();
            }
            return true;
        } else if (actionId == 1010) {
            // send as SMS
            ViewHelper.hideSoftKeyboard((EditText) inputText, activity);
            onSendSmsRequested();
            return true;
        } else {
            return false;
        }
    }

    /**
     * A long press during a tap (state 1) becomes state 3, so onTouch consumes the UP that
     * follows. Returning false lets the view run its own long-click handling. In any other state
     * the event is consumed.
     */
    @Override
    public boolean onLongClick(View view) {
        if (touchState == 1) {
            touchState = 3;
            return false;
        }
        return true;
    }

    /**
     * The shared slideDownAnim gets a new listener on each call. If a view is recorded as opened,
     * it is animated down and the new view slides up when that ends. Otherwise the new view slides
     * up at once. A null view just releases the lock.
     */
    private synchronized void slideDownContent(final View view) {
        slideDownAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (view != null) {
                    slideUpContent(view);
                } else {
                    unlockControl();
                }
            }
        });
        if (openedView != null) {
            // close opened view
            openedView.startAnimation(slideDownAnim);

        } else { // open view when no opened view
            if (view != null) {
                slideUpContent(view);
            } else {
                unlockControl();
            }
        }

    }

    /**
     * openedView changes only when the slide-up ends, so a second call during the animation still
     * sees the previous view. A null view releases the lock immediately.
     */
    private synchronized void slideUpContent(final View view) {
        slideUpAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                openedView = view;
                AppLogger.info(TAG, "startContentSlidingOn onAnimationEnd");
                unlockControl();
            }
        });

        // open new view
        if (view != null) {
            view.startAnimation(slideUpAnim);


        } else {
            unlockControl();
        }

    }

    private void showPanel(View panelView) {
        if (panelViews == null) {
            return;
        }
        for (View view : panelViews) {
            view.setVisibility(View.GONE);
        }
        panelView.setVisibility(View.VISIBLE);

    }

    /**
     * Order matters. initKeyboard creates the animations and panels the rest rely on. The
     * dimension-based chat bar height must exist before the layout listeners compare against it.
     * The keyboard listener is added last.
     */
    private void initKeyboardController() {
        initKeyboard(keyboardWidget);
        setupDrawerListeners();
        initChatBarHeight(keyboardWidget);
        registerContentLayoutListener(rootLayout);
        registerChatBarLayoutListener(rootLayout);
        rootLayout.addKeyboardListener(this);
    }

    /**
     * A soft keyboard appearing opens the drawer if needed, updates the footer and hides every
     * panel.
     */
    @Override
    public void onKeyboardShown(int previousHeight, int newHeight) {
        systemKeyboardHidden = false;
        AppLogger.warn(TAG, "onSystemKeyboardShown:  " + previousHeight + " - " + newHeight);
        if (!keyboardWidget.isOpened()) {
            keyboardWidget.open();
        }
        chatFooter.onSystemKeyboardShown();
        hideAllPanels();
    }

    /**
     * The drawer closes after the soft keyboard hides, unless a sticker or voice mode set
     * customKeyboardOpening.
     */
    @Override
    public void onKeyboardHidden() {
        AppLogger.info(TAG, "onSystemKeyboardHidden");
        systemKeyboardHidden = true;
        if (!customKeyboardOpening) {
            AppLogger.info(TAG, "onSystemKeyboardHidden close custom keyboard follow soft keyboard");
            hideCustomKeyboardAfterPost();
        } else {
            AppLogger.info(TAG, "onSystemKeyboardHidden is custom keyboard not opening");
        }
    }

    /**
     * The orientation helper recalculates the top offset for the new orientation. The widget and
     * list are resized right away, and the preview and voice panels are refreshed 55 ms later
     * through the given handler.
     */
    public void onScreenStateChange(Configuration newConfig, final Handler handler) {
        AppLogger.warn(TAG, "onScreenStateChange: " + newConfig.orientation);
        // change screen
        orientationController.changeOrientation(activity, newConfig.orientation, true);
        keyboardWidget.setTopOffset(orientationController.getTopChatBarHeight());
        updateListMessageHeight();
        long delayMessageUi = 55;
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                refreshImagePreview();
            }
        }, delayMessageUi);

    }

    /**
     * Must be called once before the controller is used. It stores the collaborators, creates
     * ChatFooter with this as its listener, then runs initKeyboardController and applies GSM mode,
     * logging how long that took.
     */
    public void init(ChatActivity activity, final CusRelativeLayout rootLayout, CusKeyboardWidget keyboardWidget, DialogListeners.DialogCountListener countListener, EmoticonAdapter.EmoticonListener emoticonListener, boolean gsmMode, Fragment fragment, ViewPager.OnPageChangeListener pageChangeListener, ChatListener chatListener, int layoutMode) {
        this.activity = activity;
        this.keyboardWidget = keyboardWidget;
        this.rootLayout = rootLayout;
        this.countListener = countListener;
        this.gsmMode = gsmMode;
        this.emoticonListener = emoticonListener;
        this.fragment = fragment;
        this.pageChangeListener = pageChangeListener;
        this.chatFooter = new ChatFooter(activity, keyboardWidget, this, layoutMode);
        this.chatListener = chatListener;
        this.layoutMode = layoutMode;
        final long posMoreCurrentTimeMillis = System.currentTimeMillis();
        initKeyboardController();
        applyGsmMode(gsmMode, layoutMode);
        final long posCurrentMillis = System.currentTimeMillis() - posMoreCurrentTimeMillis;
        AppLogger.warn(TAG, "Perform - initKeyboardController take  " + posCurrentMillis + "ms rootView.getHeight() = " + rootLayout.getHeight());
    }

    public void setThread(ChatThread thread) {
        this.thread = thread;
    }

    public void setConfirmListener(DialogListeners.DialogConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setEmptyListener(DialogListeners.EmptyListener emptyListener) {
        this.emptyListener = emptyListener;
    }

    public void setCloseListener(DialogListeners.DialogCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setActionListener(DialogListeners.DialogActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setStickers(ArrayList<StickerItem> listSticker) {
        if (emoticonPanel != null) {
            emoticonPanel.setStickers(listSticker);
        }
    }

    public void refreshHeight(boolean isSwitchToIdle) {
        updateListMessageHeight();
    }

    public void setControlInProgress(boolean controlInProgress) {
        this.controlInProgress = controlInProgress;
    }

    /**
     * With the drawer open, the list ends at the top chat bar height. With it closed, the list
     * fills contentHeight minus the chat bar.
     */
    public void updateListMessageHeight() {
        AppLogger.warn(TAG, "updateListMessageHeight:  ");
        if (countListener != null) {
            if (keyboardWidget.isOpened()) {
                countListener.onCount(orientationController.getTopChatBarHeight());
            } else {
                countListener.onCount(contentHeight - chatBarHeight);
            }
        }
    }

    /**
     * Reports the custom drawer's state, not the system soft keyboard. It is false before init.
     */
    public boolean isKeyboardShown() {
        if (keyboardWidget == null) {
            return false;
        }
        return keyboardWidget.isOpened();
    }

    /**
     * The flag is stored even when the footer does not exist yet; the footer is updated only when
     * it is present.
     */
    public void applyGsmMode(boolean gsmMode, int chatMode) {
        this.gsmMode = gsmMode;
        if (chatFooter != null) {
            chatFooter.setGsmMode(gsmMode, chatMode);
        } else {
            AppLogger.info(TAG, "setGsmMode error chatFooterView = null");
        }
    }

    /**
     * Removes the footer height listener using the API-level-appropriate method, then unregisters
     * from the root layout's keyboard events.
     */
    public void release() {
        final RelativeLayout footerTool = (RelativeLayout) rootLayout.findViewById(R.id.person_chat_detail_footer_tool);
        if (chatBarLayoutListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                footerTool.getViewTreeObserver().removeOnGlobalLayoutListener(chatBarLayoutListener);
            } else {
                footerTool.getViewTreeObserver().removeGlobalOnLayoutListener(chatBarLayoutListener);
            }
        }
        rootLayout.removeKeyboardListener(this);
    }

    public void onPause() {
    }

    public void closeKeyboard() {
        hideKeyboardController();
    }

    /**
     * Closes the drawer without animation, restores the footer toolbar, hides all panels, and
     * finally hides the soft keyboard through the footer's input field.
     */
    public synchronized void hideKeyboardController() {
        isHidden = true;
        AppLogger.info(TAG, "hideKeyboardController hide custom keyboard and show Top footer");
        customKeyboardOpening = false;
        keyboardWidget.close();
        chatFooter.showToolbar();
        hideAllPanels();
        AppLogger.info(TAG, "hideKeyboardController hide soft keyboard");
        ViewHelper.hideSoftKeyboard((EditText) chatFooter.getInputText(), activity);
    }

    public void lockControl() {
        setControlInProgress(true);
    }

    public void unlockControl() {
        setControlInProgress(false);
    }

    /**
     * Clearing the flag makes the next soft keyboard hide also close the drawer.
     */
    @Override
    public void onKeyboardRequested() {
        customKeyboardOpening = false;
    }

    public boolean isControlInProgress() {
        return controlInProgress;
    }

    @Override
    public void onSendSmsRequested() {
        if (actionListener != null) {
            actionListener.onFirst();
        }
    }

    /**
     * The input is refocused only while the drawer is open.
     */
    @Override
    public void onSendRequested() {
        if (keyboardWidget.isOpened()) {
            chatFooter.requestInputFocus();
        }
    }

    @Override
    public void onPathSelected(String path) {
        if (actionListener != null) {
            actionListener.onText(path);
        }
    }

    @Override
    public void onPreviewClicked() {
        if (actionListener != null) {
            actionListener.onThird();
        }
    }

    @Override
    public void onContentHeightChanged(int newHeight) {
        if (newHeight > 0) {
            int height = contentHeight;
        }
    }

    /**
     * The footer update is posted to the UI thread, so this callback may arrive from another
     * thread.
     */
    @Override
    public void onDone() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatFooter.selectEmotion();
            }
        });
    }

    public void setKeepPreview(boolean keepPreview) {
        this.keepPreview = keepPreview;
    }

    public void resetFooter() {
        chatFooter.showToolsOnly();
        // reset smile icon
        customKeyboardOpening = false;
    }

    /**
     * Stickers are refreshed and the preview is resumed. The voice view releases its resources but
     * stays allocated for reuse.
     */
    public void refreshPanels() {
        if (emoticonPanel != null) {
            emoticonPanel.refresh();
        }
        if (imagePreviewPanel != null) {
            imagePreviewPanel.onResume();
        }
        if (voicemailView != null) {
            voicemailView.release();
        }
    }

    /**
     * A recording in progress is stopped and discarded, never sent. The UI is reset whether or not
     * a recording was running.
     */
    public void stopVoiceRecord() {
        if (voicemailView != null) {
            if (voicemailView.isRecording()) {
                voicemailView.stopRecording();
                voicemailView.discardRecording();
            }
            voicemailView.resetUi();
        }
    }

    @Override
    public void onContactClicked() {
        activity.openContactInfo();
    }

    @Override
    public void onVoiceRequested() {
    }

    /**
     * Only acts when a chatListener is set. The size limit is 26214400 bytes, which is 25 × 1024 ×
     * 1024. The extension is the text from the last dot, compared case-sensitively: "/a/clip.mp4"
     * gives ".mp4" and is sent, "clip.MP4" or a path with no dot is rejected as a bad format. Any
     * rejection shows a short toast.
     */
    @Override
    public void onMediaSelected(ImageInfo imageInfo) {
        if (chatListener != null) {
            // check validate
            String errorMsg = null;
            if (imageInfo.getFileSize() <= 26214400L) {
                int dotIndex = imageInfo.getImagePath().lastIndexOf(".");
                String fileName = dotIndex >= 0 ? imageInfo.getImagePath().substring(dotIndex) : "";
                if (fileName.equals(".3gp") || fileName.equals(".mp4")) {
                    activity.sendVideo(imageInfo);
                    return;
                } else {
                    errorMsg = activity.getString(R.string.err_video_format);
                }
            } else {
                errorMsg = String.format(activity.getResources().getString(R.string.video_size_limit), (int) MediaFileUtils.bytesToMegabytes(26214400L));
            }
            activity.showToastWithDuration(errorMsg, (int) Toast.LENGTH_SHORT);
        }
    }

}
