/*
 * Shows a searchable list of OfficialAccount entries taken from the media manager and opens a chat
 * thread for the one tapped. onAttach caches the hosting SettingActivity, the account list and two
 * callbacks, so the host must implement OnRoomListListener and OnGroupListInteractionListener.
 * onCreateView wires the toolbar and list views, then resetSearch runs an empty-keyword search so
 * the full list appears at once. Each later text edit cancels the running SearchContactTask and
 * starts another, whose filterContacts result reaches showResults on the UI thread. Tapping a row
 * either hands back an already joined ChatThread or asks StarRoomHelper to follow the room first
 * and builds the thread once that succeeds.
 */
package com.jalrolix.mocha.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrolix.mocha.adapter.GroupContactAdapter;
import com.jalrolix.mocha.activity.SettingActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.manager.MediaManager;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.OfficialAccount;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.ViewHelper;
import com.jalrolix.mocha.helper.api.StarRoomHelper;
import com.jalrolix.mocha.ui.ReengSearchView;
import com.jalrolix.mocha.log.AppLogger;

import java.util.ArrayList;

public class GroupListFragment extends Fragment {

	private final static String TAG = GroupListFragment.class.getSimpleName();

	/**
	 * Host activity, cast in onAttach; its toolbar holds the search views, and it shows the
	 * progress dialogs and toasts.
	 */
	private SettingActivity activity;
	private ApplicationController appController;
	private ListView listView;
	private View searchLayout;
	private ReengSearchView searchView;
	/**
	 * Holds only the latest search. searchContact and onPause cancel it before replacing or
	 * dropping it, and a cancelled AsyncTask skips onPostExecute, so an older result cannot
	 * overwrite a newer one.
	 */
	private SearchContactTask searchTask;
	private TextView noteText;
	private Resources resources;
	/**
	 * The media manager's list as returned, read once per attach; each search filters a new list
	 * built from it, and when it is null or empty searchContact starts no task.
	 */
	private ArrayList<OfficialAccount> contacts;
	private View rootView;
	private OnRoomListListener roomListener;
	private OnGroupListInteractionListener interactionListener;
	/**
	 * Created by the first result that reaches showResults; later results replace its items
	 * instead of building a new adapter.
	 */
	private GroupContactAdapter adapter;
	private View toolbarView;
	private ProgressBar loadingProgress;
	private View detailLayout;
	private ImageView backButton;
	private ImageView searchBackButton;
	private ImageView moreButton;
	private ImageView searchButton;

