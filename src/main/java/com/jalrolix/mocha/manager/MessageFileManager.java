/*
 * Moves chat message media between the device and the file server and keeps each message's status
 * in step with the transfer. startTransfer uploads messages the user sent and downloads received
 * ones; downloads are saved under a folder chosen by media type in external storage, and uploads
 * post the file with the user's number and region. The shared downloadListener and uploadListener
 * act on a message only when the request's tag or target is a ChatMessage: they set its status,
 * save it through MessageManager and notify its thread. A successful upload stores the server's
 * file key and thumb and then sends the message over XMPP, while uploadLog reuses the upload path
 * for a zip log with a caller-supplied listener.
 */
package com.jalrolix.mocha.manager;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.MediaFileUtils;
import com.jalrolix.mocha.helper.MessageHelper;
import com.jalrolix.mocha.helper.api.ServiceUrls;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.network.transfer.DownloadListener;
import com.jalrolix.mocha.network.transfer.DownloadManager;
import com.jalrolix.mocha.network.transfer.DownloadRequest;
import com.jalrolix.mocha.network.transfer.UploadListener;
import com.jalrolix.mocha.network.transfer.UploadManager;
import com.jalrolix.mocha.network.transfer.UploadRequest;

import java.io.File;

import org.jivesoftware.smack.c.ChatMessagePacket;
import org.json.JSONObject;

public class MessageFileManager {
	private static final String TAG = "y";

	private ApplicationController application;
	private DownloadManager downloadManager;
	private UploadManager uploadManager;
	/**
	 * Filled by refreshServices and fetched again in each listener callback before use; it stays
	 * null until one of those runs.
	 */
	private MessageManager messageStore;
	private AccountManager accountService;
	/**
	 * Only requests tagged with a ChatMessage update a message. Any other tag is just logged on
	 * error and on success.
	 */
	private DownloadListener downloadListener = new DownloadListener() {
		// Status 2 is the value every failure path in this class sets; it is saved and the
		// message's thread is notified.
		@Override
		public void onDownloadFailed(DownloadRequest request, int errorCode, String errorMessage) {
			Object tag = request.getTag();
			if (tag instanceof ChatMessage) {
				messageStore = application.getMessageManager();
				ChatMessage chatMessage = (ChatMessage) tag;
				chatMessage.setStatus(2);
				messageStore.updateMessage(chatMessage);
				MessageManager.notifyMessagesChanged(chatMessage.getThreadId());
			} else {
				AppLogger.error(TAG, "download fail not message file");
			}
		}

		@Override
		public void onProgress(DownloadRequest request, long progress, long total, int percent) {
			AppLogger.warn(TAG, "download progress: " + percent);
			// Progress is forwarded for every request, whether or not it is tagged with a message.
			ListenerManager.getInstance().notifyNetworkProgress(request, progress, total, percent);
		}

		@Override
		public void onDownloadComplete(DownloadRequest request) {
			Object tag = request.getTag();
			if (tag instanceof ChatMessage) {
				messageStore = application.getMessageManager();
				ChatMessage chatMessage = (ChatMessage) tag;
				// The file goes to the media scanner only when PreferenceManager.isEnabled() is
				// true. A video content Uri is looked up for the saved path whatever the message
				// type, and null is stored when none is found.
				chatMessage.setFilePath(request.getDestination());
				chatMessage.setStatus(4);
				PreferenceManager preferenceManager = PreferenceManager.getInstance(application);
				if (preferenceManager.isEnabled()) {
					scanMediaFile(request.getDestination());
				}
				String contentUri = MediaFileUtils.getVideoContentUri(application, request.getDestination());
				Uri videoContentUri = contentUri == null ? null : Uri.parse(contentUri);
				chatMessage.setFileUri(videoContentUri);
				messageStore.updateMessage(chatMessage);
				MessageManager.notifyMessagesChanged(chatMessage.getThreadId());
			} else {
				AppLogger.error(TAG, "download success not message file");
			}
			// Runs for every completed download, including requests not tagged with a message.
			ListenerManager.getInstance().notifyNetworkPacket(request);
		}
	};

