/*
 * Location service contract covering enabling and starting updates and reading the latest position
 * as GPSFix objects or as raw coordinates. It also covers geocoding an address, timezone lookup
 * and managing GPS.EcGeofence geofences, including a callback that reports a crossed fence.
 */
package com.vallaria.mobile;

import java.util.Vector;

public interface IGPS
{
	public boolean isEnabled();
	public boolean allowFakeLocations();
	public void promptToEnable();
	public boolean start();
	public void stop();
	public GPSFix getLastKnownLocation();
	public boolean sendMapData();
	public int getEnabledStatus();
	public GPSFix getLastFix();
	public String getTimezoneForLocation(double latitude, double longitude);

	public double getLatitude();
	public double getLongitude();
	public double[] geoCode(String addressString);
	
    public boolean addGeofence(GPS.EcGeofence geofence);

    public void removeAllGeofences();
    public void removeGeofence(GPS.EcGeofence geofence);
    public void addGeofences(Vector geofences);
	public Vector getGeofences(String type);
	public void geofenceCrossed(int direction, String providerID);

	public String getFakeLocationMessage();
}
