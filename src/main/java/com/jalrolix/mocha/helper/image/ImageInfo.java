/*
 * Holds one picked image or video: its path, optional thumbnail, video content URI, size,
 * duration, creation time and selection flag. Natural ordering sorts by dateCreate with the newest
 * first, and hasDetails is set only by the six-argument constructor.
 */
package com.jalrolix.mocha.helper.image;

import java.io.Serializable;

public class ImageInfo implements Comparable, Serializable {

	private String thumbnailPath;
    private String imagePath;
    private boolean seleted = false;
    private long fileSize = 0;
    private int durationInSecond = 0;
    private String videoContentUri;
    private long dateCreate = 0;
    private boolean hasDetails = false;

    public ImageInfo(){}

    /**
     * Leaves size, duration and thumbnail at their defaults, so hasDetails stays false.
     */
    public ImageInfo(String imagePath, long dateCreate){
    	this.imagePath = imagePath;
        this.dateCreate = dateCreate;
    }
    
    public ImageInfo(String imagePath, String videoContentUri){
    	this.imagePath = imagePath;
    	this.videoContentUri = videoContentUri;
    }

    public ImageInfo(String imagePath) {
        this.imagePath = imagePath;
    }

    public ImageInfo(String imagePath, long fileSize, int durationInSecond,
			String videoContentUri, long dateCreate, String thumbnailPath) {
		this.imagePath = imagePath;
		this.fileSize = fileSize;
		this.durationInSecond = durationInSecond;
		this.videoContentUri = videoContentUri;
		this.dateCreate = dateCreate;
		this.thumbnailPath = thumbnailPath;
		this.hasDetails = true;
	}

	public int compareByDate(ImageInfo image) {
        // Compares the other date against this one, which reverses the order: with this at 100 and
        // the other at 200 the result is 1, so sorting places the 200 item first.
        return ((Long) image.dateCreate).compareTo(this.dateCreate);
    }

    public String getImagePath() {
        return this.imagePath;
    }

    public void setDurationInSecond(int durationInSecond) {
		this.durationInSecond = durationInSecond;
	}
    
    public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}

	public void setSelected(boolean seleted) {
        this.seleted = seleted;
    }

    public boolean isSelected() {
        return seleted;
    }

    public long getFileSize() {
        return fileSize;
    }

    @Override
    public int compareTo(Object object) {
        // Throws ClassCastException for anything that is not an ImageInfo, because Comparable is
        // used without a type argument.
        ImageInfo image = (ImageInfo) object;
        return compareByDate(image);
    }

	public int getDurationInSecond() {
		return durationInSecond;
	}

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public String getVideoContentUri() {
		return videoContentUri;
	}

	/**
	 * hasDetails = false nếu việc lấy thông tin về size, duration... không được thực hiện
	 */
	public boolean hasDetails() {
		return hasDetails;
	}

	@Override
	public String toString() {
		// thumbnailPath and hasDetails are left out of the text.
		return "ImageInfo{" +
				"imagePath='" + imagePath + '\'' +
				", seleted=" + seleted +
				", fileSize=" + fileSize +
				", durationInSecond=" + durationInSecond +
				", videoContentURI='" + videoContentUri + '\'' +
				", dateCreate=" + dateCreate +
				'}';
	}
}
