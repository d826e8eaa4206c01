/*
 * Shows a map with a marker for the device's last known location and one marker for each stop in
 * the app's data. The map loads asynchronously, so all marker work happens in onMapReady, after
 * the base class has stored the map and applied its settings. Each stop's title is built from its
 * type, job count, scheduled time and job numbers. Stops without stored coordinates are geocoded
 * through the device GPS. The camera is then fitted to all markers, and a map click fits it again.
 */
package com.vallaria.mobile.android.ui;

import android.location.Location;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IGPS;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.JobStopItem;
import com.vallaria.mobile.data.StopItem;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import java.util.Date;
import java.util.TimeZone;

/**
 * MapUI displays a full-screen map with the last known location and the route's stops.
 */
public class MapUI extends MapActivityState {

    public MapUI() {
    }

    @Override
    public void createUI() {
        this.setContentView(com.vallaria.mobile.R.layout.mapui);

        // get a reference to the map and initialize it (when it is ready, it will call onMapReady)
		SupportMapFragment mapFrag = (SupportMapFragment)this.getSupportFragmentManager().findFragmentById(com.vallaria.mobile.R.id.map);
		// getMapAsync calls onMapReady later; until then the inherited map field is null and no
		// marker can be added.
		mapFrag.getMapAsync(this);
	}

    // runs when the map has been drawn. this adds markers for the last known location and for each stop.
	@Override
	public void onMapReady(GoogleMap mapWhenReady) {
		// Must run first because it assigns the map field that every addMarker call below uses.
		super.onMapReady(mapWhenReady);

        IGPS gps = null;

        Location locLastKnown = this.getLastLocation();
		if(locLastKnown != null) {
			double lat = locLastKnown.getLatitude();
			double lon = locLastKnown.getLongitude();
			if (EcUtil.isValidCoordinate(lat, lon)) {
				Marker mkrLastKnown = this.addMarker(locLastKnown, "My Location", COLOR_BLUE);
                // The blue hue set by addMarker is replaced by the van icon.
                mkrLastKnown.setIcon(BitmapDescriptorFactory.fromResource(com.vallaria.mobile.R.drawable.van));
                // This gps is reused for geocoding in the stop loop; without a valid last location
                // it stays null and is fetched there instead.
                gps = this.app.getDevice().getGPS();
                String sTimezone = gps != null ? gps.getTimezoneForLocation(lat, lon) : null;
                TimeZone tz =  EcUtil.isNullEmpty(sTimezone) ? null : TimeZone.getTimeZone(sTimezone);
                mkrLastKnown.setSnippet("Last updated: " + EcUtil.getTimeStr(new Date(locLastKnown.getTime()), tz, true, 0, false, true));
			}
		}

        ApplicationData appData = this.app.getData();

		StringBuffer sb = new StringBuffer();
		for (int i=0; i < appData.vStops.size(); i++) {
			int iColor = MapActivityState.COLOR_DEFAULT;
			sb.setLength(0);
            StopItem si = (StopItem)appData.vStops.elementAt(i);
            // Worked label: type "B", numJobStops 2, ScheduledTime "10:30", jobs 101 and 102 give
            // "DL+PU(2) 10:30  101,102". Any other type adds no prefix and keeps the default
            // color.
            if (si.StopType.equals("P")) {
                sb.append("PU");
                iColor = MapActivityState.COLOR_GREEN;
            } else if (si.StopType.equals("B")) {
                sb.append("DL+PU");
                iColor = MapActivityState.COLOR_YELLOW;
            } else if (si.StopType.equals("D")) {
                sb.append("DL");
                iColor = MapActivityState.COLOR_RED;
            }
            if (si.numJobStops > 1) {
                sb.append("(");
                sb.append(si.numJobStops);
                sb.append(")");
            }
            if (!EcUtil.isNullEmpty(si.ScheduledTime)) {
			    sb.append(" ");
                sb.append(si.ScheduledTime);
                sb.append("  ");
            } else {
                // Without a scheduled time, a one-job pickup reads "PU:  101".
                sb.append(":  ");
            }
			for (int j=0; j < si.vJobStops.size(); j++) {
				if (j > 0) {
					sb.append(",");
				}
				JobStopItem jsi = (JobStopItem)si.vJobStops.elementAt(j);
				sb.append(jsi.JobNumber);
            }
            
            // see if geocoding is needed
            double dblLat = Double.NaN;
            double dblLon = Double.NaN;
            if (si.hasLatLon()) {
            	dblLat = si.getLatitude();
				dblLon = si.getLongitude();

			} else {
	            	// need to geocode the location
	            	if (gps == null) {
	            		gps = this.app.getDevice().getGPS();
	            	}
	            	if (gps != null) {
	            		double[] dblLatLon = gps.geoCode(si.getAddrString());
	            		// Only a result with at least two entries is used: latitude first, then
	            		// longitude. Otherwise both values stay NaN.
	            		if (dblLatLon != null && dblLatLon.length > 1) {
                            dblLat = dblLatLon[0];
                            dblLon = dblLatLon[1];
	            		}
	            	}
			}
            
            Marker mkrStop = EcUtil.isValidCoordinate(dblLat, dblLon)
	                  ? this.addMarker(dblLat, dblLon, sb.toString(), iColor)
	                  : null;
	        // The buffer is reused for the snippet: "Depot, 1 Main St", or only the address when
	        // the trimmed name is empty.
	        sb.setLength(0);
	        if (mkrStop != null) {
                String sName = si.getName().trim();
                sb.append(sName);
                if (sb.length() > 0) {
                	sb.append(", ");
                }
                sb.append(si.getAddrString());
                mkrStop.setSnippet(sb.toString());
	        }
		}
		
		// Runs after every marker exists, so it overrides the per-marker camera moves made by
		// addMarker.
		this.centerMapOnMarkers();
		this.map.setOnMapClickListener(this.getCenterMapOnClickListener());
	}
	

    @Override
    public void onBackPressed() {
    	// Back skips the default handling and asks the app to change state instead.
    	this.app.transitionState(5);
    }
}
