/*
 * ViewPager adapter for the sticker and emoticon panel tied to an EditText. Every page inflates
 * the same grid layout, then its position decides the content. With sticker pages on: page 0 is
 * recent stickers, page 1 the default collection, page 2 emoticons, and pages from 3 up map to
 * collections. With them off there is one emoticon page. A collection not yet downloaded shows a
 * download card that opens StickerActivity for a result. The recent-stickers adapter and page view
 * are kept so updateEmoticons can refresh them, and POSITION_NONE makes every page rebuild on
 * notifyDataSetChanged.
 */
package com.jalrolix.mocha.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.view.PagerAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrolix.mocha.activity.StickerActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.StickerCollection;
import com.jalrolix.mocha.database.model.StickerItem;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.image.ImageDisplayManager;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.StickerManager;

import java.util.ArrayList;
import java.util.List;

public class StickerPagerAdapter extends PagerAdapter implements com.viewpagerindicator.TabIconPagerAdapter {
    private static final String TAG = "i";
    private Activity activity;
    private ArrayList<com.viewpagerindicator.TabIcon> pages;
    private View recentPageView;
    private EmoticonAdapter.EmoticonListener listener;
    /**
     * Fixed page positions, assigned in initPageIndexes.
     */
    private int recentPageIndex;
    private int defaultPageIndex;
    private int emoticonPageIndex;
    private int collectionOffset;

    private EditText inputView;

