/*
 * Runs a two-step money transfer in one fragment container. It opens on an input fragment seeded
 * with the phone number from the intent's "number" extra. showTransferFragment later replaces that
 * fragment with a confirm fragment carrying the entered money text, phone number, amount and
 * content. The toolbar view found during setup is kept and returned by onInviteClicked2.
 */
package com.jalrolix.mocha.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.transfer.TransferConfirmFragment;
import com.jalrolix.mocha.transfer.TransferInputFragment;
import com.jalrolix.mocha.log.AppLogger;

public class TransferMoneyActivity extends BaseSlidingFragmentActivity {
    private static final String logTag = TransferMoneyActivity.class.getSimpleName();
    private String number;
    private View toolBarView;

    private void showTransferInfo(String number) {
        // number is null when the intent had no extras; it is passed on unchanged.
        Fragment fragmentTransferMoneyInput = TransferInputFragment.newInstance(number);
        replaceFragment(fragmentTransferMoneyInput, R.id.fragment_container, false, false);
    }

    private void addNewContact() {
        toolBarView = findViewById(R.id.tool_bar);
        setToolBar(toolBarView);
        LayoutInflater mInflater = getLayoutInflater();
        // Inflated with a null parent and given to the base class as the toolbar's custom view.
        View mCustomView = mInflater.inflate(R.layout.ab_detail, null);
        setCustomViewToolBar(mCustomView);
    }

    private void openInviteFriend() {
    }

    public void showTransferFragment(String moneyText, String phoneNumberText, long amount,
                                     String contentText) {
        Fragment fragmentTransferConfirm = TransferConfirmFragment.newInstance(moneyText, phoneNumberText,
                amount, contentText);
        replaceFragment(fragmentTransferConfirm, R.id.fragment_container, false, true);
    }

    public View onInviteClicked2() {
        return toolBarView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLogger.warn(logTag, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        // The extras are read before the fragment is shown, because showTransferInfo takes the
        // number field.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            number = bundle.getString("number");
        }
        addNewContact();
        openInviteFriend();
        showTransferInfo(number);
        trackScreenName(logTag);
    }

    @Override
    protected void onDestroy() {
        AppLogger.warn(logTag, "onDestroy: ");
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // Only the field is updated here; no new fragment is shown.
            number = intent.getStringExtra("number");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        AppLogger.warn(logTag, "onDestroy: ");
        super.onStop();
    }
}
