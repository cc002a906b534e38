/*
 * Shows one page of music rooms as a list and opens a room's chat thread when an item is tapped.
 * newInstance stores the page number. onCreate keeps only the cached MediaManager search results
 * whose type equals that number. onCreateView builds the list, its listeners and a
 * GroupContactAdapter over the filtered list. A tap reuses a known thread that has playable media,
 * or else follows the room through StarRoomHelper and creates a new thread; either way the thread
 * goes to the host's OnStarMusicListener.
 */
package com.jalrolix.mocha.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrolix.mocha.adapter.GroupContactAdapter;
import com.jalrolix.mocha.activity.SettingActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.database.model.OfficialAccount;
import com.jalrolix.mocha.helper.ViewHelper;
import com.jalrolix.mocha.helper.api.StarRoomHelper;
import com.jalrolix.mocha.manager.MediaManager;

import java.util.ArrayList;

public class StarMusicFragment extends Fragment {

    private final String TAG = StarMusicFragment.class.getSimpleName();
    private ListView listView;
    private SettingActivity activity;
    /**
     * Rooms for this page, filled once in onCreate and shared with the adapter.
     */
    private ArrayList<OfficialAccount> items;
    private TextView emptyText;
    private View rootView;
    private GroupContactAdapter adapter;
    private ApplicationController application;
    /**
     * Read from the PAGE_NUM argument and compared with each room's type to pick the rooms for
     * this page.
     */
    private int pageNum = 0;
    private OnStarMusicListener listener;

    public interface OnStarMusicListener {
        public void onSongSelected(ChatThread thread);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment StarMusicFragment.
     */
    public static StarMusicFragment newInstance(int pageNum) {
        StarMusicFragment fragment = new StarMusicFragment();
        Bundle args = new Bundle();
        args.putInt("PAGE_NUM", pageNum);
        fragment.setArguments(args);
        return fragment;
    }

    private void initViews(){
        emptyText = (TextView) rootView.findViewById(R.id.empty_list_textview);
        emptyText.setVisibility(View.GONE);
        // An empty page shows a label built from the page number, for example Fragment2 for page
        // 2.
        if (items.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            String fName = "Fragment";
            emptyText.setText(fName+pageNum);
        }
        listView = (ListView) rootView.findViewById(R.id.list);
    }

    /**
     * A thread already known by this number that holds playable media is passed on at once.
     * Otherwise a progress dialog covers the follow request. Its page argument is the cached
     * room's getVisibleUnreadCount, or 0 when MediaManager has no such room. Success creates a
     * room thread from the tapped item's number, name and image; an error shows a generic error
     * toast.
     */
    private void loadSong(final String threadSong, final String threadName, final String threadImage){
        final ChatThread song = application.getMessageManager().findRoomThreadByNumber(threadSong);
        if (song != null && song.hasPlayableMedia()){
            listener.onSongSelected(song);
        } else {
            MediaManager.MediaLoadCallback callback = new MediaManager.MediaLoadCallback() {
                @Override
                public void onSuccess(ArrayList<MediaModel> songs, int pageNum, String title) {
                    activity.dismissProgressDialog();
                    ChatThread song5 = application.getMessageManager().createRoomThread(threadSong, threadName, threadImage, 0, 0);
                    listener.onSongSelected(song5);
                }
                @Override
                public void onError(int responseCode, String msg) {
                    activity.dismissProgressDialog();
                    activity.showToast(R.string.e601_error_but_undefined);
                }
            };

            activity.showProgressDialogByRes("", R.string.loading);
            OfficialAccount os = application.getMediaManager().getItem(threadSong);
            int pageN = 0;
            if (os != null) pageN = os.getVisibleUnreadCount();
            StarRoomHelper.getInstance(application).followRoom(threadSong, pageN, callback);
        }
    }

    private void setupListeners(){
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                ViewHelper.hideKeyboard(activity);
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OfficialAccount song = (OfficialAccount) parent.getItemAtPosition(position);
                // Items without a server id are ignored, since loadSong looks up threads and rooms
                // by that id.
                if (song != null && !TextUtils.isEmpty(song.getServerId())) {
                    loadSong(song.getServerId(), song.getAlias(), song.getAvatarUrl());
                }
            }
        });

        listView.setOnScrollListener(application.newPauseOnScrollListener((AbsListView.OnScrollListener) null));
    }

    private void setupAdapter(){
        adapter = new GroupContactAdapter(application, 1, items);
        listView.setAdapter(adapter);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        // application must be set here because onCreate reads MediaManager through it. A host that
        // does not implement OnStarMusicListener is rejected with ClassCastException.
        super.onAttach(activity);
        this.activity = (SettingActivity) activity;
        this.application = (ApplicationController) activity.getApplication();
        try {
            listener = (OnStarMusicListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after onAttach and before onCreateView. items therefore exists before initViews
        // checks its size and before setupAdapter hands it to the adapter.
        Bundle args = getArguments();
        pageNum = args.getInt("PAGE_NUM");
        items = new ArrayList<>();
        if (application.getMediaManager().getSearchResults().size()>0){
            for (OfficialAccount o : application.getMediaManager().getSearchResults()){
                if (o.getType() == pageNum) items.add(o);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_starmusic_list, container, false);
        initViews();
        setupListeners();
        setupAdapter();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