    /**
     * Sends a soft-keyboard DEL key event to inputView, so the delete button acts like backspace.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
            inputView.dispatchKeyEvent(event);
        }
    };

    /**
     * A long press sends a single DEL event and returns true to consume the press, so it deletes
     * once and does not repeat.
     */
    private View.OnLongClickListener deleteLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
            inputView.dispatchKeyEvent(event);
            return true;
        }
    };
    /**
     * Adapter for the recent-stickers page; built the first time page 0 is created and reused so
     * updateEmoticons can push new lists into it.
     */
    private StickerAdapter stickerAdapter;
    /**
     * When false, getCount is 1 and the single page is the emoticon grid, whatever pages holds.
     */
    boolean hasStickerPages;
    private List<StickerCollection> collections;
    private Resources resources;
    private ApplicationController appController;
    private StickerManager stickerManager;

    /**
     * Holds the download button from the most recently created page; instantiateItem sets it again
     * on each page.
     */
    private Button downloadButton;

    public StickerPagerAdapter(Activity activity, EmoticonAdapter.EmoticonListener listener, ArrayList<com.viewpagerindicator.TabIcon> pages, boolean hasStickerPages, List<StickerCollection> collections, EditText inputView) {
        this.activity = activity;
        this.listener = listener;
        this.pages = pages;
        this.hasStickerPages = hasStickerPages;
        this.collections = collections;
        this.resources = this.activity.getResources();
        this.inputView = inputView;

        // The application object is cast to ApplicationController; its data manager supplies the
        // collections and stickers.
        this.appController = (ApplicationController)this.activity.getApplicationContext();
        this.stickerManager = appController.getDataManager();
        initPageIndexes();
    }

    /**
     * Page order: recent stickers, default collection, emoticons, then the other collections.
     */
    private void initPageIndexes() {
        recentPageIndex = 0;
        defaultPageIndex = 1;
        emoticonPageIndex = 2;
        // the first StickerCollection will index from 3
        collectionOffset = 3;
    }

    /**
     * The local downloadButton here is the same view as the field, since both are found in the
     * same card by the same id.
     */
    private void bindCollection(final StickerCollection collection, View view) {
        TextView stickerName = (TextView) view.findViewById(R.id.more_sticker_name);
        TextView stickerAmount = (TextView) view.findViewById(R.id.more_sticker_amount);
        ImageView stickerAvatar = (ImageView) view.findViewById(R.id.more_sticker_avatar);
        Button downloadButton = (Button) view.findViewById(R.id.more_sticker_download_button);
        stickerName.setText(collection.getCollectionName());
        // Store entries show a fixed preview drawable and open StickerActivity with no extra; real
        // collections load their icon from the file domain and pass their server id.
        if (collection.isStickerStore()) {
            //sticker store
            stickerAmount.setVisibility(View.VISIBLE);
            stickerAmount.setText(String.format(resources.getString(R.string.number_sticker_collection), collection.getNumberSticker()));
            stickerAvatar.setImageResource(R.drawable.ic_sticker_preview);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity.getApplicationContext(), StickerActivity.class);
                    // Both branches use request code 1011, so the result goes back to the host
                    // activity under that code.
                    activity.startActivityForResult(intent, 1011);
                }
            });

        } else {
            //sticker collection
            stickerAmount.setVisibility(View.VISIBLE);
            // The singular label is used when the count is 1 or less: 1 gives "1 " plus
            // stickers_text_single, 5 gives "5 " plus stickers_text, and 0 also takes the
            // singular.
            stickerAmount.setText("" + collection.getNumberSticker() + " " + (collection.getNumberSticker() > 1 ? resources.getString(R.string.stickers_text) : resources.getString(R.string.stickers_text_single)));
            // The icon path is appended straight onto the file domain, with no separator added.
            String fullAvatarLink = DomainManager.getInstance(activity).getFileDomain() + collection.getCollectionIconPath();
            AppLogger.info(TAG, "fullAvatarLink " + fullAvatarLink);
            ImageDisplayManager.getInstance(activity).displayImage(fullAvatarLink, stickerAvatar);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity.getApplicationContext(), StickerActivity.class);
                    intent.putExtra("sticker_collection_id", collection.getServerId());
                    activity.startActivityForResult(intent, 1011);
                }
            });
        }
    }

    @Override
    public int getCount() {
        if (hasStickerPages) return pages.size();
        return 1;
    }

    @Override
    public com.viewpagerindicator.TabIcon getTabIcon(int i) {
        // Returns null when sticker pages are off.
        if (hasStickerPages) return pages.get(i);
        return null;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key object, so identity is enough
        // here.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated with no parent; container.addView at the end attaches it.
        View pageView = activity.getLayoutInflater().inflate(R.layout.emoticons_grid, null);
        LinearLayout layoutGrid = (LinearLayout) pageView.findViewById(R.id.layout_emoticon_grid);
        ImageButton delete = (ImageButton) pageView.findViewById(R.id.btn_delete_emoticon);
        GridView gridView = (GridView) pageView.findViewById(R.id.emoticons_grid);

        delete.setOnClickListener(deleteClickListener);
        delete.setLongClickable(true);
        delete.setOnLongClickListener(deleteLongClickListener);

        View stickerStoreLayout = pageView.findViewById(R.id.more_sticker_download);
        downloadButton = (Button) stickerStoreLayout.findViewById(R.id.more_sticker_download_button);

        TextView textNote = (TextView) pageView.findViewById(R.id.text_note_empty);

        if (!hasStickerPages) { //no Sticker Store
            EmoticonGridAdapter adapter = new EmoticonGridAdapter(activity.getApplicationContext(), listener);
            delete.setVisibility(View.VISIBLE);
            gridView.setAdapter(adapter);
            layoutGrid.setVisibility(View.VISIBLE);
            stickerStoreLayout.setVisibility(View.GONE);
            textNote.setVisibility(View.GONE);

        } else {
            EmoticonAdapter adapter2;
            //load in 4 cases: 1-recent stickers, 2-default sticker, 3-sticker collection, 4 - smile icon
            if (position == recentPageIndex) { //recent sticker
                recentPageView = pageView;
                stickerStoreLayout.setVisibility(View.GONE);
                gridView.setNumColumns(4);
                if (stickerAdapter == null) {
                    stickerAdapter = new StickerAdapter(activity.getApplicationContext(), listener, appController.getDataManager().getRecentStickers());
                }
                // An empty recent list hides the grid and shows the empty note instead.
                if (appController.getDataManager().getRecentStickers().isEmpty()) {
                    layoutGrid.setVisibility(View.GONE);
                    textNote.setVisibility(View.VISIBLE);
                } else {
                    textNote.setVisibility(View.GONE);
                    layoutGrid.setVisibility(View.VISIBLE);
                }
                gridView.setAdapter(stickerAdapter);
            } else if (position == emoticonPageIndex) {
                layoutGrid.setVisibility(View.VISIBLE);
                delete.setVisibility(View.VISIBLE);
                stickerStoreLayout.setVisibility(View.GONE);
                textNote.setVisibility(View.GONE);
                gridView.setNumColumns(5);
                adapter2 = new EmoticonGridAdapter(activity.getApplicationContext(), listener);
                gridView.setAdapter(adapter2);

            } else {
                delete.setVisibility(View.GONE);
                textNote.setVisibility(View.GONE);
                gridView.setNumColumns(4);
                StickerCollection collection = null;
                // If the stored default is missing or not downloaded, page 1 uses a placeholder
                // with server id -1, marked default and downloaded, so this page always takes the
                // grid branch.
                if (position == defaultPageIndex) {
                    collection = stickerManager.getDefaultCollection();
                    if (collection == null || !collection.isDownloaded()) {
                        collection = new StickerCollection();
                        collection.setServerId(-1);
                        collection.setIsDefault(1);
                        collection.setDownloaded(true);
                    }
                } else {
                    // Pages from 3 up read collections at position minus 3, e.g. page 5 shows
                    // collections.get(2), so pages may hold at most collections.size() + 3
                    // entries.
                    collection = collections.get(position - collectionOffset);
                }

                if (collection.isDownloaded()) {
                    //display sticker
                    layoutGrid.setVisibility(View.VISIBLE);
                    stickerStoreLayout.setVisibility(View.GONE);
                    StickerAdapter mStickerCollectionAdapter = new StickerAdapter(this.appController, listener);
                    // Stickers are loaded by server id; for the placeholder default this is -1.
                    int collectionId = collection.getServerId();
                    ArrayList<StickerItem> stickers = stickerManager.getStickersByCollection(collectionId);
                    mStickerCollectionAdapter.setStickerItems(stickers);
                    gridView.setAdapter(mStickerCollectionAdapter);
                } else {
                    // show download button
                    layoutGrid.setVisibility(View.GONE);
                    stickerStoreLayout.setVisibility(View.VISIBLE);
                    bindCollection(collection, stickerStoreLayout);
                    // A collection that is downloading gets a disabled button labelled
                    // downloading; any other gets an enabled free-download button.
                    if (collection.isDownloading()) {
                        downloadButton.setText(R.string.downloading);
                        downloadButton.setEnabled(false);
                    } else {
                        downloadButton.setText(R.string.free_download);
                        downloadButton.setEnabled(true);
                    }
                }
            }
        }
        // The view must be in the container before it is returned as the page key.
        container.addView(pageView);
        return pageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes ViewPager destroy and rebuild every page on notifyDataSetChanged, so
        // new pages or collections replace every page.
        return POSITION_NONE;
    }

    /**
     * Refreshes the recent stickers page.
     */
    public void updateEmoticons(ArrayList<StickerItem> recentStickers) {
        // Does nothing until page 0 has been created, since stickerAdapter is built there.
        if( recentStickers == null || stickerAdapter == null ){
            return;
        }
        stickerAdapter.setStickers(recentStickers);
        stickerAdapter.notifyDataSetChanged();

        // Empty-note visibility is only checked again when fewer than three stickers remain, e.g.
        // 0 shows the note and 2 shows the grid; longer lists leave it as it was.
        if (recentStickers.size() < 3 && recentPageView != null) {
            LinearLayout layoutGrid = (LinearLayout) recentPageView.findViewById(R.id.layout_emoticon_grid);
            TextView textNote = (TextView) recentPageView.findViewById(R.id.text_note_empty);
            if (recentStickers.isEmpty()) {
                layoutGrid.setVisibility(View.GONE);
                textNote.setVisibility(View.VISIBLE);
            } else {
                textNote.setVisibility(View.GONE);
                layoutGrid.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * New pages or collections take effect on the next notifyDataSetChanged, which rebuilds every
     * page.
     */
    public void setPages(ArrayList<com.viewpagerindicator.TabIcon> pages) {
        this.pages = pages;
    }

    public void setCollections(List<StickerCollection> collections) {
        this.collections = collections;
    }
}
