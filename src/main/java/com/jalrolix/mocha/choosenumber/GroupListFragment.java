/*
 * Shows a searchable list of official accounts inside a ContactListActivity and passes the chosen
 * chat thread to the host through OnThreadSelectedListener. On resume, loadContacts shows the list
 * cached in the media manager, then asks StarRoomHelper for a fresh list and redraws when it
 * arrives. Text typed in the toolbar search view starts a SearchTask, which filters a snapshot of
 * contactList off the UI thread and hands the result to updateList. Tapping an account opens or
 * creates an official thread (type 0) or a room thread (type 1). The room thread may first need a
 * network follow call. Pause and contact listeners are registered with ListenerManager while the
 * fragment is visible, and the handler only exists between onStart and onStop.
 */
package com.jalrolix.mocha.choosenumber;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrolix.mocha.adapter.GroupContactAdapter;
import com.jalrolix.mocha.activity.ContactListActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.database.model.OfficialAccount;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.ViewHelper;
import com.jalrolix.mocha.helper.api.StarRoomHelper;
import com.jalrolix.mocha.listener.ContactListener;
import com.jalrolix.mocha.listener.PauseListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.MediaManager;
import com.jalrolix.mocha.ui.EllipsisTextView;
import com.jalrolix.mocha.ui.ReengSearchView;

import java.util.ArrayList;

/**
 * Implements ContactListener so that addNewContact can trigger a reload once contact data is
 * ready, and PauseListener so that ListenerManager can track it while it is resumed.
 */
