/*
 * Shows a snapshot of the latest GPS fix alongside the app's GPS send counters. createUI only
 * binds the label views. showUI fills them each time the activity gains focus, reading the last
 * fix from the device GPS and the counters from the application data. When there is no fix yet,
 * every label keeps its earlier text.
 */
package com.vallaria.mobile.android.ui;

import android.widget.TextView;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.GPSFix;
import com.vallaria.mobile.R;
import com.vallaria.mobile.android.GPSAndroid;
import com.vallaria.mobile.data.ApplicationData;

public class GpsInfoUI extends UIActivityState
{
	private TextView lblProvider;
	private TextView lblTime;
	private TextView lblLatitude;
	private TextView lblLongitude;
	private TextView lblNumSatellites;
	private TextView lblHeading;
	private TextView lblAltitude;
	private TextView lblSpeed;
	private TextView lblFixesReceived;
	private TextView lblFixesQueued;
	private TextView lblLastSent;

	protected void createUI()
	{
		setContentView(R.layout.gpsinfoui);
		setTitle("GPS Status");

		lblProvider = (TextView)findViewById(R.id.lblProvider);
		lblTime = (TextView)findViewById(R.id.lblTime);
		lblLatitude = (TextView)findViewById(R.id.lblLatitude);
		lblLongitude = (TextView)findViewById(R.id.lblLongitude);
		lblNumSatellites = (TextView)findViewById(R.id.lblNumSatellites);
		lblHeading = (TextView)findViewById(R.id.lblHeading);
		lblAltitude = (TextView)findViewById(R.id.lblAltitude);
		lblSpeed = (TextView)findViewById(R.id.lblSpeed);
		lblFixesReceived = (TextView)findViewById(R.id.lblNumFixesReceived);
		lblFixesQueued = (TextView)findViewById(R.id.lblNumFixesQueued);
		lblLastSent = (TextView)findViewById(R.id.lblLastSent);
	}

    protected void showUI(boolean hasFocus)
    {
    	if(hasFocus)
    	{
    		// The cast assumes the device GPS is a GPSAndroid; any other type throws
    		// ClassCastException.
    		GPSAndroid gps = (GPSAndroid)app.getDevice().getGPS();
    		GPSFix lastFix = gps.getLastFix();
    		if(lastFix!=null)
    		{
    			ApplicationData appData = app.getData();

    			lblProvider.setText(lastFix.provider);
    			lblTime.setText(lastFix.TimeStampString);
    			lblLatitude.setText(Double.toString(lastFix.getLatitude()));
    			lblLongitude.setText(Double.toString(lastFix.getLongitude()));
    			lblNumSatellites.setText(Integer.toString(lastFix.NumberOfSatsUsed));
    			lblHeading.setText(Float.toString(lastFix.TravelDirection));
    			lblAltitude.setText(
    				Float.toString(lastFix.Altitude) + " m (" + Integer.toString(Math.round(lastFix.Altitude*3.28f)) + " ft)");
    			lblSpeed.setText(
    				Float.toString(lastFix.Speed) + " km/hr (" + Integer.toString(Math.round(lastFix.Speed*0.62f)) + " mph)");
    			lblFixesReceived.setText(EcUtil.valueOf(appData.GPSCount));
    			// The queued count is the current size of the vGPS list, while the received count
    			// is the separate GPSCount counter.
    			lblFixesQueued.setText(EcUtil.valueOf(appData.vGPS.size()));
    			lblLastSent.setText(appData.LastDateTimeGPS);
    		}
    	}
    }

	public void onBackPressed()
	{
		app.transitionState(5);
	}
}
