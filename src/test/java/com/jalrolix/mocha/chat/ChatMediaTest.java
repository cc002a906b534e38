/*
 * Drives the chat screen end to end under Robolectric: each test signs an account in, builds
 * screens with Robolectric's activity builders, clicks their views and then polls until the result
 * shows in the app's message model or in what HostApplication's chat server holds for a number.
 * Messages from the other side are made by uploading the file over HTTP multipart to the api
 * server and then sending a raw XML stanza as the sender, so the app itself downloads and shows
 * them. The await helper drives all timing: it idles the main looper between checks, so both
 * background work and posted UI work move on. The MediaRecorder and Play services shadows and the
 * MediaRows provider (registered under the "media" authority) give the app a microphone, a Play
 * services check that passes and a media store row. The activity field is set only by the first
 * test, and tap reads it.
 */
package com.jalrolix.mocha.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.activity.ChatActivity;
import com.jalrolix.mocha.activity.PreviewImageActivity;
import com.jalrolix.mocha.activity.SearchSongActivity;
import com.jalrolix.mocha.activity.TransferMoneyActivity;
import com.jalrolix.mocha.activity.StickerActivity;
import com.jalrolix.mocha.activity.VideoMochaActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.emoticon.HtmlEmoticonParser;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.StickerItem;
import com.jalrolix.mocha.network.transfer.UploadListener;
import com.jalrolix.mocha.network.transfer.UploadManager;
import com.jalrolix.mocha.network.transfer.UploadRequest;
import com.jalrolix.mocha.network.transfer.DownloadListener;
import com.jalrolix.mocha.network.transfer.DownloadRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * J5, J7-J12: in a chat with another user, a person sends through the footer's buttons a sticker
 * (of a collection downloaded from the chat's sticker store), a photo, a video, a voice message, a
 * contact card, a location and a money transfer, and opens the song search for a listen-together
 * invite; each reaches the peer through the stand-in servers. The peer's photo, voice message and
 * video open here; a photo whose download failed is downloaded by its retry.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ChatMediaTest.Microphone.class, ChatMediaTest.PlayServices.class})
public class ChatMediaTest {
    // The signed-in account of the first test; receive and upload without a number act as PEER
    // towards it.
    private static final String ME = "67077216001";
    // The other party; stanzas() reads what the chat server holds for this number, so each check
    // on a sent message looks here.
    private static final String PEER = "67077216002";

    // The chat screen that tap() searches; it must be assigned before the first tap.
    private ChatActivity activity;

