/*
 * Supplies chat rows to a list view. getItemViewType maps each ChatMessage to a numeric view type,
 * and getView uses that type to create or recycle a message holder. Before the holder binds the
 * message, the previous and next messages decide the row's hidden, pressed, disabled and selected
 * flags. addMessage appends a message only when no message with the same id is already present,
 * then triggers a redraw. getViewTypeCount, getItemViewType and the switch in getView must stay in
 * step, because the list recycles views per type.
 */
package com.jalrolix.mocha.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.message.holder.BaseMessageHolder;
import com.jalrolix.mocha.message.holder.DeepLinkHolder;
import com.jalrolix.mocha.message.holder.FileReceivedHolder;
import com.jalrolix.mocha.message.holder.GreetingStickerHolder;
import com.jalrolix.mocha.message.holder.InviteMusicReceivedHolder;
import com.jalrolix.mocha.message.holder.MusicInviteHolder;
import com.jalrolix.mocha.message.holder.NotificationHolder;
import com.jalrolix.mocha.message.holder.SearchRankHolder;
import com.jalrolix.mocha.message.holder.ShareContactHolder;
import com.jalrolix.mocha.message.holder.ShareLocationHolder;
import com.jalrolix.mocha.message.holder.ShareMusicSentHolder;
import com.jalrolix.mocha.message.holder.ShareVideoHolder;
import com.jalrolix.mocha.message.holder.TextReceivedHolder;
import com.jalrolix.mocha.message.holder.TransferMoneyReceivedHolder;
import com.jalrolix.mocha.message.holder.VoiceStickerReceivedHolder;
import com.jalrolix.mocha.message.holder.VoicemailReceivedHolder;
import com.jalrolix.mocha.listener.FeedActionListener;
import com.jalrolix.mocha.listener.ValueListener;
import com.jalrolix.mocha.log.AppLogger;

import java.util.ArrayList;

public class MessageAdapter extends BaseAdapter {
    private final static String TAG = "ad";
    private ApplicationController application;
    private ArrayList<ChatMessage> messages;
    private FeedActionListener clickListener;
    private ValueListener selectionListener;
    private LayoutInflater inflater;

    /**
     * The application object serves as the Context for the inflater, so rows are inflated without
     * an activity theme.
     */
    public MessageAdapter(ApplicationController application, ArrayList<ChatMessage> messages, FeedActionListener clickListener) {
        this.application = application;
        this.messages = messages;
        this.clickListener = clickListener;
        inflater = LayoutInflater.from(this.application);
    }

    public ChatMessage getMessage(int position) {
        return messages.get(position);
    }

    /**
     * The scan is linear over all messages and stops at the first equal id. A duplicate is logged
     * and dropped, so adding the same message twice leaves the list and the view unchanged.
     */
    public void addMessage(ChatMessage currentMessage) {
        AppLogger.info(TAG, "So phan tu " + messages.size());
        boolean isContain = false;
        for (ChatMessage message : messages) {
            if (message.getId() == currentMessage.getId()) {
                isContain = true;
                break;
            }
        }
        if (!isContain) {
            messages.add(currentMessage);
            // The list is redrawn only when a message was actually appended.
            notifyDataSetChanged();
        } else {
            AppLogger.warn(TAG, "currentReengMessage has in message");
        }
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Android requires every value from getItemViewType to lie in 0 to count minus 1. The
        // highest value returned is 28, so 29 is the smallest valid count, even though many
        // numbers in that range are never used.
        return 29;
    }

