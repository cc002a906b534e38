/*
 * Builds the emoji and sticker panel from views inside a given root view. It hands the pager, tab
 * indicator, new-sticker label and input field to a StickerTabController, which loads the tabs
 * straight away during construction. The caller's page-change listener is attached to the
 * indicator, and the emoticon listener is passed to the controller for emoji and sticker picks.
 * refresh and setStickers later forward to that same controller, and the sticker-more button opens
 * StickerActivity for a result.
 */
package com.jalrolix.mocha.ui.chatfooter;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrolix.mocha.activity.BaseSlidingFragmentActivity;
import com.jalrolix.mocha.activity.StickerActivity;
import com.jalrolix.mocha.adapter.EmoticonAdapter.EmoticonListener;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.StickerItem;
import com.jalrolix.mocha.music.StickerTabController;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

public class EmoticonPanel {

    private ViewPager emoticonPager;
    private TabPageIndicator indicator;
    private ImageButton stickerMoreButton;
    private ImageView deleteButton;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private EmoticonListener mediaListener; //listener emoji, stickers
    private BaseSlidingFragmentActivity activity;
    private TextView newStickerText;
    private View rootView;
    private static final String TAG = "d";
    private EditText inputText;
    private int inputType;
    private StickerTabController stickerController;

    public EmoticonPanel(
            BaseSlidingFragmentActivity activity,
            View rootView,
            EmoticonListener listener,
            ViewPager.OnPageChangeListener pageChangeListener,
            EditText inputText,
            int inputType) {
        this.rootView = rootView;
        this.activity = activity;
        this.inputText = inputText;
        this.inputType = inputType;
        emoticonPager = (ViewPager) this.rootView.findViewById(R.id.chat_detail_emoticons_pager);
        indicator = (TabPageIndicator) this.rootView.findViewById(R.id.indicator);
        stickerMoreButton = (ImageButton) this.rootView.findViewById(R.id.sticker_more);
        deleteButton = (ImageView) this.rootView.findViewById(R.id.emoticon_delete);
        this.mediaListener = listener;
        this.pageChangeListener = pageChangeListener;
        newStickerText = (TextView) this.rootView.findViewById(R.id.txtNewSticker);
        setupListeners();
    }

    private void setupListeners() {
        // Attached before the controller is built, so the caller's listener receives page changes
        // that go through the indicator.
        indicator.setOnPageChangeListener(pageChangeListener);

        // The controller receives the input field and its input type along with the views, and
        // load() runs immediately, so stickers are set up as soon as the panel is constructed.
        stickerController = new StickerTabController(
                activity,
                mediaListener,
                emoticonPager,
                indicator,
                newStickerText,
                this.inputText,
                this.inputType);
        stickerController.load();
        stickerMoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Request code 1011 lets the hosting activity recognise the sticker screen's
                // result in onActivityResult.
                Intent intent = new Intent(activity.getApplicationContext(), StickerActivity.class);
                activity.startActivityForResult(intent, 1011);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // Returning false leaves every touch unconsumed, so the pager still handles swipes itself.
        emoticonPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                }
                return false;
            }
        });

    }

    /**
     * Forwards to the controller, which the constructor creates through setupListeners.
     */
    public void refresh(){
        if(stickerController != null){
            stickerController.refreshViewPager();
        }
    }

    /**
     * Passes a new sticker list to the controller, which decides how it is shown.
     */
    public void setStickers(ArrayList<StickerItem>lstStickers) {
        if (stickerController != null) {
            stickerController.updateStickers(lstStickers);
        }
    }
}
