/*
 * Renders a chat conversation. Each ChatMessage maps by its type and direction to one of 29
 * view-type numbers, and each number maps to a holder class. Before binding the message, getView
 * sets the holder's hidden, pressed, disabled and selected flags by comparing the message with the
 * ones before and after it. getItemViewType and the switch in getView must stay in step, because
 * getView casts a recycled view's tag to the class its number implies and throws for any number it
 * does not handle.
 */
package com.jalrolix.mocha.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.listener.FeedActionListener;
import com.jalrolix.mocha.listener.ValueListener;
import com.jalrolix.mocha.message.holder.BaseMessageHolder;
import com.jalrolix.mocha.message.holder.DeepLinkHolder;
import com.jalrolix.mocha.message.holder.FileReceivedHolder;
import com.jalrolix.mocha.message.holder.FileSendHolder;
import com.jalrolix.mocha.message.holder.FunQuizHolder;
import com.jalrolix.mocha.message.holder.GreetingStickerHolder;
import com.jalrolix.mocha.message.holder.InviteMusicReceivedHolder;
import com.jalrolix.mocha.message.holder.InviteMusicSendHolder;
import com.jalrolix.mocha.message.holder.MusicInviteHolder;
import com.jalrolix.mocha.message.holder.MusicSendHolder;
import com.jalrolix.mocha.message.holder.NotificationHolder;
import com.jalrolix.mocha.message.holder.SearchRankHolder;
import com.jalrolix.mocha.message.holder.ShareContactHolder;
import com.jalrolix.mocha.message.holder.ShareContactSendHolder;
import com.jalrolix.mocha.message.holder.ShareLocationHolder;
import com.jalrolix.mocha.message.holder.ShareLocationSendHolder;
import com.jalrolix.mocha.message.holder.ShareMusicSentHolder;
import com.jalrolix.mocha.message.holder.ShareVideoHolder;
import com.jalrolix.mocha.message.holder.StickerSendHolder;
import com.jalrolix.mocha.message.holder.SuggestShareMusicHolder;
import com.jalrolix.mocha.message.holder.TextReceivedHolder;
import com.jalrolix.mocha.message.holder.TextSendHolder;
import com.jalrolix.mocha.message.holder.TransferMoneyReceivedHolder;
import com.jalrolix.mocha.message.holder.TransferMoneySendHolder;
import com.jalrolix.mocha.message.holder.VideoSendHolder;
import com.jalrolix.mocha.message.holder.VoiceStickerReceivedHolder;
import com.jalrolix.mocha.message.holder.VoicemailReceivedHolder;
import com.jalrolix.mocha.message.holder.VoicemailSendHolder;

import java.util.concurrent.CopyOnWriteArrayList;

public class MessageAdapter2 extends BaseAdapter {
	private static final String TAG = "ap";
	/**
	 * Passed to every holder through setThreadType on each getView call.
	 */
	private int displayMode;
	private ApplicationController app;
	private LayoutInflater inflater;
	/**
	 * A copy-on-write list, so other threads may change it while get calls here read it without
	 * locking. getView reads positions position-1, position and position+1 in separate calls.
	 */
	private CopyOnWriteArrayList<ChatMessage> items;
	private ValueListener messageListener;
	private FeedActionListener actionListener;
	/**
	 * Applied to every holder through onSelectionChange, so setHighlight affects all rows at their
	 * next redraw.
	 */
	private boolean highlight = false;
	
	public MessageAdapter2(ApplicationController app, int displayMode,
			ValueListener messageListener, FeedActionListener actionListener) {
		super();
		this.displayMode = displayMode;
		this.inflater = (LayoutInflater) app
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.app = app;
		this.messageListener = messageListener;
		this.actionListener = actionListener;
	}

	/**
	 * Stores the caller's list by reference; a null list makes getCount report 0.
	 */
	public void setItems(CopyOnWriteArrayList<ChatMessage> items) {
		this.items = items;
	}
	
	public void setHighlight(boolean highlight) {
	    this.highlight = highlight;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must exceed the largest number getItemViewType returns, which is 28, so the list keeps a
		// separate recycle pool for each number.
		return 29;
	}

