/*
 * Lets the user search for a song and then acts on the chosen song according to an action code.
 * The code arrives with the launch intent, saved state or a new intent. Codes 1033 and 1034 send a
 * share-music invite or a song change into an existing chat thread. Codes 1036 and 1037 do the
 * same with a stranger thread and then open that chat. Any other code, or a missing thread,
 * returns the song to the caller as an OK result.
 */
package com.jalrolix.mocha.activity;

import android.content.Intent;
import android.os.Bundle;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.database.model.StrangerMusicRoom;
import com.jalrolix.mocha.songsearch.SearchSongFragment;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.MessageManager;

public class SearchSongActivity extends BaseSlidingFragmentActivity implements SearchSongFragment.SearchSongListener {

	private static final String TAG = SearchSongActivity.class.getSimpleName();

	private ApplicationController app;
	private MessageManager threadManager;
	private SearchSongFragment musicSearchFragment;
	private int actionCode;
	/**
	 * -1 means no thread. Looking it up then yields null and falls back to returnSong.
	 */
	private int threadId = -1;

	private StrangerMusicRoom stranger;
	private ChatThread thread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppLogger.warn(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		app = (ApplicationController) getApplicationContext();
		threadManager = app.getMessageManager();
		setContentView(R.layout.activity_detail);
		Bundle extras = getIntent().getExtras();

		// Launch extras win over saved state. Saved state is used only when the intent has no
		// extras.
		if (extras != null) {
			actionCode = extras.getInt("actionCode");
			threadId = extras.getInt("threadId", -1);
			stranger = (StrangerMusicRoom) extras.getSerializable("strangerObj");
		} else if (savedInstanceState != null) {
			actionCode = savedInstanceState.getInt("actionCode");
			threadId = savedInstanceState.getInt("threadId", -1);
			stranger = (StrangerMusicRoom) savedInstanceState.getSerializable("strangerObj");
		}

		initToolbar();
		addNewContact();
		openInviteFriend();

		trackScreenName(TAG);
	}

	private void initToolbar() {
		setToolBar(findViewById(R.id.tool_bar));
		setCustomViewToolBar(getLayoutInflater().inflate(R.layout.ab_search_box, null));
	}

	private void addNewContact() {

	}

	/**
	 * The fragment is built with the action code read above. A later onNewIntent changes the
	 * fields but does not rebuild this fragment.
	 */
	private void openInviteFriend() {
		musicSearchFragment = SearchSongFragment.newInstance(actionCode);
		replaceFragment(musicSearchFragment, R.id.fragment_container, false, false);
	}

	@Override
	public void onSongSelected(MediaModel songModel) {
		AppLogger.info(TAG, " processResultSong : " + songModel.getName());
		// 1033 and 1036 send an invite to share music, while 1034 and 1037 send a song change. The
		// first pair uses an existing thread by id; the second finds or creates a stranger thread.
		switch (actionCode) {
			case 1033:
				thread = threadManager.findThreadById(threadId);
				if (thread != null) {
					app.getMessageManager().sendInviteShareMusic(thread, songModel, this);
					finish();
				} else {
					// No thread with this id exists, so the song goes back to the caller instead.
					returnSong(songModel);
				}
				break;
			case 1034:
				thread = threadManager.findThreadById(threadId);
				if (thread != null) {
					app.getMessageManager().sendChangeSong(thread, songModel, this);
					finish();
				} else {
					returnSong(songModel);
				}
				break;
			case 1036:
				// Without a stranger object there is nothing to send to, so the screen just closes
				// and no result is set.
				if (stranger == null) {
					finish();
				} else {
					app.sendEventByResIds(
							R.string.ga_category_stranger_music,
							R.string.ga_action_interaction,
							R.string.ga_label_around_invite);
					thread = app.getVoiceManager().findOrCreateStrangerThread(stranger);
					app.getMessageManager().sendInviteShareMusic(thread, songModel, this);
					openChatThread(thread);
				}
				break;
			case 1037:
				if (stranger == null) {
					finish();
				} else {
					thread = app.getVoiceManager().findOrCreateStrangerThread(stranger);
					app.getMessageManager().sendChangeSong(thread, songModel, this);
					openChatThread(thread);
				}
				break;
			default:
				returnSong(songModel);
				break;
		}
	}

	/**
	 * The chat is opened only for a non-null thread, but this activity finishes either way.
	 */
	public void openChatThread(ChatThread thread) {
		if (thread != null) {
			Intent intent = new Intent(
					getApplicationContext(),
					ChatActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("id", thread.getId());
			bundle.putInt("THREAD_IS_GROUP",
					thread.getThreadType());
			intent.putExtras(bundle);
			startActivityAnimated(intent, true);
			overridePendingTransition(R.anim.slide_in_from_right,
					R.anim.slide_out_to_left);
		}
		finish();
	}

	/**
	 * The caller reads the chosen song from "song_object" in an OK result.
	 */
	public void returnSong(MediaModel song) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("song_object", song);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	@Override
	public void openWebUrl(String url) {
		DomainManager.getInstance(this).openLink(this, url);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Saves the same three keys that onCreate reads back when the intent has no extras.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("actionCode", actionCode);
		outState.putInt("threadId", threadId);
		outState.putSerializable("strangerObj", stranger);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			// A missing actionCode here becomes -1, which lands in the default branch and returns
			// the song to the caller.
			actionCode = intent.getIntExtra("actionCode", -1);
			threadId = intent.getIntExtra("threadId", -1);
			stranger = (StrangerMusicRoom) intent
					.getSerializableExtra("strangerObj");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		AppLogger.warn(TAG, "onStop: ");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		AppLogger.warn(TAG, "onDestroy: ");
		super.onDestroy();
	}
}
