/*
 * Describes one song, album, video, singer, user, playlist or other item by type code, as Gson
 * reads it. It holds stream, preview, mono and download URLs, images, and ringback-tone code and
 * price. An album or playlist can nest further MediaModel objects in song_list and firstSong. Most
 * getters return raw fields. getSinger, getURLMedia, isValid and getSongAndSinger normalize null
 * or empty text for display and playback checks.
 */
package com.jalrolix.mocha.database.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class MediaModel implements Serializable {
    /**
     * These type codes are compared with the "item_type" value held in type.
     */
    public static final int TYPE_FAKE_SOMETHING = 0;
    public static final int TYPE_BAI_HAT = 1;
    public static final int TYPE_ALBUM = 2;
    public static final int TYPE_VIDEO = 3;
    public static final int TYPE_SINGER = 4;
    public static final int TYPE_USER = 5;
    public static final int TYPE_PLAYLIST = 7;
    public static final int TYPE_VIDEO_OFFLINE = 8;
    public static final int TYPE_HISTORY = 9;
    public static final int TYPE_NOTIFICATION = 10;
    private static final long serialVersionUID = 1L;
    /**
     * Defaults to 0 when absent, which isValid accepts because it only requires id >= 0.
     */
    @SerializedName("id")
    private long id;
    @SerializedName("name")
    private String name;
    @SerializedName("listen_no")
    private long listened;
    @SerializedName("listen_type")
    private int listen_type;
    @SerializedName("item_type")
    private int type;
    @SerializedName("singer")
    private String singer;
    @SerializedName("media_url")
    private String media_url;
    @SerializedName("media_url_pre")
    private String media_url_pre;
    @SerializedName("media_url_mono")
    private String media_url_mono;
    @SerializedName("url")
    private String url;
    @SerializedName("image")
    private String image;
    @SerializedName("image310")
    private String image310;
    @SerializedName("download_url")
    private String download_url;
    /**
     * An int flag that defaults to 1 when the JSON has no "is_download" key.
     */
    @SerializedName("is_download")
    private int is_downloadable = 1;
    @SerializedName("ringbacktone_code")
    private String crbtCode;
    @SerializedName("crbt_price")
    private String crbtPrice;
    /**
     * Defaults to -1 when the "album_id" key is absent.
     */
    @SerializedName("album_id")
    private long album_id = -1;
    /**
     * Starts as an empty list. toString reads its size, so it is expected to be non-null.
     */
    @SerializedName("song_list")
    private ArrayList<MediaModel> song_list = new ArrayList<>();
    @SerializedName("firstSong")
    private MediaModel firstSong;

    public MediaModel() {
    }

    public long getAlbum_id() {
        return album_id;
    }

    public void setAlbum_id(long album_id) {
        this.album_id = album_id;
    }

    public String getCrbtCode() {
        return crbtCode;
    }

    public void setCrbtCode(String crbtCode) {
        this.crbtCode = crbtCode;
    }

    public String getCrbtPrice() {
        return crbtPrice;
    }

    public void setCrbtPrice(String crbtPrice) {
        this.crbtPrice = crbtPrice;
    }

    public String getDownload_url() {
        return download_url;
    }

    public void setDownload_url(String download_url) {
        this.download_url = download_url;
    }

    public MediaModel getFirstSong() {
        return firstSong;
    }

    public void setFirstSong(MediaModel firstSong) {
        this.firstSong = firstSong;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImage310() {
        return image310;
    }

    public void setImage310(String image310) {
        this.image310 = image310;
    }

    public int getIs_downloadable() {
        return is_downloadable;
    }

    public void setIs_downloadable(int is_downloadable) {
        this.is_downloadable = is_downloadable;
    }

    public int getListen_type() {
        return listen_type;
    }

    public void setListen_type(int listen_type) {
        this.listen_type = listen_type;
    }

    public long getListened() {
        return listened;
    }

    public void setListened(long listened) {
        this.listened = listened;
    }

    public String getMedia_url() {
        return media_url;
    }

    public void setMedia_url(String media_url) {
        this.media_url = media_url;
    }

    public String getMedia_url_mono() {
        return media_url_mono;
    }

    public void setMedia_url_mono(String media_url_mono) {
        this.media_url_mono = media_url_mono;
    }

    public String getMedia_url_pre() {
        return media_url_pre;
    }

    public void setMedia_url_pre(String media_url_pre) {
        this.media_url_pre = media_url_pre;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Maps a null singer to "", but isValid and getSongAndSinger read the field directly.
     */
    public String getSinger() {
        if (singer == null) {
            return "";
        }
        return singer;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public ArrayList<MediaModel> getSong_list() {
        return song_list;
    }

    public void setSong_list(ArrayList<MediaModel> song_list) {
        this.song_list = song_list;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns null, not "", when media_url is null or empty. This differs from getSinger.
     */
    public String getURLMedia() {
        if (media_url != null && !"".equals(media_url)) {
            return media_url;
        }
        return null;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Requires a non-negative id and non-empty media URL, name, singer, page URL and image. For
     * example, an id of -1 fails even when all the text is present.
     */
    public boolean isValid() {
        return id >= 0
                && !TextUtils.isEmpty(media_url)
                && !TextUtils.isEmpty(name)
                && !TextUtils.isEmpty(singer)
                && !TextUtils.isEmpty(url)
                && !TextUtils.isEmpty(image);
    }

    /**
     * The name and type are appended with no separator. For example, id 5, name "Song", type 1 and
     * no songs give "MediaModel id=5/Song1/0" followed by a new line with the URLs and image.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MediaModel");
        sb.append(" id=");
        sb.append(id);
        sb.append("/");
        sb.append(name);
        sb.append(type);
        sb.append("/");
        sb.append(song_list.size());
        sb.append("\n  ");
        sb.append(media_url);
        sb.append(" /down ");
        sb.append(download_url);
        sb.append(" -- image: ");
        sb.append(image);

        return sb.toString();
    }

    /**
     * Name "Song" with singer "Band" gives "Song - Band". An empty name with singer "Band" gives "
     * - Band". Both empty give "".
     */
    public String getSongAndSinger() {
        String str_song_singer = "";
        if (!TextUtils.isEmpty(name))
            str_song_singer += name;
        if (!TextUtils.isEmpty(singer))
            str_song_singer = str_song_singer + " - " + singer;
        return str_song_singer;
    }
}