	private UploadListener uploadListener = new UploadListener() {
		// Marks the message failed, saves it and notifies its thread; for shareVideo messages
		// MediaFileUtils.deleteFile is also called with the request's content type value, as on
		// success.
		@Override
		public void onError(UploadRequest request, int errorCode, String errorMessage) {
			AppLogger.warn(TAG, "upload failed: " + errorCode + " ," + errorMessage);
			Object target = request.getTarget();
			if (target instanceof ChatMessage) {
				messageStore = application.getMessageManager();
				ChatMessage chatMessage = (ChatMessage) target;
				chatMessage.setStatus(2);
				messageStore.updateMessage(chatMessage);
				MessageManager.notifyMessagesChanged(chatMessage.getThreadId());
				if (chatMessage.getType() == MessageQueries.MessageType.shareVideo) {
					MediaFileUtils.deleteFile(application, request.getContentType());
				}
			}
		}

		@Override
		public void onProgress(UploadRequest uploadRequest, long progress, long total, int percent) {
			AppLogger.warn(TAG, "onProgress: " + percent);
		}

		@Override
		public void onStart(UploadRequest uploadRequest) {
			// Status 6 is set only in memory and the thread notified; nothing is saved to the
			// store here.
			Object target = uploadRequest.getTarget();
			if (target instanceof ChatMessage) {
				ChatMessage chatMessage = (ChatMessage) target;
				chatMessage.setStatus(6);
				MessageManager.notifyMessagesChanged(chatMessage.getThreadId());
			}
		}

		@Override
		public void onSuccess(UploadRequest uploadRequest, String response) {
			AppLogger.warn(TAG, "upload complete: " + response);
			Object target = uploadRequest.getTarget();
			if (target instanceof ChatMessage) {
				try {
					JSONObject responseObject = new JSONObject(response);
					// A missing errorCode counts as -1, so only an explicit 0 is success; any
					// other code, or a body that is not JSON, goes to onError with code -3 and the
					// raw response.
					int errorCode = responseObject.has("errorCode") ? responseObject.getInt("errorCode") : -1;
					if (errorCode == 0) {
						messageStore = application.getMessageManager();
						String desc = responseObject.has("desc") ? responseObject.getString("desc") : null;
						String thumb = responseObject.has("thumb") ? responseObject.getString("thumb") : null;

						ChatMessage chatMessage = (ChatMessage) target;
						ChatThread chatThread = messageStore.findThreadById(chatMessage.getThreadId());
						// If the thread no longer exists the message is left as it was: no send,
						// no save and no notification.
						if(chatThread == null) return;
						// Key and thumb are set before the send and the save, so both calls see
						// the server's values.
						chatMessage.setThumb(thumb);
						chatMessage.setFileKey(desc);
						messageStore.sendXmppMessage(chatMessage, chatThread);
						messageStore.updateMessage(chatMessage);

						MessageManager.notifyMessagesChanged(chatMessage.getThreadId());
						if (chatMessage.getType() == MessageQueries.MessageType.shareVideo) {
							MediaFileUtils.deleteFile(application, uploadRequest.getContentType());
						}
					} else {
						onError(uploadRequest, -3, response);
					}
				} catch (Exception e) {
					e.printStackTrace();
					onError(uploadRequest, -3, response);
				}
			}
		}
	};

	/**
	 * Creates its own download and upload managers; the message and account managers are fetched
	 * later, because uploadLog, downloadFile and uploadFile each call refreshServices first.
	 */
	public MessageFileManager(ApplicationController application) {
		this.application = application;
		this.downloadManager = new DownloadManager(this.application);
		this.uploadManager = new UploadManager();
	}

	private void refreshServices() {
		messageStore = application.getMessageManager();
		accountService = application.getAccountManager();
	}

	/**
	 * Keeps names that MessageHelper accepts as images and otherwise appends ".jpg", e.g. "photo"
	 * becomes "photo.jpg".
	 */
	private String ensureJpgExtension(String filename) {
		if (MessageHelper.isImageFile(filename)) {
			return filename;
		}
		return filename + ".jpg";
	}

	/**
	 * Drops any directory part, e.g. "a/b/c.png" gives "c.png"; null stays null.
	 */
	private String baseFileName(String fileName) {
		if (fileName == null) {
			return null;
		}
		return new File(fileName).getName();
	}

	/**
	 * Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE for the file's URI so the system media index picks
	 * up the new file.
	 */
	private void scanMediaFile(String url) {
		Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File file = new File(url);
		Uri uri = Uri.fromFile(file);
		scanFileIntent.setData(uri);
		application.sendBroadcast(scanFileIntent);
	}

	/**
	 * Joins externalDir, a folder chosen by media type and the base file name, e.g. an image
	 * message whose file name is "x/pic" gives externalDir + "/Mocha Images/pic.jpg"; other media
	 * types get no folder, and getMediaType must not be null because equals is called on it.
	 */
	private String buildLocalFilePath(ChatMessage message) {
		String mediaType = message.getMediaType();
		StringBuilder dirPath = new StringBuilder(AppConstants.StoragePaths.externalDir);
		if (mediaType.equals(ChatMessagePacket.MediaType.image.toString())) {
			dirPath.append("/Mocha Images");
		} else if (mediaType.equals(ChatMessagePacket.MediaType.voicemail.toString())) {
			dirPath.append("/.Voicemails");
		} else if (mediaType.equals(ChatMessagePacket.MediaType.file.toString())) {
			dirPath.append("/Documents");
		} else if (mediaType.equals(ChatMessagePacket.MediaType.sharevideo.toString())) {
			dirPath.append("/Mocha Videos");
		}
		String fileName = baseFileName(message.getFileName());
		if (message.getType() == MessageQueries.MessageType.image) {
			dirPath.append("/").append(ensureJpgExtension(fileName));
		} else {
			dirPath.append("/").append(fileName);
		}
		return dirPath.toString();
	}

