/*
 * Shows a small reply window for one incoming chat message, above the lock screen when needed, so
 * the user can answer by text or a quick voice sticker without opening the full chat. onCreate
 * runs initData, which reads the triggering message from the intent extras and loads the thread's
 * received messages, then builds the views, adapter, listeners and sticker preview in that order.
 * A 15-second countdown closes the window unless the user touches it, and most taps on messages or
 * the header hand off to ChatActivity after saving the draft. Sending text or a sticker inserts
 * the message through MessageManager, sends it, marks the thread read and finishes. Each path that
 * calls finish() first tells the shared AppStateManager that the quick reply is no longer showing.
 */
package com.jalrolix.mocha.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrolix.mocha.adapter.MessageAdapter;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.database.model.StickerCollection;
import com.jalrolix.mocha.database.model.StickerItem;
import com.jalrolix.mocha.database.model.message.StatusMessage;
import com.jalrolix.mocha.database.model.message.TextMessage;
import com.jalrolix.mocha.database.model.message.VoiceStickerMessage;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.PhoneNumberHelper;
import com.jalrolix.mocha.helper.emoticon.HtmlEmoticonParser;
import com.jalrolix.mocha.helper.emoticon.ImageGetterProvider;
import com.jalrolix.mocha.helper.image.ImageDisplayManager;
import com.jalrolix.mocha.helper.sticker.StickerAudioPlayer;
import com.jalrolix.mocha.helper.view.CryptoHelper;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.listener.FeedActionListener;
import com.jalrolix.mocha.listener.MediaPlayerListener;
import com.jalrolix.mocha.listener.PauseListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.manager.AppStateManager;
import com.jalrolix.mocha.manager.ContactManager;
import com.jalrolix.mocha.manager.MessageManager;
import com.jalrolix.mocha.manager.PreferenceManager;
import com.jalrolix.mocha.manager.StrangerMusicManager;
import com.jalrolix.mocha.network.connection.RequestInfo;
import com.jalrolix.mocha.ui.CircleImageView;
import com.jalrolix.mocha.ui.CusRelativeLayout;
import com.jalrolix.mocha.ui.EllipsisTextView;
import com.jalrolix.mocha.ui.MultiLineEditText;
import com.jalrolix.mocha.ui.ShakeAnimator;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.c.QuizOption;

/**
 * Acts as the adapter's click callback, a pause listener registered with ListenerManager, the
 * message and media listener registered with MessageManager, and the keyboard listener of its root
 * layout; nearly all message actions route to openChatActivity.
 */
