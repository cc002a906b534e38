/*
 * Shows a list of translation languages read from a JSON string resource and saves the user's pick
 * to shared preferences. onAttach gets the host activity, resources and preference store, and
 * reads the saved language code, which defaults to the account's current language. onCreateView
 * builds the toolbar, finds the list and calls loadLanguages, which parses the JSON and then calls
 * setupAdapter. setupAdapter marks the saved language as selected and sends row clicks to
 * selectLanguage, which moves the selected flag, stores the new code and redraws the list. The
 * fields languages, selectedLanguage and selectedPosition must stay in step: selectedPosition
 * indexes languages, or is -1 when the saved code is not in the list.
 */
package com.jalrolix.mocha.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrolix.mocha.adapter.LanguageAdapter;
import com.jalrolix.mocha.activity.SettingActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.LanguageItem;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.ui.EllipsisTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TranslationSettingFragment extends Fragment {
    private static final String TAG = "n";

    private SettingActivity settingActivity;
    private ApplicationController app;
    private Resources resources;
    private SharedPreferences preferences;

    private ListView listView;
    private LanguageAdapter adapter;

    private ArrayList<LanguageItem> languages = new ArrayList<>();
    private String selectedLanguage;
    private int selectedPosition;

    /**
     * Scans in list order and returns the index of the first item whose code equals languageCode,
     * or -1 when none does. With duplicate codes only the first one is ever found.
     */
    private int findLanguagePosition(String languageCode) {
        for (int i = 0; i < languages.size(); i++) {
            if (languages.get(i).getLanguageCode().equals(languageCode)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The arguments bundle stays empty because the fragment reads its state from preferences in
     * onAttach.
     */
    public static TranslationSettingFragment newInstance() {
        TranslationSettingFragment fragment = new TranslationSettingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Clicking the row that is already selected does nothing. Example with codes [en, vi, pt] and
     * vi saved (selectedPosition 1): clicking row 2 clears item 1's flag, sets item 2's, stores
     * "pt" and records 2 as the new position.
     */
    private void selectLanguage(int position) {
        if (position != selectedPosition) {
            AppLogger.info(TAG, "setOnItemClickListener: " + position);

            // the saved language may not be in the list, leaving nothing selected
            if (selectedPosition >= 0) {
                languages.get(selectedPosition).setSelected(false);
            }
            selectedLanguage = languages.get(position).getLanguageCode();
            languages.get(position).setSelected(true);
            selectedPosition = position;

            // commit writes synchronously, under the same key that onAttach reads on the next
            // visit.
            preferences.edit().putString("PREF_LANGUAGE_TRANSLATE_SELECTED", selectedLanguage).commit();

            // Only the items' selected flags changed, so the adapter must be told to redraw its
            // rows from them.
            adapter.notifyDataSetChanged();
        }
    }

    private void setupToolbar(LayoutInflater inflater) {
        // Sets this screen's toolbar layout first, so the views below can be looked up in the
        // toolbar fetched after it.
        settingActivity.setCustomViewToolBar(inflater.inflate(R.layout.ab_personal_info, null));
        View mToolbarView = settingActivity.getToolbar();
        TextView mTvwTitle = (EllipsisTextView) mToolbarView.findViewById(R.id.ab_title);
        ImageView mBtnBack = (ImageView) mToolbarView.findViewById(R.id.ab_back_btn);
        TextView mBtnContact = (EllipsisTextView) mToolbarView.findViewById(R.id.ab_skip);

        mTvwTitle.setText(getResources().getString(R.string.title_translation));
        // The view with the skip id is reused as a guide link; clicking it opens the guide URL
        // from resources in whatever app handles ACTION_VIEW.
        mBtnContact.setText(getResources().getString(R.string.title_guide));

        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingActivity.onBackPressed();
            }
        });

        mBtnContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(resources.getString(R.string.translation_url_guide)));
                startActivity(intent);
            }
        });
    }

    private void initListView(View rootView) {
        listView = (ListView) rootView.findViewById(R.id.list_language);
    }

    /**
     * Must run after languages is filled and selectedLanguage is set, because it turns the saved
     * code into a row index. A result of -1 leaves no row selected, and selectLanguage allows for
     * that case.
     */
    private void setupAdapter() {
        selectedPosition = findLanguagePosition(selectedLanguage);
        if (selectedPosition >= 0) {
            languages.get(selectedPosition).setSelected(true);
        }
        LanguageAdapter.OnPositionClickListener listener = new LanguageAdapter.OnPositionClickListener() {
            @Override
            public void onPositionClick(int position) {
                selectLanguage(position);
            }
        };
        adapter = new LanguageAdapter(settingActivity, languages, listener);
        listView.setAdapter(adapter);
    }

    /**
     * Expects an object of the form data.languages[] with language and name fields. It appends one
     * item per entry that has both keys and skips the rest. setupAdapter runs whenever the
     * languages key exists, even for an empty array. It does not run when data or languages is
     * missing or parsing throws, and the list then gets no adapter.
     */
    public void loadLanguages() {
        String rs = resources.getString(R.string.list_language_translate);

        AppLogger.warn(TAG, "response : " + rs);
        try {
            JSONObject object = new JSONObject(rs);
            if (object.has("data")) {
                JSONObject data = object.getJSONObject("data");
                if (data.has("languages")) {
                    JSONArray languageArray = data.getJSONArray("languages");
                    if (languageArray != null && languageArray.length() > 0) {
                        for (int i = 0; i < languageArray.length(); i++) {
                            JSONObject item = languageArray.getJSONObject(i);
                            if (item.has("language") && item.has("name")) {
                                String language = item.getString("language");
                                String name = item.getString("name");
                                languages.add(new LanguageItem(language, name));
                            }
                        }
                    }
                    setupAdapter();
                }
            }
        } catch (JSONException e) {
            AppLogger.error(TAG, "JSONException", e);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        settingActivity = (SettingActivity) activity;
        app = (ApplicationController) settingActivity.getApplicationContext();
        resources = app.getResources();
        // When the key has never been written, the saved code defaults to the account's current
        // language.
        preferences = settingActivity.getSharedPreferences("com.jalrolix.reeng.app", Context.MODE_PRIVATE);
        String lang = app.getAccountManager().getCurrentLanguage();
        selectedLanguage = preferences.getString("PREF_LANGUAGE_TRANSLATE_SELECTED", lang);
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting_translation, container, false);
        setupToolbar(inflater);
        initListView(rootView);
        loadLanguages();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
