/*
 * Expandable list adapter for campaign apps. The ExpandableListItemAdapter base asks for a title
 * view and a content view for each item. Title rows show the icon, name, short description and an
 * open-or-download button, and a click on the button goes to OnGameClickListener. Content rows
 * show the app's detail text with the gift views hidden. Both row kinds use private holders that
 * inflate their layout once, store themselves as the view tag, and are bound again on each call.
 */
package com.jalrolix.mocha.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.CampaignApp;
import com.jalrolix.mocha.holder.BaseHolder;
import com.jalrolix.mocha.ui.CircleImageView;

import java.util.ArrayList;

public class GameAdapter extends com.nhaarman.listviewanimations.itemmanipulation.expandablelistitem.ExpandableListItemAdapter<CampaignApp>
{

	/**
	 * Callback for the button area on a title row; it receives the app bound to that row.
	 */
	public interface OnGameClickListener {
		void onGameClick(CampaignApp game);
	}

	private ApplicationController appController;

	private OnGameClickListener listener;

	/**
	 * Holder for a title row; it keeps the bound app and the listener so a click reports the
	 * current item.
	 */
	private class AppTitleHolder extends BaseHolder
	{
		private CampaignApp game;

		private CircleImageView thumbView;
		private TextView nameView;
		private TextView shortDescView;
		private TextView downloadView;
		private RelativeLayout downloadLayout;
		private Resources res;
		private OnGameClickListener listener;

		public AppTitleHolder(Context context, OnGameClickListener listener){
			this.context = context;
			res = context.getResources();
			this.listener = listener;
		}
		@Override
		public void createView(ViewGroup parent, View convertView, int position, LayoutInflater inflater) {
			View convert = inflater.inflate(R.layout.holder_row_app_title,parent, false);
			thumbView = (CircleImageView) convert.findViewById(R.id.img_game_thumb);
			nameView = (TextView) convert.findViewById(R.id.text_game_name);
			shortDescView = (TextView) convert.findViewById(R.id.text_des_short);
			downloadLayout = (RelativeLayout) convert.findViewById(R.id.rl_downnplay);
			downloadView = (TextView) convert.findViewById(R.id.text_downnplay);
			// Storing the holder as the tag lets getTitleView get it back when the row is reused.
			convert.setTag(this);
			setView(convert);
		}

		@Override
		public void bind(Object item) {
			game = (CampaignApp) item;
			nameView.setText(game.getName());
			shortDescView.setText(game.getDescription());
			// Installed apps get the open label in black on a bordered background; other apps get
			// the download label in white on a filled background.
			if(game.isInstalled()) {
				downloadView.setText(res.getString(R.string.open));
				downloadView.setBackgroundResource(R.drawable.selector_rec_w_border_purple);
				// Colours are resolved through the outer adapter's ApplicationController, not
				// through the holder's own context field.
				downloadView.setTextColor(ContextCompat.getColor(appController,R.color.black));
			} else {
				downloadView.setText(res.getString(R.string.text_download));
				downloadView.setBackgroundResource(R.drawable.selector_rec_purple);
				downloadView.setTextColor(ContextCompat.getColor(appController,R.color.white));
			}


			// The icon loads through the application's avatar manager into the circular thumbnail.
			appController.getAvatarManager().loadAvatar(thumbView,game.getIcon());

			// The handler reads the holder's game field when the click happens, so it reports
			// whichever app was bound last.
			downloadLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onGameClick(game);
				}
			});
		}
	}

	/**
	 * Holder for the expanded content row; it binds only the detail text.
	 */
	private class GameRowHolder extends BaseHolder
	{
		private CampaignApp game;

		public TextView descriptionView;
		public TextView giftView;
		public View giftTextView;
		public View giftImageView;

		public GameRowHolder(Context context){
			this.context = context;
		}
		@Override
		public void createView(ViewGroup parent, View convertView, int position, LayoutInflater inflater) {
			View convert = inflater.inflate(R.layout.holder_row_game_content,parent, false);
			descriptionView = (TextView) convert.findViewById(R.id.text_game_description);
			giftView = (TextView) convert.findViewById(R.id.text_game_gift);
			giftImageView = convert.findViewById(R.id.image_gift);
			giftTextView = convert.findViewById(R.id.gift_text);
			convert.setTag(this);
			setView(convert);
		}

		@Override
		public void bind(Object item) {
			game = (CampaignApp) item;
			// Both gift views are set to GONE on every bind, so this row shows only the
			// description.
			giftTextView.setVisibility(View.GONE);
			giftImageView.setVisibility(View.GONE);
			descriptionView.setText(game.getDetail());
		}
	}

	private LayoutInflater inflater;

	/**
	 * cacheSize, concurrentUpdateItems and maxOperationsPerAdapterOperation go straight to the
	 * library base class; the initial list is loaded through its addAll.
	 */
	public GameAdapter(ApplicationController applicationController, OnGameClickListener listener, ArrayList<CampaignApp> gameList, int cacheSize, int concurrentUpdateItems, int maxOperationsPerAdapterOperation) {
		super(applicationController, cacheSize, concurrentUpdateItems, maxOperationsPerAdapterOperation);
		this.appController = applicationController;
		this.listener = listener;
		// The inflater comes from the ApplicationController, which is also the context given to
		// every holder.
		inflater = LayoutInflater.from(appController);
		addAll(gameList);
	}

	/**
	 * The same CampaignApp at this position backs both the title view and the content view.
	 */
	@Override
	public View getTitleView(final int position, View convertView, ViewGroup parent) {

		final CampaignApp game = getItem(position);
		AppTitleHolder holder = null;
		if(convertView == null) {
			holder = new AppTitleHolder(appController, listener);
			holder.createView(parent,convertView,position, inflater);
		} else {
			// This cast relies on title rows carrying an AppTitleHolder tag, as set in createView.
			holder = (AppTitleHolder) convertView.getTag();
		}
		holder.bind(game);
		return  holder.getView();
	}

	/**
	 * Uses the base class's clear and addAll to replace all items in place.
	 */
	public void setItems(ArrayList<CampaignApp> items) {
		clear();
		addAll(items);
	}

	@Override
	public View getContentView(int position, View convertView, ViewGroup parent)
	{

		final CampaignApp game = getItem(position);
		GameRowHolder holder = null;
		if(convertView == null) {
			holder = new GameRowHolder(appController);
			holder.createView(parent, convertView, position, inflater);
		} else {
			// A reused content row is expected to carry the GameRowHolder set in its createView.
			holder = (GameRowHolder) convertView.getTag();
		}
		holder.bind(game);
		return  holder.getView();
	}
}