public class QuickReplyActivity extends BaseSlidingFragmentActivity
        implements ClickHandler.ClickCallback, PauseListener, FeedActionListener, MediaPlayerListener,
        CusRelativeLayout.KeyboardListener {

    public static String TAG = QuickReplyActivity.class.getSimpleName();

    private PreferenceManager preferenceManager;
    /**
     * Height of the quick-sticker row in pixels. The 50 is replaced in initViews by the
     * quick_reply_sticker_height dimension, and onKeyboardShown uses it as a negative bottom
     * margin to push that row below the visible area.
     */
    private int stickerHeight = 50;
    /**
     * When false, the next onStop skips its cleanup and sets this back to true, so only the first
     * stop after a screen-off or screen-locker launch is skipped; any later stop runs the cleanup.
     */
    private boolean shouldFinishOnStop;

    /**
     * The message whose arrival opened this window, read from the "reengMessage" extra. Its thread
     * id selects the thread, its sender receives every reply sent from here, and it is shown alone
     * when the thread has no received messages.
     */
    private ChatMessage reengMessage;
    private StickerAudioPlayer stickerPopupHelper;
    /**
     * Starts as true; when extras are present it takes the "bgTranparent" extra, which is false if
     * the key is missing, and initViews paints the root layout black when it is false.
     */
    private boolean transparentBackground = true;

    private android.view.View footerLayout;
    private EllipsisTextView titleText;
    private CircleImageView avatarImage;
    private android.widget.TextView avatarText;
    private CusRelativeLayout quickReplyLayout;
    private android.widget.ImageButton backButton;
    private android.widget.ImageButton expandButton;
    private MultiLineEditText inputText;
    private android.widget.ImageButton sendButton;
    private android.widget.Button openButton;
    private LinearLayout subLayout;
    private RelativeLayout abLayout;
    private LinearLayout suggestLayout, okLayout, whatLayout, noLayout, likeLayout;
    private RelativeLayout.LayoutParams subLayoutParams;
    /**
     * Where the current press on the message list began, in view pixels; together with touchActive
     * these tell a tap, which opens the chat, from a drag, which only stops the auto-close timer.
     */
    private float touchDownX, touchDownY;
    /**
     * Movement in pixels along either axis beyond which a press on the list counts as a drag:
     * moving 12 px sideways is a drag, while moving 8 px in both directions is still a tap.
     */
    private final float dragThreshold = 10;
    private boolean touchActive;
    private View stickerPreviewView;
    private PopupWindow stickerPopup;
    private ImageView stickerPreviewImage;
    /**
     * Collection and sticker id now shown in the preview popup; a second tap on the same pair
     * sends that sticker. resetStickerSize sets both to -2, a pair no quick-sticker button passes,
     * so the first tap after a dismissal previews again.
     */
    private int lastStickerCategory, lastStickerId;
    private ShakeAnimator.ShakeConfig shakeConfig;

    /**
     * Shared state from ApplicationController.getCacheManager(). It is told whether the quick
     * reply is showing and whether this window is active, and it reports whether a screen locker
     * is active and whether the screen is on.
     */
    private AppStateManager screenLocker;
    private View nameLayout;
    private int gaCategory;
    /**
     * threadType stays 0 in this class; updateStrangerState only acts on 0, and
     * onAcceptInviteMusicClick likewise requires a thread type of 0 before it uses the thread's
     * solo number.
     */
    public int threadId, threadType;

    private ListView listMessage;
    /**
     * Backing list for the adapter. initData replaces it with a fresh list before loadMessages
     * fills it, and showNewMessage later appends through the adapter.
     */
    private ArrayList<ChatMessage> messages = new ArrayList<>();
    private ChatThread thread;
    public MessageAdapter adapter;
    private ApplicationController app;
    /**
     * True only for a solo thread whose contact is known and is not an app user; sendTextMessage
     * then trims the text and caps it at 960 characters.
     */
    private boolean isStranger = false;
    /**
     * Mirrors whether sendButton currently has a click listener, so the text watcher binds or
     * clears it only when the input flips between blank and non-blank rather than on every
     * keystroke.
     */
    private boolean hasSendEnabled = false;
    private MessageManager threadManager;
    private AccountManager dataManager;
    private ReengAccount account;
    private String myNumber;
    private ContactManager contactBusiness;
    /**
     * The single auto-close countdown, or null when none runs; startAutoCloseTimer creates one
     * only while this is null.
     */
    private CountDownTimer autoCloseTimer = null;
    /**
     * Main-thread handler for delayed shakes, voice sticker playback and adapter refreshes. It is
     * created in onResume or at first use and set to null by onStop's cleanup.
     */
    private Handler handler;
    private ClickHandler.ClickCallback currentListener;
    /**
     * Set when the user focuses the input, opens the chat or accepts a music invite; it is passed
     * to screenLocker through setActivityActive and onActivityStopped.
     */
    private boolean isActive = false;
    private boolean screenOff = false; // true when opened while the screen was off
    private boolean userTouched = false; // true neu nguoi dung cham vao man hinh.
    /**
     * Set when a restored draft is put into the input; the text watcher clears it on the next text
     * change.
     */
    private boolean isDraftSet = false;
    /**
     * Copy of the auto-play voice sticker preference, read once in initData; playVoiceSticker does
     * nothing while it is false.
     */
    private boolean voiceStickerEnabled = false;

    @Override
    protected void onPause() {
        // Undoes what onResume registers and stops the preview and any sticker sound, so a paused
        // window neither plays audio nor gets message callbacks.
        dismissStickerPreview();
        ListenerManager.getInstance().removeListener(this);
        MessageManager.removeMessageListener(this);
        if (stickerPopupHelper != null && stickerPopupHelper.isPlaying()) {
            stickerPopupHelper.stop();
        }
        currentListener = null;
        super.onPause();
    }

    /**
     * Turns a stored draft string into styled text on a background thread, then places it in the
     * input on the main thread.
     */
    private class SetDraftTask extends AsyncTask<String, Void, Spanned> {
        @Override
        protected Spanned doInBackground(String... params) {
            return decodeDraft(params);
        }

        /**
         * The draft is the first argument. It goes through ClipboardHelper.convertText, then
         * emoticon codes become HTML, and the HTML is parsed with the app's image getter so
         * emoticons appear as images.
         */
        protected Spanned decodeDraft(String... params) {
            String draft = params[0];
            Html.ImageGetter imgGetter = ImageGetterProvider.getInstance(app).getImageGetter();
            draft = ClipboardHelper.getInstance().convertText(draft);
            draft = HtmlEmoticonParser.toHtml(draft);
            return Html.fromHtml(draft, imgGetter, null);
        }

        @Override
        protected void onPostExecute(Spanned spanned) {
            applyDraft(spanned);
        }

        /**
         * Moves the cursor to the end of the restored text and focuses the input, so typing
         * continues after the draft.
         */
        protected void applyDraft(Spanned spanned) {
            isDraftSet = true;
            inputText.setText(spanned);
            inputText.setSelection(spanned.length());
            inputText.requestFocus();
            super.onPostExecute(spanned);
        }
    }

    /**
     * Stores the input, turned back from spans into plain text by HtmlEmoticonParser.toText, as
     * the thread's draft together with the current time, and writes the thread through
     * MessageManager. An empty input stores an empty draft. It runs in onStop's cleanup and before
     * handing off to the full chat.
     */
    private void saveDraft() {
        String content = HtmlEmoticonParser.toText(inputText.getText());
        thread.setDraftMessage(content);
        thread.setLastTimeSaveDraft(System.currentTimeMillis());
        threadManager.updateThread(thread);
        AppLogger.warn(TAG, "saveContentDraftMessage: " + content);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void restoreDraft() {
        AppLogger.warn(TAG, "setContentDraftMessage");
        if (thread == null) return;
        String draft = thread.getDraftMessage();
        if (draft != null && draft.length() > 0) {
            if (inputText == null) return;
            AppLogger.warn(TAG, "setContentDraftMessage: " + draft);

            if (DeviceUtils.isHoneycombOrLater()) {
                new SetDraftTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, draft);
            } else {
                new SetDraftTask().execute(draft);
            }
        }
    }

    /**
     * Builds the shake effect used for one voice sticker: no vertical offset, and vibration only
     * when the vibrate preference is on.
     */
    private void initBubble() {
        boolean isBubbleEnabled = preferenceManager.isVibrateEnabled();
        shakeConfig = new ShakeAnimator.ShakeConfig.Builder(this)
                .setOffsetY(0)
                .setVibrate(isBubbleEnabled)
                .build();
    }


    /**
     * Copies the received messages of threadId, in the order the manager returns them, into
     * messages. A null list leaves messages empty, and initData then falls back to the triggering
     * message.
     */
    private void loadMessages() {
        CopyOnWriteArrayList<ChatMessage> listMsg = threadManager.getMessagesOfThread(threadId);
        if(listMsg == null){
            return;
        }
        AppLogger.info(TAG, "listmsg: ");

        for (int i = 0; i < listMsg.size(); i++) {
            ChatMessage msg = listMsg.get(i);
            // Only received messages are kept. The list shows what the other side sent,
            // not the user's own replies.
            if (msg.getDirection() == MessageQueries.MessageDirection.received) {
                AppLogger.info(TAG, "msg: " + msg);
                messages.add(msg);
            }
        }
    }

    private void initStickerPreview() {
        // Inflates the sticker preview layout into a popup sized to its content. Every dismissal,
        // whatever its cause, resets the remembered sticker and stops its sound, so the next tap
        // previews again instead of sending.
        stickerPreviewView = ((LayoutInflater) app.getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_preview_sticker, null);
        stickerPopup = new PopupWindow(stickerPreviewView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        stickerPreviewImage = (ImageView) stickerPreviewView.findViewById(R.id.img_sticker_preview);
        stickerPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                resetStickerSize();
                stickerPopupHelper.stop();
            }
        });
    }

    private void resetStickerSize() {
        lastStickerCategory = -2;
        lastStickerId = -2;
    }

    /**
     * Does nothing when the popup was never built or is hidden; otherwise the dismissal runs the
     * listener set in initStickerPreview.
     */
    private void dismissStickerPreview() {
        if (stickerPopup != null && stickerPopup.isShowing()) {
            stickerPopup.dismiss();
        }
    }

    private void initAdapter() {
        // Passes this activity as the adapter's click callback, so taps inside message rows arrive
        // in the ClickHandler methods below, most of which open the full chat; the list then
        // scrolls to the newest row.
        adapter = new MessageAdapter(app, messages, this);
        listMessage.setAdapter(adapter);
        listMessage.smoothScrollToPosition(listMessage.getCount() - 1);
    }

    private void initAll() {
        // Wires every button and touch listener; initViews must run first, since each binder uses
        // a view field that it sets.
        setCloseClickListener();
        bindExpandClick();
        bindOpenClick();
        addInputListeners();
        openInviteFriend();
        setupFooter();
        bindTouchListener();
        bindOutsideTouch();
        bindStickerButtons();
        bindRootClick();
    }

    private void setupFooter() {
        // Shows the footer with the input and send button and hides the open button, so the chat
        // is reached through the expand button, the header and message taps.
        openButton.setVisibility(View.GONE);
        footerLayout.setVisibility(View.VISIBLE);
    }

    private void bindRootClick() {
        // A click on the root layout itself, outside the child views, closes the window without
        // sending.
        quickReplyLayout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                screenLocker.setQuickReplyShowing(false);
                finish();
            }
        });
    }

    private void bindExpandClick() {
        expandButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                openChatActivity();
            }
        });
    }

    private void bindOpenClick() {
        openButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                openChatActivity();
            }
        });
    }

    private void bindTouchListener() {
        // Returns false so the list still scrolls normally, while a tap on it opens the chat. Any
        // touch first closes the sticker preview.
        listMessage.setOnTouchListener(new android.view.View.OnTouchListener() {
            @Override
            public boolean onTouch(android.view.View v, MotionEvent event) {
                dismissStickerPreview();
                switch (event.getAction() & android.view.MotionEvent.ACTION_MASK) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                        touchActive = true;
                        break;

                    case android.view.MotionEvent.ACTION_MOVE:
                        // A move past dragThreshold on either axis ends tap detection for this
                        // gesture and stops the auto-close timer. Example: down at (100, 200) and
                        // a move to (100, 215) gives 15 > 10, so lifting the finger does not open
                        // the chat.
                        if (touchActive &&
                                (Math.abs(touchDownX - event.getX()) > dragThreshold
                                        || Math.abs(touchDownY - event.getY()) > dragThreshold)) {
                            touchActive = false;
                            cancelTimer();
                        }
                        break;

                    case android.view.MotionEvent.ACTION_UP:
                    case android.view.MotionEvent.ACTION_CANCEL:
                        // If touch is still active (user not dragging), consider this a click
                        if (touchActive) {
                            openChatActivity();
                        }
                        break;

                }
                return false;
            }
        });
    }

    private void bindOutsideTouch() {
        // Any touch on the header area opens the full chat, already on the first event of the
        // gesture; returning false still passes the event on.
        abLayout.setOnTouchListener(new android.view.View.OnTouchListener() {
            @Override
            public boolean onTouch(android.view.View v, MotionEvent event) {
                openChatActivity();
                return false;
            }
        });

    }

    private void bindStickerButtons() {
        // The four quick-sticker buttons preview built-in stickers
        // HtmlEmoticonParser.QUICK_STICKER_IDS[0] to [3] with collection -1; tapping the same
        // button again sends it through showStickerPreview. The suggestion strip hides itself when
        // tapped.
        suggestLayout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                suggestLayout.setVisibility(android.view.View.GONE);
            }
        });

        okLayout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                showStickerPreview(-1, HtmlEmoticonParser.QUICK_STICKER_IDS[0]);
            }
        });

        whatLayout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                showStickerPreview(-1, HtmlEmoticonParser.QUICK_STICKER_IDS[1]);
            }
        });

        noLayout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                showStickerPreview(-1, HtmlEmoticonParser.QUICK_STICKER_IDS[2]);
            }
        });

        likeLayout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                showStickerPreview(-1, HtmlEmoticonParser.QUICK_STICKER_IDS[3]);
            }
        });
    }

    private void sendTypedText() {
        // Only non-blank text is sent: "   " is ignored, while " hi " goes to sendTextMessage as
        // it stands. processText runs on the editable before it is flattened to text, and the
        // spannable is cached in ImageGetterProvider under that text. Clearing the input fires the
        // text watcher, which disables the send button.
        if (inputText.getText().toString().trim().length() > 0) {
            Editable editLable = inputText.getText();
            ClipboardHelper.getInstance().processText(editLable);
            String text = HtmlEmoticonParser.toText(editLable);

            ImageGetterProvider.getInstance(this).cacheSpannable(text, editLable);
            // Reset
            inputText.setText("");

            sendTextMessage(text);
        }
    }

    public void initData() {
        // Takes the managers and the current account from the application before reading the
        // extras; without extras, reengMessage is never set here.
        threadManager = app.getMessageManager();
        dataManager = app.getAccountManager();
        preferenceManager = PreferenceManager.getInstance(app);
        contactBusiness = app.getContactManager();
        account = dataManager.getCurrentUser();
        messages = new ArrayList<>();
        threadType = 0;
        Bundle b = getIntent().getExtras();
        if (b != null) {
            transparentBackground = b.getBoolean("bgTranparent");
            screenOff = b.getBoolean("screen_off");
            AppLogger.info(TAG, "bgTransparent: " + transparentBackground + " screen off: " + screenOff);
            // When opened with the screen off or while the screen locker is active, the first
            // onStop after launch skips cleanup; otherwise every onStop runs it.
            if (screenOff || (!screenOff && screenLocker.isScreenLocker())) {
                shouldFinishOnStop = false;
            } else {
                shouldFinishOnStop = true;
            }
            reengMessage = (ChatMessage) b.getSerializable("reengMessage");
            AppLogger.info(TAG, "currentMSg: " + reengMessage.toString());
            threadId = reengMessage.getThreadId();
            loadMessages();
            // A thread with no received messages, or a null list, still shows the triggering
            // message, so with extras present messages holds at least one item when its last
            // element is read below.
            if (messages.size() == 0) {
                messages.add(reengMessage);
            }
        }
        isActive = false;
        thread = threadManager.getThreadById(reengMessage.getThreadId());
        myNumber = account.getJidNumber();
        gaCategory = R.string.ga_category_chat_screen;
        stickerPopupHelper = new StickerAudioPlayer(app);
        voiceStickerEnabled = preferenceManager.isAutoPlayVoiceSticker();
        // Only the newest message is auto-played, and only when it is a voice sticker; older voice
        // stickers in the list stay silent.
        ChatMessage lastMessage = messages.get(messages.size() - 1);
        if (lastMessage.getMessageType() == MessageQueries.MessageType.voiceSticker) {
            playVoiceSticker(lastMessage);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // If a countdown is still running, for example after a stop that skipped cleanup, it keeps
        // its remaining time; after a cleanup a fresh 15 seconds starts.
        startAutoCloseTimer();
        if (quickReplyLayout != null) {
            // The keyboard listener added here is removed again only in onStop's cleanup branch.
            quickReplyLayout.addKeyboardListener(this);
        }
        AppLogger.info(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        // Runs the full teardown only when shouldFinishOnStop is set: timer, screenLocker state,
        // draft, keyboard, wake lock and the lock-screen window flags. Otherwise it re-arms the
        // flag so the next stop runs it. The activity is not finished here.
        super.onStop();
        AppLogger.info(TAG, "isStop: " + shouldFinishOnStop);
        if (shouldFinishOnStop) {
            AppLogger.info(TAG, "onStop");
            cancelTimer();
            screenLocker.setQuickReplyShowing(false);
            screenLocker.onActivityStopped(this, isActive);
            handler = null;
            saveDraft();
            hideKeyboard();
            app.releaseWakeLock();
            // Remove window flags added for displaying on top of lockscreen
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            if (quickReplyLayout != null) {
                quickReplyLayout.removeKeyboardListener(this);
            }
        } else {
            shouldFinishOnStop = true;
        }

    }

    @Override
    public void onMediaIndex(MediaModel song, int index) {
        AppLogger.warn(TAG, "onUpdateMediaDetail from sv");
        // The index is passed on as a thread id, so the list refreshes only when it equals this
        // window's threadId.
        onIndexC(index);
    }

    // Closes the quick reply automatically after 15 seconds
    private void startAutoCloseTimer() {
        // onTick does nothing, only the end closes the window. While a timer exists a second call
        // leaves it alone, which is why restartTimer cancels first.
        if (autoCloseTimer == null) {
            autoCloseTimer = new CountDownTimer(15000L,
                    1000L) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    screenLocker.setQuickReplyShowing(false);
                    finish();
                }
            }.start();
        }

    }

    private void restartTimer() {
        // Gives the window a fresh 15 seconds; showNewMessage uses it while the user has not yet
        // touched the window.
        try {
            cancelTimer();
            startAutoCloseTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelTimer() {
        // Cancels the countdown and clears the field so startAutoCloseTimer will create a new one;
        // with no timer it does nothing.
        try {
            if (autoCloseTimer != null) {
                autoCloseTimer.cancel();
                autoCloseTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openChatActivity() {
        // Marks the window active, stops the countdown and saves the draft before launching the
        // chat, so the typed text is stored in the thread first.
        screenLocker.setQuickReplyShowing(false);
        isActive = true;
        screenLocker.setActivityActive(this, isActive);
        cancelTimer();
        saveDraft();

        Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
        Bundle b = new Bundle();
        // The chat is opened by thread id with THREAD_IS_GROUP set to 0.
        b.putInt("id", reengMessage.getThreadId());
        b.putInt("THREAD_IS_GROUP", 0);
        intent.putExtras(b);
        // The intent is started from the application context, which is not an activity, so
        // FLAG_ACTIVITY_NEW_TASK is needed; CLEAR_TASK makes the chat the only activity in that
        // new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // With the screen locker active, this window also adds the keyguard-dismiss and
        // show-when-locked flags before it finishes.
        if (screenLocker.isScreenLocker()) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            AppLogger.info(TAG, "----------isScreenLocker: ");
        }
        app.startActivity(intent);
        finish();
    }

    private void hideKeyboard() {
        // Hides the soft keyboard of the input's window; called during onStop's cleanup.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
    }

    private void initViews(android.view.View view) {
        // Looks up every view of activity_quick_reply; it must run after initData, because
        // transparentBackground is read near the end.
        stickerHeight = (int) getResources().getDimension(R.dimen.quick_reply_sticker_height);
        // Thread info
        avatarImage = (CircleImageView) view
                .findViewById(R.id.ab_thread_avatar);
        backButton = (android.widget.ImageButton) view
                .findViewById(R.id.message_menu_over_flow_ic);
        expandButton = (android.widget.ImageButton) view
                .findViewById(R.id.ic_expand_quick_reply);
        inputText = (MultiLineEditText) view
                .findViewById(R.id.person_chat_detail_input_text);
        // The input starts focused and its keyboard action becomes Send, which the editor action
        // listener in addInputListeners handles.
        inputText.requestFocus();
        inputText.setEditerAction(true, EditorInfo.IME_ACTION_SEND);
        sendButton = (android.widget.ImageButton) view
                .findViewById(R.id.person_chat_detail_send_reeng_text);
        titleText = (EllipsisTextView) view
                .findViewById(R.id.ab_title);
        avatarText = (TextView) view.findViewById(R.id.contact_avatar_text);
        nameLayout = view.findViewById(R.id.ab_avt_name_layout);
        quickReplyLayout = (CusRelativeLayout) view
                .findViewById(R.id.layout_quick_reply);
        footerLayout = view
                .findViewById(R.id.person_chat_detail_footer);
        openButton = (Button) view.findViewById(R.id.open_button);
        listMessage = (ListView) view.findViewById(R.id.list_message);
        suggestLayout = (LinearLayout) view.findViewById(R.id.quick_reply_sticker_suggest_layout);
        okLayout = (LinearLayout) view.findViewById(R.id.quick_reply_sticker_ok);
        whatLayout = (LinearLayout) view.findViewById(R.id.quick_reply_sticker_what);
        noLayout = (LinearLayout) view.findViewById(R.id.quick_reply_sticker_no);
        likeLayout = (LinearLayout) view.findViewById(R.id.quick_reply_sticker_like);
        suggestLayout.setVisibility(android.view.View.GONE);
        if(!transparentBackground){
            quickReplyLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
        }
        subLayout = (LinearLayout) view.findViewById(R.id.sub_layout_quick_reply);
        abLayout = (RelativeLayout) view.findViewById(R.id.layout_ab_quick_reply);
    }

    private void sendShareMusic(MessageQueries.MessageType type, String mDestinationNumber, MediaModel song) {
        // Builds a music-share invite to mDestinationNumber. The packet id is generated for the
        // music_invite subtype and reused as the session id, and the media id ties it to song.
        StatusMessage mShareRequestMessage = new StatusMessage(thread, myNumber, mDestinationNumber);
        mShareRequestMessage.setPacketId(CryptoHelper.getInstance().generatePacketId(threadType,
                org.jivesoftware.smack.c.ChatMessagePacket.SubType.music_invite));
        mShareRequestMessage.setMediaId(song.getId());
        mShareRequestMessage.setSessionId(mShareRequestMessage.getPacketId());

        mShareRequestMessage.setMessageType(MessageQueries.MessageType.inviteShareMusic);
        // The stored content uses the stranger's display name as it is, while the display content
        // escapes it through ClipboardHelper.escapeText.
        String body = String.format(getResources().getString(R.string.invite_share_music_send), threadManager.getStrangerDisplayName(mDestinationNumber));
        String displayBody = String.format(getResources().getString(R.string.invite_share_music_send), ClipboardHelper.escapeText(threadManager.getStrangerDisplayName(mDestinationNumber)));
        mShareRequestMessage.setContent(body);
        mShareRequestMessage.setDisplayContent(displayBody);
        AppLogger.info(TAG, "soloShareMusicMessage: " + mShareRequestMessage.toString());
        // The invite is inserted into the thread before the connection refresh and the send.
        threadManager.insertNewMessage(thread, threadType, mShareRequestMessage);
        if (app.getConnectionManager() != null) {
            app.getConnectionManager().refreshState();
        }
        sendMessage(mShareRequestMessage);
    }

    private void trackVoiceSticker(VoiceStickerMessage voiceSticker) {
        // Sends a tracking event for a sent voice sticker. Collection -1 uses the default-sticker
        // action; another collection uses its name, and a collection that cannot be found sends no
        // event. The label formats the item id, for example item 7, into
        // ga_label_voice_sticker_item.
        int collectionId = Integer.valueOf(voiceSticker.getCollectionId());
        int itemId = (int) voiceSticker.getMediaId();
        String action = "", label = "";
        if (collectionId == -1) {
            action = getResources().getString(R.string.ga_action_voice_sticker_defaule);
            label = String.format(getResources().getString(R.string.ga_label_voice_sticker_item), itemId);

        } else {
            StickerCollection stickerCollection = app.getDataManager().getStickerCollectionById((long) collectionId);
            if (stickerCollection == null) return;
            action = stickerCollection.getCollectionName();
            label = String.format(getResources().getString(R.string.ga_label_voice_sticker_item), itemId);
        }
        trackEventWithLabel(R.string.ga_category_voice_sticker, action, label);
    }

    private void showStickerPreview(final int collectionId, final int stickerId) {
        // The first tap on a sticker shows it in the popup and plays its sound; a second tap on
        // the same pair sends it. Example: OK then OK sends OK; OK then What switches the preview
        // to What without sending.
        if (collectionId == lastStickerCategory && lastStickerId == stickerId) {
            dismissStickerPreview();
            sendSticker(collectionId, stickerId);
        } else {
            lastStickerCategory = collectionId;
            lastStickerId = stickerId;
            ImageDisplayManager.getInstance(app).displaySticker(stickerPreviewImage,
                    collectionId, stickerId);
            if (stickerPopup != null) {
                if (!stickerPopup.isShowing()) {
                    stickerPopup.showAtLocation(inputText, Gravity.CENTER, 0, 0);
                }
                stickerPopupHelper.play(collectionId, stickerId);
                // Only the built-in sticker whose id equals VOICE_STICKERS[3].getItemId() shakes
                // the layout, 200 ms after playback starts; the handler is created here if
                // onStop's cleanup cleared it.
                if (collectionId == -1 && stickerId == HtmlEmoticonParser.VOICE_STICKERS[3].getItemId()) {
                    if (handler == null) handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ShakeAnimator.shake(quickReplyLayout, shakeConfig);
                        }
                    }, 200);
                }
                // Tapping the preview itself also sends; the listener is rebound on every preview
                // so it captures the current pair.
                stickerPreviewView.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View view) {
                        dismissStickerPreview();
                        sendSticker(collectionId, stickerId);
                    }
                });
            }
        }
    }

    private void acceptMusicInvite(ChatMessage message, String mDestinationNumber) {
        // Acceptance is handed to the call manager, then the window is reported active to
        // screenLocker.
        app.getCallManager().acceptInviteMessage(thread, message, mDestinationNumber);
        isActive = true;
        screenLocker.setActivityActive(this, isActive);
    }

    private void sendSticker(int collectionId, int stickerId) {
        // Replies to the triggering message's sender with the sticker, records it for tracking,
        // marks every message of the thread read with thread notifications enabled, and closes the
        // window.
        VoiceStickerMessage message = new VoiceStickerMessage(thread, myNumber, reengMessage.getSender(), collectionId, stickerId);
        threadManager.insertNewMessage(thread, 0, message);
        sendMessage(message);
        trackVoiceSticker(message);
        threadManager.setNeedNotifyThread(true);
        threadManager.markAllMessagesAsRead(thread, thread.getMessages());
        screenLocker.setQuickReplyShowing(false);
        finish();
    }

    private void sendTextMessage(String content) {
        // Addresses the text to the triggering message's sender and stores it in the thread before
        // sending it.
        TextMessage textMessage = new TextMessage(thread, myNumber, reengMessage.getSender(), content);
        if (isStranger) {
            textMessage.setStatus(1);
            String tmpContent = content.trim();
            int x = tmpContent.length();
            // For strangers the trimmed text is capped at 960 characters: 1000 characters are cut
            // to the first 960, while 960 or fewer stay whole. Other recipients' text is not
            // changed here.
            if (x > 960) {
                tmpContent = tmpContent.substring(0, 960);
            }
            textMessage.setContent(tmpContent);
        } else {
            textMessage.setStatus(1);
        }
        threadManager.insertNewMessage(thread, 0, textMessage);
        sendMessage(textMessage);
    }

    private void bindAvatar(ChatMessage message) {
        // A saved contact gives the title and avatar. Without one, a silent thread shows the
        // stranger's name and stranger avatar, and any other thread shows the sender's number as
        // the title.
        ContactModel contact = app.getContactManager().getPhoneNumberByKey(message.getSender());
        int avatarSize = (int) (app.getResources().getDimension(R.dimen.avatar_small_size));
        if (contact != null) {
            titleText.setText(contact.getName());
            app.getAvatarManager().displayAvatar(avatarImage, avatarText, contact, avatarSize);
        } else {
            String phoneNumber;
            if(thread.isSilent()){
                phoneNumber = thread.getStrangerInfo().getName();
                app.getAvatarManager().displayAvatar(avatarImage, avatarText, thread.getStrangerInfo(), message.getSender(), phoneNumber,null, avatarSize);
            } else {
                phoneNumber = message.getSender();
                app.getAvatarManager().displayAvatar(avatarImage, avatarText, message.getSender(), avatarSize);
            }
            titleText.setText(phoneNumber);
        }
    }

    private void sendMessage(ChatMessage message) {
        // Picks the send path by message type; text and voice stickers go out as XMPP messages,
        // and any other type is only logged.
        if (message instanceof TextMessage) {
            threadManager.sendXmppMessage(message, thread);
        } else if (message instanceof StatusMessage) {
            // Music invites start a 20000 ms response timer on the call manager, keyed by the
            // packet id, before the invite is sent.
            app.getCallManager().startResponseTimer(org.jivesoftware.smack.c.MusicPacket.Action.invite, message.getPacketId(), 20000);
            threadManager.sendInviteMessage(message, thread);
        } else if (message instanceof VoiceStickerMessage) {
            threadManager.sendXmppMessage(message, thread);
        } else {
            AppLogger.info(TAG, "what's happen");
        }
    }

    private void playVoiceSticker(final ChatMessage msg){
        // Plays a received voice sticker when auto-play is on, using the collection id parsed from
        // its string form and the media id as the sticker id. Playback, setting play state 1 and
        // storing the message all run posted to the handler. A collection id that is not a number
        // is caught and nothing plays.
        if(voiceStickerEnabled){
            try {
                final int collectionId = Integer.valueOf(msg.getCollectionId());
                final int stickerId = (int) msg.getMediaId();
                if (handler == null) {
                    handler = new Handler();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stickerPopupHelper.play(collectionId, stickerId);
                        msg.setPlayState(1);
                        threadManager.updateMessage(msg);
                    }
                });
                if (collectionId == -1 && stickerId == HtmlEmoticonParser.VOICE_STICKERS[3].getItemId()) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ShakeAnimator.shake(quickReplyLayout, shakeConfig);
                        }
                    }, 200);
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void setWindowFlags(){
        // Both branches turn the screen on, show over the lock screen and keep the status bar; the
        // dimmed background is added when the screen locker is active or the screen is off, and
        // cleared otherwise.
        if(!screenLocker.isScreenLocker() && screenLocker.isScreenOn()){
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.info(TAG, "onCreate");
        app = (ApplicationController) getApplicationContext();
        screenLocker = app.getCacheManager();
        // A launch from the recent-apps list or before app data is ready goes to HomeActivity
        // instead, so the extras and managers are not read in those cases.
        if (((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0)
                && app.isDataReady()) {
            // Turn the screen on and show above the keyguard
            setWindowFlags();
            android.view.View rootView = LayoutInflater.from(this).inflate(R.layout.activity_quick_reply, null);
            setContentView(rootView);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // bo shadow background

            // Order matters: initData sets transparentBackground and messages before initViews and
            // initAdapter use them, while updateStrangerState, bindAvatar and restoreDraft need
            // both the thread and the views.
            initData();
            initViews(rootView);
            initAdapter();
            initAll();
            updateStrangerState();
            bindAvatar(reengMessage);
            restoreDraft();
            initBubble();
            initStickerPreview();
        } else {
            goToHome();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.info(TAG, "onResume");
        // Selects the last row with a very large negative top offset, so the list rests at the end
        // of that row rather than at its top.
        listMessage.setSelectionFromTop(listMessage.getCount() - 1, -300000);
        currentListener = this;
        // Registers the listeners that onPause removes; the message listener is added only when
        // app data is ready.
        ListenerManager.getInstance().addListener(this);
        if (app.isDataReady()) {
            MessageManager.addMessageListener((MediaPlayerListener) this);
        }
        if (handler == null) {
            handler = new Handler();
        }
    }

    @Override
    public void onKeyboardShown(int keyboardHeight, int contentHeight) {
        AppLogger.info(TAG, "keyboardshow");
        // With the keyboard up, the sub layout gets a bottom margin of minus stickerHeight,
        // pushing the sticker row out of view, and the window content is pinned to the bottom.
        subLayoutParams = (RelativeLayout.LayoutParams) subLayout.getLayoutParams();
        subLayoutParams.setMargins(0, 0, 0, -stickerHeight);
        subLayout.setLayoutParams(subLayoutParams);
        quickReplyLayout.setGravity(Gravity.BOTTOM);
    }

    @Override
    public void onKeyboardHidden() {
        AppLogger.info(TAG, "keyboardhidden");
        subLayoutParams = (RelativeLayout.LayoutParams) subLayout.getLayoutParams();
        // The margin is restored only when it is negative, so a hide event without a prior show
        // changes nothing; the content is centred again.
        if(subLayoutParams.bottomMargin < 0){
            subLayoutParams.setMargins(0, 0, 0, 0);
            subLayout.setLayoutParams(subLayoutParams);
        }
        quickReplyLayout.setGravity(Gravity.CENTER);
    }

    @Override
    public void onContentHeightChanged(int newHeight) {
        AppLogger.info(TAG, "onChangeContentHeight");
    }

    public void showNewMessage(final ChatMessage message) {
        // Runs on the UI thread because message callbacks can arrive on other threads. The new
        // message is appended and scrolled into view, and a voice sticker auto-plays.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.addMessage(message);
                listMessage.smoothScrollToPosition(listMessage.getCount() - 1);
                // The countdown restarts only while the user has not touched the window; after a
                // touch it stays cancelled until the next onStart.
                if (!userTouched) restartTimer();
                if (message.getMessageType() == MessageQueries.MessageType.voiceSticker){
                    playVoiceSticker(message);
                }
            }
        });
    }

    @Override
    public void goToHome() {
        screenLocker.setQuickReplyShowing(false);
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The first touch anywhere cancels auto-close and sets userTouched, after which new
        // messages no longer restart the countdown; later touches pass straight through.
        if (!userTouched) {
            userTouched = true;
            cancelTimer();
        }
        return super.dispatchTouchEvent(ev);
    }

    public void openInviteFriend() {
        // Tapping the avatar and name area opens the full chat.
        nameLayout.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(android.view.View v) {
                openChatActivity();
            }
        });
    }

    public void enableSendButton() {
        // Binds the send handler and its background. A tap tracks the event, sends the typed text,
        // marks every message of the thread read with notifications enabled, and closes the
        // window.
        hasSendEnabled = true;
        sendButton.setBackgroundResource(R.drawable.bg_icon_btn);
        sendButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                trackEventByIds(gaCategory, R.string.ga_action_interaction,
                        R.string.click_quickreply_keyboard_send_text);
                sendTypedText();
                threadManager.setNeedNotifyThread(true);
                threadManager.markAllMessagesAsRead(thread, thread.getMessages());
                screenLocker.setQuickReplyShowing(false);
                finish();
            }
        });
    }

    public void disableSendButton() {
        // Clears both the background and the click listener, so tapping the button while the input
        // is blank does nothing.
        hasSendEnabled = false;
        sendButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
        sendButton.setOnClickListener(null);
    }

    public void addInputListeners() {
        // listener khi text thay doi.
        inputText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (isDraftSet) {
                    isDraftSet = false;
                }
                // Blank or whitespace-only text disables sending and anything else enables it;
                // each branch acts only when the state actually changes.
                if(inputText.getText().toString() == null || inputText.getText().toString().trim().equals("")){
                    if(hasSendEnabled){
                        disableSendButton();
                    }
                } else {
                    if (!hasSendEnabled) {
                        enableSendButton();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        inputText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Focusing the input marks the window active for screenLocker and closes the
                // sticker preview, so the popup does not cover the keyboard.
                if(b) {
                    isActive = true;
                    screenLocker.setActivityActive(QuickReplyActivity.this, isActive);
                    dismissStickerPreview();
                }
            }
        });

        inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
                // The keyboard's Send action does what the send button does. With blank input
                // nothing is sent, but the thread is still marked read and the window closes;
                // other actions return false for default handling.
                if (action == EditorInfo.IME_ACTION_SEND) {
                    trackEventByIds(gaCategory, R.string.ga_action_interaction,
                            R.string.click_quickreply_keyboard_send_text);
                    sendTypedText();
                    threadManager.setNeedNotifyThread(true);
                    threadManager.markAllMessagesAsRead(thread, thread.getMessages());
                    screenLocker.setQuickReplyShowing(false);
                    finish();
                    return true;
                }
                return false;
            }
        });
    }

    public void setCloseClickListener() {
        // The back button closes the window without sending and without saving the draft here; the
        // draft is saved only if onStop's cleanup runs.
        backButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(android.view.View v) {
                screenLocker.setQuickReplyShowing(false);
                finish();
            }
        });
    }

    @Override
    public void onIndexD(int Index) {

    }

    private void updateStrangerState() {
        // Runs only for solo threads and an active account with a valid number. A contact that is
        // unknown leaves isStranger false; a known contact that is not an app user sets it true.
        if (thread == null) return;
        if (threadType == 0) {
            String toNumber = thread.getSoloNumber();
            if (account != null && account.isActive() && PhoneNumberHelper.getInstance().isValidNumber(toNumber)) {
                ContactModel contactModel = contactBusiness.getPhoneNumberByKey(toNumber);
                isStranger = (contactModel == null) ? false : !contactModel
                        .isReengUser();
            }
        }
    }

    @Override
    public void addNewContact() {
        // Registers this activity again as MessageManager's message listener.
        MessageManager.addMessageListener((MediaPlayerListener) this);
    }


    /**
     * These callbacks are accepted but do nothing in the quick reply.
     */
    @Override
    public void onContactsChanged() {

    }

    @Override
    public void onRetrySendClick(ChatMessage message) {

    }

    @Override
    public void onFinish2() {

    }

    @Override
    public void onWatchVideoClick(ChatMessage message) {

    }

    @Override
    public void onTranslateClick(ChatMessage message) {

    }

    @Override
    public void onDeclineMusicClick(ChatMessage message) {

    }

    @Override
    public void onCallClick(ChatMessage message) {

    }

    @Override
    public void onCancelMusicClick(ChatMessage message) {

    }

    @Override
    public void onAcceptMusicGroupClick(ChatMessage message) {
        AppLogger.info(TAG, "onAcceptMusicGroupClick");
        openChatActivity();
    }

    @Override
    public void onTryPlayMusicClick(ChatMessage message) {
        AppLogger.info(TAG, "onTryPlayMusicClick");
        openChatActivity();
    }

    @Override
    public void onReinviteShareMusicClick(ChatMessage message) {
        // The owner number is used only for the toast naming who holds the current music room.
        StrangerMusicManager mStrangerCallManager = app.getCallManager();
        String jId = mStrangerCallManager.getOwnerMsisdn();

        Resources res = getResources();
        // A new invite is allowed when there is no session, a response is still awaited, or the
        // session has expired. An active session is reset, the old invite is removed from the
        // thread and the database, a new invite for the same song is sent, and the window closes.
        if (!mStrangerCallManager.isInSession() || mStrangerCallManager.isWaitingResponse() || mStrangerCallManager.isSessionExpired()) {
            if (mStrangerCallManager.isInSession()) {
                mStrangerCallManager.resetSession();
            }
            MediaModel song = mStrangerCallManager.findMedia(message.getMediaId());
            thread.getMessages().remove(message);
            threadManager.deleteMessage(thread, message);
            String mContactNumber = thread.getSoloNumber();

            sendShareMusic(MessageQueries.MessageType.inviteShareMusic, mContactNumber, song);
            screenLocker.setQuickReplyShowing(false);
            finish();
        } else {
            // Otherwise a short toast says a music room is already in use, naming the generic
            // stranger label unless the owner number is known and the room is not a stranger room.
            String name = String.format(res.getString(R.string.already_in_room_music),
                    res.getString(R.string.stranger));
            if (!TextUtils.isEmpty(jId) && !mStrangerCallManager.isStrangerRoom()) {
                name = String.format(res.getString(R.string.already_in_room_music),
                        threadManager.getStrangerDisplayName(jId));
            }
            showToastWithDuration(name, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onAcceptInviteMusicClick(final ChatMessage message) {
        // The countdown is cancelled first so the window stays open while the dialog is shown;
        // only threads of type 0 go on to the call manager.
        cancelTimer();
        if (thread.getThreadType() != 0) {
            return;
        }
        StrangerMusicManager mStrangerCallManager = app.getCallManager();
        final String mDestinationNumber = thread.getSoloNumber();
        mStrangerCallManager.onStrangerRoomClick(this, 0,
                mDestinationNumber, threadManager.getStrangerDisplayName(mDestinationNumber), new StrangerMusicManager.InviteCallback() {
                    @Override
                    public void onPositive() {
                        // Accepting tells the call manager, marks the window active and closes it.
                        acceptMusicInvite(message, mDestinationNumber);
                        screenLocker.setQuickReplyShowing(false);
                        finish();
                    }

                    @Override
                    public void onNegative() {
                        acceptMusicInvite(message, mDestinationNumber);
                        screenLocker.setQuickReplyShowing(false);
                        finish();
                    }
                });
    }

    @Override
    public void onPollClick(ChatMessage message) {
        openChatActivity();
    }

    @Override
    public void onGiftClick(ChatMessage message) {
        openChatActivity();
    }

    @Override
    public void onGreetingClick(ChatMessage message) {
        openChatActivity();
    }

    @Override
    public void onLinkClick(ChatMessage message) {
        openChatActivity();
    }

    @Override
    public void onGifClick(ChatMessage message) {
        openChatActivity();
    }

    @Override
    public void onContactClick(ChatMessage message) {
        openChatActivity();
    }

    @Override
    public void onVideoClick(ChatMessage message) {
        openChatActivity();
    }

    @Override
    public void onImageClick(ChatMessage message) {
        openChatActivity();
    }

    @Override
    public void onFileClick(ChatMessage message) {
        openChatActivity();
    }

    @Override
    public void onVoicemailClick(ChatMessage message) {
        openChatActivity();
    }

    @Override
    public void onPlayMusicClick(ChatMessage message, MediaModel item) {
        openChatActivity();
    }

    @Override
    public void onSongClick(ChatMessage message, MediaModel item) {
        openChatActivity();
    }

    @Override
    public void onTextB(String destination) {

    }

    @Override
    public void onReceiveText(String des, String content) {

    }

    @Override
    public void onShareContactClick(ChatMessage entry, String sharedMsisdn) {
        openChatActivity();
    }

    /**
     * Send results and incoming packets do nothing here; the list changes only through
     * onNewMessage and onIndexC.
     */
    @Override
    public void onSendMessageResult(ChatMessage message, RequestInfo requestInfo) {

    }

    @Override
    public void onPacketReceived(ChatMessage entry, QuizOption packet) {

    }

    @Override
    public void onAcceptSuggestMusicClick(ChatMessage message, MediaModel song) {
        AppLogger.warn(TAG, "onAcceptSuggestMusicClick");
    }

    @Override
    public void onNewMessage(ChatMessage message, ChatThread chatThread) {
        // A message for this window's thread is shown and then handled against this window's
        // thread and stored; a message for another thread is handled against the thread that came
        // with it.
        if (threadId == message.getThreadId()) {
            AppLogger.info(TAG, "notifyNewIncomingMessage same thread id ");
            showNewMessage(message);
            threadManager.handleIncomingMessage(thread, message);
            threadManager.updateMessage(message);
        } else {
            threadManager.handleIncomingMessage(chatThread, message);
        }
    }

    @Override
    public void onMessageClick(ChatMessage message, android.view.View view) {
        openChatActivity();
    }

    @Override
    public void onContentClick(ChatMessage message, android.view.View view) {
        openChatActivity();
    }

    @Override
    public void onMessageSendResult(int type, ChatMessage message, boolean isNotifyThread, String desThread) {

    }

    @Override
    public void onIndexC(int threadId) {
        AppLogger.warn("-------------", "onRefreshMessage");
        if (this.threadId == threadId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onOpenChatClick() {
        openChatActivity();
    }

    // The actions below need the full chat screen, where the message's thread is opened.

    @Override
    public void onReport(ChatMessage message) {
        openChatActivity();
    }

    @Override
    public void onCheckChanged(ChatMessage message) {
        openChatActivity();
    }

    @Override
    public void onAcceptFakeMo(ChatMessage message) {
        openChatActivity();
    }

    @Override
    public void onAcceptInvite(ChatMessage message) {
        openChatActivity();
    }

    @Override
    public void onFollowRoomClick(ChatMessage message) {
        openChatActivity();
    }

    @Override
    public void onInviteClick(ChatMessage message) {
        openChatActivity();
    }

    @Override
    public void onReinviteFacebook(ChatMessage message) {
        openChatActivity();
    }

    @Override
    public void onShareFacebookClick(ChatMessage message) {
        openChatActivity();
    }

    @Override
    public void onDeepLinkClick(ChatMessage message, String link) {
        openChatActivity();
    }

    @Override
    public void onCrbtClick(ChatMessage message, MediaModel mediaModel) {
        openChatActivity();
    }

    @Override
    public void onGiftCrbt(ChatMessage message, MediaModel mediaModel) {
        openChatActivity();
    }

    @Override
    public void onShareLocationClick(ChatMessage message) {
        AppLogger.info(TAG, "shareLocationClickCallBack");
        openChatActivity();
    }

    @Override
    public void onStickerClick(StickerItem item) {
        openChatActivity();
    }

    @Override
    public void onItemClick2(View view, Object object, int pos) {

    }

    /**
     * Typing notices are ignored; the quick reply shows no typing state.
     */
    @Override
    public void onTyping(String number, ChatThread thread) {

    }
}
