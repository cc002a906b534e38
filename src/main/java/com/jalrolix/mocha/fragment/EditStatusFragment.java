/*
 * Lets the user edit their profile status on a SettingActivity screen, with an emoticon popup that
 * takes the place of the soft keyboard. onAttach caches the activity, resources, account manager
 * and default keyboard height. onCreateView then inflates the layout, wires the views, loads the
 * current status and installs the listeners, in that order, because the listeners read the popup
 * that setupEmoticonPager builds. Edits are held to 100 trimmed characters, and the update button
 * is enabled only when the text differs from the stored status. Saving goes through
 * UserProfileManager. If the result arrives after the instance state was saved, stateSaved and
 * updatePending hand the success toast and the back navigation to onResume.
 */
package com.jalrolix.mocha.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrolix.mocha.activity.SettingActivity;
import com.jalrolix.mocha.adapter.EmoticonAdapter;
import com.jalrolix.mocha.adapter.StickerPagerAdapter;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.database.model.StickerItem;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.ViewHelper;
import com.jalrolix.mocha.helper.api.UserProfileManager;
import com.jalrolix.mocha.helper.emoticon.HtmlEmoticonParser;
import com.jalrolix.mocha.helper.emoticon.ImageGetterProvider;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.ui.EllipsisTextView;
import com.viewpagerindicator.TabPageIndicator;

public class EditStatusFragment extends Fragment implements EmoticonAdapter.EmoticonListener {
    private static final String TAG = EditStatusFragment.class.getSimpleName();

    private ApplicationController application;
    private SettingActivity activity;
    private AccountManager profileManager;
    private Resources resources;

    private View rootView;
    private View actionBarView;

    private Button updateButton;
    private Button postFbButton;
    private EditText statusEditText;
    private ImageView emoticonButton;
    private EllipsisTextView titleView;
    private ImageView backButton;
    private ImageView moreButton;
    private TextView agreeTextView;

    /**
     * Created once in setupEmoticonPager and reused afterwards. It is null until then, so the
     * touch listeners and onStop check for null before using it.
     */
    private PopupWindow emoticonPopup;
    private View emoticonsView;
    private ImageView deleteButton;

    private DisplayMetrics displayMetrics;
    /**
     * Heights in pixels. lastKeyboardHeight is the keyboard height seen at the previous layout
     * pass. keyboardHeight is the height given to the popup, read from and saved to the
     * pref_keyboard_height preference. defaultKeyboardHeight is used when that preference is not
     * stored.
     */
    private int lastKeyboardHeight = 0;
    private int keyboardHeight;
    private int defaultKeyboardHeight;
    private ImageButton stickerMoreButton;

    /**
     * Snapshot taken in beforeTextChanged so that onTextChanged can roll back an edit that makes
     * the status too long. selectionEnd is where the cursor goes after the rollback.
     */
    private String previousText;
    private int selectionEnd;
    /**
     * stateSaved is set in onSaveInstanceState and cleared in onResume. updatePending records a
     * successful save that arrived while stateSaved was true, so that onResume can finish it.
     */
    private boolean stateSaved = false;
    private boolean updatePending = false;

