/*
 * Renders one row of a nearby-strangers list from a StrangerMusicRoom and forwards taps to a
 * ThreadActionListener. createView must run first: it inflates holder_stranger_arround and caches
 * the child views that bind later fills. bind casts the item and writes the song or info text,
 * name, age, distance, gender icon and avatar. It then installs click handlers that read the room
 * field when tapped.
 */
package com.jalrolix.mocha.holder;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.database.model.StrangerMusicRoom;
import com.jalrolix.mocha.listener.ThreadActionListener;
import com.jalrolix.mocha.manager.AvatarLoader;
import com.jalrolix.mocha.ui.CircleImageView;

public class StrangerAroundHolder extends BaseHolder {

    private static final String TAG = "i";
    private Context context;
    private ApplicationController application;
    private ThreadActionListener listener;
    private Resources resources;
    /**
     * Room from the most recent bind; both click handlers read this field at tap time, so they
     * report the room currently shown rather than the one present when the handler was created.
     */
    private StrangerMusicRoom stranger;

    private View parentView;
    private CircleImageView avatarImage;
    private TextView nameText;
    private TextView infoText;
    private TextView avatarText;
    private TextView ageText;
    private TextView distanceText;
    private ImageView genderIcon;
    private ImageView locationIcon;
    private ImageView hearIcon;
    private TextView listenButton;
    
    public StrangerAroundHolder(Context context, ThreadActionListener listener) {
        this.context = context;
        this.resources = this.context.getResources();
        this.application = (ApplicationController) context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    public void createView(ViewGroup parent, View convertView, int position, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.holder_stranger_arround, null);
        parentView = view.findViewById(R.id.holder_parent);
        avatarImage = (CircleImageView) view.findViewById(R.id.holder_avatar);
        nameText = (TextView) view.findViewById(R.id.holder_name);
        infoText = (TextView) view.findViewById(R.id.holder_info);
        avatarText = (TextView) view.findViewById(R.id.holder_avatar_text);
        ageText = (TextView) view.findViewById(R.id.holder_old);
        distanceText = (TextView) view.findViewById(R.id.holder_distance);
        genderIcon = (ImageView) view.findViewById(R.id.holder_ic_gender);
        locationIcon = (ImageView) view.findViewById(R.id.holder_ic_location);
        hearIcon = (ImageView) view.findViewById(R.id.holder_ic_hear);
        listenButton = (TextView) view.findViewById(R.id.holder_button_listen);
        view.setTag(this);
        setView(view);
    }

    /**
     * Runs on every bind and replaces any earlier handlers: the listen button goes to
     * onListenClick, a tap on the parent view goes to onPosterClick.
     */
    private void bindListeners() {
        listenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onListenClick(stranger);
            }
        });
        parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPosterClick(stranger);
            }
        });
    }

    @Override
    public void bind(Object item) {
        // Any item that is not a StrangerMusicRoom throws ClassCastException here; the field must
        // be set before bindData and bindListeners, which both read it.
        stranger = (StrangerMusicRoom) item;
        bindData();
        bindListeners();
    }

    private void bindData() {
        AvatarLoader avatarLoader = application.getAvatarManager();
        MediaModel mediaModel = stranger.getSongInfo();
        // Each branch sets both the hear icon visibility and the compound drawables, so nothing
        // from an earlier bind survives: a song shows its song-and-singer string with no
        // drawables, otherwise the info text is framed by left and right quote drawables.
        if (mediaModel != null) {
            hearIcon.setVisibility(View.VISIBLE);
            infoText.setText(mediaModel.getSongAndSinger());
            infoText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            hearIcon.setVisibility(View.GONE);
            infoText.setText(stranger.getInfo());
            infoText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_quote_left, 0, R.drawable.ic_quote_right, 0);
        }
        nameText.setText(stranger.getPosterName());
        // TextUtils.isEmpty treats null the same as "", so a missing age shows as empty text.
        if (TextUtils.isEmpty(stranger.getAge()))
            ageText.setText("");
        else ageText.setText(stranger.getAge());
        distanceText.setText(stranger.getStrDistance());
        // Only gender value 1 picks the male icon; every other value, including 0, shows the
        // female icon.
        if (stranger.getPosterGender() == 1)
            genderIcon.setImageResource(R.drawable.ic_around_gender_male);
        else genderIcon.setImageResource(R.drawable.ic_around_gender_female);
        // getDimension returns pixels as a float and the cast truncates, e.g. 48.75 becomes 48.
        int mAvatarDimens = (int) resources.getDimension(R.dimen.avatar_small_size);
        avatarLoader.displayAvatar(avatarImage, null,
                null, stranger.getPosterJid(), stranger.getPosterName()
                , stranger.getPosterLastAvatar(), mAvatarDimens);
    }
}