    @Override
    public int getItemViewType(int position) {
        // Several message kinds share one view type and so share one holder class. File and image
        // both give 5. Voice sticker and gift both give 11. Notification, fake notification,
        // unmatched kinds and an inviteShareMusic message whose music state is 0 all give 12. For
        // example, an inviteShareMusic with state 0 is drawn by NotificationHolder, and with any
        // other state by MusicInviteHolder (type 16).
        ChatMessage message = getMessage(position);
        MessageQueries.MessageType messageType = message.getMessageType();
        if (messageType == MessageQueries.MessageType.text) {
            return 1;
        } else if (messageType == MessageQueries.MessageType.voicemail) {
            return 3;
        } else if (messageType == MessageQueries.MessageType.file) {
            return 5;
        } else if (messageType == MessageQueries.MessageType.image) {
            return 5;
        } else if (messageType == MessageQueries.MessageType.shareContact) {
            return 7;
        } else if (messageType == MessageQueries.MessageType.shareVideo) {
            return 9;
        } else if (messageType == MessageQueries.MessageType.voiceSticker) {
            return 11;
        } else if (messageType == MessageQueries.MessageType.inviteShareMusic) {
            if (message.getMusicState() == 0) {
                return 12;
            } else {
                return 16;
            }
        } else if (messageType == MessageQueries.MessageType.actionShareMusic) {
            return 18;
        } else if ((messageType == MessageQueries.MessageType.notification
                || messageType == MessageQueries.MessageType.notification_fake_mo)) {
            return 12;
        } else if (messageType == MessageQueries.MessageType.voiceSticker) {
            return 11;
        } else if (messageType == MessageQueries.MessageType.greeting_voicesticker) {
            return 21;
        } else if (messageType == MessageQueries.MessageType.shareLocation) {
            return 19;
        } else if (messageType == MessageQueries.MessageType.transferMoney) {
            return 25;
        } else if (messageType == MessageQueries.MessageType.diemthi_chiase
                || messageType == MessageQueries.MessageType.event_follow_room
                || messageType == MessageQueries.MessageType.fake_mo) {
            // These three kinds share type 26 and are drawn by SearchRankHolder.
            return 26;
        } else if (messageType == MessageQueries.MessageType.restore) {
            return 23;
        } else if (messageType == MessageQueries.MessageType.crbt_gift) {
            return 27;
        } else if (messageType == MessageQueries.MessageType.deep_link) {
            return 28;
        } else if (messageType == MessageQueries.MessageType.gift) {
            return 11;
        } else
            return 12;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessage message = getMessage(position);
        BaseMessageHolder holder;
        int type = getItemViewType(position);
        // Each case either builds a holder and lets it create the view, or takes the holder from a
        // recycled view's tag. The list hands back only views made for the same view type, so the
        // cast matches the holder that case built. The cases cover every value getItemViewType
        // returns, so the default is reached only if a new type number is added without a matching
        // case.
        switch (type) {
            case 1:
            case 23:
                if (convertView == null) {
                    // Text (1) and restore (23) use the same holder class with different
                    // constructors. Because they have different view types, a recycled view is
                    // never moved between the two variants.
                    if (type == 1) {
                        holder = new TextReceivedHolder(application, selectionListener, true);
                    } else {
                        holder = new TextReceivedHolder(application, selectionListener);
                    }
                    holder.createView(parent, convertView, position, inflater);
                } else {
                    holder = (TextReceivedHolder) convertView.getTag();
                }
                break;
            case 3:
                if (convertView == null) {
                    holder = new VoicemailReceivedHolder(application, true);
                    holder.createView(parent, convertView, position, inflater);
                } else {
                    holder = (VoicemailReceivedHolder) convertView.getTag();
                }
                break;
            case 7:
                if (convertView == null) {
                    holder = new ShareContactHolder(application, true);
                    holder.createView(parent, convertView, position, inflater);
                } else {
                    holder = (ShareContactHolder) convertView.getTag();
                }
                break;
            case 19:
                if (convertView == null) {
                    holder = new ShareLocationHolder(application, clickListener, true);
                    holder.createView(parent, convertView, position, inflater);
                } else {
                    holder = (ShareLocationHolder) convertView.getTag();
                }
                break;
            case 21:
                if (convertView == null) {
                    holder = new GreetingStickerHolder(application, clickListener, true);
                    holder.createView(parent, convertView, position, inflater);
                } else {
                    holder = (GreetingStickerHolder) convertView.getTag();
                }
                break;
            case 11:
                if (convertView == null) {
                    holder = new VoiceStickerReceivedHolder(application, true);
                    holder.createView(parent, convertView, position, inflater);
                } else {
                    holder = (VoiceStickerReceivedHolder) convertView.getTag();
                }
                break;
            case 16:
                if (convertView == null) {
                    holder = new MusicInviteHolder(application, clickListener, true);
                    holder.createView(parent, convertView, position, inflater);
                } else {
                    holder = (MusicInviteHolder) convertView.getTag();
                }
                break;
            case 18:
                if (convertView == null) {
                    holder = new ShareMusicSentHolder(application, clickListener, true);
                    holder.createView(parent, convertView, position, inflater);
                } else {
                    holder = (ShareMusicSentHolder) convertView.getTag();
                }
                break;
            case 12:
                if (convertView == null) {
                    holder = new NotificationHolder(application, selectionListener);
                    holder.createView(parent, convertView, position, inflater);
                } else {
                    holder = (NotificationHolder) convertView.getTag();
                }
                break;
            case 9:
                if (convertView == null) {
                    holder = new ShareVideoHolder(application, true);
                    holder.createView(parent, convertView, position, inflater);
                } else {
                    holder = (ShareVideoHolder) convertView.getTag();
                }
                break;
            case 5:
                if (convertView == null) {
                    holder = new FileReceivedHolder(application, true);
                    holder.createView(parent, convertView, position, inflater);
                } else {
                    holder = (FileReceivedHolder) convertView.getTag();
                }
                break;
            case 25:
                if (convertView == null) {
                    holder = new TransferMoneyReceivedHolder(application, selectionListener, true);
                    holder.createView(parent, convertView, position, inflater);
                } else {
                    holder = (TransferMoneyReceivedHolder) convertView.getTag();
                }
                break;
            case 26:
                if (convertView == null) {
                    holder = new SearchRankHolder(application, clickListener, true);
                    holder.createView(parent, convertView, position, inflater);
                } else {
                    holder = (SearchRankHolder) convertView.getTag();
                }
                break;
            case 27:
                if (convertView == null) {
                    holder = new InviteMusicReceivedHolder(application, clickListener, true);
                    holder.createView(parent, convertView, position, inflater);
                } else {
                    holder = (InviteMusicReceivedHolder) convertView.getTag();
                }
                break;
            case 28:
                if (convertView == null) {
                    holder = new DeepLinkHolder(application, clickListener, true);
                    holder.createView(parent, convertView, position, inflater);
                } else {
                    holder = (DeepLinkHolder) convertView.getTag();
                }
                break;
            default:
                throw new IllegalArgumentException("" + type);
        }
        // The listener is set on every call, so a recycled holder always uses this adapter's
        // current listener.
        holder.setActionListener(clickListener);
        // Row flags depend on the previous message, so the first row takes the defaults set in the
        // else branch.
        if (position > 0) {
            ChatMessage previousMessage = messages.get(position - 1);
            // messages less than 30 minutes apart
            long timeDiff = message.getTime() - previousMessage.getTime();
            // 60000 * 30 is 1,800,000 ms, or 30 minutes, and the test works in both directions.
            // For example, messages at 1,000,000 and 2,500,000 ms differ by 1,500,000, so the row
            // is hidden; a gap of exactly 1,800,000 is not.
            if ((timeDiff > -60000 * 30) && timeDiff < 60000 * 30) {
                holder.setHidden(true);
            } else {
                holder.setHidden(false);
            }
            // The row is pressed when a notification is followed by a non-notification, when the
            // sender changes, or when the row was not hidden by the time check above. That check
            // must therefore run first.
            if ((previousMessage.getMessageType() == MessageQueries.MessageType.notification
                    && message.getMessageType() != MessageQueries.MessageType.notification)
                    || !message.getSender().equals(previousMessage.getSender())
                    || !holder.isHidden()) {
                holder.setPressed(true);
            } else {
                holder.setPressed(false);
            }
            // The disabled flag is set only on the step from an unmarked message to a marked one.
            // A run of marked messages disables only its first row.
            if (!previousMessage.isMarked() && message.isMarked()) {
                holder.setDisabled(true);
            } else {
                holder.setDisabled(false);
            }
        } else {
            // The first row is never hidden and always pressed.
            holder.setHidden(false);
            holder.setPressed(true);
        }
        // The row is selected when it is the last message or the next message has a different
        // sender, so the last row of each sender's run is selected. Short-circuit evaluation keeps
        // position + 1 from being read on the last row.
        if (position == (messages.size() - 1) || !message.getSender().equals(messages.get(position + 1).getSender())) {
            holder.setSelected(true);
        } else {
            holder.setSelected(false);
        }

        // Binding comes after all flags are set, so the holder can use them while it binds.
        holder.bind(message);
        return holder.getView();
    }
}
