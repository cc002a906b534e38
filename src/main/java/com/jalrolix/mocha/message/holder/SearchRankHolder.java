/*
 * Renders a received message that has an emoticon title and an invite button whose label and
 * action follow the message type. bind builds a long-click listener and lets bind2 fill the common
 * views. showNewMessageLabel then sets the title and buttons, and setClickListeners wires them.
 * The same three-way type check appears in both methods so that each label matches its action:
 * follow room, fake_mo accept, or invite with a Facebook share button.
 */
package com.jalrolix.mocha.message.holder;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.listener.FeedActionListener;
import com.jalrolix.mocha.listener.ValueListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.ui.EmoTextViewListChat;

public class SearchRankHolder extends BaseMessageHolder {
    private static final String TAG = "j";
    private ChatMessage message;
    private EmoTextViewListChat titleText;
    private Button inviteButton, shareFbButton;
    private Resources resources;
    private ApplicationController application4;
    private View.OnLongClickListener longClickListener;
    /**
     * Passed to the title's setEmoticon. Holders built with the avatarHidden constructor leave it
     * null.
     */
    private ValueListener receiverListener;

    public SearchRankHolder(ApplicationController application, FeedActionListener listener, ValueListener receiverListener) {
        super();
        setContext(application);
        this.application4 = application;
        this.resources = application4.getResources();
        setActionListener(listener);
        this.receiverListener = receiverListener;
    }

    public SearchRankHolder(ApplicationController application, FeedActionListener listener, boolean avatarHidden) {
        super();
        setContext(application);
        this.application4 = application;
        this.avatarHidden = avatarHidden;
        this.resources = application4.getResources();
        setActionListener(listener);
    }

    /**
     * Only the default type shows the Facebook share button. For fake_mo a non-empty extra becomes
     * the button label; otherwise the accept string is used.
     */
    private void showNewMessageLabel() {
        titleText.setEmoticon(message.getContent(), message.getId(), receiverListener, longClickListener, message);

        if (message.getType() == MessageQueries.MessageType.event_follow_room) {
            inviteButton.setText(resources.getString(R.string.join));
            inviteButton.setVisibility(View.VISIBLE);
            shareFbButton.setVisibility(View.GONE);
        } else if (message.getType() == MessageQueries.MessageType.fake_mo) {
            if (TextUtils.isEmpty(message.getExtra())) {
                inviteButton.setText(resources.getString(R.string.accept));
            } else {
                inviteButton.setText(message.getExtra());
            }
            inviteButton.setVisibility(View.VISIBLE);
            shareFbButton.setVisibility(View.GONE);
        } else {
            inviteButton.setText(resources.getString(R.string.title_invite));
            inviteButton.setVisibility(View.VISIBLE);
            shareFbButton.setVisibility(View.VISIBLE);
        }
    }

    private void setClickListeners() {
        // These branches must stay in step with showNewMessageLabel, which chose the button label
        // from the same types.
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (message.getType() == MessageQueries.MessageType.event_follow_room) {
                    getActionListener().onFollowRoomClick(message);
                } else if (message.getType() == MessageQueries.MessageType.fake_mo) {
                    getActionListener().onAcceptInvite(message);
                } else {
                    getActionListener().onInviteClick(message);
                }
            }
        });
        shareFbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActionListener().onShareFacebookClick(message);
            }
        });
    }

    @Override
    public void createView(ViewGroup parent, View convertView, int position, LayoutInflater inflater) {
        View convertView2 = inflater.inflate(R.layout.holder_search_rank_received, parent, false);
        findViews(convertView2);
        titleText = convertView2.findViewById(R.id.message_search_rank_title);
        inviteButton = convertView2.findViewById(R.id.btn_invite_friend);
        shareFbButton = convertView2.findViewById(R.id.btn_share_fb);
        convertView2.setTag(this);

        setView(convertView2);
    }

    @Override
    public void bind(Object item) {
        message = (ChatMessage) item;
        // Built before showNewMessageLabel because setEmoticon receives it. It forwards long
        // presses to onContentClick when a listener is set and returns false, so the long press is
        // not reported as consumed.
        longClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (getActionListener() != null)
                    getActionListener().onContentClick(message, v);
                return false;
            }
        };
        AppLogger.info(TAG, "message: " + message.toString());
        bind2(item);
        showNewMessageLabel();
        setClickListeners();
    }
}
