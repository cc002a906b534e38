package com.jalrolix.mocha.fragment.setting;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrolix.mocha.activity.SettingActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatThread;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Search opened from the room list (SettingActivity.onSearchRequested). Filters the stored threads
 * by name as the user types; a tapped result is handed to onSongSelected, which opens the chat.
 * The back button hands control to onSearchBackPressed, which shows the room list again.
 */
public class SearchSettingFragment extends Fragment {
    private SettingActivity activity;
    private ApplicationController application;
    private OnFragmentInteractionListener listener;
    private OnSearchListener searchListener;

    private EditText searchEdit;
    private TextView emptyText;
    private ListView resultList;
    private final ArrayList<ChatThread> results = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public SearchSettingFragment() {
    }

    public static SearchSettingFragment newInstance() {
        SearchSettingFragment fragment = new SearchSettingFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (SettingActivity) activity;
        application = (ApplicationController) activity.getApplication();
        try {
            listener = (OnFragmentInteractionListener) activity;
            searchListener = (OnSearchListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener and OnSearchListener");
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        searchListener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_setting, container, false);
        activity.setCustomViewToolBar(inflater.inflate(R.layout.ab_search_setting, null));
        View toolbarView = activity.getToolbar();
        ImageView backButton = (ImageView) toolbarView.findViewById(R.id.ab_back_btn);
        searchEdit = (EditText) toolbarView.findViewById(R.id.ab_search_view);
        emptyText = (TextView) rootView.findViewById(R.id.search_empty_text);
        resultList = (ListView) rootView.findViewById(R.id.search_result_list);

        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
        resultList.setAdapter(adapter);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null && position < results.size()) {
                    listener.onSongSelected(results.get(position));
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchListener != null) searchListener.onSearchBackPressed();
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString());
            }
        });
        search("");
        return rootView;
    }

    private void search(String text) {
        String key = text.trim().toLowerCase(Locale.getDefault());
        results.clear();
        ArrayList<String> names = new ArrayList<>();
        if (!TextUtils.isEmpty(key)) {
            for (ChatThread thread : application.getMessageManager().getThreads()) {
                String name = thread.getName();
                if (name != null && name.toLowerCase(Locale.getDefault()).contains(key)) {
                    results.add(thread);
                    names.add(name);
                }
            }
        }
        adapter.clear();
        adapter.addAll(names);
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(!TextUtils.isEmpty(key) && results.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public interface OnFragmentInteractionListener {
        void onSongSelected(ChatThread thread);
    }

    public interface OnSearchListener {
        void onSearchBackPressed();
    }
}
