/*
 * Binds one chat message to a row view in a message list. Subclasses inflate their own layout,
 * call findViews to capture the shared widgets, and then call bind2 with a ChatMessage. bind2
 * looks up the application, the sender contact and the thread for the message, then runs a fixed
 * sequence of steps that set up the date separator, sender name, avatars, bubble background,
 * status icons, retry and report buttons, delete checkbox and click handlers. The steps share
 * state through fields: messageType, thread and senderContact, which bind2 fills; threadType,
 * which is set from outside; and displayName, which bindSenderName writes and the avatar code
 * reads. User actions are forwarded to the FeedActionListener given to setActionListener.
 */
package com.jalrolix.mocha.message.holder;

import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.Room;
import com.jalrolix.mocha.helper.ScreenUtil;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.image.ImageDisplayManager;
import com.jalrolix.mocha.listener.FeedActionListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.holder.BaseHolder;
import com.jalrolix.mocha.ui.CircleImageView;
import com.jalrolix.mocha.ui.RoundedImageView;

public abstract class BaseMessageHolder extends BaseHolder {

    private View rootView;

    /**
     * Defaults to false. When true, bindAvatars hides the receiver avatar, but only in its
     * non-compact branch. The compact branch (isHidden() true and isPressed() false) ignores this
     * flag.
     */
    protected boolean avatarHidden = false;
    private CircleImageView sendAvatar;
    private CircleImageView receiverAvatar;
    private TextView sendAvatarText;
    private TextView receiverAvatarText;
    private View sendAvatarLayout;
    private View receiverAvatarLayout;
    private TextView dateSeparator;
    private TextView senderName;
    private View senderNameUnderline;
    private View receivedBorder;
    private ImageView status;
    private TextView time;
    private ImageButton retryButton;
    private ImageButton reportButton;
    private CheckBox deleteCheckbox;
    private View detailContentLayout;
    private MessageQueries.MessageType messageType;
    private View separatorLayout;
    private View checkboxLayout;
    private View statusLayout;
    /**
     * Looked up by findViews. For sent messages, bindStatus writes the status text here only when
     * the message manager's shouldShowStatus allows it.
     */
    public TextView smsNotice;

    private boolean imageMessage;
    private FeedActionListener actionListener;
    private int messageSubtype;
    private int threadType;
    /**
     * Taken from getContext() in bind2, so it is null until the first bind.
     */
    private ApplicationController application;
    private ContactModel senderContact;
    /**
     * Looked up again by thread id on every bind2 and may be null. bindSenderName and
     * bindReceiverAvatar return early when it is null.
     */
    private ChatThread thread;
    /**
     * Name shown above a received bubble. bindSenderName recomputes it, and bindReceiverAvatar and
     * the avatar click listener read it afterwards. It stays null whenever no name was shown.
     */
    private String displayName;

