/*
 * Holds the profile of an official account shown in the media feed: id and name, follower count,
 * avatar and cover URLs, follow state, status text and an album kept as a raw JSON string.
 * setAlbumString stores the album string as given, and it is parsed only when getAlbums is called,
 * so each call builds fresh ImageProfile objects. getImageCover likewise builds a new cover image
 * from urlCover on each call. Chat details live in the inner OfficialChatInfo, which setOfChatInfo
 * creates as a whole.
 */
package com.jalrolix.mocha.database.model.onmedia;

import android.text.TextUtils;

import com.jalrolix.mocha.database.model.ImageProfile;
import com.jalrolix.mocha.log.AppLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfficalAccountOnMedia {
    private static final String TAG = OfficalAccountOnMedia.class.getSimpleName();
    public static final int STATE_FOLLOW = 1, STATE_NOT_FOLLOW = -1;

    private long follower = 0;
    /**
     * Raw JSON array text for the album. It stays null until setAlbumString is called, and while
     * it is null or empty getAlbums returns an empty list.
     */
    private String albumString = null;
    /**
     * Profile images set from outside. getImageProfile returns this same list, and it stays null
     * until setImageProfile is called.
     */
    private ArrayList<ImageProfile> mImageProfile;
    private String status;
    private boolean userStateFollow;
    private String urlAvatar;
    private String urlCover;
    private String idOfficial;
    private String nameOfficial;
    private OfficialChatInfo ofChatInfo;



    public OfficalAccountOnMedia(String title, String id){
        this.nameOfficial = title;
        this.idOfficial = id;
    }

    /**
     * Parses albumString on every call, and each element needs an int "imageId" and a string
     * "imageUrl". A null or empty string gives a new empty list. If an element fails to parse, the
     * exception is logged and the images added so far are returned, so a bad third element yields
     * a list with the first two.
     */
    public ArrayList<ImageProfile> getAlbums() {
        if (TextUtils.isEmpty(albumString)) {
            return new ArrayList<>();
        }
        ArrayList<ImageProfile> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(albumString);
            JSONObject jsonObject;
            for (int i = 0; i < array.length(); i++) {
                jsonObject = array.getJSONObject(i);
                if(jsonObject != null) {
                    ImageProfile image = new ImageProfile();
                    image.setId( jsonObject.getInt("imageId") );
                    image.setImageUrl(jsonObject.getString("imageUrl"));
                    // album image
                    image.setTypeImage(2);
                    list.add(image);
                }
            }

        } catch (Exception e){
            AppLogger.error(TAG, "getAlbums",e);
        }

        return list;
    }

    public long getFollower() {
        return follower;
    }

    public String getIdOfficial() {
        return idOfficial;
    }

    /**
     * Returns null when there is no cover URL, so callers must check the result. Otherwise it
     * builds a new ImageProfile of type 1 on each call.
     */
    public ImageProfile getImageCover(){
        if(TextUtils.isEmpty(urlCover)) return null;

        ImageProfile image = new ImageProfile();
        // cover image
        image.setTypeImage(1);
        image.setImageUrl(urlCover);
        return image;
    }

    public ArrayList<ImageProfile> getImageProfile() {
        return mImageProfile;
    }

    public String getNameOfficial() {
        return nameOfficial;
    }

    public OfficialChatInfo getOfChatInfo() {
        return ofChatInfo;
    }

    public String getStatus() {
        return status;
    }

    public String getUrlAvatar() {
        return urlAvatar;
    }

    public String getUrlCover() {
        return urlCover;
    }

    public boolean isUserFollow() {
        return userStateFollow;
    }

    public void setAlbumString(String albumString) {
        this.albumString = albumString;
    }

    public void setFollower(long follower) {
        this.follower = follower;
    }

    public void setIdOfficial(String idOfficial) {
        this.idOfficial = idOfficial;
    }

    public void setImageProfile(ArrayList<ImageProfile> mImageProfile) {
        this.mImageProfile = mImageProfile;
    }

    public void setNameOfficial(String nameOfficial) {
        this.nameOfficial = nameOfficial;
    }

    /**
     * Replaces any earlier chat info with a new object. Until this is first called, getOfChatInfo
     * returns null.
     */
    public void setOfChatInfo(String ofChatId, String ofChatName, String ofChatAvatar) {
        this.ofChatInfo = new OfficialChatInfo(ofChatId, ofChatName, ofChatAvatar);
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUrlAvatar(String urlAvatar) {
        this.urlAvatar = urlAvatar;
    }

    public void setUrlCover(String urlCover) {
        this.urlCover = urlCover;
    }

    public void setUserStateFollow(boolean userStateFollow) {
        this.userStateFollow = userStateFollow;
    }


    /**
     * Leaves out mImageProfile and ofChatInfo.
     */
    @Override
    public String toString() {
        return "OfficalAccountOnMedia{" +
                "albumString='" + albumString + '\'' +
                ", status='" + status + '\'' +
                ", userStateFollow=" + userStateFollow +
                ", follower=" + follower +
                ", urlAvatar='" + urlAvatar + '\'' +
                ", urlCover='" + urlCover + '\'' +
                ", idOfficial='" + idOfficial + '\'' +
                ", nameOfficial='" + nameOfficial + '\'' +
                '}';
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing OfficalAccountOnMedia. In
     * this file it is built through setOfChatInfo.
     */
    public class OfficialChatInfo{
        private String ofChatId;
        private String ofChatName;
        private String ofChatAvatar;

        public OfficialChatInfo(String id,String name,String avatar ){
            this.ofChatId = id;
            this.ofChatName = name;
            this.ofChatAvatar = avatar;
        }

        public String getOfChatAvatar() {
            return ofChatAvatar;
        }

        public String getOfChatId() {
            return ofChatId;
        }

        public String getOfChatName() {
            return ofChatName;
        }
    }
}
