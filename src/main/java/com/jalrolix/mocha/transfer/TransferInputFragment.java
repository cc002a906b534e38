/*
 * Asks for an amount to send to a phone number and, once a positive amount is entered, requests an
 * OTP for it through LixiPaymentManager. newInstance stores the number as an argument, and
 * onAttach caches the TransferMoneyActivity, the application and the manager. onCreateView binds
 * views and listeners and then runs loadArguments, which fills the toolbar title and note texts.
 * The transfer button turns the field text into moneyAmount, validates it and calls requestOtp.
 * onOtpSuccess then asks the activity to show the confirmation step, onOtpFailure shows the error,
 * and amount errors use a dialog whose callback can write a value back into the field.
 */
package com.jalrolix.mocha.transfer;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrolix.mocha.activity.TransferMoneyActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.ViewHelper;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.listener.PauseListener;
import com.jalrolix.mocha.manager.LixiPaymentManager;
import com.jalrolix.mocha.ui.EllipsisTextView;
import com.jalrolix.mocha.ui.MoneyTextWatcher;

public class TransferInputFragment extends Fragment implements LixiPaymentManager.OtpCallback, PauseListener {
    private static final String PHONE_NUMBER = "PHONE_NUMBER";

    private TransferMoneyActivity activity;
    private ApplicationController app;
    private LixiPaymentManager transferManager;
    private Resources resources;

    // Amount of money to transfer
    private EditText moneyInput;
    // View
    private EllipsisTextView titleView;
    private ImageView moreButton;

    private ImageView backButton;

    // Button
    private Button transferButton;
    private String phoneNumber;
    /**
     * Numeric amount from the last transfer press, kept so onOtpSuccess can pass it to the next
     * step.
     */
    private long moneyAmount;
    private TextView noteText;
    private TextView noteText2;
    /**
     * Holds the recipient's display name, used as the format argument for both note texts.
     */
    private String formattedAmount;

    public TransferInputFragment() {

    }

