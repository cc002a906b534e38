/*
 * Each setEmoticon call records its textId first, then takes the quickest path it can. Empty text
 * is set as it is, and text already decoded by ImageGetterProvider comes from its cache. Any other
 * text is shown plain while a SpannedTextTask is started with data. getTextId and setTextSpanned
 * are the public points through which the current id is read and a decoded Spanned is set.
 */
package com.jalrolix.mocha.ui;

import android.content.Context;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalrolix.mocha.helper.emoticon.ImageGetterProvider;
import com.jalrolix.mocha.helper.emoticon.SpannedTextTask;

/**
 * TextView that ends text too long for its lines with an ellipsis, and shows emoticon text: the
 * plain text shows at once, the decoded emoticons replace it when ready (only if the view still
 * shows the same textId).
 */
public class EllipsisTextView extends TextView {
    private int textId;

    public EllipsisTextView(Context context) {
        super(context);
        init();
    }

    public EllipsisTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EllipsisTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The end of the text is replaced by an ellipsis whenever the line limits cut it off.
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public int getTextId() {
        return textId;
    }

    public void setTextSpanned(Spanned spanned) {
        setText(spanned);
    }

    /**
     * Shows text with its emoticons. textId identifies the text, data is what the decoder reads it
     * from (a String, a contact, an account or a message).
     */
    public void setEmoticon(Context context, String text, int textId, Object data) {
        // Stored before any early return, so even empty or cached text replaces the id left by an
        // earlier use of the view, such as a recycled list row.
        this.textId = textId;
        if (TextUtils.isEmpty(text)) {
            setText(text);
            return;
        }
        ImageGetterProvider provider = ImageGetterProvider.getInstance(context);
        Spanned cached = provider.getSpanned(text);
        if (cached != null) {
            setText(cached);
            return;
        }
        // The plain text stays visible until the decoded Spanned replaces it.
        setText(text);
        new SpannedTextTask(this, provider, provider.getImageGetter(), false).execute(data);
    }
}
