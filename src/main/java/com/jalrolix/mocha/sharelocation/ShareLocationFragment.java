/*
 * Shows a Google map that either picks a location to send or displays a received one, depending on
 * inputType from the arguments. When inputType is 1, the camera starts at the device's location
 * and each camera change starts an AddressLookupTask for the map center. The agree button or the
 * address panel then passes the last resolved address and coordinates to the host activity through
 * ShareLocationListener. Otherwise the map centers on the received latitude and longitude with a
 * marker, and the overflow menu offers directions or opening a maps app. A GoogleApiClient is
 * built in onCreate, connected in onResume and disconnected in onPause. The map arrives later
 * through onMapReady, which configures it and sets the first camera position.
 */
package com.jalrolix.mocha.sharelocation;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalrolix.mocha.activity.ShareLocationActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.MenuItem;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.LocationHelper;
import com.jalrolix.mocha.helper.PermissionHelper;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.ui.EllipsisTextView;

import java.util.ArrayList;

public class ShareLocationFragment extends Fragment implements
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
    LocationListener, GoogleMap.OnCameraChangeListener,
    GoogleMap.OnMarkerClickListener, GoogleMap.OnMyLocationButtonClickListener, OnMapReadyCallback, ClickHandler.ClickCallback, PermissionHelper.PermissionCallback {
    private static final String TAG = "a";
    /**
     * Zoom level used by every camera move in this class.
     */
    private static final int ZOOM_LEVEL = 13;
    private ApplicationController app;
    private ShareLocationActivity activity;
    private LocationManager locationManager;
    private Resources resources;
    /**
     * Non-null only between onResume and onPause; onPermissionsResult treats it as a flag and
     * ignores permission results while the fragment is paused.
     */
    private Handler handler;
    /**
     * The host activity, cast in onAttach and cleared in onDetach; it receives the chosen location
     * and the map actions.
     */
    private ShareLocationListener listener;
    private MapFragment mapFragment;
    private GoogleMap map;
    // Stores the current instantiation of the location client in this object
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    /**
     * Latest device location, taken from the provider's last known reading or from fused updates.
     * It stays null until one arrives, which the directions menu entry checks.
     */
    private Location location;
    // Stores the current address in text string format.
    private String currentAddress;
    /**
     * The coordinates that currentAddress belongs to. It is set only when an address lookup
     * finishes, and shareLocation sends nothing while it is null.
     */
    private LatLng currentLatLng;
    // For capturing and viewing address of the center of the map
    private AddressLookupTask addressTask;

    /**
     * A value of 1 selects the picking behaviour; any other value shows the received location
     * given by address, latitude and longitude.
     */
    private int inputType;
    private String address;
    private String latitude;
    private String longitude;
    /**
     * Parsed received coordinates, filled in initLocation or lazily by the friend button.
     */
    private LatLng latLng;

    private View rootView;
    private View toolbarView;
    private ImageView backButton;
    private TextView agreeButton;
    private ImageView moreButton;
    private EllipsisTextView titleView;

    private RelativeLayout markerOptionLayout;
    private TextView markerOptionTitle;
    private TextView markerOptionContent;
    private ProgressBar markerOptionProgress;
    private ImageView centerMarkerIcon;
    private ImageView friendButton;

    private Marker marker;
    /**
     * One view, inflated once in initViews and reused by the info window adapter for every marker.
     */
    private View markerView;

    private ArrayList<MenuItem> menuItems;
    /**
     * Set to this in onResume and to null in onPause, so menus and dialogs opened while paused get
     * no callback.
     */
    private ClickHandler.ClickCallback dialogCallback;

    /**
     * Makes only the first location reading move the camera, so later periodic updates do not pull
     * the view away while the user pans.
     */
    private boolean initialLocationHandled = false;

    /**
     * Looks up an address for one LatLng on a background thread through LocationHelper, then shows
     * it on the main thread. fetchAddress keeps at most one task in this field by cancelling the
     * previous one.
     */
    private class AddressLookupTask extends AsyncTask<LatLng, Void, String> {
        private LatLng location;

        /**
         * Keeps the coordinates in a field so that showAddress can later pair the address text
         * with them.
         */
        @Override
        protected String doInBackground(LatLng... params) {
            //Transform latitude and longitude into an address
            location = params[0];
            String staddress = LocationHelper.getInstance(app).getAddress(location.latitude, location.longitude);
            return staddress;
        }

        @Override
        protected void onPostExecute(String address) {
            // A task cancelled by fetchAddress or onPause never reaches here, because AsyncTask
            // calls onCancelled instead. This stops a stale address from overwriting a newer one.
            showAddress(address);
            super.onPostExecute(address);
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress spinner in place of the address while the lookup runs.
            setAddressVisible(false);
            super.onPreExecute();
        }

        /**
         * An empty or null result falls back to the default address string. The agree button and
         * address panel are enabled only here, so sending becomes possible only after the first
         * lookup finishes.
         */
        protected void showAddress(String address) {
            if (TextUtils.isEmpty(address)) {
                currentAddress = resources.getString(R.string.address_market_default);
            } else {
                currentAddress = address;
            }
            AppLogger.warn(TAG, "mCurrentAddress: " + currentAddress);
            currentLatLng = location;

            agreeButton.setEnabled(true);
            markerOptionLayout.setEnabled(true);
            setAddressVisible(true);
        }
    }

    /**
     * Needs map to be non-null, so it is only reached through initLocation after onMapReady. The
     * info window opens at once and is drawn by the adapter from setupInfoWindow, using this title
     * and snippet.
     */
    private Marker addMarker(LatLng latLng, String title, String snippet) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.title(title);
        markerOptions.snippet(snippet);
        markerOptions.position(latLng);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker));
        Marker mapMarker = map.addMarker(markerOptions);
        mapMarker.showInfoWindow();
        return mapMarker;
    }

    /**
     * onSaveInstanceState writes and readArguments reads the same four keys. Latitude and
     * longitude travel as strings and are parsed only when needed.
     */
    public static ShareLocationFragment newInstance(int inputType, String address, String latitude, String longitude) {
        ShareLocationFragment fragment = new ShareLocationFragment();
        Bundle args = new Bundle();
        args.putInt("data_location_input_type", inputType);
        args.putString("data_location_address", address);
        args.putString("data_location_latitude", latitude);
        args.putString("data_location_longitude", longitude);
        fragment.setArguments(args);
        return fragment;
    }

    private void initViews(View rootView, LayoutInflater inflater) {
        // The map fragment is looked up in the activity's fragment manager, so it must already
        // exist there when onCreateView runs, because getMapAsync is called on it right away.
        mapFragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.fragment_send_location_map_layout);

        markerOptionLayout = (RelativeLayout) rootView.findViewById(R.id.marker_option_layout);
        markerOptionTitle = (TextView) rootView.findViewById(R.id.marker_option_title);
        markerOptionContent = (TextView) rootView.findViewById(R.id.marker_option_content);
        markerOptionProgress = (ProgressBar) rootView.findViewById(R.id.marker_option_progress);
        centerMarkerIcon = (ImageView) rootView.findViewById(R.id.fragment_send_location_marker_center_icon);
        friendButton = (ImageView) rootView.findViewById(R.id.fragment_send_location_friend_btn);

        toolbarView = activity.getToolBarView();
        activity.setCustomViewToolBar(inflater.inflate(R.layout.ab_detail, null));

        titleView = (EllipsisTextView) toolbarView.findViewById(R.id.ab_title);
        backButton = (ImageView) toolbarView.findViewById(R.id.ab_back_btn);
        moreButton = (ImageView) toolbarView.findViewById(R.id.ab_more_btn);
        agreeButton = (TextView) toolbarView.findViewById(R.id.ab_agree_text);

        markerView = inflater.inflate(R.layout.marker_option_layout, null);

        agreeButton.setText(R.string.send_location);
        // Sending stays disabled until showAddress enables it after an address lookup.
        agreeButton.setEnabled(false);
        markerOptionLayout.setEnabled(false);

        // Reads inputType, so readArguments must run before initViews.
        updateViewsForMode();
    }

    /**
     * Get address from marker by async task
     */
    @TargetApi(11)
    private void fetchAddress(LatLng latLng) {
        // cancel(true) may interrupt the running lookup and suppresses its onPostExecute, so only
        // the most recent camera position produces an address.
        if (addressTask != null) {
            addressTask.cancel(true);
            addressTask = null;
        }
        addressTask = new AddressLookupTask();
        // Using the thread pool lets a new lookup start without queueing behind a cancelled one
        // that is still finishing.
        if (DeviceUtils.hasHoneycomb()) {
            addressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, latLng);
        } else {
            addressTask.execute(latLng);
        }
    }

    /**
     * Does nothing until onMapReady has stored the map.
     */
    private void moveCamera(LatLng latLng, float zoom) {
        if (map != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
        }
    }

    /**
     * Switches between the spinner and the title with the address; the text is reloaded from
     * currentAddress each time it is shown.
     */
    private void setAddressVisible(boolean visible) {
        if (visible) {
            markerOptionProgress.setVisibility(View.GONE);
            markerOptionTitle.setVisibility(View.VISIBLE);
            markerOptionContent.setVisibility(View.VISIBLE);
            markerOptionContent.setText(currentAddress);
        } else {
            markerOptionProgress.setVisibility(View.VISIBLE);
            markerOptionTitle.setVisibility(View.GONE);
            markerOptionContent.setVisibility(View.GONE);
        }
    }

    /**
     * Stores every new location for the directions menu, but only the first one moves the camera,
     * and only when inputType is 1.
     */
    private void handleNewLocation(Location location) {
        AppLogger.warn(TAG, "handleNewLocation: " +
            location.getLatitude() + " longitude: " + location.getLongitude());
        this.location = location;

        if (!initialLocationHandled) {
            initialLocationHandled = true;
            if (inputType == 1) {
                //update camera position
                moveCamera(new LatLng(
                    this.location.getLatitude(),
                    this.location.getLongitude()), ZOOM_LEVEL);
            }
        }
    }

    /**
     * Arguments take precedence, and saved state is read only when there are none. With neither,
     * inputType stays 0 and the strings stay null.
     */
    private void readArguments(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            inputType = args.getInt("data_location_input_type");
            address = args.getString("data_location_address");
            latitude = args.getString("data_location_latitude");
            longitude = args.getString("data_location_longitude");
        } else if (savedInstanceState != null) {
            inputType = savedInstanceState.getInt("data_location_input_type");
            address = savedInstanceState.getString("data_location_address");
            latitude = savedInstanceState.getString("data_location_latitude");
            longitude = savedInstanceState.getString("data_location_longitude");
        } else {
            return;
        }
    }

    /**
     * Rebuilds the client and request if either is missing. If the client is already connected,
     * onConnected will not fire again, so updates are requested here directly when permission is
     * held. Otherwise connect() leads to onConnected, which requests them.
     */
    private void connectClient() {
        // Connect the client.
        if (apiClient == null || locationRequest == null) {
            buildGoogleClient();
        }
        if (apiClient.isConnected()) {
            if (LocationHelper.getInstance(app).hasLocationPermission()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            }
        } else {
            apiClient.connect();
        }
    }

    private void setupListeners() {
        setupBackListener();
        setupAgreeListener();
        setupMarkerListener();
        setupMoreListener();
        setupFriendListener();
    }

    private void setupBackListener() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });
    }

    private void setupAgreeListener() {
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareLocation();
            }
        });
    }

    private void setupMarkerListener() {
        markerOptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareLocation();
            }
        });
    }

    private void setupMoreListener() {
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.getInstance((Context) activity)
                    .showMenu(rootView,
                        dialogCallback, menuItems);
            }
        });
    }

    private void setupFriendListener() {
        friendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (inputType == 2) {
                    if (latLng == null) {
                        latLng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
                    }
                    moveCamera(latLng, ZOOM_LEVEL);
                }
            }
        });
    }

    private void buildMenuItems() {
        menuItems = new ArrayList<>();
        MenuItem direction = new MenuItem(activity,
            resources.getString(R.string.menu_location_direct), -1, null,
            151);
        MenuItem openMap = new MenuItem(activity,
            resources.getString(R.string.menu_location_open_maps), -1, null,
            152);
        menuItems.add(direction);
        menuItems.add(openMap);
    }

    private void updateViewsForMode() {
        if (inputType == 1) {
            moreButton.setVisibility(View.GONE);
            agreeButton.setVisibility(View.VISIBLE);
            titleView.setText(resources.getString(R.string.title_share_location));
            markerOptionLayout.setVisibility(View.VISIBLE);
            centerMarkerIcon.setVisibility(View.VISIBLE);
            friendButton.setVisibility(View.GONE);
        } else {
            moreButton.setVisibility(View.VISIBLE);
            agreeButton.setVisibility(View.GONE);
            titleView.setText(resources.getString(R.string.title_share_location));
            markerOptionLayout.setVisibility(View.GONE);
            centerMarkerIcon.setVisibility(View.GONE);
            friendButton.setVisibility(View.VISIBLE);
        }
        setAddressVisible(false);
    }

    /**
     * Registers this fragment for connection and failure callbacks. The request asks for fused
     * updates every 10000 ms and accepts them as often as every 1000 ms.
     */
    private void buildGoogleClient() {
        // Create a new apiClient object, for receiving location updates.
        apiClient = new GoogleApiClient.Builder(activity)
            .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
            .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
            .addApi(LocationServices.API)
            .build();
        locationRequest =
            LocationRequest.create()
                .setPriority(100)
                .setInterval(10000L)
                .setFastestInterval(1000L);
    }

    /**
     * The my-location layer is enabled only with permission; onPermissionsResult enables it later
     * if permission is granted afterwards.
     */
    private void setupMap() {
        map.setMapType(1);
        if (LocationHelper.getInstance(app).hasLocationPermission()) {
            map.setMyLocationEnabled(true);
        }
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        setupInfoWindow();
        adjustMyLocationButton();
        map.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener) this);
        map.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener) this);
        map.setOnMyLocationButtonClickListener((GoogleMap.OnMyLocationButtonClickListener) this);
    }

    private void setupInfoWindow() {
        // Because getInfoWindow returns a view, the Maps library draws that whole frame and never
        // calls getInfoContents. The same markerView is refilled with each marker's title and
        // snippet.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker mapMarker) {
                TextView markerOptionTitle = (TextView) markerView.findViewById(R.id.marker_option_title);
                TextView markerOptionContent = (TextView) markerView.findViewById(R.id.marker_option_content);
                markerOptionTitle.setText(mapMarker.getTitle());
                markerOptionContent.setText(mapMarker.getSnippet());

                return markerView;
            }

            @Override
            public View getInfoContents(Marker mapMarker) {
                return null;
            }
        });
    }

    /**
     * Moves the map's my-location button from the top to the bottom of its RelativeLayout parent,
     * with 30-pixel right and bottom margins. If the lookup finds no view, nothing changes.
     */
    private void adjustMyLocationButton() {
        // Get the button view
        View locationButton = ((View) mapFragment.getView().findViewById(2));

        if (locationButton != null) {
            // and next place it, for example, on bottom right (as Google Maps app)
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                locationButton.getLayoutParams();
            // position on right bottom
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);

            layoutParams.setMargins(0, 0, 30, 30);
        }
    }

    /**
     * Registers this fragment for the result before asking; request code 1 is the one
     * onPermissionsResult checks.
     */
    private void requestPermission() {
        PermissionHelper.setCallback(this);
        PermissionHelper.requestPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION,
            1);
    }

    /**
     * Without permission it only asks for it, then positions the camera from whatever location is
     * already stored. With permission and a non-empty provider, the provider's last known location
     * replaces the stored one when it exists.
     */
    private void initLocation() {
        String provider = LocationHelper.getInstance(app).getBestProvider(locationManager);
        if (!LocationHelper.getInstance(app).hasLocationPermission()) {
            requestPermission();
        } else if (!TextUtils.isEmpty(provider)) {
            try {
                // Get the most recent location from the location provider.
                Location loc = locationManager.getLastKnownLocation(provider);
                if (loc != null) {
                    location = loc;
                }
            } catch (SecurityException se) {
                se.printStackTrace();
            }
        }

        // For inputType 1, the camera moves to the device location if one is known. Otherwise
        // latitude and longitude must hold numeric strings, since parseDouble throws on null or
        // malformed input, and the map centers on a marker with the address as its snippet.
        if (inputType == 1) {
            if (location != null) {
                //update camera position follow current location
                moveCamera(
                    new LatLng(location.getLatitude(),
                        location.getLongitude()),
                    ZOOM_LEVEL);
            }
        } else {
            latLng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
            moveCamera(latLng, ZOOM_LEVEL);
            //Create a marker with address
            marker = addMarker(latLng,
                resources.getString(R.string.title_market_received_location),
                address);
        }
    }

    /**
     * Called after permission is granted. It re-reads the last known location and, if there is
     * one, moves the camera to it whatever inputType is.
     */
    private void refreshLastLocation() {
        String provider = LocationHelper.getInstance(app).getBestProvider(locationManager);
        if (!TextUtils.isEmpty(provider)) {
            try {
                // Get the most recent location from the location provider.
                Location loc = locationManager.getLastKnownLocation(provider);
                if (loc != null) {
                    location = loc;
                    //update camera position follow current location
                    moveCamera(
                        new LatLng(location.getLatitude(),
                            location.getLongitude()),
                        ZOOM_LEVEL);
                }
            } catch (SecurityException se) {
                se.printStackTrace();
            }
        }
    }

    /**
     * Sends the coordinates recorded by the last finished lookup, not the live camera center. If
     * the camera moved and its lookup has not finished, the previous point is sent.
     */
    private void shareLocation() {
        if (TextUtils.isEmpty(currentAddress)) {
            currentAddress = resources.getString(R.string.address_market_default);
        }
        if (currentLatLng != null) {
            String lat = String.valueOf(currentLatLng.latitude);
            String lng = String.valueOf(currentLatLng.longitude);
            listener.returnLocationResult(currentAddress, lat, lng);
        }
    }

    /**
     * Shown only when location services are off. Confirming reaches onItemClick2 with type 1019,
     * which opens the system location settings.
     */
    private void showLocationSettingsDialog() {
        if (!LocationHelper.getInstance(app).isLocationEnabled()) {
            String accept = resources.getString(R.string.ok);
            String cancel = resources.getString(R.string.cancel);
            String title = resources.getString(R.string.note_title);
            String content = resources.getString(R.string.need_turn_on_location);
            DialogHelper.getInstance((Context) activity).showConfirmDialog(getFragmentManager(), title, content, accept, cancel, dialogCallback, null, 1019);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppLogger.warn(TAG, "onPermissionsResult: " + requestCode);
        // Ignores results for other request codes, and results that arrive while paused, when
        // handler is null.
        if (handler != null &&
            requestCode == 1) {
            if (PermissionHelper.verifyPermissions(grantResults)) {
                if (map != null) {
                    map.setMyLocationEnabled(true);
                }
                refreshLastLocation();
            }
        }
    }

    @Override
    public void onLocationChanged(Location loc) {
        if (loc != null) {
            handleNewLocation(loc);
        }
    }

    @Override
    public void onConnected(Bundle bndl) {
        // Returns without starting updates when permission is missing. Otherwise the last fused
        // location, if any, goes through handleNewLocation before updates start.
        if (!LocationHelper.getInstance(app).hasLocationPermission())
            return;
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        if (lastLocation != null) {
            handleNewLocation(lastLocation);
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
    }

    @Override
    public void onItemClick2(View view, Object entry, int type) {
        // 151 and 152 are the types given to the menu items in buildMenuItems; 1019 is the id
        // passed with the settings confirm dialog.
        switch (type) {
            case 151:
                // Directions run from the device location to the received coordinates; with no
                // device location yet, a toast is shown instead.
                if (location != null) {
                    listener.openDirections(new LatLng(
                            location.getLatitude(),
                            location.getLongitude()),
                        latLng);
                } else {
                    activity.showToastWithDuration(
                        resources.getString(R.string.msg_not_load_location),
                        Toast.LENGTH_LONG
                    );
                }
                break;
            case 152:
                listener.openMapPlace(latLng, address);
                break;
            case 1019:
                if (activity != null) {
                    Intent intent = new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    activity.startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // With a resolution, the library starts an activity to try to resolve the error and
        // reports back to the host activity with request code 9000. Without one, the error code is
        // only logged.
        if (connectionResult.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error.
                connectionResult.startResolutionForResult(activity, 9000);

            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            AppLogger.info(TAG, "Location services connection failed with code " + connectionResult.getErrorCode());
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        AppLogger.warn(TAG, "onMapReady-->>");
        // Map setup and the first camera position both wait for this callback, because map is null
        // until it runs.
        map = googleMap;
        setupMap();
        initLocation();
    }

    /**
     * Looks up the address of the new camera target when picking a location.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // In other modes camera changes start no lookup. Each change cancels the previous lookup,
        // so only the last position's address appears.
        if (inputType == 1) {
            LatLng latLng = cameraPosition.target;
            fetchAddress(latLng);
        }
    }

    @Override
    public boolean onMyLocationButtonClick() {
        if (!LocationHelper.getInstance(app).hasLocationPermission()) {
            requestPermission();
        } else {
            showLocationSettingsDialog();
        }

        // Returning false keeps the map's default move to the device location, after asking for
        // permission or offering the settings dialog.
        return false;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        AppLogger.warn(TAG, "onMarkerClick");
        // Returning true consumes the click, so the map's default recentering and info window
        // handling are skipped.
        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = (ShareLocationActivity) activity;
        this.app = (ApplicationController) this.activity.getApplicationContext();
        locationManager = (LocationManager) this.activity.getSystemService(Context.LOCATION_SERVICE);

        // resources must be set before buildMenuItems, which reads the menu labels from it.
        resources = this.activity.getResources();
        buildMenuItems();

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            listener = (ShareLocationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                + " must implement OnFragmentSettingListener");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DialogHelper.getInstance(app).dismissDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here so that the client already exists when onResume calls connectClient.
        buildGoogleClient();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because the overflow menu is anchored on it.
        rootView = inflater.inflate(R.layout.fragment_share_location, container, false);

        // readArguments runs before initViews, and both run before getMapAsync: the views need
        // inputType, and the map callback needs the views and mapFragment.
        readArguments(savedInstanceState);
        initViews(rootView, inflater);

        mapFragment.getMapAsync(this);
        setupListeners();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onPause() {
        // Cancelling the lookup keeps its result from reaching the views after pause. Updates are
        // removed only while connected, and always before disconnect.
        if (addressTask != null) {
            addressTask.cancel(true);
            addressTask = null;
        }
        dialogCallback = null;
        if (apiClient != null && apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
        if (apiClient != null) {
            apiClient.disconnect();
        }
        handler = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        // dialogCallback and handler are set here so that dialogs and permission results are
        // handled again once the fragment is resumed.
        dialogCallback = this;
        connectClient();
        handler = new Handler();

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the same keys that readArguments falls back to when there are no arguments.
        outState.putInt("data_location_input_type", inputType);
        outState.putString("data_location_address", address);
        outState.putString("data_location_latitude", latitude);
        outState.putString("data_location_longitude", longitude);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        DialogHelper.getInstance((Context) activity).dismissDialog();
        super.onStop();
    }

    /**
     * Must be implemented by the host activity, which onAttach checks by casting. It receives the
     * chosen address and coordinates as strings, plus requests for directions or a map view of the
     * received point.
     */
    public interface ShareLocationListener {
        void returnLocationResult(String address, String lat, String lng);

        void openDirections(LatLng from, LatLng to);

        void openMapPlace(LatLng latLng, String address);
    }
}