    private void bindListeners() {
        transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input shows the error dialog carrying "0" with code 1024. Otherwise the
                // text goes through getStoredLong, and a NumberFormatException from it is reported
                // through onOtpFailure with a generic message.
                String input = moneyInput.getText().toString().trim();
                if (TextUtils.isEmpty(input)) {
                    String message = resources.getString(R.string.error_transfer_input_empty);
                    showErrorDialog(message, "0", 1024);
                } else {
                    try {
                        moneyAmount = transferManager.getStoredLong(input);
                        if (isValidAmount(moneyAmount)) {
                            activity.showProgressDialogByRes("", R.string.processing);
                            // The amount is sent as a decimal string, e.g. 5000 becomes "5000",
                            // with null as the last argument.
                            transferManager.requestOtp(TransferInputFragment.this, phoneNumber, String.valueOf(moneyAmount), null);
                        }
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                        onOtpFailure(resources.getString(R.string.e601_error_but_undefined));
                    }
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    /**
     * Only arguments are read here; savedInstanceState is not consulted.
     */
    private void loadArguments(Bundle savedInstanceState) {
        if (getArguments() != null) {
            this.phoneNumber = getArguments().getString(PHONE_NUMBER);
        }

        setupHeader();
        formattedAmount = app.getMessageManager().getStrangerDisplayName(phoneNumber);
        // With the promotion active both note lines are shown, using the _km texts; otherwise the
        // first line is hidden and only the plain text fills the second.
        if (app.getBannerManager().isPromotionActive()) {
            noteText.setVisibility(View.VISIBLE);
            noteText.setText(String.format(resources.getString(R.string.enter_money_to_transfer_km), formattedAmount));
            noteText2.setText(String.format(resources.getString(R.string.enter_money_to_transfer_km_2), formattedAmount));
        } else {
            noteText.setVisibility(View.GONE);
            noteText2.setText(String.format(resources.getString(R.string.enter_money_to_transfer), formattedAmount));
        }
    }


    private void bindViews(View view, LayoutInflater inflater, ViewGroup container) {
        moneyInput = view.findViewById(R.id.money_amount_content);
        transferButton = view.findViewById(R.id.btn_transfer_money);

        // The toolbar view comes from the activity, so these title and button views are shared
        // with the activity's header.
        View toolbar = activity.onInviteClicked2();
        titleView = (EllipsisTextView) toolbar.findViewById(R.id.ab_title);
        moreButton = toolbar.findViewById(R.id.ab_more_btn);
        backButton = toolbar.findViewById(R.id.ab_back_btn);

        noteText = view.findViewById(R.id.text_note_enter_money);
        noteText2 = view.findViewById(R.id.text_note_enter_money_2);

        moneyInput.addTextChangedListener(new MoneyTextWatcher(moneyInput));
        // If the field already holds text, e.g. after a restore, the cursor is moved to its end.
        String amt = moneyInput.getText().toString();
        if (!TextUtils.isEmpty(amt)) {
            moneyInput.setSelection(amt.length());
        }

        // Focus is requested 150 ms later, after the view has been attached.
        moneyInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                moneyInput.requestFocus();
            }
        }, 150L);
        ViewHelper.setupHideKeyboardOnTouch(view, activity);
    }

    /**
     * Opens a confirm dialog with a single OK label and passes data and code along. Its callback
     * writes the entry back into moneyInput only for codes 1024 and 1025, so the empty-input case
     * with "0" resets the field to "0"; the entry is assumed to be a String.
     */
    private void showErrorDialog(String message, String data, int code) {
        ClickHandler.ClickCallback clickListener = new ClickHandler.ClickCallback() {
            @Override
            public void onItemClick2(View view, Object entry, int code) {
                // put the value carried by the dialog back into the amount field
                if (code == 1024 ||
                        code == 1025) {
                    String data = (String) entry;
                    moneyInput.setText(data);
                }
            }
        };
        String title = resources.getString(R.string.note_title);
        String cancelLabel = resources.getString(R.string.ok);
        DialogHelper.getInstance(app).showConfirmDialog(getFragmentManager(), title, message, cancelLabel, null, clickListener, data, code);
    }

    /**
     * Validate transfer amount
     *
     * @param amount transfer amount
     */
    private boolean isValidAmount(long amount) {
        // Zero and negative values are rejected with the same dialog as empty input, e.g. 0 shows
        // the dialog, returns false and no OTP is requested.
        boolean isValid = true;
        if (amount < 1) {
            String message = resources.getString(R.string.error_transfer_input_empty);
            String data = "0";
            showErrorDialog(message, data, 1024);
            isValid = false;
        }
        return isValid;
    }

    private void setupHeader() {
        titleView.setText(R.string.transfer_money_subscribe);
        moreButton.setVisibility(View.GONE);
    }

    public static TransferInputFragment newInstance(String phoneNumber) {
        TransferInputFragment fragment = new TransferInputFragment();
        Bundle args = new Bundle();
        args.putString(PHONE_NUMBER, phoneNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void addNewContact() {
        // Re-runs loadArguments with no saved state, which refreshes the header and note texts
        // from the arguments.
        loadArguments(null);
    }


    @Override
    public void onOtpSuccess(String requestId) {
        // Takes the display amount straight from the field text, so the next screen shows it as it
        // appears there, while moneyAmount carries the value from the last transfer press.
        activity.dismissProgressDialog();
        ViewHelper.hideSoftKeyboard2(moneyInput, activity);
        String moneyAmtString = moneyInput.getText().toString();
        activity.showTransferFragment(requestId, phoneNumber, moneyAmount, moneyAmtString);
    }

    @Override
    public void onOtpFailure(String s) {
        activity.dismissProgressDialog();
        activity.showInfoDialog(s, "");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The support library calls onActivityCreated after onCreateView, so loadArguments has
        // already run by the time this restores phoneNumber.
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            this.phoneNumber = savedInstanceState.getString(PHONE_NUMBER);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        if (activity instanceof Activity) {
            // Assumes the host is a TransferMoneyActivity; any other host makes this cast throw
            // ClassCastException.
            this.activity = (TransferMoneyActivity) activity;
            app = (ApplicationController) this.activity.getApplication();
            resources = this.activity.getResources();
            transferManager = LixiPaymentManager.getInstance(app);
        }
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transfer_money, container, false);
        // Replaces the app set in onAttach with the application context, cast to
        // ApplicationController.
        app = (ApplicationController) activity.getApplicationContext();
        bindViews(view, inflater, container);
        bindListeners();
        loadArguments(savedInstanceState);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the number is saved; the typed amount lives in the EditText.
        outState.putString(PHONE_NUMBER, phoneNumber);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
