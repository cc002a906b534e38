/*
 * Shows a list of MenuItem entries in a PopupWindow at the right edge, level with the anchor view,
 * and reports the tapped entry's data and order to a ClickCallback. newInstance inflates the
 * layout, sets the width to half the screen plus 20 pixels and applies the bg_action_bar drawable.
 * show builds a new adapter through buildContentView and opens the window after a 10 ms post on
 * the anchor. A tap dismisses the popup before the callback runs. The adapter uses each item's
 * order as its row id and shows the icon only when the item has one.
 */
package com.jalrolix.mocha.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.MenuItem;
import com.jalrolix.mocha.listener.ClickHandler.ClickCallback;

import java.util.ArrayList;

public class OverflowMenuPopup extends PopupWindow {
    private ArrayList<MenuItem> items;
    private Context context;
    private OverflowMenuAdapter adapter = null;
    private ClickCallback listener = null;
    private View contentView;
    private ListView listView;
    private View anchorView;
    private Drawable background;

    /**
     * Creates a popup without content and without the fields newInstance sets; show relies on
     * both, so use it only on instances from newInstance.
     */
    public OverflowMenuPopup() {
    }

    public OverflowMenuPopup(View contentView) {
        super(contentView);
    }

    public static OverflowMenuPopup newInstance(Context context, View anchorView, ClickCallback listener, ArrayList<MenuItem> items) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_overflow_menu, null);
        OverflowMenuPopup popupWindow = new OverflowMenuPopup(contentView);
        popupWindow.context = context;
        popupWindow.anchorView = anchorView;

        popupWindow.items = items;
        popupWindow.listener = listener;
        ApplicationController mApp = (ApplicationController) context.getApplicationContext();
        // A 1080-pixel-wide screen gives 1080 / 2 + 20 = 560 pixels; integer division drops the
        // half pixel on odd widths.
        int width = mApp.getScreenWidth() / 2 + 20;
        popupWindow.setWidth(width);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // Also kept in a field so dismiss can clear it; the window keeps its own reference from
        // the next line.
        popupWindow.background = ContextCompat.getDrawable(context, R.drawable.bg_action_bar);
        popupWindow.setBackgroundDrawable(popupWindow.background);
        return popupWindow;
    }

    /**
     * Reuses the view inflated in newInstance, so repeated show calls replace the adapter and
     * listener on the same ListView.
     */
    private View buildContentView() {
        final View view = getContentView();
        adapter = new OverflowMenuAdapter(context);
        adapter.setItems(items);
        listView = (ListView) view.findViewById(R.id.menu_listview);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                // This placeholder is used only when parent is null; otherwise the adapter's item
                // replaces it.
                MenuItem item = new MenuItem();
                if (parent != null) {
                    item = (MenuItem) parent.getItemAtPosition(position);
                }
                if (listener != null && item != null) {
                    // The callback gets the item's payload from getData and its order, not the
                    // MenuItem itself.
                    listener.onItemClick2(view, item.getData(), item.getOrder());
                }
            }
        });

        return view;
    }

    public void show() {
        contentView = buildContentView();
        setContentView(contentView);
        setAnimationStyle(R.style.AnimationOverFlow);
        // The anchor's screen position is read inside the delayed post, so it reflects the anchor
        // when the popup opens, and its y becomes the popup's top; an x offset of 0 with RIGHT
        // gravity pins the popup to the right edge.
        anchorView.postDelayed(new Runnable() {
            public void run() {
                final int[] location = new int[2];
                anchorView.getLocationOnScreen(location);
                showAtLocation(anchorView, Gravity.RIGHT | Gravity.TOP, 0, location[1]);
            }
        }, 10);
    }

    public void setListener(ClickCallback listener) {
        this.listener = listener;
    }

    public void setItems(ArrayList<MenuItem> items) {
        this.items = items;
    }

    @Override
    public void dismiss() {
        // Only this field is dropped; the window keeps the background it was given in newInstance.
        background = null;
        super.dismiss();
    }

    protected static class OverflowMenuAdapter extends BaseAdapter {
        private ArrayList<MenuItem> items = new ArrayList<MenuItem>();
        private Context context;
        private LayoutInflater inflater;

        public OverflowMenuAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        public void setItems(ArrayList<MenuItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * Row id is the item's order: an item with order 3 at position 0 gets id 3, and only a
         * null entry gives -1.
         */
        @Override
        public long getItemId(int position) {
            MenuItem menuItem = (MenuItem) getItem(position);
            if (menuItem != null) {
                return menuItem.getOrder();
            } else {
                return -1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuItem item = (MenuItem) getItem(position);
            // Recycled rows keep their inflated layout, but both views are looked up again on each
            // call because no holder is stored.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_overflow_menu, parent, false);
            }

            TextView text = (TextView) convertView.findViewById(R.id.item_overflow_menu_text);
            ImageView icon = (ImageView) convertView.findViewById(R.id.item_overflow_menu_icon);
            text.setText(item.getTitle());
            // A recycled row may still show an earlier icon, so visibility is set in both
            // branches.
            if (item.getIcon() != null) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageDrawable(item.getIcon());
            } else {
                icon.setVisibility(View.GONE);
            }
            // The tag holds the bound MenuItem and is replaced each time the row is bound.
            convertView.setTag(item);
            return convertView;
        }

    }
}
