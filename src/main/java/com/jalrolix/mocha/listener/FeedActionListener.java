package com.jalrolix.mocha.listener;

import android.view.View;

import com.jalrolix.mocha.database.model.ChatMessage2;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.database.model.StickerItem;

/**
 * Feed and chat message actions. Most pass the ChatMessage2 the action applies to.
 */
public interface FeedActionListener {
    void onPlayMedia(ChatMessage2 chatMessage2, MediaModel mediaModel);

    void onFileClick(ChatMessage2 chatMessage2);

    void onVoiceClick(ChatMessage2 chatMessage2);

    void onContactClick(ChatMessage2 chatMessage2);

    void onLocationClick(ChatMessage2 chatMessage2);

    void onGiftClick(ChatMessage2 chatMessage2);

    void onSenderAvatarClick(ChatMessage2 chatMessage2);

    void onReactionClick(ChatMessage2 chatMessage2);

    void onPollClick(ChatMessage2 chatMessage2);

    void onCallClick(ChatMessage2 chatMessage2);

    void onDeepLinkClick(ChatMessage2 chatMessage2);

    void onTranslateClick(ChatMessage2 chatMessage2);

    void onStatusClick(ChatMessage2 chatMessage2);

    void onMusicClick(ChatMessage2 chatMessage2);

    void onWatchVideoClick(ChatMessage2 chatMessage2);

    /**
     * The options open and close callbacks carry no message.
     */
    void onOpenOptions();

    void onCloseOptions();

    void onRetrySend(ChatMessage2 chatMessage2);

    void onDeleteMessage(ChatMessage2 chatMessage2);

    /**
     * Passes the message string together with the message it belongs to.
     */
    void onLinkClick(ChatMessage2 chatMessage2, String message);

    /**
     * The only action that carries raw data and id strings instead of a message.
     */
    void onDataClick(String data, String id);

    void onForwardMessage(ChatMessage2 chatMessage2);

    void onReplyMessage(ChatMessage2 chatMessage2);

    void onStickerClick(StickerItem stickerItem);

    void onShareMedia(ChatMessage2 chatMessage2, MediaModel mediaModel);

    void onMediaInfoClick(ChatMessage2 chatMessage2, MediaModel mediaModel);

    /**
     * Hands over a Smack packet of type c.n alongside the message.
     */
    void onMessagePacket(ChatMessage2 chatMessage2, org.jivesoftware.smack.c.n packet);

    void onCopyMessage(ChatMessage2 chatMessage2);

    void onImageClick(ChatMessage2 chatMessage2);

    void onVideoClick(ChatMessage2 chatMessage2);

    /**
     * The long-press and tap callbacks also pass the View that was touched.
     */
    void onMessageLongClick(ChatMessage2 chatMessage2, View view);

    void onMessageClick(ChatMessage2 chatMessage2, View view);
}
