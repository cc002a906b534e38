/*
 * Implements the screen where a user types the verification code sent by SMS for a phone number.
 * The username and country code come from the fragment arguments or saved state and are shown as a
 * formatted number. A code of four or more characters is checked on an AsyncTask, and on success
 * the activity, as OnCodeVerifiedListener, is asked to show the personal-info step. A 60-second
 * Handler countdown ends in a clickable resend link whose confirmation dialog reports back through
 * onItemClick2, which posts a new code request and restarts the countdown. Codes delivered through
 * onFirstText are filled in and verified at once, which also cancels the countdown.
 */
package com.jalrolix.mocha.activation.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.jalrolix.mocha.activity.LoginActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.JsonHelper;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.PhoneNumberHelper;
import com.jalrolix.mocha.helper.VolleyRequestManager;
import com.jalrolix.mocha.helper.ViewHelper;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.listener.TextListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.network.connection.RequestInfo;
import com.jalrolix.mocha.ui.EllipsisTextView;

import java.util.HashMap;
import java.util.Map;

public class EnterCodeFragment extends Fragment implements TextListener,ClickHandler.ClickCallback{
    /**
     * Callback the host activity must implement; onAttach casts the activity to it and throws if
     * it does not.
     */
    public interface OnCodeVerifiedListener{
        public void showPersonalInfo();
    }
    private static final String LOG_TAG = "b";
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Countdown length in milliseconds, so startCountdown first shows 60 and ticks down once per
     * second.
     */
    private static int resendTimeout =60*1000;
    /**
     * Starting value only; showResendLink recomputes both span bounds from the actual string
     * before using them.
     */
    private static int resendSpanStart =85;
    private static int resendSpanEnd;
    private String username;
    private String countryCode;
    private String smsCode = "";
    private Resources resources;
    private LoginActivity activity;
    private TextView smsNote;
    private TextView numberNote;
    private EllipsisTextView titleView;
    private EditText codeInput;
    private Handler handler;
    private ApplicationController application;
    private Button submitButton;
    private ImageView backButton;
    private OnCodeVerifiedListener listener;
    private long countdownMillis;
    private Runnable countdownTick;
    /**
     * Set by onStop when an unfinished countdown was cancelled, so that onStart knows to post
     * countdownTick again.
     */
    private boolean countdownStopped = false;
    private ClickHandler.ClickCallback codeListener;
    /**
     * True between onSaveInstanceState and the next onResume; a verification that finishes in that
     * window does not call the listener directly.
     */
    private boolean stateSaved = false;
    /**
     * Records a successful verification so onResume can deliver showPersonalInfo if it was held
     * back by stateSaved.
     */
    private boolean verified = false;
    public EnterCodeFragment() {
    }
    /**
     * Packs the two values under ARG_PARAM1 and ARG_PARAM2; readArguments reads them back as
     * username and countryCode.
     */
    public static EnterCodeFragment newInstance(String param1, String param2) {
        EnterCodeFragment fragment = new EnterCodeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    private void readArguments(Bundle args) {
        // Fragment arguments take priority, so the saved-state bundle is used only when the
        // fragment was created without arguments.
        Bundle bundle=getArguments() != null ? getArguments():args;
        if( bundle == null) return;
        username = bundle.getString(ARG_PARAM1);
        countryCode = bundle.getString(ARG_PARAM2);

    }

    private void bindViews(View rootView) {
        submitButton=(Button)rootView.findViewById(R.id.login_button);
        numberNote=(TextView)rootView.findViewById(R.id.login_note_number);
        codeInput=(EditText)rootView.findViewById(R.id.password);
        smsNote=(TextView)rootView.findViewById(R.id.password_note_sms);
        codeInput.requestFocus();
        ViewHelper.setupHideKeyboardOnTouch(rootView,activity);
        PhoneNumberUtil phoneUtil = application.getCloudMessaging();
        // The parsed number only affects the label text; username and countryCode themselves are
        // sent unchanged to the verification and resend calls.
        Phonenumber.PhoneNumber phoneNumber = PhoneNumberHelper.getInstant().parsePhoneNumber(phoneUtil, username, countryCode);

        String num;
        // For a valid number the label reads "(+" country code ") " national number, e.g. country
        // code 44 with national number 7700900123 gives "(+44) 7700900123"; otherwise the raw
        // username is shown.
        if(PhoneNumberHelper.getInstant().isValidPhoneNumber(phoneUtil,phoneNumber)){
            num=new StringBuilder()
            .append("(+").append(String.valueOf(phoneNumber.getCountryCode())).append(") ")
            .append(String.valueOf(phoneNumber.getNationalNumber())).toString();
            numberNote.setText(num);
        }else{
            numberNote.setText(username);
        }
    }
    private void setCode(String code){
        codeInput.setText(code);
        // Places the cursor after the last character so further typing appends to the filled-in
        // code.
        Selection.setSelection(codeInput.getText(), codeInput.getText().length());
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void verifyCode(String code) {
        // From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread-pool
        // executor lets this check run alongside other app tasks.
        if (DeviceUtils.hasHoneycomb()) {
            new EnterCodeFragment.VerifyCodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, code);
        } else {
            new EnterCodeFragment.VerifyCodeTask().execute(code);
        }
    }

    /**
     * Runs loginByCode off the main thread and handles the RequestInfo on the main thread; the
     * progress dialog opened in onPreExecute stays open on success.
     */
    private class VerifyCodeTask extends AsyncTask<String, Integer, RequestInfo>{
        String code;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activity.showProgressDialogByRes("",R.string.processing);
        }

        protected RequestInfo runVerification(String... code) {
            this.code = code[0];
            // Uses code[0] only; callers always pass exactly one code string.
            activity.trackEventByIds(R.string.ga_category_register, R.string.login, R.string.login);
            ApplicationController app =(ApplicationController)activity.getApplication();
            return app.getHistoryManager().loginByCode(app,username,this.code,countryCode);
        }

        /**
         * Re-enables the submit button that the click handler disabled, whether the check passed
         * or not.
         */
        protected void handleResult(RequestInfo result){
            super.onPostExecute(result);
            submitButton.setEnabled(true);
            try {
                // Only a progress of 200 counts as success; any other value dismisses the progress
                // dialog and shows the returned label to the user.
                if (result.getProgress() == 200) {
                    verified = true;
                    // Skipped while stateSaved is set or after onDetach has cleared the listener;
                    // in the first case onResume makes the call once the fragment resumes.
                    if (listener!=null&&!stateSaved) listener.showPersonalInfo();
                }else{
                    activity.dismissProgressDialog();
                    activity.showInfoDialog(result.getLabel(),null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                activity.dismissProgressDialog();
            }
        }
        @Override
        protected RequestInfo doInBackground(String... code) {
            return runVerification(code);
        }

        @Override
        protected void onPostExecute(RequestInfo result) {
            handleResult(result);
        }
    }
    private void setupToolbar(){
        LayoutInflater mInflater =(LayoutInflater)activity.getApplicationContext()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View toolbar =activity.getToolbar();
        toolbar.setVisibility(View.VISIBLE);
        // The title layout is inflated without a parent and handed to the activity, and the back
        // button and title are then looked up on the toolbar view.
        activity.setCustomViewToolBar(mInflater.inflate(R.layout.ab_title_center,null));
        backButton=(ImageView)toolbar.findViewById(R.id.ab_back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });
        titleView =(EllipsisTextView) toolbar.findViewById(R.id.ab_title);
        titleView.setText(activity.getString(R.string.active));
    }
    /**
     * Needs bindViews to have run, since these steps use submitButton, codeInput and smsNote, and
     * needs the Handler created in onCreate for the countdown.
     */
    private void setupViews(){
        setupSubmitButton();
        startCountdown();
        setupInputListeners();
    }
    private void setupInputListeners(){
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Leading and trailing spaces are trimmed before counting, so the button turns on
                // at four or more other characters.
                int len=s.toString().trim().length();
                submitButton.setEnabled(len>=4);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String code = codeInput.getText().toString();
                    // This check counts the untrimmed text, unlike the text watcher, and shows a
                    // format toast below four characters.
                    if (codeInput.length() >= 4) {
                        verifyCode(code);
                        return true;
                    } else {
                        activity.showToast(R.string.code_invalid_format);
                    }
                }
                // Returning false for other actions or short codes leaves the editor's default
                // handling in place.
                return false;
            }
        });
    }

    private void showResendLink(){
        ClickableSpan clickSpan =new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                confirmResend();
            }
        };
        String format = activity.getString(R.string.login_sms_notice);
        // The notice is rebuilt with a zero count so it matches the last countdown text before the
        // resend words become a link.
        String s=String.format(format,"0")+" ";
        s+=activity.getString(R.string.request_again);
        SpannableString ss =new SpannableString(s);
        // The span covers exactly the appended request_again text, e.g. a 50-character string
        // ending in a 13-character request_again gives the range 37 to 50.
        resendSpanStart=s.length()-activity.getString(R.string.request_again).length();
        resendSpanEnd=s.length();
        ss.setSpan(clickSpan,resendSpanStart,resendSpanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan span = new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.mocha_resend_code));
        ss.setSpan(span,resendSpanStart,resendSpanEnd,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        smsNote.setText(ss);
        // LinkMovementMethod is needed for the ClickableSpan to receive taps.
        smsNote.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void startCountdown(){
        // Restarting resets the counter to the full timeout, so a resend gives another 60 seconds.
        countdownMillis=resendTimeout;
        int sec=(int) (countdownMillis/1000d);
        String format = activity.getString(R.string.login_sms_notice);
        String s=String.format(format,String.valueOf(sec));
        s+=" "+activity.getString(R.string.request_again);
        smsNote.setText(s);

       // Each run subtracts one second and reposts itself; after 60 runs the counter reaches zero,
       // the link is shown and reposting stops.
       final Runnable r =new Runnable() {
            @Override
            public void run() {
                countdownMillis-=1000;
                int sec=(int) (countdownMillis/1000d);
                String format = activity.getString(R.string.login_sms_notice);
                String s=String.format(format, String.valueOf(sec));
                s+=" "+activity.getString(R.string.request_again);
                smsNote.setText(s);
                if(sec==0){
                    showResendLink();
                }else {
                    handler.postDelayed(this, 1000);
                }
            }
        };
        // Kept so onStart can resume the same tick after onStop cancelled it.
        countdownTick=r;
        handler.postDelayed(r,1000);
    }

    private void confirmResend(){
        String ok= resources.getString(R.string.ok);
        String cancel= resources.getString(R.string.cancel);
        String title= resources.getString(R.string.title_confirm_resend_code);
        // The message is filled with the number exactly as displayed in numberNote.
        String content = String.format(resources.getString(R.string.msg_confirm_resend_code),numberNote.getText().toString());
        // 129 identifies the resend confirmation in onItemClick2
        DialogHelper.getInstance(activity).showConfirmDialog(
                activity.getSupportFragmentManager(),
                title,
                content,
                ok,
                cancel,
                codeListener,
                null,
                129);
    }

    private void setupSubmitButton(){
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled to block repeated taps while a check runs; handleResult enables it
                // again.
                submitButton.setEnabled(false);
                String code = codeInput.getText().toString();
                verifyCode(code);
            }
        });
    }
    /**
     * Without a connection only an error dialog appears and the countdown is not restarted, so the
     * resend link stays visible.
     */
    public void requestCode() {
        String msg = resources.getString(R.string.error_internet_disconnect);
        if(!NetworkHelper.isConnectInternet(application)){
            activity.showInfoDialog(msg,null);
        }else{
            String url= DomainManager.getInstance(activity)
                    .getFileApiUrl(AppConstants.ServiceCommand.GEN_PASSWORD_INTERNATIONAL_URL_V22);
            AppLogger.info(LOG_TAG, "url: " + url);
            StringRequest request =new StringRequest(StringRequest.Method.POST,url,new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    AppLogger.info(LOG_TAG,"response: "+ response);
                    int code = JsonHelper.getResponseCode(response);
                    // A 200 body goes to detectSubscription; every other code, including 403, is
                    // only logged or ignored and the user sees nothing.
                    if(code==200){
                        DomainManager.getInstance(activity).detectSubscription(response);
                    }else if(code==501||code==500||code==405||code==550) {
                        AppLogger.warn(LOG_TAG, "E501_INTERNAL_SERVER_ERROR : " + code);
                    }else if(code==403){
                    }else{
                        AppLogger.warn(LOG_TAG,"e601_error_but_undefined : "+code);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    AppLogger.warn(LOG_TAG,"onErrorResponse : ");
                }
            }){
              @Override
              protected Map<String, String> getParams() {
                  Map<String, String> data =new HashMap<>();
                  data.put("username",username);
                  data.put("countryCode",countryCode);
                  return data;
              }
            };
            VolleyRequestManager.getInstance(activity).addToRequestQueue(request,LOG_TAG,false);
            // The countdown restarts as soon as the request is queued, without waiting for the
            // server response.
            startCountdown();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The casts to LoginActivity and ApplicationController throw if the host or its
        // application context is of another type.
        this.activity =(LoginActivity)activity;
        application =(ApplicationController)this.activity.getApplicationContext();
        resources = this.activity.getResources();
        this.activity.setTitle(getResources().getString(R.string.enter_code).toUpperCase());
        super.onAttach(activity);
        try {
            listener =(OnCodeVerifiedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Handler made with no arguments is bound to the thread running onCreate, which is the
        // main thread, so countdown ticks update views safely.
        handler=new Handler();
        this.activity.dismissProgressDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reading arguments before bindViews matters because the number label is built from
        // username and countryCode.
        readArguments(savedInstanceState);
        View view=inflater.inflate(R.layout.fragment_login, container, false);
        bindViews(view);
        setupViews();
        setupToolbar();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a verification that finishes after detaching does not call into the old
        // activity.
        listener=null;
    }
    @Override
    public void onItemClick2(View v, Object item, int position) {
        // 129 is the id that confirmResend gives the dialog; other positions are ignored.
        if (position==129){
            requestCode();
        }
    }
    @Override
    public void onFirstText(String text) {
        // Stored in a field so the posted Runnable can read it on the UI thread.
        smsCode=text;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null codeInput means the views are not created yet, and the code is then only
                // stored.
                if(codeInput!=null){
                    setCode(smsCode);
                    // Removing every handler callback stops the countdown, and clearing
                    // countdownTick keeps onStart from resuming it.
                    handler.removeCallbacksAndMessages(null);
                    countdownTick=null;
                    verifyCode(smsCode);
                }
            }
        });

    }

    @Override
    public void onSecondText(String secondValue) {

    }

    @Override
    public void onPause() {
        super.onPause();
        codeListener=null;
        ViewHelper.hideSoftKeyboard2(codeInput,activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the dialog callback that onPause cleared, so the resend confirmation is only
        // handled while resumed.
        codeListener =this;
        // Delivers a success that handleResult held back because it arrived after
        // onSaveInstanceState.
        if(stateSaved&&verified&&listener!=null) listener.showPersonalInfo();
        stateSaved=false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written so readArguments can recover the values when the fragment has no arguments.
        outState.putString(ARG_PARAM1, username);
        outState.putString(ARG_PARAM2, countryCode);
        super.onSaveInstanceState(outState);
        stateSaved=true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending countdown ticks survive a stop that follows a state save, so the countdown
        // continues if the fragment comes back. Otherwise every queued callback on the handler is
        // dropped and an unfinished countdown resumes in onStart.
        if(!stateSaved&&handler!=null) {
            handler.removeCallbacksAndMessages(null);
            // Only an active countdown is marked; a finished one, with countdownMillis at zero,
            // stays on the resend link.
            countdownStopped = countdownTick!=null && countdownMillis>0;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Posting again after one second keeps the usual tick spacing; the time spent stopped is
        // not counted down.
        if(countdownStopped&&handler!=null&&countdownTick!=null) {
            countdownStopped=false;
            handler.postDelayed(countdownTick,1000);
        }
    }
}