    @Test
    public void eachMediaSentFromTheFooterReachesThePeer() throws Exception {
        // External storage reads as mounted, so media files go under
        // AppConstants.StoragePaths.externalDir, which the failed-download step later blocks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaRows.class, "media");
        final ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
        // A collection of three drawn stickers; the id is the server's, and the counts 3 in
        // findGrid and downloadStickers rest on it.
        int collection = HostApplication.servers.api.addDrawnStickerCollection("Dots 216001", 3);
        // the money transfer button shows for accounts of Vietnam (ChatFooter)
        ChatSignIn.signIn(app, ME, "VN");
        // The peer gets a session from a freshly issued code before anything is sent to it.
        HostApplication.servers.accounts.loginByCode(PEER, HostApplication.servers.accounts.issueCode(PEER));
        app.getStickerBusiness().requestStickerList(true);
        // The sticker list request is asynchronous, so the collection lookup is polled instead of
        // checked once.
        await("the store knows the collection", () -> app.getStickerBusiness().findCollectionByServerId(collection) != null);
        ChatThread thread = app.getMessageManager().getOrCreateThreadByNumber(PEER);
        // "THREAD_IS_GROUP" 0 opens the thread as a one-to-one chat.
        Intent open = new Intent(app, ChatActivity.class).putExtra("id", thread.getId()).putExtra("THREAD_IS_GROUP", 0);
        // setup() runs create, start and resume; the idle that follows runs what those steps
        // posted to the main looper.
        activity = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        idle();

        // sticker: the sticker button, the store, where the collection is downloaded; back in the
        // chat, the collection's tab (with its icon), its first sticker
        tap(R.id.footer_emotion);
        idle();
        tap(R.id.sticker_more);
        // Taking the next started-for-result intent removes it from the shadow's queue; the same
        // intent both builds the store and is answered below.
        ShadowActivity.IntentForResult toStore = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        downloadStickers(app, toStore.intent, collection);
        // The store answers with a cancel and no data, as when a person goes back; the chat must
        // still show the new collection, which is now downloaded.
        Shadows.shadowOf(activity).receiveResult(toStore.intent, Activity.RESULT_CANCELED, null);
        idle();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.chat_detail_emoticons_pager);
        // The tab strip is the indicator's first child, so its children are the tabs themselves.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.indicator)).getChildAt(0);
        assertEquals("a tab for each page", pager.getAdapter().getCount(), tabs.getChildCount());
        // The downloaded collection's tab is expected to be the last one.
        TextView tab = (TextView) tabs.getChildAt(tabs.getChildCount() - 1);
        // Index 0 of getCompoundDrawables() is the left drawable, where the tab's icon sits.
        assertNotNull("the new collection's tab shows an icon", tab.getCompoundDrawables()[0]);
        assertTrue(tab.performClick());
        idle();
        // findGrid picks the shown grid with exactly 3 cells, i.e. the new collection's page after
        // its tab was tapped.
        GridView grid = findGrid(pager, 3);
        assertTrue(grid.getChildAt(0).findViewById(R.id.layout_emo_item).performClick());
        await("the sticker reached the peer", () -> stanzas().contains("<collection_id>" + collection + "</collection_id>"));
        // ORs every recent item, so the check passes if any recent sticker belongs to the
        // collection.
        boolean recent = false;
        for (StickerItem item : app.getStickerBusiness().getRecentStickers()) {
            recent |= item.getCollectionId() == collection;
        }
        assertTrue("the sent sticker is a recent one", recent);
        // my bubble shows the sticker, not the placeholder; it tops the Recent tab (the first tab),
        // whose first cell sends it again
        ListView rows = (ListView) activity.findViewById(R.id.thread_detail_list_view);
        idle();
        // A forced layout makes the list create its row views, without which getChildAt(0) would
        // be null.
        rows.layout(0, 0, rows.getWidth(), rows.getHeight());
        // Row 0 is the first message of the new thread, the sticker; a BitmapDrawable there means
        // the sticker image replaced the placeholder.
        await("my bubble shows the sticker", () -> ((ImageView) rows.getChildAt(0)
                .findViewById(R.id.message_detail_file_item_content)).getDrawable() instanceof BitmapDrawable);
        assertTrue(tabs.getChildAt(0).performClick());
        idle();
        // The Recent page holds the default recent stickers plus the one sent; with, say, 4
        // defaults, the grid sought has 5 cells.
        GridView recents = findGrid(pager, HtmlEmoticonParser.DEFAULT_RECENT_STICKERS.length + 1);
        assertNotNull("the Recent tab holds the sent sticker", recents);
        assertTrue(recents.getChildAt(0).findViewById(R.id.layout_emo_item).performClick());
        // Splitting on the tag, the collection id and the next "<" gives 3 pieces once the id
        // appears twice, i.e. the sticker was sent a second time.
        await("its first sticker is the one sent", () -> stanzas().split("<collection_id>" + collection + "<").length == 3);