    /**
     * The arguments bundle stays empty; this fragment reads no arguments.
     */
    public static EditStatusFragment newInstance() {
        EditStatusFragment fragment = new EditStatusFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Walks the view tree depth first and gives each view other than EditTexts and the emoticon
     * button a touch listener that hides the keyboard and closes the popup. The listener returns
     * false, so the touch is not consumed and buttons still get their clicks. The emoticon button
     * is skipped because its own click toggles the popup. emoticonButton must already be assigned
     * when this runs.
     */
    private void setTouchListeners(View view) {
        if (!(view instanceof EditText)) {
            if (view.getId() != emoticonButton.getId()) {
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        ViewHelper.hideKeyboard(activity);
                        if (emoticonPopup != null && emoticonPopup.isShowing()) {
                            emoticonPopup.dismiss();
                        }
                        return false;
                    }
                });
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setTouchListeners(innerView);
            }
        }
    }

    /**
     * The custom toolbar view is installed on the activity before the title, back, more and agree
     * views are looked up in the toolbar. The emoticon panel is inflated with the container only
     * for its layout params and is not attached; it becomes the popup content later.
     */
    private void initViews(View v, LayoutInflater inflater, ViewGroup container) {
        actionBarView = activity.getToolbar();
        actionBarView.setVisibility(View.VISIBLE);
        View customToolBar = inflater.inflate(R.layout.ab_detail, null);
        activity.setCustomViewToolBar(customToolBar);

        titleView = (EllipsisTextView) actionBarView.findViewById(R.id.ab_title);
        backButton = (ImageView) actionBarView.findViewById(R.id.ab_back_btn);
        moreButton = (ImageView) actionBarView.findViewById(R.id.ab_more_btn);
        agreeTextView = (TextView) actionBarView.findViewById(R.id.ab_agree_text);

        statusEditText = (EditText) v.findViewById(R.id.edit_status_content);
        emoticonButton = (ImageView) v.findViewById(R.id.edit_status_emoticon_img);
        postFbButton = (Button) v.findViewById(R.id.edit_status_post_fb);
        updateButton = (Button) v.findViewById(R.id.edit_status_update);

        emoticonsView = inflater.inflate(R.layout.popup_chat_detail_emoticons, container, false);
        deleteButton = (ImageView) emoticonsView.findViewById(R.id.emoticon_delete);
        stickerMoreButton = (ImageButton) emoticonsView.findViewById(R.id.sticker_more);
        stickerMoreButton.setVisibility(View.GONE);
        emoticonsView.findViewById(R.id.layout_emoticon_control).setVisibility(View.GONE);

        moreButton.setVisibility(View.GONE);
        agreeTextView.setVisibility(View.GONE);
        agreeTextView.setText(resources.getString(R.string.post));
        updateButton.setEnabled(false);
        titleView.setText(resources.getString(R.string.title_edit_status));

        setTouchListeners(v);
        // Reuses the keyboard height measured in an earlier session, or the dimension read in
        // onAttach if none is stored, so onAttach must have run first.
        keyboardHeight = ViewHelper.getIntPreference(activity,
                "pref_keyboard_height", defaultKeyboardHeight);
    }

    /**
     * Rebuilds the field from plain status text. The text is HTML-escaped, emoticon codes become
     * HTML, and Html.fromHtml renders them through the shared image getter. A selection of 0 or
     * beyond the new length puts the cursor at the end: for a 12-character result, 5 stays 5,
     * while 0 or 20 becomes 12.
     */
    private void setStatusText(String html, int selection) {
        ImageGetterProvider imageGetterProvider = ImageGetterProvider.getInstance(activity);
        Html.ImageGetter imgGetter = imageGetterProvider.getImageGetter();
        Spanned span = Html.fromHtml(HtmlEmoticonParser.textToHtml(ClipboardHelper.getInstance().escapeHtml(html)), imgGetter, null);
        statusEditText.setText(span);
        int length = statusEditText.getText().length();
        if (selection > 0 && selection <= length) {
            statusEditText.setSelection(selection);
        } else {
            statusEditText.setSelection(length);
        }
    }

    /**
     * setupEmoticonPager must run first, because it creates emoticonPopup, which the keyboard,
     * focus, click and emoticon-button listeners use without a null check.
     */
    private void setupViews() {
        setupEmoticonPager();
        setupKeyboardListener();
        setupBackButton();
        setupUpdateButton();
        setupEditTextListeners();
        setupEmoticonButton();
        setupFbButton();
    }

    /**
     * Runs before setupViews. Its setText therefore does not reach the text watcher, which leaves
     * the update button disabled, and its requestFocus does not reach the focus listener, which
     * would touch the popup before it exists. A null status leaves the field empty and unfocused.
     */
    private void loadCurrentStatus() {
        ReengAccount currentAccount = profileManager.getCurrentUser();
        String currentStatus = currentAccount.getStatus();

        if (currentStatus != null) {
            setStatusText(currentStatus, 0);
            statusEditText.requestFocus();
        }
    }

    private void setupBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    private void setupUpdateButton() {
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateStatus();
            }
        });
    }

    private void setupEditTextListeners() {
        statusEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Trim means that a trailing space typed after an unchanged status still leaves
                // the button disabled.
                String newStatus = HtmlEmoticonParser.spannedToText(statusEditText.getText()).trim();
                String oldStatus = profileManager.getCurrentUser().getStatus();
                if ((newStatus != null && oldStatus != null && newStatus.equals(oldStatus))
                        || (newStatus == null && oldStatus == null)) {
                    updateButton.setEnabled(false);
                } else {
                    updateButton.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
                // start + count is the end of the range about to be replaced. A plain insertion at
                // start 10 with count 0 gives 10, the cursor position before the typed text.
                String html = HtmlEmoticonParser.spannedToText(statusEditText.getText());
                previousText = html;
                selectionEnd = start + count;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                String html = HtmlEmoticonParser.spannedToText(statusEditText.getText());
                // restore the previous text when the status grows too long
                if (html.trim().length() > 100) {
                    // Rolls back to the snapshot and puts the cursor where the rejected edit
                    // began. For example, pasting 30 characters at the end of an 80-character
                    // status gives start 80 and count 0, so the 80 characters come back with the
                    // cursor at 80.
                    setStatusText(previousText, selectionEnd);
                }
            }
        });

        // Gaining focus switches from the popup back to the keyboard and resets the toggle icon.
        // The click listener below does the same for taps on a field that already has focus.
        statusEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (emoticonPopup.isShowing()) {
                        emoticonPopup.dismiss();
                    }
                    ViewHelper.showKeyboard(activity, statusEditText);
                    emoticonButton.setImageResource(R.drawable.ic_emoticon);
                }
            }
        });

        statusEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emoticonPopup.isShowing()) {
                    emoticonPopup.dismiss();
                }
                ViewHelper.showKeyboard(activity, statusEditText);
                emoticonButton.setImageResource(R.drawable.ic_emoticon);
            }
        });
    }

    private void setupEmoticonButton() {
        emoticonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening sizes the popup to the last measured keyboard height, shows it at the
                // bottom of rootView, and switches the icon to a keyboard. Closing refocuses the
                // field and reopens the keyboard.
                if (!emoticonPopup.isShowing()) {
                    statusEditText.requestFocus();
                    emoticonPopup.setHeight(keyboardHeight);
                    emoticonPopup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
                    emoticonButton.setImageResource(R.drawable.ic_keyboard);
                } else {
                    statusEditText.requestFocus();
                    ViewHelper.showKeyboard(activity, statusEditText);
                    emoticonPopup.dismiss();
                    emoticonButton.setImageResource(R.drawable.ic_emoticon);
                }
            }
        });
    }

    private void setupFbButton() {
        postFbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showToastWithDuration(resources.getString(R.string.msg_notsupport_feature), Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Sends the trimmed plain text. With no network, nothing is sent and no progress dialog is
     * shown. The callback closes the dialog in both outcomes.
     */
    private void updateStatus() {
        String html = HtmlEmoticonParser.spannedToText(statusEditText.getText()).trim();
        if (!NetworkHelper.isNetworkAvailable(activity)) {
            activity.showToastWithDuration(resources.getString(R.string.error_internet_disconnect), Toast.LENGTH_SHORT);
            return;
        }

        ReengAccount currentAccount = profileManager.getCurrentUser();
        activity.showProgressDialogByRes("", R.string.processing);
        UserProfileManager.ChangeStatusCallback callback = new UserProfileManager.ChangeStatusCallback() {
            @Override
            public void onSuccess() {
                activity.dismissProgressDialog();
                // When the state is already saved, the toast and the back navigation are left for
                // onResume, which runs them once the fragment is active again.
                if (stateSaved) {
                    updatePending = true;
                } else {
                    activity.showToastWithDuration(resources.getString(R.string.update_info_ok), Toast.LENGTH_SHORT);
                    ViewHelper.hideSoftKeyboard2(statusEditText, activity);
                    activity.onBackPressed();
                }
            }

            @Override
            public void onError(int errorCode) {
                AppLogger.warn(TAG, "onError: " + errorCode);
                activity.dismissProgressDialog();
                activity.showToastWithDuration(resources.getString(R.string.e490_illegal_state_exception), Toast.LENGTH_SHORT);
            }
        };
        UserProfileManager.getInstance(application).changeStatus(currentAccount, html, callback);
    }

    /**
     * Hides the tab indicator and attaches the adapter, which receives this fragment as its
     * EmoticonListener along with the edit field. The popup is created once, full width and
     * keyboardHeight tall, and not focusable, so the field keeps input focus. The dismiss keeps it
     * closed after setup.
     */
    private void setupEmoticonPager() {
        ViewPager emoticonViewPagerArrow = (ViewPager) emoticonsView
                .findViewById(R.id.chat_detail_emoticons_pager);
        TabPageIndicator indicator = (TabPageIndicator) emoticonsView.findViewById(R.id.indicator);
        indicator.setVisibility(View.GONE);
        StickerPagerAdapter emoticonPagerAdapter =
                new StickerPagerAdapter(activity, this, null, false, null, statusEditText);
        emoticonViewPagerArrow.setAdapter(emoticonPagerAdapter);

        if (emoticonPopup == null) {
            emoticonPopup = new PopupWindow(emoticonsView, WindowManager
                    .LayoutParams.MATCH_PARENT, keyboardHeight, false);
        }
        emoticonPopup.dismiss();

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Feeds a delete key press to the field, so the popup's delete key removes text
                // the way the keyboard's backspace does.
                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, 6);
                statusEditText.dispatchKeyEvent(event);
            }
        });

        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, 6);
                statusEditText.dispatchKeyEvent(event);
                // Returning true consumes the long press, so the click listener does not fire as
                // well.
                return true;
            }
        });
    }

    private void setupKeyboardListener() {
        displayMetrics = new DisplayMetrics();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The keyboard height is estimated on every layout pass as the display
                        // height minus the bottom of the visible window frame.
                        Rect r = new Rect();
                        rootView.getWindowVisibleDisplayFrame(r);
                        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                        wm.getDefaultDisplay().getMetrics(displayMetrics);
                        int currentKeyboardHeight = displayMetrics.heightPixels - r.bottom;

                        // A drop of more than 50 px since the previous pass means the keyboard
                        // closed, so the popup closes too. Going from 820 to 0 dismisses it; going
                        // from 820 to 790 does not.
                        if (lastKeyboardHeight - currentKeyboardHeight > 50) {
                            emoticonPopup.dismiss();
                        }
                        lastKeyboardHeight = currentKeyboardHeight;

                        // Only heights above 100 px count as an open keyboard. Those are kept for
                        // the popup and saved for initViews. A 1920 px display with a visible
                        // frame ending at 1100 stores 820.
                        if (currentKeyboardHeight > 100) {
                            keyboardHeight = currentKeyboardHeight;
                            ViewHelper.putIntPreference(activity,
                                    "pref_keyboard_height", keyboardHeight);
                        }
                    }
                });
    }

    @Override
    public void onEmoticonSelected(String emoticonHtml, String emoticon, int emoticonType) {
        // The emoticon span is sized to the field's text size and inserted at the selection start
        // without replacing any selected text. The text watcher then applies the length limit and
        // updates the button state.
        Spanned span = HtmlEmoticonParser.toEmoticonSpanned(activity.getApplicationContext(),
                emoticon, statusEditText.getTextSize());
        int cursorPosition = statusEditText.getSelectionStart();
        statusEditText.getText().insert(cursorPosition, span);
    }

    @Override
    public void onEmoticonPreview(StickerItem sticker) {
    }

    @Override
    public void onAttach(Activity activity) {
        // Any host other than SettingActivity, or an application that is not
        // ApplicationController, fails here with ClassCastException. Everything onCreateView
        // needs, including defaultKeyboardHeight, is set before it runs.
        super.onAttach(activity);
        this.activity = (SettingActivity) activity;
        resources = this.activity.getResources();
        application = (ApplicationController) this.activity.getApplicationContext();
        profileManager = application.getAccountManager();
        defaultKeyboardHeight = (int) resources.getDimension(R.dimen.keyboard_height);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_edit_status, container, false);
        initViews(rootView, inflater, container);
        loadCurrentStatus();
        setupViews();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // With a pending successful update, finishes it the way onSuccess would have. Otherwise it
        // clears stateSaved and opens the keyboard. super.onResume runs last.
        statusEditText.clearFocus();
        if (stateSaved && updatePending) {
            updatePending = false;
            stateSaved = false;
            activity.showToastWithDuration(resources.getString(R.string.update_info_ok), Toast.LENGTH_SHORT);
            ViewHelper.hideSoftKeyboard2(statusEditText, activity);
            activity.onBackPressed();
        } else {
            stateSaved = false;
            ViewHelper.showKeyboard(activity, statusEditText);
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // From here on, an update result is held back until onResume.
        stateSaved = true;
    }

    @Override
    public void onStop() {
        // Closes the popup when the fragment stops, so it does not stay on screen over what
        // follows.
        if (emoticonPopup != null && emoticonPopup.isShowing()) {
            emoticonPopup.dismiss();
        }
        super.onStop();
    }
}