    /**
     * Each bind replaces the click listener, so a tap always updates the message bound last rather
     * than an earlier one.
     */
    private void bindDeleteCheckbox(final ChatMessage message) {
        deleteCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checked state is copied into the message before the listener is notified, so
                // the listener already sees the new flag.
                message.setChecked(deleteCheckbox.isChecked());
                getActionListener().onCheckChanged(message);
            }
        });
    }

    /**
     * Shows a name only for received messages, and only when isPressed() or isDisabled() is true.
     * Thread type 3 and thread type 1 each get their own name source; every other case hides the
     * name and its underline. Sent messages leave these views untouched.
     */
    private void bindSenderName(final ChatMessage message) {
        // Cleared first so that a name computed for a previously bound message never carries over
        // into this row's avatar click.
        displayName = null;
        if (thread == null) return;
        if (message.getDirection() == MessageQueries.MessageDirection.received) {
            if (senderName != null) {
                if (isPressed() || isDisabled()) {
                    // For thread type 3, the message manager combines the sender, the message's
                    // own display name and the thread name into one label.
                    if (threadType == 3) {
                        senderName.setVisibility(View.VISIBLE);
                        senderNameUnderline.setVisibility(View.VISIBLE);
                        displayName = application.getMessageManager().getDisplayName(message.getSender(), message.getDisplayName(), thread.getName());
                        senderName.setText(displayName);
                        senderName.setTextColor(ContextCompat.getColor(context, R.color.bg_mocha));
                    }
                    else if (threadType == 1) {
                        senderName.setVisibility(View.VISIBLE);
                        senderNameUnderline.setVisibility(View.VISIBLE);
                        if (senderContact != null) {
                            displayName = senderContact.getName();
                        } else {
                            // With no known contact, the label is built from the sender plus any
                            // extra text found in the contact manager. For example, sender "abc"
                            // with extra "xyz" gives "abc(xyz)", and an empty extra gives just
                            // "abc".
                            Room room = application.getContactManager().findContactInfo(message.getSender());
                            String roomName = room != null && !TextUtils.isEmpty(room.getExtra()) ?
                                    (message.getSender() + "(" + room.getExtra() + ")") : message.getSender();
                            displayName = roomName;
                        }
                        senderName.setText(displayName);
                        senderName.setTextColor(ContextCompat.getColor(context, R.color.bg_mocha));
                    } else {
                        senderName.setVisibility(View.GONE);
                        senderNameUnderline.setVisibility(View.GONE);
                    }
                } else {
                    senderName.setVisibility(View.GONE);
                    senderNameUnderline.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Handles the retry button and also installs the click handlers on the time, status layout and
     * status icon. The button is hidden for notification and music-share types and for received
     * shareVideo messages.
     */
    private void bindRetryButton(final ChatMessage message) {
        if (messageType == MessageQueries.MessageType.notification
                || messageType == MessageQueries.MessageType.notification_fake_mo
                || messageType == MessageQueries.MessageType.inviteShareMusic
                || messageType == MessageQueries.MessageType.suggestShareMusic) {
            if (retryButton != null) {
                retryButton.setVisibility(View.GONE);
            }
            return;
        }
        if (retryButton == null) return;

        MessageQueries.MessageDirection direction = message.getDirection();

        if (messageType == MessageQueries.MessageType.shareVideo &&
                direction == MessageQueries.MessageDirection.received) {
            if (retryButton != null) {
                retryButton.setVisibility(View.GONE);
            }
            return;
        }

        // Status 2 is the only value that shows the retry button. For thread type 3 the time stays
        // hidden, as bindStatus also does. Otherwise the time text is rewritten here.
        if (message.getStatus() == 2) {
            retryButton.setVisibility(View.VISIBLE);
            if (threadType == 3) {
                time.setVisibility(View.GONE);
            } else {
                time.setVisibility(View.VISIBLE);
                time.setText(message.getTimeText());
            }
        } else {
            retryButton.setVisibility(View.GONE);
        }
        // Every listener below reads the status when the tap happens, not when the row is bound,
        // so a status change on the same message object is respected without rebinding.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (message.getStatus() == 2) {
                    actionListener.onRetrySendClick(message);
                }
            }
        });

        // A tap on the time retries a status-2 message and otherwise asks the listener to open the
        // chat.
        time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (message.getStatus() == 2) {
                    actionListener.onRetrySendClick(message);
                } else {
                    actionListener.onOpenChatClick();
                }
            }
        });

        if (statusLayout != null) {
            statusLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (message.getStatus() == 2) {
                        actionListener.onRetrySendClick(message);
                    } else {
                        actionListener.onOpenChatClick();
                    }
                }
            });
        }
        // The status icon only opens the chat. For status 2 it does nothing, because the retry
        // button and time handle that case.
        if (status != null) {
            status.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (message.getStatus() != 2) {
                        actionListener.onOpenChatClick();
                    }
                }
            });
        }
    }

    /**
     * The report button appears only for messages not sent by this account, in thread type 3, that
     * have a non-empty sender. Rows with an empty sender, which bindBackground draws as the admin
     * bubble, never get it.
     */
    private void bindReportButton(final ChatMessage message) {
        if (reportButton == null) return;
        if (message.getDirection() != MessageQueries.MessageDirection.send &&
                threadType == 3 && !TextUtils.isEmpty(message.getSender())) {
            reportButton.setVisibility(View.VISIBLE);
        } else {
            reportButton.setVisibility(View.GONE);
        }
        // The listener is installed even when the button is hidden.
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.onReport(message);
            }
        });
    }

    /**
     * Routes taps on the bubble to a listener callback chosen by message type. funquiz,
     * suggestShareMusic and any unlisted type produce no callback.
     */
    private void bindMessageClick(final ChatMessage message) {
        receivedBorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The type is read from the captured message at tap time rather than from the
                // messageType field, which a later bind overwrites.
                MessageQueries.MessageType type = message.getMessageType();
                if (actionListener != null) {
                    if (type == MessageQueries.MessageType.image) {
                        actionListener.onImageClick(message);
                    } else if (type == MessageQueries.MessageType.text ||
                            type == MessageQueries.MessageType.notification ||
                            type == MessageQueries.MessageType.notification_fake_mo ||
                            type == MessageQueries.MessageType.inviteShareMusic) {
                        actionListener.onMessageClick(message, view);
                    } else if (type == MessageQueries.MessageType.file) {
                        actionListener.onFileClick(message);
                    } else if (type == MessageQueries.MessageType.shareContact) {
                        actionListener.onShareContactClick(message, message.getFileName());
                    } else if (type == MessageQueries.MessageType.voicemail) {
                        actionListener.onVoicemailClick(message);
                    } else if (type == MessageQueries.MessageType.voiceSticker) {
                        actionListener.onGifClick(message);
                    } else if (type == MessageQueries.MessageType.funquiz) {
                        // no callback for funquiz
                    }else if(type ==MessageQueries.MessageType.shareVideo){
                        actionListener.onVideoClick(message);
                    }
                    else if(type==MessageQueries.MessageType.shareLocation){
                        actionListener.onShareLocationClick(message);
                    }
                    else if(type==MessageQueries.MessageType.gift){
                        actionListener.onGiftClick(message);
                    }
                }
            }
        });
    }

    private void bindLongClick(final ChatMessage message) {
        receivedBorder.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (actionListener != null) {
                    actionListener.onContentClick(message, view);
                }
                // Returning true consumes the long press, so no ordinary click is delivered after
                // it, even when there is no listener.
                return true;
            }
        });
    }

    /**
     * When isHidden() is true the date separator is removed. Otherwise it shows the message
     * timestamp formatted by TimeHelper. showNewMessageLabel may later replace this text.
     */
    private void bindTime(ChatMessage message) {
        if (isHidden()) {
            separatorLayout.setVisibility(View.GONE);
        } else {
            separatorLayout.setVisibility(View.VISIBLE);
            String date = TimeHelper.formatTime(message.getTimestamp(), getContext().getResources());
            dateSeparator.setText(date);
        }
    }

    /**
     * suggestShareMusic, and inviteShareMusic with music status 0, leave the avatars untouched.
     * Notifications only cancel any pending image load into the receiver avatar. The remaining
     * cases split on the same compact condition that bindBackground uses.
     */
    private void bindAvatars(ChatMessage message) {
        ImageLoader imageLoader = application.getImageLoader();
        if (messageType == MessageQueries.MessageType.suggestShareMusic) {
            return;
        }
        if (messageType == MessageQueries.MessageType.notification ||
                messageType == MessageQueries.MessageType.notification_fake_mo) {
            // Cancelling stops an image still loading for a previous message from landing on this
            // view.
            imageLoader.cancelDisplayTask(receiverAvatar);
        } else if (messageType == MessageQueries.MessageType.inviteShareMusic &&
                message.getMusicStatus() == 0) {
            return;
        } else if (!isPressed() && isHidden()) {
            if (message.getDirection() == MessageQueries.MessageDirection.received) {
                if (isDisabled()) {
                    receiverAvatar.setVisibility(View.VISIBLE);
                    receiverAvatarLayout.setVisibility(View.VISIBLE);
                    bindReceiverAvatar(message.getSender(), message);
                } else {
                    // The pending load is cancelled before hiding, so a late image cannot reappear
                    // on the hidden view.
                    imageLoader.cancelDisplayTask(receiverAvatar);
                    receiverAvatarText.setVisibility(View.GONE);
                    receiverAvatar.setVisibility(View.GONE);
                    receiverAvatarLayout.setVisibility(View.GONE);
                }
            } else {
                sendAvatarText.setVisibility(View.GONE);
                sendAvatar.setVisibility(View.GONE);
                sendAvatarLayout.setVisibility(View.GONE);
            }
        } else {
            if (message.getDirection() == MessageQueries.MessageDirection.received) {
                if (avatarHidden) {
                    imageLoader.cancelDisplayTask(receiverAvatar);
                    receiverAvatarText.setVisibility(View.GONE);
                    receiverAvatar.setVisibility(View.GONE);
                    receiverAvatarLayout.setVisibility(View.GONE);
                } else {
                    receiverAvatar.setVisibility(View.VISIBLE);
                    receiverAvatarLayout.setVisibility(View.VISIBLE);
                    bindReceiverAvatar(message.getSender(), message);
                }
            } else {
                sendAvatar.setVisibility(View.VISIBLE);
                sendAvatarLayout.setVisibility(View.VISIBLE);
                // Sent messages always show the current account's avatar, with the initials view
                // passed twice to the avatar manager.
                application.getAvatarManager().displayAvatar(sendAvatar, sendAvatarText, sendAvatarText, application.getAccountManager().getCurrentAccount(), null);
                sendAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (actionListener != null) {
                            actionListener.onContactsChanged();
                        }
                    }
                });
            }
        }
    }

    /**
     * Chooses a bubble drawable along three axes. The first is compact (no_avatar) versus full
     * (avatar), decided by the same condition as in bindAvatars. The second is direction. The
     * third is the sender kind: admin for a received message in thread type 3 with an empty
     * sender, sms for subtype 2, and message otherwise.
     */
    private void bindBackground(ChatMessage message) {
        if (messageType == MessageQueries.MessageType.notification
                || messageType == MessageQueries.MessageType.notification_fake_mo
                || messageType == MessageQueries.MessageType.voiceSticker
                || messageType == MessageQueries.MessageType.suggestShareMusic
                || messageType == MessageQueries.MessageType.gift) {
            // These types keep whatever background their own layout defines.
            return;
        }
        View bgr;
        int res;
        if (messageType == MessageQueries.MessageType.inviteShareMusic &&
                message.getMusicStatus() == 0) {
            return;
        } else if (!isPressed() && isHidden()) {
            if (message.getDirection() == MessageQueries.MessageDirection.received) {
                // xử lý tin nhắn của admin
                if (threadType == 3 &&
                        TextUtils.isEmpty(message.getSender())) {
                    bgr = receivedBorder;
                    res = R.drawable.selector_bgr_received_room_admin_no_avatar;
                } else {
                    // neu tin nhan sms
                    if (message.getSubtype() == 2) {
                        bgr = receivedBorder;
                        res = R.drawable.selector_bgr_received_sms_no_avatar;
                    } else {
                        bgr = receivedBorder;
                        res = R.drawable.selector_bgr_received_message_no_avatar;
                    }
                }
            } else {
                if (message.getSubtype() == 2) {
                    bgr = receivedBorder;
                    // tin nhắn của mình gửi SMS
                    res = R.drawable.selector_bgr_send_sms_no_avatar;
                } else {
                    bgr = receivedBorder;
                    // tin nhắn của mình gửi
                    res = R.drawable.selector_bgr_send_message_no_avatar;
                }
            }
        } else {
            if (message.getDirection() == MessageQueries.MessageDirection.received) {
                // xử lý tin nhắn của admin
                if (threadType == 3 &&
                        TextUtils.isEmpty(message.getSender())) {
                    bgr = receivedBorder;
                    res = R.drawable.selector_bgr_received_room_admin_avatar;
                } else {
                    // neu tin nhan sms
                    if (message.getSubtype() == 2) {
                        bgr = receivedBorder;
                        res = R.drawable.selector_bgr_received_sms_avatar;
                    } else {
                        bgr = receivedBorder;
                        res = R.drawable.selector_bgr_received_message_avatar;
                    }
                }
            } else {
                if (message.getSubtype() == 2) {
                    bgr = receivedBorder;
                    // tin nhắn của mình gửi SMS
                    res = R.drawable.selector_bgr_send_sms_avatar;
                } else {
                    bgr = receivedBorder;
                    // tin nhắn của mình gửi
                    res = R.drawable.selector_bgr_send_message_avatar;
                }
            }
        }
        // The drawable is always applied to receivedBorder, for sent and received rows alike.
        ScreenUtil.setBackgroundRes(bgr, res);
    }

    /**
     * Runs last in bind2. When isDisabled() is true it forces the separator visible and overwrites
     * the date that bindTime set with the new-message label.
     */
    private void showNewMessageLabel() {
        if (isDisabled()) {
            separatorLayout.setVisibility(View.VISIBLE);
            dateSeparator.setText(context.getString(R.string.new_message));
        }
    }

    /**
     * Stored so isImage() can answer without the message.
     */
    private void updateImageFlag(ChatMessage message) {
        imageMessage = message.getMessageType() == MessageQueries.MessageType.image;
    }

    /**
     * Sets the time and then the status icon and status text. Notification types,
     * suggestShareMusic, and inviteShareMusic with music status 0 return before touching any view.
     */
    private void bindStatus(ChatMessage message) {
        if (messageType == MessageQueries.MessageType.notification ||
                messageType == MessageQueries.MessageType.notification_fake_mo ||
                messageType == MessageQueries.MessageType.suggestShareMusic) {
            return;
        } else if (messageType == MessageQueries.MessageType.inviteShareMusic &&
                message.getMusicStatus() == 0) {
            return;
        }
        if (threadType == 3) {
            time.setVisibility(View.GONE);
        } else {
            time.setText(message.getTimeText());
            time.setVisibility(View.VISIBLE);
        }
        // Rows without a status icon stop here, after the time has been set.
        if (status == null) {
            return;
        }
        // Restore messages hide both the icon and the text, whatever their direction or status.
        if (message.getMessageType() == MessageQueries.MessageType.restore) {
            status.setVisibility(View.GONE);
            if (smsNotice != null) {
                smsNotice.setVisibility(View.GONE);
            }
        } else if (message.getDirection().equals(MessageQueries.MessageDirection.received)) {
            int messageStatus = message.getStatus();
            // For received messages, only statuses 5 and 6 show an icon, the delay drawable.
            switch (messageStatus) {
                case 5:
                case 6:
                    status.setVisibility(View.VISIBLE);
                    status.setBackgroundResource(R.drawable.ic_delay);
                    break;
                default:
                    status.setVisibility(View.GONE);
                    break;
            }
        } else {
            if (threadType == 3) {
                time.setVisibility(View.GONE);
            } else {
                time.setVisibility(View.VISIBLE);
            }
            status.setVisibility(View.VISIBLE);
            // For sent messages, status 8 shows the seen icon, 3 the delivery icon and 1 the sent
            // icon. Statuses 6 and 7 show no icon but the sending text, and 2 shows no icon but
            // the fail text. The same value 6 therefore means a delay icon when received and the
            // sending text when sent.
            switch (message.getStatus()) {
                case 8:
                    status.setBackgroundResource(R.drawable.ic_seen);
                    if (threadType == 3) {
                        status.setVisibility(View.VISIBLE);
                        time.setVisibility(View.GONE);
                    } else {
                        status.setVisibility(View.VISIBLE);
                        time.setVisibility(View.VISIBLE);
                    }
                    // The text under the bubble appears only when the message manager's
                    // shouldShowStatus returns true for this message.
                    if (application.getMessageManager().shouldShowStatus(message)) {
                        smsNotice.setVisibility(View.VISIBLE);
                        smsNotice.setText(R.string.status_seen);
                    } else {
                        smsNotice.setVisibility(View.GONE);
                    }
                    break;
                case 3:
                    status.setBackgroundResource(R.drawable.ic_delivery);
                    status.setVisibility(View.VISIBLE);
                    if (application.getMessageManager().shouldShowStatus(message)) {
                        smsNotice.setVisibility(View.VISIBLE);
                        smsNotice.setText(R.string.status_delivery);
                    } else {
                        smsNotice.setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    status.setVisibility(View.VISIBLE);
                    status.setBackgroundResource(R.drawable.ic_sent);
                    if (application.getMessageManager().shouldShowStatus(message)) {
                        smsNotice.setVisibility(View.VISIBLE);
                        smsNotice.setText(R.string.status_sent);
                    } else {
                        smsNotice.setVisibility(View.GONE);
                    }
                    break;
                case 6:
                case 7:
                    status.setVisibility(View.GONE);
                    if (application.getMessageManager().shouldShowStatus(message)) {
                        smsNotice.setVisibility(View.VISIBLE);
                        smsNotice.setText(R.string.status_sending);
                    } else {
                        smsNotice.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    status.setVisibility(View.GONE);
                    if (application.getMessageManager().shouldShowStatus(message)) {
                        smsNotice.setVisibility(View.VISIBLE);
                        smsNotice.setText(R.string.status_fail);
                    } else {
                        smsNotice.setVisibility(View.GONE);
                    }
                    break;
                default:
                    status.setVisibility(View.GONE);
                    smsNotice.setVisibility(View.GONE);
                    break;
            }
        }
    }

    public BaseMessageHolder() {
        super();
    }

    /**
     * bind2 never sets this, so it must be called before binding. Until then the value is 0, which
     * falls into the final else branches of the name and avatar code.
     */
    public void setThreadType(int typeThread) {
        this.threadType = typeThread;
    }

    /**
     * Empty hook that subclasses may override.
     */
    public void onSelectionChange(boolean hasSelection) {
    }

    protected void bindMessageImage(ChatMessage message, RoundedImageView imageView) {
        ImageDisplayManager.getInstance(getContext()).displayMessageImage(message, imageView);
    }

    public boolean isImage() {
        return imageMessage;
    }

    public void setActionListener(FeedActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public FeedActionListener getActionListener() {
        return actionListener;
    }

    public int getThreadType() {
        return this.threadType;
    }

    public ChatThread getThread() {
        return thread;
    }

    /**
     * Both calls in this class pass message.getSender() as avatarUrl. Thread type 2 shows the
     * thread icon. Thread type 3 uses the message avatar URL or the media manager's value for the
     * thread icon when the sender is empty, and the sender with displayName otherwise. Any other
     * type uses the saved contact, the thread's stranger info for a silent thread, or the raw
     * argument.
     */
    protected void bindReceiverAvatar(final String avatarUrl, final ChatMessage message) {
        int avatarSize = (int) context.getResources().getDimension(R.dimen.avatar_small_size);

        // Returns before any display or listener call, so with no thread the avatar keeps its
        // earlier image and listener.
        if (thread == null) return;
        if (threadType == 2) {
            application.getAvatarManager().displayAvatar(receiverAvatar, avatarSize, thread.getThreadIcon(), null, false);
        } else if (threadType == 3) {
            String url = null;
            // With an empty sender the initials view is hidden, and the image comes from the
            // message's own avatar URL or, failing that, from the thread icon.
            if (TextUtils.isEmpty(avatarUrl)) {
                receiverAvatarText.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(message.getAvatarUrl())) {
                    url = message.getAvatarUrl();
                } else if (thread != null) {
                    url = application.getMediaManager().getValueByKey(thread.getThreadIcon());
                }
                application.getAvatarManager().displayAvatar(receiverAvatar, url, avatarSize);
            } else {
                // Known senders in thread type 3 use the larger thumbnail dimension, not
                // avatar_small_size.
                int avatarThumbnailSize = (int) context.getResources().getDimension(R.dimen.avatar_thumbnail_size);
                application.getAvatarManager().displayAvatar(
                        receiverAvatar,
                        receiverAvatarText,
                        message.getSender(), displayName, senderContact, avatarThumbnailSize);
            }
        } else {
            if(senderContact != null) {
                application.getAvatarManager().displayAvatar(
                        receiverAvatar,
                        receiverAvatarText,
                        senderContact, avatarSize);
            }else{
                // Unknown senders in a silent thread are drawn from the thread's stranger info,
                // with the sender passed as both number and name.
                if (thread.isSilent()) {
                    application.getAvatarManager().displayAvatar(
                            receiverAvatar,
                            receiverAvatarText,
                            thread.getStrangerInfo(), message.getSender(),
                            message.getSender(),
                            null, avatarSize);
                }else {
                    application.getAvatarManager().displayAvatar(
                            receiverAvatar,
                            receiverAvatarText,
                            avatarUrl, avatarSize);
                }
            }
        }
        // A tap on the avatar reports the sender and the displayName that bindSenderName computed.
        // Thread type 2 and an empty sender get a listener that only logs, replacing the one set
        // for a previous message.
        if (threadType != 2 && !TextUtils.isEmpty(avatarUrl)) {
            receiverAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionListener != null) {
                        actionListener.onReceiveText(avatarUrl, displayName);
                    }
                }
            });
        } else { // khong lam gi
            receiverAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //do not action here
                    AppLogger.warn("BaseMessageHolderTimor", "khong lam gi");
                }
            });
        }

    }

    /**
     * Must run before bind2, which uses these views without null checks for checkboxLayout,
     * separatorLayout, receivedBorder, time and the avatar views. Views absent from a layout come
     * back null and are checked only where the bind steps test for them.
     */
    protected void findViews(View convertView) {
        rootView = convertView;
        statusLayout = convertView.findViewById(R.id.layout_message_status);
        receiverAvatarLayout = convertView.findViewById(R.id.message_row_receiver_avatar_layout);
        receiverAvatar = (CircleImageView) convertView.findViewById(R.id.message_row_receiver_avatar);
        receiverAvatarText = (TextView) convertView.findViewById(R.id.message_row_receiver_avatar_text);
        sendAvatarLayout = convertView.findViewById(R.id.layout_avatar_send);
        sendAvatar = (CircleImageView) convertView.findViewById(R.id.message_row_send_avatar);
        sendAvatarText = (TextView) convertView.findViewById(R.id.message_row_send_avatar_text);

        dateSeparator = (TextView) convertView.findViewById(R.id.message_separator_date);
        receivedBorder = convertView.findViewById(R.id.message_received_border_bgr);
        separatorLayout = convertView.findViewById(R.id.message_separator_layout);
        detailContentLayout = convertView.findViewById(R.id.message_detail_content_layout);

        deleteCheckbox = (CheckBox) convertView.findViewById(R.id.delete_checkbox);
        time = (TextView) convertView.findViewById(R.id.message_time);
        checkboxLayout = convertView.findViewById(R.id.layout_checkbox);
        status = (ImageView) convertView.findViewById(R.id.message_status);
        retryButton = (ImageButton) convertView.findViewById(R.id.message_retry);
        reportButton = (ImageButton) convertView.findViewById(R.id.message_report);
        senderName = (TextView) convertView.findViewById(R.id.textview_sender_name);
        senderNameUnderline = convertView.findViewById(R.id.textview_sender_name_underline);
        smsNotice = (TextView) convertView.findViewById(R.id.message_sms_notice);
    }

    /**
     * Entry point that subclasses call from bind. The fields set first are read by every later
     * step, and the order of the steps matters.
     */
    protected void bind2(Object data) {
        ChatMessage message = (ChatMessage) data;
        AppLogger.warn("BaseMessageHolderTimor", "message.getSender(): " + message.getSender());
        messageSubtype = message.getSubtype();
        messageType = message.getMessageType();
        // The context must be the ApplicationController instance; any other context makes this
        // cast throw ClassCastException.
        application = (ApplicationController) getContext();
        senderContact = application.getContactManager().getPhoneNumberByKey(message.getSender());
        thread = application.getMessageManager().findThreadById(message.getThreadId());  // co the null
        // The checkbox row is hidden on every bind, and nothing in this class shows it again.
        checkboxLayout.setVisibility(View.GONE);

        bindMessageClick(message);
        bindLongClick(message);
        updateImageFlag(message);
        bindTime(message);
        // Must come before bindAvatars, because bindReceiverAvatar and its listener read the
        // displayName computed here.
        bindSenderName(message);
        bindAvatars(message);
        bindBackground(message);
        bindStatus(message);
        // Runs after bindStatus and rewrites the time for status 2 with the same thread-type rule.
        bindRetryButton(message);
        bindReportButton(message);
        bindMusicSuggestion(message);
        bindDeleteCheckbox(message);
        if (message.getMessageType() == MessageQueries.MessageType.notification ||
                message.getMessageType() == MessageQueries.MessageType.notification_fake_mo) {
            if(isDisabled()) {
                AppLogger.info("BaseMessageHolderTimor", "notification new msg");
            }else{
                AppLogger.info("BaseMessageHolderTimor", "notification not new msg");
            }
        }
        showNewMessageLabel();
    }

    private void bindMusicSuggestion(ChatMessage message) {
        if (messageType.equals(MessageQueries.MessageType.notification) ||
                messageType == MessageQueries.MessageType.inviteShareMusic) {
            return;
        } else if (messageType == MessageQueries.MessageType.suggestShareMusic) {
        }
    }
}