	/**
	 * Skips null and hands the message to UploadManager.uploadFor; unlike uploadFile it builds no
	 * request here and attaches no uploadListener.
	 */
	public void enqueue(ChatMessage message) {
		if(message == null) return;
		uploadManager.uploadFor(message);
	}

	/**
	 * Uploads a zip log with the caller's listener in place of uploadListener. The hash input is
	 * number + "zip" + region + current millis, keyed by the region, e.g. "111", "abc" and 1000
	 * give "111zipabc1000". pathFile is passed as both content type and target. If building or
	 * queuing throws, the error is only printed and the listener is never called.
	 */
	public void uploadLog(String pathFile, UploadListener uploadListener) {
		refreshServices();
		String uploadUrl = DomainManager.getInstance(application).getFileApiUrl(AppConstants.ServiceCommand.UPLOAD_LOG);
		try {
			String timeNow = String.valueOf(System.currentTimeMillis());
			String security = accountService.getUserNumber() + "zip" + accountService.getRegion() + timeNow;
			String hash = ServiceUrls.sendTokenAndMd5(application, security, accountService.getRegion());

			UploadRequest uploadRequest = new UploadRequest(uploadUrl)
					.addParam("msisdn", accountService.getUserNumber())
					.addParam("ctype", "zip")
					.addParam("security", hash)
					.addParam("timestamp", timeNow)
					.setFilePath("uploadfile")
					.setContentType(pathFile)
					.setTarget((Object) pathFile)
					.setListener(uploadListener);
			AppLogger.info(TAG, "url upload: " + uploadUrl + " param: " + uploadRequest.getParams());

			uploadManager.upload(uploadRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Media of a message: a sent one is uploaded, a received one downloaded.
	 */
	public void startTransfer(ChatMessage message) {
		if (message == null) return;
		if (message.getDirection() == com.jalrolix.mocha.database.enums.MessageQueries.MessageDirection.send) {
			uploadFile(message);
		} else {
			downloadFile(message);
		}
	}

	public void downloadFile(ChatMessage ce) {
		refreshServices();
		String msisdn = ServiceUrls.encodeUrl(accountService.getUserNumber());
		String token = accountService.getRegion();
		// A message with no file key and an id other than -1 uses its id as the key and saves it,
		// e.g. id 57 gives key "57".
		if (TextUtils.isEmpty(ce.getFileKey()) && ce.getId() != -1) {
			ce.setFileKey(ce.getId() + "");
			messageStore.updateMessage(ce);
		}
		// The FILE_DOWNLOAD_URL template is filled with the URL-encoded number, the region and the
		// file key, in that order.
		String url_download = String.format(DomainManager.getInstance(application).getFileApiUrl(AppConstants.ServiceCommand.FILE_DOWNLOAD_URL), msisdn, token, ce.getFileKey());
		String filePath = buildLocalFilePath(ce);
		// If building or queuing the request throws, the message is marked failed and its thread
		// notified, the same as onDownloadFailed does.
		try {
			DownloadRequest request = new DownloadRequest(url_download).setDestination(filePath).setTag(ce).setListener(downloadListener);
			this.downloadManager.download(request);
		} catch (Exception e) {
			e.printStackTrace();
			ce.setStatus(2);
			messageStore.updateMessage(ce);
			MessageManager.notifyMessagesChanged(ce.getThreadId());
		}
	}

	/**
	 * Posts the message's file with the number, message type and region; the reply is handled by
	 * uploadListener.onSuccess. An exception while building is only printed, and the message
	 * status is left unchanged.
	 */
	public void uploadFile(ChatMessage message) {
		refreshServices();
		String uploadUrl = DomainManager.getInstance(application).getFileApiUrl(AppConstants.ServiceCommand.FILE_UPLOAD_URL);
		try {
			UploadRequest uploadRequest = new UploadRequest(uploadUrl)
					.addParam("msisdn", accountService.getUserNumber())
					.addParam("type", message.getType().toString())
					.addParam("token", accountService.getRegion())
					.setFilePath("uploadfile")
					.setFileName(message.getFileName())
					.setContentType(message.getMimeType())
					.setTarget(message)
					.setListener(uploadListener);
			uploadManager.upload(uploadRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
