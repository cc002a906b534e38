/*
 * Collects a user's name, birthday and gender during login, saves them to the current account and
 * sends them to the server. On attach, the host LoginActivity is stored and cast to
 * PersonalInfoListener. onCreateView then binds the views, wires the click handlers, prefills
 * fields from the server copy of the account and installs a custom toolbar. The Continue button
 * checks name and birthday, writes them to the local account through AccountManager and pushes
 * them through UserProfileManager. Avatar and Facebook actions go back to the activity through the
 * listener. The fragment is registered with ListenerManager only between onResume and onPause,
 * when the Handler used by onTextPair exists.
 */
package com.jalrolix.mocha.activation.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrolix.mocha.activity.LoginActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.MenuItem;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.ViewHelper;
import com.jalrolix.mocha.helper.api.UserProfileManager;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.listener.NotifyListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.ui.BirthdayDatePickerDialog;
import com.jalrolix.mocha.ui.CircleImageView;
import com.jalrolix.mocha.ui.EllipsisTextView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Serves as a ClickCallback for the avatar list dialog, whose entries carry ids 112 and 113, and
 * as a NotifyListener for profile data. The host activity must be a LoginActivity that also
 * implements PersonalInfoListener.
 */
public class PersonalInfoFragment extends Fragment implements ClickHandler.ClickCallback, NotifyListener {

    private final String logTag = PersonalInfoFragment.class.getSimpleName();
    private CircleImageView avatarImage;
    private View rootView;
    private Button continueButton;
    private Button facebookButton;
    private Button updateStatusButton;
    private EditText nameEdit;
    private TextView birthdayText;
    private RadioGroup sexGroup;
    private LoginActivity activity;
    private PersonalInfoListener listener;
    private Resources resources;
    private ApplicationController application;
    private AccountManager userManager;
    private Handler handler;
    private int selectionState = 0;
    private EllipsisTextView skipText, toolbarTitle;
    /**
     * Characters the name filter rejects: backslash, double quote, and both braces.
     */
    private String forbiddenChars = "\\\"{}";
    private TextView avatarText, defaultAvatarText;
    private DatePickerDialog datePickerDialog;
    /**
     * Reset each time the picker opens and set by the first onDateSet call, so any further
     * onDateSet from the same dialog is ignored.
     */
    private boolean dateChangeHandled = false;
    /**
     * Refers to this fragment only between onResume and onPause and is null otherwise. This value
     * is handed to the request dialog.
     */
    private ClickHandler.ClickCallback iconClickListener;

    public PersonalInfoFragment() {
        // Required empty public constructor
    }

