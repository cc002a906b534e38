/*
 * Turns chat, contact, media and notice events into system notifications, all shown through
 * IMService. Each notify method first refreshes its message and preference managers from the
 * passed controller via initServices, then returns early when notifications are disabled; most
 * also read vibration and sound from the preferences. It then builds an Intent for the screen to
 * open. Several methods open that screen only with a valid account and fall back to the app's
 * launch intent otherwise. The Intent goes to IMService only when IMService.isReady(). Chat
 * notifications pass 4000 to IMService. The static currentThreadId makes notifyNewMessage skip the
 * thread set through setCurrentThreadId, and one instance is kept statically and reused.
 */
package com.jalrolix.mocha.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.jalrolix.mocha.activity.ChatActivity;
import com.jalrolix.mocha.activity.ContactDetailActivity;
import com.jalrolix.mocha.activity.ContactListActivity;
import com.jalrolix.mocha.activity.HomeActivity;
import com.jalrolix.mocha.activity.OnMediaActivityNew;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.IMService;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.PhoneNumberHelper;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.AvatarLoader;
import com.jalrolix.mocha.manager.MessageManager;
import com.jalrolix.mocha.manager.PreferenceManager;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class NotificationHelper {
	private static final String TAG = NotificationHelper.class.getSimpleName();

	/**
	 * Id of the thread set through setCurrentThreadId, -1 until one is set; notifyNewMessage
	 * builds no chat notification for a message in this thread.
	 */
	private static int currentThreadId = -1;
	/**
	 * Written by showChatNotification with the thread of each chat notification it builds.
	 */
	private static int lastNotifiedThreadId = -1;

	/**
	 * Assigned in the constructor and returned by getInstance, so only the first getInstance call
	 * creates an object.
	 */
	private static NotificationHelper instance = null;

	private ApplicationController application;
	private MessageManager messageBusiness;
	private PreferenceManager settingBusiness;

	private Resources resources;
	/**
	 * Private preferences file where the tab and media notifications record
	 * PREF_HAD_NOTIFY_TAB_HOT.
	 */
	private SharedPreferences preferences;

	public static int getCurrentThreadId() {
		return currentThreadId;
	}

	/**
	 * initServices runs here so messageBusiness and settingBusiness are set before any notify
	 * method uses them; each notify call refreshes them again.
	 */
	private NotificationHelper(ApplicationController mContext) {
		AppLogger.info(TAG, "constructor");
		instance = this;
		application = mContext;
		resources = application.getResources();
		initServices(mContext);
		preferences = application.getSharedPreferences("com.jalrolix.reeng.app", Context.MODE_PRIVATE);
	}

	/**
	 * Remaps the stored thread type to the code passed to IMService.showNotification: 0 stays 0, 1
	 * becomes 2, 2 becomes 1, and a null thread or any other value gives 3.
	 */
	private int getThreadType(ChatThread thread) {
		if (thread == null) {
			return 3;
		}
		int threadType = thread.getThreadType();
		switch (threadType) {
		case 0:
			threadType = 0;
			break;
		case 1:
			threadType = 2;
			break;
		case 2:
			threadType = 1;
			break;
		default:
			threadType = 3;
			break;
		}
		return threadType;
	}

	/**
	 * Returns the entry at the highest index of the first thread's message list. It returns null
	 * when the list, that thread or its messages are null or empty, so only the first unread
	 * thread is ever looked at.
	 */
	private ChatMessage getLastMessage(ArrayList<ChatThread> listThreads) {
		if (listThreads == null || listThreads.isEmpty())
			return null;
		ChatThread thread = listThreads.get(0);
		if (thread == null || thread.getMessages() == null || thread.getMessages().isEmpty())
			return null;
		return thread.getMessages().get(thread.getMessages().size() - 1);
	}

	/**
	 * Later calls return the existing instance and ignore the passed controller.
	 */
	public static NotificationHelper getInstance(ApplicationController mContext) {
		if (instance == null)
			instance = new NotificationHelper(mContext);
		return instance;
	}

	/**
	 * The context parameter is not used; the preview text comes from the message manager with the
	 * cached resources.
	 */
	private String getMessageContent(Context context, ChatMessage message) {
		String result = "";
		result = messageBusiness.getMessagePreview(message, resources);
		return result;
	}

	/**
	 * Builds the text line for a grouped notification: with one thread it returns that thread's
	 * display name, and with none it returns null. With several it lists the names after the
	 * R.string.from text. Threads A and B give "<from> A, B, ", and the delete removes only the
	 * last comma, because its end index is exclusive, leaving "<from> A, B ".
	 */
	private String buildContentText(ArrayList<ChatThread> listThreads, ChatMessage message) {
		MessageManager messageBusiness = application.getMessageManager();
		StringBuilder sb;
		if (listThreads.size() == 1) {
			return messageBusiness.getThreadDisplayName(listThreads.get(0));
		} else if (listThreads.size() > 1) {
			sb = new StringBuilder();
			sb.append(resources.getString(R.string.from));
			sb.append(" ");
			for (int i = 0; i < listThreads.size(); i++) {
				String name = "";
				// Room chats use the room's chat name when room info exists; other threads use the
				// display name and fall back to the default name when that is null.
				if (listThreads.get(i).isRoomChat() && listThreads.get(i).getRoomInfo() != null) {
					name = listThreads.get(i).getRoomInfo().getChatName();
				} else {
					name = (messageBusiness.getThreadDisplayName(listThreads.get(i)) != null) ?
							messageBusiness.getThreadDisplayName(listThreads.get(i)) : listThreads.get(i).getDefaultName();
				}
				sb.append(name);
				sb.append(", ");
			}
			int length = sb.length();
			sb.delete(length - 2, length - 1);
			return sb.toString();
		}
		return null;
	}

	public static void setCurrentThreadId(int currentThreadId) {
		NotificationHelper.currentThreadId = currentThreadId;
	}

	/**
	 * Static form usable without an instance; cancelAppNotification does the same through the
	 * controller.
	 */
	public static void cancelNotification(Context mContext,
										  int notificationId) {
		NotificationManager notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId);
	}

	/**
	 * Builds the notification for one incoming chat message, and shows nothing when the unread
	 * count is zero. With more than one unread thread, the title is the unread count and the text
	 * lists thread names. Otherwise the title depends on threadType and the text is the preview or
	 * a generic line. A null message gives only the count as title. The passed threadType picks
	 * the title, while the getThreadType code is what IMService receives.
	 */
	private void showChatNotification(Context mContext, int threadType, ChatMessage message, ChatThread thread,
									  boolean isVibrate, boolean isSound) {
		String contentTitle = "";
		String contentText = "";
		int threadId = thread.getId();
		int numOfMessageUnread = messageBusiness.getUnreadMessageCount();
		if (numOfMessageUnread == 0)
			return;
		ArrayList<ChatThread> listThreadNotification = messageBusiness.getUnreadThreads();
		int numOfMessageUnreadInList = listThreadNotification.size();
		int threadTypeKnow = getThreadType(thread);
		if (message != null) {
			// For threadType 1, vibration and sound stay on only if shouldNotifyAgain returns
			// true; this step can switch them off but never on.
			if (threadType == 1) {
				boolean isVibra = shouldNotifyAgain(thread, message);
				if (isVibrate)
					isVibrate = isVibra;
				if (isSound)
					isSound = isVibra;
			}
			//truong hop co tin chua doc
			if (numOfMessageUnreadInList > 1) {
				contentTitle = String.format(resources.getString(R.string.unread_message), numOfMessageUnread);
				contentText = buildContentText(listThreadNotification, message);
				AppLogger.info(TAG, "contentText===" + contentText);
			} else {
				if (settingBusiness.isShowMessagePreview()) {
					contentText = getMessageContent(mContext, message);
				} else {
					contentText = mContext.getString(R.string.have_new_message);
				}
				// threadType 0 uses the name for the friend number; 1 uses the thread name and
				// prefixes the sender's name unless the message is a notification type; 2 uses the
				// thread name; anything else uses the sender's name from PhoneNumberHelper.
				if (threadType == 0) {
					contentTitle = application.getMessageManager().getStrangerDisplayName(thread.getFriendNumber());
				} else if(threadType == 1) {
					contentTitle = thread.getThreadName();
					if (message.getMessageType() != MessageQueries.MessageType.notification) {
						String senderOfGroup = application.getMessageManager().getStrangerDisplayName(message.getSender());
						contentText = senderOfGroup + ": " + contentText;
					}
				} else if (threadType == 2) {
					contentTitle = thread.getThreadName();
				} else {
					contentTitle = PhoneNumberHelper.getInstance().getDisplayName(application, message.getSender());
				}
			}
		} else {
			contentTitle = String.format(resources.getString(R.string.unread_message), numOfMessageUnread);
		}
		// remember the thread of the last shown notification
		lastNotifiedThreadId = threadId;
		Intent intent;
		// With exactly one unread thread the tap opens that chat; otherwise it opens tab 0 of
		// HomeActivity with CLEAR_TASK, so Home becomes the root of a fresh task.
		if (numOfMessageUnreadInList == 1) {
			intent = new Intent(mContext, ChatActivity.class);
			Bundle b = new Bundle();
			b.putInt("id", threadId);
			b.putInt("THREAD_IS_GROUP", threadType);
			intent.putExtras(b);
		} else {
			intent = new Intent(mContext, HomeActivity.class);
			intent.putExtra("HOME_TAB", 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}

		// lastNotifiedThreadId has already been written when this returns because IMService is not
		// ready.
		if(!IMService.isReady()) return;
		// 4000 is the same value notifyUnreadMessages passes and cancels when nothing is unread;
		// the sender is passed only when a message exists.
		IMService.getInstance().showNotification(intent, contentTitle,contentText, numOfMessageUnread, isVibrate, isSound, message != null ? message.getSender() : null,
				threadTypeKnow,-1,true,thread.getAvatar(),false,thread,4000);
	}

	/**
	 * Reads the managers from the given controller; notify methods call it first so they work with
	 * the controller handed to them.
	 */
	private void initServices(ApplicationController mContext) {
		messageBusiness = mContext.getMessageManager();
		settingBusiness = PreferenceManager.getInstance(mContext);
	}

	public void cancelAppNotification(ApplicationController mContext, int notificationId) {
		NotificationManager notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId);
	}

	/**
	 * Shows a contact notification that opens ContactDetailActivity with detail type 2 and the
	 * contact number. It is skipped during a call, when IMService is not ready, when notifications
	 * are off, when contact is null, or when the existing solo thread for that number is muted.
	 */
	public void notifyContactDetail(ApplicationController mContext,
			ContactModel contact, String msg) {
		initServices(mContext);
		if (application.getCacheManager().isInCall())
			return;

		if (!IMService.isReady()) {
			return;
		}
		if (!settingBusiness.isNotificationEnabled()) {
			return;
		}

		if (contact == null)
			return;

		ChatThread threadChat = messageBusiness.findExistingSoloThread(contact.getPhoneNumber());
		if (threadChat != null)
			if (settingBusiness.isThreadMuted(threadChat.getId()))
				return;

		boolean isSound = false;
		boolean isVibrate = false;
		if (settingBusiness.isNotificationEnabled()) {
			isVibrate = settingBusiness.isVibrateEnabled();
			isSound = settingBusiness.isSoundEnabled();
		}

		String title = contact.getName();
		Bundle bundle;
		Intent intent = new Intent(mContext, ContactDetailActivity.class);
		bundle = new Bundle();
		bundle.putInt("CONTACT_DETAIL_TYPE", 2);
		//key bundle la number
		bundle.putString("contact_notification_number", contact.getPhoneNumber());
		intent.putExtras(bundle);
		// -1 goes in the unread-count position, and 6000 is the same value notifyFriendAction
		// passes.
		IMService.getInstance().showNotification(intent, title, msg, -1,
				isVibrate, isSound, contact.getPhoneNumber(), 0,-1
				, true, null, true,
				null, 6000);
	}

	/**
	 * The shown title is the app name, and the title parameter is not read. With a valid account
	 * the tap opens ContactDetailActivity type 1 for the contact's number id; otherwise it
	 * relaunches the app from its launch intent with a cleared task. contact is dereferenced on
	 * the valid-account path and again for its phone number before showing.
	 */
	public void notifyFriendAction(ApplicationController mContext, ContactModel contact,
								   String title ,String message) {
		initServices(mContext);
		if(!settingBusiness.isNotificationEnabled()) return;
		boolean isSound = false;
		boolean isVibrate = false;
		if (settingBusiness.isNotificationEnabled()) {
			isVibrate = settingBusiness.isVibrateEnabled();
			isSound = settingBusiness.isSoundEnabled();
		}
		String appName = resources.getString(R.string.app_name);
		Intent intent;
		if(mContext.getAccountManager().isValidAccount()){
			intent = new Intent(mContext, ContactDetailActivity.class);
			Bundle b = new Bundle();
			b.putInt("CONTACT_DETAIL_TYPE", 1);
			b.putString("number_id", contact.getNumberId());
			intent.putExtras(b);
		} else {
			intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}

		if(!IMService.isReady()) return;
		IMService.getInstance().showNotification(intent, appName, message, -1, isVibrate, isSound,
				contact.getPhoneNumber(), 0, -1, true, null, true,
				null, 6000);
	}

	/**
	 * Reports a failed send through IMService's send-error notification keyed by the thread id,
	 * opening that chat on tap; vibration and sound settings are not read here.
	 */
	public void notifySendMessagesError(ApplicationController mContext, ChatThread thread) {
		initServices(mContext);
		if (!settingBusiness.isNotificationEnabled())
			return;
		AppLogger.info(TAG, "notifySendMessagesError ");
		Intent intent = new Intent(mContext, ChatActivity.class);
		Bundle b = new Bundle();
		b.putInt("id", thread.getId());
		b.putInt("THREAD_IS_GROUP", thread.getThreadType());
		intent.putExtras(b);

		String title = mContext.getString(R.string.app_name);
		String content = String.format(mContext.getString(R.string.message_not_sent), application.getMessageManager().getThreadDisplayName(thread));

		if(!IMService.isReady()) return;
		IMService.getInstance().showSendErrorNotification(thread.getId(), intent, title, content);
	}

	/**
	 * Muted threads and the thread in currentThreadId get no chat notification; any other thread
	 * goes to showChatNotification with the stored vibration and sound settings.
	 */
	public void notifyNewMessage(ApplicationController mContext, ChatThread thread, int threadType,
			ChatMessage message) {
		initServices(mContext);

		if (!settingBusiness.isNotificationEnabled())
			return;
		int threadId = thread.getId();
		if (settingBusiness.isThreadMuted(threadId))
			return;
		boolean isSound = false;
		boolean isVibrate = false;
		if (settingBusiness.isNotificationEnabled()) {
			isVibrate = settingBusiness.isVibrateEnabled();
			isSound = settingBusiness.isSoundEnabled();
		}

		if (currentThreadId == threadId) {
			if (isSound && !IMService.isReady()) {
			}
		} else
			showChatNotification(mContext, threadType, message, thread, isVibrate, isSound);
	}

	//hien thi thong bao hot
	public void notifyHomeTab(ApplicationController mContext,String title) {
		// The app name goes in the title position and the passed title becomes the text. With a
		// valid account the tap opens HomeActivity tab 2, and PREF_HAD_NOTIFY_TAB_HOT is committed
		// synchronously before IMService readiness is checked, so the flag is set even when
		// nothing is shown.
		initServices(mContext);
		if(!settingBusiness.isNotificationEnabled()) return;
		boolean isSound = false;
		boolean isVibrate = false;
		if (settingBusiness.isNotificationEnabled()) {
			isVibrate = settingBusiness.isVibrateEnabled();
			isSound = settingBusiness.isSoundEnabled();
		}
		String body = resources.getString(R.string.app_name);
		Intent intent;
		if(mContext.getAccountManager().isValidAccount()){
			intent = new Intent(mContext, HomeActivity.class);
			Bundle b = new Bundle();
			b.putInt("HOME_TAB", 2);
			intent.putExtras(b);
			preferences.edit().putBoolean("PREF_HAD_NOTIFY_TAB_HOT",true).commit();
		} else {
			intent = mContext.getPackageManager().
					getLaunchIntentForPackage(mContext.getPackageName());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}

		if(!IMService.isReady()) return;
		IMService.getInstance().showNotification(intent, body, title, -1, isVibrate, isSound, "", 0
				, -1, true, null, true, null, 5000);
	}

	/**
	 * Same flow as notifyHomeTab, but the tap opens OnMediaActivityNew fragment type 9 with a
	 * preview of the given row id, and the caller's title and message are shown as given.
	 */
	public void notifyMediaMessage(ApplicationController mContext,String message,String title,String rowId) {
		initServices(mContext);
		if(!settingBusiness.isNotificationEnabled()) return;
		boolean isSound = false;
		boolean isVibrate = false;
		if (settingBusiness.isNotificationEnabled()) {
			isVibrate = settingBusiness.isVibrateEnabled();
			isSound = settingBusiness.isSoundEnabled();
		}
		Intent intent;
		if(mContext.getAccountManager().isValidAccount()){
			intent = new Intent(mContext, OnMediaActivityNew.class);
			Bundle b = new Bundle();
			b.putInt("type_fragment", 9);
			b.putBoolean("show_preview",true);
			b.putString("row_id", rowId);
			intent.putExtras(b);
			preferences.edit().putBoolean("PREF_HAD_NOTIFY_TAB_HOT",true).commit();
		} else {
			intent = mContext.getPackageManager().
					getLaunchIntentForPackage(mContext.getPackageName());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}

		if(!IMService.isReady()) return;
		IMService.getInstance().showNotification(intent, title, message, -1, isVibrate, isSound, "", 0
				, -1, true, null, true, null, 5000);
	}

	/**
	 * Same flow as notifyMediaMessage, with the app name as title, the action type added to the
	 * intent and the number passed on to IMService.
	 */
	public void notifyMediaAction(ApplicationController mContext,String message,String number,String rowId,String type) {
		initServices(mContext);
		if(!settingBusiness.isNotificationEnabled()) return;
		boolean isSound = false;
		boolean isVibrate = false;
		if (settingBusiness.isNotificationEnabled()) {
			isVibrate = settingBusiness.isVibrateEnabled();
			isSound = settingBusiness.isSoundEnabled();
		}
		String title = resources.getString(R.string.app_name);
		Intent intent;
		if(mContext.getAccountManager().isValidAccount()){
			intent = new Intent(mContext, OnMediaActivityNew.class);
			Bundle b = new Bundle();
			b.putInt("type_fragment", 9);
			b.putBoolean("show_preview",true);
			b.putString("row_id", rowId);
			b.putString("action_type", type);
			intent.putExtras(b);
			preferences.edit().putBoolean("PREF_HAD_NOTIFY_TAB_HOT",true).commit();
		} else {
			intent = mContext.getPackageManager().
					getLaunchIntentForPackage(mContext.getPackageName());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}

		if(!IMService.isReady()) return;
		IMService.getInstance().showNotification(intent, title, message, -1, isVibrate, isSound
				,number, 0, -1, true, null, true, null, 5000);
	}

	/**
	 * With a valid account, popupType picks the target. 0 opens the contact list on tab 1, 1 opens
	 * the chat thread returned for the number and status, and any other value shows nothing.
	 * Without a valid account every popupType relaunches the app.
	 */
	public void notifyThreadOrContactList(ApplicationController mContext,String message,String number,
										  String statusId, String statusContent,String state, int popupType) {
		initServices(mContext);
		// The new-notice flag is raised for popupType 0 before the enabled check, so it is set
		// even when notifications are off.
		if (popupType == 0 && !mContext.getNoticeManager().hasNewNotice()) {
			mContext.getNoticeManager().setHasNewNotice(true);
		}
		if(!settingBusiness.isNotificationEnabled()) return;
		boolean isSound = false;
		boolean isVibrate = false;
		if (settingBusiness.isNotificationEnabled()) {
			isVibrate = settingBusiness.isVibrateEnabled();
			isSound = settingBusiness.isSoundEnabled();
		}
		String title = resources.getString(R.string.app_name);
		Intent intent;
		if(mContext.getAccountManager().isValidAccount()){
			if (popupType == 0) {
				intent = new Intent(mContext, ContactListActivity.class);
				Bundle b = new Bundle();
				b.putInt("data_frag", 2);
				b.putInt("tab_position", 1);
				intent.putExtras(b);
			} else if(popupType == 1) {
				// This lookup runs before IMService readiness is checked, so it happens even when
				// no notification is shown.
				ChatThread thread = application.getThreadManager().findOrCreateThread(number,statusId,statusContent,state);
				intent = new Intent(mContext, ChatActivity.class);
				Bundle b = new Bundle();
				b.putInt("id", thread.getId());
				b.putInt("THREAD_IS_GROUP", thread.getThreadType());
				intent.putExtras(b);
			} else {
				return;
			}
		} else {
			intent = mContext.getPackageManager().
					getLaunchIntentForPackage(mContext.getPackageName());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}

		if(!IMService.isReady()) {
			return;
		}
		IMService.getInstance().showNotification(intent, title, message, -1, isVibrate, isSound, number,
				0, -1, true, null, true, null, 5000);
	}

	/**
	 * Shows an image preview notification whose tap opens resUrl, as parsed by DomainManager,
	 * through an ACTION_VIEW intent. It needs device preview support and all four strings
	 * non-empty, and returns if the URI does not parse. A cached icon is used at once. Otherwise
	 * the icon loads asynchronously, and the callback shows the notification only if a bitmap
	 * arrives and IMService is ready at that moment.
	 */
	public void drawNotifyPreviewImage(String title, String message, String iconUrl,String resUrl) {
		if(!DeviceUtils.isPreviewSupported() || TextUtils.isEmpty(resUrl) || TextUtils.isEmpty(iconUrl)
				|| TextUtils.isEmpty(title) || TextUtils.isEmpty(message)) {
			AppLogger.warn(TAG,"drawNotifyPreviewImage : content error");
			return;
		}

		DomainManager domainManager = DomainManager.getInstance(application);
		Uri uriIntent = domainManager.parseUri(resUrl);
		if(uriIntent == null) {
			return;
		}
		final Intent intent = new Intent(Intent.ACTION_VIEW, uriIntent);

		//request load icon
		AvatarLoader avatarLoader = application.getAvatarManager();
		Bitmap bitmap = avatarLoader.getCachedBitmap(iconUrl);
		if(bitmap != null) {
			if(IMService.isReady())
				IMService.getInstance().showPreviewNotification(intent, bitmap,title,message,title,message);
			return;
		}

		avatarLoader.loadBitmap(iconUrl, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
				super.onLoadingComplete(imageUri, view, bitmap);
				if(bitmap != null && IMService.isReady()) {
					IMService.getInstance().showPreviewNotification(intent, bitmap,title,message,title,message);
				}
			}
		}, 600);
	}

	/*
	 * thoi gian gui giua 2th 30p thi rung la notify again
	 */
	public boolean shouldNotifyAgain(ChatThread thread, ChatMessage newMessage) {
		// With more than three messages, the second-to-last list entry is compared with
		// newMessage. The method returns false unless TimeHelper reports their times apart by more
		// than 1800000 ms, which is 30 minutes. With three or fewer messages it always returns
		// true.
		if (thread.getMessageCount() > 3) {
			//chi lay message vi de so sanh
			CopyOnWriteArrayList<ChatMessage> ListMessages = thread.getMessages();
			ChatMessage oldMessage = ListMessages.get(ListMessages.size() - 2);
			if (!TimeHelper.exceedsTimeOffset(oldMessage.getTime(), newMessage.getTime(),
					1800000L)) {
				return false;
			}
		}
		return true;
	}

	// no-op
	public void updateNotification(Context context, int notificationId) {
		return;
	}

	// no-op
	public void resetNotification(Context context, int notificationId) {
		return;
	}

	/**
	 * Rebuilds the unread summary silently, with vibration and sound off, and cancels 4000 when no
	 * thread is unread. The first unread thread supplies the title, avatar and, for stored type 0,
	 * the friend number. Its newest message supplies the preview and the time passed to IMService.
	 * If that thread has no messages, nothing is shown or cancelled.
	 */
	public void notifyUnreadMessages(ApplicationController mContext, int mainNotifyId) {
		initServices(mContext);
		if (!settingBusiness.isNotificationEnabled())
			return;
		messageBusiness = mContext.getMessageManager();
		ArrayList<ChatThread> listThreadNotification = messageBusiness.getUnreadThreads();
		if (listThreadNotification == null || listThreadNotification.isEmpty()) {
			cancelNotification(mContext, 4000);
			return;
		}
		ChatThread notifyThread = listThreadNotification.get(0);
		String title = "";
		String content = "";
		int numOfMessage = messageBusiness.countUnreadMessages(listThreadNotification);
		ChatMessage message = getLastMessage(listThreadNotification);
		if (message == null) {
			return;
		}
		Intent intent;
		// The title follows the stored type: 0 gives the friend name, 1 or 2 the thread name,
		// anything else empty. With previews on, the text is the title, a colon and the preview,
		// unless the message is a notification type. With previews off, the generic text is
		// formatted with the unread count.
		if (listThreadNotification.size() == 1) {	//only 1 threadchat new message
			int threadType = notifyThread.getThreadType();
			if (threadType == 0) {
				title = application.getMessageManager().getStrangerDisplayName(notifyThread.getFriendNumber());
			} else if (threadType == 1
					|| threadType == 2) {
				title = notifyThread.getThreadName();
			} else {
				title = "";
			}
			if (settingBusiness.isShowMessagePreview()) {
				content = getMessageContent(mContext, message);
				if (message.getMessageType() != MessageQueries.MessageType.notification)
					content = title + ": " + content;
			} else {
				content = String.format(resources.getString(R.string.have_new_message), numOfMessage);
			}
			intent = new Intent(mContext, ChatActivity.class);
			Bundle b = new Bundle();
			b.putInt("id", notifyThread.getId());
			b.putInt("THREAD_IS_GROUP", notifyThread.getThreadType());
			intent.putExtras(b);
		} else { // listThread.size() > 1
			// With several threads, the count goes in the title and buildContentText lists the
			// thread names.
			title = String.format(resources.getString(R.string.unread_message), numOfMessage);
			content = buildContentText(listThreadNotification, message);
			intent = new Intent(mContext, HomeActivity.class);
			intent.putExtra("HOME_TAB", 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		long time = message.getTime();
		if(!IMService.isReady()) return;
		String number = null;
		if(notifyThread.getThreadType()== 0) {
			number = notifyThread.getFriendNumber();
		}
		IMService.getInstance().showNotification(intent, title, content, numOfMessage, false, false, number,
				getThreadType(notifyThread), time, false, notifyThread.getAvatar(), false, notifyThread,
				4000);
	}
}
