/*
 * Builds a sticker picker's tab strip and view pager from the sticker collections held by the
 * app's data manager, and shows a badge with the number of new collections. The constructor takes
 * the app-level managers and sets the badge at once. load creates the adapter and binds the
 * indicator to the pager. updateStickers and refreshViewPager then work on that adapter, so load
 * must run before them.
 */
package com.jalrolix.mocha.music;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrolix.mocha.adapter.EmoticonAdapter.EmoticonListener;
import com.jalrolix.mocha.adapter.StickerPagerAdapter;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.StickerCollection;
import com.jalrolix.mocha.database.model.StickerItem;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.manager.StickerManager;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class StickerTabController {

	private static final String TAG = "b";

	private Activity activity;
	private ApplicationController app;
	private EmoticonListener listener;
	private EditText editText;

	private ViewPager viewPager;
	private int initialTab;
	private TextView newTextView;
	private AccountManager stickerSettings;
	private StickerManager stickerManager;
	private TabPageIndicator tabIndicator;
	private StickerPagerAdapter adapter;
	private List<StickerCollection> collections;
	ArrayList<com.viewpagerindicator.TabIcon> pageItems = new ArrayList<com.viewpagerindicator.TabIcon>();

	public StickerTabController(Activity activity, EmoticonListener listener,
			ViewPager viewPager, TabPageIndicator tabIndicator,
			TextView newTextView, EditText editText, int initialTab) {

		this.activity = activity;
		this.viewPager = viewPager;
		this.tabIndicator = tabIndicator;
		this.newTextView = newTextView;
		this.listener = listener;
		this.editText = editText;
		this.initialTab = initialTab;
		app = (ApplicationController) activity.getApplication();
		stickerManager = app.getDataManager();
		stickerSettings = app.getAccountManager();
		updateNewBadge();

	}

	/**
	 * The list always starts with three fixed tabs, so collections.get(i) becomes item i + 3; null
	 * or empty collections give exactly the three fixed tabs.
	 */
	private ArrayList<com.viewpagerindicator.TabIcon> buildPageItems(
			List<StickerCollection> collections) {
		ArrayList<com.viewpagerindicator.TabIcon> items = new ArrayList<com.viewpagerindicator.TabIcon>();
		// Fixed tabs: recent, voice stickers, emoticons
		items.add(new com.viewpagerindicator.TabIcon(
				R.drawable.ic_sticker_recent_icon,
				R.drawable.ic_sticker_recent_icon_selected));

		items.add(new com.viewpagerindicator.TabIcon(
				R.drawable.ic_voice_sticker_icon,
				R.drawable.ic_voice_sticker_icon_selected));
		items.add(new com.viewpagerindicator.TabIcon(R.drawable.ic_emotion_icon,
				R.drawable.ic_emotion_icon_selected));

		if (collections != null && !collections.isEmpty()) {
			int size = collections.size();
			for (int i = 0; i < size; i++) {
				StickerCollection cl = collections.get(i);
				// The full icon URL is the file domain plus the collection's icon path. It is used
				// only for collections that are not store entries, which show a local preview
				// drawable instead.
				String link = DomainManager.getInstance(activity)
						.getFileDomain() + cl.getCollectionIconPath();
				AppLogger.info(TAG, "fullAvatarLink " + link);
				if (cl.isStickerStore()) {
					items.add(new com.viewpagerindicator.TabIcon(
							R.drawable.ic_sticker_preview, null, 0));
				} else
					items.add(new com.viewpagerindicator.TabIcon(link, link));
			}
		}
		return items;
	}

	private void updateNewBadge() {
		int count = stickerManager.getNewCollectionIds().size();
		AppLogger.info(TAG, "setNewTextView " + count);
		// With a count of 0 the badge is hidden. A count of 3 shows "3" with fixed padding. A
		// count of 12 shows "9+" and keeps whatever padding was already set.
		if (count < 1) {
			newTextView.setVisibility(View.GONE);
		} else {
			newTextView.setVisibility(View.VISIBLE);
			if (count >= 10)
				newTextView.setText("9+");
			else {
				newTextView.setText("" + count);
				newTextView.setPadding(7, 4, 7, 7);
			}
		}
	}

	public void load() {
		collections = stickerManager.getStickyCollections();
		pageItems = buildPageItems(collections);
		adapter = new StickerPagerAdapter(activity, listener, pageItems, true,
				collections, editText);
		viewPager.setAdapter(adapter);
		// The indicator is bound after the adapter is set, so it reads the new page count before
		// notifyDataSetChanged redraws the tabs.
		tabIndicator.setViewPager(viewPager);
		tabIndicator.notifyDataSetChanged();
		tabIndicator.setCurrentItem(0);
		viewPager.setCurrentItem(0);
	}

	public void updateStickers(ArrayList<StickerItem> stickers) {
		// Before load there is no adapter, so this call does nothing.
		if (adapter != null) {
			adapter.updateEmoticons(stickers);
		}
	}

	public void refreshViewPager() {
		AppLogger.info(TAG, "refreshViewPager");
		// The rebuild is posted to the UI thread, because the adapter and the views may only be
		// changed there even when the caller runs on another thread.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				collections = stickerManager.getStickyCollections();
				pageItems = buildPageItems(collections);
				// The collections and pages are replaced before notifyDataSetChanged, so the
				// adapter reports counts that match the new lists.
				adapter.setCollections(collections);
				adapter.setPages(pageItems);
				adapter.notifyDataSetChanged();
				tabIndicator.notifyDataSetChanged();
				int index = app.getDataManager().clearDownloadingIds();
				// Only a positive index returned by clearDownloadingIds moves both the indicator
				// and the pager. A result of 0 or below leaves the current tab selected.
				if (index > 0) {
					tabIndicator.setCurrentItem(index);
					viewPager.setCurrentItem(index);
				}
				// Runs in the posted block, after the rebuild.
				updateNewBadge();
			}
		});
	}

}
