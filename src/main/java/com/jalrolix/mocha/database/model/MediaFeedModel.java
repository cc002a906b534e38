/*
 * Holds one media feed item as Gson reads it, with the item id kept as text and the image read
 * from the "image_url" key. getMediaMode turns it into a MediaModel for playback code. It copies
 * the media URL, singer, page URL, title (as the name) and item type, and parses item_id into the
 * long id.
 */
package com.jalrolix.mocha.database.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MediaFeedModel implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * The id here is separate from item_id, and only item_id is used by getMediaMode.
	 */
	@SerializedName("id")
	private String id;
	@SerializedName("site")
	private String site;
	@SerializedName("title")
	private String title;
	@SerializedName("description")
	private String description;
	@SerializedName("singer")
	private String singer;
	@SerializedName("url")
	private String url;
	@SerializedName("album_url")
	private String album_url;
	/**
	 * getMediaMode needs this to be decimal text.
	 */
	@SerializedName("item_id")
	private String item_id;
	/**
	 * Stays 0 when the key is absent, which is MediaModel.TYPE_FAKE_SOMETHING.
	 */
	@SerializedName("item_type")
	private int item_type = 0;
	@SerializedName("image_url")
	private String image;
	@SerializedName("media_url")
	private String media_url;
	@SerializedName("updated_at")
	private String updated_at;
	@SerializedName("created_at")
	private String created_at;
	public MediaFeedModel() {
	}
	public String getAlbum_url() {
		return album_url;
	}
	public String getCreated_at() {
		return created_at;
	}
	public String getDescription() {
		return description;
	}
	public String getId() {
		return id;
	}
	public String getImage() {
		return image;
	}
	public String getItem_id() {
		return item_id;
	}
	public int getItem_type() {
		return item_type;
	}
	/**
	 * Long.parseLong throws NumberFormatException for a null or non-numeric item_id such as "12a",
	 * and nothing here catches it. The image, description, site, album URL and dates are not
	 * copied, so the new MediaModel keeps its own defaults, such as album_id -1 and an empty song
	 * list.
	 */
	public MediaModel getMediaMode(){
		MediaModel mediaitem = new MediaModel();
		mediaitem.setMedia_url(getMedia_url());
		mediaitem.setSinger(getSinger());
		mediaitem.setId(Long.parseLong(getItem_id()));
		mediaitem.setUrl(getUrl());
		mediaitem.setName(getTitle());
		mediaitem.setType(getItem_type());
		return mediaitem;
	}
	public String getMedia_url() {
		return media_url;
	}
	public String getSinger() {
		return singer;
	}
	public String getSite() {
		return site;
	}
	public String getTitle() {
		return title;
	}
	public String getUpdated_at() {
		return updated_at;
	}
	public String getUrl() {
		return url;
	}
	public void setAlbum_url(String album_url) {
		this.album_url = album_url;
	}
	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public void setItem_id(String item_id) {
		this.item_id = item_id;
	}
	public void setItem_type(int item_type) {
		this.item_type = item_type;
	}
	public void setMedia_url(String media_url) {
		this.media_url = media_url;
	}
	public void setSinger(String singer) {
		this.singer = singer;
	}
	public void setSite(String site) {
		this.site = site;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setUpdated_at(String updated_at) {
		this.updated_at = updated_at;
	}
	public void setUrl(String url) {
		this.url = url;
	}

}
