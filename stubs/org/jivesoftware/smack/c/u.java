package org.jivesoftware.smack.c;

/**
 * Stand-in (app packet type missing from smack 3.2.1) for the music message: music room
 * invites, song changes, their answers and status between two users.
 */
public class u extends ChatMessagePacket {

    /** Music actions. */
    public enum a_2 {
        invite, change
    }

    /** Music states. */
    public enum b_2 {
        available
    }

    public u() {
        super("music");
    }

    /** Room id (the extra info of the music message). */
    public void a(String roomId) {
        f.set("room_id", roomId);
    }

    public String getRoomId() {
        return f.get("room_id");
    }

    public void a(a_2 action) {
        f.set("action", action.name());
    }

    public a_2 ax() {
        try {
            return f.get("action") == null ? null : a_2.valueOf(f.get("action"));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void a(b_2 state) {
        f.set("music_state", state.name());
    }

    /** Id of the action this packet answers. */
    public void al(String actionId) {
        f.set("response_id", actionId);
    }

    public String ay() {
        return f.get("response_id");
    }

    /** Song: id, name, singer, url, media url, image, ring-back code and price. */
    @Override
    public void setSize(long mediaId) {
        f.set("media_id", String.valueOf(mediaId));
    }

    public long c() {
        return f.getLong("media_id", 0L);
    }

    public void b(String name) {
        f.set("media_name", name);
    }

    public void c(String singer) {
        f.set("singer", singer);
    }

    public void d(String url) {
        f.set("url", url);
    }

    public void e(String mediaUrl) {
        f.set("media_url", mediaUrl);
    }

    public void ak(String image) {
        f.set("image", image);
    }

    public void aq(String crbtCode) {
        f.set("crbt_code", crbtCode);
    }

    public void ar(String crbtPrice) {
        f.set("crbt_price", crbtPrice);
    }

    /** Room poster: number and avatar. */
    public void am(String posterNumber) {
        f.set("poster_number", posterNumber);
    }

    public void an(String posterAvatar) {
        f.set("poster_avatar", posterAvatar);
    }

    /** Room owner number. */
    public String d() {
        return f.get("owner");
    }

    /** Stranger user carried by the packet: name, avatar, app id. */
    public String R() {
        return f.get("friend_name");
    }

    public String aA() {
        return f.get("friend_jid");
    }

    public String az() {
        return f.get("friend_avatar");
    }
}
