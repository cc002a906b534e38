package com.jalrolix.mocha.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;

import com.jalrolix.mocha.database.model.onmedia.TagOnMedia;

import java.util.ArrayList;

/**
 * Text of a post or comment: shows emoticons like EllipsisTextView, and shows each tagged user
 * (its tag name in the text) as the user's name, bold and tappable.
 */
public class TagTextView extends EllipsisTextView {

    public TagTextView(Context context) {
        super(context);
    }

    public TagTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEmoticonWithTag(Context context, String text, int textId, Object data,
                                   ArrayList<TagOnMedia> tags, TagOnMedia.OnClickTag onClickTag) {
        setEmoticonWithTagFirstTextBold(context, text, textId, data, tags, null, onClickTag);
    }

    /**
     * As setEmoticonWithTag, with firstText (the writer's name) shown bold before the text.
     */
    public void setEmoticonWithTagFirstTextBold(Context context, String text, int textId, Object data,
                                                ArrayList<TagOnMedia> tags, String firstText,
                                                final TagOnMedia.OnClickTag onClickTag) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(firstText)) {
            builder.append(firstText);
            builder.setSpan(new StyleSpan(Typeface.BOLD), 0, firstText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(" ");
        }
        int offset = builder.length();
        builder.append(text == null ? "" : text);
        if (tags != null) {
            int from = offset;
            // Each tag replaces the first occurrence after the previous one, in list order.
            for (final TagOnMedia tag : tags) {
                String tagName = tag.getTagName();
                if (TextUtils.isEmpty(tagName)) continue;
                int start = builder.toString().indexOf(tagName, from);
                if (start < 0) continue;
                String shown = !TextUtils.isEmpty(tag.getContactName()) ? tag.getContactName() : tag.getName();
                if (shown == null) shown = tagName;
                builder.replace(start, start + tagName.length(), shown);
                int end = start + shown.length();
                builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (onClickTag != null) onClickTag.OnClickUser(tag.getTagName(), tag.getName());
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                from = end;
            }
            setMovementMethod(LinkMovementMethod.getInstance());
        }
        setText(builder);
    }
}
