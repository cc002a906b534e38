/*
 * Finds the device position through the Play services fused location client, keeps the latest fix
 * in memory and in shared preferences, and also builds map links, turns coordinates into address
 * text and shows location dialogs. A caller passes a LocationCallback to requestLocation. It
 * either answers at once from the cached fix or builds and connects a GoogleApiClient, after which
 * onConnected delivers the last known location or starts periodic updates that reach the same
 * callback through locationListener. The single callback field is shared by every request, so a
 * newer request replaces the receiver of a pending one. stopLocationUpdates tears the client down
 * so the next request rebuilds it.
 */
package com.jalrolix.mocha.helper;

import android.Manifest.permission;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.res.Resources;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.jalrolix.mocha.activity.BaseSlidingFragmentActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.gcm.GcmRegistrar;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.log.AppLogger;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * 
 * Location helper use for find location
 */

public class LocationHelper {
	private static final String tag = "p";
	private static LocationHelper instance;
	private ApplicationController application;
	private SharedPreferences mPref;
	/**
	 * Most recent fix, restored from preferences at construction and replaced by onConnected and
	 * locationListener.
	 */
	private Location lastLocation;
	private Context mContext;
	private LocationManager mLocManager;
	private Resources mRes;
	private GcmRegistrar gcmHelper;
	/**
	 * Holds the 'lat;lon' text last written to preferences; saveLocation compares against it to
	 * skip rewriting an unchanged position.
	 */
	private String lastLocationString;// save pref
	private GoogleApiClient googleApiClient;
	private LocationRequest locationRequest;
	/**
	 * One receiver at a time: requestLocation and setLocationCallback both overwrite it.
	 */
	private LocationCallback callback;
	private LocationListener locationListener;
	private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {

		@Override
		public void onConnected(Bundle arg0) {

			// stopLocationUpdates nulls the client and request, so a connection callback that
			// arrives afterwards returns without calling the location API.
			if (googleApiClient == null || locationRequest == null || locationListener == null)
				return;
			Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
			// When a last known location exists, the callback gets that single fix and no periodic
			// updates are requested; refreshLocation can ask for them later.
			if (location == null) {
				// No last known location yet, wait for updates
				LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener);
			} else {
				lastLocation = location;
				// Persists only if the coordinates differ from the last saved text.
				saveLocation(lastLocation);
				if (callback != null) {
					callback.onLocationReceived(location);
				}
				AppLogger.warn(tag, "onConnected: +");
			}
		}

