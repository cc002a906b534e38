/*
 * Row view for a context menu entry. createView inflates the layout and caches the title and icon
 * views. bind casts the item to MenuItem and shows its title and, when one is present, its icon.
 * createView must run before bind, because the cached views are null until then.
 */
package com.jalrolix.mocha.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.MenuItem;

public class ContextMenuHolder extends BaseHolder {
    private ContextMenuHolder self;
    private ImageView iconView;
    private TextView titleView;

    /**
     * The context argument is not stored, and self simply points at this instance.
     */
    public ContextMenuHolder(Context context) {
        self = this;
    }

    public void bindMenuItem(MenuItem item) {

        titleView.setText(item.getTitle());
        // GONE rather than INVISIBLE, so a row whose item has no icon gives up the icon's space.
        if (item.getIcon() != null) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(item.getIcon());
        } else iconView.setVisibility(View.GONE);

    }

    @Override
    public void createView(ViewGroup parent, View convertView, int position, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.holder_context_menu, parent, false);
        self.titleView = (TextView) view.findViewById(R.id.item_context_menu_text);
        self.iconView = (ImageView) view.findViewById(R.id.item_context_menu_icon);

        // Stores the holder as the view tag, so a caller that holds only the view can get the
        // holder back.
        view.setTag(self);
        setView(view);

    }

    @Override
    public void bind(Object item) {
        bindMenuItem((MenuItem) item);

    }
}
