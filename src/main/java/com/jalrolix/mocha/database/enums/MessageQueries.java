/*
 * Defines message type and direction enums that are looked up by exact constant name. It adds
 * helpers that sort types into text-like or file-like groups and choose a display string resource
 * for each. It also holds a query template for recent received packet ids, built from the
 * direction's constant name.
 */
package com.jalrolix.mocha.database.enums;

import com.jalrolix.mocha.app.timorleste.R;

public class MessageQueries {


    public static enum MessageType {
        text, file, image, voicemail, notification, shareContact, shareVideo, voiceSticker, funquiz,
        greeting_voicesticker, shareLocation, restore, suggestShareMusic, inviteShareMusic, actionShareMusic,
        joinShareMusic, rejectShareMusic, leaveShareMusic, createRoomSuccess, actionPlayMusic, transferMoney,
        diemthi_chiase, event_follow_room,
        crbt_gift, deep_link, gift, fake_mo, notification_fake_mo;

        /**
         * valueOf matches only the exact, case-sensitive constant name. It throws
         * IllegalArgumentException for an unknown name and NullPointerException for null, so
         * callers reading stored strings must handle both.
         */
        public static MessageType fromName(String name) {
            return MessageType.valueOf(name);
        }

        /**
         * The text-like and file-like groups share no type. Many types, such as notification or
         * deep_link, belong to neither group, and both checks return false for null.
         */
        public static boolean isTextLike(MessageType tp) {
            return tp == MessageType.text || tp == MessageType.shareContact
                    || tp == MessageType.transferMoney || tp == voiceSticker || tp == shareLocation
                    || tp == gift;
        }

        public static boolean isFileLike(MessageType tp) {
            return tp == MessageType.file || tp == MessageType.image || tp == MessageType.voicemail || tp == MessageType.shareVideo;
        }

        /**
         * Every type without its own case, including text, file and gift, falls through to the
         * plain text string. A null type throws NullPointerException from the switch.
         */
        public static int getDisplayResId(MessageType tp) {
            switch (tp) {
                case image:
                    return R.string.message_image;
                case voicemail:
                    return R.string.message_voice_mail;
                case voiceSticker:
                    return R.string.message_voice_sticker;
                case shareContact:
                    return R.string.message_share_contact;
                case shareVideo:
                    return R.string.message_share_video;
                case shareLocation:
                    return R.string.message_share_location;
                case transferMoney:
                    return R.string.message_transfer_money;
                case event_follow_room:
                    return R.string.message_event_follow_room;
                default:
                    return R.string.message_text;
            }
        }
    }
    /**
     * The received constant's name is concatenated into RECEIVED_PACKET_IDS_QUERY, so renaming it
     * changes the SQL literal that the query compares against.
     */
    public static enum MessageDirection {
        send, received;

        public static MessageDirection fromName(String name) {
            return MessageDirection.valueOf(name);
        }
    }

    // Packet ids of the newest received messages; %d is the row limit.
    public static final String RECEIVED_PACKET_IDS_QUERY = "SELECT packet_id FROM message WHERE MESSAGE_DIRECTION = '" + MessageDirection.received
            + "' ORDER BY id DESC LIMIT %d";
}
