package com.jalrolix.mocha.listener;

import android.view.View;

import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.database.model.StickerItem;

/**
 * Feed and chat message actions. Most pass the ChatMessage the action applies to.
 */
public interface FeedActionListener {
    void onPlayMusicClick(ChatMessage chatMessage2, MediaModel mediaModel);

    void onFileClick(ChatMessage chatMessage2);

    void onVoicemailClick(ChatMessage chatMessage2);

    void onContactClick(ChatMessage chatMessage2);

    void onShareLocationClick(ChatMessage chatMessage2);

    void onGiftClick(ChatMessage chatMessage2);

    void onGreetingClick(ChatMessage chatMessage2);

    void onGifClick(ChatMessage chatMessage2);

    void onPollClick(ChatMessage chatMessage2);

    void onCallClick(ChatMessage chatMessage2);

    void onLinkClick(ChatMessage chatMessage2);

    void onTranslateClick(ChatMessage chatMessage2);

    void onDeclineMusicClick(ChatMessage chatMessage2);

    void onAcceptInviteMusicClick(ChatMessage chatMessage2);

    void onWatchVideoClick(ChatMessage chatMessage2);

    /**
     * The status of a message that did not fail was tapped; carries no message.
     */
    void onOpenChatClick();

    /**
     * The user's own avatar was tapped; carries no message.
     */
    void onContactsChanged();

    void onCancelMusicClick(ChatMessage chatMessage2);

    void onRetrySendClick(ChatMessage chatMessage2);

    void onAcceptMusicGroupClick(ChatMessage chatMessage2);

    /**
     * Passes the shared contact's number together with the message it belongs to.
     */
    void onShareContactClick(ChatMessage chatMessage2, String sharedMsisdn);

    /**
     * The only action that carries two strings instead of a message: a sender avatar was tapped,
     * with the sender's number and the name shown for it.
     */
    void onReceiveText(String number, String displayName);

    void onTryPlayMusicClick(ChatMessage chatMessage2);

    void onReinviteShareMusicClick(ChatMessage chatMessage2);

    void onStickerClick(StickerItem stickerItem);

    void onSongClick(ChatMessage chatMessage2, MediaModel mediaModel);

    void onAcceptSuggestMusicClick(ChatMessage chatMessage2, MediaModel mediaModel);

    /**
     * Hands over a Smack packet of type c.n (a quiz option) alongside the message.
     */
    void onPacketReceived(ChatMessage chatMessage2, org.jivesoftware.smack.c.QuizOption packet);

    void onImageClick(ChatMessage chatMessage2);

    void onVideoClick(ChatMessage chatMessage2);

    /**
     * The long-press (content) and tap callbacks also pass the View that was touched.
     */
    void onContentClick(ChatMessage chatMessage2, View view);

    void onMessageClick(ChatMessage chatMessage2, View view);

    void onReport(ChatMessage chatMessage2);

    void onCheckChanged(ChatMessage chatMessage2);

    void onAcceptFakeMo(ChatMessage chatMessage2);

    void onAcceptInvite(ChatMessage chatMessage2);

    void onFollowRoomClick(ChatMessage chatMessage2);

    void onInviteClick(ChatMessage chatMessage2);

    void onReinviteFacebook(ChatMessage chatMessage2);

    void onShareFacebookClick(ChatMessage chatMessage2);

    void onDeepLinkClick(ChatMessage chatMessage2, String link);

    void onCrbtClick(ChatMessage chatMessage2, MediaModel mediaModel);

    void onGiftCrbt(ChatMessage chatMessage2, MediaModel mediaModel);
}
