/*
 * Lets the user edit the current account's name, gender, birthday and avatar, then sends the
 * edited account to the server. onAttach caches the host activity, application, account manager
 * and resources, and onCreateView needs them to bind views, wire listeners and fill the fields
 * from the current account. The continue button checks the name and the birthday text, then
 * saveInfo writes them into the account and updateProfile sends it. After a successful save, the
 * host is notified or the screen is closed, or this waits for onResume if the state was already
 * saved. Between onResume and onStop the fragment is registered with ListenerManager and owns a
 * Handler, which incoming notifications use to update the fields.
 */
package com.jalrolix.mocha.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalrolix.mocha.activity.ProfileActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.MenuItem;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.listener.ClickHandler.ClickCallback;
import com.jalrolix.mocha.listener.CountListener;
import com.jalrolix.mocha.listener.NotifyListener;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.ViewHelper;
import com.jalrolix.mocha.helper.api.UserProfileManager;
import com.jalrolix.mocha.ui.BirthdayDatePickerDialog;
import com.jalrolix.mocha.ui.CircleImageView;
import com.jalrolix.mocha.ui.EllipsisTextView;
import com.jalrolix.mocha.log.AppLogger;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Acts as its own date-set listener for the birthday picker, as the menu callback for the avatar
 * options and status dialogs, and as the NotifyListener registered with ListenerManager.
 */
