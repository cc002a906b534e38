/*
 * Fills one conversation row from a ChatThread. createView inflates holder_thread_layout and
 * caches its views, and bind hands the thread to bindThread. bindThread first resets the optional
 * views to defaults, then fills the row in one of three branches: group threads, silent threads
 * carrying stranger info, and everything else. The display name comes from the message manager,
 * and group member names come from the contact manager.
 */
package com.jalrolix.mocha.holder;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.StrangerInfo;
import com.jalrolix.mocha.ui.CircleImageView;
import com.jalrolix.mocha.ui.EllipsisTextView;

public class ThreadHolder extends BaseHolder {

    private Context context;
    private ApplicationController application;
    /**
     * Same object as this; stored as the view tag.
     */
    private ThreadHolder self = this;

    private CircleImageView avatarImage;
    private ImageView songIcon;
    private ImageView strangerIcon;
    private LinearLayout lastStatusParent;
    private TextView nameText;
    private TextView avatarText;
    private LinearLayout timeLayout;
    private EllipsisTextView lastContentText;

    public ThreadHolder(Context context) {
        this.context = context;
        application = (ApplicationController) context.getApplicationContext();
    }



    @Override
    public void createView(ViewGroup parent, View convertView, int position, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.holder_thread_layout, parent,false);
        avatarImage = (CircleImageView) view.findViewById(R.id.thread_avatar);
        strangerIcon = (ImageView) view.findViewById(R.id.avatar_stranger_img);
        avatarText = (TextView) view.findViewById(R.id.contact_avatar_text);
        nameText = (TextView) view.findViewById(R.id.thread_name);
        timeLayout = (LinearLayout) view.findViewById(R.id.layout_time);
        songIcon = (ImageView) view.findViewById(R.id.thread_song_ic);
        lastContentText = (EllipsisTextView) view.findViewById(R.id.thread_last_content);
        lastStatusParent = (LinearLayout) view.findViewById(R.id.thread_last_status_parent);

        view.setTag(self);
        setView(view);
    }

    @Override
    public void bind(Object item) {
        bindThread((ChatThread) item);
    }

    private void bindThread(ChatThread mThreadMessage) {
        Resources res = context.getResources();
        // Resetting colour and visibility up front makes each bind start from the same state,
        // whichever branch ran for this row before.
        lastContentText.setTextColor(ContextCompat.getColor(context, R.color.mocha_message_read));
        lastContentText.setVisibility(View.VISIBLE);
        timeLayout.setVisibility(View.GONE);
        lastStatusParent.setVisibility(View.GONE);
        strangerIcon.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the space the song icon occupies in the layout.
        songIcon.setVisibility(View.INVISIBLE);
        String nameThread = application.getMessageManager().getThreadDisplayName(mThreadMessage);
        // A null or empty display name clears the text instead of leaving an earlier name.
        if (!TextUtils.isEmpty(nameThread)) {
            nameText.setText(nameThread);
        } else {
            nameText.setText("");
        }

        int mAvatarDimens = (int) res.getDimension(R.dimen.avatar_small_size);
        // Thread type 1 takes the group branch: group avatar, no initials text, and the contact
        // manager's joined member names as the content line, or the group_friend_empty string when
        // that join is null or empty.
        if (mThreadMessage.getThreadType() == 1) {

            avatarText.setVisibility(View.GONE);

            application.getAvatarManager().loadGroupAvatar(avatarImage, mThreadMessage);

            strangerIcon.setVisibility(View.GONE);

            String groupInitNames = application.getContactManager().
                    joinDisplayNames(mThreadMessage.getMembers());
            if (!TextUtils.isEmpty(groupInitNames)) {
                lastContentText.setText(groupInitNames);
            } else {
                lastContentText.setText(res.getString(R.string.group_friend_empty));
            }
        } else if ((mThreadMessage.isSilent() && mThreadMessage.getStrangerInfo() != null)) {
            // Reached only for a silent thread that has stranger info: other_app_stranger gets one
            // badge and every other stranger type the music badge. The content line is hidden, and
            // the avatar is drawn from the stranger info with its title as the name.
            StrangerInfo unknownNumberInfo = mThreadMessage.getStrangerInfo();
            strangerIcon.setVisibility(View.VISIBLE);
            if (unknownNumberInfo.getStrangerType() == StrangerInfo.StrangerType.other_app_stranger) {
                strangerIcon.setImageResource(R.drawable.ic_stranger_keeng);
            } else {
                strangerIcon.setImageResource(R.drawable.ic_stranger_music);
            }
            avatarText.setVisibility(View.GONE);
            lastContentText.setVisibility(View.GONE);
            application.getAvatarManager().displayAvatar(avatarImage, avatarText, mThreadMessage.getStrangerInfo(),
                    mThreadMessage.getStrangerInfo().getTitle(), null, null, mAvatarDimens);
        }
        else {
            // Every remaining thread ends with the initials text, stranger badge and content line
            // hidden.
            avatarText.setVisibility(View.GONE);
            strangerIcon.setVisibility(View.GONE);
            lastContentText.setVisibility(View.GONE);
        }
    }
}
