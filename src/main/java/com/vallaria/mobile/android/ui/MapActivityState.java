package com.vallaria.mobile.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Display;

import androidx.fragment.app.DialogFragment;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.GPSFix;
import com.vallaria.mobile.IDevice;
import com.vallaria.mobile.IGPS;
import com.vallaria.mobile.android.AndroidDevice;
import com.vallaria.mobile.android.EcMobileAndroid;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Abstract base for map screens. It connects a GoogleApiClient for location, tracks the markers it
 * adds, and reads the b* layout flags in onMapReady, so subclasses must set those flags before the
 * map is ready.
 */
abstract public class MapActivityState extends UIActivityState implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * addMarker matches these values exactly. Only red, green, yellow, blue and cyan map to a
	 * marker hue; black, white and any other value keep the stock icon.
	 */
	public static final int COLOR_RED = 0xFFB80000;
	public static final int COLOR_GREEN = 0xFF00B800;
	public static final int COLOR_YELLOW = 0xFFDDDD22;
	public static final int COLOR_BLACK = 0xFF000000;
	public static final int COLOR_WHITE = 0xFFFFFFFF;
	public static final int COLOR_BLUE = 0xFF4444CC;
	public static final int COLOR_CYAN = 0xFF00AAAA;
	/**
	 * Sentinel meaning "no color requested". addMarker then leaves the stock marker icon.
	 */
	public static final int COLOR_DEFAULT = Integer.MIN_VALUE;
	public static final int COLOR_CLEAR = 0x000C13A7;

	protected GoogleMap map;
	protected GoogleApiClient googleApiClient;
	/**
	 * Holds only markers added through addMarker, and is emptied by clearMarkers.
	 * centerMapOnMarkers and onConnected rely on it.
	 */
	protected ArrayList<Marker> aMarkers;
	
	//for enabling Google Play Play error handling
	private boolean bResolvingError = false;
	/**
	 * Bundle key that keeps bResolvingError across recreation, so a resolution already in progress
	 * is not started a second time.
	 */
	private static final String STATE_RESOLVING_ERROR = "resolving_error";
	/**
	 * Shared by startResolutionForResult and the error dialog, so onActivityResult can recognise
	 * both results.
	 */
	private static final int REQUEST_RESOLVE_ERROR = 1001;
	private static final String DIALOG_ERROR = "dialog_error";
	
	//layout overrides, can be set by subclasses
	protected boolean bAutoAdjustMapSize;
	protected boolean bCenterMapAtMyLocation;
	protected boolean bEnableMyLocation;
	protected boolean bEnableMapToolbar;
	protected boolean bEnableZoom;
	
	// common variables
	protected Object location;

	//-------------------------------------------------------------
	// constructor
	//-------------------------------------------------------------
	public MapActivityState() {
		// Defaults; a subclass overrides them in its own constructor after this one runs.
		aMarkers = new ArrayList<Marker>();
		
		bAutoAdjustMapSize = false;
		bCenterMapAtMyLocation = true;
		bEnableMyLocation = true;
		bEnableMapToolbar = false;
		bEnableZoom = true;
	}
	
    //-------------------------------------------------------------
	// activity event related methods
    //-------------------------------------------------------------
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the bundle is null, so the flag starts false.
        bResolvingError = savedInstanceState != null && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);

		// Create an instance of GoogleAPIClient. This is for geo-location services.
		googleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
    }
	
    @Override
    protected void onStart() {
        super.onStart();
        // While a resolution is pending, connecting again would only raise another failure.
        // onActivityResult reconnects instead.
        if (!bResolvingError) {
        	googleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
    	// Paired with the connect in onStart.
    	googleApiClient.disconnect();
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_RESOLVING_ERROR, bResolvingError);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (bAutoAdjustMapSize) {
        	adjustMapSize();
        }
    }
    
	// runs when the map has been drawn. this will cause the location, if provided, to be displayed on the map.
	public void onMapReady(GoogleMap mapWhenReady) {
		// The map stays null until this call, and every helper that checks map returns early
		// before then.
		map = mapWhenReady;
		
		if (bAutoAdjustMapSize) {
			this.adjustMapSize();
		}
		
		UiSettings mapSettings = map.getUiSettings();
		mapSettings.setZoomControlsEnabled(bEnableZoom);
		mapSettings.setZoomGesturesEnabled(bEnableZoom);
		mapSettings.setMapToolbarEnabled(bEnableMapToolbar);

		// setMyLocationEnabled throws a SecurityException without location permission, so it is
		// only turned on when permission is held.
		if (((EcMobileAndroid)app).haveLocationPermission()) {
			map.setMyLocationEnabled(bEnableMyLocation);
		} else {
			map.setMyLocationEnabled(false);
		}

		if (location != null) {
			// A null result means location was not a Location or could not be placed. Only then
			// does the map fall back to the device position.
			if (this.addMarker(location) == null && bCenterMapAtMyLocation) {
				centerMapAtMyLocation();
			}
		}

	}

	// runs when we receive a response back from Google Play Services
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_RESOLVE_ERROR) { // user has resolved Google Play Services error
            // Cleared whatever the result, so onStart can connect again. Reconnect only on
            // RESULT_OK, and only if no connection is already under way.
            bResolvingError = false;
            if (resultCode == RESULT_OK) { // Make sure the app is not already connected or attempting to connect
                if (!googleApiClient.isConnecting() && !googleApiClient.isConnected()) {
                	googleApiClient.connect();
                }
            }
        }
        else { // call super method for all possibilities not handled above
        	super.onActivityResult(requestCode, resultCode, data);
        }
    }
	
	
	//-------------------------------------------------------------
	// interface methods related to Google Maps
	//-------------------------------------------------------------

    @Override
    public void onConnectionSuspended(int cause) {
        // The connection has been interrupted.
    }

    /**
     * Called when we connected to Google Play Services, center the map at the current location if there are no markers yet.
     */
	@Override
	public void onConnected(Bundle connectionHint) {
		// Skipped once markers exist, so the device position does not pull the camera away from
		// them.
		if (bCenterMapAtMyLocation && aMarkers.size() == 0) {
			// The (int) cast truncates toward zero, so a position with both coordinates between -1
			// and 1 degrees counts as unmoved; for example 0.7 becomes 0.
			if (map != null && ((int)map.getCameraPosition().target.latitude == 0 && (int)map.getCameraPosition().target.longitude == 0)) {
				centerMapAtMyLocation();
			}
		}
	}

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Handle connection failure.
        if (bResolvingError) { // already attempting to resolve an error
            // A resolution activity or error dialog is already showing; further failures are
            // ignored until it ends.
            return;
        } else if (result.hasResolution()) {
            try {
                // Set before launching, so failures that arrive while the resolution activity is
                // up return early.
                bResolvingError = true;
                result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) { // There was an error with the resolution intent. Try again.
            	bResolvingError = false;
            	googleApiClient.connect();
            }
        } else { // Show dialog using GoogleApiAvailability.getErrorDialog()
        	showErrorDialog(result.getErrorCode());
            // Stays true until the dialog is dismissed and onDialogDismissed clears it.
            bResolvingError = true;
        }
    }
    
    
    /* Creates a dialog for an error message */
    private void showErrorDialog(int errorCode) {
        // Create a fragment for the error dialog
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        // The code travels in the arguments, so the fragment can rebuild its dialog after
        // recreation.
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "errordialog");
    }
    
    /* Called from ErrorDialogFragment when the dialog is dismissed. */
    public void onDialogDismissed() {
        // Only clears the flag; the next onStart makes the connection.
        bResolvingError = false;
    }

    /* A fragment to display an error dialog */
    public static class ErrorDialogFragment extends DialogFragment {
        /**
         * The framework re-creates fragments through this public no-argument constructor.
         */
        public ErrorDialogFragment() { }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt(DIALOG_ERROR);
            // Same request code, so a resolution started from the dialog also ends in
            // onActivityResult.
            return GoogleApiAvailability.getInstance().getErrorDialog(this.getActivity(), errorCode, REQUEST_RESOLVE_ERROR);
        }

        /**
         * Assumes the host activity is a MapActivityState; the cast fails otherwise.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            ((MapActivityState)getActivity()).onDialogDismissed();
        }
    }

	//-------------------------------------------------------------
	// Map helper methods
	//-------------------------------------------------------------
    /**
     * Clears all markers from the map.
     */
	public void clearMarkers() {
		if (map != null) {
			// map.clear removes every object on the map. The list is emptied even when the map is
			// not ready, so centering never uses stale markers.
			map.clear();
		}
		aMarkers.clear();
	}
    
	/**
	 * Returns the last location that we know about, from Google Play Services or the system location providers.
	 *
	 * @return Location, or null if none is known
	 */
    protected Location getLastLocation() {

		EcMobileAndroid deviceApp = (EcMobileAndroid)this.app;
		int iLocationPermissionLevel = deviceApp.getLocationPermissionLevel();

		// Level above 0 means some location permission. Level 2 also allows the GPS and passive
		// providers, so level 1 reads only the network provider.
		if (iLocationPermissionLevel > 0) {
			// Device has permission to access location services.

			// if it's connected, then use the Google Play Services way to get the last location
			if (googleApiClient != null && googleApiClient.isConnected()) {
				// The fused result is returned as is, even when null; the LocationManager
				// providers are not tried in that case.
				return LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
			}
			// else it's not connected, so we try to get the last known location from the providers available

			LocationManager locManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
			Location lastLocation = null;

			// Providers are tried in the order GPS, network, passive; the first non-null location
			// wins.
			if (iLocationPermissionLevel == 2) {
				// permission level 2 also allows the GPS and passive providers
				lastLocation = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (lastLocation == null) {
				lastLocation = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (lastLocation == null && iLocationPermissionLevel == 2) {
				lastLocation = locManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			}

			return lastLocation;

		} else {
			// Device doesn't have location permissions; a GPS fix is not converted to a Location, so null is returned.
			IDevice device = this.app.getDevice();
			if (device.hasGPS()) {
				IGPS gps = device.getGPS();
				GPSFix fx = gps != null ? gps.getLastKnownLocation() : null;
				if (fx != null && !gps.allowFakeLocations()) {
					boolean bIsFakeLocation = fx.bIsFakeLocation;
				}
			}
		}

		return null;
    }
    
    /**
     * Sets the map width to the display width and its height to the smaller display dimension.
     */
    protected void adjustMapSize() {
    	try {
        	// size[0] is the width and size[1] the height. The height is capped at the width:
        	// 1080x1920 gives 1080x1080, while 1920x1080 stays 1920x1080. A missing fragment or
        	// view lands in the catch and is only logged.
        	int[] size = ((AndroidDevice)this.app.getDevice()).getDisplaySize();
    		SupportMapFragment mapFrag = (SupportMapFragment) this.getSupportFragmentManager().findFragmentById(com.vallaria.mobile.R.id.map);
    		mapFrag.getView().getLayoutParams().width = size[0];
    		mapFrag.getView().getLayoutParams().height = Math.min(size[0], size[1]);
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }

    /**
     * Adds a marker on the map for a location object.
     *
     * @param loc the location object (only a Location is supported)
     * @return the new marker, or null
     */
    public Marker addMarker(Object loc) { return this.addMarker(loc, COLOR_DEFAULT);	}

    /**
     * Adds a marker on the map for a location object.
     *
     * @param loc location object (only a Location is supported)
     * @param iColor the color of the marker
     */
    public Marker addMarker(Object loc, int iColor) {
    	// Only an android.location.Location gives a marker, with an empty title. Null or any other
    	// type returns null.
    	if (loc != null) {
    		if (loc instanceof android.location.Location) {
                android.location.Location locAndroid = (android.location.Location)loc;
                if (locAndroid != null) {
                	return addMarker(locAndroid.getLatitude(), locAndroid.getLongitude(), "", iColor);
                }
            }

    	}
    	return null;
    }

    /** Adds a marker on the map based on an Android Location object. */
    public Marker addMarker(android.location.Location loc, String sTitle, int iColor) {
    	// loc must not be null.
    	return this.addMarker(loc.getLatitude(), loc.getLongitude(), sTitle, iColor);
    }

    /**
     * Adds a marker on the map for a latitude/longitude coordinate.
     *
     * @param iColor the color of the marker
     */
    public Marker addMarker(double dblLat, double dblLng, String sTitle, int iColor) {
    	return this.addMarker(dblLat, dblLng, sTitle, null, iColor);
    }
    
    /**
     * Adds a marker on the map, with an optional custom rendering.
     *
     * @param iColor the color of the marker
     */
    public Marker addMarker(double dblLat, double dblLng, String sTitle, GoogleMap.InfoWindowAdapter reneder, int iColor) {
    	// NaN coordinates return null without touching the map.
    	if (Double.isNaN(dblLat) || Double.isNaN(dblLng)) {
    		return null;
    	}
    	
    	// Any exception, including a map that is not ready yet, is logged and turned into a null
    	// return, so callers must allow for null.
    	try {
	    	LatLng gpsLoc = new LatLng(dblLat, dblLng);
	
	    	MarkerOptions mkrOptions = new MarkerOptions()
	    		.position(gpsLoc);
	
	    	if (iColor != COLOR_DEFAULT) { // in order to avoid having the individual icon files, this method allows you to assign a pre-defined color to a marker.
		    	float fltColor = Float.NaN;
		        switch(iColor) {
		        case COLOR_RED: fltColor = BitmapDescriptorFactory.HUE_RED; break;
		        case COLOR_GREEN: fltColor = BitmapDescriptorFactory.HUE_GREEN; break;
		        case COLOR_YELLOW: fltColor = BitmapDescriptorFactory.HUE_YELLOW; break;
		        case COLOR_BLUE: fltColor = BitmapDescriptorFactory.HUE_BLUE; break;
		        case COLOR_CYAN: fltColor = BitmapDescriptorFactory.HUE_CYAN; break;
		        }
		        if (!Float.isNaN(fltColor))
		        	mkrOptions.icon(BitmapDescriptorFactory.defaultMarker(fltColor));
	    	}
	    	Marker newMarker = map.addMarker(mkrOptions);
	
	    	// The adapter is set on the whole map and replaces any earlier one for all markers. No
	    	// title is set in that case.
	    	if (reneder != null) {
                map.setInfoWindowAdapter(reneder);
	    	} else if (!EcUtil.isNullEmpty(sTitle)) {
	            // Coordinates of exactly 0,0 count as not found: the text moves to the snippet
	            // under a fixed title.
	            if (!Double.isNaN(dblLat) && !Double.isNaN(dblLat) && (dblLat != 0 || dblLng != 0) ) {
	            	newMarker.setTitle(sTitle);
	            } else {
	            	newMarker.setSnippet(sTitle);
	            	newMarker.setTitle("latitude/longitude coordinates not found for:");
	            }
	    	}
	
	    	// Tracked so centerMapOnMarkers can include it later.
	    	aMarkers.add(newMarker);
	
	    	// move the camera to the new marker
	    	map.animateCamera(CameraUpdateFactory.newLatLngZoom(gpsLoc, 16.0f));
	    	
	    	return newMarker;
	    	
    	} catch (Exception ex){
    		ex.printStackTrace();
    		return null;	
    	}
    }

    /**
     * Causes the map to be centered at the location defined by the device.
     */
    protected void centerMapAtMyLocation() { centerMapAtMyLocation(16.0f); }

    /**
     * Causes the map to be centered at the location defined by the device.
     *
     * @param zoomLevel The desired zoom level of the map (1.0: world-level; 8.0: town-level, 16.0: street level, 21.0: building level)
     */
    protected void centerMapAtMyLocation(float zoomLevel) {
		// No-op when centering is switched off or the map is not ready yet.
		if (!bCenterMapAtMyLocation || map == null) {
			return;
		}

		CameraUpdate updateCameraPosition = null;

		EcMobileAndroid deviceApp = (EcMobileAndroid)this.app;
		int iLocationPermissionLevel = deviceApp.getLocationPermissionLevel();

		if (iLocationPermissionLevel > 0) {
			// Device has permission to access location services.

			if (googleApiClient.isConnected()) {
				// If Google Play Services is connected, use it to get the last location.
				android.location.Location locGooglePlay = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
				// A null or NaN fused location leaves the update null, which leads to the locale
				// fallback below.
				if(locGooglePlay != null && !Double.isNaN(locGooglePlay.getLatitude()) && !Double.isNaN(locGooglePlay.getLongitude())) {
					updateCameraPosition = CameraUpdateFactory.newLatLngZoom(new LatLng(locGooglePlay.getLatitude(), locGooglePlay.getLongitude()), zoomLevel);

				}

			} else {
				// Else Google Play Services is NOT connected, so we try to get the last known location from the providers available.
				LocationManager locManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
				android.location.Location lastLocation = null;

				if (iLocationPermissionLevel == 2) {
					// permission level 2 also allows the GPS and passive providers
					lastLocation = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
				if (lastLocation == null) {
					lastLocation = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
				if (lastLocation == null && iLocationPermissionLevel == 2) {
					lastLocation = locManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
				}


				// Same provider order as getLastLocation: GPS, network, then passive.
				if (lastLocation != null && !Double.isNaN(lastLocation.getLatitude()) && !Double.isNaN(lastLocation.getLongitude())) {
					updateCameraPosition = CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), zoomLevel);

				}

			}

		} else {
			// Device doesn't have location permissions, so get the location via the device's GPS.
			IDevice device = deviceApp.getDevice();
			if (device.hasGPS()) {
				IGPS gps = device.getGPS();
	        	GPSFix fx = gps != null ? gps.getLastKnownLocation() : null;
	        	// A fix is used only when fake locations are allowed or the fix is not fake.
	        	if (fx != null && (gps.allowFakeLocations() || !fx.bIsFakeLocation)) {
					if (!Double.isNaN(fx.getLatitude()) && !Double.isNaN(fx.getLongitude())) {
						updateCameraPosition = CameraUpdateFactory.newLatLngZoom(new LatLng(fx.getLatitude(), fx.getLongitude()), zoomLevel);

					}
	        	}
			}
		}

		// Fallback only for a US or Canada default locale. Elsewhere, with no location, the camera
		// is left where it is.
		if (updateCameraPosition == null) {
			Locale locale = Locale.getDefault();
			String sCountryCode = locale.getCountry();
			if (Locale.US.getCountry().equals(sCountryCode) || Locale.CANADA.getCountry().equals(sCountryCode)) {
				updateCameraPosition = CameraUpdateFactory.newLatLngZoom(new LatLng(40, -97), 3.0f); // center the camera at the middle of the United States
			}

		}

		if (updateCameraPosition != null) {
			this.map.animateCamera(updateCameraPosition);

		}
    }
    
    /**
     * Centers the map such that all markers are visible, if there are multiple markers.
     * If there is only one marker, just center the map on that.
     */
    protected void centerMapOnMarkers() {
    	if (map == null) {
    		return;
    	}
    	
    	// A single marker gets the same zoom 16 as addMarker, instead of bounds around one point.
    	if (aMarkers.size() == 1) {
    		LatLng latLng =  aMarkers.get(0).getPosition();
    		map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16.0f));
    		
    	}
    	else if (aMarkers.size() > 1) {
            // NaN marks "not yet set". The first marker initialises all four values.
            double dblMinLat = Double.NaN;
            double dblMaxLat = Double.NaN;
            double dblMinLon = Double.NaN; // NaN as unassigned/undefined min/max coordinates
            double dblMaxLon = Double.NaN;

    		for (int i=0; i < aMarkers.size(); i++) {
    			LatLng latLng = aMarkers.get(i).getPosition();
    			if (Double.isNaN(dblMinLat)) { // initialize
                    dblMinLat = latLng.latitude;
                } else {
                	dblMinLat = Math.min(latLng.latitude, dblMinLat);
                }
	            if (Double.isNaN(dblMaxLat)) { // initialize
	            	dblMaxLat = latLng.latitude;
	            } else {
	            	dblMaxLat = Math.max(latLng.latitude, dblMaxLat);
	            }
	            if (Double.isNaN(dblMinLon)) { // initialize
	            	dblMinLon = latLng.longitude;
	            } else {
	            	dblMinLon = Math.min(latLng.longitude, dblMinLon);
	            }
	            if (Double.isNaN(dblMaxLon)) { // initialize
                	dblMaxLon = latLng.longitude;
                } else {
                	dblMaxLon = Math.max(latLng.longitude, dblMaxLon);
                }
    		}
    		
    		if (!Double.isNaN(dblMinLat) && !Double.isNaN(dblMaxLat) &&
    			!Double.isNaN(dblMinLon) && !Double.isNaN(dblMaxLon) ) {
    			
				LatLngBounds bounds = new LatLngBounds(new LatLng(dblMinLat, dblMinLon), new LatLng(dblMaxLat, dblMaxLon));    			
	    		Display display = getWindowManager().getDefaultDisplay();
	    		int deviceWidth = display.getWidth();
	    		int deviceHeight = display.getHeight();
	    		
	    		// This overload takes an explicit size, so it can run before the map has been laid
	    		// out. The box is a square of the smaller display side with 100 px padding;
	    		// 1080x1920 gives a 1080x1080 box.
	    		map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, Math.min(deviceWidth, deviceHeight), Math.min(deviceWidth, deviceHeight), 100));
    		}
    	}
    }

	/**
	 * Returns an GoogleMap.OnMapClickListener that centers the map on all the markers that have been added to the map.
	 *
	 * @return GoogleMap.OnMapClickListener
	 */
	public GoogleMap.OnMapClickListener getCenterMapOnClickListener() {
		// Any tap on the map re-fits the camera to all tracked markers.
		return new GoogleMap.OnMapClickListener() {
			@Override public void onMapClick(LatLng latLng) {
				if (map != null) {
					// The user clicked on the map.
					centerMapOnMarkers();
				}
			}
		};
	}

}
