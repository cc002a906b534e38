/*
 * Stand-in for the social network SDK's photo content (com.facebook.share.model.SharePhotoContent),
 * which is not served here.
 */
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SharePhotoContent extends ShareContent {

    private final List<SharePhoto> photos;

    private SharePhotoContent(Builder builder) {
        // The content URL is always null here, while the SDK's builder can set one and passes it
        // on.
        super(null);
        this.photos = Collections.unmodifiableList(new ArrayList<SharePhoto>(builder.photos));
    }

    public List<SharePhoto> getPhotos() {
        return photos;
    }

    public static final class Builder {
        private final List<SharePhoto> photos = new ArrayList<SharePhoto>();

        public Builder setPhotos(List<SharePhoto> photos) {
            this.photos.clear();
            if (photos != null) {
                this.photos.addAll(photos);
            }
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(this);
        }
    }
}
