/*
 * Two entry points fill the view. setNormalText shows raw text with link handling switched off.
 * setEmoticon shows cached or plain text while a SpannedTextTask decodes the emoticons. Any
 * Spanned passed through setTextSpanned has its URL spans rewritten by bindLinks into clickable
 * spans that call the stored ValueListener, and LinkMovementMethod is turned on so taps reach
 * them. textId marks which content the view currently holds.
 */
package com.jalrolix.mocha.ui;

import android.content.Context;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.jalrolix.mocha.helper.emoticon.ImageGetterProvider;
import com.jalrolix.mocha.helper.emoticon.SpannedTextTask;
import com.jalrolix.mocha.listener.ValueListener;

/**
 * Text view of a chat message: shows the message text with its emoticons, reports taps on links
 * in it to a ValueListener (url, index) and long presses to the given listener.
 */
public class EmoTextViewListChat extends TextView {
    private int textId;
    private ValueListener linkListener;

    public EmoTextViewListChat(Context context) {
        super(context);
    }

    public EmoTextViewListChat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmoTextViewListChat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getTextId() {
        return textId;
    }

    public void setTextSpanned(Spanned spanned) {
        setText(spanned);
        bindLinks();
    }

    /**
     * Shows text as it is, without emoticons or links.
     */
    public void setNormalText(String text, ValueListener listener, OnLongClickListener longClickListener) {
        this.linkListener = listener;
        // Normal text uses its hash as id; null text maps to 0.
        this.textId = text == null ? 0 : text.hashCode();
        // Clearing the movement method drops the link tapping that a previous spanned text may
        // have set on a reused view.
        setMovementMethod(null);
        setText(text);
        setOnLongClickListener(longClickListener);
    }

    /**
     * Shows a message text with emoticons. data is the message the decoder reads the text from.
     */
    public void setEmoticon(String text, long id, ValueListener listener, OnLongClickListener longClickListener,
                            Object data) {
        this.linkListener = listener;
        this.textId = (int) id;
        // Set before the early returns so every path installs the long-press listener.
        setOnLongClickListener(longClickListener);
        if (TextUtils.isEmpty(text)) {
            setText(text);
            return;
        }
        ImageGetterProvider provider = ImageGetterProvider.getInstance(getContext());
        Spanned cached = provider.getSpanned(text);
        if (cached != null) {
            setTextSpanned(cached);
            return;
        }
        setText(text);
        new SpannedTextTask(this, provider, provider.getImageGetter(), true).execute(data);
    }

    /**
     * Replaces the url spans of the shown text by spans that report to the link listener.
     */
    private void bindLinks() {
        CharSequence text = getText();
        // Without a listener, URL spans are left as they are and no movement method is set.
        if (!(text instanceof Spanned) || linkListener == null) return;
        Spanned spanned = (Spanned) text;
        URLSpan[] spans = spanned.getSpans(0, spanned.length(), URLSpan.class);
        if (spans.length == 0) return;
        // A copy is edited and then set as a whole; span positions are read from the copy, which
        // holds the same spans.
        android.text.SpannableString out = new android.text.SpannableString(spanned);
        for (int i = 0; i < spans.length; i++) {
            final URLSpan span = spans[i];
            // index is the span's place in the array from getSpans and goes to the listener with
            // the URL; the second span in that array reports 1.
            final int index = i;
            int start = out.getSpanStart(span);
            int end = out.getSpanEnd(span);
            out.removeSpan(span);
            out.setSpan(new android.text.style.ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // The field is read at tap time, so a listener set by a later setNormalText or
                    // setEmoticon call receives the tap.
                    if (linkListener != null) linkListener.onValue(span.getURL(), index);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(out);
        // Without LinkMovementMethod the ClickableSpans receive no taps.
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
