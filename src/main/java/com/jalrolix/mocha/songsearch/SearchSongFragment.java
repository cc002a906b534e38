/*
 * Drives a song search screen: when its view is created it loads the saved listening history on a
 * background task and shows it, then requests page 1 of the top songs (30 per page) and shows that
 * in its place, with later pages appended as the list scrolls. Each edit of the toolbar search
 * field cancels the previous suggestion request and sends a new one; the grouped JSON reply is
 * filtered, sorted, de-duplicated and capped at ten entries, and an empty field brings the
 * top-song list back. Tapping an entry either hands a complete song to the host activity through
 * SearchSongListener or first fetches the full song by id. All list updates are posted through a
 * Handler that is cleared in onPause and onStop and recreated in onStart and onResume, so results
 * that arrive while it is null are dropped.
 */
package com.jalrolix.mocha.songsearch;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.jalrolix.mocha.activity.SearchSongActivity;
import com.jalrolix.mocha.adapter.ItemAdapter;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.database.model.SearchQuery;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.AppLauncherHelper;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.SortComparators;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.VolleyRequestManager;
import com.jalrolix.mocha.helper.ViewHelper;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.log.TextFormatUtils;
import com.jalrolix.mocha.manager.StrangerMusicManager;
import com.jalrolix.mocha.restful.GsonRequest;
import com.jalrolix.mocha.restful.ResfulSearchQueryObj;
import com.jalrolix.mocha.restful.RestModel;
import com.jalrolix.mocha.restful.RestTopModel;
import com.jalrolix.mocha.restful.SongService;
import com.jalrolix.mocha.restful.UrlBuilder;
import com.jalrolix.mocha.ui.ListViewLoadMore;
import com.jalrolix.mocha.ui.ReengSearchView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SearchSongFragment extends Fragment implements ClickHandler.ClickCallback {
    private static final String TAG = "a";
    /**
     * Filled from the fragment arguments in onCreate, replaced from saved state in
     * onActivityCreated, and written back in onSaveInstanceState; -1 remains when neither source
     * supplies a value.
     */
    private int actionCode = -1;
    /**
     * Last top-song page that returned data. Load-more asks for page + 1, and it is only advanced
     * inside a successful response, so a failed request leaves it unchanged.
     */
    private int page = 1;
    /**
     * Both flags stay at their initial values until the first non-empty top-song page arrives, so
     * load-more does nothing before that. endOfList becomes true again when a page comes back
     * empty.
     */
    private boolean loaded = false;
    private boolean endOfList = true;
    private ApplicationController app;
    private StrangerMusicManager mediaBusiness;
    private SearchSongActivity activity;
    private SearchSongListener listener;
    private ClickHandler.ClickCallback clickListener;

    private View rootView;
    private View actionBarView;
    private LinearLayout backLayout;
    private ReengSearchView searchView;
    private ImageView moreButton;
    private ListViewLoadMore listView;
    private ProgressBar progressBar;
    private View headerView;
    private TextView headerText;
    private TextView notFoundText;
    private TextView emptyNoteText;
    private ImageView keengLogo;
    /**
     * Base list shown when the search field is empty: the history first, then top-song page 1,
     * extended in place by later pages.
     */
    private ArrayList<MediaModel> mediaList;
    /**
     * Replaced by an empty list in loadLocalSongs and refilled by each suggestion response, so
     * loadLocalSongs must run before the first search reply arrives.
     */
    private ArrayList<SearchQuery> searchQueries;
    private SharedPreferences prefs;
    private ItemAdapter adapter;
    /**
     * Shared by showTopSongs and showSearchResults; each call builds a fresh copy here before
     * handing it to the adapter.
     */
    private ArrayList<Object> displayList;
    private JsonObjectRequest searchRequest;
    /**
     * Null from onPause or onStop until onStart or onResume; both show methods return early while
     * it is null.
     */
    private Handler handler;
    private LocalSongsTask loadTask;
    /**
     * Set in onPause when the history task had not finished, so that onResume starts it again
     * instead of leaving the list empty.
     */
    private boolean pendingLocalLoad = false;
    private Resources resources;

    /**
     * Creates a new instance of this fragment with the given action code.
     *
     * @param actionCode action code stored in the fragment arguments
     * @return A new instance of SearchSongFragment.
     */
    public static SearchSongFragment newInstance(int actionCode) {
        // The action code travels in the arguments Bundle so it survives re-creation; onCreate
        // reads it back under the same "actionCode" key.
        SearchSongFragment fragment = new SearchSongFragment();
        Bundle args = new Bundle();
        args.putInt("actionCode", actionCode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the listening history off the UI thread; onPostExecute runs on the UI thread, where
     * the views can be touched.
     */
    private class LocalSongsTask extends AsyncTask<Void, Void, ArrayList<MediaModel>> {

        protected ArrayList<MediaModel> doInBackground(Void... params) {
            // Runs on the worker thread; the database read happens in fetchSongs.
            return fetchSongs(params);
        }

        protected ArrayList<MediaModel> fetchSongs(Void... params) {
            return mediaBusiness.getMusicHistory();
        }

        protected void onPostExecute(ArrayList<MediaModel> result) {
            onSongsLoaded(result);
        }

        @Override
        protected void onPreExecute() {
            // Shown before the read starts; showInitialSongs hides it again once the result is in.
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        /**
         * Displays the history, then starts page 1 of the top songs. When that page returns it
         * goes through showInitialSongs as well and replaces the history on screen while the
         * search field is empty.
         */
        private void onSongsLoaded(ArrayList<MediaModel> result) {
            if (result != null && !result.isEmpty()) {
                progressBar.setVisibility(View.GONE);
            }
            // Kept so that clearing the search field before the top songs arrive can still show
            // the history.
            mediaList = result;
            showInitialSongs(mediaList);
            // load the first page of top songs
            loadTopSongs(1);
            super.onPostExecute(result);
        }
    }

    /**
     * Builds the suggestion URL: a JSON reply for query q, limited to the listed fields, grouped
     * by type with up to 10 documents per group. The caller passes text that has already been
     * stripped of accents and trimmed.
     */
    private String buildSearchUrl(String textSearch){
        String url = DomainManager.getInstance(activity).getKeengMediaApiUrl(AppConstants.ServiceCommand.MEDIA2_SEARCH_SUGGESTION);
        UrlBuilder builder = new UrlBuilder(url, true);
        builder.appendParam("wt", "json");
        builder.appendParam("q", textSearch);
        builder.appendParam("fl", "id,score,listen_no,type,full_name,full_singer,image");
        builder.appendParam("indent", true);
        builder.appendParam("group", true);
        builder.appendParam("qt", "artistAutoComplete");
        builder.appendParam("group.field", "type");
        builder.appendParam("group.limit", 10);

        return builder.toString();
    }

    /**
     * Three controls come from the activity's toolbar and the rest from the inflated layout, so
     * the activity's toolbar has to exist before onCreateView runs.
     */
    private void initViews(View rootView, LayoutInflater inflater) {
        actionBarView = activity.getToolbar();
        backLayout = (LinearLayout) actionBarView.findViewById(R.id.ab_back_ll);
        searchView = (ReengSearchView) actionBarView.findViewById(R.id.ab_search_view);
        moreButton = (ImageView) actionBarView.findViewById(R.id.ab_more_btn);
        listView = (ListViewLoadMore) rootView.findViewById(R.id.search_song_listview);
        progressBar = (ProgressBar) rootView.findViewById(R.id.search_song_progressbar);
        headerView = rootView.findViewById(R.id.search_song_header);
        headerText = (TextView) rootView.findViewById(R.id.search_song_header_text);
        emptyNoteText = (TextView) rootView.findViewById(R.id.search_song_note_empty);
        notFoundText = (TextView) rootView.findViewById(R.id.search_song_note_not_found);
        keengLogo = (ImageView) rootView.findViewById(R.id.search_song_header_logo_keeng);

        searchView.setHint(resources.getString(R.string.search_song_hint));
        // Starts with empty text so the list opens in top-song mode instead of search mode.
        searchView.setText("");
        moreButton.setVisibility(View.GONE);

        progressBar.setVisibility(View.VISIBLE);

        // Lets a touch anywhere in the layout dismiss the soft keyboard.
        ViewHelper.setupHideKeyboardOnTouch(rootView, activity);
    }

    private void setupBackButton(){
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden before navigating back so it does not stay open over the
                // previous screen.
                ViewHelper.hideSoftKeyboard2(searchView, activity);
                activity.onBackPressed();
            }
        });
    }

    private void setupSearchView(){
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Fires on every character change, so each keystroke cancels and replaces the
                // pending suggestion request.
                searchSongs(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                // Passes false to the clear-icon helper while text is present and true when the
                // field is empty; onDrawableClick below passes true after it empties the field.
                if (text != null && text.length() > 0) {
                    ViewHelper.setClearIconVisible(activity, searchView, false);
                } else {
                    ViewHelper.setClearIconVisible(activity, searchView, true);
                }
            }
        });
        searchView.setDrawableClickListener(new ReengSearchView.DrawableClickListener() {
            @Override
            public void onDrawableClick(ReengSearchView.DrawableClickListener.DrawablePosition target) {
                switch (target) {
                    // Only the right-hand drawable reacts: it empties the field, and the text
                    // watcher then runs searchSongs with an empty string, which brings back the
                    // base list.
                    case RIGHT:
                        searchView.setText("");
                        ViewHelper.setClearIconVisible(activity, searchView, true);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onDrawableClick(int target) {
            }
        });
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both branches return false, so the event is never consumed and the default
                // editor action still runs after the keyboard is hidden on Done.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ViewHelper.hideSoftKeyboard2(searchView, activity);
                    return false;
                }
                return false;
            }
        });
        searchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the touch continue to the field's own handling, such as
                // placing the cursor, after the keyboard is shown.
                ViewHelper.showKeyboard(activity, searchView);
                return false;
            }
        });
    }

    private void setupListView(){
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Scrolling or touching the list hides the keyboard; returning false keeps
                // scrolling and clicks working.
                ViewHelper.hideKeyboard(activity);
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // check listener
                if (listener == null) {
                    return;
                }
                // check network
                if (!app.getNetworkManager().isConnected()) {
                    activity.showToast(R.string.connect_server_error);
                    return;
                }
                final Object item = parent.getItemAtPosition(position);

                if (item instanceof MediaModel) {
                    MediaModel model = (MediaModel) item;
                    // A song that already has both a media URL and an image is complete: it is
                    // saved and reported at once. Otherwise the full record is fetched by id and
                    // reported when the reply arrives.
                    if(!TextUtils.isEmpty(model.getMedia_url()) && !TextUtils.isEmpty(model.getImage())){
                        AppLogger.info(TAG, "found song --> don't need to request");
                        mediaBusiness.saveMedia(model);
                        notifySongSelected(model);
                        // The long id is narrowed to int only to format the analytics label.
                        int songId = (int) model.getId();
                        activity.trackEventWithLabel(R.string.ga_category_top_together_listening, model.getName(), String.format(resources.getString(R.string.ga_label_song_item), songId));
                    } else {
                        fetchSong(model.getId(), false);
                    }
                } else if (item instanceof SearchQuery) {
                    SearchQuery searchQuery = (SearchQuery) item;
                    // Search suggestions carry only an id, so they always need the full song
                    // fetched.
                    fetchSong(searchQuery.getId(), false);
                }
            }
        });

        // The scroll callbacks are wrapped by the application's pause-on-scroll listener and
        // forwarded to the list, which uses them to detect when to load more.
        listView.setOnScrollListener(app.newPauseOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                listView.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }));
    }

    private void setupLogoClick() {
        keengLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String packageId = AppLauncherHelper.getKeengPackageName(app);
                AppLogger.warn(TAG, "keengPackageId: " + packageId);
                // "-" is the value that marks no package found; in that case the web page opens,
                // but only for a valid account.
                if (!"-".equals(packageId)) {
                    activity.trackEventByIdAndLabel(R.string.ga_category_keeng, R.string.ga_action_interaction, resources.getString(R.string.ga_label_click_logo_keeng) + packageId);
                    AppLauncherHelper.launchPackage(activity, app, packageId);
                } else {
                    if(app.getAccountManager().isValidAccount()){
                        // The web address comes from shared preferences, with a built-in default
                        // when none is stored.
                        String webUrl = app.getSharedPreferences("com.jalrolix.reeng.app", 0).getString("pref_url_music_web", "http://music.example");
                        activity.trackEventByIdAndLabel(R.string.ga_category_keeng, R.string.ga_action_interaction, resources.getString(R.string.ga_label_click_logo_keeng_web) + webUrl);
                        listener.openWebUrl(webUrl);
                    }
                }
            }
        });
    }

    private void setupListeners() {
        setupListView();
        setupBackButton();
        setupSearchView();
        setupLogoClick();
    }

    /**
     * Installed from showTopSongs together with the adapter, on the path where that method creates
     * it.
     */
    private void setupLoadMore() {
        listView.setOnLoadMoreListener(new ListViewLoadMore.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // A next page is requested only with a valid account, after at least one page has
                // loaded, while more pages may exist, and while the search field is empty; the
                // footer is hidden in every other case.
                if (app.getAccountManager().isValidAccount() && !endOfList && loaded && searchView != null && TextUtils.isEmpty(searchView.getText().toString())) {
                    // For example, after page 2 has loaded, page is 2 and this requests page 3.
                    // page itself changes only when that response has data.
                    int loadMoreNextPage = page + 1;
                    loadTopSongs(loadMoreNextPage);
                } else {
                    listView.hideFooter();
                }
            }
        });

        listView.setOnClickFooterOnLoadFail(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the failure footer only hides it and does not retry.
                listView.hideFooter();
            }
        });
    }

    /**
     * Row menu callback from the adapter. Unlike a row tap, it plays the song instead of reporting
     * it to the listener, and it acts only for menu id 1023.
     */
    @Override
    public void onItemClick2(View view, Object object, int menuId) {
        if (menuId != 1023) {
            return;
        }
        if (object instanceof MediaModel) {
            MediaModel model = (MediaModel) object;
            // The same completeness test as the row tap: a song with a URL and an image plays at
            // once, and anything else is fetched by id with play set to true.
            if(!TextUtils.isEmpty(model.getMedia_url()) && !TextUtils.isEmpty(model.getImage())){
                playMedia(model);
            } else {
                fetchSong(model.getId(), true);
            }
        } else if (object instanceof SearchQuery) {
            SearchQuery model = (SearchQuery) object;
            fetchSong(model.getId(), true);
        }
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);
        // Saved state wins over the arguments value set in onCreate, because this callback runs
        // later.
        if(arg0 != null) {
            actionCode =  arg0.getInt("actionCode");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be a SearchSongActivity, or this cast throws before the listener check
        // below.
        this.activity = (SearchSongActivity) activity;
        app = (ApplicationController) this.activity.getApplication();
        try {
            listener = (SearchSongListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        resources = this.activity.getResources();
        // The history reads and saves in this class all go through this object.
        mediaBusiness = app.getCallManager();
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            actionCode = getArguments().getInt("actionCode");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Order matters: the views must exist before the history task shows its progress bar, and
        // the listeners are attached afterwards to the same views.
        rootView = inflater.inflate(R.layout.fragment_search_song, container, false);
        initViews(rootView, inflater);

        //query local song
        loadLocalSongs();

        //setup listview, back button, search view and logo
        setupListeners();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        AppLogger.warn(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that late network replies see a null listener and do not report a selection.
        listener = null;
    }

    @Override
    public void onPause() {
        AppLogger.warn(TAG, "OnPause");
        handler = null;
        ViewHelper.hideSoftKeyboard2(searchView, activity);
        if (loadTask != null) {
            // An unfinished task is recorded here so that onResume can start a new one, since a
            // cancelled task never delivers its result.
            pendingLocalLoad = loadTask.getStatus() != AsyncTask.Status.FINISHED;
            loadTask.cancel(true);
            loadTask = null;
        }
        clickListener = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        AppLogger.warn(TAG, "OnResume");
        // onStart normally created the handler already; this covers a resume without a fresh start
        // after onPause cleared it.
        if (handler == null) {
            handler = new Handler();
        }
        // The adapter receives whatever this field holds when the adapter is created; it is set
        // here and cleared in onPause.
        clickListener = this;
        if (pendingLocalLoad) {
            pendingLocalLoad = false;
            loadLocalSongs();
        }
        // Focuses the search field each time the fragment comes back to the front.
        searchView.requestFocus();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("actionCode", actionCode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        handler = new Handler();
        super.onStart();
    }

    @Override
    public void onStop() {
        AppLogger.warn(TAG, "onStop");
        handler = null;
        // Cancels the suggestion and top-song requests so their replies do not arrive after the
        // fragment has stopped.
        if (searchRequest != null) {
            searchRequest.cancel();
        }

        VolleyRequestManager.getInstance(activity).cancelPendingRequests(SongService.TOP_SONG_TAG);
        super.onStop();
    }

    private void notifySongSelected(MediaModel mediaModel) {
        listener.onSongSelected(mediaModel);
    }

    private void playMedia(MediaModel mediaModel) {
        // The song is stored before it is opened, the same save step used before
        // notifySongSelected.
        mediaBusiness.saveMedia(mediaModel);
        AppLauncherHelper.openMediaUrl(activity, mediaModel, app);
    }

    /**
     * executeOnExecutor needs API 11, hence the annotation; older devices fall back to the plain
     * execute call.
     */
    @TargetApi(11)
    private void loadLocalSongs() {
        // The preferences are loaded here because loadTopSongs writes its timestamp into them, and
        // that method is first called only after this task completes.
        prefs = app.getSharedPreferences("com.jalrolix.reeng.app", Context.MODE_PRIVATE);
        searchQueries = new ArrayList<SearchQuery>();
        // Any earlier task is cancelled so two history reads never race to set mediaList.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new LocalSongsTask();
        if (DeviceUtils.supportsParallelTask()) {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            loadTask.execute();
        }
    }

    private void loadTopSongs(int pageNumber) {
        final SongService songService = new SongService(activity);
        // Any earlier top-song request is cancelled first, so a reply for an older page cannot
        // land after a newer request.
        VolleyRequestManager.getInstance(activity).cancelPendingRequests(SongService.TOP_SONG_TAG);
        songService.getTopSongs(30, pageNumber, new Response.Listener<RestTopModel>() {
            @Override
            public void onResponse(RestTopModel response) {
                AppLogger.warn(TAG, "getListTopSong:repone");
                if (response.getData() != null && !response.getData().isEmpty()) {
                    AppLogger.warn(TAG, "getListTopSong:havedata");
                    ArrayList<MediaModel> data = response.getData();
                    // Page state changes only when data came back; an empty reply marks the end of
                    // the list and leaves page where it was.
                    page = pageNumber;
                    loaded = true;
                    endOfList = false;
                    // Page 1 replaces the base list and saves it locally; any later page is
                    // appended to it and the load-more footer is hidden.
                    if (pageNumber == 1) {
                        showInitialSongs(data);
                    } else {
                        appendTopSongs(data);
                        listView.hideFooter();
                    }
                    // Records when top songs were last fetched, in the preferences loaded by
                    // loadLocalSongs.
                    prefs.edit().putLong("pref_timestamp_get_top_song", TimeHelper.getCurrentTimeMillis()).commit();
                } else {
                    endOfList = true;
                    listView.hideFooter();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLogger.error(TAG, "VolleyError", error);
            }
        });
    }

    private void showInitialSongs(ArrayList<MediaModel> results) {
        progressBar.setVisibility(View.GONE);
        mediaList = results;
        String textSearch = searchView.getText().toString();
        // The base list is always stored, but shown only when no search text is present, so a
        // reply that arrives while the user is typing does not overwrite the suggestions.
        if(textSearch == null || textSearch.isEmpty()){
            showTopSongs(mediaList);
        }
        // The list is saved right after the database release call, in this order, each time a base
        // list is set.
        mediaBusiness.releaseDb();
        mediaBusiness.saveMediaList(mediaList);
    }

    private void appendTopSongs(ArrayList<MediaModel> results) {
        progressBar.setVisibility(View.GONE);
        // Extends mediaList in place, so the list restored when the search field is emptied
        // includes every page loaded so far.
        mediaList.addAll(results);
        String textSearch = searchView.getText().toString();
        if(textSearch == null || textSearch.isEmpty()){
            showTopSongs(mediaList);
        }
    }

    private void showTopSongs(final ArrayList<MediaModel> results) {
        // Without a handler the fragment is paused or stopped, and the update is dropped.
        if (handler == null) {
            return;
        }
        if (results == null) {
            displayList = new ArrayList<Object>();
        } else {
            // The adapter gets a fresh copy, so later changes to mediaList reach the screen only
            // through another call here.
            displayList = new ArrayList<Object>(results);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The first call creates the adapter and installs load-more; later calls swap in
                // the items and refresh the list.
                if (adapter == null) {
                    adapter = new ItemAdapter(activity, displayList, clickListener);
                    listView.setAdapter(adapter);
                    setupLoadMore();
                } else {
                    adapter.setItems(displayList);
                    adapter.notifyDataSetChanged();
                }
                notFoundText.setVisibility(View.GONE);
                // An empty list shows the no-data note in the header; otherwise the header shows
                // the top-songs title.
                if (displayList == null || displayList.isEmpty()) {
                    headerView.setVisibility(View.VISIBLE);
                    headerText.setVisibility(View.GONE);
                    emptyNoteText.setVisibility(View.VISIBLE);
                    emptyNoteText.setText(resources.getString(R.string.search_song_nodata));
                } else {
                    headerView.setVisibility(View.VISIBLE);
                    headerText.setVisibility(View.VISIBLE);
                    headerText.setText(resources.getString(R.string.search_song_top));
                    emptyNoteText.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Fetches the full song by id. isPlaySong decides what happens to a reply that has a media
     * URL: true plays it, false saves it and reports it to the listener.
     */
    public void fetchSong(long songId, final boolean isPlaySong) {
        String url = DomainManager.getInstance(activity).getKeengServiceApiUrl(AppConstants.ServiceCommand.SERVICE_GET_SONG);
        UrlBuilder builder = new UrlBuilder(url);
        builder.appendParam("id", songId);
        // This local listener hides the field of the same name, so the field is reached through
        // SearchSongFragment.this.
        Response.Listener<RestModel> listener = new Response.Listener<RestModel>() {
            @Override
            public void onResponse(RestModel response) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                // A missing song record or a detached listener both lead to the connection error
                // toast.
                if (response.getData() != null && SearchSongFragment.this.listener != null) {
                    // A record with no media URL is not usable and shows the undefined-error toast
                    // instead.
                    if (!TextUtils.isEmpty(response.getData().getMedia_url())) {
                        if (isPlaySong) {
                            playMedia(response.getData());
                        } else {
                            mediaBusiness.saveMedia(response.getData());
                            notifySongSelected(response.getData());
                        }
                        return;
                    } else {
                        activity.showToast(R.string.e601_error_but_undefined);
                    }
                } else {
                    activity.showToast(R.string.connect_server_error);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (activity != null) {
                    activity.showToast(R.string.connect_server_error);
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        };

        GsonRequest<RestModel> request = new GsonRequest<RestModel>(Request.Method.GET, builder.toString(),
                RestModel.class, null, listener, errorListener);
        // The reply may be served from the request queue's cache, so the same id can be answered
        // without a new network call.
        request.setShouldCache(true);
        VolleyRequestManager.getInstance(app).addToRequestQueue(request, SongService.SONG_TAG, true);
        // The progress bar is shown after the request is queued; both callbacks hide it again.
        progressBar.setVisibility(View.VISIBLE);
    }

    private void searchSongs(String textSearch) {
        // Only the newest query matters, so the previous request is cancelled before a new one is
        // built.
        if(searchRequest != null){
            searchRequest.cancel();
        }
        notFoundText.setVisibility(View.GONE);
        emptyNoteText.setVisibility(View.GONE);
        // Accents are stripped and the text trimmed, so input made only of spaces counts as empty
        // and goes back to the base list.
        String query = TextFormatUtils.removeVietnameseAccents(textSearch).trim();
        if (!query.equals("")) {
            final String url = buildSearchUrl(query);
            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    try {
                        ResfulSearchQueryObj resfulSearchQueryObj = new Gson().fromJson(jsonObject.toString(), ResfulSearchQueryObj.class);
                        ArrayList<SearchQuery> items = new ArrayList();
                        // Walks every type group and every document in each group; an unexpected
                        // reply structure throws and ends in the catch below with nothing shown.
                        ArrayList<ResfulSearchQueryObj.Group> groups = resfulSearchQueryObj.grouped.result.groups;
                        for (int j = 0; j < groups.size(); j++) {
                            ArrayList<ResfulSearchQueryObj.SearchResult> results = groups.get(j).doclist.docs;
                            for (int i = 0; i < results.size(); i++) {
                                ResfulSearchQueryObj.SearchResult searchResult = results.get(i);
                                SearchQuery searchQuery = new SearchQuery();
                                searchQuery.setId(searchResult.id);
                                searchQuery.setType(searchResult.getTypeCode());
                                searchQuery.setTypeSearchAt(3);
                                searchQuery.setListenNo(searchResult.listenNo);
                                // The fractional score is scaled to an int for sorting, so 0.75
                                // becomes 750000 and any digits beyond six decimal places are
                                // dropped.
                                searchQuery.setScore((int) (searchResult.score * 1000000));
                                searchQuery.setImage(searchResult.image);
                                // When the name equals the singer, the name alone is the key;
                                // otherwise the key is "name + singer" when a singer is present,
                                // so the same title by different singers stays distinct.
                                if (searchResult.fullName.equals(searchResult.fullSinger)) {
                                    searchQuery.setKeyQuery(searchResult.fullName);
                                    searchQuery.setName(searchResult.fullName);
                                } else {
                                    if (searchResult.fullSinger != null) {
                                        searchQuery.setKeyQuery(searchResult.fullName + " + " + searchResult.fullSinger);
                                        searchQuery.setSinger(searchResult.fullSinger);
                                    } else {
                                        searchQuery.setKeyQuery(searchResult.fullName);
                                    }
                                    searchQuery.setName(searchResult.fullName);
                                }
                                // Only results whose type code is 1 are kept; every other type is
                                // discarded.
                                switch (searchQuery.getType()) {
                                    case 1:
                                        items.add(searchQuery);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // Sorted before de-duplication, so when two results share a key the one
                        // that sorts first is kept.
                        Collections.sort(items, SortComparators.searchQueryComparator());

                        Map<String, String> checkDupplicate = new HashMap<String, String>();

                        int countItem = 0;
                        searchQueries.clear();
                        checkDupplicate.clear();
                        for (int i = 0; i < items.size(); i++) {
                            // put returns the old value, so null marks the first time a key is
                            // seen. For keys A, A, B only the first A and B are added; counting
                            // stops at 10 unique entries.
                            String current = checkDupplicate.put(items.get(i).getKeyQuery(), "1");
                            if (current == null) {
                                searchQueries.add(items.get(i));
                                ++countItem;
                            }
                            if (countItem == 10) {
                                break;
                            }
                        }
                        showSearchResults(searchQueries);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Hidden whether or not parsing succeeded.
                    progressBar.setVisibility(View.GONE);
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    AppLogger.error(TAG, "VolleyError", error);
                    progressBar.setVisibility(View.GONE);
                }
            };

            searchRequest = new JsonObjectRequest(Request.Method.GET, url, listener, errorListener);
            ((JsonObjectRequest) searchRequest).setShouldCache(true);
            progressBar.setVisibility(View.VISIBLE);
            // The suggestion request is queued with no tag, so it is cancelled only through the
            // searchRequest field, not by tag in onStop.
            VolleyRequestManager.getInstance(activity).addToRequestQueue(searchRequest, null, false);
        } else {
            progressBar.setVisibility(View.GONE);
            // Empty text after trimming restores the base list without any network call.
            showInitialSongs(mediaList);
        }
    }

    /**
     * The parameter hides the field of the same name, so the field is always reached through
     * SearchSongFragment.this.
     */
    private void showSearchResults(final ArrayList<SearchQuery> displayList) {
        if (handler == null) {
            return;
        }
        if (displayList == null) {
            this.displayList = new ArrayList<Object>();
        } else {
            this.displayList = new ArrayList<Object>(displayList);
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Unlike showTopSongs, creating the adapter here does not set up load-more.
                if (adapter == null) {
                    adapter = new ItemAdapter(activity, SearchSongFragment.this.displayList, clickListener);
                    listView.setAdapter(adapter);
                } else {
                    adapter.setItems(SearchSongFragment.this.displayList);
                    adapter.notifyDataSetChanged();
                }
                emptyNoteText.setVisibility(View.GONE);
                // Search mode hides the header entirely and uses only the not-found note, which
                // shows when nothing survived the filtering.
                headerView.setVisibility(View.GONE);
                if (SearchSongFragment.this.displayList == null || SearchSongFragment.this.displayList.isEmpty()) {
                    headerText.setVisibility(View.GONE);
                    notFoundText.setVisibility(View.VISIBLE);
                    notFoundText.setText(resources.getString(R.string.search_song_not_found));
                } else {
                    headerText.setVisibility(View.GONE);
                    notFoundText.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The host activity must implement this; onAttach casts to it and throws if it does not.
     */
    public interface SearchSongListener {
        void onSongSelected(MediaModel mediaModel);

        void openWebUrl(String webUrl);
    }

}
