/*
 * Keeps two static lookup tables from messages to the chat rows showing them: received rows by
 * message id, sent rows by packet id. Both tables are guarded by the class lock through the static
 * synchronized methods. Registering a row first removes it from both tables, so a reused row
 * points at only its newest message. Lookups by message id fall back to resolving each sent row's
 * packet id through MessageManager. A separate instance holds the speaker flag.
 */
package com.jalrolix.mocha.network;

import android.view.View;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.ChatMessage;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Ties the chat rows that show voicemails to their messages, so the voicemail player can find the
 * row of the message it plays and redraw its progress, and holds the speaker choice for voicemail
 * playback. Received rows are registered by message id, sent rows by packet id; rows are reused,
 * so each bind replaces the earlier one, and views are held weakly.
 */
public class MessageSender {

    /**
     * Used only for the speaker flag; the view tables are static and need no instance.
     */
    private static MessageSender instance;

    /**
     * Values are weak references, so rows that scroll away and are collected leave no strong
     * reference here. Their entries are pruned on the next forget call.
     */
    private static final Map<Long, WeakReference<View>> viewsById = new HashMap<>();
    private static final Map<String, WeakReference<View>> viewsByPacketId = new HashMap<>();

    /**
     * Voicemails start on the speaker until setSpeakerOn(false).
     */
    private boolean speakerOn = true;

    public static synchronized MessageSender getInstance() {
        if (instance == null) {
            instance = new MessageSender();
        }
        return instance;
    }

    // voicemails play through the speaker (true) or the earpiece (false)
    public void setSpeakerOn(boolean speakerOn) {
        this.speakerOn = speakerOn;
    }

    public boolean isSpeakerOn() {
        return speakerOn;
    }

    /**
     * A received voicemail row now shows the message with this id.
     */
    public static synchronized void registerView(long messageId, View view) {
        if (view == null) return;
        // Removing the view first keeps each view under at most one key across both maps.
        // Otherwise a recycled row could be found for its old message as well.
        forget(view);
        viewsById.put(messageId, new WeakReference<>(view));
    }

    /**
     * A sent voicemail row now shows the message with this packet id.
     */
    public static synchronized void bindView(String packetId, View view) {
        if (view == null || packetId == null) return;
        forget(view);
        viewsByPacketId.put(packetId, new WeakReference<>(view));
    }

    /**
     * The row that shows the message with this id, or null when none is on screen.
     */
    public static synchronized View findMessageView(long messageId) {
        // Received rows are checked first, with one map lookup. The loop below is only the
        // fallback for sent rows.
        WeakReference<View> ref = viewsById.get(messageId);
        if (ref != null && ref.get() != null) {
            return ref.get();
        }
        // Each live sent row costs a MessageManager lookup by packet id. The first row whose
        // packet resolves to messageId is returned.
        for (Map.Entry<String, WeakReference<View>> entry : viewsByPacketId.entrySet()) {
            View view = entry.getValue().get();
            if (view != null && idOfPacket(entry.getKey()) == messageId) {
                return view;
            }
        }
        return null;
    }

    /**
     * The id of the message the row shows now, or -1 when the row is not tied to one.
     */
    public static synchronized long getMessageId(View view) {
        if (view == null) return -1;
        // Views are compared by identity (==), not equals. A row is found only if this exact
        // object was registered.
        for (Map.Entry<Long, WeakReference<View>> entry : viewsById.entrySet()) {
            if (entry.getValue().get() == view) {
                return entry.getKey();
            }
        }
        for (Map.Entry<String, WeakReference<View>> entry : viewsByPacketId.entrySet()) {
            if (entry.getValue().get() == view) {
                return idOfPacket(entry.getKey());
            }
        }
        return -1;
    }

    // a reused row drops the message it showed before; cleared references go too
    private static void forget(View view) {
        // Besides the given view, entries whose referent was collected are removed here. This is
        // the only place either map shrinks.
        Iterator<WeakReference<View>> it = viewsById.values().iterator();
        while (it.hasNext()) {
            View v = it.next().get();
            if (v == null || v == view) it.remove();
        }
        it = viewsByPacketId.values().iterator();
        while (it.hasNext()) {
            View v = it.next().get();
            if (v == null || v == view) it.remove();
        }
    }

    private static long idOfPacket(String packetId) {
        // Gives -1 when the application or its MessageManager is not available yet, or when no
        // message has this packet id.
        ApplicationController app = ApplicationController.getInstance();
        if (app == null || app.getMessageManager() == null) return -1;
        ChatMessage message = app.getMessageManager().findMessageByPacketId(packetId);
        return message == null ? -1 : message.getId();
    }
}
