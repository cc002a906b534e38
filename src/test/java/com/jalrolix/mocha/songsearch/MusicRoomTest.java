package com.jalrolix.mocha.songsearch;

import static org.junit.Assert.assertTrue;

import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.StrangerMusicRoom;
import com.jalrolix.mocha.manager.StrangerMusicManager;
import com.jalrolix.mocha.onmedia.SignedInUser;
import com.jalrolix.standin.ApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/** Job 9: a stranger's music room is listed by the app, the app accepts it, the room is paired and the stranger gets the accept. */
@RunWith(RobolectricTestRunner.class)
public class MusicRoomTest {
    private static final String ME = "67077130051";
    private static final String STRANGER = "67077130052";
    private static final String EARLIER = "67077214008";

    @Test
    public void aStrangersRoomIsListedAndAccepted() throws Exception {
        // a stranger met before (an earlier install) is in the server's history: signing in brings it back
        SignedInUser.token(ME);
        String biz = "http://" + HostApplication.servers.api.hostAndPort() + "/ReengBackendBiz/";
        // Posting with a form makes this a POST; it needs no token.
        call(biz + "history/add/v1", "msisdn=" + ME + "&to=" + EARLIER + "&source=music&nickname=Earlier&avatar=");
        ApplicationController app = SignedInUser.signIn(ME);
        SignedInUser.await("the earlier stranger is back", () -> app.getStrangerManager().getStranger(EARLIER) != null);
        String token = SignedInUser.token(STRANGER);
        String base = "http://" + HostApplication.servers.api.hostAndPort() + "/ReengBackendBiz/musicRoom/";
        // Both JSON values are URL-encoded into the form. The reply's data is opened with the
        // stranger's token, because the stranger posted the room.
        String posted = open(call(base + "post/v2", "posterInfo=" + enc("{\"msisdn\":\"" + STRANGER + "\",\"name\":\"Stranger\",\"lastChangeAvatar\":\"1\"}")
                + "&songInfo=" + enc("{\"id\":130051,\"name\":\"Hamutuk 130051\",\"singer\":\"Grupu\"}") + "&groupId=0"), token);
        // The session id is how the room is recognized in the app's list and in the server's
        // paired list.
        String session = new JSONObject(posted).getString("sessionId");

        StrangerMusicManager rooms = app.getMusicManager();
        rooms.loadStrangerAroundList(false, false, true);
        // The holder lets the polling lambda record the match. If several rooms match, the last
        // one found is kept.
        AtomicReference<StrangerMusicRoom> listed = new AtomicReference<>();
        SignedInUser.await("the stranger's room is listed", () -> {
            for (StrangerMusicRoom r : rooms.getStrangerRooms()) {
                if (session.equals(r.getSessionId()) && "Hamutuk 130051".equals(r.getSongModel().getName())) {
                    listed.set(r);
                }
            }
            return listed.get() != null;
        });

        // Holds either the thread or the Integer error code, so the wait ends on either outcome
        // and the assertion message shows which one came.
        AtomicReference<Object> result = new AtomicReference<>();
        rooms.acceptRoom(listed.get(), new StrangerMusicManager.StrangerRoomCallback() {
            @Override
            public void onSuccess(ChatThread thread) {
                result.set(thread);
            }

            @Override
            public void onError(int errorCode, String ownerMsisdn) {
                result.set(errorCode);
            }
        });
        SignedInUser.await("the accept is answered", () -> result.get() != null);
        assertTrue("accept gave " + result.get(), result.get() instanceof ChatThread);
        String paired = open(call(base + "getList/v3?msisdn=" + STRANGER + "&groupId=-1&state=2", null), token);
        // Dropping the first three digits matches the number as the server lists it: 67077130051
        // becomes 77130051.
        assertTrue(paired, paired.contains(session) && paired.contains(ME.substring(3)));
        // DOTALL lets the pattern span stanzas. The accept sub type must come before the song's
        // name somewhere in the friend's stanza text.
        SignedInUser.await("the accept message reached the stranger",
                () -> HostApplication.servers.chat.stanzasFor(STRANGER).toString()
                        .matches("(?s).*music_stranger_accept.*Hamutuk 130051.*"));
        // the paired stranger joins the history the server keeps
        SignedInUser.await("the stranger is in the history", () -> open(call(biz + "history/list/v2?msisdn=" + ME, null),
                HostApplication.servers.accounts.tokenOf(ME)).contains("\"to\":\"" + STRANGER + "\""));
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /**
     * The reply is JSON whose data field is an envelope that ApiServer.openEnvelope opens with the
     * given token.
     */
    private static String open(String reply, String token) throws Exception {
        return ApiServer.openEnvelope(new JSONObject(reply).getString("data"), token);
    }

    /**
     * A non-null form switches the connection to output, which makes HttpURLConnection send a
     * POST; a null form sends a GET. An error status makes getInputStream throw, which fails the
     * test.
     */
    private static String call(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
