/*
 * Shows a titled list of menu items in a full-screen dialog and reports the tapped item to a
 * callback. newInstance fills the context, a ListItemAdapter holding the items, the title and the
 * callback. onCreateView then inflates the layout and shows the title through EllipsisTextView, or
 * hides it when null. It also wires the list so a tap forwards the item's data and order and
 * closes the dialog.
 */
package com.jalrolix.mocha.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalrolix.mocha.adapter.ListItemAdapter;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.MenuItem;
import com.jalrolix.mocha.listener.ClickHandler;

import java.util.ArrayList;

public class ContextMenuDialogFragment extends DialogFragment {

    private ListItemAdapter adapter;
    private String title;
    private ClickHandler.ClickCallback itemListener;
    private Context context;

    /**
     * Defaults used only when the fragment is built without newInstance: no adapter, no callback
     * and a placeholder title.
     */
    public ContextMenuDialogFragment() {
        adapter = null;
        this.title = "test";
        itemListener = null;
    }

    private View inflateView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.popup_context_menu, null);
        EllipsisTextView textTitle = (EllipsisTextView) rootView.findViewById(R.id.context_menu_title);
        if (title != null) {
            textTitle.setVisibility(View.VISIBLE);
            textTitle.setEmoticon(context, title, title.hashCode(), title);
        } else
            textTitle.setVisibility(View.GONE);
        //context menu select
        ListView listView = (ListView) rootView.findViewById(R.id.context_menu_listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every row is cast to MenuItem, so the adapter must hold only MenuItem objects;
                // the dialog closes after a tap whether or not a callback is set.
                MenuItem item = (MenuItem) parent.getItemAtPosition(position);
                if (itemListener != null)
                    itemListener.onItemClick2(view, item.getData(), item.getOrder());
                dismiss();
            }
        });
        return rootView;
    }


    /**
     * The context is kept for rendering the title, and the items go into a fresh adapter before
     * the fragment is shown.
     */
    public static ContextMenuDialogFragment newInstance(Context context, String title, ArrayList<MenuItem> items,
                                                        ClickHandler.ClickCallback itemListener) {
        ContextMenuDialogFragment ref = new ContextMenuDialogFragment();
        ref.context = context;
        ref.adapter = new ListItemAdapter(context);
        ref.title = title;
        ref.itemListener = itemListener;
        ref.adapter.setItems(items);
        ref.setCancelable(true);
        return ref;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogFullscreen);
        // Rebuilt by the system (rotation, process restore): the context, adapter and listener that
        // newInstance filled are gone, so the empty dialog closes; the screen opens a new one when asked.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Requested before the content view exists, as window features must be.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflateView(inflater, container);
        // Lets a tap outside the list cancel the dialog, in addition to the back key enabled by
        // setCancelable.
        if (getDialog() != null)
            getDialog().setCanceledOnTouchOutside(true);
        return rootView;
    }
}
