/*
 * Holds one stranger music room or one nearby-user entry built from server JSON: the poster, an
 * optional acceptor, the song, and sticky messages keyed by language code. parseRoomInfo fills the
 * room form and clears the nearby flag, while parseNearbyInfo fills the poster and location fields
 * and sets it. Both overwrite only the keys present, so values from an earlier parse or setter
 * survive when a key is missing. getLocalizedMessage picks one of the parsed messages by language,
 * and the owner, guest and stranger methods near the end are further names for the poster and
 * acceptor fields.
 */
package com.jalrolix.mocha.database.model;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StrangerMusicRoom implements Serializable {

    private long roomId;
    private String sessionId;
    private String createdDate;
    /**
     * Filled from the "state" key by parseRoomInfo; a missing key keeps the previous value.
     */
    private int state;
    /** poster info */
    private String posterJid;
    private String posterName;
    private String posterLastAvatar;
    private String posterStatus;
    /**
     * Null here and -1 for gender mean the value was not supplied; getOwnerGender turns -1 into
     * the text "-1".
     */
    private String posterBirthday = null;
    private int posterGender = -1;
    private int groupId;
    //the map contains messages of different languages
    // so we can choose the message by current language of the application
    private HashMap<String, String> messagesByLanguage;
    /** acceptor info */
    private String acceptorJid;
    private String acceptorName;
    private String acceptorLastAvatar;
    private String acceptorStatus;
    private String acceptorBirthday = null;
    private int acceptorGender = -1;
    /**
     * Only 1 makes isStar true; parseNearbyInfo resets it to 0.
     */
    private int star = 0;
    /** song info */
    private MediaModel songInfo;
    /** custom for nearby/stranger */
    private boolean nearby = false;
    private String geoHash;
    private String strDistance; //khoangcach = muomet
    private String info; //trangthai noi dung ứng dụng
    private String age; //do tuoi = 22

    public StrangerMusicRoom() {
    }

    public long getRoomId() {
        return roomId;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    public void setSongInfo(MediaModel songInfo) {
        this.songInfo = songInfo;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void parseMessages(JSONArray jsonMessagesList) throws JSONException{
        // Keeps only items that have both languageCode and message, and a repeated code overwrites
        // the earlier text. An item that is not a JSON object throws JSONException, leaving the
        // entries before it already stored.
        if(jsonMessagesList != null && jsonMessagesList.length() > 0) {
            int size = jsonMessagesList.length();
            JSONObject jsonMessage;
            String langCode;
            String strMessage;
            for(int i = 0; i < size; i++) {
                jsonMessage = jsonMessagesList.getJSONObject(i);
                if(jsonMessage.has("languageCode") && jsonMessage.has("message")) {
                    langCode = jsonMessage.getString("languageCode");
                    strMessage = jsonMessage.getString("message");
                    if(messagesByLanguage == null) {
                        messagesByLanguage = new HashMap<>();
                    }
                    messagesByLanguage.put(langCode, strMessage);
                }
            }
        }
    }

    public void parseRoomInfo(JSONObject jsonObject) throws JSONException {
        nearby = false;
        // Each key is optional and applied only when present. Example: {"roomId":5,"state":1} sets
        // roomId and state and leaves sessionId, song, poster and acceptor as they were.
        if(jsonObject.has("roomId")) {
            roomId = jsonObject.getLong("roomId");
        }
        if(jsonObject.has("sessionId")) {
            sessionId = jsonObject.getString("sessionId");
        }
        if(jsonObject.has("createdDate")) {
            createdDate = jsonObject.getString("createdDate");
        }
        if(jsonObject.has("state")) {
            state = jsonObject.getInt("state");
        }
        if(jsonObject.has("songInfo")) {
            JSONObject jsonSongInfo = jsonObject.getJSONObject("songInfo");
            // A present songInfo always replaces the song with a new MediaModel, so song fields
            // missing from this JSON are not carried over from the old one.
            songInfo = new MediaModel();
            if(jsonSongInfo.has("id")) {
                songInfo.setId(jsonSongInfo.getLong("id"));
            }
            if(jsonSongInfo.has("name")) {
                songInfo.setName(jsonSongInfo.getString("name"));
            }
            if(jsonSongInfo.has("singer")) {
                songInfo.setSinger(jsonSongInfo.getString("singer"));
            }
            if(jsonSongInfo.has("image")) {
                songInfo.setImage(jsonSongInfo.getString("image"));
            }
            if(jsonSongInfo.has("mediaurl")) {
                songInfo.setMedia_url(jsonSongInfo.getString("mediaurl"));
            }
            if(jsonSongInfo.has("url")) {
                songInfo.setUrl(jsonSongInfo.getString("url"));
            }
        }
        // The poster block also carries the star flag, the sticky messages and the group id, which
        // the acceptor block does not fill.
        if(jsonObject.has("posterInfo")) {
            JSONObject jsonPosterInfo = jsonObject.getJSONObject("posterInfo");
            if(jsonPosterInfo.has("msisdn")) {
                posterJid = jsonPosterInfo.getString("msisdn");
            }
            if(jsonPosterInfo.has("name")) {
                posterName = jsonPosterInfo.getString("name");
            }
            if(jsonPosterInfo.has("lastChangeAvatar")) {
                posterLastAvatar = jsonPosterInfo.getString("lastChangeAvatar");
            }
            if(jsonPosterInfo.has("birthdayStr")) {
                posterBirthday = jsonPosterInfo.getString("birthdayStr");
            }
            if(jsonPosterInfo.has("gender")) {
                posterGender = jsonPosterInfo.getInt("gender");
            }
            if(jsonPosterInfo.has("status")) {
                posterStatus = jsonPosterInfo.getString("status");
            }
            if(jsonPosterInfo.has("isStar")) {
                star = jsonPosterInfo.getInt("isStar");
            }
            if(jsonPosterInfo.has("messageSticky")) {
                parseMessages(jsonPosterInfo.getJSONArray("messageSticky"));
            }
            if(jsonPosterInfo.has("groupId")) {
                groupId = jsonPosterInfo.getInt("groupId");
            }
        }
        // The acceptor block is optional; without it the acceptor fields keep their earlier
        // values.
        if(jsonObject.has("acceptorInfo")) {
            JSONObject jsonPosterInfo = jsonObject.getJSONObject("acceptorInfo");
            if(jsonPosterInfo.has("msisdn")) {
                acceptorJid = jsonPosterInfo.getString("msisdn");
            }
            if(jsonPosterInfo.has("name")) {
                acceptorName = jsonPosterInfo.getString("name");
            }
            if(jsonPosterInfo.has("lastChangeAvatar")) {
                acceptorLastAvatar = jsonPosterInfo.getString("lastChangeAvatar");
            }
            if(jsonPosterInfo.has("birthdayStr")) {
                acceptorBirthday = jsonPosterInfo.getString("birthdayStr");
            }
            if(jsonPosterInfo.has("gender")) {
                acceptorGender = jsonPosterInfo.getInt("gender");
            }
            if(jsonPosterInfo.has("status")) {
                acceptorStatus = jsonPosterInfo.getString("status");
            }
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public void setPosterJid(String posterJid) {
        this.posterJid = posterJid;
    }

    public void parseNearbyInfo(JSONObject jsonObject) throws JSONException {
        // Sets nearby and resets star before reading, so an object that was filled by
        // parseRoomInfo becomes a non-star nearby entry while keeping its room fields.
        nearby = true;
        star = 0;
        if(jsonObject.has("msisdn")) {
            posterJid = jsonObject.getString("msisdn");
        }
        if(jsonObject.has("name")) {
            posterName = jsonObject.getString("name");
        }
        if(jsonObject.has("lastChangeAvatar")) {
            posterLastAvatar = jsonObject.getString("lastChangeAvatar");
        }
        if(jsonObject.has("birthdayStr")) {
            posterBirthday = jsonObject.getString("birthdayStr");
        }
        if(jsonObject.has("gender")) {
            posterGender = jsonObject.getInt("gender");
        }
        if(jsonObject.has("status")) {
            posterStatus = jsonObject.getString("status");
        }
        if(jsonObject.has("strDistance")) {
            strDistance = jsonObject.getString("strDistance");
        }
        if(jsonObject.has("geoHash")) {
            geoHash = jsonObject.getString("geoHash");
        }
        // Unlike the other keys, info is always overwritten: a missing key gives "" rather than
        // the old value.
        info = jsonObject.has("info") ? jsonObject.getString("info") : "";
        if(jsonObject.has("age")) {
            age = jsonObject.getString("age");
        }
        // Same song layout and replacement rule as in parseRoomInfo.
        if(jsonObject.has("songInfo")) {
            JSONObject jsonSongInfo = jsonObject.getJSONObject("songInfo");
            songInfo = new MediaModel();
            if(jsonSongInfo.has("id")) {
                songInfo.setId(jsonSongInfo.getLong("id"));
            }
            if(jsonSongInfo.has("name")) {
                songInfo.setName(jsonSongInfo.getString("name"));
            }
            if(jsonSongInfo.has("singer")) {
                songInfo.setSinger(jsonSongInfo.getString("singer"));
            }
            if(jsonSongInfo.has("image")) {
                songInfo.setImage(jsonSongInfo.getString("image"));
            }
            if(jsonSongInfo.has("mediaurl")) {
                songInfo.setMedia_url(jsonSongInfo.getString("mediaurl"));
            }
            if(jsonSongInfo.has("url")) {
                songInfo.setUrl(jsonSongInfo.getString("url"));
            }
        }
    }

    public int getState() {
        return state;
    }

    public void setAcceptorGender(int acceptorGender) {
        this.acceptorGender = acceptorGender;
    }

    public void setPosterName(String posterName) {
        this.posterName = posterName;
    }

    public String getPosterJid() {
        return posterJid;
    }

    public void setPosterLastAvatar(String posterLastAvatar) {
        this.posterLastAvatar = posterLastAvatar;
    }

    public String getPosterName() {
        return posterName;
    }

    public String getLocalizedMessage(String language) {
        // Exact language code first, then "en", else ""; null only when no messages were parsed.
        // Example: with {en: "Hi", de: "Hallo"} the code "fr" gives "Hi"; with only {de: "Hallo"}
        // it gives "".
        if(messagesByLanguage == null || messagesByLanguage.isEmpty()) {
            return null;
        }
        if(messagesByLanguage.containsKey(language)) {
            return messagesByLanguage.get(language);
        } else if(messagesByLanguage.containsKey("en")) {
            return messagesByLanguage.get("en");
        } else {
            return "";
        }
    }

    public String getPosterLastAvatar() {
        return posterLastAvatar;
    }

    public void setAcceptorJid(String acceptorJid) {
        this.acceptorJid = acceptorJid;
    }

    public String getPosterStatus() {
        return posterStatus;
    }

    public void setAcceptorName(String acceptorName) {
        this.acceptorName = acceptorName;
    }

    public String getPosterBirthday() {
        return posterBirthday;
    }

    public void setAcceptorLastAvatar(String acceptorLastAvatar) {
        this.acceptorLastAvatar = acceptorLastAvatar;
    }

    public int getPosterGender() {
        return posterGender;
    }

    public void setAcceptorBirthday(String acceptorBirthday) {
        this.acceptorBirthday = acceptorBirthday;
    }

    public boolean isStar() {
        return star == 1;
    }

    public String getAcceptorJid() {
        return acceptorJid;
    }

    public String getAcceptorName() {
        return acceptorName;
    }

    public String getAcceptorLastAvatar() {
        return acceptorLastAvatar;
    }

    public String getAcceptorBirthday() {
        return acceptorBirthday;
    }

    public String getAcceptorStatus() {
        return acceptorStatus;
    }

    public int getAcceptorGender() {
        return acceptorGender;
    }

    public MediaModel getSongInfo() {
        return songInfo;
    }

    public boolean isNearby() {
        return nearby;
    }

    public String getGeoHash() {
        return geoHash;
    }

    public String getStrDistance() {
        return strDistance;
    }

    public String getInfo() {
        return info;
    }

    public String getAge() {
        return age;
    }

    // Names the callers use for the fields above: the owner is the poster, the guest is the
    // acceptor; the room's type and state are one value.
    private boolean joined = false;

    public long getId() {
        return roomId;
    }

    public int getType() {
        return state;
    }

    public void setType(int type) {
        this.state = type;
    }

    public int getRoomState() {
        return state;
    }

    public int getCreatedDate() {
        return state;
    }

    public boolean isJoined() {
        return joined;
    }

    public String getPageKey() {
        return geoHash;
    }

    public MediaModel getMediaModel() {
        return songInfo;
    }

    public MediaModel getSongModel() {
        return songInfo;
    }

    public void setSongModel(MediaModel songModel) {
        this.songInfo = songModel;
    }

    /**
     * Writes the poster number, the same field setPosterJid sets; setName and setAvatar below
     * likewise write poster fields.
     */
    public void setPhoneNumber(String phoneNumber) {
        this.posterJid = phoneNumber;
    }

    public String getPosterNumber() {
        return posterJid;
    }

    public String getPosterAvatar() {
        return posterLastAvatar;
    }

    public void setPosterAvatar(String posterAvatar) {
        this.posterLastAvatar = posterAvatar;
    }

    public void setName(String name) {
        this.posterName = name;
    }

    public void setAvatar(String avatar) {
        this.posterLastAvatar = avatar;
    }

    public String getOwnerId() {
        return posterJid;
    }

    public String getOwnerName() {
        return posterName;
    }

    public String getOwnerAvatar() {
        return posterLastAvatar;
    }

    public String getOwnerAge() {
        return age;
    }

    public String getOwnerGender() {
        // Returns the number as text, so an unset gender reads "-1"; getGuestGender does the same
        // for the acceptor.
        return String.valueOf(posterGender);
    }

    public int getOwnerState() {
        return state;
    }

    public String getAcceptorAvatar() {
        return acceptorLastAvatar;
    }

    public void setAcceptorAvatar(String acceptorAvatar) {
        this.acceptorLastAvatar = acceptorAvatar;
    }

    public String getGuestId() {
        return acceptorJid;
    }

    public String getGuestName() {
        return acceptorName;
    }

    public String getGuestAvatar() {
        return acceptorLastAvatar;
    }

    public String getGuestAge() {
        return age;
    }

    public String getGuestGender() {
        return String.valueOf(acceptorGender);
    }

    public int getGuestState() {
        return state;
    }

    /** Seen from the one who accepted: the stranger is the poster. */
    public String getMyName() {
        return acceptorName;
    }

    public String getStrangerName() {
        return posterName;
    }

    public String getStrangerAvatar() {
        return posterLastAvatar;
    }

    public String getStrangerNumber() {
        return posterJid;
    }

    public void parseFromRoomJson(JSONObject jsonObject) throws JSONException {
        parseRoomInfo(jsonObject);
    }

    public void parseFromStrangerAroundJson(JSONObject jsonObject) throws JSONException {
        parseNearbyInfo(jsonObject);
    }

    @Override
    public String toString() {
        // Song details appear only when songInfo is set; nearby data, star and the sticky messages
        // are not included.
        StringBuilder temp = new StringBuilder();
        temp.append("StrangerMusic");
        temp.append("roomId: ").append(roomId);
        temp.append(" sessionId: ").append(sessionId);
        temp.append(" createDate: ").append(createdDate);
        temp.append(" state: ").append(state);
        temp.append(" posterJid: ").append(posterJid);
        temp.append(" posterName: ").append(posterName);
        temp.append(" posterLastAvatar: ").append(posterLastAvatar);
        temp.append(" posterBirthDay: ").append(posterBirthday);
        temp.append(" posterGender: ").append(posterGender);
        temp.append(" posterStatus: ").append(posterStatus);
        temp.append(" groupId: ").append(groupId);
        temp.append(" acceptorJid: ").append(acceptorJid);
        temp.append(" acceptorName: ").append(acceptorName);
        temp.append(" acceptorLastAvatar: ").append(acceptorLastAvatar);
        temp.append(" acceptorBirthDay: ").append(acceptorBirthday);
        temp.append(" acceptorGender: ").append(acceptorGender);
        temp.append(" acceptorStatus: ").append(acceptorStatus);
        if(songInfo != null) {
            temp.append(" songId: ").append(songInfo.getId());
            temp.append(" songName: ").append(songInfo.getName());
            temp.append(" songSinger: ").append(songInfo.getSinger());
            temp.append(" songThumb: ").append(songInfo.getImage());
            temp.append(" songUrl: ").append(songInfo.getUrl());
        }
        return temp.toString();
    }
}
