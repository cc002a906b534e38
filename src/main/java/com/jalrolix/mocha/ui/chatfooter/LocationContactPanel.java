/*
 * Connects the send-location and send-contact rows in a given root view to a
 * LocationContactListener and ignores taps while the listener is null. The contact row is shown
 * only when the account settings report isVietnam, and the location row's visibility is never
 * changed.
 */
package com.jalrolix.mocha.ui.chatfooter;

import android.view.View;
import android.widget.LinearLayout;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.manager.AccountManager;

public class LocationContactPanel {
    private static final String TAG = "c";
    private LinearLayout locationLayout;
    private LinearLayout contactLayout;
    private LocationContactListener listener;
    private AccountManager settings;

    public LocationContactPanel(
            ApplicationController app,
            View rootView,
            LocationContactListener listener) {
        settings = app.getAccountManager();
        locationLayout = (LinearLayout) rootView.findViewById(R.id.layout_send_location);
        contactLayout = (LinearLayout) rootView.findViewById(R.id.layout_send_contact);
        this.listener = listener;
        // Visibility is decided once, at construction; a later change in the account settings is
        // not picked up.
        updateContactVisibility();
        setListeners();
    }

    private void setListeners() {
        contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onContactClicked();
                }
            }
        });

        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onLocationClicked();
                }
            }
        });
    }


    /**
     * Shows the contact row for isVietnam and hides it otherwise.
     */
    private void updateContactVisibility() {
        if (settings.isVietnam()) {
            contactLayout.setVisibility(View.VISIBLE);
        } else {
           contactLayout.setVisibility(View.GONE);
        }
    }

    public interface LocationContactListener {
        void onContactClicked();

        void onLocationClicked();
    }
}
