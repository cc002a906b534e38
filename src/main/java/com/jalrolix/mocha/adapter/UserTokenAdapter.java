/*
 * Provides the suggestion list for a tag-completion view, filtering contacts against the words
 * typed after "@". FilteredArrayAdapter calls keepObject for each contact. That method skips
 * contacts that are unnamed or already tagged in tagsView, then requires every word to match
 * either the contact's normalized lowercase name or its search key, using matchesQuery. getView
 * shows each suggestion with a SuggestedUserHolder that is reused through the row's tag.
 */
package com.jalrolix.mocha.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.onmedia.holder.SuggestedUserHolder;
import com.jalrolix.mocha.log.TextFormatUtils;
import com.jalrolix.mocha.ui.tokenautocomplete.FilteredArrayAdapter;
import com.jalrolix.mocha.ui.tokenautocomplete.TagsCompletionView;

import java.util.ArrayList;

public class UserTokenAdapter extends FilteredArrayAdapter<ContactModel> {
    private static final String TAG = "ao";
    private ApplicationController context;
    private LayoutInflater inflater;
    /**
     * Set to 5 but not read anywhere in this class.
     */
    private int suggestionLimit = 5;
    private TagsCompletionView tagsView;

    public UserTokenAdapter(ApplicationController context, ArrayList<ContactModel> list, TagsCompletionView tagsView) {
        super(context, R.layout.holder_onmedia_user_like, list);
        Log.i(TAG, "list size: " + list.size());
        this.context = context;
        this.tagsView = tagsView;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Returns true if either string contains the query. If any of the three is empty it returns
     * false, so a contact with an empty search key never matches, even when its name does.
     */
    private boolean matchesQuery(String sourceName, String name, String query) {
        if (TextUtils.isEmpty(sourceName) || TextUtils.isEmpty(name) || TextUtils.isEmpty(query)) {
            return false;
        }
        boolean contains = sourceName.contains(query);
        return !contains ? name.contains(query) : contains;
    }

    // Keeps a contact only if every word typed after "@" matches it and it is not already tagged.
    @Override
    protected boolean keepObject(ContactModel obj, String constraint) {
        // Tokens already in tagsView are excluded, so one contact cannot be tagged twice.
        if (obj.getName() == null || !constraint.contains("@") || this.tagsView.getObjects().contains(obj)) {
            return false;
        }
        // Only text from the first "@" is used, the "@" is dropped, and the rest is split on
        // spaces. For example, "hi @An Ng" becomes ["an", "ng"]. A lone "@" gives [""], and a
        // double space yields an empty word; matchesQuery rejects both. Trailing spaces are
        // discarded by split.
        String[] splits = constraint.substring(constraint.indexOf("@"), constraint.length()).toLowerCase().replaceFirst("@", "").split(" ");
        Boolean[] validSuggestion = new Boolean[splits.length];
        // Only the query and the name are lowercased; the search key is compared as stored.
        String name = TextFormatUtils.normalizeText(obj.getName()).toLowerCase();
        boolean result = false;
        for (int i = 0; i < splits.length; i++) {
            validSuggestion[i] = false;
            validSuggestion[i] = matchesQuery(name, obj.getSearchKey(), splits[i]);
            result = validSuggestion[i];
            // Stops at the first word that does not match, so the result is true only if every
            // word matched.
            if (!validSuggestion[i]) {
                return result;
            }
        }
        return result;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SuggestedUserHolder suggestedUserHolder;
        if (convertView == null) {
            suggestedUserHolder = new SuggestedUserHolder(this.context);
            suggestedUserHolder.createView(parent, convertView, position, this.inflater);
        } else {
            suggestedUserHolder = (SuggestedUserHolder) convertView.getTag();
        }
        // Binding runs for both new and recycled rows, so the holder always shows the contact at
        // this position.
        suggestedUserHolder.bind(getItem(position));
        return suggestedUserHolder.getView();
    }
}