        // photo: the photo button, "all photos", the picker hands back a picture
        tap(R.id.footer_image);
        idle();
        tap(R.id.img_preview_all);
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        ArrayList<String> photos = new ArrayList<String>();
        photos.add(picture().getAbsolutePath());
        // The picker hands back file paths in a "data" string list; here one path, the generated
        // JPEG.
        Shadows.shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("data", photos));
        await("the photo reached the peer", () -> stanzas().contains("subtype=\"image\""));

        // video: "More", "Video", the camera hands back a recording (a row of the phone's media store)
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // MediaRows answers queries with a row for this file from now on; the field is static, so
        // it stays set for later tests in the same class loader.
        MediaRows.video = file("clip216.mp4");
        tap(R.id.footer_more_option);
        idle();
        tap(R.id.layout_send_video);
        ShadowActivity.IntentForResult camera = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        Shadows.shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/video/media/7")));
        await("the video reached the peer", () -> stanzas().contains("subtype=\"sharevideov2\""));

        // voice: the voice button, then the microphone held for a second
        tap(R.id.person_chat_voice_mail);
        idle();
        View wheel = activity.findViewById(R.id.progress_voicemail);
        // The voice button must have revealed the record wheel.
        assertTrue(wheel.isShown());
        // The press starts at the wheel's centre; the long click and then the release at event
        // time 1100 ms make a hold of just over a second.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, wheel.getHeight() / 2f, 0));
        wheel.performLongClick();
        // Real time passes between press and release; the Microphone shadow has already written
        // bytes to the output file by then.
        Thread.sleep(1100);
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 1100, MotionEvent.ACTION_UP, wheel.getWidth() / 2f, wheel.getHeight() / 2f, 0));
        await("the voice message reached the peer", () -> stanzas().contains("subtype=\"voicemail\""));

        // contact card: "More", "Contact", the contact picker hands back a contact
        tap(R.id.footer_more_option);
        idle();
        tap(R.id.layout_send_contact);
        ShadowActivity.IntentForResult contacts = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        Shadows.shadowOf(activity).receiveResult(contacts.intent, Activity.RESULT_OK,
                new Intent().putExtra("contact_name", "Ana 216").putExtra("contact_number", "67077216009"));
        // The picked number travels in the contact field of the stanza.
        await("the card reached the peer with its number", () -> stanzas().contains("<contact>67077216009</contact>"));

        // location: "More", "Location" (a phone with OpenGL ES 2), the map screen hands back a place
        ConfigurationInfo gles2 = new ConfigurationInfo();
        // reqGlEsVersion packs the major version in the upper 16 bits, so 0x20000 reads as OpenGL
        // ES 2.0.
        gles2.reqGlEsVersion = 0x20000;
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        tap(R.id.footer_more_option);
        idle();
        tap(R.id.layout_send_location);
        ShadowActivity.IntentForResult map = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        Shadows.shadowOf(activity).receiveResult(map.intent, Activity.RESULT_OK, new Intent()
                .putExtra("data_location_address", "Dili 216").putExtra("data_location_latitude", "-8.5569")
                .putExtra("data_location_longitude", "125.5603"));
        // Latitude is carried as sub info and longitude as extra info; both must be on the wire.
        await("the place reached the peer with both coordinates", () -> stanzas().contains("<sub_info>-8.5569</sub_info>")
                && stanzas().contains("<extra_info>125.5603</extra_info>"));

        // song: "More", "Share music" opens the song search of this chat (ListenTogetherTest picks one)
        tap(R.id.footer_more_option);
        idle();
        tap(R.id.layout_send_music);
        // The song search is started for a result; only its target and the thread id it carries
        // are checked, and nothing is sent.
        Intent search = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SearchSongActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(thread.getId(), search.getIntExtra("threadId", -1));

        // money: the transfer button; 0 is refused, 5000 asks the bank for a code, the code confirms
        tap(R.id.footer_transfer_money);
        // The transfer screen is started with a plain startActivity, so it is taken from the
        // started-activity queue and built here.
        TransferMoneyActivity transfer = Robolectric.buildActivity(TransferMoneyActivity.class,
                Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        ((EditText) transfer.findViewById(R.id.money_amount_content)).setText("0");
        transfer.findViewById(R.id.btn_transfer_money).performClick();
        idle();
        // There is no event to wait for when the amount is refused, so a fixed 300 ms pause lets
        // any request start before the check that no code was issued.
        Thread.sleep(300);
        assertNull("no code is asked for 0", HostApplication.servers.api.lastPaymentOtp(ME));
        ((EditText) transfer.findViewById(R.id.money_amount_content)).setText("5000");
        transfer.findViewById(R.id.btn_transfer_money).performClick();
        // Both the code issued for ME and the code input field must be present before the code is
        // typed.
        await("the bank sent a code", () -> HostApplication.servers.api.lastPaymentOtp(ME) != null
                && transfer.findViewById(R.id.otp_input) != null);
        ((EditText) transfer.findViewById(R.id.otp_input)).setText(HostApplication.servers.api.lastPaymentOtp(ME));
        transfer.findViewById(R.id.confirm_button).performClick();
        await("the transfer reached the peer", () -> stanzas().contains("subtype=\"transfer_money\"") && stanzas().contains("<content>5000</content>"));
        // Eight: two stickers, the photo, the video, the voice message, the card, the place and
        // the transfer; the song search added none.
        assertEquals("the eight sent messages are in the chat", 8, thread.getMessages().size());

        // The peer sends a photo, a voice message and a video (its app uploads each file, then sends
        // its id): the photo opens in the image preview, the voice message plays, and the video
        // plays in the video player.
        byte[] photo = Files.readAllBytes(picture().toPath());
        // Each incoming file is uploaded first, so the stanza carries a real file id; the three
        // messages land at indexes 8, 9 and 10.
        receive("image", "<file_name>beach.jpg</file_name><file_id>" + upload(photo) + "</file_id><size>" + photo.length + "</size><ratio>1.3</ratio>");
        receive("voicemail", "<file_name>v.aac</file_name><file_id>" + upload(new byte[]{1, 2, 3}) + "</file_id><size>3</size><duration>4</duration>");
        receive("sharevideov2", "<file_name>clip.mp4</file_name><file_id>" + upload(new byte[]{0, 0, 0, 24}) + "</file_id><size>4</size><duration>3</duration>");
        // Status 4 on the photo and the voice message is what this wait reads as downloaded; the
        // video is not awaited, since the player fetches it.
        await("the photo and the voice message are downloaded", () -> thread.getMessages().size() == 11
                && thread.getMessages().get(8).getStatus() == 4 && thread.getMessages().get(9).getStatus() == 4);
        tapRow(rows, 8);
        Intent preview = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewImageActivity.class.getName(), preview.getComponent().getClassName());
        // The preview receives the downloaded file's path, whose bytes must equal the uploaded
        // photo.
        assertArrayEquals(photo, Files.readAllBytes(new File(preview.getStringArrayListExtra("list_image").get(0)).toPath()));
        // Every media source reports a 4000 ms duration and prepares with no delay, so the voice
        // player can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        ChatMessage voice = thread.getMessages().get(9);
        tapRow(rows, 9);
        await("the voice message plays", voice::isPlaying);
        tapRow(rows, 10);
        // The video player is started with the message's intent and built from it, like the
        // transfer screen.
        VideoMochaActivity player = Robolectric.buildActivity(VideoMochaActivity.class,
                Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        await("the video plays", () -> {
            ShadowVideoView video = Shadows.shadowOf((VideoView) player.findViewById(R.id.video));
            // Playing means a path has been set and the shadow view is in its START state.
            return video.getVideoPath() != null && video.getCurrentVideoState() == ShadowVideoView.START;
        });

        // a photo whose file the phone cannot write fails (retry shows); the retry downloads it, sending nothing
        File blocked = new File(AppConstants.StoragePaths.externalDir, "Mocha Images/lost.jpg");
        // mkdirs returns true only if it created the path, i.e. nothing was there before.
        assertTrue(blocked.mkdirs());
        receive("image", "<file_name>lost.jpg</file_name><file_id>" + upload(photo) + "</file_id><size>" + photo.length + "</size><ratio>1.3</ratio>");
        // Status 2 is what this wait reads as the failed download, on the twelfth message (index
        // 11).
        await("the download failed", () -> thread.getMessages().size() == 12 && thread.getMessages().get(11).getStatus() == 2);
        // The directory is removed so that the retry can write the file.
        assertTrue(blocked.delete());
        View retry = shownRow(rows, 11).findViewById(R.id.message_retry);
        assertTrue(retry.isShown() && retry.performClick());
        await("the photo is downloaded", () -> thread.getMessages().get(11).getStatus() == 4);
        assertArrayEquals(photo, Files.readAllBytes(blocked.toPath()));
        // Splitting on the name and subtracting one counts its occurrences in what ME received:
        // one, the peer's own message.
        assertEquals("nothing was sent", 1, HostApplication.servers.chat.stanzasFor(ME).toString().split("lost.jpg").length - 1);
        // a transfer's row reads the amount and its unit, mine as the peer's (its app sends the unit as extra info)
        receive("transfer_money", "<content>7000</content><extra_info>VND</extra_info>");
        await("the peer's transfer came", () -> thread.getMessages().size() == 13);
        // Index 7 is ME's transfer, the eighth message, and index 12 the peer's; both rows must
        // read the amount followed by " VND".
        for (int at : new int[]{7, 12}) {
            TextView amount = (TextView) shownRow(rows, at).findViewById(R.id.message_text_content);
            assertEquals((at == 7 ? "5000" : "7000") + " VND", amount.getText().toString());
        }
    }

    /** An upload that carries a header of its own reaches the file server (the header goes out with the request). */
    @Test
    public void anUploadWithAHeaderReachesTheFileServer() throws Exception {
        HostApplication.servers.accounts.loginByCode(PEER, HostApplication.servers.accounts.issueCode(PEER));
        // A one-slot array lets the listener hand its result to the test; onError fills it too, so
        // the wait also ends on failure.
        final String[] reply = new String[1];
        UploadRequest request = new UploadRequest("http://" + HostApplication.servers.api.hostAndPort() + "/api/media/upload")
                .addParam("msisdn", PEER).setFilePath("uploadfile").setContentType(picture().getAbsolutePath())
                .setListener(new UploadListener() {
                    public void onStart(UploadRequest request) {
                    }

                    public void onError(UploadRequest request, int errorCode, String message) {
                        reply[0] = "error " + errorCode;
                    }

                    public void onProgress(UploadRequest request, long totalBytes, long uploadedBytes, int progress) {
                    }

                    public void onSuccess(UploadRequest request, String response) {
                        reply[0] = response;
                    }
                });
        // The header is added after the request was built, through its headers map.
        request.getHeaders().put("Accept-Language", "en");
        new UploadManager().upload(request);
        await("the upload ended", () -> reply[0] != null);
        // The server's JSON reply carries the file id in "desc"; the bytes it stores under that id
        // must equal the picture.
        byte[] stored = HostApplication.servers.api.fileBytes(new JSONObject(reply[0]).getString("desc"));
        assertArrayEquals(Files.readAllBytes(picture().toPath()), stored);
    }

    /** Another download (a photo from the peer) finishing while a video plays leaves that video playing. */
    @Test
    public void anotherDownloadLeavesThePlayingVideo() throws Exception {
        ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
        // openVideo signs in a fresh pair of numbers, so this test does not depend on the first
        // test's thread.
        ShadowVideoView video = Shadows.shadowOf((VideoView) openVideo(app, "67077216003", "67077216004").get().findViewById(R.id.video));
        await("the video plays", () -> video.getCurrentVideoState() == ShadowVideoView.START);
        // The path is saved to prove, after the other download, that the player did not switch
        // files.
        String clip = video.getVideoPath();
        // told of each finished download after the player (the listeners run in the order added)
        List<String> downloaded = new ArrayList<>();
        // This listener is added after the player's, so by the time it hears of the photo, the
        // player has been told as well.
        ListenerManager.getInstance().addDownloadListener(new DownloadListener() {
            public void onDownloadComplete(DownloadRequest request) {
                downloaded.add(request.getDestination());
            }

            public void onDownloadFailed(DownloadRequest request, int errorCode, String errorMessage) {
            }

            public void onProgress(DownloadRequest request, long totalBytes, long downloadedBytes, int progress) {
            }
        });
        byte[] photo = Files.readAllBytes(picture().toPath());
        receive("67077216004", "67077216003", "image", "<file_name>sea.jpg</file_name><file_id>" + upload("67077216004", photo) + "</file_id><size>" + photo.length + "</size><ratio>1.3</ratio>");
        await("the photo is downloaded", () -> downloaded.toString().contains("sea.jpg"));
        assertEquals(clip, video.getVideoPath());
    }

    /** Leaving the app while the video downloads or plays, and coming back to it: the video plays. */
    @Test
    public void theVideoPlaysWhenTheAppComesBack() throws Exception {
        ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
        // The player is paused and stopped right after setup, while its video may still be
        // downloading.
        ActivityController<VideoMochaActivity> player = openVideo(app, "67077216005", "67077216006").pause().stop();
        ChatMessage clip = app.getMessageManager().getOrCreateThreadByNumber("67077216006").getMessages().get(0);
        // Status 4 is read here as the video's download having finished while the player was
        // stopped.
        await("the video is downloaded", () -> clip.getStatus() == 4);
        // restart() and resume() bring the same player back; it must play the downloaded file from
        // the message's own path.
        ShadowVideoView video = Shadows.shadowOf((VideoView) player.restart().resume().get().findViewById(R.id.video));
        assertEquals(clip.getFilePath(), video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    /** Signed in as me, the player of a video that the peer sent, opened as a tap on its row opens it. */
    private static ActivityController<VideoMochaActivity> openVideo(ApplicationController app, String me, String peer) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaRows.class, "media");
        ChatSignIn.signIn(app, me);
        HostApplication.servers.accounts.loginByCode(peer, HostApplication.servers.accounts.issueCode(peer));
        ChatThread thread = app.getMessageManager().getOrCreateThreadByNumber(peer);
        receive(peer, me, "sharevideov2", "<file_name>clip.mp4</file_name><file_id>" + upload(peer, new byte[]{0, 0, 0, 24}) + "</file_id><size>4</size><duration>3</duration>");
        // The thread is new, so its single message is the video; its id is cast to int for the
        // "message_id" extra.
        await("the video came", () -> thread.getMessages().size() == 1);
        return Robolectric.buildActivity(VideoMochaActivity.class, new Intent(app, VideoMochaActivity.class)
                .putExtra("thread_id", thread.getId()).putExtra("message_id", (int) thread.getMessages().get(0).getId())).setup();
    }

    /** A message of the sub type from the peer, as its app puts it on the wire. */
    private static void receive(String subType, String fields) {
        receive(PEER, ME, subType, fields);
    }

    /** A message of the sub type from one number to another, as the sender's app puts it on the wire. */
    private static void receive(String from, String to, String subType, String fields) {
        // The message id derives from the fields' hash, so two calls with identical fields produce
        // the same id; the recipient is addressed as "<number>@reeng/reeng".
        HostApplication.servers.chat.sendAs(from, "<message id=\"r" + fields.hashCode() + "\" to=\"" + to + "@reeng/reeng\" type=\"chat\">"
                + "<data xmlns=\"urn:app:packet\" kind=\"message\" type=\"chat\" subtype=\"" + subType + "\">" + fields + "</data></message>");
    }

    /** A file the peer's app uploads to the file server (as its chat upload does); its id. */
    private static String upload(byte[] file) throws Exception {
        return upload(PEER, file);
    }

    /** A file the number's app uploads to the file server; its id. */
    private static String upload(String number, byte[] file) throws Exception {
        // Posts a multipart form with boundary "part": the number as "msisdn" and the bytes as
        // "uploadfile" under file name "f".
        HttpURLConnection post = (HttpURLConnection) new URL("http://" + HostApplication.servers.api.hostAndPort()
                + "/api/media/upload").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "multipart/form-data; boundary=part");
        try (OutputStream out = post.getOutputStream()) {
            out.write(("--part\r\nContent-Disposition: form-data; name=\"msisdn\"\r\n\r\n" + number + "\r\n--part\r\n"
                    + "Content-Disposition: form-data; name=\"uploadfile\"; filename=\"f\"\r\n\r\n").getBytes("UTF-8"));
            out.write(file);
            out.write("\r\n--part--\r\n".getBytes("UTF-8"));
        }
        try (Scanner reply = new Scanner(post.getInputStream(), "UTF-8")) {
            // The "\\A" delimiter makes the Scanner read the whole reply as one token; the JSON's
            // "desc" is the file id.
            return new JSONObject(reply.useDelimiter("\\A").next()).getString("desc");
        }
    }

    /** The row at the position, scrolled into view and laid out, tapped where a person taps a message. */
    private static void tapRow(ListView rows, int position) {
        // The received bubble exists only in rows of messages from the other party, so tapRow fits
        // those rows only.
        View bubble = shownRow(rows, position).findViewById(R.id.message_received_border_bgr);
        // A bubble that is shown and has height has been laid out, so the click lands on a real
        // view.
        assertTrue(bubble.isShown() && bubble.getHeight() > 0);
        assertTrue(bubble.performClick());
    }

    /** The row at the position, scrolled into view and laid out. */
    private static View shownRow(ListView rows, int position) {
        // setSelection scrolls the position into view; the forced layout and idle then create its
        // row.
        rows.setSelection(position);
        rows.layout(0, 0, rows.getWidth(), rows.getHeight());
        idle();
        // Children are indexed from the first visible row: position 11 with row 9 first visible is
        // child 2.
        return rows.getChildAt(position - rows.getFirstVisiblePosition());
    }

    /** The phone's microphone: what the recorder records lands in its output file. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Override
        @Implementation
        protected void start() {
            // After the shadow's own start, four bytes go to the recorder's output path, so the
            // recording file exists and is not empty.
            super.start();
            try (FileOutputStream sound = new FileOutputStream(getOutputPath())) {
                sound.write(new byte[]{1, 2, 3, 4});
            } catch (java.io.IOException e) {
                // A write failure is turned into an AssertionError, which fails the test at once.
                throw new AssertionError(e);
            }
        }
    }

    /** The phone has Google Play services. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServices {
        @Implementation
        public static int isGooglePlayServicesAvailable(Context context) {
            // Every availability check reports success.
            return ConnectionResult.SUCCESS;
        }
    }

    /** The phone's media store: one video, the file the camera wrote. */
    public static class MediaRows extends ContentProvider {
        /**
         * Static so that the test can set it before the app queries the provider; while null, each
         * query returns an empty cursor.
         */
        static File video;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor has the caller's columns, so the app reads exactly what it asked for.
            MatrixCursor rows = new MatrixCursor(projection);
            if (video == null) {
                return rows;
            }
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    // DATA is the file's path, SIZE its real length, DURATION 3000 ms and
                    // RESOLUTION 64x48; any other column, the id included, reads 7.
                    case MediaStore.Video.Media.DATA: row[i] = video.getAbsolutePath(); break;
                    case MediaStore.Video.Media.SIZE: row[i] = video.length(); break;
                    case MediaStore.Video.Media.DURATION: row[i] = 3000L; break;
                    case MediaStore.Video.Media.RESOLUTION: row[i] = "64x48"; break;
                    default: row[i] = 7L;
                }
            }
            rows.addRow(row);
            return rows;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded; the remaining operations change
            // nothing.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // Writes eight fixed bytes to a cache file of the given name, replacing any earlier content,
    // and returns it.
    private static File file(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        return file;
    }

    /** The chat's sticker store: the collection's row, its download button. */
    private void downloadStickers(ApplicationController app, Intent intent, int id) throws Exception {
        // Builds the store from the chat's intent; its list fills asynchronously, hence the waits.
        StickerActivity store = Robolectric.buildActivity(StickerActivity.class, intent).setup().get();
        ListView list = (ListView) store.findViewById(R.id.all_sticker_store);
        String name = app.getStickerBusiness().findCollectionByServerId(id).getCollectionName();
        await("the collection is listed", () -> row(list, name) != null);
        // The download button sits inside the collection's row; the wait that follows requires all
        // three stickers.
        row(list, name).findViewById(R.id.more_sticker_download_button).performClick();
        await("the collection is downloaded", () -> app.getStickerBusiness().getStickersByCollection(id).size() == 3);
    }

    // Searches only the row views the list has created, by shown name; null until the row is laid
    // out, so callers poll it.
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = (TextView) list.getChildAt(i).findViewById(R.id.more_sticker_name);
            if (shown != null && name.equals(shown.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The sticker grid of the page that shows count stickers (the downloaded collection's). */
    private static GridView findGrid(View view, int count) {
        // Depth-first: only a shown grid with exactly count cells matches, so pages off screen
        // with the same count are skipped.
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

    // Rewrites the same cache file on each call with a 64 by 48 single-colour JPEG at quality 90.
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
        // The failure message names the view's resource entry, so a hidden button is identified.
        assertTrue("shown: " + activity.getResources().getResourceEntryName(id), view.isShown());
        assertTrue(view.performClick());
    }

    private static String stanzas() {
        // All stanzas the chat server holds for the peer, as one string for contains and split
        // checks.
        return HostApplication.servers.chat.stanzasFor(PEER).toString();
    }

    private static void idle() {
        // Runs every task queued on the main looper, including tasks that those tasks post.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 10 seconds of wall-clock time from the call.
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked first, so one already true returns at once; each miss idles the
        // looper and sleeps 20 ms before the next check.
        while (!condition.call()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }
}