public class GroupListFragment extends Fragment implements ContactListener,
		PauseListener {
	private static final String TAG = "g";
	private ApplicationController app;
	private ContactListActivity activity;
	private Resources resources;
	private View rootView;
	private View detailLayout, searchLayout;
	private TextView noteText;
	private ListView listView;
	private EllipsisTextView titleText;
	private View toolbarView;
	private ImageView backButton, moreButton, searchButton, searchBackButton;
	private MediaManager contactBusiness;
	/**
	 * Full, unfiltered list last loaded; it stays null until loadContacts first runs, and
	 * searchContacts does nothing while it is null.
	 */
	private ArrayList<OfficialAccount> contactList;
	private ProgressBar loadingProgressBar;
	private ReengSearchView searchView;
	/**
	 * At most one search runs at a time: a new search or onPause cancels the previous task and
	 * drops it.
	 */
	private SearchTask searchTask;
	private GroupContactAdapter adapter;
	private OnThreadSelectedListener listener;
	/**
	 * Non-null only between onStart and onStop; addNewContact uses a null handler to ignore
	 * callbacks while the fragment is stopped.
	 */
	private Handler handler;

	/**
	 * Gates the text watcher; updateEmptyState sets it before clearing the text so that clearing
	 * either runs an empty-key search or does nothing.
	 */
	private boolean searchEnabled = true;
	/**
	 * Stored under the same key by newInstance and onSaveInstanceState; read back in onCreateView.
	 */
	private int displayType;

	/**
	 * The host activity must implement this; onAttach casts to it and fails early otherwise.
	 */
	public interface OnThreadSelectedListener {
		void onOfficalSelected(ChatThread chatThread);
	}

	@Override
	public void onAttach(Activity activity1) {
		// This cast throws ClassCastException when the host is not a ContactListActivity; only the
		// listener cast below is wrapped with a custom message.
		activity = (ContactListActivity) activity1;
		app = (ApplicationController) activity.getApplication();
		try {
			listener = (OnThreadSelectedListener) activity1;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity1.toString()
					+ " must implement OnFragmentInteractionListener");
		}
		resources = activity.getResources();
		// loadContacts reads the cached account list from this manager before requesting a fresh
		// one.
		contactBusiness = app.getMediaManager();
		super.onAttach(activity1);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DialogHelper.getInstance(app).dismissAll();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that the network callback in openThreadDetail, which checks for null, does
		// not call a detached host.
		listener = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater
				.inflate(R.layout.fragment_group_list, container, false);
		// Arguments take priority over saved state; with neither, displayType keeps its default of
		// 0.
		if (getArguments() != null) {
			displayType = getArguments().getInt(
					"display_type_list",
					1);
		} else if (savedInstanceState != null) {
			displayType = savedInstanceState.getInt(
					"display_type_list",
					1);
		}
		// Must run before setupViews, because the listeners set up there use the views this call
		// looks up.
		setupToolbar(rootView, inflater);
		setupViews();
		titleText.setText(resources.getString(R.string.utilities));
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		AppLogger.warn(TAG, "OnPause");
		// Unregisters both listeners and cancels any running search, so no results or reloads
		// arrive while paused.
		ListenerManager.getInstance().removePauseListener(this);
		ListenerManager.getInstance().removeContactListener(this);
		if (searchTask != null) {
			searchTask.cancel(true);
			searchTask = null;
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		AppLogger.warn(TAG, "OnResume");
		ListenerManager.getInstance().addPauseListener(this);
		// When data is not ready, only the progress bar is shown and the contact listener is not
		// registered in this branch.
		if (!app.isDataReady()) { // chua co contact tu provider
			loadingProgressBar.setVisibility(View.VISIBLE);
			loadingProgressBar.setEnabled(true);
		} else {
			// Registering before loadContacts lets later data-ready callbacks reload the list
			// again.
			ListenerManager.getInstance().addContactListener(this);
			loadContacts();
		}
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("display_type_list", displayType);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		ListenerManager.getInstance().addPauseListener(this);
		// Created during onStart on the main thread, so runnables posted through it run on the UI
		// thread.
		handler = new Handler();
		super.onStart();
	}

	@Override
	public void onStop() {
		handler = null;
		DialogHelper.getInstance(activity).dismissAll();
		super.onStop();
	}

	private void setupToolbar(View view, LayoutInflater inflater) {
		// Replaces the activity's toolbar custom view; toolbar widgets are then found through the
		// activity, and list widgets through the fragment's own view.
		activity.setCustomViewToolBar(inflater.inflate(R.layout.ab_contacts,
				null));
		toolbarView = activity.getToolBarView();
		backButton = (ImageView) toolbarView.findViewById(R.id.ab_back_btn);
		moreButton = (ImageView) toolbarView.findViewById(R.id.ab_more_btn);
		searchButton = (ImageView) toolbarView.findViewById(R.id.ab_search_btn);
		titleText = (EllipsisTextView) toolbarView.findViewById(R.id.ab_title);
		searchBackButton = (ImageView) toolbarView
				.findViewById(R.id.ab_search_back);
		detailLayout = toolbarView.findViewById(R.id.ab_detail_ll);
		searchLayout = toolbarView.findViewById(R.id.ab_search_ll);
		searchView = (ReengSearchView) toolbarView
				.findViewById(R.id.ab_search_view);
		listView = (ListView) view.findViewById(R.id.fragment_group_listview);
		noteText = (TextView) view.findViewById(R.id.fragment_group_note_text);
		loadingProgressBar = (ProgressBar) view
				.findViewById(R.id.fragment_group_loading_progressbar);
		searchButton.setVisibility(View.VISIBLE);
		noteText.setVisibility(View.GONE);
		moreButton.setVisibility(View.GONE);
		ViewHelper.setupHideKeyboardOnTouch(view, activity);
		// The text watcher is attached later in setupViews, so the setText inside updateEmptyState
		// here does not start a search.
		updateEmptyState(false, true);
	}

	private void setupViews() {
		setupListViewListeners();
		setupBackButtonListener();
		setupSearchButtonListener();
		setupSearchBackListener();
		setupSearchListeners();
	}

	private void setupSearchBackListener() {
		searchBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving search hides the keyboard and shows the title bar again; with search
				// enabled, clearing the text runs an empty-key search, which restores the full
				// list.
				ViewHelper.hideSoftKeyboard2((EditText) searchView, activity);
				updateEmptyState(false, true);
			}
		});
	}

	private void setupSearchListeners() {
		searchView.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				String text = arg0.toString();
				// The flag passed to setClearIconVisible is false when there is text and true when
				// the field is empty.
				if (text != null && text.length() > 0) {
					ViewHelper.setClearIconVisible(activity, searchView, false);
				} else {
					ViewHelper.setClearIconVisible(activity, searchView, true);
				}
				// Each text change cancels the current search and starts a new one, so only the
				// latest key's result is shown.
				if (searchEnabled) searchContacts(text);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		// delete all fields
		searchView
				.setDrawableClickListener(new ReengSearchView.DrawableClickListener() {
					@Override
					public void onDrawableClick(DrawablePosition target) {
						switch (target) {
						// Only the right-hand drawable clears the field; clearing fires the text
						// watcher, which refreshes the results.
						case RIGHT:
							searchView.setText("");
							ViewHelper.setClearIconVisible(activity,
									searchView, true);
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
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					ViewHelper.hideSoftKeyboard2((EditText) searchView,
							activity);
				}
				// Returning false lets the default IME action handling continue after the keyboard
				// is hidden.
				return false;
			}
		});

		searchView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ViewHelper.showKeyboard(activity, searchView);
				// Returning false keeps the EditText's own touch handling, such as cursor
				// placement.
				return false;
			}
		});
	}

	private void setupBackButtonListener() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onBackPressed();
			}
		});
	}

	private void setupSearchButtonListener() {
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the search bar and enables search; the text cleared here goes through the
				// watcher as an empty-key search.
				updateEmptyState(true, true);
				searchView.requestFocus();
				searchView.setSelection(0);
				ViewHelper.showKeyboard(activity, searchView);
			}
		});
	}

	@Override
	public void addNewContact() {
		AppLogger.warn(TAG, "load data complate");
		// Callbacks that arrive after onStop are ignored, because the handler is null then.
		if (handler == null) {
			return;
		}
		ListenerManager.getInstance().addContactListener(this);
		// Posting through the handler makes loadContacts, which touches views, run on the UI
		// thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				loadContacts();
			}
		});
	}

	@Override
	public void onPresenceChanged(ContactModel contact) {
		AppLogger.warn(TAG, "presence change: ");
	}

	@Override
	public void onReady() {
		AppLogger.warn(TAG, "onContactChange");
	}

	@Override
	public void onEmpty() {
	}

	@Override
	public void onCount2(int count) {
	}

	public static GroupListFragment newInstance(int displayType) {
		GroupListFragment fragment = new GroupListFragment();
		Bundle arg = new Bundle();
		arg.putInt("display_type_list", displayType);
		// The key matches the one read back in onCreateView.
		fragment.setArguments(arg);
		return fragment;
	}

	// every whitespace-separated word of the key must appear in the normalized name
	private ArrayList<OfficialAccount> filterContacts(String key,
												   ArrayList<OfficialAccount> contacts) {
		// Example: the key "  ab cd " is trimmed and normalized, then split into ["ab","cd"]; the
		// first pass keeps names containing "ab" and the second keeps those that also contain
		// "cd".
		key = key.trim();
		ArrayList<OfficialAccount> list;
		key = ClipboardHelper.getInstance().normalizeSearchText(key);
		// An empty normalized key returns the input list itself, not a copy, or a new empty list
		// when the input is null.
		if (key != null && key.length() > 0) {
			String[] arrayKey = null;
			arrayKey = key.split("\\s+");
			if (contacts != null) {
				// The list is copied so that narrowing it pass by pass never changes the caller's
				// list.
				list = new ArrayList<OfficialAccount>(contacts);
			} else {
				list = new ArrayList<OfficialAccount>();
			}
			int sizeKey = arrayKey.length;
			for (int i = 0; i < sizeKey; i++) {
				// split can produce an empty first token when the normalized key starts with
				// whitespace; such tokens are skipped.
				if (arrayKey[i].trim().length() <= 0) {
					continue;
				}
				ArrayList<OfficialAccount> tmpList = new ArrayList<OfficialAccount>();
				for (OfficialAccount entry : list) {
					// The name is normalized the same way as the key so that both are compared in
					// the same form; entries without a server id or name never match.
					String key2 = ClipboardHelper.getInstance().normalizeSearchText(entry.getName());
					if (entry.getServerId() != null
							&& key2 != null
							&& key2.contains(arrayKey[i])) {
						tmpList.add(entry);
					}
				}
				list = tmpList;
			}
		} else {
			if (contacts != null) {
				list = contacts;
			} else {
				list = new ArrayList<OfficialAccount>();
			}
		}
		return list;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void searchContacts(String key) {
		AppLogger.warn(TAG, "searchContactAsynctask ");
		if (searchTask != null) {
			// cancel(true) stops onPostExecute for the old task, so a stale result cannot
			// overwrite the newer one.
			searchTask.cancel(true);
			searchTask = null;
		}
		if (contactList == null) {
			return;
		}
		searchTask = new SearchTask();
		searchTask.setContacts(contactList);
		// On Honeycomb and later, executeOnExecutor runs the task on the thread pool; on older
		// versions, execute is used.
		if (DeviceUtils.hasHoneycomb()) {
			searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					key);
		} else {
			searchTask.execute(key);
		}
	}

	private class SearchTask extends
			AsyncTask<String, Void, ArrayList<OfficialAccount>> {

		/**
		 * Reference to contactList at the time the search starts; filterContacts copies it before
		 * filtering when the key is not empty.
		 */
		private ArrayList<OfficialAccount> contacts;

		@Override
		protected ArrayList<OfficialAccount> doInBackground(
				String... params) {
			// Runs off the UI thread and only reads the snapshot, so the views are left alone
			// until delivery.
			return search(params);
		}

		@Override
		protected void onPostExecute(ArrayList<OfficialAccount> result) {
			// Runs on the UI thread, which makes touching the adapter and note text in updateList
			// valid.
			deliverResult(result);
		}

		protected ArrayList<OfficialAccount> search(String... params) {
			String key = params[0];
			ArrayList<OfficialAccount> result = filterContacts(key, contacts);
			return result;
		}

		protected void deliverResult(ArrayList<OfficialAccount> result) {
			updateList(result);
			super.onPostExecute(result);
		}

		public void setContacts(ArrayList<OfficialAccount> contacts) {
			this.contacts = contacts;
		}
	}

	private void loadContacts() {
		// update contactList hien tai
		contactList = contactBusiness.getMediaList();
		// A null cache becomes an empty list, and the progress bar is hidden only when cached
		// entries exist.
		if (contactList == null)
			contactList = new ArrayList<OfficialAccount>();
		if (!contactList.isEmpty()) {
			loadingProgressBar.setEnabled(false);
			loadingProgressBar.setVisibility(View.GONE);
		}
		String keySearch = searchView.getText().toString();
		// While the search bar is open with text, the cached list is shown filtered; otherwise it
		// is shown as is.
		if (searchLayout.getVisibility() == View.VISIBLE && keySearch != null
				&& keySearch.trim().length() > 0) {
			searchContacts(keySearch.trim());
		} else {
			refreshList(contactList);
		}
		// After the cache is shown, a network load always follows; on success it replaces
		// contactList and redraws, honouring any active search through refreshList.
		MediaManager.ThreadLoadCallback threadLoadCallback = new MediaManager.ThreadLoadCallback(){
			@Override
			public void onSuccess(ArrayList<OfficialAccount> threads) {
				loadingProgressBar.setEnabled(false);
				loadingProgressBar.setVisibility(View.GONE);
				contactList = threads;
				refreshList(contactList);
				if (contactList == null || contactList.isEmpty()) {
					noteText.setVisibility(View.VISIBLE);
		        } else {
		            noteText.setVisibility(View.GONE);
		        }
			}

			@Override
			public void onError(int errorCode, String message) {
				loadingProgressBar.setEnabled(false);
				loadingProgressBar.setVisibility(View.GONE);
				// The error toast appears only when nothing cached is on screen; otherwise the
				// cached list stays visible.
				if (contactList == null || contactList.isEmpty()) {
					activity.showToastWithDuration(resources.getString(R.string.e601_error_but_undefined), Toast.LENGTH_LONG);
				}
			}
		};
		StarRoomHelper.getInstance(app).loadOfficerList(threadLoadCallback);
	}

	private void updateList(ArrayList<OfficialAccount> contacts) {
		// For an empty result, the note stays hidden while loading is still shown, and appears
		// otherwise; its text was set to list_empty or not_find by updateEmptyState.
		if (contacts == null || contacts.isEmpty()) {
			if (loadingProgressBar != null && loadingProgressBar.getVisibility() == View.VISIBLE) {
				noteText.setVisibility(View.GONE);
			} else {
				noteText.setVisibility(View.VISIBLE);
			}
		} else {
			noteText.setVisibility(View.GONE);
		}
		// The first delivery creates the adapter; later ones reuse it and notify it of the change.
		if (adapter == null)
			setAdapterList(contacts);
		else {
			adapter.setItems(contacts);
			adapter.notifyDataSetChanged();
		}
	}

	private void refreshList(ArrayList<OfficialAccount> contacts) {
		String keySearch = searchView.getText().toString();
		if (searchLayout.getVisibility() == View.VISIBLE && keySearch != null
				&& keySearch.trim().length() > 0) {
			searchContacts(keySearch.trim());
		} else {
			// When no adapter exists yet, the adapter is created without touching the note text;
			// later refreshes go through updateList, which does update it.
			if (adapter == null)
				setAdapterList(contacts);
			else {
				updateList(contacts);
			}
		}
	}

	private void setAdapterList(ArrayList<OfficialAccount> contacts) {
		adapter = new GroupContactAdapter(app,
				1,
				contacts);
		listView.setAdapter(adapter);
	}

	private void setupListViewListeners() {
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the list hides the keyboard; returning false lets scrolling and item
				// clicks proceed.
				ViewHelper.hideKeyboard(activity);
				return false;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View arg1, int position, long arg3) {
				final OfficialAccount entry = (OfficialAccount) adapterView.getItemAtPosition(position);
				// Entries without a server id are ignored.
				if (entry != null
						&& !TextUtils.isEmpty(entry.getServerId())) {
					// Closes search with searchEnabled false, so clearing the text starts no
					// search; it stays false until the search or search-back button resets it.
					updateEmptyState(false, false);
					// Type 0 opens an official thread and type 1 opens a room; any other type does
					// nothing.
					if (entry.getType() == 0) {
						ChatThread chatThread = app.getMessageManager().findOrCreateOfficialThread(entry.getServerId(), entry.getName(),
								entry.getUrl());
						if (chatThread != null) {
							listener.onOfficalSelected(chatThread);
						}
					}
					else if (entry.getType() == 1) {
						openThreadDetail(entry.getServerId(), entry.getName(), entry.getUrl());
					}
				}
			}
		});
		listView.setOnScrollListener(app.getPauseOnScrollListener(null));
	}

	private void openThreadDetail(String server_id, String name, String url) {
		ChatThread chatThread = app.getMessageManager().findRoomThreadByNumber(server_id);
		// An existing room thread with playable media opens at once; otherwise the room is
		// followed over the network first, behind a progress dialog.
		if (chatThread != null && chatThread.hasPlayableMedia()) {
			listener.onOfficalSelected(chatThread);
		} else {
			MediaManager.MediaLoadCallback mediaLoadCallback = new MediaManager.MediaLoadCallback(){
				@Override
				public void onSuccess(ArrayList<MediaModel> mediaModels, int timeStamp, String curUrl) {
					activity.dismissProgressDialog();
					ChatThread mChatThread = app.getMessageManager().createRoomThread(server_id,name,url, 0, 0);
					// The host may have detached during the request, so the listener is checked
					// for null here.
					if (listener != null) listener.onOfficalSelected(mChatThread);
				}

				@Override
				public void onError(int errorCode, String message) {
					activity.dismissProgressDialog();
					activity.showToast(R.string.e601_error_but_undefined);
				}
			};
			activity.showProgressDialogByRes("", R.string.loading);
			OfficialAccount account = app.getMediaManager().getItem(server_id);
			// The timestamp comes from the cached account and is 0 when the account is not cached.
			int time_stamp = 0;
			if (account != null) time_stamp = account.getTimeStamp();
			StarRoomHelper.getInstance(app).followRoom(server_id, time_stamp, mediaLoadCallback);
		}
	}

	private void updateEmptyState(boolean isEmptyState, boolean isEnabled) {
		// searchEnabled is set before the text is cleared because setText("") fires the watcher;
		// with isEnabled true and contactList loaded, that runs an empty-key search, which
		// restores the full list.
		searchEnabled = isEnabled;
		searchView.setText("");
		if (isEmptyState) {
			searchLayout.setVisibility(View.VISIBLE);
			detailLayout.setVisibility(View.GONE);
			noteText.setText(resources.getString(R.string.not_find));
		} else {
			searchLayout.setVisibility(View.GONE);
			detailLayout.setVisibility(View.VISIBLE);
			noteText.setText(resources.getString(R.string.list_empty));
		}
	}
}
