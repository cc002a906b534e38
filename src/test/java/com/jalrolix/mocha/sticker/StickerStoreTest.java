/*
 * Drives the sticker store against the servers held by HostApplication. Each test adds a drawn
 * collection to the store API, signs in its own user through SignedInUser, asks the StickerManager
 * for the store list, and polls with SignedInUser.await because results arrive after the calls
 * return. The first test clicks download in StickerActivity, then checks both the manager and
 * StickerDao. The second removes the collection from the store API and refreshes the list. The
 * third holds the download task back until the screen is paused, then checks that the progress
 * dialog is closed on resume.
 */
package com.jalrolix.mocha.sticker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.activity.StickerActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.dao.StickerDao;
import com.jalrolix.mocha.database.model.StickerCollection;
import com.jalrolix.mocha.manager.StickerManager;
import com.jalrolix.mocha.onmedia.SignedInUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** J6: the store lists the server's collections; a tap on download stores one and its stickers. */
@RunWith(RobolectricTestRunner.class)
public class StickerStoreTest {
    /**
     * Each test signs in with its own number and gives its collection a matching suffix, so row()
     * cannot match a row or user from another test.
     */
    private static final String ME = "67077130031";
    private static final String NAME = "Dots 130031";

    @Test
    public void aListedCollectionIsDownloadedAndItsStickersStored() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a phone with its storage mounted
        // The returned server id is the key for every later lookup, and the 3 here is the sticker
        // count that the wait below expects.
        int id = HostApplication.servers.api.addDrawnStickerCollection(NAME, 3);
        ApplicationController app = SignedInUser.signIn(ME);
        app.getStickerBusiness().requestStickerList(true);
        // The store must know the collection before the activity opens, or the list would have
        // nothing to show.
        SignedInUser.await("the store knows the collection", () -> app.getStickerBusiness().findCollectionByServerId(id) != null);

        // Passing 0 as sticker_collection_id opens the store list, while the third test passes a
        // real id to open that one collection.
        Intent intent = new Intent(app, StickerActivity.class).putExtra("sticker_collection_id", 0);
        StickerActivity store = Robolectric.buildActivity(StickerActivity.class, intent).setup().get();
        ListView list = (ListView) store.findViewById(R.id.all_sticker_store);
        // A row exists only once the adapter has laid it out, so this polls until row() stops
        // returning null.
        SignedInUser.await("the collection is listed", () -> row(list) != null);
        row(list).findViewById(R.id.more_sticker_download_button).performClick();

        // marked downloaded, then its stickers read from the unzipped folder (both off the main thread)
        SignedInUser.await("the collection and its 3 stickers are available", () -> app.getStickerBusiness()
                .findCollectionByServerId(id).isDownloaded() && app.getStickerBusiness().getStickersByCollection(id).size() == 3);
        // Reads the database itself rather than the manager's in-memory state, and ORs the matches
        // so any stored row marked downloaded passes.
        boolean stored = false;
        for (StickerCollection c : StickerDao.getInstance(app).getAllStickerCollections()) {
            stored |= c.getServerId() == id && c.isDownloaded();
        }
        assertTrue("the downloaded collection is in the database", stored);
    }

    @Test
    public void aCollectionTakenOutOfTheStoreLeavesTheListWhenNotDownloaded() throws Exception {
        int id = HostApplication.servers.api.addDrawnStickerCollection("Gone 130032", 2);
        StickerManager stickers = SignedInUser.signIn("67077130032").getStickerBusiness();
        stickers.requestStickerList(true);
        // getStoreCollections can be null before the first response, so it is checked before
        // contains.
        SignedInUser.await("the collection is in the store", () -> stickers.getStoreCollections() != null
                && stickers.getStoreCollections().contains(stickers.findCollectionByServerId(id)));
        HostApplication.servers.api.removeStickerCollection(id);
        stickers.requestStickerList(true);
        // No null check is needed here, because the earlier wait already saw the list.
        SignedInUser.await("the collection left the store", () -> !stickers.getStoreCollections().contains(stickers.findCollectionByServerId(id)));
    }

    @Test
    public void aDownloadEndingWhileTheScreenIsPausedClosesItsProgressOnReturn() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int id = HostApplication.servers.api.addDrawnStickerCollection("Rings 130033", 2);
        ApplicationController app = SignedInUser.signIn("67077130033");
        app.getStickerBusiness().requestStickerList(true);
        SignedInUser.await("the store knows the collection", () -> app.getStickerBusiness().findCollectionByServerId(id) != null);

        Intent intent = new Intent(app, StickerActivity.class).putExtra("sticker_collection_id", id);
        ActivityController<StickerActivity> preview = Robolectric.buildActivity(StickerActivity.class, intent).setup();
        List<Runnable> download = new ArrayList<>();
        // Catches the download task's runnable instead of running it, so the download cannot
        // finish before the screen is paused.
        ShadowPausedAsyncTask.overrideExecutor(download::add);
        preview.get().findViewById(R.id.more_sticker_download_button).performClick();
        // Restores the normal executor so that later tasks are not captured.
        ShadowPausedAsyncTask.overrideExecutor(null);
        preview.pause(); // the screen turns off while the collection downloads
        // The captured work runs on another thread, as a background task would, and join waits for
        // it to finish.
        Thread downloading = new Thread(() -> download.forEach(Runnable::run));
        downloading.start();
        downloading.join();
        // Robolectric's paused main looper holds posted results until it is idled, so this
        // delivers them before resume.
        Shadows.shadowOf(Looper.getMainLooper()).idle(); // its result arrives while paused
        preview.resume();
        // Relies on the progress dialog being the last dialog shown.
        assertFalse("the progress dialog is closed", ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Scans only the child views currently laid out and returns null when none names NAME, so
     * callers must poll.
     */
    private static View row(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.more_sticker_name);
            if (name != null && name.getText().toString().contains(NAME)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
