/*
 * Gson model of a grouped search reply, nested as grouped, then the "type" object, then its groups
 * list, then each group's doclist, then its docs. Each doc becomes a SearchResult.
 */
package com.jalrolix.mocha.restful;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ResfulSearchQueryObj {

    public class SearchResult {

        @SerializedName("id")
        public int id;

        @SerializedName("listen_no")
        public int listenNo;

        @SerializedName("score")
        public float score;

        @SerializedName("type")
        public String type;

        @SerializedName("full_name")
        public String fullName;

        @SerializedName("full_singer")
        public String fullSinger;

        @SerializedName("image")
        public String image;

        /**
         * Maps the type text to song 1, album 2, video 3 and singer 4, and any other text to 0; a
         * null type throws NullPointerException.
         */
        public int getTypeCode() {
            if (type.equals("singer")) {
                return 4;
            } else if (type.equals("album")) {
                return 2;
            } else if (type.equals("video")) {
                return 3;
            } else if (type.equals("song")) {
                return 1;

            }
            return 0;
        }

        @Override
        public String toString() {
            return "ResSearchQuery [id=" + id + ", listen_no=" + listenNo + ", scrore=" + score
                    + ", type=" + type + ", fullName=" + fullName + ", fullSinger=" + fullSinger + "]";
        }
    }

    public class DocList {

        @SerializedName("docs")
        public ArrayList<SearchResult> docs;
    }

    public class Group {

        @SerializedName("doclist")
        public DocList doclist;
    }

    public class Groups {

        @SerializedName("groups")
        public ArrayList<Group> groups;
    }

    public class GroupedWrapper {

        /**
         * The JSON key "type" fills the field named result.
         */
        @SerializedName("type")
        public Groups result;
    }

    @SerializedName("grouped")
    public GroupedWrapper grouped;
}