		@Override
		public void onConnectionSuspended(int i) {
			// Suspension and connection failure both report onLocationFailed; nothing is retried
			// here.
			if (callback != null) {
				callback.onLocationFailed();
			}
		}
	};

	private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
			if (callback != null) {
				callback.onLocationFailed();
			}
		}
	};

	/**
	 * The saved position is read before any request, so requestLocation can answer from it on
	 * first use.
	 */
	private LocationHelper(ApplicationController app) {
		application = app;
		mContext = application.getApplicationContext();
		mRes = mContext.getResources();
		// The same preference file that ViewHelper's int preference methods read and write.
		mPref = application.getSharedPreferences(
				"com.jalrolix.reeng.app", Context.MODE_PRIVATE);
		mLocManager = (LocationManager) application
				.getSystemService(Context.LOCATION_SERVICE);
		gcmHelper = new GcmRegistrar(application);
		loadSavedLocation();

		// Receives the periodic updates requested in onConnected or refreshLocation; a null fix is
		// dropped without touching the callback.
		locationListener = new LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						AppLogger.warn(tag, "locationListener: onLocationChanged-: ");
						if (location != null) {
							lastLocation = location;
							saveLocation(lastLocation);
							if (callback != null) {
								callback.onLocationReceived(location);
							}
						}
					}

				};
	}

	/**
	 * The app passed on the first call is kept, and the argument of every later call is ignored.
	 */
	public static LocationHelper getInstance(ApplicationController app) {
		if (instance == null)
			instance = new LocationHelper(app);
		return instance;
	}

	/**
	 * Stores latitude and longitude joined by ';': 11.5 and 125.75 become '11.5;125.75'. Writes
	 * only when that text differs from the last saved one, and commit writes synchronously.
	 */
	private void saveLocation(Location location) {
		if (location != null) {
			double lat = location.getLatitude();
			double lon = location.getLongitude();
			String locationString = String.valueOf(lat) + ";"
					+ String.valueOf(lon);
			if (!locationString.equals(lastLocationString)) {
				// change
				mPref.edit()
						.putString("PREF_AROUND_LOCATION",
								locationString).commit();
				lastLocationString = locationString;
			}
		}
	}

	private void buildGoogleApiClient() {
		googleApiClient = new GoogleApiClient.Builder(application)
				.addConnectionCallbacks(connectionCallbacks)
				.addOnConnectionFailedListener(connectionFailedListener)
				.addApi(LocationServices.API).build();
		// High accuracy, a preferred interval of 10 s and updates no closer than 1 s apart, both
		// given in milliseconds.
		locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(10 * 1000).setFastestInterval(1 * 1000);
	}

	/**
	 * Restores a fix only when the saved text splits into exactly two parts, each parsed by
	 * ClipboardHelper.parseDouble with 0 as its fallback argument. The provider label is always
	 * GPS. A malformed value leaves lastLocationString set but lastLocation null, which
	 * hasCachedLocation checks.
	 */
	private void loadSavedLocation() {
		lastLocationString = mPref.getString(
				"PREF_AROUND_LOCATION", null);
		if (!TextUtils.isEmpty(lastLocationString)) {
			String[] arr = lastLocationString.split(";");
			if (arr != null && arr.length == 2) {
				Location location = new Location(LocationManager.GPS_PROVIDER);
				location.setLatitude(ClipboardHelper.parseDouble(arr[0], 0));
				location.setLongitude(ClipboardHelper.parseDouble(arr[1], 0));
				lastLocation = location;
			}
		}
	}

	/**
	 * Asks the Geocoder for one result and joins its non-empty address lines with ', '. For
	 * example, lines 'Main St' and 'Town' give 'Main St, Town'. Returns null when there is no
	 * result or the lookup throws IOException; an address with no non-empty line gives an empty
	 * string.
	 */
	public String getAddressFromCoordinates(double lat, double lng) {
		Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
		List<Address> addresses;
		String returnAddress = null;
		try {
			addresses = geocoder.getFromLocation(lat, lng, 1);
			if (addresses.size() > 0) {
				StringBuilder fullAddress = new StringBuilder();
				Address address = addresses.get(0);
				int maximumAddressLineIndex = address.getMaxAddressLineIndex();
				for (int i = 0; i <= maximumAddressLineIndex; i++) {
					String line = address.getAddressLine(i);
					if (!TextUtils.isEmpty(line)) {
						fullAddress.append(address.getAddressLine(i)).append(
								", ");
					}
				}
				int length = fullAddress.length();
				// Each appended line plus its separator is at least three characters, so a length
				// above 2 means a trailing ', ' exists to remove.
				if (length > 2)
					fullAddress.delete(length - 2, length);
				returnAddress = fullAddress.toString();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return returnAddress;
	}

	/**
	 * Returns the name of the enabled provider that best fits these criteria; enabledOnly is true,
	 * so disabled providers are never chosen.
	 */
	public String getBestProvider(LocationManager locationManager) {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAltitudeRequired(true);
		criteria.setBearingRequired(true);
		criteria.setSpeedRequired(true);
		criteria.setCostAllowed(true);
		return locationManager.getBestProvider(criteria, true);
	}

	/**
	 * Uses Java's default double-to-text conversion for both pairs, putting origin as the start
	 * and dest as the destination of the directions link.
	 */
	public String buildDirectionsUrl(LatLng origin, LatLng dest) {
		String format = "http://maps.google.com/maps?saddr=%1$s,%2$s&daddr=%3$s,%4$s";
		return String.format(format, "" + origin.latitude, "" + origin.longitude,
				"" + dest.latitude, "" + dest.longitude);
	}

	/**
	 * The title goes in parentheses after the coordinates, and the zoom level is fixed at 14.
	 */
	public String buildPlaceUrl(LatLng latLng, String title) {
		String format = "http://maps.google.com/maps?q=loc:%1$s,%2$s(%3$s)&z=14";
		return String.format(format, "" + latLng.latitude, "" + latLng.longitude,
				title);
	}

	/**
	 * Latitude and longitude fill both the map centre and the marker; the size part is width x
	 * height, so 300 and 200 give '300x200'.
	 */
	public String buildStaticMapUrl(String latitude, String longitude,
			int zoom, int width, int height) {
		String url = "https://maps.googleapis.com/maps/api/staticmap?center=%s,%s&zoom=%d&size=%dx%d&markers=color:purple|%s,%s";
		return String.format(url, latitude, longitude, zoom, width, height,
				latitude, longitude);
	}

	/**
	 * Builds the dialog text from string resources and passes it, with the listener, to
	 * DialogHelper.
	 */
	public void showEnableGooglePlayServicesDialog(
			BaseSlidingFragmentActivity activity, ClickHandler.ClickCallback listener) {
		String open = "" + mRes.getString(R.string.ok);
		String cancel = mRes.getString(R.string.cancel);
		String mess = mRes.getString(R.string.need_install_play_service);
		String title = mRes.getString(R.string.note_title);
		DialogHelper.getInstance(activity).show(activity.getSupportFragmentManager(), title,
				mess, open, cancel, listener, null, 142);
	}

	/**
	 * When providers are on or no fix is cached, a cached fix with an already connected client is
	 * delivered below; otherwise the client is started, and the answer comes later through
	 * onConnected or locationListener. When providers are off and a fix is cached, that fix is
	 * delivered at once. For example, with GPS off and a fix restored from preferences, the
	 * callback gets it immediately without any connection.
	 */
	public void requestLocation(LocationCallback locationCall) {
		callback = locationCall;
		if (isLocationEnabled() || lastLocation == null) {
			if (lastLocation != null && googleApiClient != null && googleApiClient.isConnected()) {
				if (callback == null)
					return;
			} else {
				startLocationUpdates();
				return;
			}

		}
		if (callback != null)
			callback.onLocationReceived(lastLocation);
	}

	/**
	 * True only when both the network and GPS providers are on; one of them alone gives false.
	 */
	public boolean isLocationEnabled() {
		boolean network = mLocManager
				.isProviderEnabled("network");
		boolean gps = mLocManager.isProviderEnabled("gps");
		return network && gps;
	}

	public void showTurnOnLocationDialog(BaseSlidingFragmentActivity activity, ClickHandler.ClickCallback listener) {
		String open = "" + mRes.getString(R.string.ok);
		String cancel = mRes.getString(R.string.cancel);
		String mess = mRes.getString(R.string.need_turn_on_location);
		String title = mRes.getString(R.string.note_title);
		DialogHelper.getInstance(activity).show(activity.getSupportFragmentManager(), title, mess, open, cancel, listener, null,
				1019);
	}

	public void setLocationCallback(LocationCallback locationCallback) {
		callback = locationCallback;
	}

	public boolean isGcmAvailable() {
		return gcmHelper.isPlayServicesAvailable();
	}


	public boolean isOpenGlEs2Supported() {

		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo configurationInfo = activityManager
				.getDeviceConfigurationInfo();
		int glEsVersion = configurationInfo.reqGlEsVersion;
		String glEsVersionV2 = configurationInfo.getGlEsVersion();
		AppLogger.warn(tag,
				"glEsVersionV2Available---getGlEsVersion : " + glEsVersionV2
						+ " reqGlEsVersion: " + glEsVersion);

		// reqGlEsVersion holds the major version in its upper 16 bits and the minor in its lower
		// 16, so 0x20000 is 2.0 and every later version also passes.
		return glEsVersion >= 0x20000;
	}

	public boolean hasLocationPermission() {

		// Either coarse or fine permission is enough.
		return PermissionHelper.hasPermission(mContext, permission.ACCESS_COARSE_LOCATION) || PermissionHelper.hasPermission(mContext, permission.ACCESS_FINE_LOCATION);
	}

	/**
	 * Builds the client and request only when either is missing, so repeated calls reuse the same
	 * client.
	 */
	public void startLocationUpdates() {
		if (googleApiClient == null || locationRequest == null)
			buildGoogleApiClient();
		googleApiClient.connect();
	}

	/**
	 * Removes updates and disconnects only when connected, but always clears both fields, so the
	 * next start builds a fresh client.
	 */
	public void stopLocationUpdates() {
		if (googleApiClient != null && googleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
			googleApiClient.disconnect();
		}
		googleApiClient = null;
		locationRequest = null;
	}

	/**
	 * Needs both the saved text and a parsed fix; a malformed saved value gives the first without
	 * the second.
	 */
	public boolean hasCachedLocation() {
		return !TextUtils.isEmpty(lastLocationString) && lastLocation != null;
	}

	/**
	 * onLocationFailed is called only on connection suspension or failure, not when no fix is
	 * available.
	 */
	public interface LocationCallback {
		void onLocationReceived(Location location);

		void onLocationFailed();
	}

	public String getAddress(double lat, double lng) {
		return getAddressFromCoordinates(lat, lng);
	}

	public boolean isPlayServicesAvailable() {
		return isGcmAvailable();
	}

	public boolean isGpsEnabled() {
		return mLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public boolean isNetworkLocationEnabled() {
		return mLocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/** Asks for a fresh fix; it reaches the callback that is set. */
	public void refreshLocation() {
		// On a connected client, adds periodic updates to the existing connection; otherwise
		// connects, and onConnected then delivers the last known fix or requests updates.
		if (googleApiClient != null && locationRequest != null && googleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener);
		} else {
			startLocationUpdates();
		}
	}

	public void showLocationSettingsDialog(BaseSlidingFragmentActivity activity, ClickHandler.ClickCallback listener) {
		showTurnOnLocationDialog(activity, listener);
	}

	public void showPlayServicesDialog(BaseSlidingFragmentActivity activity, ClickHandler.ClickCallback listener) {
		showEnableGooglePlayServicesDialog(activity, listener);
	}
}