	@Override
	public int getItemViewType(int position) {
		ChatMessage entry = (ChatMessage) getItem(position);
		MessageQueries.MessageType type = entry.getType();
		MessageQueries.MessageDirection dir = entry.getDirection();
		// The numbers do not follow the chain order, and several types share one. File and image
		// both use 4 and 5. Gift always uses 11, like a received voice sticker. Restore uses 22
		// and 23, which getView builds with the text holders.
		if (type == MessageQueries.MessageType.text) {
			if (dir == MessageQueries.MessageDirection.send) {
				return 0;
			} else {
				return 1;
			}
		} else if (type == MessageQueries.MessageType.file) {
			if (dir == MessageQueries.MessageDirection.send) {
				return 4;
			} else {
				return 5;
			}
		} else if (type == MessageQueries.MessageType.image) {
			if (dir == MessageQueries.MessageDirection.send) {
				return 4;
			} else {
				return 5;
			}
		} else if (type == MessageQueries.MessageType.voicemail) {
			if (dir == MessageQueries.MessageDirection.send) {
				return 2;
			} else {
				return 3;
			}
		} else if (type == MessageQueries.MessageType.shareContact) {
			if (dir == MessageQueries.MessageDirection.send) {
				return 6;
			} else {
				return 7;
			}
		} else if (type == MessageQueries.MessageType.shareVideo) {
			if (dir == MessageQueries.MessageDirection.send) {
				return 8;
			} else {
				return 9;
			}
		} else if (type == MessageQueries.MessageType.voiceSticker) {
			if (dir == MessageQueries.MessageDirection.send) {
				return 10;
			} else {
				return 11;
			}
		} else if (type == MessageQueries.MessageType.gift) {
			return 11;
		} else if (type == MessageQueries.MessageType.funquiz) {
			// A fun quiz that is not received matches no inner branch and falls out of the chain
			// to the final 12.
			if (dir == MessageQueries.MessageDirection.received) {
				return 13;
			}
		} else if (type == MessageQueries.MessageType.notification) {
			return 12;
		} else if (type == MessageQueries.MessageType.notification_fake_mo) {
			return 12;
		}else if (type == MessageQueries.MessageType.inviteShareMusic) {
			// A song id of 0 sends the invite to number 12 instead of 15 or 16; actionPlayMusic
			// below does the same.
			if (entry.getSongId() == 0)
				return 12;
			if (dir == MessageQueries.MessageDirection.send) {
				return 15;
			} else {
				return 16;
			}
		} else if (type == MessageQueries.MessageType.actionPlayMusic) {
			if (entry.getSongId() == 0)
				return 12;
			if (dir == MessageQueries.MessageDirection.send) {
				return 15;
			} else {
				return 16;
			}
		} else if (type == MessageQueries.MessageType.actionShareMusic) {
			if (dir == MessageQueries.MessageDirection.send) {
				return 17;
			} else {
				return 18;
			}
		} else if (type == MessageQueries.MessageType.suggestShareMusic) {
			return 14;
		} else if (type == MessageQueries.MessageType.greeting_voicesticker) {
			return 21;
		} else if (type == MessageQueries.MessageType.shareLocation) {
			if (dir == MessageQueries.MessageDirection.send) {
				// Location reverses the usual order: sent is 20 and received is 19, matching
				// ShareLocationSendHolder and ShareLocationHolder in getView.
				return 20;
			} else {
				return 19;
			}
		} else if (type == MessageQueries.MessageType.restore) {
			if (dir == MessageQueries.MessageDirection.send) {
				return 22;
			} else {
				return 23;
			}
		} else if (type == MessageQueries.MessageType.transferMoney) {
			if (dir == MessageQueries.MessageDirection.send) {
				return 24;
			} else {
				return 25;
			}
		} else if (type == MessageQueries.MessageType.diemthi_chiase ||
				type == MessageQueries.MessageType.event_follow_room ||
				type == MessageQueries.MessageType.fake_mo) {
			return 26;
		} else if (type == MessageQueries.MessageType.crbt_gift) {
			return 27;
		}  else if (type == MessageQueries.MessageType.deep_link) {
			return 28;
		}
		// Any type not matched above ends at 12, the same number notification types get.
		return 12;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		BaseMessageHolder holder;
        // Read once and used for every neighbour comparison and for the final bind.
        ChatMessage item = items.get(position);
		switch (viewType) {
		case 0:
			// text send
			if (convertView == null) {
				holder = new TextSendHolder(app, messageListener);
			} else {
				// The cast expects the recycled view's tag to hold this exact class. The list
				// passes back only views of the same view type, so each case must name the same
				// class in both branches.
				holder = (TextSendHolder) convertView.getTag();
			}
			break;
		case 1:
			// text received
			if (convertView == null) {
				holder = new TextReceivedHolder(app, messageListener);
			} else {
				holder = (TextReceivedHolder) convertView.getTag();
			}
			break;
		case 2:
			// voicemail send
			if (convertView == null) {
				holder = new VoicemailSendHolder(app);
			} else {
				holder = (VoicemailSendHolder) convertView.getTag();
			}
			break;
		case 3:
			// voicemail received
			if (convertView == null) {
				holder = new VoicemailReceivedHolder(app);
			} else {
				holder = (VoicemailReceivedHolder) convertView.getTag();
			}
			break;
		case 4:
			// file send
			if (convertView == null) {
				holder = new FileSendHolder(app);
			} else {
				holder = (FileSendHolder) convertView.getTag();
			}
			break;
		case 5:
			// file received
			if (convertView == null) {
				holder = new FileReceivedHolder(app);
			} else {
				holder = (FileReceivedHolder) convertView.getTag();
			}
			break;
		case 6:
			// share contact send
			if (convertView == null) {
				holder = new ShareContactSendHolder(app);

			} else {
				holder = (ShareContactSendHolder) convertView.getTag();
			}
			break;
		case 7:
			// share contact received
			if (convertView == null) {
				holder = new ShareContactHolder(app);

			} else {
				holder = (ShareContactHolder) convertView.getTag();
			}
			break;
		case 8:
			// share video upload
			if (convertView == null) {
				holder = new VideoSendHolder(app);

			} else {
				holder = (VideoSendHolder) convertView.getTag();
			}
			break;
		case 9:
			// share video download
			if (convertView == null) {
				holder = new ShareVideoHolder(app);

			} else {
				holder = (ShareVideoHolder) convertView.getTag();
			}
			break;
		case 10:
			// sticker send
			if (convertView == null) {
				holder = new StickerSendHolder(app);

			} else {
				holder = (StickerSendHolder) convertView.getTag();
			}
			break;
		case 11:
			// sticker received
			if (convertView == null) {
				holder = new VoiceStickerReceivedHolder(app);

			} else {
				holder = (VoiceStickerReceivedHolder) convertView.getTag();
			}
			break;
		case 12:
			// notification
			if (convertView == null) {
				holder = new NotificationHolder(app, messageListener);
			} else {
				holder = (NotificationHolder) convertView.getTag();
			}
			break;
		case 13:
			// fun quiz
			if (convertView == null) {
				holder = new FunQuizHolder(app);
			} else {
				holder = (FunQuizHolder) convertView.getTag();
			}
			break;
		case 14:
			// share music
			if (convertView == null) {
				holder = new SuggestShareMusicHolder(app,
						actionListener);
			} else {
				holder = (SuggestShareMusicHolder) convertView.getTag();
			}
			break;
		case 15:
			// music send
			if (convertView == null) {
				holder = new InviteMusicSendHolder(app, actionListener);
			} else {
				holder = (InviteMusicSendHolder) convertView.getTag();
			}
			break;
		case 16:
			// music received
			if (convertView == null) {
				holder = new MusicInviteHolder(app, actionListener);
			} else {
				holder = (MusicInviteHolder) convertView.getTag();
			}
			break;
		case 17:
			// music send
			if (convertView == null) {
				holder = new MusicSendHolder(app, actionListener);
			} else {
				holder = (MusicSendHolder) convertView.getTag();
			}
			break;
		case 18:
			// music received
			if (convertView == null) {
				holder = new ShareMusicSentHolder(app,
						actionListener);
			} else {
				holder = (ShareMusicSentHolder) convertView.getTag();
			}
			break;
		case 19:
			// sharelocation received
			if (convertView == null) {
				holder = new ShareLocationHolder(app,
						actionListener);
			} else {
				holder = (ShareLocationHolder) convertView.getTag();
			}
			break;
		case 20:
			// sharelocation send
			if (convertView == null) {
				holder = new ShareLocationSendHolder(app,
						actionListener);
			} else {
				holder = (ShareLocationSendHolder) convertView.getTag();
			}
			break;
		case 21:
			// greeting sticker
			if (convertView == null) {
				holder = new GreetingStickerHolder(app, actionListener);
			} else {
				holder = (GreetingStickerHolder) convertView.getTag();
			}
			break;
		// Restored messages reuse the text holders but recycle in their own pools, separate from 0
		// and 1, even though the classes match.
		case 22:
			// text send
			if (convertView == null) {
				holder = new TextSendHolder(app, messageListener);
			} else {
				holder = (TextSendHolder) convertView.getTag();
			}
			break;
		case 23:
			// text received
			if (convertView == null) {
				holder = new TextReceivedHolder(app, messageListener);
			} else {
				holder = (TextReceivedHolder) convertView.getTag();
			}
			break;		
		case 24:
			// holder transfer money send
			if (convertView == null) {
				holder = new TransferMoneySendHolder(app, messageListener);
			} else {
				holder = (TransferMoneySendHolder) convertView.getTag();
			}
			break;
		case 25:
			// holder transfer money receive
			if (convertView == null) {
				holder = new TransferMoneyReceivedHolder(app, messageListener,false);
			} else {
				holder = (TransferMoneyReceivedHolder) convertView.getTag();
			}
			break;	

		case 26:
			// search rank view
			if (convertView == null) {
				holder = new SearchRankHolder(app, actionListener, messageListener);
			} else {
				holder = (SearchRankHolder) convertView.getTag();
			}
			break;		
		case 27:
			// crbt gift holder
			if (convertView == null) {
				holder = new InviteMusicReceivedHolder(app,actionListener);
			} else {
				holder = (InviteMusicReceivedHolder) convertView.getTag();
			}
			break;
		case 28:
			// deep link holder
			if (convertView == null) {
				holder = new DeepLinkHolder(app, actionListener, messageListener);
			} else {
				holder = (DeepLinkHolder) convertView.getTag();
			}
			break;
		default:
			// Under the current mapping, every number from 0 to 28 has a case, so this throws only
			// if getItemViewType starts returning a number the switch lacks.
			throw new IllegalArgumentException("" + viewType);
		}

		// Only new holders create a view. All the setters below run for new and recycled holders
		// alike, so flags left from the row a view showed before are overwritten.
		if(convertView == null){
			holder.createView(parent, convertView, position, inflater);
		}
		holder.setThreadType(displayMode);
		holder.setActionListener(actionListener);
		holder.onSelectionChange(highlight);
		// The first row has no predecessor. It always gets hidden false and pressed true, and it
		// is disabled exactly when it is an SMS notice.
		if (position <= 0) {
			holder.setHidden(false);
            holder.setPressed(true);
			if (item.isSmsNotice()) {
				holder.setDisabled(true);
			} else {
				holder.setDisabled(false);
			}
        } else {
            ChatMessage prevEntry = items.get(position - 1);
			// Hidden is true when the two timestamps differ by strictly less than 1800000 in
			// either direction. For example, times 1000000 and 2500000 differ by 1500000, so
			// hidden is true, while a gap of exactly 1800000 leaves it false.
			if (item.getTime() - prevEntry.getTime() > -1800000
					&& item.getTime() - prevEntry.getTime() < 1800000) {
				holder.setHidden(true);
			} else {
				holder.setHidden(false);
			}
			// Because && binds tighter than ||, the last three tests form one clause: an empty
			// sender jid with a non-null sender name that differs from the previous name. Any true
			// clause sets pressed. Since isHidden was set just above, every row outside the time
			// window is pressed.
			if((prevEntry.getType() == MessageQueries.MessageType.notification && item.getType() != MessageQueries.MessageType.notification) ||
					!item.getSenderJid().equals(prevEntry.getSenderJid()) ||
					!holder.isHidden() ||
					TextUtils.isEmpty(item.getSenderJid()) &&
					item.getSenderName() != null && 
					!item.getSenderName().equals(prevEntry.getSenderName())
					) {
				holder.setPressed(true);
			} else {
				holder.setPressed(false);
			}
			// Disabled is true only when this message is an SMS notice and the previous one is
			// not, so in a run of consecutive notices only the first is disabled.
			if (prevEntry.isSmsNotice()) {
				holder.setDisabled(false);
			} else {
				if (item.isSmsNotice()) {
					holder.setDisabled(true);
				} else {
					holder.setDisabled(false);
				}
			}
		}
		// The size test runs first, so items.get(position + 1) is reached only when a next message
		// exists. Selected marks the last message of a run from one sender jid; for example, jids
		// A, A, B give false, true, true.
		if(position == items.size() - 1 ||
				!item.getSenderJid().equals(items.get(position+1).getSenderJid())
				){
			holder.setSelected(true);
		} else {
			holder.setSelected(false);
		}
		holder.bind(item);
		return holder.getView();
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
}
