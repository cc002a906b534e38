/*
 * Holds one track's descriptive and playback fields in a Serializable bean, so instances can go
 * through Java serialization. The five-argument constructor fills title, url, duration, size and
 * path. Index, progress and state stay at zero until their setters run. Only url has a getter
 * here.
 */
package com.jalrolix.mocha.helper.model;

import java.io.Serializable;

public class TrackInfo implements Serializable {

	private int index;
	private int progress;
	private int state;
	private int duration;
	private String title;
	private String url;
	private int size;
	private String path;

	public TrackInfo(){

	}

	public TrackInfo(String title, String url, int duration, int size, String path) {
		this.title = title;
		this.url = url;
		this.duration = duration;
		this.size = size;
		this.path = path;
	}

	public String getUrl() {
		return url;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
