/*
 * Dialog fragment that asks for one line of text, optionally prefilled and length-limited, and
 * reports the trimmed result to a ClickCallback with the caller's itemId. The yes button starts
 * disabled. A text watcher enables it only when the trimmed text is non-empty and differs from the
 * prefilled text. Button dismissals hide the keyboard through the activity given to newInstance,
 * and a cancel reports a null text. A copy rebuilt from saved state closes itself in onCreate.
 */
package com.jalrolix.mocha.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.helper.ViewHelper;
import com.jalrolix.mocha.listener.ClickHandler.ClickCallback;
import com.jalrolix.mocha.log.AppLogger;

public class PopupEdittextFragment extends DialogFragment {
    protected String title, yesText, defaultText, noText, hint;
    protected int itemId;
    protected ClickCallback listener;
    protected Activity activity;
    /**
     * Zero or a negative value means no length filter.
     */
    protected int maxLength;
    private TextView titleView;
    private EditText editText;
    private Button noButton, yesButton;

    public PopupEdittextFragment() {
    }

    /**
     * The dialog is always cancelable. The activity is kept for hiding the keyboard on dismiss.
     */
    public static PopupEdittextFragment newInstance(String title, String defaultText, String yesText,
                                                    String noText, int maxLength, Activity activity,
                                                    int itemId, ClickCallback listener, String hint) {

        PopupEdittextFragment f = new PopupEdittextFragment();
        f.title = title;
        f.defaultText = defaultText;
        f.yesText = yesText;
        f.noText = noText;
        f.maxLength = maxLength;
        f.activity = activity;
        f.listener = listener;
        f.itemId = itemId;
        f.hint = hint;
        f.setCancelable(true);
        return f;
    }

    private View inflateView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.popup_fragment_edittext, container, false);
        titleView = (TextView) rootView.findViewById(R.id.popup_fragment_title);
        editText = (EditText) rootView.findViewById(R.id.popup_fragment_edittext);
        yesButton = (Button) rootView.findViewById(R.id.popup_fragment_yes_button);
        noButton = (Button) rootView.findViewById(R.id.popup_fragment_no_button);
        // Starts disabled so an empty or unchanged field cannot be confirmed; only the text
        // watcher turns it on.
        yesButton.setEnabled(false);
        editText.setHint(hint);
        return rootView;
    }

    /**
     * The length filter is set before the default text, so it applies to that text too. The
     * default text is set before addTextWatcher runs, so the prefill itself never enables the yes
     * button.
     */
    private void bindViews() {
        if (maxLength > 0) {
            editText.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(maxLength)});
        }
        if (title != null) {
            titleView.setText(title);
        }
        if (defaultText != null) {
            editText.setText(defaultText);
            // Puts the cursor at the end of the prefilled text.
            editText.setSelection(defaultText.length());
        }
        if (yesText != null) {
            yesButton.setText(yesText);
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Text is trimmed before reporting; for example, "  Team A " is sent as "Team
                    // A".
                    String s = editText.getText().toString().trim();
                    listener.onItemClick2(view, s, itemId);
                    PopupEdittextFragment.this.dismiss();
                }
            });
        }
        // With a null noText the no button keeps its layout text and gets no click listener.
        if (noText != null) {
            noButton.setText(noText);
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupEdittextFragment.this.dismiss();
                }
            });
        }
        addTextWatcher();
    }

    private void addTextWatcher() {
        // add text watcher
        final TextWatcher inviteNameTextWacher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Compares the trimmed text with defaultText. With a default of "Team A", typing
                // "Team A " keeps yes disabled and "Team B" enables it. With a null defaultText,
                // any non-empty text enables it.
                String text = s.toString().trim();
                if (text.length() > 0 && !text.equals(defaultText)) {
                    yesButton.setEnabled(true);
                } else {
                    yesButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };
        editText.addTextChangedListener(inviteNameTextWacher);
    }

    /**
     * Both buttons close through this override, so the keyboard is hidden before the fragment
     * closes.
     */
    @Override
    public void dismiss() {
        // Hide Keyboard
        AppLogger.warn("PopupEdittext", "dismiss");
        ViewHelper.hideSoftKeyboard2(editText, activity);
        super.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The text argument is null here, while a confirm click always passes a string.
        if (listener != null) {
            // item id reported to the listener when the popup is cancelled
            listener.onItemClick2(editText, null, 131);
        }
        AppLogger.warn("PopupEdittext", "onCancel");
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogFullscreen);
        // Rebuilt by the system (rotation, process restore): the texts, listener and activity that
        // newInstance filled are gone, so the empty dialog closes; the screen asks again when needed.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requested before the view is attached, as a window feature must be.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflateView(inflater, container);
        bindViews();

        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(true);
            // The keyboard stays hidden when the dialog first opens.
            getDialog().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        return view;
    }

}
