/*
 * Shows MediaTrack entries in an expandable list, where the base ExpandableListItemAdapter pairs a
 * title row with a content row for each item. The title row shows icon, name and a download button
 * whose text, background and text colour follow whether the track is installed. Tapping that
 * button's layout passes the track to the GameSelectionListener. The content row shows the
 * description and shows or hides the gift views by gift count. Rows are recycled through holders
 * kept as view tags, and the row position reaches the shared click listener through the button
 * layout's tag.
 */
package com.jalrolix.mocha.adapter;

import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.MediaTrack;
import com.jalrolix.mocha.ui.CircleImageView;

import java.util.List;

public class GameListAdapter extends com.nhaarman.listviewanimations.itemmanipulation.expandablelistitem.ExpandableListItemAdapter<MediaTrack> {

    private final ApplicationController application;
    private LayoutInflater inflater;
    private GameSelectionListener listener;
    /**
     * MODE_SHORT_DESC picks the app title layout and fills the short description, while MODE_GAME
     * picks the game title layout.
     */
    public static int MODE_SHORT_DESC = 1;
    public static int MODE_GAME = 0;
    /**
     * Layout mode for title rows; the constructor sets MODE_GAME.
     */
    private int mode;

    public GameListAdapter(ApplicationController application,
                           GameSelectionListener listener, List<MediaTrack> items,
                           int type, int switchType, int remove) {

        // The type, switchType and remove ids go unchanged to the base adapter, with the
        // application serving as its Context.
        super(application, type, switchType, remove);
        this.application = application;
        this.listener = listener;
        this.inflater = LayoutInflater.from(this.application);
        this.mode = MODE_GAME;

        // Items are added through the base adapter, so the list lives in the base class and
        // getItem reads from it.
        addAll(items);
    }

    // title row of an expandable item
    @Override
    public View getTitleView(int position, View convertView, ViewGroup parent) {
        TitleViewHolder holder;
        if (convertView == null) {
            // The layout is chosen by mode only at inflation, so a recycled view keeps the layout
            // it was first built with.
            convertView = inflater.inflate(mode == MODE_GAME ? R.layout.holder_row_game_title : R.layout.holder_row_app_title, null);
            holder = new TitleViewHolder();
            holder.thumb = (CircleImageView) convertView.findViewById(R.id.img_game_thumb);
            holder.name = (TextView) convertView.findViewById(R.id.text_game_name);
            holder.shortDesc = (TextView) convertView.findViewById(R.id.text_des_short);
            holder.download = (TextView) convertView.findViewById(R.id.text_downnplay);
            holder.downloadLayout = (RelativeLayout) convertView.findViewById(R.id.rl_downnplay);
            convertView.setTag(holder);
        } else {
            holder = (TitleViewHolder) convertView.getTag();
        }

        final MediaTrack item = getItem(position);
        holder.name.setText(item.getName());
        // In game mode the short description view is left untouched.
        if (mode == MODE_SHORT_DESC) {
            holder.shortDesc.setText(item.getShortDescription());
        }
        // Example: an installed track gets play_now text, the bordered purple background and black
        // text, and any other track gets free_download_game, the filled purple background and
        // white text. All three are set on every bind so a recycled row never keeps the other
        // state.
        holder.download.setText(application.getString(item.isInstalled() ? R.string.play_now : R.string.free_download_game));
        holder.download.setBackgroundResource(item.isInstalled() ? R.drawable.selector_rec_w_border_purple : R.drawable.selector_rec_purple);
        holder.download.setTextColor(ContextCompat.getColor(application, item.isInstalled() ? R.color.black : R.color.white));
        // The position is stored on the layout's tag so the single shared clickListener knows
        // which item was tapped. It is reset on each bind because a recycled row moves to a new
        // position.
        holder.downloadLayout.setTag(position);
        holder.downloadLayout.setOnClickListener(clickListener);
        application.getAvatarManager().loadAvatar(holder.thumb, item.getIconUrl());
        return convertView;
    }

    // content row of an expandable item
    @Override
    public View getContentView(int position, View convertView, ViewGroup parent) {
        Log.d("getContentView","getContentView " + position);
        ContentViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.holder_row_game_content, null);
            holder = new ContentViewHolder();
            holder.description = (TextView) convertView.findViewById(R.id.text_game_description);
            holder.gift = (TextView) convertView.findViewById(R.id.text_game_gift);
            holder.giftIcon = convertView.findViewById(R.id.image_gift);
            holder.giftText = convertView.findViewById(R.id.gift_text);
            convertView.setTag(holder);
        } else {
            holder = (ContentViewHolder) convertView.getTag();
        }

        final MediaTrack item = getItem(position);

        // Gift icon and text are hidden only for a count of exactly zero and shown for any other
        // value.
        holder.giftText.setVisibility(item.getGiftCount() == 0 ? View.GONE : View.VISIBLE);
        holder.giftIcon.setVisibility(item.getGiftCount() == 0 ? View.GONE : View.VISIBLE);

        // INVISIBLE keeps the description's space in the layout when there is no text, unlike
        // GONE.
        if (item.getDescription() != null && !TextUtils.isEmpty(item.getDescription())) {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(item.getDescription());
        } else {
            holder.description.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    private class TitleViewHolder {
        public CircleImageView thumb;
        public TextView name;
        public TextView shortDesc;
        public TextView download;
        public RelativeLayout downloadLayout;
    }

    private class ContentViewHolder {
        public TextView description;
        public TextView gift;
        public View giftIcon;
        public View giftText;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag must be the Integer set in getTitleView; a view without it would fail when
            // the Integer is unboxed for getItem.
            Integer position = (Integer)v.getTag();
            listener.onItemSelected(getItem(position));
        }
    };

    /**
     * Receives the track whose download or play button was tapped.
     */
    public interface GameSelectionListener {
        void onItemSelected(MediaTrack song);
    }
}
