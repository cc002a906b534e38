/*
 * Builds a Spanned with emoticon images for one text off the UI thread, then puts it into a
 * TextView. doInBackground reads the text from a contact, account, chat message or plain string.
 * It reuses the Spanned cached in ImageGetterProvider, which EmoticonDecoder also fills, or
 * decodes and caches a new one. onPostExecute applies the result only if the view still exists and
 * still carries the same text id.
 */
package com.jalrolix.mocha.helper.emoticon;

import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.TextView;

import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.ui.EllipsisTextView;
import com.jalrolix.mocha.ui.EmoTextViewListChat;

import java.lang.ref.WeakReference;

public class SpannedTextTask extends AsyncTask {
    /**
     * The weak reference lets a view that is gone before the task ends be collected; applyToView
     * then does nothing.
     */
    private WeakReference<TextView> viewRef;
    private int textId;
    private Html.ImageGetter imageGetter;
    private Object data;
    private ImageGetterProvider cache;
    private boolean inChat = false;

    public SpannedTextTask(TextView view, ImageGetterProvider cache, Html.ImageGetter imageGetter, boolean inChat) {
        viewRef = new WeakReference<>(view);
        this.cache = cache;
        this.imageGetter = imageGetter;
        this.inChat = inChat;
    }

    protected Spanned buildSpanned(Object... params) {
        Spanned sp = null;
        data = params[0];
        if (data == null)
            return null;
        String text = null;
        if (data instanceof ContactModel) {
            text = ((ContactModel) data).getText();
            textId = ((ContactModel) data).getTextId();
        } else if (data instanceof ReengAccount) {
            text = ((ReengAccount) data).getText();
            textId = ((ReengAccount) data).getTextId();
        } else if (data instanceof ChatMessage) {
            ChatMessage message = (ChatMessage) data;
            // A chat message shows its alternate text when it is flagged and non-empty, and its
            // content otherwise.
            if (message.hasAlternateText() && !TextUtils.isEmpty(message.getAlternateText())) {
                text = message.getAlternateText();
            } else {
                text = message.getContent();
            }
            textId = message.getTextId();
        } else if (data instanceof String) {
            text = (String) data;
            // Plain strings use their hash as id, e.g. "hi" gives 104*31+105 = 3329, and the view
            // must carry that id for the result to apply.
            textId = text.hashCode();
        }
        if (text == null || text.isEmpty())
            return null;
        sp = cache.getSpanned(text);
        if (sp != null) {
            return sp;
        }
        String html = HtmlEmoticonParser.toHtml(ClipboardHelper.getInstance().formatText(text));
        sp = Html.fromHtml(html, imageGetter, null);
        cache.putSpanned(text, sp);
        return sp;
    }

    protected void applyToView(Spanned spanned) {
        if (viewRef == null || spanned == null) {
            return;
        }
        if (inChat) {
            EmoTextViewListChat textView = (EmoTextViewListChat) viewRef.get();
            // A different id means the view was reused for other text while the task ran, so the
            // stale result is dropped. inChat must match the view's real class, since the cast is
            // not checked.
            if (textView == null || textId != textView.getTextId()) return;
            textView.setTextSpanned(spanned);
        } else {
            EllipsisTextView textView = (EllipsisTextView) viewRef.get();
            if (textView == null || textId != textView.getTextId()) return;
            textView.setTextSpanned(spanned);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return buildSpanned(params);
    }

    @Override
    protected void onPostExecute(Object spanned) {
        applyToView((Spanned) spanned);
    }
}
