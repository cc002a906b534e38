/*
 * Models one chat message through plain getters and setters. Many accessors are aliases over one
 * field, so different callers can use their own names: imageUrl, fileIdNew, fileSize, gifPlayed,
 * extraInfo, filePath and musicTimeRemaining each sit behind two or more. A few setters keep two
 * fields in step, such as setReadState with unread and setDirection with send. A music-invite
 * countdown lives in a transient CountDownHelper that startCountDown creates and stopCountDown
 * clears.
 */
package com.jalrolix.mocha.database.model;

import android.net.Uri;

import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.helper.model.TrackInfo;
import com.jalrolix.mocha.helper.view.CountDownHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChatMessage implements Serializable {
    /**
     * Prefix of the toString output.
     */
    private static final String TAG = "c";
    /**
     * Local row id; getTextId narrows it to int.
     */
    private long id;
    private long messageId;
    /**
     * Also written by setNumber, read as a fallback by getSenderJid, and used together with status
     * by equals and hashCode.
     */
    private String sender;
    /**
     * Time in milliseconds since the epoch, as refreshTime sets it; getTimeText formats it and
     * getTimestamp returns it raw.
     */
    private long time;
    /**
     * Also written by setState; equals and hashCode use it together with sender.
     */
    private int status;
    private String packetId;
    private int threadId;

    public long getMessageId() {
        return messageId;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSender() {
        return sender;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    public void setThreadId(int threadId) {
        this.threadId = threadId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getStatus() {
        return status;
    }

    public String getPacketId() {
        return packetId;
    }

    public int getThreadId() {
        return threadId;
    }

    // Chat message fields; the ones stored go to the message table through MessageDao.
    private int threadType;
    /**
     * Besides text, holds the address of a shared location, returned by getLocationAddress, and is
     * the fallback for getDisplayText and getHtmlContent.
     */
    private String content;
    /**
     * Kept in step with readState by setReadState, though setUnread can change it alone.
     */
    private boolean unread;
    private int readState;
    private String receiver;
    private boolean send;
    /**
     * getMediaType returns the same field.
     */
    private String fileType;
    /**
     * Stored as int; setDuration(long) narrows its argument.
     */
    private int duration;
    private String filePath;
    /**
     * Also returned by getType; the two-argument constructor sets it.
     */
    private MessageQueries.MessageType messageType;
    private long serverFileId;
    /**
     * getMessageMode returns the same value.
     */
    private int chatMode;
    private String fileName;
    /**
     * getSize and setSize reach the same field.
     */
    private int fileSize;
    private String deliveredMembers;
    /**
     * Changing it through setDirection also updates send.
     */
    private MessageQueries.MessageDirection direction;
    private int musicState;
    /**
     * setThumb and setThumbUrl write here too.
     */
    private String imageUrl;
    /**
     * setFileUrl writes here too.
     */
    private String directLinkMedia;
    private String roomInfo;
    private String fileIdNew;
    // Fields held in memory only.
    private int contentKind;
    /**
     * Held as int; getSubtype returns it as a number and getSubType returns it as text.
     */
    private int subType;
    private String extraInfo;
    private String subInfo;
    private String title;
    private String alternateText;
    /**
     * Read by both hasAlternateText and isUseAlternateContent.
     */
    private boolean useAlternateContent;
    private String translatedContent;
    private boolean showTranslation;
    private String avatarUrl;
    private String senderName;
    /**
     * Held by reference: the list passed to setCachedStickers is stored as it is, not copied.
     */
    private List<StickerItem> cachedStickers;
    private String collectionId;
    private String contentSuffix;
    private String data;
    private String extra;
    /**
     * Kept as text; getExtraId converts it to a number.
     */
    private String extraId;
    private String extraText;
    private String gifId;
    private String gifPath;
    private String imageId;
    private String imagePath;
    /**
     * When null, getHtmlContent falls back to content.
     */
    private String htmlContent;
    private int inboxType;
    private long itemId;
    /**
     * Filled from the matching links by applyDefaultLabels when empty.
     */
    private String leftLabel;
    private String rightLabel;
    private String leftLink;
    private String rightLink;
    private long mediaId;
    private String mediaUrl;
    private String sessionId;
    private int musicReplyState;
    /**
     * getRoomSessionId returns it; sessionId is a separate field.
     */
    private String musicSessionId;
    private int musicStatus;
    /**
     * setMusicTimeRemaining and setCountDownTime both write it.
     */
    private int musicTimeRemaining;
    private String originalPacketId;
    private int progress;
    /**
     * Rebuilt from scratch by each parseQuizOptions call; null until the first call.
     */
    private ArrayList<org.jivesoftware.smack.c.QuizOption> quizOptions;
    private String ratio;
    private String roomId;
    private long seenTime;
    /**
     * When null, getSenderJid returns sender instead.
     */
    private String senderJid;
    /**
     * getRoomSongId returns the same value.
     */
    private long songId;
    /**
     * Written by setMusicMode, read by getMusicType.
     */
    private int musicType;
    /**
     * Preferred by getDisplayText over content; parseQuizOptions puts the quiz question here.
     */
    private String displayContent;
    private StickerItem stickerItem;
    private long stickerTime;
    private String stickerUrl;
    private String transferTime;
    /**
     * Transient, so Java serialization skips it and a deserialized copy holds null; setFileUri
     * writes it.
     */
    private transient Uri videoContentUri;
    private String videoUri;
    /**
     * setGifPlayed, setPlayedGif and setPlayed all write this one flag.
     */
    private boolean gifPlayed;
    private boolean marked;
    private boolean needSendSeen;
    private boolean newMessage;
    private boolean playing;
    private boolean saveInRoom;
    private boolean smsNotice;
    private boolean checked;
    private boolean highlight;
    private boolean justSeen;
    private int playState;
    private boolean sending;
    private boolean showDetail;
    private long statusTime;
    private String subContent;
    private TrackInfo trackInfo;
    /**
     * Transient like the Uri above; non-null from startCountDown until stopCountDown, which is
     * what isCountingDown reports.
     */
    private transient CountDownHelper countDownHelper;

    public ChatMessage() {
    }

    /**
     * Sets only the thread type and the message type; every other field keeps its default.
     */
    public ChatMessage(int threadType, MessageQueries.MessageType messageType) {
        this.threadType = threadType;
        this.messageType = messageType;
    }

    public long getId() {
        return id;
    }

    public int getThreadType() {
        return threadType;
    }

    /** Delivery records keep the member's number as the sender. */
    public void setNumber(String number) {
        this.sender = number;
    }

    /** State of a new message: kept in status. */
    public void setState(int state) {
        this.status = state;
    }

    public void setContentKind(int contentKind) {
        this.contentKind = contentKind;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDisplayText() {
        // displayContent wins whenever it is non-null, even if it is empty; content is used only
        // when displayContent is null.
        return displayContent != null ? displayContent : content;
    }

    public String getHtmlContent() {
        return htmlContent != null ? htmlContent : content;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public int getReadState() {
        return readState;
    }

    public void setReadState(int readState) {
        this.readState = readState;
        // Only 0 counts as unread: 0 sets unread true, while 1 or 2 set it false. A later
        // setUnread call overrides this.
        this.unread = readState == 0;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public boolean isSend() {
        return send;
    }

    public void setSend(boolean send) {
        this.send = send;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /** The media kind of a file message (image, voicemail, file, sharevideo): the file_type column. */
    public String getMediaType() {
        return fileType;
    }

    /**
     * What MessageFileManager.uploadFile puts in the upload's content-type slot, which UploadTask
     * reads as the path of the file to send (as uploadLog puts its path there): the file's path.
     */
    public String getMimeType() {
        return filePath;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        // The cast keeps the low 32 bits, so 5000L stays 5000 but 2^31 becomes -2147483648.
        this.duration = (int) duration;
    }

    /**
     * Takes an int directly, with no narrowing.
     */
    public void setMediaDuration(int duration) {
        this.duration = duration;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setLocalPath(String localPath) {
        // Same field as setFilePath.
        this.filePath = localPath;
    }

    public MessageQueries.MessageType getMessageType() {
        return messageType;
    }

    public MessageQueries.MessageType getType() {
        return messageType;
    }

    public void setMessageType(MessageQueries.MessageType messageType) {
        this.messageType = messageType;
    }

    public long getServerFileId() {
        return serverFileId;
    }

    public void setServerFileId(long serverFileId) {
        this.serverFileId = serverFileId;
    }

    public int getChatMode() {
        return chatMode;
    }

    public void setChatMode(int chatMode) {
        this.chatMode = chatMode;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getSize() {
        return fileSize;
    }

    public void setSize(int size) {
        this.fileSize = size;
    }

    public String getDeliveredMembers() {
        return deliveredMembers;
    }

    public void setDeliveredMembers(String deliveredMembers) {
        this.deliveredMembers = deliveredMembers;
    }

    public MessageQueries.MessageDirection getDirection() {
        return direction;
    }

    public void setDirection(MessageQueries.MessageDirection direction) {
        this.direction = direction;
        // send becomes true only for MessageDirection.send; any other value, null included, makes
        // it false.
        this.send = direction == MessageQueries.MessageDirection.send;
    }

    public int getMusicState() {
        return musicState;
    }

    public void setMusicState(int musicState) {
        this.musicState = musicState;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /** The thumbnail's address on the file server: kept as the image url. */
    public void setThumb(String thumb) {
        this.imageUrl = thumb;
    }

    public void setThumbUrl(String thumbUrl) {
        // Same field as setImageUrl and setThumb.
        this.imageUrl = thumbUrl;
    }

    public String getDirectLinkMedia() {
        return directLinkMedia;
    }

    public void setDirectLinkMedia(String directLinkMedia) {
        this.directLinkMedia = directLinkMedia;
    }

    public void setFileUrl(String fileUrl) {
        // Same field as setDirectLinkMedia.
        this.directLinkMedia = fileUrl;
    }

    public String getRoomInfo() {
        return roomInfo;
    }

    public void setRoomInfo(String roomInfo) {
        this.roomInfo = roomInfo;
    }

    /** The file's id on the file server (MESSAGE_FILE_ID_NEW); getFileId and getFileKey read the same value. */
    public String getFileIdNew() {
        return fileIdNew;
    }

    public void setFileIdNew(String fileIdNew) {
        this.fileIdNew = fileIdNew;
    }

    public String getFileId() {
        return fileIdNew;
    }

    public void setFileId(String fileId) {
        this.fileIdNew = fileId;
    }

    public String getFileKey() {
        return fileIdNew;
    }

    public void setFileKey(String fileKey) {
        this.fileIdNew = fileKey;
    }

    public int getSubtype() {
        return subType;
    }

    public String getSubType() {
        // String form of subType, e.g. 3 gives "3".
        return String.valueOf(subType);
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /** The description (video text, transfer title, place name) is sent as the extra info. */
    public void setDescription(String description) {
        this.extraInfo = description;
    }

    public String getSubInfo() {
        return subInfo;
    }

    public void setSubInfo(String subInfo) {
        this.subInfo = subInfo;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** A shared location is sent as content (address), sub info (latitude) and extra info (longitude). */
    public String getLocationAddress() {
        return content;
    }

    /**
     * Latitude and longitude come back as the stored strings, unparsed.
     */
    public String getLatitude() {
        return subInfo;
    }

    public String getLongitude() {
        return extraInfo;
    }

    public boolean hasAlternateText() {
        return useAlternateContent;
    }

    public boolean isUseAlternateContent() {
        return useAlternateContent;
    }

    public String getAlternateText() {
        return alternateText;
    }

    public String getAlternateContent() {
        return alternateText;
    }

    public String getTranslatedContent() {
        return translatedContent;
    }

    public boolean isShowTranslation() {
        return showTranslation;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getDisplayName() {
        // Same field as getSenderName.
        return senderName;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getSenderJid() {
        // senderJid when it is set, otherwise the plain sender.
        return senderJid != null ? senderJid : sender;
    }

    public List<StickerItem> getCachedStickers() {
        return cachedStickers;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public String getContentSuffix() {
        return contentSuffix;
    }

    public String getData() {
        return data;
    }

    public String getExtra() {
        return extra;
    }

    public long getExtraId() {
        try {
            // null gives 0 and "42" gives 42; a non-numeric value such as "x1" throws
            // NumberFormatException, which is caught and gives 0.
            return extraId == null ? 0 : Long.parseLong(extraId);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setExtraId(String extraId) {
        this.extraId = extraId;
    }

    public String getExtraText() {
        return extraText;
    }

    public String getGifId() {
        return gifId;
    }

    public String getGifPath() {
        return gifPath;
    }

    public void setGifPath(String gifPath) {
        this.gifPath = gifPath;
    }

    public String getImageId() {
        return imageId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public int getInboxType() {
        return inboxType;
    }

    public long getItemId() {
        return itemId;
    }

    public String getLeftLabel() {
        return leftLabel;
    }

    public String getRightLabel() {
        return rightLabel;
    }

    public String getLeftLink() {
        return leftLink;
    }

    public String getRightLink() {
        return rightLink;
    }

    /** A deep link with no labels gets its links as labels. */
    public void applyDefaultLabels() {
        // A null or empty label takes its link, and a label already present is kept; a null link
        // leaves the label null.
        if (leftLabel == null || leftLabel.length() == 0) leftLabel = leftLink;
        if (rightLabel == null || rightLabel.length() == 0) rightLabel = rightLink;
    }

    public long getMediaId() {
        return mediaId;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getMessageMode() {
        return chatMode;
    }

    public int getMusicReplyState() {
        return musicReplyState;
    }

    public String getMusicSessionId() {
        return musicSessionId;
    }

    public int getMusicStatus() {
        return musicStatus;
    }

    public int getMusicTimeRemaining() {
        return musicTimeRemaining;
    }

    public void setMusicTimeRemaining(int musicTimeRemaining) {
        this.musicTimeRemaining = musicTimeRemaining;
    }

    public String getOriginalPacketId() {
        return originalPacketId;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public ArrayList<org.jivesoftware.smack.c.QuizOption> getQuizOptions() {
        return quizOptions;
    }

    public String getRatio() {
        return ratio;
    }

    public String getRoomId() {
        return roomId;
    }

    public long getSeenTime() {
        return seenTime;
    }

    public void setSeenTime(long seenTime) {
        this.seenTime = seenTime;
    }

    public long getSongId() {
        return songId;
    }

    public void setSongId(long songId) {
        this.songId = songId;
    }

    public long getRoomSongId() {
        return songId;
    }

    public String getRoomSessionId() {
        return musicSessionId;
    }

    public void setMusicSessionId(String musicSessionId) {
        this.musicSessionId = musicSessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }

    public int getMusicType() {
        return musicType;
    }

    public void setMusicMode(int musicMode) {
        this.musicType = musicMode;
    }

    /** Seconds left on a music invite, counted down by startCountDown. */
    public void setCountDownTime(int countDownTime) {
        this.musicTimeRemaining = countDownTime;
    }

    public void setDisplayContent(String displayContent) {
        this.displayContent = displayContent;
    }

    public void setCachedStickers(List<StickerItem> cachedStickers) {
        this.cachedStickers = cachedStickers;
    }

    /**
     * Reads a quiz: either JSON {"question": ..., "options": [...]} or lines, the first being the
     * question and the others the options. The options are labelled A, B, C, ... in order.
     */
    public void parseQuizOptions(String quiz) {
        // A new list is made on every call, so options from an earlier quiz never carry over.
        quizOptions = new ArrayList<>();
        // With null input the list stays empty and displayContent keeps its old value.
        if (quiz == null) return;
        List<String> texts = new ArrayList<>();
        try {
            org.json.JSONObject object = new org.json.JSONObject(quiz);
            // A JSON quiz without "question" sets displayContent to null, and one without
            // "options" yields no options.
            displayContent = object.optString("question", null);
            org.json.JSONArray array = object.optJSONArray("options");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) texts.add(array.optString(i));
            }
        } catch (org.json.JSONException e) {
            // Text that isn't a JSON object lands here; e.g. the lines Colour?, Red and Blue give
            // the question Colour? and the options Red and Blue.
            String[] lines = quiz.split("\n");
            displayContent = lines[0];
            for (int i = 1; i < lines.length; i++) texts.add(lines[i]);
        }
        for (int i = 0; i < texts.size(); i++) {
            org.jivesoftware.smack.c.QuizOption option = new org.jivesoftware.smack.c.QuizOption(texts.get(i));
            // Labels come from character arithmetic: option 0 gets A and option 2 gets C, and past
            // 26 options the labels go beyond Z into other characters.
            option.setLabel(String.valueOf((char) ('A' + i)));
            quizOptions.add(option);
        }
    }

    public StickerItem getStickerItem() {
        return stickerItem;
    }

    public void setStickerItem(StickerItem stickerItem) {
        this.stickerItem = stickerItem;
    }

    public long getStickerTime() {
        return stickerTime;
    }

    public String getStickerUrl() {
        return stickerUrl;
    }

    /** The chat's text view is tagged with the message id (EmoTextViewListChat.setEmoticon). */
    public int getTextId() {
        // The narrowing cast keeps the low 32 bits of id; ids up to 2147483647 pass through
        // unchanged.
        return (int) id;
    }

    public String getTimeText() {
        // Hours and minutes in 24-hour form in the default time zone, with a new formatter built
        // on each call; time 0 shows 00:00 where the zone is UTC.
        return new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date(time));
    }

    public long getTimestamp() {
        return time;
    }

    /** Sets the message time to now. */
    public void refreshTime() {
        this.time = System.currentTimeMillis();
    }

    public String getTransferTime() {
        return transferTime;
    }

    public Uri getVideoContentUri() {
        return videoContentUri;
    }

    /**
     * The Uri goes into videoContentUri, which getVideoContentUri returns.
     */
    public void setFileUri(Uri fileUri) {
        this.videoContentUri = fileUri;
    }

    public String getVideoUri() {
        return videoUri;
    }

    public boolean isGifPlayed() {
        return gifPlayed;
    }

    public void setGifPlayed(boolean gifPlayed) {
        this.gifPlayed = gifPlayed;
    }

    public boolean isPlayedGif() {
        return gifPlayed;
    }

    public void setPlayedGif(boolean playedGif) {
        this.gifPlayed = playedGif;
    }

    public void setPlayed(boolean played) {
        this.gifPlayed = played;
    }

    public boolean isMarked() {
        return marked;
    }

    public boolean isNeedSendSeen() {
        return needSendSeen;
    }

    /** A received message whose sender is told when it is read. */
    public void setNeedSendSeen(boolean needSendSeen) {
        this.needSendSeen = needSendSeen;
    }

    public void setRatio(String ratio) {
        this.ratio = ratio;
    }

    /** A voice sticker: its id within the collection that the file name holds. */
    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public void setOriginalPacketId(String originalPacketId) {
        this.originalPacketId = originalPacketId;
    }

    public boolean isNewMessage() {
        return newMessage;
    }

    public void setNewMessage(boolean newMessage) {
        this.newMessage = newMessage;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isSaveInRoom() {
        return saveInRoom;
    }

    public boolean isSmsNotice() {
        return smsNotice;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }

    public void setJustSeen(boolean justSeen) {
        this.justSeen = justSeen;
    }

    public void setPlayState(int playState) {
        this.playState = playState;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    public void setShowDetail(boolean showDetail) {
        this.showDetail = showDetail;
    }

    public void setStatusTime(long statusTime) {
        this.statusTime = statusTime;
    }

    public void setSubContent(String subContent) {
        this.subContent = subContent;
    }

    public void setTrackInfo(TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }

    /** Starts counting the music invite's remaining time down. */
    public void startCountDown() {
        // Stopping first means a repeated start stops the old helper before this message gets a
        // new one.
        stopCountDown();
        countDownHelper = new CountDownHelper(this);
        countDownHelper.startCountDown();
    }

    public void stopCountDown() {
        // Does nothing when no countdown runs; clearing the reference is what makes isCountingDown
        // false.
        if (countDownHelper != null) {
            countDownHelper.stopCountDown();
            countDownHelper = null;
        }
    }

    /**
     * True between startCountDown and stopCountDown.
     */
    public boolean isCountingDown() {
        return countDownHelper != null;
    }

    /**
     * startTimer, stopTimer and isTimerStarted are other names for the countdown methods.
     */
    public void startTimer() {
        startCountDown();
    }

    public void stopTimer() {
        stopCountDown();
    }

    public boolean isTimerStarted() {
        return isCountingDown();
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        // Needs an exact class match, so a subclass instance is never equal to a ChatMessage.
        if (ChatMessage.class != other.getClass()) return false;
        ChatMessage otherContact = (ChatMessage) other;
        String oSender = otherContact.getSender();
        int oStatus = otherContact.getStatus();
        // Equal means the same status and the same non-null sender; id, content and time are
        // ignored, so two messages from one sender with status 1 are equal. A null sender on
        // either side returns false, even when a message is compared with itself.
        if (oStatus == status && oSender != null && sender != null && oSender.equals(sender)) {
            return true;
        } else return false;
    }

    @Override
    public int hashCode() {
        int result = 31;
        // 31 plus the sender's hash plus status; equal messages share both values, so their hashes
        // match.
        result += this.sender == null ? 0 : this.sender.hashCode();
        result += this.status;
        return result;
    }

    @Override
    public String toString() {
        // Starts with TAG and lists only the identity fields, one per line.
        StringBuilder builder = new StringBuilder(TAG);
        builder.append(" id: ").append(id).append("\n");
        builder.append(" message_id: ").append(messageId).append("\n");
        builder.append(" sender: ").append(sender).append("\n");
        builder.append(" time: ").append(time).append("\n");
        builder.append(" status: ").append(status).append("\n");
        builder.append(" packetId: ").append(packetId).append("\n");
        builder.append(" threadId: ").append(threadId).append("\n");
        return builder.toString();
    }
}
