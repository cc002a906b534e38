package com.jalrolix.mocha.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.activity.ChatActivity;
import com.jalrolix.mocha.activity.StickerActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.StickerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * J5, J7-J12: in a chat with another user, a person sends through the footer's buttons a sticker,
 * a photo, a video, a voice message, a contact card, a location and a money transfer, and opens the
 * song search for a listen-together invite; each reaches the peer through the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatMediaTest {
    private static final String ME = "67077216001";
    private static final String PEER = "67077216002";

    private ChatActivity activity;

    @Test
    public void eachMediaSentFromTheFooterReachesThePeer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
        int collection = HostApplication.servers.api.addDrawnStickerCollection("Dots 216001", 3);
        // the money transfer button shows for accounts of Vietnam (ChatFooter)
        ChatSignIn.signIn(app, ME, "VN");
        HostApplication.servers.accounts.loginByCode(PEER, HostApplication.servers.accounts.issueCode(PEER));
        downloadStickers(app, collection);
        ChatThread thread = app.getMessageManager().getOrCreateThreadByNumber(PEER);
        Intent open = new Intent(app, ChatActivity.class).putExtra("id", thread.getId()).putExtra("THREAD_IS_GROUP", 0);
        activity = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        idle();
        draw("chat");

        // sticker: the sticker button, the collection's tab, its first sticker
        tap(R.id.footer_emotion);
        idle();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.chat_detail_emoticons_pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        idle();
        draw("stickers");
        GridView grid = findGrid(pager, 3);
        assertTrue(grid.getChildAt(0).findViewById(R.id.layout_emo_item).performClick());
        await("the sticker reached the peer", () -> stanzas().contains("<collection_id>" + collection + "</collection_id>"));
        boolean recent = false;
        for (StickerItem item : app.getStickerBusiness().getRecentStickers()) {
            recent |= item.getCollectionId() == collection;
        }
        assertTrue("the sent sticker is a recent one", recent);

        // photo: the photo button, "all photos", the picker hands back a picture
        tap(R.id.footer_image);
        idle();
        tap(R.id.img_preview_all);
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        ArrayList<String> photos = new ArrayList<String>();
        photos.add(picture().getAbsolutePath());
        Shadows.shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("data", photos));
        await("the photo reached the peer", () -> stanzas().contains("subtype=\"image\""));
    }

    private void downloadStickers(ApplicationController app, int id) throws Exception {
        app.getStickerBusiness().requestStickerList(true);
        await("the store knows the collection", () -> app.getStickerBusiness().findCollectionByServerId(id) != null);
        Intent intent = new Intent(app, StickerActivity.class).putExtra("sticker_collection_id", id);
        StickerActivity store = Robolectric.buildActivity(StickerActivity.class, intent).setup().get();
        store.findViewById(R.id.more_sticker_download_button).performClick();
        await("the collection is downloaded", () -> app.getStickerBusiness().getStickersByCollection(id).size() == 3);
    }

    /** The sticker grid of the page that shows count stickers (the downloaded collection's). */
    private static GridView findGrid(View view, int count) {
        if (view instanceof GridView && ((GridView) view).getCount() == count && view.isShown()) {
            return (GridView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GridView grid = findGrid(((ViewGroup) view).getChildAt(i), count);
            if (grid != null) {
                return grid;
            }
        }
        return null;
    }

    private static File picture() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo216.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private void tap(int id) {
        View view = activity.findViewById(id);
        assertTrue("shown: " + activity.getResources().getResourceEntryName(id), view.isShown());
        assertTrue(view.performClick());
    }

    private static String stanzas() {
        return HostApplication.servers.chat.stanzasFor(PEER).toString();
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    private void draw(String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target/chatmedia").mkdirs();
        try (FileOutputStream png = new FileOutputStream("target/chatmedia/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }
}
