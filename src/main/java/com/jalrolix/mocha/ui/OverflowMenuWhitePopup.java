/*
 * Shows MenuItem entries in a white-styled PopupWindow at the right edge, level with the anchor,
 * and passes the tapped entry's data and order to a ClickCallback. newInstance inflates
 * popup_overflow_menu_white, sets the width to half the screen plus 20 pixels and applies the
 * bg_overflow_onmedia_white drawable. show builds a fresh adapter through buildContentView, then
 * reads the anchor's screen position in a 10 ms post, logs its y under TAG and opens the window
 * there. Tapping a row dismisses the popup first, then notifies the callback. Rows use
 * item_overflow_menu_white, with the item's order as row id and the icon shown only when present.
 */
package com.jalrolix.mocha.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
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
import com.jalrolix.mocha.log.AppLogger;

import java.util.ArrayList;

public class OverflowMenuWhitePopup extends PopupWindow {
    private static final String TAG = "r";
    private ArrayList<MenuItem> items;
    private Context context;
    private OverflowMenuWhiteAdapter adapter = null;
    private ClickCallback listener = null;
    private View contentView;
    private View anchorView;
    private Drawable background;
    private ListView listView;

    /**
     * Leaves the content view and the fields from newInstance unset, while show needs them, so
     * callers should go through newInstance.
     */
    public OverflowMenuWhitePopup() {
    }

    public OverflowMenuWhitePopup(View contentView) {
        super(contentView);
    }

    public static OverflowMenuWhitePopup newInstance(Context context, View anchorView, ClickCallback listener, ArrayList<MenuItem> items) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_overflow_menu_white, null);
        OverflowMenuWhitePopup popupWindow = new OverflowMenuWhitePopup(contentView);
        popupWindow.context = context;
        popupWindow.anchorView = anchorView;

        popupWindow.items = items;
        popupWindow.listener = listener;
        ApplicationController mApp = (ApplicationController) context.getApplicationContext();
        // A 720-pixel-wide screen gives 720 / 2 + 20 = 380 pixels wide.
        int width = mApp.getScreenWidth() / 2 + 20;
        popupWindow.setWidth(width);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // The field keeps a copy of the reference so dismiss can clear it; setBackgroundDrawable
        // gives the window its own reference.
        popupWindow.background = context.getResources().getDrawable(R.drawable.bg_overflow_onmedia_white);
        popupWindow.setBackgroundDrawable(popupWindow.background);
        return popupWindow;
    }

    /**
     * Works on the view inflated in newInstance, so each show replaces the adapter and click
     * listener on the same ListView.
     */
    private View buildContentView() {
        final View view = getContentView();
        adapter = new OverflowMenuWhiteAdapter(context);
        adapter.setItems(items);
        listView = (ListView) view.findViewById(R.id.menu_listview);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                // This placeholder only survives when parent is null; otherwise the adapter's item
                // replaces it.
                MenuItem item = new MenuItem();
                if (parent != null) {
                    item = (MenuItem) parent.getItemAtPosition(position);
                }
                if (listener != null && item != null) {
                    // Sends the item's getData payload and its order, not the MenuItem itself.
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
        anchorView.postDelayed(new Runnable() {
            public void run() {
                final int[] location = new int[2];
                // Read at show time inside the post, so the popup's top matches where the anchor
                // is on screen then.
                anchorView.getLocationOnScreen(location);
                AppLogger.info(TAG, "y = " + location[1]);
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
        // Only the field is cleared; the window still holds the background set in newInstance.
        background = null;
        super.dismiss();
    }

    protected static class OverflowMenuWhiteAdapter extends BaseAdapter {
        private ArrayList<MenuItem> items = new ArrayList<MenuItem>();
        private Context context;
        private LayoutInflater inflater;

        public OverflowMenuWhiteAdapter(Context context) {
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
         * Uses the item's order as the id, so order 5 at position 2 gives id 5; -1 only when the
         * list holds null at that position.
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
            // Recycled rows skip inflation, but their text and icon views are looked up again on
            // every call.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_overflow_menu_white, parent, false);
            }

            TextView text = (TextView) convertView.findViewById(R.id.item_overflow_menu_text);
            ImageView icon = (ImageView) convertView.findViewById(R.id.item_overflow_menu_icon);
            text.setText(item.getTitle());
            // Visibility is set in both branches so a recycled row does not keep an earlier icon.
            if (item.getIcon() != null) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageDrawable(item.getIcon());
            } else {
                icon.setVisibility(View.GONE);
            }
            // Each bind replaces the tag with the current MenuItem.
            convertView.setTag(item);
            return convertView;
        }
    }
}
