/*
 * Tracks one file transfer, either a chat message attachment or an image profile upload, and acts
 * as the callback target for both runnables it builds in its constructor. setTask must run before
 * a transfer starts: it stores the holder, sets the upload type and resolves uploadUrl, which the
 * upload callbacks expose through getUploadUrl, getUploadType and getImageProfile. Incoming
 * numeric state codes are turned into message status changes, database writes, thread refresh
 * notifications and removal from the FileTransferManager. That manager is held in a static field
 * shared by every task, and its monitor also guards the worker thread reference.
 */
package com.jalrolix.mocha.network.fileTransfer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.ImageProfile;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.MediaFileUtils;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.model.TrackInfo;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.ImageProfileBusiness;
import com.jalrolix.mocha.manager.MessageManager;
import com.jalrolix.mocha.manager.PreferenceManager;
import uk.co.senab.photoview.PhotoView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

public class FileTransferTask implements FileDownloadRunnable.DownloadCallback, FileUploadRunnable.UploadListener, ProgressCallback {
    /**
     * Static, so every task shares one manager; the constructor and setTask both overwrite it, and
     * the last assignment applies to all instances.
     */
    private static FileTransferManager transferManager;
    private StateListener listener;
    private WeakReference<PhotoView> photoViewRef;
    private ReengAccount account;
    private URL fileUrl;
    /**
     * Upload type chosen by setTask from the holder's class and returned by getUploadType;
     * unrelated to the int state codes passed into the callback methods.
     */
    private int state = 0; // 0: message 1: Image
    byte[] buffer;
    private Bitmap bitmap;
    private FileUploadRunnable uploadTask;
    private Runnable completionTask;
    private Context context;
    private long messageId;
    private int photoId;
    protected ChatMessage messageHolder; // file khong phai la anh
    protected ImageProfile photoHolder; // file la anh
    private MessageManager messageBusiness;
    private URL uploadUrl;
    private Thread thread;

    /**
     * Both runnables get this task as both of their callback arguments. The account is read once
     * here, so a later account change is not seen by an existing task.
     */
    FileTransferTask(FileTransferManager transferManager, ApplicationController application, MessageManager messageBusiness, TrackInfo tracker) {
        completionTask = new FileDownloadRunnable(this, this, application);
        uploadTask = new FileUploadRunnable(this, this, application, tracker);

        FileTransferTask.transferManager = transferManager;

        this.messageBusiness = messageBusiness;
        account = application.getAccountManager().getCurrentAccount();
        this.context = application;
    }

    private void updateMessage(ChatMessage message) {

        messageBusiness.updateMessage(message);
    }

    private void sendMessage(ChatMessage message, ChatThread thread) {
        AppLogger.warn("FileTransferTask", "need to send XMPP message");
        messageBusiness.sendXmppMessage(message, thread);
    }

