/*
 * Builds a multiple-choice list of contacts that have a number and whose state is not 1, then
 * sends the checked ones as invitations. The contacts field and the list labels are filled in the
 * same order, so a checked position indexes straight into contacts. The list is loaded once per
 * view creation, after the toolbar and buttons are set up. The host must be a SettingActivity
 * implementing OnFragmentInteractionListener. It is told to refresh after invites go out and opens
 * the share screen on request.
 */
package com.jalrolix.mocha.fragment.setting;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrolix.mocha.activity.SettingActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.helper.api.InviteHelper;
import com.jalrolix.mocha.ui.EllipsisTextView;

import java.util.ArrayList;

/**
 * Lists the phone contacts that do not use the app yet (state other than 1) for multiple choice.
 * The invite button sends the checked numbers through InviteHelper.inviteFriends and then asks
 * the host to refresh (onRefreshData). The share button opens the app-link screen
 * (onInviteClicked2).
 */
public class InviteFriendFragment extends Fragment {
    private SettingActivity activity;
    private ApplicationController application;
    private OnFragmentInteractionListener listener;

    private ListView contactList;
    private TextView emptyText;
    /**
     * Row i of the list is contacts.get(i); loadContacts clears and refills it.
     */
    private final ArrayList<ContactModel> contacts = new ArrayList<>();

    public InviteFriendFragment() {
    }

    public static InviteFriendFragment newInstance() {
        InviteFriendFragment fragment = new InviteFriendFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // SettingActivity is needed for the toolbar, back and toast calls. For any other host this
        // cast fails before the listener cast.
        this.activity = (SettingActivity) activity;
        application = (ApplicationController) activity.getApplication();
        try {
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_invite_friend, container, false);
        activity.setCustomViewToolBar(inflater.inflate(R.layout.ab_detail, null));
        View toolbarView = activity.getToolbar();
        EllipsisTextView title = (EllipsisTextView) toolbarView.findViewById(R.id.ab_title);
        ImageView backButton = (ImageView) toolbarView.findViewById(R.id.ab_back_btn);
        ImageView moreButton = (ImageView) toolbarView.findViewById(R.id.ab_more_btn);
        moreButton.setVisibility(View.GONE);
        title.setText(getString(R.string.invite));
        contactList = (ListView) rootView.findViewById(R.id.invite_contact_list);
        emptyText = (TextView) rootView.findViewById(R.id.invite_empty_text);
        Button inviteButton = (Button) rootView.findViewById(R.id.invite_send_btn);
        Button shareButton = (Button) rootView.findViewById(R.id.invite_share_btn);
        emptyText.setText(R.string.list_empty);
        inviteButton.setText(R.string.invite);
        shareButton.setText(R.string.share);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteCheckedContacts();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onInviteClicked2();
            }
        });
        // Runs last so the list and empty-text views found above already exist.
        loadContacts();
        return rootView;
    }

    private void loadContacts() {
        contacts.clear();
        ArrayList<String> labels = new ArrayList<>();
        // A null result is treated like an empty list: no rows, and the empty text shows.
        ArrayList<ContactModel> all = application.getContactManager().getPhoneNumbers();
        if (all != null) {
            for (ContactModel contact : all) {
                // Skips contacts already on the app (state 1) and those without a number, since
                // the number is what gets invited.
                if (contact.getState() != 1 && contact.getNumber() != null) {
                    contacts.add(contact);
                    // A two-line label: the name on the first line, the number on the second.
                    labels.add(contact.getName() + "\n" + contact.getNumber());
                }
            }
        }
        // Multiple choice must be set so getCheckedItemPositions later reports each checked row.
        contactList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        contactList.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_multiple_choice, labels));
        emptyText.setVisibility(contacts.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void inviteCheckedContacts() {
        ArrayList<String> numbers = new ArrayList<>();
        // Guarded against null inside the loop; positions never touched read as false.
        SparseBooleanArray checked = contactList.getCheckedItemPositions();
        for (int i = 0; i < contacts.size(); i++) {
            if (checked != null && checked.get(i)) {
                numbers.add(contacts.get(i).getNumber());
            }
        }
        // With nothing checked only a toast shows; no invite is sent and the host is not asked to
        // refresh.
        if (numbers.isEmpty()) {
            activity.showToast(R.string.invite_select_contact);
            return;
        }
        InviteHelper.getInstance().inviteFriends(application, activity, numbers, false);
        // Choices are cleared after sending, so a second tap shows the toast instead of sending
        // the same numbers again; the host then refreshes.
        contactList.clearChoices();
        if (listener != null) listener.onRefreshData();
    }

    public interface OnFragmentInteractionListener {
        void onRefreshData();

        void onInviteClicked2();
    }
}
