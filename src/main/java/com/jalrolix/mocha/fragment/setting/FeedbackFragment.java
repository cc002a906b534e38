/*
 * Shows a text box and a send button under a detail toolbar that the fragment installs on
 * SettingActivity. The host must be a SettingActivity that also implements
 * OnFragmentInteractionListener. The send click checks for text before handing it over.
 */
package com.jalrolix.mocha.fragment.setting;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalrolix.mocha.activity.SettingActivity;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.ui.EllipsisTextView;

/**
 * Feedback form: the typed text goes to onEmailClicked, which opens the mail chooser addressed to
 * the support address with the user's number appended.
 */
public class FeedbackFragment extends Fragment {
    private SettingActivity activity;
    private OnFragmentInteractionListener listener;
    private EditText feedbackEdit;

    public FeedbackFragment() {
    }

    public static FeedbackFragment newInstance() {
        FeedbackFragment fragment = new FeedbackFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This cast comes first, so a host that is not a SettingActivity fails here with a plain
        // ClassCastException, before the listener check.
        this.activity = (SettingActivity) activity;
        try {
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Cleared so a send after detaching does not call into the old activity.
        listener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feedback, container, false);
        // Replaces the host's toolbar view each time the view is created; the title, back and more
        // buttons are then looked up in that new layout.
        activity.setCustomViewToolBar(inflater.inflate(R.layout.ab_detail, null));
        View toolbarView = activity.getToolbar();
        EllipsisTextView title = (EllipsisTextView) toolbarView.findViewById(R.id.ab_title);
        ImageView backButton = (ImageView) toolbarView.findViewById(R.id.ab_back_btn);
        ImageView moreButton = (ImageView) toolbarView.findViewById(R.id.ab_more_btn);
        // This screen has no menu, so the more button is hidden.
        moreButton.setVisibility(View.GONE);
        title.setText(getString(R.string.msg_title_email));
        feedbackEdit = (EditText) rootView.findViewById(R.id.feedback_content);
        Button sendButton = (Button) rootView.findViewById(R.id.feedback_send_btn);
        sendButton.setText(R.string.send);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back uses the activity's onBackPressed, the same path as the system back key.
                activity.onBackPressed();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed, so text of only spaces or line ends counts as empty and
                // shows the error on the field instead of being sent.
                String feedback = feedbackEdit.getText().toString().trim();
                if (TextUtils.isEmpty(feedback)) {
                    feedbackEdit.setError(getString(R.string.feedback_empty));
                    return;
                }
                if (listener != null) listener.onEmailClicked(feedback, feedback);
            }
        });
        return rootView;
    }

    public interface OnFragmentInteractionListener {
        void onEmailClicked(String emailTo, String feedback);
    }
}
