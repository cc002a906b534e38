/*
 * Shows a PopupWindow that lists ServiceLabel aliases between two screen y positions and passes
 * the tapped label to a ClickCallback. newInstance inflates the layout and stores the context,
 * anchor, items and listener. showPopup then builds the list through buildContentView and, after a
 * short delay posted on the anchor, sizes and shows the window. A tap on a row, and any touch on
 * the content view, dismisses the popup first. Rows are drawn by FilterMenuAdapter with
 * FilterMenuItemHolder, which keeps its views in the row tag so recycled rows can reuse them.
 */
package com.jalrolix.mocha.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.jalrolix.mocha.database.model.ServiceLabel;
import com.jalrolix.mocha.holder.BaseHolder;
import com.jalrolix.mocha.listener.ClickHandler.ClickCallback;
import com.jalrolix.mocha.log.AppLogger;

import java.util.ArrayList;

public class FilterMenuPopup extends PopupWindow {
    /**
     * Set by newInstance or setItems and read only when buildContentView runs, so assigning a new
     * list after showPopup does not reach the adapter already on screen.
     */
    private ArrayList<ServiceLabel> items;
    private Context context;
    private FilterMenuAdapter adapter = null;
    private ClickCallback listener = null;
    private View contentView;
    private ListView listView;
    private View anchorView;
    private Drawable background;

    public FilterMenuPopup(View contentView) {
        super(contentView);
    }

    /**
     * Reuses the view inflated in newInstance instead of inflating a new one, so each call makes a
     * fresh adapter and registers the listeners again on the same views.
     */
    private View buildContentView() {
        final View view = getContentView();
        adapter = new FilterMenuAdapter(context);
        adapter.setItems(items);
        listView = (ListView) view.findViewById(R.id.filter_menu_listview);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup closes before the callback runs, so the callback sees it already gone.
                dismiss();
                // This placeholder is used only when parent is null; otherwise the adapter's item
                // replaces it.
                ServiceLabel item = new ServiceLabel();
                if (parent != null) {
                    item = (ServiceLabel) parent.getItemAtPosition(position);
                }
                if (listener != null && item != null) {
                    // 1 is passed as the third argument for every label.
                    listener.onItemClick2(view, item, 1);
                }
            }
        });

        // Returning false leaves the touch unconsumed, so the view's own touch handling still runs
        // after dismiss starts.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                dismiss();
                return false;
            }
        });

        return view;
    }

    public static FilterMenuPopup newInstance(Context context, View anchorView, ClickCallback listener, ArrayList<ServiceLabel> items) {
        // Inflated with a null parent, because the popup has no view hierarchy yet;
        // buildContentView later finds the list inside this view.
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_filter_menu, null);
        FilterMenuPopup popupWindow = new FilterMenuPopup(contentView);
        popupWindow.context = context;
        popupWindow.anchorView = anchorView;

        popupWindow.items = items;
        popupWindow.listener = listener;
        ApplicationController mApp = (ApplicationController) context.getApplicationContext();
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable together with outside-touchable means touches outside the window reach it and
        // close it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // Stored but not applied here; showPopup sets it when the window opens.
        popupWindow.background = ContextCompat.getDrawable(context, R.color.transparent);
        return popupWindow;
    }

    /**
     * Both arguments are screen y values: the window's top is placed at topLocation and its height
     * is the difference, so 200 and 1400 give a 1200-pixel-tall popup that starts 200 pixels down.
     */
    public void showPopup(int topLocation, int bottomLocation){
        contentView = buildContentView();
        setContentView(contentView);
        setAnimationStyle(R.style.AnimationOverFlow);
        AppLogger.warn("showPopup", "topLocation: " + topLocation);
        // The 10 ms post on the anchor delays showing; height and background are applied in that
        // same step, just before showAtLocation.
        anchorView.postDelayed(new Runnable() {
            public void run() {
                setHeight(bottomLocation - topLocation);
                setBackgroundDrawable(background);
                // RIGHT|TOP gravity with an x offset of 0 pins the popup to the right edge of the
                // screen.
                showAtLocation(anchorView, Gravity.RIGHT | Gravity.TOP, 0, topLocation);
            }
        }, 10);
    }

    /**
     * Takes effect on the next tap, because the row listener reads the field when a row is
     * clicked.
     */
    public void setListener(ClickCallback listener) {
        this.listener = listener;
    }

    /**
     * Takes effect only on the next showPopup, which builds a new adapter from this field.
     */
    public void setItems(ArrayList<ServiceLabel> items) {
        this.items = items;
    }

    @Override
    public void dismiss() {
        // Clearing the field means a later showPopup on this instance passes null to
        // setBackgroundDrawable.
        background = null;
        super.dismiss();
    }

    /**
     * List adapter over ServiceLabel whose item id is simply the position; the default empty list
     * is replaced by setItems.
     */
    private class FilterMenuAdapter extends BaseAdapter {
        private ArrayList<ServiceLabel> items = new ArrayList<ServiceLabel>();
        private Context context;
        private LayoutInflater inflater;

        public FilterMenuAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        public void setItems(ArrayList<ServiceLabel> items) {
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

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ServiceLabel item = (ServiceLabel) getItem(position);
            FilterMenuItemHolder holder = null;
            // A new row gets a holder whose createView inflates the row and stores the holder as
            // its tag; a recycled row hands back that tag, so both paths end at bind.
            if (convertView == null) {
                holder = new FilterMenuItemHolder(context);
                holder.createView(parent, convertView, position, inflater);
            } else {
                holder = (FilterMenuItemHolder) convertView.getTag();
            }
            holder.bind(item);
            return holder.getView();
        }
    }

    /**
     * Row holder that inflates holder_context_menu and shows only the label alias, always hiding
     * the icon view.
     */
    public class FilterMenuItemHolder extends BaseHolder {
        private FilterMenuItemHolder holder;
        private ImageView iconView;
        private TextView textView;

        public FilterMenuItemHolder(Context context) {
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void createView(ViewGroup parent, View convertView, int position, LayoutInflater inflater) {
            // holder refers to this same object; storing it as the row tag lets getView recover it
            // from a recycled convertView.
            holder = this;
            // Reassigning the parameter has a local effect only; the new row reaches the adapter
            // through setView and getView.
            convertView = inflater.inflate(R.layout.holder_context_menu, parent, false);
            textView = (TextView) convertView.findViewById(R.id.item_context_menu_text);
            iconView = (ImageView) convertView.findViewById(R.id.item_context_menu_icon);
            convertView.setTag(holder);
            setView(convertView);
        }

        private void bindItem(ServiceLabel item) {
            textView.setText(item.getAlias());
            iconView.setVisibility(View.GONE);
        }

        @Override
        public void bind(Object item) {
            ServiceLabel itemBase = (ServiceLabel) item;
            bindItem(itemBase);
        }
    }
}
