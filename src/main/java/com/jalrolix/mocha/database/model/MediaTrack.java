/*
 * Holds one music track (title, artist, album, genre, local path, url, cover, duration, ratings
 * and a favorite flag) through plain getters and setters. A second set of accessors reads and
 * writes the same fields for an entry of the more-apps list, so the two views share storage:
 * setPackageName changes what getUrl returns, and setInstalled changes isFavorite. Only
 * setIsInstall and getInfo compute anything.
 */
package com.jalrolix.mocha.database.model;

public class MediaTrack {

    private int trackId;
    private String title;
    private String artist;
    private String album;
    private String genre;
    private String path;
    private String url;
    private String cover;
    private int duration;
    private int rating;
    /**
     * Second rating; in the app view getGiftCount returns it and setIsGiftCode writes it.
     */
    private int rating2;
    private boolean favorite;

    public MediaTrack(){

    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public void setFavorite(boolean favorite){
        this.favorite = favorite;
    }

    public void setRating(int rating){
        this.rating = rating;
    }

    public void setArtist(String artist){
        this.artist = artist;
    }

    public boolean isFavorite(){
        return favorite;
    }

    public int getTrackId() {
        return trackId;
    }

    public void setTrackId(int trackId) {
        this.trackId = trackId;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getTitle() {
        return title;
    }

    public void setRating2(int value){
        this.rating2 = value;
    }

    public void setGenre(String g){
        this.genre = g;
    }

    public String getArtist(){
        return artist;
    }

    public String getGenre(){
        return genre;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getCover() {
        return cover;
    }

    public int getRating2(){
        return rating2;
    }

    // A game or app of the more-apps list is kept in the fields above (see MoreAppDao): id in
    // trackId, name in title, package in url, download link in path, description in cover,
    // icon in artist, status in rating.
    private String shortDescription;

    public int getId() {
        return trackId;
    }

    public void setGameId(int gameId) {
        this.trackId = gameId;
    }

    public String getName() {
        return title;
    }

    public void setGameName(String name) {
        this.title = name;
    }

    public String getPackageName() {
        return url;
    }

    public void setPackageName(String packageName) {
        this.url = packageName;
    }

    public String getAndroidLink() {
        return path;
    }

    public void setAndroidLink(String link) {
        this.path = link;
    }

    /**
     * Returns path, the same value as getAndroidLink.
     */
    public String getSourceLink() {
        return path;
    }

    public String getDescription() {
        return cover;
    }

    public void setDescription(String description) {
        this.cover = description;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getIconUrl() {
        return artist;
    }

    public void setImage(String image) {
        this.artist = image;
    }

    /**
     * The thumbnail is stored in album, which has no getter in this class.
     */
    public void setThumbImage(String thumbImage) {
        this.album = thumbImage;
    }

    public int getRating() {
        return rating;
    }

    public int getStatus() {
        return rating;
    }

    public void setStatus(int status) {
        this.rating = status;
    }

    /**
     * The installed flag and the favorite flag are one field.
     */
    public boolean isInstalled() {
        return favorite;
    }

    public void setInstalled(boolean installed) {
        this.favorite = installed;
    }

    /**
     * Only 1 counts as installed: 1 gives true, while 0, 2 or -1 give false.
     */
    public void setIsInstall(int isInstall) {
        this.favorite = isInstall == 1;
    }

    public int getGiftCount() {
        return rating2;
    }

    /**
     * Stores the value as given in rating2, the field getGiftCount returns.
     */
    public void setIsGiftCode(int isGiftCode) {
        this.rating2 = isGiftCode;
    }

    /**
     * Name and package as "title (url)", e.g. "Chess (chess.pkg)"; a null part prints as "null".
     */
    public String getInfo() {
        return title + " (" + url + ")";
    }
}
