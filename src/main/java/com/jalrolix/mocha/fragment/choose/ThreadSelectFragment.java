/*
 * Shows the chat threads held by the message manager as plain text rows, and hands a tapped thread
 * or a search request to the host activity. The host is cast to ThreadSelectListener in onAttach
 * and dropped in onDetach. Every click checks it for null, so taps after detaching do nothing. The
 * list is rebuilt on each onResume, and the threads field keeps the same order as the row labels,
 * so a row position indexes straight into it.
 */
package com.jalrolix.mocha.fragment.choose;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.MediaModel;

import java.util.ArrayList;

/**
 * Lists the stored chat threads for choosing one, with the unread count after the name. A
 * tapped thread goes to the host through onThreadClick, and the header's search button hands over
 * to navigateToSearch. The host (HomeActivity) implements ThreadSelectListener, which also carries
 * the other actions of its home screen.
 */
public class ThreadSelectFragment extends Fragment {
    private ApplicationController application;
    private ThreadSelectListener listener;
    private ListView threadList;
    private TextView emptyText;
    /**
     * Parallel to the adapter's labels: entry i is the thread shown in row i. It is final and
     * reused, so it is cleared rather than replaced.
     */
    private final ArrayList<ChatThread> threads = new ArrayList<>();

    public ThreadSelectFragment() {
    }

    /**
     * The arguments are an empty bundle; the fragment takes no input.
     */
    public static ThreadSelectFragment newInstance() {
        ThreadSelectFragment fragment = new ThreadSelectFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        application = (ApplicationController) activity.getApplication();
        // A failed cast is rethrown with the activity named, so a host without the interface fails
        // at attach time rather than on the first click.
        try {
            listener = (ThreadSelectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ThreadSelectListener");
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_thread_select, container, false);
        threadList = (ListView) rootView.findViewById(R.id.thread_select_list);
        emptyText = (TextView) rootView.findViewById(R.id.thread_select_empty);
        View searchButton = rootView.findViewById(R.id.thread_select_search_btn);
        emptyText.setText(R.string.list_empty);
        threadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The bound on position keeps get from throwing if the row count and threads ever
                // differ.
                if (listener != null && position < threads.size()) {
                    listener.onThreadClick(threads.get(position));
                }
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.navigateToSearch();
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here rather than in onCreateView refreshes names and unread counts each time
        // the screen comes back to the front.
        loadThreads();
    }

    private void loadThreads() {
        // Cleared first so repeated resumes do not append duplicates.
        threads.clear();
        ArrayList<String> names = new ArrayList<>();
        for (ChatThread thread : application.getMessageManager().getThreads()) {
            threads.add(thread);
            int count = thread.getNumOfUnreadMessage();
            // Only a positive count is shown: "Team" with 3 unread becomes "Team (3)", and with 0
            // it stays "Team".
            if (count > 0) {
                names.add(thread.getName() + " (" + count + ")");
            } else {
                names.add(thread.getName());
            }
        }
        // A fresh adapter is built each time; the empty text shows only when no thread came back.
        threadList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        emptyText.setVisibility(threads.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Only onThreadClick and navigateToSearch are called from here; the other methods are actions
     * of the host's other screens.
     */
    public interface ThreadSelectListener {
        void onStateChanged(int first, int second);

        void onClickMedia(MediaModel item);

        void onClickMediaMore(MediaModel item);

        void onContactLongClick(ContactModel contact);

        void onContactCallClick(ContactModel contact);

        void onContactSelected(String number);

        void onThreadClick(ChatThread thread);

        void onAvatarClick(String number, String name, String avatar, String status, String lastAvatar, int gender);

        void onOfficialClick(String companyCode);

        void onRequestResult(String content);

        void navigateToSearch();

        void navigateToOnMedia();

        void navigateToInviteFriend(String number);

        void navigateToContactList();

        void navigateToSettingDetail();

        void navigateToProfile();

        void navigateToSetting();
    }
}
