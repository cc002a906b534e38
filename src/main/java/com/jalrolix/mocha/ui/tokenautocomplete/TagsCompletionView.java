package com.jalrolix.mocha.ui.tokenautocomplete;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.log.TextFormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Text field that tags contacts: typing "@" and part of a name shows matching contacts (from the
 * adapter), and picking one puts the contact's name in the text as a tag. getTextTag gives the
 * text with each tag written "@nickname", getUserInfo the tagged contacts, in order.
 */
public class TagsCompletionView extends AutoCompleteTextView {
    private final ArrayList<ContactModel> objects = new ArrayList<>();
    private ContactModel selectedObject;

    /**
     * Marks the shown name of a tagged contact inside the text.
     */
    private static class TagSpan extends StyleSpan {
        final ContactModel contact;

        TagSpan(ContactModel contact) {
            super(Typeface.BOLD);
            this.contact = contact;
        }
    }

    public TagsCompletionView(Context context) {
        super(context);
        init();
    }

    public TagsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TagsCompletionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setThreshold(1);
    }

    /**
     * Tagged contacts, in the order they were added, without those whose tag was deleted.
     */
    public List<ContactModel> getObjects() {
        syncObjects();
        return objects;
    }

    public ArrayList<ContactModel> getUserInfo() {
        syncObjects();
        return new ArrayList<>(objects);
    }

    /**
     * Drops the contacts whose tag is no longer in the text.
     */
    private void syncObjects() {
        Editable text = getText();
        ArrayList<ContactModel> present = new ArrayList<>();
        for (TagSpan span : text.getSpans(0, text.length(), TagSpan.class)) {
            present.add(span.contact);
        }
        objects.retainAll(present);
    }

    public void setSelectedObject(ContactModel contact) {
        this.selectedObject = contact;
    }

    /**
     * Puts contact in the text as a tag: it replaces the "@" being typed, if any, else goes at the
     * end.
     */
    public void addObject(ContactModel contact) {
        if (contact == null) return;
        Editable text = getText();
        String shown = shownName(contact);
        int end = getSelectionEnd() >= 0 ? getSelectionEnd() : text.length();
        int at = text.toString().lastIndexOf('@', Math.max(0, end - 1));
        int start = at >= 0 && !inTag(at) ? at : end;
        SpannableStringBuilder tag = new SpannableStringBuilder(shown);
        tag.setSpan(new TagSpan(contact), 0, shown.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tag.append(' ');
        text.replace(start, end, tag);
        objects.add(contact);
        selectedObject = null;
        setSelection(Math.min(text.length(), start + tag.length()));
    }

    public void addContactTag(ContactModel contact) {
        addObject(contact);
    }

    private boolean inTag(int index) {
        return getText().getSpans(index, index + 1, TagSpan.class).length > 0;
    }

    private static String shownName(ContactModel contact) {
        if (!TextUtils.isEmpty(contact.getName())) return contact.getName();
        return tagName(contact);
    }

    /**
     * Nickname as written in a tag ("@" not included): the nickname, else the masked number.
     */
    private static String tagName(ContactModel contact) {
        String nickname = contact.getNickname();
        if (TextUtils.isEmpty(nickname)) nickname = TextFormatUtils.maskString(contact.getMsisdn());
        return nickname == null ? "" : nickname;
    }

    /**
     * The text with each tag written "@nickname".
     */
    public String getTextTag() {
        Editable text = getText();
        TagSpan[] spans = text.getSpans(0, text.length(), TagSpan.class);
        SpannableStringBuilder out = new SpannableStringBuilder(text);
        // From the last to the first, so the earlier positions stay valid.
        java.util.Arrays.sort(spans, new java.util.Comparator<TagSpan>() {
            @Override
            public int compare(TagSpan a, TagSpan b) {
                return getText().getSpanStart(b) - getText().getSpanStart(a);
            }
        });
        for (TagSpan span : spans) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            out.replace(start, end, "@" + tagName(span.contact));
        }
        return out.toString();
    }

    /**
     * Empties the text and forgets the tagged contacts.
     */
    public void clearText() {
        objects.clear();
        selectedObject = null;
        setText("");
    }

    /**
     * Forgets the tagged contacts; their names stay in the text as plain words.
     */
    public void clearTags() {
        Editable text = getText();
        for (TagSpan span : text.getSpans(0, text.length(), TagSpan.class)) {
            text.removeSpan(span);
        }
        objects.clear();
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        if (selectedItem instanceof ContactModel) {
            selectedObject = (ContactModel) selectedItem;
        }
        return super.convertSelectionToString(selectedItem);
    }

    @Override
    protected void replaceText(CharSequence text) {
        // A picked suggestion becomes a tag; the rest of the text stays as typed.
        if (selectedObject != null) {
            clearComposingText();
            addObject(selectedObject);
        } else {
            super.replaceText(text);
        }
    }
}
