/*
 * Collects a one-time code for a transfer that has already been requested, then confirms it
 * through LixiPaymentManager. newInstance puts the request id, the recipient number and both forms
 * of the amount into the arguments. onAttach caches the hosting TransferMoneyActivity and the
 * managers. onCreateView binds views, wires listeners and then reads the arguments, in that order
 * because loadArguments writes into confirmText and the toolbar title that bindViews looks up. The
 * confirm button sends requestId with the typed code, and the outcome comes back through
 * onTransferFailed or onTransferSuccess, while code text can also arrive through onSecondText.
 */
package com.jalrolix.mocha.transfer;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.helper.ViewHelper;
import com.jalrolix.mocha.listener.TextListener;
import com.jalrolix.mocha.manager.LixiPaymentManager;
import com.jalrolix.mocha.manager.MessageManager;
import com.jalrolix.mocha.ui.EllipsisTextView;

public class TransferConfirmFragment extends Fragment implements LixiPaymentManager.TransferCallback, TextListener {
    /**
     * Bundle keys shared by newInstance, loadArguments and onSaveInstanceState; the request id
     * uses the literal "requestId" instead, so all three places must spell it the same way.
     */
    private static final String PHONE_NUMBER = "PHONE_NUMBER";
    private static final String MONEY_AMOUNT = "MONEY_AMOUNT";
    private static final String MONEY_AMOUNT_STR = "MONEY_AMOUNT_STRING";

    private String requestId;
    private String phoneNumber;
    private long moneyAmount;
    private String moneyAmountString;

    /**
     * Latest trimmed text of otpInput, refreshed on every edit and sent unchanged when confirm is
     * pressed.
     */
    private String otp;

    private TransferMoneyActivity activity;
    private ApplicationController app;
    private LixiPaymentManager transferManager;
    private MessageManager userProfile;
    private Resources resources;

    // View
    private TextView titleView;
    private ImageView moreButton;

    private ImageView backButton;

    private EditText otpInput;

    private Button confirmButton;
    private TextView confirmText;
    /**
     * Created in onResume and cleared in onPause, so it is non-null only while the fragment is
     * resumed; onSecondText posts through it.
     */
    private Handler handler;

    public TransferConfirmFragment(){}

    /**
     * moneyAmount is the numeric value and moneyAmountString the text the user saw; only the
     * string is shown and saved with the transaction.
     */
    public static TransferConfirmFragment newInstance(String requestId, String phoneNumber, long moneyAmount, String moneyAmountString) {
        TransferConfirmFragment fragment = new TransferConfirmFragment();
        Bundle args = new Bundle();
        args.putString("requestId", requestId);
        args.putString(PHONE_NUMBER, phoneNumber);
        args.putLong(MONEY_AMOUNT, moneyAmount);
        args.putString(MONEY_AMOUNT_STR, moneyAmountString);
        fragment.setArguments(args);
        return fragment;
    }

