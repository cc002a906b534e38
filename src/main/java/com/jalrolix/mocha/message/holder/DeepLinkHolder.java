/*
 * Renders a chat message that carries up to two deep-link buttons under emoticon-aware text.
 * createView inflates the layout and caches its widgets. bind then stores the message, builds a
 * long-click handler, lets bindButtons decide which buttons show, renders the text and attaches
 * the button clicks. The bound message lives in a field that the click and long-click handlers
 * read when they fire, so they act on whichever message was bound last.
 */
package com.jalrolix.mocha.message.holder;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.listener.FeedActionListener;
import com.jalrolix.mocha.listener.ValueListener;
import com.jalrolix.mocha.ui.EmoTextViewListChat;

public class DeepLinkHolder extends BaseMessageHolder {
    private EmoTextViewListChat contentText;
    /**
     * Passed to the text view's setEmoticon. Only the first constructor assigns it; the second
     * leaves it null.
     */
    private ValueListener listener;
    private ChatMessage message;
    private View.OnLongClickListener longClickListener;
    private LinearLayout buttonLayout;
    private Button leftButton;
    private Button rightButton;

    public DeepLinkHolder(ApplicationController application, FeedActionListener actionListener, ValueListener listener) {
        setContext(application);
        setActionListener(actionListener);
        this.listener = listener;
    }

    public DeepLinkHolder(ApplicationController application, FeedActionListener actionListener, boolean isAvatarHidden) {
        setContext(application);
        avatarHidden = isAvatarHidden;
        setActionListener(actionListener);
    }

    /**
     * Attaches the two button clicks. Each click reads the message field when tapped and reports
     * it to the action listener's onDeepLinkClick. The left button sends the message's left link
     * and the right button sends its right link.
     */
    private void showNewMessageLabel() {
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActionListener().onDeepLinkClick(message, message.getLeftLink());
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActionListener().onDeepLinkClick(message, message.getRightLink());
            }
        });
    }

    /**
     * When both labels are empty, the message first gets its default labels and both labels are
     * checked again. An empty left label hides the whole button row, even if a right label exists.
     * A left label alone shows the row with only the left button, and two labels show both
     * buttons. For example, left "Open" and right "" gives one button reading "Open". The left
     * button's own visibility is never changed here.
     */
    private void bindButtons() {
        if (TextUtils.isEmpty(message.getLeftLabel()) && TextUtils.isEmpty(message.getRightLabel())) {
            message.applyDefaultLabels();
        }
        if (TextUtils.isEmpty(message.getLeftLabel())) {
            buttonLayout.setVisibility(View.GONE);
        } else {
            if (TextUtils.isEmpty(message.getRightLabel())) {
                buttonLayout.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.GONE);
                leftButton.setText(message.getLeftLabel());
            } else {
                buttonLayout.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.VISIBLE);
                leftButton.setText(message.getLeftLabel());
                rightButton.setText(message.getRightLabel());
            }
        }
    }

    @Override
    public void createView(ViewGroup parent, View convertView, int viewType, LayoutInflater mInflater) {
        View v = mInflater.inflate(R.layout.holder_deep_link_received, parent, false);
        findViews(v);

        buttonLayout = (LinearLayout) v.findViewById(R.id.btn_deep_link_layout);
        leftButton = (Button) v.findViewById(R.id.btn_deep_link_left);
        rightButton = (Button) v.findViewById(R.id.btn_deep_link_right);
        contentText = (EmoTextViewListChat) v.findViewById(R.id.message_text_content);

        // Tagging the root view with this holder lets code that has the view get the holder back
        // through getTag.
        v.setTag(this);
        setView(v);
    }

    @Override
    public void bind(Object item) {
        message = (ChatMessage) item;
        // Built before the text is set because setEmoticon takes it as an argument. When an action
        // listener exists, it reports the long-pressed view to onContentClick. It returns false,
        // so the long press is not marked as consumed.
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (getActionListener() != null) {
                    getActionListener().onContentClick(message, v);
                }
                return false;
            }
        };
        bind2(item);
        // Runs before the text is set and the clicks are attached. It may write default labels
        // into the message itself.
        bindButtons();
        /** set content */
        contentText.setEmoticon(message.getDisplayText(), message.getId(), listener, longClickListener, message);
        /** bind event */
        showNewMessageLabel();
    }
}
