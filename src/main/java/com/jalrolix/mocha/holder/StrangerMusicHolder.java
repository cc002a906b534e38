/*
 * Draws a music-room card with the poster on one side and an acceptor slot on the other, sized
 * from the screen width, and routes taps to a ThreadActionListener. createView inflates
 * holder_stranger_music and caches its views. bind then runs bindData, applyLayoutSizes and
 * bindClickListeners in that order, all reading the room held in the stranger field. The room's
 * getCreatedDate value selects the acceptor slot: 5 and 15 show a balloon, 10 shows the acceptor's
 * name and avatar, and any other value shows a star-wait image with a localized message.
 */
package com.jalrolix.mocha.holder;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.database.model.StrangerMusicRoom;
import com.jalrolix.mocha.helper.ScreenUtil;
import com.jalrolix.mocha.helper.image.BitmapCache;
import com.jalrolix.mocha.listener.ThreadActionListener;
import com.jalrolix.mocha.manager.AvatarLoader;
import com.jalrolix.mocha.ui.CircleImageView;

public class StrangerMusicHolder extends BaseHolder{

    private static final String TAG = "j";
    private Context context;
    private ApplicationController application;
    private ThreadActionListener listener;
    private Resources resources;
    /**
     * Always the same object as this; it is stored as the view tag.
     */
    private StrangerMusicHolder self;

    private StrangerMusicRoom stranger;
    private FrameLayout frameLayout;

    private RelativeLayout posterLayout;
    private RelativeLayout acceptorLayout;
    private ImageView headphoneImage;
    private TextView posterNameText;
    private CircleImageView posterAvatar;
    private TextView acceptorNameText;
    private CircleImageView acceptorAvatar;
    private TextView songSingerText;
    private ImageView starIcon;

    /**
     * Pixel sizes recomputed from the screen width on every bind by applyLayoutSizes.
     */
    private int screenWidth;
    private int margin;
    private int starSize;
    private int headphoneSize;

    

    public StrangerMusicHolder(Context context, ThreadActionListener listener) {
        this.context = context;
        this.resources = this.context.getResources();
        this.application = (ApplicationController) context.getApplicationContext();
        this.listener = listener;
        self = this;
    }

    @Override
    public void createView(ViewGroup parent, View convertView, int position, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.holder_stranger_music,null);
        frameLayout = (FrameLayout) view.findViewById(R.id.stranger_music_frame_layout);
        headphoneImage = (ImageView) view.findViewById(R.id.stranger_music_headphone_img);
        posterLayout = (RelativeLayout) view.findViewById(R.id.stranger_music_poster_layout);
        acceptorLayout = (RelativeLayout) view.findViewById(R.id.stranger_music_acceptor_layout);
        posterNameText = (TextView) view.findViewById(R.id.stranger_music_poster_name);
        posterAvatar = (CircleImageView) view.findViewById(R.id.stranger_music_poster_avatar_img);
        acceptorNameText = (TextView) view.findViewById(R.id.stranger_music_acceptor_name);
        acceptorAvatar = (CircleImageView) view.findViewById(R.id.stranger_music_acceptor_avatar_img);
        songSingerText = (TextView) view.findViewById(R.id.stranger_music_song_singer_name);
        starIcon = (ImageView) view.findViewById(R.id.stranger_music_star_icon);