    private void bindListeners() {
        otpInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit; whitespace-only input trims to "" and keeps the button
                // disabled, while " 1234 " enables it and stores "1234".
                otp = otpInput.getText().toString().trim();
                if (TextUtils.isEmpty(otp)) {
                    confirmButton.setEnabled(false);
                } else {
                    confirmButton.setEnabled(true);
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog stays up until onTransferFailed or onTransferSuccess
                // dismisses it.
                activity.showProgressDialogByRes("", R.string.processing);
                transferManager.confirmPayment(TransferConfirmFragment.this, requestId, otp);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before leaving so it does not remain over the previous
                // screen.
                ViewHelper.hideSoftKeyboard2(otpInput, activity);
                activity.onBackPressed();
            }
        });
    }

    /**
     * Arguments win: saved state is read only when no arguments were set. Afterwards the
     * recipient's display name is looked up and used for both the confirm text and the header.
     */
    private void loadArguments(Bundle savedInstanceState) {
        if (getArguments() != null) {
            this.requestId = getArguments().getString("requestId");
            this.phoneNumber = getArguments().getString(PHONE_NUMBER);
            this.moneyAmount = getArguments().getLong(MONEY_AMOUNT);
            this.moneyAmountString = getArguments().getString(MONEY_AMOUNT_STR);
        } else if (savedInstanceState != null) {
            this.requestId = savedInstanceState.getString("requestId");
            this.phoneNumber = savedInstanceState.getString(PHONE_NUMBER);
            this.moneyAmount = savedInstanceState.getLong(MONEY_AMOUNT);
            this.moneyAmountString = savedInstanceState.getString(MONEY_AMOUNT_STR);
        }

        String phoneName = userProfile.getStrangerDisplayName(phoneNumber);
        // Argument order is amount text, display name, number, and it must match the placeholders
        // in R.string.confirm_transfer_money.
        confirmText.setText(String.format(app.getString(R.string.confirm_transfer_money), moneyAmountString, phoneName, phoneNumber));

        showTitle(phoneName);
    }

    private void bindViews(View view) {
        confirmText = view.findViewById(R.id.confirm_text);
        otpInput = view.findViewById(R.id.otp_input);
        confirmButton = view.findViewById(R.id.confirm_button);

        // The toolbar comes from the activity, so the title and buttons found here belong to the
        // activity's header, not to this fragment's layout.
        View toolbar = activity.onInviteClicked2();
        titleView = (EllipsisTextView) toolbar.findViewById(R.id.ab_title);
        moreButton = toolbar.findViewById(R.id.ab_more_btn);
        backButton = toolbar.findViewById(R.id.ab_back_btn);

        // Focus is requested 150 ms later, once the view has been attached, rather than during
        // inflation.
        otpInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                otpInput.requestFocus();
            }
        }, 150L);
        ViewHelper.setupHideKeyboardOnTouch(view, activity);
    }

    private void showTitle(String phoneName) {
        // Sets the fixed authentication title and hides the more button in the shared toolbar.
        titleView.setText(resources.getString(R.string.authentication));
        moreButton.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        if (activity instanceof Activity) {
            // Assumes the host is a TransferMoneyActivity; any other host makes this cast throw
            // ClassCastException.
            this.activity = (TransferMoneyActivity) activity;
            app = (ApplicationController) this.activity.getApplication();
            transferManager = LixiPaymentManager.getInstance(app);
            userProfile = app.getMessageManager();
            resources = this.activity.getResources();
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_money_confirm, container, false);
        bindViews(view);
        bindListeners();
        loadArguments(savedInstanceState);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        handler = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        handler = new Handler();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the same keys that loadArguments reads in its saved-state branch.
        outState.putString("requestId", requestId);
        outState.putString(PHONE_NUMBER, phoneNumber);
        outState.putLong(MONEY_AMOUNT, moneyAmount);
        outState.putString(MONEY_AMOUNT_STR, moneyAmountString);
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

    @Override
    public void onTransferFailed(String s) {
        // Closes the progress dialog, shows the message s in an info dialog and logs an error
        // event.
        activity.dismissProgressDialog();
        activity.showInfoDialog(s, "");
        activity.trackEventByIds(R.string.ga_category_transfer_money, R.string.ga_action_interaction, R.string.ga_label_error);
    }

    @Override
    public void onTransferSuccess(String requestId, String message) {
        activity.dismissProgressDialog();

        // record the transaction in the chat thread of the receiving number
        if (!TextUtils.isEmpty(phoneNumber)) {
            ChatThread thread = userProfile.getOrCreateThreadByNumber(phoneNumber);
            String currentAccount = app.getAccountManager().getCurrentNumber();
            if (thread != null) {
                transferManager.saveTransaction(thread, currentAccount, phoneNumber,  moneyAmountString, message, requestId);
            }
        }

        activity.trackEventByIds(R.string.ga_category_transfer_money, R.string.ga_action_interaction, R.string.ga_label_success);
        // Returns to the previous screen before the success toast is shown.
        activity.onBackPressed();
        activity.showToast(R.string.transfer_money_success);
    }

    @Override
    public void onFirstText(String str) {

    }

    @Override
    public void onSecondText(final String str) {
        // Posting to the handler, which was created in onResume on the main thread, moves the view
        // update onto that thread; the cursor is then placed after the inserted text, e.g. after
        // "1234" the selection is 4.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (otpInput != null) {
                    otpInput.setText(str);
                    otpInput.setSelection(str.length());
                }
            }
        });
    }
}
