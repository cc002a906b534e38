/*
 * Dialog fragment with a title, a message and one or two buttons. Button clicks are reported to a
 * ClickCallback together with the caller's data object and an int parameter for each button. A
 * newInstance overload fills the fields; onCreateView then picks the one- or two-button layout in
 * inflateView and wires it in bindViews. Each button closes the dialog after reporting. The setup
 * lives only in fields, so onCreate closes any dialog the system rebuilds from saved state.
 */
package com.jalrolix.mocha.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.listener.ClickHandler.ClickCallback;
import com.jalrolix.mocha.log.AppLogger;

public class PopupButtonFragment extends DialogFragment {
    protected Object data;
    protected String title, content, yesText, noText;
    /**
     * Only noParam starts at -1, which bindViews treats as "do not report the no click"; yesParam
     * starts at 0.
     */
    protected int yesParam, noParam = -1;
    protected boolean centerTitle = false;
    protected ClickCallback listener;
    private LinearLayout titleLayout;
    private TextView titleView, contentView;
    private Button noButton, yesButton;


    public PopupButtonFragment() {
    }

    /**
     * The only overload that sets noParam. The no button reports a click only when built through
     * it with a value other than -1.
     */
    public static PopupButtonFragment newInstance(String title, String content, String yesText,
                                                  String noText, ClickCallback listener, Object data, int yesParam, int noParam, boolean
                                                          cancelable) {

        PopupButtonFragment f = new PopupButtonFragment();
        f.title = title;
        f.content = content;
        f.yesText = yesText;
        f.noText = noText;
        f.listener = listener;
        f.data = data;
        f.yesParam = yesParam;
        f.noParam = noParam;
        f.setCancelable(cancelable);
        return f;
    }

    /**
     * noParam stays -1 here, so the no button just closes the dialog without calling the listener.
     */
    public static PopupButtonFragment newInstance(String title, String content, String yesText,
                                                  String noText, ClickCallback listener, Object data, int yesParam, boolean cancelable) {
        PopupButtonFragment f = new PopupButtonFragment();
        f.title = title;
        f.content = content;
        f.yesText = yesText;
        f.noText = noText;
        f.listener = listener;
        f.data = data;
        f.yesParam = yesParam;
        f.setCancelable(cancelable);
        return f;
    }

    /**
     * @param centerTitle if true, set title of the dialog to center
     */
    public static PopupButtonFragment newInstance(String title, String content, String yesText,
                                                  String noText, ClickCallback listener, Object data, int yesParam, boolean cancelable, boolean
                                                          centerTitle) {
        PopupButtonFragment f = new PopupButtonFragment();
        f.title = title;
        f.content = content;
        f.yesText = yesText;
        f.noText = noText;
        f.listener = listener;
        f.data = data;
        f.yesParam = yesParam;
        f.centerTitle = centerTitle;
        f.setCancelable(cancelable);
        return f;
    }

    /**
     * When both texts are non-null the two-button layout is used. Otherwise the one-button layout
     * is used, and its single button, which has the id popup_no_btn, becomes the no button when
     * yesText is null and the yes button when only noText is null. Fields for the unused button
     * stay null, and bindViews checks for that.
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
                // The same popup_no_btn view is stored as yesButton here, so it shows yesText and
                // its click reports yesParam.
                yesButton = (Button) rootView.findViewById(R.id.popup_no_btn);
            }

        }
        return rootView;
    }

    /**
     * A null or empty title hides the whole title row. Any exception is logged and swallowed, so a
     * failure part way through can leave later buttons without text or listeners.
     */
    private void bindViews() {
        try {
            if (title != null && title.length() > 0) {
                titleLayout.setVisibility(View.VISIBLE);
                titleView.setText(title);
                if (centerTitle) {
                    titleView.setGravity(Gravity.CENTER_HORIZONTAL);
                }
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
                            // Yes always reports; for example, yesParam 2 gives onItemClick2(v,
                            // data, 2). The dialog closes even when listener is null.
                            listener.onItemClick2(v, data, yesParam);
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
                            // With noParam -1 the click only dismisses; with noParam 3, for
                            // example, onItemClick2(v, data, 3) runs first.
                            if (noParam != -1)
                                listener.onItemClick2(v, data, noParam);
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
        // Rebuilt by the system (rotation, process restore): the texts, listener and params that
        // newInstance filled are gone, so the empty dialog closes; the screen asks again when needed.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The window's title feature must be requested before the content view is attached, so
        // this runs before inflating.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflateView(inflater, container);
        bindViews();

        if (getDialog() != null) {
            // Touching outside closes the dialog, and neither button callback runs then.
            getDialog().setCanceledOnTouchOutside(true);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