        view.setTag(self);
        setView(view);
    }

    @Override
    public void bind(Object item) {
        // Any other item type throws ClassCastException; the field must be set before the three
        // steps below, which all read it.
        stranger = (StrangerMusicRoom) item;
        bindData();
        applyLayoutSizes();
        bindClickListeners();
    }

    /**
     * All sizes derive from the screen width, with integer division truncating each step. With a
     * width of 400: margin is 400/8 = 50, and headphoneSize is 400 + (50*2*8)/10 = 480 because *
     * and / bind tighter than +. That gives a 480 by 300 headphone (480*5/8). The frame is 800
     * wide and 425 tall (400 + 50/2). The poster and acceptor boxes are 400 by 400, inset 50 from
     * the left and the right. The star is 80 square with a top margin of 75 (50*3/2).
     */
    private void applyLayoutSizes() {
        screenWidth = ScreenUtil.getScreenWidth(resources);
        margin = screenWidth / 8;
        headphoneSize = screenWidth + margin * 2 * 8 / 10;
        starSize = screenWidth / 5;

        // Each cast expects the parent type fixed by the layout file: the frame in a
        // RelativeLayout; the headphone, boxes and star in a FrameLayout; the name labels in
        // RelativeLayouts. A different parent makes the cast throw ClassCastException.
        RelativeLayout.LayoutParams frameParams = (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();
        frameParams.height = screenWidth + margin/2;
        frameParams.width = screenWidth * 2;

        FrameLayout.LayoutParams headphoneParams = (FrameLayout.LayoutParams) headphoneImage.getLayoutParams();
        headphoneParams.width = headphoneSize;
        headphoneParams.height = headphoneSize * 5 / 8;

        FrameLayout.LayoutParams posterLayoutParams = (FrameLayout.LayoutParams) posterLayout.getLayoutParams();
        posterLayoutParams.height = screenWidth;
        posterLayoutParams.width = screenWidth;
        posterLayoutParams.leftMargin = margin;

        FrameLayout.LayoutParams acceptorLayoutParams = (FrameLayout.LayoutParams) acceptorLayout.getLayoutParams();
        acceptorLayoutParams.height = screenWidth;
        acceptorLayoutParams.width = screenWidth;
        acceptorLayoutParams.rightMargin = margin;

        RelativeLayout.LayoutParams posterNameParam =(RelativeLayout.LayoutParams) posterNameText.getLayoutParams();
        posterNameParam.width = screenWidth;
        posterNameParam.leftMargin = margin;
        posterNameParam.rightMargin = margin;
        posterNameParam.bottomMargin = margin;

        RelativeLayout.LayoutParams acceptorNameParam =(RelativeLayout.LayoutParams) acceptorNameText.getLayoutParams();
        acceptorNameParam.width = screenWidth;
        acceptorNameParam.leftMargin = margin;
        acceptorNameParam.rightMargin = margin;
        acceptorNameParam.bottomMargin = margin;

        FrameLayout.LayoutParams starParams = (FrameLayout.LayoutParams) starIcon.getLayoutParams();
        starParams.height = starSize;
        starParams.width = starSize;
        starParams.topMargin = margin * 3 / 2;
        starParams.leftMargin = margin;
    }

    /**
     * Handlers are replaced on each bind and read the stranger field when tapped; the poster box
     * always goes to onPosterClick, while the acceptor box chooses its callback from
     * getCreatedDate at tap time.
     */
    private void bindClickListeners() {
        posterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPosterClick(stranger);
            }
        });
        acceptorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values 10 and 20 go to onAcceptedRoomClick and 5 goes to onPendingRoomClick;
                // every other value, including 15, goes to onAcceptorClick.
                if (stranger.getCreatedDate() == 10 ||
                        stranger.getCreatedDate() == 20) {
                    listener.onAcceptedRoomClick(stranger);
                } else if (stranger.getCreatedDate() == 5) {
                    listener.onPendingRoomClick(stranger);
                } else {
                    listener.onAcceptorClick(stranger);
                }
            }
        });
    }

    private void bindData() {
        AvatarLoader avatarLoader = application.getAvatarManager();
        ImageLoader imageLoader = application.getImageLoader();
        MediaModel song = stranger.getSongInfo();
        // Starts empty so a room without song info shows blank text.
        String dataText = "";
        if (song != null) dataText = song.getSongAndSinger();
        int mAvatarDimens = (int) resources.getDimension(R.dimen.avatar_small_size);
        posterNameText.setVisibility(View.VISIBLE);
        songSingerText.setVisibility(View.VISIBLE);
        songSingerText.setText(dataText);
        posterNameText.setText(stranger.getPosterName());
        int balloonImgId;
        // Matching the account's jid number against the poster's jid sets the headphone colour and
        // the balloon that the 5/15 branch shows: purple with cancel when the account is the
        // poster, green with wait otherwise.
        String myNumber = application.getAccountManager().getJidNumber();
        if (myNumber.equals(stranger.getPosterJid()) == true) {
            headphoneImage.setImageResource(R.drawable.ic_headphone_stranger_purple);
            balloonImgId = R.drawable.ic_stranger_music_cancel;
        } else {
            headphoneImage.setImageResource(R.drawable.ic_headphone_stranger_green);
            balloonImgId = R.drawable.ic_stranger_music_wait;
        }

        // Star posters load from their last avatar and the size alone; other posters use the
        // overload that also takes jid and name.
        if (stranger.isStar() == true) {
            starIcon.setVisibility(View.VISIBLE);
            avatarLoader.displayAvatar(posterAvatar, stranger.getPosterLastAvatar(),mAvatarDimens);
        } else {
            starIcon.setVisibility(View.GONE);
            avatarLoader.displayAvatar(posterAvatar, null,
                    null, stranger.getPosterJid(), stranger.getPosterName()
                    , stranger.getPosterLastAvatar(), mAvatarDimens);
        }
        // the acceptor side depends on the room state
        if (stranger.getCreatedDate()== 5 ||stranger.getCreatedDate() == 15) {
            // Both alphas go back to fully opaque, undoing the 0.8 the value-10 branch sets when
            // this holder is bound again.
            headphoneImage.setVisibility(View.VISIBLE);
            acceptorNameText.setVisibility(View.GONE);
            BitmapCache.setViewAlpha(posterAvatar, 1.0f);
            BitmapCache.setViewAlpha(acceptorAvatar, 1.0f);

            avatarLoader.loadAvatarResource(acceptorAvatar, balloonImgId);

            songSingerText.setSelected(true);
        } else if (stranger.getCreatedDate() == 10) {
            // INVISIBLE hides the headphone but keeps its space in the frame.
            headphoneImage.setVisibility(View.INVISIBLE);
            acceptorNameText.setVisibility(View.VISIBLE);
            acceptorNameText.setText(stranger.getAcceptorName());

            avatarLoader.displayAvatar(acceptorAvatar, null,
                    null, stranger.getAcceptorJid(), stranger.getAcceptorName()
                    , stranger.getAcceptorLastAvatar(), mAvatarDimens);

            BitmapCache.setViewAlpha(acceptorAvatar, 0.8f);
            BitmapCache.setViewAlpha(acceptorAvatar, 0.8f);

            songSingerText.setSelected(true);
        } else {
            headphoneImage.setVisibility(View.VISIBLE);
            acceptorNameText.setVisibility(View.GONE);
            BitmapCache.setViewAlpha(posterAvatar, 1.0f);
            BitmapCache.setViewAlpha(acceptorAvatar, 1.0f);
            // cancelDisplayTask stops any image-loader task still pending for this view, so a late
            // result cannot replace the star-wait drawable set next.
            imageLoader.cancelDisplayTask(acceptorAvatar);
            avatarLoader.loadAvatarResource(acceptorAvatar, R.drawable.ic_stranger_music_star_wait);
            // In this branch the song text set earlier is replaced by the room's message for the
            // account's language code.
            String messageText = stranger.getLocalizedMessage(application.getAccountManager().getLanguageCode());
            songSingerText.setText(messageText);
            // setSelected(true) is what lets a TextView with marquee ellipsizing scroll; every
            // branch sets it.
            songSingerText.setSelected(true);
        }
    }
}
