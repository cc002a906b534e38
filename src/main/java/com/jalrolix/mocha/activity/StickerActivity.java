/*
 * Shows either the sticker store or one sticker collection in a single fragment container, under a
 * custom toolbar titled with the store name. The choice comes from the launching intent. A
 * collection id of 0, which is also the default when the extra is absent, opens the store. Any
 * other id opens that collection's preview with the update flag from the intent. onCreate sets the
 * content view before the toolbar is built, since the toolbar views are looked up in that layout.
 */
package com.jalrolix.mocha.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.sticker.StickerPreviewFragment;
import com.jalrolix.mocha.sticker.StickerStoreFragment;
import com.jalrolix.mocha.log.AppLogger;

public class StickerActivity extends BaseSlidingFragmentActivity {
    private static String logTag = "StickerActivity";
    private TextView titleView;
    private int collectionId;
    private boolean updateSticker;

    private void onInviteClicked2() {
        collectionId = getIntent().getIntExtra("sticker_collection_id", 0);
        updateSticker = getIntent().getBooleanExtra("update_sticker", false);
        if (collectionId == 0) {
            replaceFragment(new StickerStoreFragment(), R.id.fragment_container, false, true);
        } else {
            showCollection(collectionId, updateSticker, false);
        }
    }

    private void addNewContact() {
        LayoutInflater mInflater = (LayoutInflater) this.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and handed to setCustomViewToolBar. The more, title and back
        // views are then looked up through the toolbar view, so they must be reachable from it
        // after that call.
        View mCustomView = mInflater.inflate(R.layout.ab_detail, null);
        View view2 = findViewById(R.id.tool_bar);
        setToolBar(view2);
        setCustomViewToolBar(mCustomView);
        // The more button is hidden; only the title and back button are used.
        view2.findViewById(R.id.ab_more_btn).setVisibility(View.GONE);
        titleView = (TextView) view2.findViewById(R.id.ab_title);
        titleView.setText(getString(R.string.sticker_store));
        ImageView btnBack = (ImageView) view2.findViewById(R.id.ab_back_btn);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * Replaces the container's content with the preview of collId; addToStack is passed straight
     * through as the third argument of replaceFragment.
     */
    public void showCollection(int collId, boolean update, boolean addToStack) {
        Fragment fragment = StickerPreviewFragment.newInstance(collId, update);
        replaceFragment(fragment, R.id.fragment_container, addToStack, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLogger.warn(logTag, "onCreate StickerActivity");
        AppLogger.info(logTag, " onCreate ... ");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        addNewContact();
        onInviteClicked2();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