public class PersonalInfoFragment extends Fragment
        implements DatePickerDialog.OnDateSetListener, ClickCallback, NotifyListener {
    private static final String TAG = "e";
    private View rootView;
    private View actionBarLayout;
    private EllipsisTextView titleText, skipText;
    private ImageView backButton;
    private FrameLayout avatarFrame;
    private CircleImageView avatarView;
    private TextView contactAvatarText;
    private TextView defaultAvatarText;
    private EditText nameEdit;
    private TextView birthdayText;
    private RadioGroup sexGroup;
    private Button continueButton;
    private Button facebookButton;
    private Button statusButton;
    private AccountManager userInfoManager;
    private ApplicationController app;
    private Resources resources;
    private ProfileActivity activity;
    private Handler handler;
    /**
     * Set by onSaveInstanceState and cleared in onResume; while set, a successful save only marks
     * pendingUpdate instead of navigating, because changing screens after the state is saved can
     * throw IllegalStateException in the support library.
     */
    private boolean stateSaved = false;
    private boolean pendingUpdate = false;
    private CountListener settingsListener;
    private DatePickerDialog datePickerDialog;
    /**
     * Makes onDateSet act at most once per showing of the picker; showDatePicker resets it before
     * each show.
     */
    private boolean dateSetHandled = false;
    /**
     * Points to this fragment only between onResume and onPause, so the status dialog opened while
     * paused gets a null callback.
     */
    private ClickCallback iconCallback;
    private String invalidChars = "\\\"{}";
    private InputFilter nameFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                                   int dend) {
            // Checks the whole inserted chunk as a substring of invalidChars. A typed { is dropped
            // with a toast, and a pasted "{ is also a substring, so it is dropped without a toast,
            // while a{ passes. A deletion has an empty source, which is always contained, and
            // returning "" still leaves the deletion as it was.
            if (source != null && invalidChars.contains("" + source)) {
                if (source.toString().equals("{") || source.toString().equals("}") || source.toString().equals("\"")
                        || source.toString().equals("\\")) {
                    activity.showToast(R.string.name_filter);
                }
                return "";
            }
            return null;
        }
    };
    /**
     * Caps the name at 200 characters and is applied before nameFilter (see initViews).
     */
    private InputFilter lengthFilter = new InputFilter.LengthFilter(200);

    /**
     * Attaches an empty arguments bundle; the fragment reads nothing from it.
     */
    public static PersonalInfoFragment newInstance() {
        PersonalInfoFragment picf = new PersonalInfoFragment();
        Bundle args = new Bundle();
        picf.setArguments(args);
        return picf;
    }

    /**
     * Requires resources and activity to be set already, which onAttach does before onCreateView
     * calls this. The skip control in the action bar is hidden and disabled, so the continue
     * button is the only way to save.
     */
    private void initViews(View v, LayoutInflater inflater) {
        actionBarLayout = (View) v.findViewById(R.id.layout_fake_actionbar_info);
        actionBarLayout.setVisibility(View.VISIBLE);
        titleText = (EllipsisTextView) actionBarLayout.findViewById(R.id.ab_title);
        backButton = (ImageView) actionBarLayout.findViewById(R.id.ab_back_btn);
        skipText = (EllipsisTextView) actionBarLayout.findViewById(R.id.ab_skip);
        skipText.setVisibility(View.INVISIBLE);

        avatarFrame = (FrameLayout) v.findViewById(R.id.profile_avatar_frame);
        avatarView = (CircleImageView) v.findViewById(R.id.profile_avatar_circle);
        contactAvatarText = (TextView) v.findViewById(R.id.contact_avatar_text);
        defaultAvatarText = (TextView) v.findViewById(R.id.text_avatar_default);

        nameEdit = (EditText) v.findViewById(R.id.edit_name);
        birthdayText = (TextView) v.findViewById(R.id.edit_date);
        sexGroup = (RadioGroup) v.findViewById(R.id.group_sex);

        facebookButton = (Button) v.findViewById(R.id.btn_get_info_from_facebook);
        statusButton = (Button) v.findViewById(R.id.btn_update_status);
        continueButton = (Button) v.findViewById(R.id.btn_continue);

        skipText.setEnabled(false);
        skipText.setText(resources.getString(R.string.update));
        titleText.setText(resources.getString(R.string.setting_pro_update));
        continueButton.setEnabled(true);
        nameEdit.setFilters(new InputFilter[]{lengthFilter, nameFilter});
        ViewHelper.setupHideKeyboardOnTouch(v, activity);

        facebookButton.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the edited account and handles the reply. Either way the progress dialog opened by
     * saveInfo is dismissed and a toast is shown, and on success the avatar is redrawn when the
     * returned account has a last avatar change.
     */
    private void updateProfile(final ReengAccount reengAccount) {
        UserProfileManager.UserInfoCallback callback = new UserProfileManager.UserInfoCallback() {
            @Override
            public void onError(int errorCode) {
                AppLogger.warn(TAG, "onError: " + errorCode);
                activity.dismissProgressDialog();
                activity.showToast(R.string.update_infor_fail);
            }

            @Override
            public void onSuccess(ReengAccount reengAccount) {
                activity.dismissProgressDialog();
                activity.showToast(R.string.update_info_ok);
                //update avatar
                if (!TextUtils.isEmpty(reengAccount.getLastChangeAvatar())) {
                    app.getAvatarManager().displayAvatar(
                            avatarView, contactAvatarText,
                            defaultAvatarText, reengAccount, null);
                }
                // Precedence after a success: a saved state defers everything to onResume, then a
                // host listener is told onEnabled(true), and otherwise the screen is closed only
                // while the fragment is still added.
                if (stateSaved) {
                    pendingUpdate = true;
                } else if (settingsListener != null) {
                    settingsListener.onEnabled(true);
                } else if (isAdded()) {
                    // With no host listener, a successful save leaves the screen; once detached,
                    // the screen is gone and the host is left alone.
                    activity.onBackPressed();
                }
            }
        };
        UserProfileManager.getInstance(app).setUserInfo(reengAccount, callback);
    }

    /**
     * The name is first passed through ClipboardHelper.convertText. When offline, only an error
     * dialog is shown and nothing is sent. Otherwise the new values are written into the object
     * returned by getCurrentUser before the request, so they are already set on it even if the
     * server call fails.
     */
    private void saveInfo(String name, long birthday) {
        String changeName = ClipboardHelper.getInstance().convertText(name);
        String title = resources.getString(R.string.error);
        if (!NetworkHelper.isConnectInternet(activity)) {
            String msgErrorNetwork = resources.getString(R.string.error_internet_disconnect);
            DialogHelper.getInstance((Context) activity).showErrorDialog(getFragmentManager(), title, msgErrorNetwork);
        } else {
            activity.showProgressDialogByRes("", R.string.processing);
            final ReengAccount reengAccount = userInfoManager.getCurrentUser();
            if (reengAccount != null) {
                // Gender becomes 1 only when the male radio is checked; a female check or no check
                // at all gives 0.
                boolean isMale = sexGroup.getCheckedRadioButtonId() == R.id.radio_sex_male;
                int gender = isMale ? 1 : 0;
                reengAccount.setName(changeName);
                reengAccount.setGender(gender);
                // The birthday is stored both as the raw millisecond value in text form and as the
                // string built by toBirthdayString.
                reengAccount.setBirthday(String.valueOf(birthday));
                reengAccount.setBirthdayStr(TimeHelper.toBirthdayString(birthday));
                updateProfile(reengAccount);
            } else {
                // Without a current account nothing is sent, so the progress dialog opened above
                // must be closed here or it would stay up.
                activity.dismissProgressDialog();
            }
        }
    }

    /**
     * Each handler dereferences views bound in initViews, so this must run after it.
     */
    private void setupListeners() {
        setupBackButton();
        setupContinueClick();
        setupAvatarClick();
        setupNameInput();
        setupBirthdayClick();
        setupFacebookButtons();
        setupSexListener();
    }

    private void setupBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    /**
     * Shown instead of accepting a birthday more than 90 years back; its callback does nothing, so
     * the dialog only closes and the birthday text stays as it was.
     */
    private void showNoteDialog() {
        ClickCallback callback = new ClickCallback() {
            @Override
            public void onItemClick2(View v, Object data, int adapterPosition) {

            }
        };
        String title = resources.getString(R.string.note_title);
        String closeText = resources.getString(R.string.close);
        String note = resources.getString(R.string.msg_note_banana);
        DialogHelper.getInstance(app).showMessageDialog(getFragmentManager(), title, note, closeText, null,
                callback, null, -1);
    }

    /**
     * A non-empty name is shown with the caret at its end. Gender 1 checks male and any other
     * value checks female.
     */
    private void fillProfile() {
        ReengAccount reengAccount = userInfoManager.getCurrentUser();
        if (reengAccount != null) {
            String nameAccount = reengAccount.getName();
            int gender = reengAccount.getGender();
            if (nameAccount != null && nameAccount.length() > 0) {
                nameEdit.setText(nameAccount);
                nameEdit.setSelection(nameEdit.getText().toString().length());
            } else {
                nameEdit.setText("");
            }
            sexGroup.check(gender == 1 ? R.id.radio_sex_male : R.id.radio_sex_female);
            // The stored birthday string is preferred. If it is empty and the millisecond value is
            // not -1, the text is built from the milliseconds and the string is written back into
            // the account for later use.
            if (!TextUtils.isEmpty(reengAccount.getBirthdayStr())) {
                birthdayText.setText(TimeHelper.formatBirthdayText(reengAccount.getBirthdayStr()));
            } else if (reengAccount.getBirthdayMillis() != -1) {
                birthdayText.setText(TimeHelper.formatBirthdayMillis(reengAccount.getBirthdayMillis()));
                reengAccount.setBirthdayStr(TimeHelper.toBirthdayString(reengAccount.getBirthdayMillis()));
            }
            // The avatar is drawn only when a last avatar change is recorded; otherwise the
            // layout's default views stay as they are.
            if (reengAccount.getLastChangeAvatar() != null
                    && !reengAccount.getLastChangeAvatar().equals("")) {
                app.getAvatarManager().displayAvatar(
                        avatarView, contactAvatarText,
                        defaultAvatarText, reengAccount, null);
            }
        }
    }

    private void setupBirthdayClick() {
        birthdayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while a picker is already on screen, so repeated taps don't stack
                // dialogs.
                if (datePickerDialog != null && datePickerDialog.isShowing()) {
                    return;
                }
                showDatePicker();
            }
        });
    }

    /**
     * The picker starts at the date parsed from the current text. If parsing gives -1, the
     * calendar is set to one millisecond before the epoch. The allowed range runs from today minus
     * 100 years to 31 December of the year 12 years before the current one.
     */
    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        long birthday = TimeHelper.parseBirthday(birthdayText.getText().toString());
        calendar.setTimeInMillis(birthday);
        DatePickerDialog.OnDateSetListener datePickerListener;
        int selectedYear = calendar.get(Calendar.YEAR);
        int selectedMonth = calendar.get(Calendar.MONTH);
        int selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
        Calendar calendarMin = Calendar.getInstance();
        calendarMin.add(Calendar.YEAR, -100);
        Calendar calendarMax = Calendar.getInstance();
        calendarMax.add(Calendar.YEAR, -12);
        calendarMax.set(Calendar.MONTH, 11);
        calendarMax.set(Calendar.DAY_OF_MONTH, 31);
        // From API 11 the platform DatePicker enforces the min and max dates itself; older
        // versions get them through BirthdayDatePickerDialog's constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            datePickerListener = this;
            datePickerDialog = new DatePickerDialog(activity, datePickerListener,
                    selectedYear, selectedMonth, selectedDay);
            DatePicker datePicker = datePickerDialog.getDatePicker();
            datePicker.setMinDate(calendarMin.getTimeInMillis());
            datePicker.setMaxDate(calendarMax.getTimeInMillis());
        } else {
            datePickerListener = this;
            datePickerDialog = new BirthdayDatePickerDialog(activity, datePickerListener,
                    selectedYear, selectedMonth, selectedDay, calendarMin,
                    calendarMax);
        }
        dateSetHandled = false;
        datePickerDialog.show();
    }

    private void setupSexListener() {
        sexGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                ReengAccount reengAccount = userInfoManager.getCurrentUser();
                if (reengAccount != null && reengAccount.getLastChangeAvatar() == null) {
                }
            }
        });
    }

    /**
     * Lists capture before gallery and passes this fragment as the callback. onItemClick2 then
     * switches on the value it receives as adapterPosition, using the same two codes.
     */
    private void showAvatarOptions() {
        ArrayList<MenuItem> listItems = new ArrayList<>();
        // 112: pick from gallery, 113: take a photo
        MenuItem menuTakeFromGallery = new MenuItem(activity, resources.getString(R.string.select_from_gallery), -1, null, 112);
        MenuItem menuCapture = new MenuItem(activity, resources.getString(R.string.capture_image), -1, null, 113);
        listItems.add(menuCapture);
        listItems.add(menuTakeFromGallery);
        DialogHelper.getInstance((Context) activity).showMenuDialog(getFragmentManager(), null, listItems, this);
    }

    @Override
    public void onItemClick2(View v, Object data, int adapterPosition) {
        AppLogger.warn(TAG, "onIconClickListener: " + adapterPosition);
        // 112 calls the host's onDeselect(0) and 113 calls captureImage(0); any other value,
        // including results from the status dialog that also reaches this method through
        // iconCallback, is ignored.
        switch (adapterPosition) {
            case 112:
                settingsListener.onDeselect(0);
                break;
            case 113:
                settingsListener.captureImage(0);
                break;
            default:
                break;
        }
    }

    @Override
    public void onText(String chat) {

    }

    /**
     * Posts to handler, which onResume creates on the main thread, so the views are changed on the
     * thread that owns them. The name is parsed as HTML and the caret is moved to its end. An
     * empty name or birthday leaves that field unchanged. Gender 0 checks female and any other
     * value checks male.
     */
    @Override
    public void onTextPair(final String name, final String birthday, final int gender) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (name != null && !name.isEmpty()) {
                    nameEdit.setText(Html.fromHtml(name));
                    nameEdit.setSelection(nameEdit.getText().toString().length());
                }
                if (birthday != null && !birthday.isEmpty()) {
                    birthdayText.setText(birthday);
                }
                if (gender == 0) {
                    sexGroup.check(R.id.radio_sex_female);
                } else {
                    sexGroup.check(R.id.radio_sex_male);
                }
                AppLogger.warn(TAG, "onRequestFacebookChange name: " + name +
                        " birthday: " + birthday + " gender: " + gender);
            }
        });
    }

    /**
     * The name is trimmed first, so "  " counts as empty. An empty name takes priority: with both
     * an empty name and an unparseable birthday (-1), only the name message is shown. The toast
     * duration flag is 1.
     */
    public void setupContinueClick() {
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEdit.getText().toString().trim();
                long birthday = TimeHelper.parseBirthday(birthdayText.getText().toString());
                AppLogger.warn(TAG, "birthday: " + birthday);
                if (TextUtils.isEmpty(name) || birthday == -1) {
                    int msgStt = R.string.msg_validate_name;
                    int showLong = 1;
                    if (TextUtils.isEmpty(name)) {
                        msgStt = R.string.msg_validate_name;
                    } else {
                        msgStt = R.string.msg_validate_birthday;
                    }
                    activity.showToastWithDuration(resources.getString(msgStt), showLong);
                } else {
                    saveInfo(name, birthday);
                }
            }

        });
    }

    @Override
    public void onTextB(String coverString) {
        AppLogger.warn(TAG, "onCoverChange=" + coverString);
    }

    public void setupAvatarClick() {
        avatarFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarOptions();
            }
        });
    }

    /**
     * Redraws the current account's avatar using the given path; nothing happens when there is no
     * current account.
     */
    public void updateAvatar(String path) {
        ReengAccount reengAccount = userInfoManager.getCurrentUser();
        if (reengAccount != null) {
            app.getAvatarManager().displayAvatar(avatarView,
                    contactAvatarText, defaultAvatarText, reengAccount, path);
        }
    }

    public void setupNameInput() {
        nameEdit.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // Clears focus and opens the keyboard on every touch. Returning false lets the EditText
        // still handle the touch itself, for example placing the cursor.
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
     * The first button only asks the host to run openRegisterVip and does nothing once detached.
     * The status button opens an input dialog limited to 200 characters with iconCallback, which
     * is null while paused.
     */
    public void setupFacebookButtons() {
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settingsListener != null) {
                    settingsListener.openRegisterVip();
                }
            }
        });

        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.getInstance((Context) activity).showStatusInputDialog(getFragmentManager(), "", 200, activity, iconCallback);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a ProfileActivity and also a CountListener. A host that is not a
        // ProfileActivity fails this cast before the CountListener check below, and that check
        // rethrows with a clearer message.
        this.activity = (ProfileActivity) activity;
        this.app = (ApplicationController) this.activity.getApplicationContext();
        this.userInfoManager = app.getAccountManager();
        resources = this.activity.getResources();
        try {
            settingsListener = (CountListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentSettingListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Binds views, wires listeners and then fills the fields. Because fillProfile runs after
     * setupListeners, its check on sexGroup already triggers the change listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_personal_info,
                container, false);
        initViews(rootView, inflater);
        setupListeners();
        fillProfile();
        return rootView;
    }

    /**
     * The dialog is dismissed every time, but the date is handled only once per showing. A date
     * more than 90 years back opens the note dialog and leaves the text unchanged. Otherwise the
     * text becomes day/month/year with no zero padding and a one-based month, for example day 5
     * and monthOfYear 2 of 1990 give "5/3/1990".
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
                          int dayOfMonth) {
        AppLogger.warn(TAG, "onDateSet");
        datePickerDialog.dismiss();
        if (!dateSetHandled) {
            dateSetHandled = true;
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, monthOfYear, dayOfMonth);
            int year18age = TimeHelper.getYearsSince(calendar.getTimeInMillis());
            if (year18age > 90) {
                showNoteDialog();
            } else {
                String date = new StringBuilder().append(dayOfMonth).append('/')
                        .append(monthOfYear + 1).append('/').append(year).toString();
                birthdayText.setText(date);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Drops the bitmap from the avatar view when the view hierarchy is torn down, so the view
        // no longer holds the image.
        avatarView.setImageBitmap(null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, a save's success leaves the host's screens alone.
        settingsListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears iconCallback so status dialog results are not delivered while paused; onResume
        // sets it again.
        iconCallback = null;
    }

    /**
     * Creates the handler and registers for notifications, which onStop undoes. A save that
     * succeeded after the state was saved is finished here: the host is told onEnabled(true), or
     * without a listener the screen is closed. Both flags are then cleared.
     */
    @Override
    public void onResume() {
        handler = new Handler();
        iconCallback = this;
        ListenerManager.getInstance().addAvatarListener(this);
        if (stateSaved && pendingUpdate) {
            if (settingsListener != null) {
                settingsListener.onEnabled(true);
            } else {
                activity.onBackPressed();
            }
        }
        pendingUpdate = false;
        stateSaved = false;
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    @Override
    public void onStop() {
        // Matches onResume: the handler is dropped and the fragment is removed from
        // ListenerManager so it gets no notifications while stopped.
        handler = null;
        ListenerManager.getInstance().removeAvatarListener(this);
        super.onStop();
    }

}
