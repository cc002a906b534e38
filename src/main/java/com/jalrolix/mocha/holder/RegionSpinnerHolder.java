/*
 * Spinner row for a language item. createView inflates the layout and caches its one text view.
 * bind casts the item to LanguageItem and shows its name. createView must run before bind.
 */
package com.jalrolix.mocha.holder;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.LanguageItem;

public class RegionSpinnerHolder extends BaseHolder{

    private RegionSpinnerHolder self;
    private TextView contentView;
    private Context mContext;
    private Resources resources;

    /**
     * Caches the context and its resources, and self points at this same instance.
     */
    public RegionSpinnerHolder(Context context) {
        this.mContext = context;
        this.resources = context.getResources();
        self = this;
    }

        private void bindRegion(LanguageItem item) {
        self.contentView.setText(item.getName());
    }

        @Override
        public void createView(ViewGroup parent, View convertView, int position, LayoutInflater inflater) {
            View view = inflater.inflate(R.layout.holder_spinner_region, parent, false);
            self.contentView = (TextView) view.findViewById(R.id.spinner_content);

            // Sets the holder as the view's tag, so it can be fetched back from the view.
            view.setTag(self);
            setView(view);
        }

        @Override
        public void bind(Object item) {
        bindRegion((LanguageItem) item);
    }
}