    /**
     * Broadcasts a media scanner request for the file's Uri so the system media index picks it up;
     * called only when the save-media preference is on.
     */
    private void scanFile(String filePath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

        File file = new File(filePath);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Only notifies listeners of the message's thread; nothing is persisted here, so callers run
     * updateMessage first when the change must be stored.
     */
    private void reloadMessage(ChatMessage message) {

        MessageManager.notifyMessagesChanged(message.getThreadId());
    }

    private void removeUploadItem(ChatMessage chatMessage) {

        transferManager.removeUploadItem(chatMessage);
    }

    private void removeFromUploadQueue(ChatMessage messageHolder) {
        transferManager.removeFromUploadQueue(messageHolder);
    }

    @Override
    public void setDownloadThread(Thread thread) {

        setThread2(thread);
    }

    /**
     * Locks on the shared manager so getThread, which takes the same lock, sees whichever runnable
     * registered its thread last; both setDownloadThread and setCurrentThread route here.
     */
    public void setThread2(Thread thread) {

        synchronized (transferManager) {
            this.thread = thread;
        }

    }

    @Override
    public void setCurrentThread(Thread thread) {

        setThread2(thread);
    }

    /**
     * Tasks holding an image profile instead of a message return at once. Codes other than 100 and
     * 101 are ignored.
     */
    @Override
    public void setState(int state) {
        if (messageHolder == null) {
            return;
        }

        switch (state) {
            case 100:
                // State 100: status 2 is stored in the database, the item leaves the upload list
                // and the task is dropped from the manager.
                if (messageHolder != null) {
                    messageHolder.setStatus(2);
                    removeUploadItem(messageHolder);
                    updateMessage(messageHolder);
                    reloadMessage(messageHolder);
                }
                transferManager.removeTask(this);
                if (listener != null) {
                    if (messageHolder.getMessageType()
                            == MessageQueries.MessageType.shareVideo) {
                        listener.onDone();
                    }
                }
                break;
            case 101:
                // State 101 changes status and refreshes the view but does not persist the message
                // or remove the task; shareVideo messages keep their current status.
                if (messageHolder != null) {
                    if (messageHolder.getMessageType()
                            != MessageQueries.MessageType.shareVideo) {
                        messageHolder.setStatus(6);
                    }
                    reloadMessage(messageHolder);
                }
                if (listener != null) {
                    if (messageHolder.getMessageType()
                            == MessageQueries.MessageType.shareVideo) {
                        listener.onCancelled();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public ChatMessage getMessage() {

        return messageHolder;
    }

    //region Implementation of ProgressCallback
    @Override
    public void onProgress(int progress, long messageId) {
        if (progress > 0 && messageHolder != null && messageHolder.getId() == messageId) {
            messageHolder.setProgress(progress);
            reloadMessage(messageHolder);
            if (listener != null) {
                listener.onState(progress);
            } else {
                reloadMessage(messageHolder);
            }
        }
    }
//endregion

    @Override
    public void onDownloadComplete(int state, String filePath) {

        if (state == 100) {
            if (messageHolder != null) {
                messageHolder.setStatus(2);
                removeUploadItem(messageHolder);
                updateMessage(messageHolder);
                reloadMessage(messageHolder);
            }
            transferManager.removeTask(this);
        } else if (state == 102) {
            AppLogger.info("FileTransferTask", "handleDownloadState " + messageHolder);
            // The media scan runs before the message checks, so it happens even when no message is
            // held.
            if (PreferenceManager.getInstance(context).isSaveMediaEnabled()) {
                scanFile(filePath);
            }
            if (messageHolder != null) {
                messageHolder.setStatus(4);
                messageHolder.setFilePath(filePath);
                // localPath stores the content URI string MediaFileUtils resolves for the
                // downloaded file.
                String localPath = MediaFileUtils.getVideoContentUri(context, filePath);
                messageHolder.setLocalPath(localPath);
                removeUploadItem(messageHolder);
                updateMessage(messageHolder);
                reloadMessage(messageHolder);

            }
            transferManager.removeTask(this);
            // Fires after the task has already been removed from the manager, and only for
            // shareVideo messages.
            if (listener != null && messageHolder.getMessageType() == MessageQueries.MessageType.shareVideo) {
                listener.onFileReady(filePath);
            }
        }
    }

    /**
     * Parameters map by position: msgJson becomes the file id, fileName the file URL and
     * cdnFilePath the thumbnail URL; realPath is the local copy deleted for shareVideo. Codes
     * other than 0, 1 and -1 do nothing.
     */
    @Override
    public void updateUploadState(int state, String msgJson, int filePath, String fileName, String cdnFilePath, String realPath) {
        // Nothing happens unless there is a held message and its chat thread can be found.
        if (messageHolder == null) {
            AppLogger.error("FileTransferTask", "messageHolder == null");
            return;
        }
        ChatThread thread = messageBusiness.findThreadById(messageHolder.getThreadId());
        if (thread == null) {
            return;
        }

        switch (state) {
            case 0:
                // Code 0 clears the manager's uploading flag before checkVideoUpload runs; the new
                // status 6 is shown but not persisted.
                transferManager.uploading = false;

                transferManager.checkVideoUpload();
                messageHolder.setStatus(6);
                reloadMessage(messageHolder);
                break;
            case 1:
                messageHolder.setFileUrl(fileName);
                messageHolder.setFileId(msgJson);
                messageHolder.setThumbUrl(cdnFilePath);
                AppLogger.warn("FileTransferTask", messageHolder.toString());
                // The XMPP message is sent after the URLs and file id are set, so it carries the
                // uploaded file's references; removal from the queue and the database write
                // follow.
                sendMessage(messageHolder, thread);
                removeFromUploadQueue(messageHolder);
                updateMessage(messageHolder);
                reloadMessage(messageHolder);
                transferManager.removeTask(this);

                // For shareVideo, the local file at realPath is deleted once the upload has
                // succeeded.
                if (messageHolder.getMessageType() == MessageQueries.MessageType.shareVideo) {
                    MediaFileUtils.deleteFile(context, realPath);
                }
                break;
            case -1:
                AppLogger.warn("FileTransferTask", "HTTP_STATE_UPLOAD_FAILED");
                transferManager.uploading = false;

                // A failed shareVideo upload is finalized at once: status 2, persisted, dequeued,
                // task removed and its local file deleted.
                if (messageHolder.getMessageType() == MessageQueries.MessageType.shareVideo) {
                    messageHolder.setStatus(2);
                    updateMessage(messageHolder);
                    reloadMessage(messageHolder);
                    removeFromUploadQueue(messageHolder);
                    transferManager.removeTask(this);
                    MediaFileUtils.deleteFile(context, realPath);
                } else if (TimeHelper.isTimeout(messageHolder.getTime(), 600000L)) {
                    AppLogger.warn("FileTransferTask", "File Upload failed ");
                    messageHolder.setStatus(2);
                    updateMessage(messageHolder);
                    reloadMessage(messageHolder);

                    removeFromUploadQueue(messageHolder);
                    transferManager.removeTask(this);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public URL getUrl() {
        return fileUrl;
    }

    /**
     * onState receives each positive progress value for the held message of any type; onDone,
     * onCancelled and onFileReady fire only for shareVideo messages.
     */
    public interface StateListener {
        void onState(int progress);

        void onDone();

        void onCancelled();


        void onFileReady(String filePath);
    }

    /**
     * Works on the photoHolder parameter, not the field. The switch updates manager state first: 0
     * marks the manager busy; 1 (logged as completed) clears busy, removes the task, starts the
     * next file, saves the profile, adds it to pendingImages and notifies success; 2 (logged as
     * exceeded) sets busy, removes the task, deletes this profile and every pendingFiles profile,
     * then clears pendingFiles; -1 (logged as failed) clears busy, starts the next file, adds the
     * profile to pendingAttachments, deletes it and notifies failure.
     */
    @Override
    public void updateProfileUploadState(int state, String filePathm, String fileId, ImageProfile photoHolder) {

        ImageProfileBusiness photoBusiness = ApplicationController.getInstance().getStatisticsManager();
        ListenerManager listenerManager = ListenerManager.getInstance();
        switch (state) {
            case 0:
                transferManager.fileBusy = true;
                break;
            case 1:
                AppLogger.info("FileTransferTask", "HTTP_STATE_UPLOAD_COMPLETED " + photoHolder);
                transferManager.fileBusy = false;
                transferManager.removeTask(this);
                transferManager.uploadNextFile();
                if (photoHolder != null) {
                    photoBusiness.updateImageProfile(photoHolder);
                    transferManager.pendingImages.add(photoHolder);
                    listenerManager.notifyUploadSuccess(photoHolder);
                }
                break;
            case 2:
                AppLogger.info("FileTransferTask", "HTTP_STATE_UPLOAD_FAILED_EXCEEDED :" + photoHolder);
                transferManager.fileBusy = true;
                transferManager.removeTask(this);
                if (photoHolder != null) {
                    photoBusiness.deleteImageProfile(photoHolder);
                }
                if (transferManager.pendingFiles != null && !transferManager.pendingFiles.isEmpty()) {
                    for (int i = 0; i < transferManager.pendingFiles.size(); i++) {
                        photoBusiness.deleteImageProfile(transferManager.pendingFiles.get(i));
                    }
                    AppLogger.info("FileTransferTask", "set empty list");
                    transferManager.pendingFiles.clear();
                }
                break;
            case -1:
                AppLogger.info("FileTransferTask", "HTTP_STATE_UPLOAD_FAILED " + photoHolder);
                transferManager.fileBusy = false;
                transferManager.removeTask(this);
                transferManager.uploadNextFile();
                if (photoHolder != null) {
                    transferManager.pendingAttachments.add(photoHolder);
                    photoBusiness.deleteImageProfile(photoHolder);
                    listenerManager.notifyUploadFail(photoHolder);
                }
                break;
        }

        // Then the batch-end notice is chosen. With state 2, code 3 with pendingImages if any
        // succeeded, else code 2 with fileId. With 1 or -1, nothing ends while pendingFiles is
        // non-empty. Example: a last upload fails with -1 while pendingImages holds two earlier
        // successes, so notifyUploadEnd gets 3 with those two and pendingAttachments is not
        // reported.
        if (state == 2) {
            if (transferManager.pendingImages != null && !transferManager.pendingImages.isEmpty()) {
                listenerManager.notifyUploadEnd(3, transferManager.pendingImages, "");
                return;
            }
            listenerManager.notifyUploadEnd(2, null, fileId);
        } else if (state == 1) {
            if (transferManager.pendingFiles != null && !transferManager.pendingFiles.isEmpty()) {
                AppLogger.error("FileTransferTask", "Van con anh chua upload");
            } else {
                listenerManager.notifyUploadEnd(3, transferManager.pendingImages, "");
                return;
            }
        } else if (state == -1) {
            if (transferManager.pendingFiles != null && !transferManager.pendingFiles.isEmpty()) {
                AppLogger.error("FileTransferTask", "Van con anh chua upload");
            } else {
                if (transferManager.pendingImages != null && !transferManager.pendingImages.isEmpty()) {
                    listenerManager.notifyUploadEnd(3, transferManager.pendingImages, "");
                    return;
                }

                listenerManager.notifyUploadEnd(-1, transferManager.pendingAttachments, "");
            }
        } else {
            AppLogger.error("FileTransferTask", "Van con anh chua upload");
        }
    }

    /**
     * Returns the download runnable built in the constructor, typed only as Runnable.
     */
    Runnable getCompletionTask() {

        return completionTask;
    }

    public Thread getThread() {

        synchronized (transferManager) {

            return thread;
        }
    }

    /**
     * Releases the PhotoView reference and the buffered image data; the message and image holders
     * are not touched here.
     */
    void reset() {
        if (photoViewRef != null) {
            photoViewRef.clear();
            photoViewRef = null;
        }

        buffer = null;
        bitmap = null;

    }

    public FileUploadRunnable getUploadTask() {

        return uploadTask;
    }

    /**
     * The holder's runtime class picks the upload type. An ImageProfile with type 1 uses the cover
     * upload URL, any other type the profile URL. A malformed URL is only logged and uploadUrl
     * keeps its previous value, null on a new task; a holder of any other class changes nothing
     * but the manager.
     */
    void setTask(FileTransferManager transferManager, Object holder) {

        this.transferManager = transferManager;

        if (holder instanceof ChatMessage) {

            state = 0;

            this.messageHolder = (ChatMessage) holder;
            this.messageId = messageHolder.getId();
            AppLogger.info("FileTransferTask", "FileTransferTask messageHolder" + messageHolder.getMessageType());

            try {
                String upload_link = DomainManager.getInstance(context).getFileApiUrl(AppConstants.ServiceCommand.FILE_UPLOAD_URL);
                this.uploadUrl = new URL(upload_link);
            } catch (MalformedURLException e) {
                AppLogger.error("FileTransferTask", e.toString());
            }
        } else if (holder instanceof ImageProfile) {
            state = 1;

            this.photoHolder = (ImageProfile) holder;
            // The profile's id is narrowed to int, so ids beyond the int range wrap.
            this.photoId = (int) photoHolder.getId();

            try {
                String upload_link;
                if (photoHolder.getTypeImage() == 1) {
                    upload_link = DomainManager.getInstance(context).getFileApiUrl(AppConstants.ServiceCommand.IMAGE_COVER_UPLOAD_URL);
                } else {
                    upload_link = DomainManager.getInstance(context).getFileApiUrl(AppConstants.ServiceCommand.IMAGE_PROFILE_UPLOAD_URL);
                }

                AppLogger.warn("FileTransferTask", "upload imageProfile spec=" + upload_link);
                this.uploadUrl = new URL(upload_link);
            } catch (MalformedURLException e) {
                AppLogger.error("FileTransferTask", e.toString());
            }
        }
    }

    @Override
    public URL getUploadUrl() {

        return uploadUrl;
    }

    @Override
    public ImageProfile getImageProfile() {
        return photoHolder;
    }

    @Override
    public int getUploadType() {

        return state;
    }

    @Override
    public ReengAccount getAccount() {
        return account;
    }
}
