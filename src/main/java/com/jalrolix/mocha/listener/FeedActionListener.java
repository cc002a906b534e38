package com.jalrolix.mocha.listener;

import android.view.View;

import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.database.model.StickerItem;

/**
 * Feed and chat message actions. Most pass the ChatMessage the action applies to.
 */
public interface FeedActionListener {
    void onPlayMedia(ChatMessage chatMessage2, MediaModel mediaModel);

    void onFileClick(ChatMessage chatMessage2);

    void onVoiceClick(ChatMessage chatMessage2);

    void onContactClick(ChatMessage chatMessage2);

    void onLocationClick(ChatMessage chatMessage2);

    void onGiftClick(ChatMessage chatMessage2);

    void onSenderAvatarClick(ChatMessage chatMessage2);

    void onReactionClick(ChatMessage chatMessage2);

    void onPollClick(ChatMessage chatMessage2);

    void onCallClick(ChatMessage chatMessage2);

    void onDeepLinkClick(ChatMessage chatMessage2);

    void onTranslateClick(ChatMessage chatMessage2);

    void onStatusClick(ChatMessage chatMessage2);

    void onMusicClick(ChatMessage chatMessage2);

    void onWatchVideoClick(ChatMessage chatMessage2);

    /**
     * The options open and close callbacks carry no message.
     */
    void onOpenOptions();

    void onCloseOptions();

    void onRetrySend(ChatMessage chatMessage2);

    void onDeleteMessage(ChatMessage chatMessage2);

    /**
     * Passes the message string together with the message it belongs to.
     */
    void onLinkClick(ChatMessage chatMessage2, String message);

    /**
     * The only action that carries raw data and id strings instead of a message.
     */
    void onDataClick(String data, String id);

    void onForwardMessage(ChatMessage chatMessage2);

    void onReplyMessage(ChatMessage chatMessage2);

    void onStickerClick(StickerItem stickerItem);

    void onShareMedia(ChatMessage chatMessage2, MediaModel mediaModel);

    void onMediaInfoClick(ChatMessage chatMessage2, MediaModel mediaModel);

    /**
     * Hands over a Smack packet of type c.n alongside the message.
     */
    void onMessagePacket(ChatMessage chatMessage2, org.jivesoftware.smack.c.n packet);

    void onCopyMessage(ChatMessage chatMessage2);

    void onImageClick(ChatMessage chatMessage2);

    void onVideoClick(ChatMessage chatMessage2);

    /**
     * The long-press and tap callbacks also pass the View that was touched.
     */
    void onMessageLongClick(ChatMessage chatMessage2, View view);

    void onMessageClick(ChatMessage chatMessage2, View view);
}
