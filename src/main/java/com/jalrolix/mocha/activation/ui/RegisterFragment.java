/*
 * Collects a phone number and a country for sign-up and asks the server to send an authentication
 * code to that number. onAttach stores the host activity, application and listener before
 * onCreateView builds the screen. Each input path (the continue button and the keyboard's done
 * action) goes through submitRegistration, which checks the terms checkbox and the number before
 * requestAuthCode posts the request. phoneNumber, countryCode and numberJid are shared by these
 * steps, saved in onSaveInstanceState and read back in readArguments.
 */
package com.jalrolix.mocha.activation.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.jalrolix.mocha.adapter.SpinnerAdapter;
import com.jalrolix.mocha.activity.LoginActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.LanguageItem;
import com.jalrolix.mocha.helper.AppConstants.ServiceCommand;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.JsonHelper;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.PhoneNumberHelper;
import com.jalrolix.mocha.helper.ViewHelper;
import com.jalrolix.mocha.helper.VolleyRequestManager;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.ui.EllipsisTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RegisterFragment extends Fragment implements ClickHandler.ClickCallback {
    /**
     * Tag passed to every AppLogger call and also used as the Volley request tag in
     * requestAuthCode.
     */
    private static final String TAG = "d";
    private Resources r;
    private LoginActivity activity;
    private ApplicationController app;
    private DisplayMetrics displayMetrics;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String phoneNumber;
    /**
     * Default region used to parse the number until arguments, saved state or the spinner replace
     * it.
     */
    private String countryCode = "VN";
    /**
     * Number identifier built from the E.164 form of a valid number in submitRegistration; it is
     * sent as "username" and passed to the listener.
     */
    private String numberJid;
    private OnRegisterListener listener;

    private EditText phoneEditText;
    private Button continueButton;
    private TextView agreeTermText;
    private CheckBox agreeCheckBox;
    private ImageView backButton;
    private EllipsisTextView titleView;
    private View domainLayout;

    private ArrayList<LanguageItem> countries;
    private SpinnerAdapter countryAdapter;
    private Spinner countryCodeSpinner;
    /**
     * Set in onSaveInstanceState and cleared in onResume, so it is true only between a state save
     * and the next resume.
     */
    private boolean stateSaved = false;
    private SharedPreferences prefs;
    private ClickHandler.ClickCallback resumedListener;

    private boolean authCodeReceived = false;
    /**
     * Raw body of the last successful response, kept only so that onResume can log it.
     */
    private String serverResponse = "";

    public RegisterFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment RegisterFragment.
     */
    public static RegisterFragment newInstance(String param1, String param2) {
        // The two strings become the initial phone number (param1) and region code (param2) that
        // readArguments reads back.
        RegisterFragment fragment = new RegisterFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Arguments win over saved state: a fragment created by newInstance ignores the saved phone
     * and country, and numberJid is only ever restored from saved state.
     */
    private void readArguments(Bundle savedInstanceState) {
        if (getArguments() != null) {
            phoneNumber = getArguments().getString(ARG_PARAM1);
            countryCode = getArguments().getString(ARG_PARAM2);
        } else if(savedInstanceState != null){
            phoneNumber = savedInstanceState.getString(ARG_PARAM1);
            countryCode = savedInstanceState.getString(ARG_PARAM2);
            numberJid = savedInstanceState.getString("number_jid_param");
        }
    }

    /**
     * Watches every layout pass and treats any gap between the screen height and the bottom of the
     * visible window frame as a possible soft keyboard.
     */
    private void setupKeyboardListener(final View rootView) {
        displayMetrics = new DisplayMetrics();

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                //r will be populated with the coordinates of your view that area still visible.
                rootView.getWindowVisibleDisplayFrame(r);

                //get screen height and calculate the difference with the useable area from the r
                final WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(displayMetrics);
                int heightScreen = displayMetrics.heightPixels;
                // Example: a 1920 pixel screen with a visible frame ending at 1200 gives diff 720,
                // so the scroll runs; a full-height frame gives 0 and nothing happens.
                final int diff = heightScreen - r.bottom;

                //if it could be a keyboard, scroll the continue button into view
                if (diff > 0) {
                    final Button continueButton = (Button) rootView.findViewById(R.id.btn_continue);
                    final Rect rect = new Rect();
                    continueButton.getWindowVisibleDisplayFrame(rect);
                    final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.register_scroll_view);
                    // Scrolls the scroll view to the bottom of the window frame reported through
                    // the continue button, so the button stays reachable above the keyboard.
                    scrollView.smoothScrollTo(0, rect.bottom);

                    // Moves the scroll view 2 pixels down over 1.5 seconds and keeps it there
                    // because of setFillAfter; this restarts on each layout pass that sees a gap.
                    TranslateAnimation translateAnimation = new TranslateAnimation(0,0,0,2);
                    translateAnimation.setDuration(1500);
                    translateAnimation.setFillAfter(true);
                    scrollView.startAnimation(translateAnimation);
                }
            }
        });
    }

    /**
     * Must run after readArguments so a restored or passed phone number can prefill the field, and
     * before setupViews, which needs continueButton and phoneEditText.
     */
    private void bindViews(View rootView) {
        continueButton = (Button) rootView.findViewById(R.id.btn_continue);
        countryCodeSpinner = (Spinner) rootView.findViewById(R.id.country_code);
        agreeTermText = (TextView) rootView.findViewById(R.id.tvw_agree_term);
        // The terms text is HTML and gets a LinkMovementMethod so its links can be tapped.
        Spanned s = Html.fromHtml(getString(R.string.agree_term));
        agreeTermText.setMovementMethod(LinkMovementMethod.getInstance());
        agreeTermText.setText(s);
        agreeCheckBox= (CheckBox) rootView.findViewById(R.id.radio_agree);
        phoneEditText = (EditText) rootView.findViewById(R.id.edit_phone_number);
        if (phoneNumber != null && phoneNumber.length() > 0) {
            phoneEditText.setText(phoneNumber);
        }
        ViewHelper.setupHideKeyboardOnTouch(rootView, activity);
        ViewHelper.hideSoftKeyboard(activity);
        // Focus goes to the terms text rather than the phone field, so the keyboard does not open
        // on arrival.
        agreeTermText.requestFocus();
        domainLayout = rootView.findViewById(R.id.layout_get_domain);
        domainLayout.setVisibility(View.GONE);
    }

    /**
     * Setting the button state first means a prefilled number of five or more characters leaves
     * the button enabled at once.
     */
    private void setupViews() {
        updateContinueButton();
        setupPhoneInput();
        setupContinueClick();
        setupCountryListener();
    }

    private void setupCountrySpinner() {
        countries = app.getHistoryManager().getCountries();
        int countryPosition = app.getHistoryManager().getCountryIndex(countryCode);
        countryAdapter = new SpinnerAdapter(activity, countries);
        countryCodeSpinner.setAdapter(countryAdapter);
        // Selecting the index for countryCode later fires the item listener, which writes the same
        // country back into countryCode.
        countryCodeSpinner.setSelection(countryPosition);
    }

    private void setupToolbar() {
        // add toolbar
        LayoutInflater inflate = (LayoutInflater) activity
                .getApplicationContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        View bar = activity.getToolbar();
        // Inflated with no parent and handed to the activity as the toolbar's custom view; the
        // back button and title are then found through the activity's toolbar.
        View tmp = inflate.inflate(R.layout.ab_title_center, null);
        activity.setCustomViewToolBar(tmp);
        bar.setVisibility(View.VISIBLE);
        backButton = (ImageView) bar.findViewById(R.id.ab_back_btn);
        backButton.setVisibility(View.GONE);
        titleView = (EllipsisTextView) bar.findViewById(R.id.ab_title);
        titleView.setText(activity.getString(R.string.register));
    }

    private void setupPhoneInput() {
        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button state is recomputed on every edit.
                updateContinueButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        phoneEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    submitRegistration();
                }
                // Returning false lets the editor's own handling of the done action go on after
                // submitting.
                return false;
            }
        });
    }

    /**
     * Enabled only when the trimmed input has at least 5 characters: "  1234 " trims to 4 and
     * disables it, "12345" enables it.
     */
    private void updateContinueButton() {
        continueButton.setEnabled(phoneEditText.getText().toString().trim().length() >= 5 ? true : false);
    }

    /**
     * Xu ly khi chon ma quoc gia
     */
    private void setupCountryListener() {
        countryCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // countries must line up with the spinner positions; setupCountrySpinner fills the
                // adapter from that same list.
                countryCode = countries.get(position).getCountryCode();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * The terms checkbox is checked before the number, so an unchecked box shows the terms error
     * even for a valid number.
     */
    private void submitRegistration() {
        if(!agreeCheckBox.isChecked()) {
            activity.showInfoDialog(getString(R.string.error_agree_term), activity.getResources().getString(R.string.note_title));
        } else {
            phoneNumber = phoneEditText.getText().toString().trim();
            PhoneNumberUtil phoneUtil = app.getCloudMessaging();
            // countryCode acts as the default region, so a national number such as "0912345678"
            // with region "VN" parses and formats in E.164 as "+84912345678".
            Phonenumber.PhoneNumber phoneNumberProtocolBuffer = PhoneNumberHelper.getInstance().parsePhoneNumber(phoneUtil, phoneNumber, countryCode);
            boolean isValid = PhoneNumberHelper.getInstance().isValidPhoneNumber(phoneUtil, phoneNumberProtocolBuffer);
            if(isValid) {
                // Disabled until requestAuthCode finishes, so repeated taps cannot queue more
                // requests; every outcome of requestAuthCode re-enables it.
                continueButton.setEnabled(false);
                // The region is taken again from the parsed number, so the request carries the
                // region the number belongs to rather than only the spinner's choice.
                countryCode = app.getCloudMessaging().getRegionCodeForNumber(phoneNumberProtocolBuffer);
                numberJid = PhoneNumberHelper.getInstance().toNumberJid(phoneUtil.format(phoneNumberProtocolBuffer, PhoneNumberUtil.PhoneNumberFormat.E164));
                requestAuthCode();
                activity.trackEventByIds(R.string.ga_category_register, R.string.gen_otp, R.string.gen_otp);
            } else {
                activity.showInfoDialog(getString(R.string.phone_number_invalid), activity.getResources().getString(R.string.note_title));
            }
        }
    }

    public void setupContinueClick() {
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRegistration();
            }
        });
    }

    @Override
    public void onItemClick2(View header, Object entry, int menuId) {

    }

    /**
     * Posts numberJid and countryCode to the international password URL and tells the listener
     * right after queuing, without waiting for the response.
     */
    public void requestAuthCode() {
        if(!NetworkHelper.isConnected(app)) {
            activity.showInfoDialog(r.getString(R.string.error_internet_disconnect), null);
            // Re-enables the button that submitRegistration disabled, because no request will come
            // back to do it.
            continueButton.setEnabled(true);
            return;
        }
        String url = DomainManager.getInstance(activity).getFileApiUrl(
                ServiceCommand.GEN_PASSWORD_INTERNATIONAL_URL_V22);
        AppLogger.info(TAG, "url: " + url);
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppLogger.info(TAG, "response: " + response);
                continueButton.setEnabled(true);
                serverResponse = response;
                int code = JsonHelper.getResponseCode(response);
                if (code == 200) {
                    authCodeReceived = true;
                    DomainManager.getInstance(activity).detectSubscription(response);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                continueButton.setEnabled(true);
            }
        };
        StringRequest myReq = new StringRequest(Method.POST, url, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the request body, so the field values at send
                // time are what get posted.
                Map<String, String> params = new HashMap<>();
                //username = number jid, countryCode = region code
                params.put("username", numberJid);
                params.put("countryCode", countryCode);
                AppLogger.warn(TAG, "generateNewAuthCodeByServer:  " +
                        "REST_USER_NAME: " + numberJid +
                        " REST_COUNTRY_CODE: " + countryCode);
                return params;
            }
        };
        // Only a success with response code 200 sets authCodeReceived and passes the response to
        // detectSubscription; the button is re-enabled on any response or error.
        VolleyRequestManager.getInstance(activity).addToRequestQueue(myReq, TAG, false);
        // listener is null after onDetach, so no callback happens once the fragment has left its
        // activity.
        if(listener != null) {
            listener.onRegistered(numberJid, countryCode);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a LoginActivity; any other activity throws here before the listener
        // check.
        this.activity = (LoginActivity) activity;
        app = (ApplicationController) this.activity.getApplicationContext();
        this.activity.setTitle(getResources().getString(R.string.register).toUpperCase());
        r = app.getResources();
        prefs = this.activity.getSharedPreferences(
                "com.jalrolix.reeng.app", Context.MODE_PRIVATE);
        try {
            // The host must also implement OnRegisterListener; otherwise a ClassCastException is
            // thrown with the activity's description.
            listener = (OnRegisterListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on onAttach having already set activity, which happens before onCreate.
        activity.dismissProgressDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Setup order matters: state is read first, views are bound next, listeners and sizes
        // follow, and the spinner comes last, after setupViews has registered its selection
        // listener.
        readArguments(savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_register, container, false);
        bindViews(rootView);
        setupViews();
        setupKeyboardListener(rootView);
        setupToolbar();
        setupCountrySpinner();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard as the fragment leaves the foreground.
        ViewHelper.hideSoftKeyboard2(phoneEditText, activity);
        resumedListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumedListener = this;
        AppLogger.info(TAG, "ResponseString: " + serverResponse);
        stateSaved = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same keys that readArguments reads, so a recreated fragment without arguments
        // gets these values back.
        outState.putString(ARG_PARAM1, phoneNumber);
        outState.putString(ARG_PARAM2, countryCode);
        outState.putString("number_jid_param", numberJid);
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    /**
     * The activity receives numberJid as the first argument and the region code derived in
     * submitRegistration as the second.
     */
    public interface OnRegisterListener {
        void onRegistered(String phonenumber, String countryCode);
    }

}
