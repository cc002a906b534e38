/*
 * Keeps unacknowledged outgoing chat messages and receipt packets in a map keyed by packet id and
 * retries them on a Timer every 60 seconds. addMessage files a ChatMessage, except notification,
 * file, voicemail, music, image and video types, or a ReceiptPacket; only chat messages start the
 * timer. Each pass sorts the map: messages older than 10 minutes are removed and marked failed
 * with one notification per thread, those at least 2 seconds old are resent while the connection
 * is authenticated, and receipt packets are sent again. getPacket removes an acknowledged entry
 * and stops the timer once the map is empty, and reconnecting runs a pass at once.
 */
package com.jalrolix.mocha.manager;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.enums.MessageQueries.MessageType;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.listener.LoadStateListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.network.connection.XmppConnectionManager;
import com.jalrolix.mocha.notification.NotificationHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RetryManager implements LoadStateListener {
	private static final String TAG = "n";
	/**
	 * Used as both the first delay and the period of the timer: 60000 ms, one pass a minute.
	 */
	private static final int MESSAGE_RETRY_TIME = 60000;
	/**
	 * A message whose age exceeds 600000 ms (10 minutes) is given up and marked as an error.
	 */
	private static final int MESSAGE_EXPIRED_TIME = 600000; // 10p
	/**
	 * Messages younger than 2000 ms are skipped in a pass and looked at again on the next one.
	 */
	private static final int MESSAGE_MIN_TIME_RETRY = 2000; // 2s
	private static RetryManager instance;
	private ApplicationController applicationController;
	private XmppConnectionManager connection;
	private MessageManager messageDb;
	/**
	 * Values are either ChatMessage or receipt Packet objects under their packet id; the timer
	 * pass branches on the type.
	 */
	private static ConcurrentHashMap<String, Object> pendingMessages;
	// key: msgId, value ChatMessage || key: packet id, value: packet
	private Timer retryTimer;
	private RetryTimerTask retryTask;
	/**
	 * Scratch lists that are cleared and refilled on every timer pass; they hold nothing from one
	 * pass to the next.
	 */
	private CopyOnWriteArrayList<ChatMessage> expiredMessages;
	private CopyOnWriteArrayList<ChatMessage> retryMessages;
	private CopyOnWriteArrayList<org.jivesoftware.smack.packet.Packet> seenPackets;
	private NotificationHelper helper;
	private MessageType messageType;

	private RetryManager(ApplicationController applicationController) {
		pendingMessages = new ConcurrentHashMap<>();
		this.applicationController = applicationController;
		XmppConnectionManager.addListener(this);
		expiredMessages = new CopyOnWriteArrayList<>();
		retryMessages = new CopyOnWriteArrayList<>();
		seenPackets = new CopyOnWriteArrayList<>();
		helper = NotificationHelper.getInstance(applicationController);
	}

	public static RetryManager getInstance(ApplicationController applicationController) {
		if (instance == null) {
			instance = new RetryManager(applicationController);
		}
		return instance;
	}

	private class RetryTimerTask extends TimerTask {

		@Override
		public void run() {
			long now = System.currentTimeMillis();
			AppLogger.info(TAG, "RetryTimerTask running");
			// Cleared first so that entries sorted in the previous pass are not handled twice.
			expiredMessages.clear();
			retryMessages.clear();
			seenPackets.clear();

			// Nothing to do here. The timer is cancelled only through getPacket, not by an
			// empty pass.
			if (pendingMessages.isEmpty()) {
				return;
			}

			for (Map.Entry<String, Object> entry : pendingMessages.entrySet()) {
				Object messageObj = entry.getValue();
				if (messageObj instanceof ChatMessage) {
					ChatMessage message = (ChatMessage) messageObj;
					// Example: for a message 30 s old, timeDiff is 30000, so it is resent; at 11
					// minutes (660000) it expires; at 1 s (1000) it waits for the next pass.
					long timeDiff = now - message.getTime();
					if (timeDiff > MESSAGE_EXPIRED_TIME) {
						expiredMessages.add(message);
					} else if (timeDiff >= MESSAGE_MIN_TIME_RETRY) {
						retryMessages.add(message);
					}
				} else if (messageObj instanceof org.jivesoftware.smack.c.ReceiptPacket) {
					seenPackets.add((org.jivesoftware.smack.packet.Packet) messageObj);
				}
			}

			// bao loi tin nhan het han
			if (!expiredMessages.isEmpty()) {
				markMessagesError(expiredMessages);
			}

			// resend tin nhan
			if (!retryMessages.isEmpty()) {
				// The connection is fetched fresh; if it is not authenticated, the messages stay
				// in the map and are tried again on the next pass.
				connection = applicationController.getNetworkManager();
				if (connection.isAuthenticated2()) {
					resendMessages(retryMessages);
				} else {
					AppLogger.info(TAG, "have " + retryMessages.size() + " messages to retry but not connect to server");
				}
			}

			// resend saw message
			if (!seenPackets.isEmpty()) {
				// Receipt packets are not removed here, so each pass sends them again until
				// getPacket removes them by packet id.
				connection = applicationController.getNetworkManager();
				if (connection.isAuthenticated2()) {
					resendSeenMessages(seenPackets);
				} else {
					AppLogger.info(TAG, "have " + seenPackets.size() + " packet to retry but not connect to server");
				}
			}
		}
	}

	private void addMessageToRetry(ChatMessage message) {
		// messageType is a field overwritten on every call; it only drives the type filter below.
		messageType = message.getMessageType();
		// these message types are not retried
		if (messageType == MessageType.notification
				|| messageType == MessageType.file
				|| messageType == MessageType.voicemail
				|| messageType == MessageType.inviteShareMusic
				|| messageType == MessageType.actionShareMusic
				|| messageType == MessageType.joinShareMusic
				|| messageType == MessageType.actionPlayMusic
				|| messageType == MessageType.image
				|| messageType == MessageType.shareVideo) {
			return;
		}
		// Keyed by packet id, so adding the same message again replaces its entry instead of
		// duplicating it.
		pendingMessages.put(message.getPacketId(), message);
		// startRetryTimer does nothing when a task already exists; otherwise the first pass comes
		// 60 s after this message was queued.
		startRetryTimer(MESSAGE_RETRY_TIME);
	}

	private void markMessagesError(final CopyOnWriteArrayList<ChatMessage> messages) {
		AppLogger.warn(TAG, "removeListMessageAndMarkError " + messages.size() + " messages");
		messageDb = applicationController.getMessageManager();
		if (messageDb == null)
			return;
		for (ChatMessage message : messages) {
			// getPacket removes the entry, and may cancel the timer if the map is left empty,
			// before the message is given status 2, saved and reported.
			getPacket(message.getPacketId());
			message.setStatus(2);
			messageDb.updateMessage(message);
			MessageManager.notifyMessageSendError(message.getThreadId(), message, false, null);
		}
		// one notification per thread
		HashMap<Object, ChatMessage> errorMap = new HashMap<>();
		for (ChatMessage message : messages) {
			// Keyed by thread id, so a later message of the same thread overwrites an earlier one
			// and each thread yields one notification.
			errorMap.put(message.getThreadId(), message);
		}
		for (Map.Entry<Object, ChatMessage> entry : errorMap.entrySet()) {
			ChatMessage errorMessage = entry.getValue();
			ChatThread thread = messageDb.findThreadById(errorMessage.getThreadId());
			if (thread != null)
				helper.notifySendMessagesError(applicationController, thread);
		}
	}

	/**
	 * Messages that are sent stay in the map. They are resent each pass until getPacket is
	 * called or they expire.
	 */
	private void resendMessages(final CopyOnWriteArrayList<ChatMessage> messages) {
		messageDb = applicationController.getMessageManager();
		if (messageDb == null)
			return;
		for (ChatMessage message : messages) {
			// bo qua tin nhan bi xoa thread
			ChatThread thread = messageDb.findThreadById(message.getThreadId());
			if (thread == null) {
				AppLogger.warn(TAG, "thread of message not found --> not retry --> remove");
				// A message whose thread no longer exists is removed from the map instead of being
				// resent.
				getPacket(message.getPacketId());
				continue;
			}
			AppLogger.info(TAG, "resend message  " + message);
			messageDb.sendXmppMessage(message, thread);
		}
	}

	private void resendSeenMessages(final CopyOnWriteArrayList<org.jivesoftware.smack.packet.Packet> messages) {
		AppLogger.info(TAG, "resendListSeenMessage");
		messageDb = applicationController.getMessageManager();
		connection = applicationController.getNetworkManager();
		if (messageDb == null)
			return;
		// The connection is read and tested again here, so a call made while unauthenticated sends
		// nothing.
		if (!connection.isAuthenticated2())
			return;
		for (org.jivesoftware.smack.packet.Packet packet : messages) {
			try {
				connection.sendPacket(packet);
			} catch (Exception e) {
				// A failed send only logs its stack trace; the packet stays in the map for the
				// next pass.
				e.printStackTrace();
			}
		}
	}

	private void stopRetryTimerIfEmpty() {
		if (pendingMessages.isEmpty()) {
			AppLogger.warn(TAG, "destroy Timer & RetryTimerTask");
			if (retryTask != null) {
				retryTask.cancel();
				retryTask = null;
			}
			if (retryTimer != null) {
				retryTimer.cancel();
				retryTimer = null;
			}
		}
	}

	public Object getPacket(String messageId) {
		Object obj = pendingMessages.get(messageId);
		// The two-argument remove deletes only if the key still maps to the object just read; a
		// missing id yields null and removes nothing.
		boolean isRemoved = pendingMessages.remove(messageId, obj);
		AppLogger.warn(TAG, "removed " + isRemoved + " - " + messageId + "size = " + pendingMessages.size() + obj);
		stopRetryTimerIfEmpty();
		return obj;
	}

	public void startRetryTimer(int delay) {
		// Guarded on retryTask so at most one Timer and task exist at a time;
		// stopRetryTimerIfEmpty nulls both so a later call can create new ones.
		if (retryTask == null) {
			AppLogger.warn(TAG, "start Timer & RetryTimerTask");
			retryTask = new RetryTimerTask();
			retryTimer = new Timer();
			retryTimer.scheduleAtFixedRate(retryTask, delay, MESSAGE_RETRY_TIME);
		}
	}

	public void addMessage(Object message) {
		if (message instanceof ChatMessage) {
			addMessageToRetry((ChatMessage) message);
		} else if (message instanceof org.jivesoftware.smack.c.ReceiptPacket) {
			addRetryPacket((org.jivesoftware.smack.packet.Packet) message);
		}
	}

	public void addRetryPacket(org.jivesoftware.smack.packet.Packet packet) {
		AppLogger.info(TAG, "addToSendingSeenMap " + packet.toXML());
		// Unlike chat messages, this does not start the timer; the packet goes out on the next
		// pass of a running timer or on reconnect.
		pendingMessages.put(packet.getPacketID(), packet);
	}

	@Override
	public void onXmppDisconnected() {
	}

	@Override
	public void onXmppConnected() {
		// Runs one pass at once on the calling thread. It starts the Timer and task if none
		// exists.
		if (!pendingMessages.isEmpty()) {
			AppLogger.info(TAG, "onXMPPConnected retry send message");
			startRetryTimer(MESSAGE_RETRY_TIME);
			// retryTask is non-null here because startRetryTimer has just created it if it was
			// missing.
			retryTask.run();
		} else {
			AppLogger.info(TAG, "onXMPPConnected don't need to retry send message");
		}
	}

	@Override
	public void onXmppConnecting() {
	}
}
