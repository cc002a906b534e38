/*
 * Dialog fragment with a title, a message and one or two buttons that map to the positive and
 * negative methods of an ItemActionCallback. Each click passes back the data object given to
 * newInstance, then dismisses. The views are chosen in inflateView and bound in bindViews, both
 * called from onCreateView. Because the setup is held only in fields, onCreate closes any copy
 * rebuilt from saved state.
 */
package com.jalrolix.mocha.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.helper.DialogHelper.ItemActionCallback;
import com.jalrolix.mocha.log.AppLogger;

public class PopupCallbackFragment extends DialogFragment {
    protected ItemActionCallback listener;

    protected Object data;
    protected String title, content, yesText, noText;

    private LinearLayout titleLayout;
    private TextView titleView, contentView;
    private Button noButton, yesButton;

    public PopupCallbackFragment() {
    }

    /**
     * This is the only factory. A null yesText or noText selects the one-button layout.
     */
    public static PopupCallbackFragment newInstance(String title, String content,
                                                    String yesText, String noText, ItemActionCallback listener,
                                                    Object data, boolean cancelable) {

        PopupCallbackFragment f = new PopupCallbackFragment();
        f.title = title;
        f.content = content;
        f.yesText = yesText;
        f.noText = noText;
        f.listener = listener;
        f.data = data;
        f.setCancelable(cancelable);
        return f;
    }

    /**
     * When both texts are given the two-button layout is used. Otherwise the one-button layout's
     * single popup_no_btn view is stored as noButton when yesText is null, and as yesButton when
     * only noText is null.
     */
    private View inflateView(LayoutInflater inflater, ViewGroup container) {
        View rootView = null;
        if (yesText != null && noText != null) {
            rootView = inflater.inflate(R.layout.popup_fragment_two_button, container, false);
            titleLayout = (LinearLayout) rootView.findViewById(R.id.popup_title_layout);
            titleView = (TextView) rootView.findViewById(R.id.popup_title_txt);
            contentView = (TextView) rootView.findViewById(R.id.popup_content_txt);
            yesButton = (Button) rootView.findViewById(R.id.popup_yes_btn);
            noButton = (Button) rootView.findViewById(R.id.popup_no_btn);
        } else {
            rootView = inflater.inflate(R.layout.popup_fragment_one_button, container, false);
            titleLayout = (LinearLayout) rootView.findViewById(R.id.popup_title_layout);
            titleView = (TextView) rootView.findViewById(R.id.popup_title_txt);
            contentView = (TextView) rootView.findViewById(R.id.popup_content_txt);
            if (yesText == null) {
                noButton = (Button) rootView.findViewById(R.id.popup_no_btn);
            } else if (noText == null) {
                yesButton = (Button) rootView.findViewById(R.id.popup_no_btn);
            }

        }
        return rootView;
    }

    /**
     * The title row shows only for a non-empty title. Exceptions are logged and swallowed, so the
     * remaining steps may be skipped.
     */
    private void bindViews() {

        try {
            if (title != null && title.length() > 0) {
                titleLayout.setVisibility(View.VISIBLE);
                titleView.setText(title);
            } else {
                titleLayout.setVisibility(View.GONE);
            }

            if (contentView != null) {
                contentView.setText(content);
            }
            if (yesButton != null) {
                yesButton.setText(yesText);
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // Yes reports onPositiveClick and no reports onNegativeClick, each
                            // with the same data object. Both close the dialog even without a
                            // listener.
                            listener.onPositiveClick(data);
                        }
                        dismiss();
                    }
                });
            }
            if (noButton != null) {
                noButton.setText(noText);
                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onNegativeClick(data);
                        }
                        dismiss();
                    }
                });
            }
        } catch (Exception e) {
            AppLogger.error("PopupFragment", "initEvent", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogFullscreen);
        // Rebuilt by the system (rotation, process restore): the texts, data and callback that
        // newInstance filled are gone, so the empty dialog closes; the screen asks again when needed.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature must be requested before the view is attached to the window.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflateView(inflater, container);
        bindViews();

        if (getDialog() != null) {
            // An outside touch closes the dialog without calling either callback method.
            getDialog().setCanceledOnTouchOutside(true);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