    /**
     * Puts both strings into the arguments bundle under the keys param1 and param2; nothing in
     * this class reads them back.
     */
    public static PersonalInfoFragment newInstance(String param1, String param2) {
        PersonalInfoFragment fragment = new PersonalInfoFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs the activity field, so it must run after onAttach. It also enables Continue, focuses
     * the name field and shows the Facebook button.
     */
    private void bindViews(View view) {
        avatarImage = (CircleImageView) view.findViewById(R.id.profile_avatar_circle);
        avatarText = (TextView) view.findViewById(R.id.contact_avatar_text);
        defaultAvatarText = (TextView) view.findViewById(R.id.text_avatar_default);
        nameEdit = (EditText) view.findViewById(R.id.edit_name);
        // Filters run in array order: the 200-character cap applies first, then forbidden
        // characters are dropped.
        nameEdit.setFilters(new InputFilter[]{nameLengthFilter, nameCharFilter});
        birthdayText = (TextView) view.findViewById(R.id.edit_date);
        facebookButton = (Button) view.findViewById(R.id.btn_get_info_from_facebook);
        updateStatusButton = (Button) view.findViewById(R.id.btn_update_status);
        continueButton = (Button) view.findViewById(R.id.btn_continue);
        sexGroup = (RadioGroup) view.findViewById(R.id.group_sex);
        ViewHelper.setupHideKeyboardOnTouch(view, activity);
        continueButton.setEnabled(true);
        nameEdit.requestFocus();
        facebookButton.setVisibility(View.VISIBLE);
    }

    /**
     * When offline, shows an error dialog and returns without saving anything. Otherwise it writes
     * the normalized name, the birthday millis as a string, the gender and the formatted birthday
     * to the current account, saves it locally and sends it to the server. listener.onInfoUpdated
     * fires right after sending, before any server reply. With no current account nothing is saved
     * or reported. Any exception is logged and swallowed, so the listener is not called in that
     * case.
     */
    private void updateInfo(String name, long birth) {
        String today = resources.getString(R.string.error);
        if (!NetworkHelper.isNetworkConnected(activity)) {
            String mess = resources.getString(R.string.error_internet_disconnect);
            DialogHelper.getInstance(activity).showInfoDialog(getFragmentManager(), today, mess);
            return;
        }
        try {
            name = ClipboardHelper.getInstance().normalizeName(name);
            ReengAccount account = userManager.getCurrentUser();
            ApplicationController application = (ApplicationController) activity.getApplication();
            if (account != null) {
                // Gender is 1 only when the male radio button is checked; female or no selection
                // (checked id -1) both give 0.
                int sex = sexGroup.getCheckedRadioButtonId() == R.id.radio_sex_male ? 1 : 0;
                account.setName(name);
                AppLogger.info(logTag, "update name" + name);
                account.setBirthday(String.valueOf(birth));
                account.setGender(sex);
                account.setBirthdayStr(TimeHelper.formatBirthday(birth));
                userManager.saveUser(account);
                updateUserInfo(application, account);
                listener.onInfoUpdated();
            }
        } catch (Exception e) {
            AppLogger.error(logTag, "sendInfoToServer", e);
        }
    }

    /**
     * Views must already be bound, because every step attaches listeners to fields set by
     * bindViews.
     */
    private void setupViews() {
        setupContinueButton();
        setupNameInput();
        setupAvatarClick();
        bindBirthdayPicker();
        setupButtons();
    }

    private void bindBirthdayPicker() {
        birthdayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps repeated taps from opening a second picker over one that is still showing.
                if (datePickerDialog != null && datePickerDialog.isShowing()) return;
                showDatePicker();
            }
        });
    }

    /**
     * Shown when a picked date fails the age check in dateSetListener. Its callback does nothing,
     * so closing the note only dismisses it.
     */
    private void showTooYoungNote() {
        ClickHandler.ClickCallback callback = new ClickHandler.ClickCallback() {
            @Override
            public void onItemClick2(View view, Object entry, int menuId) {

            }
        };
        String title = resources.getString(R.string.note_title);
        String cancel = resources.getString(R.string.close);
        String message = resources.getString(R.string.msg_note_banana);
        DialogHelper.getInstance(application).showNoteDialog(
                getFragmentManager(), title, message, cancel, null, callback, null, -1);
    }

    /**
     * The initial date comes from the birthday field when it is non-blank, otherwise from the
     * default. Selectable dates run from 100 years before now up to 1 January of the year twelve
     * years back. For example, in year Y the latest allowed date is 1 January of Y-12.
     */
    private void showDatePicker() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(birthdayText.getText().toString().trim().length() > 0 ? TimeHelper.parseBirthday(birthdayText.getText().toString().trim()) : 631152000000L);  // 1/1/1990

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        Calendar minDate = Calendar.getInstance();

        minDate.add(Calendar.YEAR, -100);

        Calendar maxDate = Calendar.getInstance();
        maxDate.add(Calendar.YEAR, -12);
        maxDate.set(Calendar.MONTH, Calendar.JANUARY);
        maxDate.set(Calendar.DATE, 1);

        // API 11 and later set the limits on the platform DatePicker. Older versions pass both
        // calendars to BirthdayDatePickerDialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            datePickerDialog = new DatePickerDialog(activity, dateSetListener, year, month, day);
            DatePicker dp = datePickerDialog.getDatePicker();
            dp.setMinDate(minDate.getTimeInMillis());
            dp.setMaxDate(maxDate.getTimeInMillis());
        } else {
            datePickerDialog = new BirthdayDatePickerDialog(activity, dateSetListener, year, month, day,
                    minDate, maxDate);
        }
        // Cleared before showing so the new dialog's first onDateSet is handled.
        dateChangeHandled = false;
        datePickerDialog.show();
    }

    /**
     * Builds a two-entry list with capture first and gallery second. Their ids, 112 and 113, are
     * routed in onItemClick2.
     */
    private void showAvatarPicker() {
        ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
        MenuItem selectImage = new MenuItem(activity, resources.getString(R.string.select_from_gallery), -1, null, 112);
        MenuItem captureImage = new MenuItem(activity, resources.getString(R.string.capture_image), -1, null, 113);
        String avatarLink = userManager.getCurrentUser().getLastChangeAvatar();
        if (avatarLink != null && (avatarLink.length() > 0)) {
        }

        menuItems.add(captureImage);
        menuItems.add(selectImage);
        DialogHelper.getInstance(activity).showListDialog(getFragmentManager(), null, menuItems, this);
    }

    /**
     * Takes the toolbar view, replaces its content with ab_personal_info, then looks up views in
     * that toolbar. The skip label is hidden and the back button removed, and the title is
     * indented by the margin_more_content_15 dimension.
     */
    private void setupToolbar() {
        LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View actionBarView = activity.getToolbar();
        activity.setCustomViewToolBar(inflater.inflate(R.layout.ab_personal_info, null));
        actionBarView.setVisibility(View.VISIBLE);
        skipText = (EllipsisTextView) actionBarView.findViewById(R.id.ab_skip);
        skipText.setVisibility(View.INVISIBLE);
        skipText.setText(resources.getString(R.string.update));
        ImageView imgBack = (ImageView) actionBarView.findViewById(R.id.ab_back_btn);
        imgBack.setVisibility(View.GONE);
        toolbarTitle = (EllipsisTextView) actionBarView.findViewById(R.id.ab_title);
        int margin = (int) application.getResources().getDimension(R.dimen.margin_more_content_15);
        toolbarTitle.setPadding(margin, 0, 0, 0);
    }

    /**
     * Name is trimmed and birthday is parsed from the displayed text; a parse result of -1 counts
     * as missing or invalid. When both fail, the name message wins because name is checked first.
     */
    public void setupContinueButton() {
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEdit.getText().toString().trim();
                long birth = TimeHelper.parseBirthday(birthdayText.getText().toString());
                if (!TextUtils.isEmpty(name) && birth != -1) {
                    updateInfo(name, birth);
                } else {
                    int message = R.string.msg_validate_birthday;
                    if (TextUtils.isEmpty(name)) {
                        message = R.string.msg_validate_name;
                        activity.showToastWithDuration(resources.getString(message), Toast.LENGTH_LONG);
                    } else {
                        activity.showToastWithDuration(resources.getString(message), Toast.LENGTH_LONG);
                    }
                }
            }
        });
    }

    /**
     * position carries the menu id from showAvatarPicker: 112 asks the activity to pick a gallery
     * photo, 113 to take one. Any other value is only logged.
     */
    @Override
    public void onItemClick2(View v, Object item, int position) {
        AppLogger.warn(logTag, "onIconClickListener: " + position);
        switch (position) {
            case 112:
                listener.pickAvatarPhoto();
                break;
            case 113:
                listener.takeAvatarPhoto();
                break;
        }
    }

    /**
     * Sends the account using the fragment's own application field. The outcome is reported only
     * by a toast; local data is not touched here.
     */
    public void updateUserInfo(ApplicationController application, ReengAccount account) {
        UserProfileManager.UserInfoCallback callback = new UserProfileManager.UserInfoCallback() {
            @Override
            public void onError(int errorCode) {
                AppLogger.warn(logTag, "onError: " + errorCode);
                activity.showToast(R.string.update_infor_fail);
            }

            @Override
            public void onSuccess(ReengAccount account) {
                activity.showToast(R.string.update_info_ok);
            }
        };
        UserProfileManager.getInstance(this.application).setUserInfo(account, callback);
    }

    /**
     * Shows a progress dialog, fetches the server copy of the account and dismisses the dialog on
     * either outcome.
     */
    public void fillUserInfoFromAccount(ReengAccount account) {
        activity.showProgressDialogByRes("", R.string.processing);
        UserProfileManager.UserInfoCallback callback = new UserProfileManager.UserInfoCallback() {
            @Override
            public void onError(int errorCode) {
                activity.dismissProgressDialog();
            }

            @Override
            public void onSuccess(ReengAccount account) {
                activity.dismissProgressDialog();
                // The avatar is drawn only when the stored last-change-avatar value is non-empty.
                if (userManager.getCurrentUser().getLastChangeAvatar() != null &&
                        userManager.getCurrentUser().getLastChangeAvatar().equals("") == false) {
                    application.getAvatarManager().displayAvatar(avatarImage, avatarText, defaultAvatarText, account);
                }
                // A missing birthday string clears the field instead of leaving old text.
                String birthday = "";
                if (!TextUtils.isEmpty(account.getBirthdayStr())) {
                    birthday = TimeHelper.toDisplayDate(account.getBirthdayStr());
                }

                birthdayText.setText(birthday);
                int sex = account.getGender();
                // Gender 1 checks male; any other value checks female.
                sexGroup.check(sex == 1 ? R.id.radio_sex_male : R.id.radio_sex_female);

                String name = account.getName();
                // Fills the name only when the field is empty, so text the user already typed is
                // kept.
                if (name != null && nameEdit.getText().toString().length() <= 0) {
                    nameEdit.setText(account.getName());
                    nameEdit.setSelection(nameEdit.getText().toString().length());
                }
            }
        };
        UserProfileManager.getInstance(application).getUserInfo(account, callback);
    }

    @Override
    public void onText(String gmail) {
    }

    @Override
    public void onTextPair(final String name, final String birthday, final int genner) {
        // Posting through the handler makes the view updates run on the thread that created it in
        // onResume.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // An empty birthday leaves the current field text in place.
                if (birthday != null && !birthday.isEmpty())
                    birthdayText.setText(birthday);
                // Here 0 means female and any other value male, the reverse test of
                // fillUserInfoFromAccount's check of 1.
                sexGroup.check(genner == 0 ? R.id.radio_sex_female : R.id.radio_sex_male);
                if (name != null) {
                    // The name is parsed as HTML, so character entities in it become plain
                    // characters.
                    nameEdit.setText(Html.fromHtml(name));
                    nameEdit.setSelection(nameEdit.getText().toString().length());
                }
            }
        });
    }

    public void setupAvatarClick() {
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarPicker();
            }
        });
    }

    @Override
    public void onTextB(String avatarPath) {
        AppLogger.warn(logTag, "onCoverChange avatarPath=" + avatarPath);
    }

    public void setupNameInput() {
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Returning false lets the EditText still handle the touch itself, for example cursor
        // placement, after focus is cleared and the keyboard is shown.
        nameEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                nameEdit.clearFocus();
                ViewHelper.showKeyboard(activity, nameEdit);
                return false;
            }
        });
    }

    /**
     * Shows the image at avatarPath for the current account; does nothing when there is no current
     * account.
     */
    public void loadAvatar(String avatarPath) {
        ReengAccount account = userManager.getCurrentUser();
        if (account != null) {
            application.getAvatarManager().displayAvatar(avatarImage, avatarText, defaultAvatarText, account, avatarPath);
        }
    }

    public void setupButtons() {
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.getFacebookUserInfo();
                }
            }
        });

        updateStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes iconClickListener, which is this fragment while resumed.
                DialogHelper.getInstance(activity).showRequestDialog(getFragmentManager(), "", 200, activity, iconClickListener);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Drops any checked-change listener on the gender group once a result arrives.
        sexGroup.setOnCheckedChangeListener(null);
    }

    /**
     * Fields are filled before super.onAttach. A host that is not a LoginActivity fails at the
     * first cast. A LoginActivity lacking PersonalInfoListener gets the rethrown
     * ClassCastException with its explanatory message.
     */
    @Override
    public void onAttach(Activity activity) {
        this.activity = (LoginActivity) activity;
        resources = activity.getResources();
        this.activity.setTitle(resources.getString(R.string.enter_code).toUpperCase());
        application = (ApplicationController) this.activity.getApplicationContext();
        userManager = application.getAccountManager();
        super.onAttach(activity);
        try {
            listener = (PersonalInfoListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentPersonalInfoListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_personal_info, container, false);
        bindViews(rootView);
        setupViews();
        loadUserInfo();
        setupToolbar();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Releases the avatar bitmap before the view hierarchy is torn down.
        avatarImage.setImageBitmap(null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        // Unregistering first and then nulling handler and iconClickListener undoes onResume in
        // reverse order.
        ListenerManager.getInstance().removeAvatarListener(this);
        handler = null;
        iconClickListener = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        // A fresh Handler is created on each resume, before registering, so onTextPair has one to
        // post to.
        handler = new Handler();
        iconClickListener = this;
        ListenerManager.getInstance().addAvatarListener(this);
        super.onResume();
    }

    /**
     * Skips the server fetch entirely when no account is logged in.
     */
    private void loadUserInfo() {
        ReengAccount currentAccount = userManager.getCurrentUser();
        if (currentAccount != null) {
            fillUserInfoFromAccount(currentAccount);
        }
    }

    /**
     * The whole inserted text is tested with contains against forbiddenChars. A single forbidden
     * character, for example typing "{", is replaced by nothing and triggers the toast. Pasted
     * text such as "x{" is not a substring of forbiddenChars, so it passes unchanged. Returning
     * null keeps the input as typed.
     */
    private InputFilter nameCharFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (source != null && forbiddenChars.contains("" + source)) {
                if (source.toString().equals("{") || source.toString().equals("}") || source.toString().equals("\"") || source.toString().equals("\\"))
                    activity.showToast(R.string.name_filter);
                return "";
            }
            return null;
        }
    };

    /**
     * Caps the name at 200 characters.
     */
    private InputFilter nameLengthFilter = new InputFilter.LengthFilter(200);

    /**
     * Dismisses the dialog first, then acts only on the first call per dialog. The calendar takes
     * the picked year, month and day but keeps the current time of day, and its millis go to
     * getYearsSince.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
            AppLogger.warn(logTag, "onDateSet");
            datePickerDialog.dismiss();
            if (dateChangeHandled) return;
            dateChangeHandled = true;
            Calendar c = Calendar.getInstance();
            c.set(year, monthOfYear, dayOfMonth);
            long days = TimeHelper.getYearsSince(c.getTimeInMillis());
            // The date is written to the field only when getYearsSince returns 90 or less. Larger
            // values show the note and leave the field unchanged.
            if (days > 90) {
                showTooYoungNote();
            } else {
                // The picker's month is zero-based, hence the +1. For example, 5 March 2000
                // arrives as monthOfYear 2 and is written as 5/3/2000. This text is what the
                // Continue button and the picker later give to parseBirthday.
                birthdayText.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
            }
        }
    };

    /**
     * The host activity implements this. onInfoUpdated follows a save-and-send, the two photo
     * methods come from the avatar list dialog, and getFacebookUserInfo from the Facebook button.
     */
    public interface PersonalInfoListener {
        void onInfoUpdated();

        void takeAvatarPhoto();

        void pickAvatarPhoto();

        void getFacebookUserInfo();
    }

}
