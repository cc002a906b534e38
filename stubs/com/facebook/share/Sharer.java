/*
 * Stand-in for the social network SDK's share result holder (com.facebook.share.Sharer), which is
 * not served here.
 */
package com.facebook.share;

public interface Sharer {

    final class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
