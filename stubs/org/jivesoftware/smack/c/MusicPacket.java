package org.jivesoftware.smack.c;

/**
 * Stand-in (app packet type missing from smack 3.2.1) for the music message: music room
 * invites, song changes, their answers and status between two users.
 */
public class MusicPacket extends ChatMessagePacket {

    /** Music actions. */
    public enum Action {
        invite, change
    }

    /** Music states. */
    public enum MusicState {
        available
    }

    public MusicPacket() {
        super("music");
    }

    /** Room id (the extra info of the music message). */
    public void setRoomId(String roomId) {
        f.set("room_id", roomId);
    }

    public String getRoomId() {
        return f.get("room_id");
    }

    public void setAction(Action action) {
        f.set("action", action.name());
    }

    public Action getAction() {
        try {
            return f.get("action") == null ? null : Action.valueOf(f.get("action"));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void setMusicState(MusicState state) {
        f.set("music_state", state.name());
    }

    /** Id of the action this packet answers. */
    public void setResponseId(String actionId) {
        f.set("response_id", actionId);
    }

    public String getResponseId() {
        return f.get("response_id");
    }

    /** Song: id, name, singer, url, media url, image, ring-back code and price. */
    public void setMediaId(long mediaId) {
        f.set("media_id", String.valueOf(mediaId));
    }

    public long getMediaId() {
        return f.getLong("media_id", 0L);
    }

    public void setMediaName(String name) {
        f.set("media_name", name);
    }

    public void setSinger(String singer) {
        f.set("singer", singer);
    }

    public void setUrl(String url) {
        f.set("url", url);
    }

    public void setMediaUrl(String mediaUrl) {
        f.set("media_url", mediaUrl);
    }

    public void setImage(String image) {
        f.set("image", image);
    }

    public void setCrbtCode(String crbtCode) {
        f.set("crbt_code", crbtCode);
    }

    public void setCrbtPrice(String crbtPrice) {
        f.set("crbt_price", crbtPrice);
    }

    /** Room poster: number and avatar. */
    public void setPosterNumber(String posterNumber) {
        f.set("poster_number", posterNumber);
    }

    public void setPosterAvatar(String posterAvatar) {
        f.set("poster_avatar", posterAvatar);
    }

    /** Room owner number. */
    public String getOwner() {
        return f.get("owner");
    }

    /** Stranger user carried by the packet: name, avatar, app id. */
    public String getStrangerName() {
        return f.get("friend_name");
    }

    public String getStrangerJid() {
        return f.get("friend_jid");
    }

    public String getStrangerAvatar() {
        return f.get("friend_avatar");
    }
}
