/*
 * Row that shows whom a chat message event concerns and when it happened. createView caches the
 * name and time views. bind casts to ChatMessage, resolves a display name through the message
 * manager and writes a status label followed by the formatted time. The mode given to the
 * constructor only changes how the sender is turned into a name, and bind must come after
 * createView.
 */
package com.jalrolix.mocha.holder;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.helper.TimeHelper;

public class EventMessageHolder extends BaseHolder {
    private static final String TAG = EventMessageHolder.class.getSimpleName();

    private TextView nameView;
    private TextView timeView;

    private EventMessageHolder self;
    private Context mContext;
    private Resources resources;
    private int mode;
    private ApplicationController appController;

    /**
     * The context's application context must be an ApplicationController, or the cast throws
     * ClassCastException.
     */
    public EventMessageHolder(Context context, int mode) {
        this.mContext = context;
        this.appController = (ApplicationController)context.getApplicationContext();
        this.resources = context.getResources();
        this.mode = mode;
        self = this;
    }

    /**
     * Mode 1 and every mode other than 4 pass the sender unchanged. Mode 4 keeps the part before
     * the first '@', so sender "abc@host" gives "abc", and a null or empty sender gives an empty
     * string.
     */
    private void bindMessage(ChatMessage item) {
        String contactName = "";
        if(mode == 1){
            contactName = appController.getMessageManager().getStrangerDisplayName(item.getSender());
        }else if(mode == 4){
            // sender is a JID, keep the part before '@'
            String from = !TextUtils.isEmpty(item.getSender()) ? item.getSender().split("@")[0] : "";
            contactName = appController.getMessageManager().getStrangerDisplayName(from);

        }else{
            contactName =  appController.getMessageManager().getStrangerDisplayName(item.getSender());
        }
        nameView.setText(contactName);
        // Status 3 takes the delivered string and every other status the seen string. The label
        // and the time are joined by one space.
        if (item.getStatus() == 3) {
            timeView.setText(resources.getString(R.string.delivered) + " " + TimeHelper.formatTime(item.getTime()));
        } else {
            timeView.setText(resources.getString(R.string.seen) + " " + TimeHelper.formatTime(item.getTime()));
        }
    }

    @Override
    public void createView(ViewGroup parent, View convertView, int position, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.holder_event_message, parent, false);
        this.self.nameView = (TextView) view.findViewById(R.id.event_message_name);
        this.self.timeView = (TextView) view.findViewById(R.id.event_message_time);

        view.setTag(self);
        setView(view);
    }

    @Override
    public void bind(Object item) {
        bindMessage((ChatMessage) item);
    }
}
