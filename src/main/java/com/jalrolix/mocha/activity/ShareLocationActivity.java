/*
 * Hosts a single ShareLocationFragment and carries out its requests through ShareLocationListener:
 * opening a map link for directions or a place, or returning a chosen address and coordinates to
 * the calling activity. The input type, address and coordinates come from the launching intent and
 * are passed straight into the fragment. On each resume it checks whether device location is on.
 * If it is off, a confirm dialog with callback code 1019 offers to open the system location
 * settings.
 */
package com.jalrolix.mocha.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.sharelocation.ShareLocationFragment;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.LocationHelper;
import com.jalrolix.mocha.helper.PermissionHelper;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.log.AppLogger;

public class ShareLocationActivity extends BaseSlidingFragmentActivity
        implements ShareLocationFragment.ShareLocationListener, ClickHandler.ClickCallback {
    private static final String logTag = ShareLocationActivity.class.getSimpleName();
    private ApplicationController app;
    private String address, longitude, latitude;
    private int inputType = 0;
    private View toolBarView;
    private ClickHandler.ClickCallback locationListener;

    /**
     * Intent extras win over saved state. On recreation getIntent() still returns the launching
     * intent, so the saved-state branch is only reached when the activity was started without
     * extras. The fragment is built either way, even when both bundles are null, leaving input
     * type 0 and null strings.
     */
    private void loadArguments(Bundle savedInstanceState) {
        app = (ApplicationController) getApplicationContext();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            inputType = bundle.getInt("data_location_input_type");
            address = bundle.getString("data_location_address");
            latitude = bundle.getString("data_location_latitude");
            longitude = bundle.getString("data_location_longitude");
        } else if (savedInstanceState != null) {
            inputType = savedInstanceState.getInt("data_location_input_type");
            address = savedInstanceState.getString("data_location_address");
            latitude = savedInstanceState.getString("data_location_latitude");
            longitude = savedInstanceState.getString("data_location_longitude");
        }
        addNewContact();
    }

    /**
     * Runs on every onCreate, including recreation, so the container always gets a fresh fragment
     * built from the current field values.
     */
    private void addNewContact() {
        Fragment fragment = ShareLocationFragment.newInstance(inputType, address, latitude, longitude);
        replaceFragment(fragment, R.id.fragment_container, false, false);
    }

    @Override
    public void onItemClick2(View view, Object object, int type) {
        // 1019: the "turn on location" dialog was confirmed
        if (type == 1019) {
            // Nothing else happens here. When the user comes back, onResume checks location again
            // and shows the dialog once more if it is still off.
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    @Override
    public void openDirections(LatLng from, LatLng to) {
        // LocationHelper builds the URL; this method only wraps it in an ACTION_VIEW intent for
        // whatever app handles it.
        String url = LocationHelper.getInstance(app).buildDirectionsUrl(from, to);
        Uri gmmIntentUri = Uri.parse(url);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        startActivity(mapIntent);
    }

    @Override
    public void openMapPlace(LatLng latLng, String placeTitle) {
        String url = LocationHelper.getInstance(app).buildPlaceUrl(latLng, placeTitle);
        Uri gmmIntentUri = Uri.parse(url);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        startActivity(mapIntent);
    }

    @Override
    public void returnLocationResult(String address, String latitude, String longitude) {
        Intent intent = new Intent();
        // These extras use the same keys that loadArguments reads its input from.
        intent.putExtra("data_location_address", address);
        intent.putExtra("data_location_latitude", latitude);
        intent.putExtra("data_location_longitude", longitude);
        // The result must be set before onBackPressed finishes the activity, or the caller would
        // receive RESULT_CANCELED.
        setResult(Activity.RESULT_OK, intent);
        onBackPressed();
    }

    public View getToolBarView() {
        return toolBarView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.warn(logTag, "onCreate");
        setContentView(R.layout.activity_detail);
        setToolBar(findViewById(R.id.tool_bar));
        toolBarView = findViewById(R.id.tool_bar);
        loadArguments(savedInstanceState);
        // Assigned after the fragment is added; it is first read in onResume, which runs after
        // onCreate.
        locationListener = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLogger.warn(logTag, "onPause");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // PermissionHelper sees the result before the base class handles it.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.warn(logTag, "onResume");
        if (!LocationHelper.getInstance(app).isLocationEnabled()) {
            final String ok = getString(R.string.ok);
            final String cancel = getString(R.string.cancel);
            final String title = getString(R.string.note_title);
            final String content = getString(R.string.need_turn_on_location);
            // onResume already runs on the main thread, so runOnUiThread shows the dialog at once.
            // The dialog appears on every resume while location stays off.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.getInstance(ShareLocationActivity.this).
                            showConfirmDialog(getSupportFragmentManager(), title, content, ok, cancel,
                                    locationListener, null, 1019);
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the input type is written here; loadArguments reads it back when the intent carries
        // no extras.
        outState.putInt("data_location_input_type", inputType);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLogger.warn(logTag, "onStop");
    }
}
