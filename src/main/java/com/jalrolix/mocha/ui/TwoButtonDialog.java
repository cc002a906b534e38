/*
 * A full-screen confirmation dialog with an optional title, a message and up to two buttons. The
 * constructor only stores the texts, callback and data. onCreate inflates the layout, hides the
 * title bar and any button whose text is empty, fills in the rest and then binds the click
 * handlers. The yes button passes the stored data to the callback and closes; the no button only
 * closes.
 */
package com.jalrolix.mocha.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrolix.mocha.activity.BaseSlidingFragmentActivity;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.helper.DialogHelper;

public class TwoButtonDialog extends Dialog {
    private static final String TAG = "j";
    private LinearLayout titleLayout;
    private TextView titleText;
    private TextView contentText;
    private Button yesButton;
    private Button noButton;
    protected String title;
    protected String content;
    protected String yesText;
    protected String noText;
    protected DialogHelper.ItemActionCallback listener;
    protected Object data;

    /**
     * data is handed back unchanged to dialogActionListener when yes is tapped; with a null
     * listener yes just closes the dialog.
     */
    public TwoButtonDialog(BaseSlidingFragmentActivity activity, String title, String content, String yesText,
                           String noText, DialogHelper.ItemActionCallback dialogActionListener, Object data) {
        super(activity, R.style.DialogFullscreen);
        this.title = title;
        this.content = content;
        this.yesText = yesText;
        this.noText = noText;
        this.listener = dialogActionListener;
        this.data = data;
        this.setCancelable(true);
    }

    private void bindButtonListeners() {
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onItemAction(data);
                // Dismisses after the callback returns, so the callback runs while the dialog is
                // still showing.
                TwoButtonDialog.this.dismiss();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TwoButtonDialog.this.dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, since window features cannot be changed once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_fragment_two_button_onmedia);
        titleLayout = (LinearLayout) findViewById(R.id.popup_title_layout);
        titleText = (TextView) findViewById(R.id.popup_title_txt);
        contentText = (TextView) findViewById(R.id.popup_content_txt);
        yesButton = (Button) findViewById(R.id.popup_yes_btn);
        noButton = (Button) findViewById(R.id.popup_no_btn);

        // Null and empty titles both hide the whole title layout rather than showing a blank
        // header.
        if (!TextUtils.isEmpty(title)) {
            titleLayout.setVisibility(View.VISIBLE);
            titleText.setText(title);
        } else {
            titleLayout.setVisibility(View.GONE);
        }

        contentText.setText(content);

        // A button with null or empty text is removed from the layout. With both gone the dialog
        // can still be cancelled, since the constructor makes it cancelable.
        if (!TextUtils.isEmpty(yesText)) {
            yesButton.setText(yesText);
        } else {
            yesButton.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(noText)) {
            noButton.setText(noText);
        } else {
            noButton.setVisibility(View.GONE);
        }

        // bind listeners
        bindButtonListeners();

    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
