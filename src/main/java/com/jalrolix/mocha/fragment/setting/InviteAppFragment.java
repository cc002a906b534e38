/*
 * Builds one share text from the share description and link strings, shows it on the screen and
 * sends that same text when sharing. It installs a detail toolbar on SettingActivity and hides its
 * more button. The host must be a SettingActivity implementing OnFragmentInteractionListener. The
 * contacts button reaches the host only while the fragment is attached.
 */
package com.jalrolix.mocha.fragment.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrolix.mocha.activity.SettingActivity;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.ui.EllipsisTextView;

/**
 * Invites people to the app with its link: the share button hands the link text to any app that
 * takes ACTION_SEND text, and the contacts button opens the contact invite list (openInviteFriend).
 */
public class InviteAppFragment extends Fragment {
    private SettingActivity activity;
    private OnFragmentInteractionListener listener;

    public InviteAppFragment() {
    }

    public static InviteAppFragment newInstance() {
        InviteAppFragment fragment = new InviteAppFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This cast runs before the listener cast, so a host of another type fails here without
        // the custom message.
        this.activity = (SettingActivity) activity;
        try {
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Nulled so a contacts tap after detaching is ignored.
        listener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_invite_app, container, false);
        // Swaps in the ab_detail toolbar each time the view is made; the views below are found in
        // it, not in rootView.
        activity.setCustomViewToolBar(inflater.inflate(R.layout.ab_detail, null));
        View toolbarView = activity.getToolbar();
        EllipsisTextView title = (EllipsisTextView) toolbarView.findViewById(R.id.ab_title);
        ImageView backButton = (ImageView) toolbarView.findViewById(R.id.ab_back_btn);
        ImageView moreButton = (ImageView) toolbarView.findViewById(R.id.ab_more_btn);
        moreButton.setVisibility(View.GONE);
        title.setText(getString(R.string.invite));
        // Final so the click listener below can use it; the text shown and the text sent stay
        // identical.
        final String shareText = getString(R.string.fb_share_des) + " " + getString(R.string.fb_share_url);
        TextView contentText = (TextView) rootView.findViewById(R.id.invite_app_content);
        contentText.setText(shareText);
        Button shareButton = (Button) rootView.findViewById(R.id.invite_app_share_btn);
        Button contactsButton = (Button) rootView.findViewById(R.id.invite_app_contacts_btn);
        shareButton.setText(R.string.share);
        contactsButton.setText(R.string.invite);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain-text ACTION_SEND with a subject and a body; any app that accepts it may
                // appear.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.fb_share_title));
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                // The chooser makes the user pick an app each time rather than falling to a
                // default, and it is titled with the share title.
                startActivity(Intent.createChooser(intent, getString(R.string.fb_share_title)));
            }
        });
        contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the contact list is left to the host.
                if (listener != null) listener.openInviteFriend();
            }
        });
        return rootView;
    }

    public interface OnFragmentInteractionListener {
        void openInviteFriend();
    }
}