	/**
	 * The argument Bundle is empty, and nothing in this fragment reads arguments.
	 */
	public static GroupListFragment newInstance() {
		GroupListFragment fragment = new GroupListFragment();
		fragment.setArguments(new Bundle());
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// These casts throw ClassCastException unless the host is a SettingActivity implementing
		// both listener interfaces; the rethrows only add the activity to the message.
		this.activity = (SettingActivity) activity;
		appController = (ApplicationController) activity.getApplication();
		resources = this.activity.getResources();
		contacts = appController.getMediaManager().getMediaList();
		try {
			roomListener = (OnRoomListListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentListRoomListener");
		}
		try {
			interactionListener = (OnGroupListInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_group_list, container, false);
		// Order matters: setupToolbar looks up every view the later calls use, and resetSearch
		// empties the field before the TextWatcher is added, so that clearing does not start a
		// second search.
		setupToolbar(rootView, inflater);
		resetSearch();
		setupSearchListeners();
		setupBackListener();
		setupListListeners();
		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
		// cancel search
		if (searchTask != null) {
			searchTask.cancel(true);
			searchTask = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Runs filterContacts off the UI thread and passes the matches to showResults on the UI
	 * thread. setContacts must be called before execute, and only the first keyword argument is
	 * read.
	 */
	private class SearchContactTask extends AsyncTask<String, Void, ArrayList<OfficialAccount>> {

		private ArrayList<OfficialAccount> contacts;

		public void setContacts(ArrayList<OfficialAccount> contacts) {
			this.contacts = contacts;
		}

		@Override
		protected ArrayList<OfficialAccount> doInBackground(String... strings) {
			String keyword = strings[0];
			return filterContacts(keyword, contacts);
		}

		@Override
		protected void onPostExecute(ArrayList<OfficialAccount> contacts) {
			onResultReceived(contacts);
			super.onPostExecute(contacts);
		}

		protected void onResultReceived(ArrayList<OfficialAccount> contacts) {
			showResults(contacts);
		}
	}

	/**
	 * Trims and normalizes the keyword, splits it on whitespace and keeps only accounts with a
	 * non-null id whose normalized name contains every word, narrowing the list one word at a
	 * time. Example, if normalize leaves plain lowercase names unchanged: keyword "ab cd" over
	 * names "abcd", "ab" and "xcd" keeps "abcd" and "ab" after "ab", then only "abcd" after "cd".
	 * A non-empty keyword with a null list gives an empty list; an empty keyword gives a copy of
	 * contactList.
	 */
	private ArrayList<OfficialAccount> filterContacts(String keyword, ArrayList<OfficialAccount> contactList) {
		keyword = keyword.trim();
		keyword = ClipboardHelper.getInstance().normalize(keyword);
		if (keyword != null && keyword.length() > 0) {
			String[] keys = keyword.split("\\s+");
			if (contactList != null) {
				ArrayList<OfficialAccount> contactlistTemp = new ArrayList<>(contactList);
				for (String key : keys) {
					if (key.trim().length() > 0) {
						ArrayList<OfficialAccount> result = new ArrayList<>();
						for (OfficialAccount contact : contactlistTemp) {
							String normalizeName = ClipboardHelper.getInstance().normalize(contact.getName());
							if (contact.getId() != null && normalizeName != null && normalizeName.contains(key)) {
								// Accounts that share an id collapse to the first one met, so each
								// result holds an id at most once.
								if (!containsContact(result, contact)) {
									result.add(contact);
								}
							}
						}
						// The next word is matched only against the survivors, so a contact must
						// match all words.
						contactlistTemp = result;
					}
				}
				return contactlistTemp;
			} else {
				return new ArrayList<OfficialAccount>();
			}
		}
		return new ArrayList<>(contactList);
	}

	/**
	 * Linear scan comparing ids with equals; filterContacts adds only contacts with a non-null id,
	 * so the getId() of each listed contact is non-null.
	 */
	private boolean containsContact(ArrayList<OfficialAccount> list, OfficialAccount value) {
		for (OfficialAccount contact : list) {
			if (contact.getId().equals(value.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces the toolbar's custom view with the contacts bar, then looks up its buttons and
	 * search row from the toolbar as it now stands. Back, search, more and the detail row are
	 * hidden so only the search row shows.
	 */
	private void setupToolbar(View rootView, final LayoutInflater inflater) {
		activity.setCustomViewToolBar(inflater.inflate(R.layout.ab_contacts, null));
		toolbarView = activity.getToolbar();
		backButton = (ImageView) toolbarView.findViewById(R.id.ab_back_btn);
		moreButton = (ImageView) toolbarView.findViewById(R.id.ab_more_btn);
		searchButton = (ImageView) toolbarView.findViewById(R.id.ab_search_btn);

		searchBackButton = (ImageView) toolbarView.findViewById(R.id.ab_search_back);
		detailLayout = toolbarView.findViewById(R.id.ab_detail_ll);
		searchLayout = toolbarView.findViewById(R.id.ab_search_ll);
		searchView = (ReengSearchView) toolbarView.findViewById(R.id.ab_search_view);

		listView = (ListView) rootView.findViewById(R.id.fragment_group_listview);
		noteText = (TextView) rootView.findViewById(R.id.fragment_group_note_text);

		loadingProgress = (ProgressBar) rootView.findViewById(R.id.fragment_group_loading_progressbar);

		backButton.setVisibility(View.GONE);
		searchButton.setVisibility(View.GONE);
		noteText.setVisibility(View.VISIBLE);
		moreButton.setVisibility(View.GONE);
		detailLayout.setVisibility(View.GONE);
		searchLayout.setVisibility(View.VISIBLE);
		loadingProgress.setVisibility(View.GONE);
		searchView.setHint(resources.getString(R.string.hint_search_room));
	}

	/**
	 * Empties the query and sets the empty-list text, which stays hidden until showResults
	 * decides. It then focuses the field with the keyboard up and runs an empty-keyword search,
	 * which lists every account.
	 */
	private void resetSearch() {
		searchView.setText("");
		noteText.setText(resources.getString(R.string.list_empty));
		noteText.setVisibility(View.GONE);
		searchView.setFocusable(true);
		searchView.requestFocus();
		ViewHelper.showKeyboard(activity, searchView);
		searchContact("");
	}

	private void showAdapter(ArrayList<OfficialAccount> contacts) {
		// The 1 is passed to GroupContactAdapter as given.
		adapter = new GroupContactAdapter(appController, 1, contacts);
		listView.setAdapter(adapter);
	}

	/**
	 * Any running task is cancelled before the list check, so even with no accounts a pending
	 * search is stopped. On Honeycomb and later the task runs on THREAD_POOL_EXECUTOR, so it does
	 * not queue behind other AsyncTasks on the default serial executor; older versions call
	 * execute.
	 */
	private void searchContact(String keyword) {
		AppLogger.warn(TAG, "searchContactAsynctask ");
		if (searchTask != null) {
			searchTask.cancel(true);
			searchTask = null;
		}
		if (contacts == null || contacts.size() < 1) {
			return;
		}
		searchTask = new SearchContactTask();
		searchTask.setContacts(contacts);
		if (DeviceUtils.hasHoneycomb()) {
			searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, keyword);
		} else {
			searchTask.execute(keyword);
		}
	}

	/**
	 * A null or empty result shows the empty-list text unless the loading spinner is visible.
	 * Either way the adapter still gets the result, so old rows are cleared. The first call builds
	 * the adapter; later calls hide the spinner and swap the items in place.
	 */
	private void showResults(ArrayList<OfficialAccount> result) {
		if ((result == null || result.isEmpty())) {
			if (loadingProgress != null && loadingProgress.getVisibility() == View.VISIBLE) {
				noteText.setVisibility(View.GONE);
			} else {
				noteText.setVisibility(View.VISIBLE);
			}
		} else {
			if (result.size() < 1) {
				noteText.setVisibility(View.VISIBLE);
				return;
			} else {
				noteText.setVisibility(View.GONE);
			}
		}
		if (adapter == null) {
			showAdapter(result);
		} else {
			loadingProgress.setVisibility(View.GONE);
			adapter.setItems(result);
			adapter.notifyDataSetChanged();
		}
	}

	private void setupSearchListeners() {
		searchView.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String keyword = s.toString();
				// The last argument is true when the field is empty, the same value the clear-icon
				// handler passes right after it empties the text.
				ViewHelper.setClearIconVisible(
						keyword != null && keyword.length() > 0 ? activity : activity, searchView,
						!(keyword != null && keyword.length() > 0));

				// Every edit restarts the search, and an empty field brings back the full list.
				searchContact(keyword);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

		});
		// Only a tap on the right drawable does anything. It empties the field, which fires
		// afterTextChanged and reruns the search with an empty keyword.
		searchView.setDrawableClickListener(new ReengSearchView.DrawableClickListener() {
			@Override
			public void onDrawableClick(int target) {
			}

			@Override
			public void onDrawableClick(ReengSearchView.DrawableClickListener.DrawablePosition target) {
				switch (target) {
					case RIGHT:
						searchView.setText("");
						ViewHelper.setClearIconVisible(activity, searchView, true);
						break;
					default:
						break;
				}
			}

		});

		searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					ViewHelper.hideSoftKeyboard2(searchView, activity);
				}
				// Returning false leaves the editor action to the default handling after the
				// keyboard is hidden.
				return false;
			}
		});
		searchView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ViewHelper.showKeyboard(activity, searchView);
				// Returning false lets the field's own touch handling, such as focus and cursor
				// placement, go ahead.
				return false;
			}
		});
	}

	private void setupBackListener() {
		searchBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The keyboard is hidden before the host leaves the search screen through
				// OnRoomListListener.
				ViewHelper.hideSoftKeyboard2(searchView, activity);
				roomListener.onSearchBackPressed();
			}
		});
	}

	private void setupListListeners() {
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false after hiding the keyboard keeps list scrolling and item clicks
				// working.
				ViewHelper.hideKeyboard(activity);
				return false;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				OfficialAccount object = (OfficialAccount) adapterView.getItemAtPosition(i);
				// Rows without an id are skipped, so openThread always gets a non-empty id.
				if (object != null && !TextUtils.isEmpty(object.getId())) {
					openThread(object.getId(), object.getName(), object.getAvatarUrl());
				}
			}
		});
		listView.setOnScrollListener(appController.newPauseOnScrollListener(null));
	}

	/**
	 * A thread the message manager already has and has joined goes straight to the host. Otherwise
	 * a loading dialog is shown and the room is followed through StarRoomHelper with the account's
	 * count, or 0 when the media manager has no entry. On success a new room thread is built from
	 * the id, name and avatar and sent to the host; on error a generic error toast is shown. Both
	 * callbacks dismiss the dialog first.
	 */
	private void openThread(String songId, String songName, String songAvatar) {
		ChatThread song = appController.getMessageManager().findRoomThreadByNumber(songId);
		if (song != null && song.isJoined()) {
			interactionListener.onSongSelected(song);
		} else {
			MediaManager.MediaLoadCallback listener = new MediaManager.MediaLoadCallback() {
				@Override
				public void onError(int errorCode, String msg) {
					activity.dismissProgressDialog();
					activity.showToast(R.string.e601_error_but_undefined);
				}

				@Override
				public void onSuccess(ArrayList<MediaModel> listSong, int currentAlbumIndex, String albumName) {
					activity.dismissProgressDialog();
					ChatThread song = appController.getMessageManager().createRoomThread(songId, songName, songAvatar, 0, 0);
					interactionListener.onSongSelected(song);
				}
			};
			this.activity.showProgressDialogByRes("", R.string.loading);
			OfficialAccount data = appController.getMediaManager().getItem(songId);
			int count = 0;
			if (data != null) {
				count = data.getCount();
			}
			StarRoomHelper.getInstance(appController).followRoom(songId, count, listener);
		}
	}

	/**
	 * Implemented by the host to leave the search screen when the search back button is tapped.
	 */
	public interface OnRoomListListener {
		void onSearchBackPressed();
	}

	/**
	 * Implemented by the host to open the thread chosen from the list.
	 */
	public interface OnGroupListInteractionListener {
		void onSongSelected(ChatThread song);
	}
}
