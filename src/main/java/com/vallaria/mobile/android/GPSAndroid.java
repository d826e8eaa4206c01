/*
 * Connects the app's GPS base class to Android location services. A location source is chosen: the
 * Google fused location client, or the platform LocationManager if the Google client fails to
 * connect. Each Android Location goes through onLocationChanged, which rejects mock fixes,
 * throttles fixes to updateInterval, turns each kept one into a pooled GPSFix, and schedules a
 * watchdog message that falls back to the last known location when fixes stop. The status field
 * moves through 0 (start), 1 (updates requested), 2 (paused), 3 and 4 (stopping, stopped), and the
 * sources' start methods check it. The class also starts ServiceGPS, reports and fixes location
 * enablement, registers geofences whose transitions a broadcast receiver forwards, and looks up
 * time zone IDs in a map built on a background thread.
 */
package com.vallaria.mobile.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.GPS;
import com.vallaria.mobile.GPSFix;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IGPS;
import com.vallaria.mobile.IState;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.ParameterSet;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import us.dustinj.timezonemap.TimeZoneMap;

public class GPSAndroid extends GPS implements IGPS,GpsStatus.Listener {

	/**
	 * Request code given to startResolutionForResult, so the resolution dialog's result can be
	 * recognised when it comes back to the activity.
	 */
	public static final int REQUEST_ENABLE_LOCATION=4292;	//arbitrary value
	public static final int CHECK_GPS=13129365;	// message id of the scheduled GPS check

	/**
	 * The active location source; onConnected and onConnectionFailed may replace it, and it is
	 * kept across stop and start.
	 */
	protected ILocationAPI locationAPI;
	protected LocationManager  locationManager;
	/**
	 * Created on the first accepted fix, on that thread's Looper; pause removes its pending
	 * CHECK_GPS messages.
	 */
	protected Handler checkUpdateHandler;
	/**
	 * Counter passed as arg1 of each scheduled check, used only to match checks in the log.
	 */
	protected int checkUpdateID;
	protected boolean bCheckUpdates=true;
	/**
	 * Last provider status reported for the current platform provider; read by
	 * AndroidLocationAPI.setConnectionStatusString.
	 */
	protected int ConnectionStatus;
	/**
	 * False by default, so onGpsStatusChanged ignores events unless something sets it.
	 */
	protected boolean bMonitorGpsStatus=false;
	protected PendingIntent geofencePendingIntent;
	/**
	 * Its calendar is switched to UTC in the constructor.
	 */
	protected SimpleDateFormat timestampFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	/**
	 * Shared by all instances; stays null until the background build finishes, and
	 * getTimezoneForLocation returns null until then.
	 */
	static protected TimeZoneMap timeZoneMap;

	static {
		// Runs once when the class loads; the map is built on its own thread so class loading does
		// not wait for it.
		if (timeZoneMap==null) {
			Runnable r=new Runnable() {
				@Override
				public void run() {
					float tz_secs=0.0f;
					try {
						long tz_start=EcUtil.currentTimeMillis();
						// Covers latitudes 16 to 65 and longitudes -160 to -50; points outside
						// this box get no zone.
						TimeZoneMap tz_map=TimeZoneMap.forRegion(16,-160,65,-50);
						// Elapsed build time in seconds; it stays 0 if the build throws, so the
						// finally block logs nothing then.
						tz_secs=(float)((float)(EcUtil.currentTimeMillis()-tz_start))/1000.0f;
						// Assigned only after the build completes, so readers see either null or a
						// full map.
						timeZoneMap=tz_map;
					} catch (Exception tz_e) {
						tz_e.printStackTrace();
					} finally {
						if (tz_secs>0.0f) {
							System.out.println("GPSAndroid: timezone map initialization took "+EcUtil.valueOf(tz_secs)+" seconds");
						}
					}
				}
			};
			Thread t=new Thread(r);
			t.start();
		}
	}

	public GPSAndroid(IApplication app) {
		super(app);
		// The app object must also be an android Application, because it is cast for system
		// services here and throughout.
		locationManager=(LocationManager)((Application)app).getSystemService(Context.LOCATION_SERVICE);
		timestampFormat.getCalendar().setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Acts only when status is not 0, 1 or 3, which means after pause, stop or on the first call.
	 * Returns true if the source is starting or already receiving updates.
	 */
	public boolean start() {
		if (status!=0 && status!=1 && status!=3) {
			status=0;
			logDebug("GPSAndroid.start()");
			if (locationAPI==null) {
				// The Google source is the default; after a connection failure an
				// AndroidLocationAPI is kept here instead, so later starts reuse it.
				locationAPI = new GoogleLocationServicesAPI();
			}
			if (EcUtil.isNullEmpty(null)) {
				locationAPI.start();
			}
			// A failure to start the service is only logged and does not change the result.
			try {
				startServiceGPS();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return status==0 || status==1;
	}
	
	public void stop() {
		// Status 3 is set first so that pause keeps it rather than setting 2, and so the sources'
		// start guards stay closed during shutdown.
		status=3;
		logDebug("GPSAndroid.stop()");
		// Removes location updates and pending watchdog checks before the source disconnects.
		pause();
		if (locationAPI!=null) {
			locationAPI.stop();
		}
		Intent xIntent = new Intent(((Application)app).getApplicationContext(), ServiceGPS.class);
		((Application)app).stopService(xIntent);
		// Set to 4 only after the service has been stopped, which lets a later start() run again.
		status=4;
		super.stop();
	}
	
	public void pause() {
		if (status!=3) {
			status=2;
		}
		logDebug("GPSAndroid.pause()");
		if (locationAPI!=null) {
			locationAPI.pause();
		}
		if (checkUpdateHandler!=null) {
			// Pending watchdog checks would keep polling the last known location while paused.
			checkUpdateHandler.removeMessages(CHECK_GPS);
		}
	}
	
	public boolean restart() {
		stop();
		return start();
	}
	
	public void checkLocationSettings() {
		// Only the Google source has a settings check; the platform source does nothing here.
		if (locationAPI instanceof GoogleLocationServicesAPI) {
			((GoogleLocationServicesAPI)locationAPI).checkLocationSettings();
		}
	}
	
	@Override
	public boolean isEnabled() {
		return getEnabledStatus()==0;
	}

	@Override
	public int getEnabledStatus() {
		// With no source yet, location counts as enabled (0).
		int ret;
		if (locationAPI!=null) {
			ret=locationAPI.getEnabledStatus();
		} else {
			ret=0;
		}
		return ret;
	}

	// 0: enabled, 1: location off, 2: fine location permission missing, 3: background location permission missing
	protected int getEnabledStatusForKitKatAndLater() {
		int ret=0;
		Context cx=((Application)app).getApplicationContext();
		try {
			if (Settings.Secure.getInt(cx.getContentResolver(), Settings.Secure.LOCATION_MODE) == Settings.Secure.LOCATION_MODE_OFF) {
				ret=1;
			}
		} catch (Exception e) {
			logException(e, "GPSAndroid.getEnabledStatusForKitKatAndLater()");
		}
		if (ret==0) {
			if (ContextCompat.checkSelfPermission(cx, Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED) {
				ret=2;
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (ret==0) {
				if (ContextCompat.checkSelfPermission(cx, Manifest.permission.ACCESS_BACKGROUND_LOCATION)!=PackageManager.PERMISSION_GRANTED) {
					ret=3;
				}
			}
		}
		return ret;
	}
	
	@Override
	public void enable() {
		// The local status hides the field of the same name. Codes 1 to 4 each lead to one user
		// action; 5, or a current state that is not an Activity, leads to nothing.
		int status=getEnabledStatus();
		if (status!=0) {
			IState state=app.getCurrentState();
			if (state instanceof Activity) {
				Activity activity=(Activity)state;
				if (status==1) {
					// Opens the system location settings screen; the user must turn location on
					// there.
					activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				} else if (status==2) {
					EcMobileAndroid.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION,1, null);
					return;
				} else if (status==3) {
					EcMobileAndroid.checkPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION,1, null);
					return;
				} else if (status==4) {
					// Code 4 only comes from the Google source, which shows the system resolution
					// dialog.
					if (locationAPI instanceof GoogleLocationServicesAPI) {
						((GoogleLocationServicesAPI)locationAPI).enable(activity);
						return;
					}
				} 		
			}
		}
	}

	@Override
	public String getEnableInstructions() {
		String SiteName=app.getData().SiteName;
		// Falls back to a generic phrase when no site name is set.
		String xSiteName = (EcUtil.isNullEmpty(SiteName)) ? "the company to which you are connecting" : SiteName;
		String instructions = "If you need help, please contact " + xSiteName + ".";
		return instructions;
	}

	/**
	 * Sets up the fix watchdog. onLocationChanged stores lastSave and posts CHECK_GPS carrying
	 * that time, updateInterval plus 15 s later. If lastSave has not changed when the message
	 * fires, the handler tries a recent last known fix and then re-posts every updateInterval
	 * until a new fix moves lastSave. For example, with updateInterval 60 the first check runs 75
	 * s after a fix and later ones run every 60 s.
	 */
	protected void setCheckUpdateHandler() {
		if (bCheckUpdates && checkUpdateHandler==null) {
			try {
				checkUpdateHandler = new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						if (msg!=null && msg.what==CHECK_GPS) {
							long now=EcUtil.currentTimeMillis();
							try {
								// obj holds the boxed lastSave value from when the check was
								// scheduled.
								long saved=(long)msg.obj;
								long update_interval=(long)updateInterval*1000l;
								// offBy is how late this check ran compared with the fix's
								// expected time plus the 15 s margin.
								log(7,"GPSAndroid.handleMessage(): checkUpdateID="+msg.arg1+", saved="+EcUtil.debugTime(saved)+", offBy="+(now-(saved+update_interval+15000L)));
								if (lastSave==saved) {
									logDebug("GPSAndroid.handleMessage(): checkUpdateID="+msg.arg1+", No fix received since "+EcUtil.debugTime(saved));
									GPSFix loc = getLastKnownLocation();
									// The fallback fix is used only if it is newer than one
									// interval, is not a mock fix (unless mocks are allowed), and
									// no live fix has arrived meanwhile.
									if (loc!=null && (bAllowFakeLocations || !loc.bIsFakeLocation) && loc.TimeStamp>now-update_interval && lastSave==saved) {
										logDebug("GPSAndroid.handleMessage(): checkUpdateID="+msg.arg1+", Got fix from getLastKnownLocation(): "+EcUtil.debugTime(loc.TimeStamp));
										processGpsFix(loc);
										// The fix goes back to the pool once processed, so it must
										// not be used after this line.
										GPSFix.returnToPool(loc);
									}
									// still no new fix: schedule the next check
									if (lastSave==saved) {
										Message m=checkUpdateHandler.obtainMessage(CHECK_GPS
												,++checkUpdateID % Integer.MAX_VALUE
												,0
												,new Long(saved)
											);
										checkUpdateHandler.sendMessageDelayed(m, update_interval);
										log(6,"GPSAndroid.handleMessage(): Scheduled checkUpdateID="+checkUpdateID+" at "+EcUtil.debugTime(EcUtil.currentTimeMillis()+update_interval)+", saved="+EcUtil.debugTime(saved));
									}
								} else {
									log(7,"GPSAndroid.handleMessage(): checkUpdateID="+msg.arg1+", Last fix received within update interval, no action taken");
								}
							} catch (Exception e) {
								logException(e, "GPSAndroid.handleMessage(): ");
							}
						}
						// Claims only CHECK_GPS messages; others go on to the Handler's own
						// handling.
						return msg!=null && msg.what==CHECK_GPS;
					}
				});
			} catch (Exception e) {
				// Handler creation fails on a thread without a Looper; checkUpdateHandler then
				// stays null.
				logException(e, "GPSAndroid(): Error setting handler");
			}
		}
	}

	/**
	 * Reaches the base class upload directly, skipping the override below that goes through
	 * ServiceGPS.
	 */
	void transferMapData() {
		super.sendMapData();
	}
	
	@Override
	public boolean sendMapData() {
		return startServiceGPS();
	}
	
	/**
	 * Returns true only when a service start was requested. Below Android 8 a plain service is
	 * started; from 8 on it must be a foreground service. From 12 on the start can be refused with
	 * ForegroundServiceStartNotAllowedException, which is caught and gives false.
	 */
	protected boolean startServiceGPS() {
		Intent xIntent = new Intent(((Application)app).getApplicationContext(), ServiceGPS.class);
		// Tells the service that queued vGPS entries are waiting to be sent.
		if (app.getData().vGPS.size()>0) {
			xIntent.putExtra("sendGpsData", true);
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			((Application)app).startService(xIntent);
			return true;
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			((Application)app).startForegroundService(xIntent);
			return true;
		} else {
			try {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
					((Application)app).startForegroundService(xIntent);
					return true;				
				} else {
					// from Android 14 on, the foreground service is only started with a location permission granted
					if (ContextCompat.checkSelfPermission((Application)app, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || 
							ContextCompat.checkSelfPermission((Application)app, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						((Application)app).startForegroundService(xIntent);
						return true;
					}
				}
			} catch (ForegroundServiceStartNotAllowedException e) {								
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * The current time serves as the time the fix was received.
	 */
	private GPSFix createFix(Location location,boolean bIsScheduledUpdate){
		return createFix(location,EcUtil.currentTimeMillis(),bIsScheduledUpdate);
	}
	
	/**
	 * Returns null for a null location, so callers may pass a platform last-location result
	 * straight in. A fixTime of zero or less is replaced by the current time.
	 */
	private GPSFix createFix(Location location,long fixTime,boolean bIsScheduledUpdate){
		if (fixTime<=0) {
			fixTime=EcUtil.currentTimeMillis();
		}
		GPSFix ret = null;
		TimeZone tz=null;
		if( location != null){
			String timezoneID;
			ret = GPSFix.getFromPool();
			ret.bIsScheduledUpdate=bIsScheduledUpdate;
			// Marked as fake only when bit 1 of parameter 163 is set and the platform flags the
			// location as mock.
			ret.bIsFakeLocation=EcUtil.isBitSetAtPosition(1, ParameterSet.getInt(163)) && location.isFromMockProvider();
			ret.setLatitude(location.getLatitude());
			ret.setLongitude(location.getLongitude());
			// Degrees-minutes-seconds strings made by Location.convert.
			ret.LatitudeDegMinSec=Location.convert(location.getLatitude(),Location.FORMAT_SECONDS);
			ret.LongitudeDegMinSec=Location.convert(location.getLongitude(),Location.FORMAT_SECONDS);
			if (location.hasAccuracy()) {
				double accuracy=location.getAccuracy();
				// Optional values are copied only when present and not NaN; otherwise the pooled
				// fix keeps its own values for them.
				if (!Double.isNaN(accuracy)) {
					ret.LatLonAccuracy=(float)accuracy;
				}
			}
			if (location.hasAltitude()) {
				double altitude=location.getAltitude();
				if (!Double.isNaN(altitude)) {
					ret.Altitude=Math.round(altitude);
					ret.bHasAltitude=true;
				}
			}
			if (location.hasSpeed()) {
				double speed=location.getSpeed();
				if (!Double.isNaN(speed)) {
					// speed comes in as meter/sec
					ret.Speed=Math.round(speed*3.6f);	// km/hr
				}
			}
			if (location.hasBearing()) {
				double bearing=location.getBearing();
				if (!Double.isNaN(bearing)) {
					ret.TravelDirection=(float)bearing;
				}
			}
			// Null while the time zone map is not built or the point lies outside it; tz is then
			// null for the time string as well.
			timezoneID=getTimezoneForLocation(ret.getLatitude(),ret.getLongitude());
			tz=(EcUtil.isNullEmpty(timezoneID)) ? null : TimeZone.getTimeZone(timezoneID);
			ret.Timezone=timezoneID;
			ret.TimeStamp=location.getTime();
			// if enabled, a fix time stamp 10 seconds or more away from the receive time is replaced by the receive time
			if (EcUtil.isBitSetAtPosition(1, ParameterSet.getInt(180)) && Math.abs(ret.TimeStamp-fixTime)>=10000L) {
				ret.TimeStamp=fixTime;
			}
			ret.TimeStampString=EcUtil.getDateTimeStr(new Date(ret.TimeStamp), tz, true, true, true);
			ret.FixReceivedTimeStamp=fixTime;
			ret.provider=location.getProvider();
			String suffix = " [unknown]";
			if (locationAPI!=null) {
				// Compares exact classes, so a subclass of either source gets the unknown suffix.
				if(locationAPI.getClass()==GoogleLocationServicesAPI.class) {
					suffix=" [google]";
				} else if(locationAPI.getClass()==AndroidLocationAPI.class){
					suffix=" [android]";
				}
			}
			ret.provider=ret.provider+suffix;
			Bundle bundle=location.getExtras();
			if (bundle!=null) {
				// The satellite count is read from the provider's extras when present; a value
				// that cannot be parsed leaves the field unchanged.
				Object oSatellites=bundle.get("satellites");
				if (oSatellites!=null) {
					try {
						ret.NumberOfSatsUsed=Integer.parseInt(oSatellites.toString());
					} catch (Exception e) {
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Falls back to the base class's last fix when there is no source or the source has no
	 * location.
	 */
	public GPSFix getLastKnownLocation() {
		GPSFix location = null;
		if (locationAPI!=null) {
			location=locationAPI.getLastKnownLocation();
		}
		if (location==null) {
			location=getLastFix();
		}
		return location;
	}
	
	@Override
	public double[] geoCode(String address) {
		try {
			// Asks for a single match; Geocoder can throw when no geocoding backend or network is
			// available, which ends up returning null.
			List<android.location.Address> aGeocodedLocations=new Geocoder((Application)app).getFromLocationName(address,1);
			if (aGeocodedLocations.size()>0) {
				android.location.Address geocoded=aGeocodedLocations.get(0);
				if (geocoded!=null) {
					return new double[] {geocoded.getLatitude(), geocoded.getLongitude()};
				}
			}
		} catch (Exception e) {
			logException(e,"GPSAndroid.geoCode()");
		}
		return null;
	}

	public void onLocationChanged(Location location) {
    	final String classname="GPSAndroid.onLocationChanged()";
    	AndroidDevice myDevice = (AndroidDevice)app.getDevice();
    	// Boot time is initialised on the first fix that needs it, before any fix is judged.
    	if(myDevice.shouldInitializeBoottime()) {
    		myDevice.initBootTimeMillis();
    	}
    	// Mock fixes are dropped when not allowed. The warning dialog appears at most once every
    	// fakeGpsDialogInterval seconds, and only when no other dialog is showing.
    	if (!bAllowFakeLocations && location.isFromMockProvider()) {
    		long now=EcUtil.currentTimeMillis();
    		if (lastFakeGpsDialog+fakeGpsDialogInterval*1000L<=now && !((EcMobileAndroid)app).getDialogManager().displayingDialog()) {
				app.showOkDialog(49,"Fake GPS detected",getFakeLocationMessage());
				lastFakeGpsDialog=now;
    		}
    		return;
    	}
		long now=EcUtil.currentTimeMillis();
		long update_interval=(long)updateInterval*1000l;
		long expected=lastSave+update_interval;
		String now_s=EcUtil.debugTime(now);
		String save_s=EcUtil.debugTime(lastSave);
		long offBy = ((long)(now - expected));
		log(7,classname+": now="+now_s+", lastSave="+save_s+", offBy="+offBy);
		// Throttle: a fix more than 5 s earlier than one interval after the last accepted fix is
		// dropped. For example, with updateInterval 30 and lastSave 100000, expected is 130000; a
		// fix at 124000 is dropped (130000 > 129000) but one at 126000 is kept.
		if ((expected)>(now+5000L)) {
			log(6,"GPSAndroid.onLocationChanged(): Ignored fix: "
					+ "now="+EcUtil.debugTime(now)
					+ ", expected="+EcUtil.debugTime(expected)
					+ ", offBy="+offBy
					);
			return;
		}
		// Set before processing so that any pending watchdog check carrying an older time sees a
		// mismatch and stops.
		lastSave=now;
		GPSFix fix=createFix(location,true);
		processGpsFix(fix);
		GPSFix.returnToPool(fix);
		if (bCheckUpdates) {
			if (checkUpdateHandler==null) {
				setCheckUpdateHandler();
			}
			Message m=checkUpdateHandler.obtainMessage(CHECK_GPS
					,++checkUpdateID % Integer.MAX_VALUE
					,0
					,new Long(now)
				);
			// The extra 15 s gives a fix that is on time but slightly late a chance to arrive
			// before the watchdog acts.
			checkUpdateHandler.sendMessageDelayed(m, update_interval+15000L);
			log(6,"GPSAndroid.onLocationChanged(): Scheduled checkUpdateID="+checkUpdateID+" at "+EcUtil.debugTime(EcUtil.currentTimeMillis()+update_interval+15000L)+", saved="+EcUtil.debugTime(now));
		}
    }
	
	
    @Override
	public void onGpsStatusChanged(int event) {
		if (bMonitorGpsStatus) {
			if (event==GpsStatus.GPS_EVENT_STARTED || event==GpsStatus.GPS_EVENT_STOPPED) {
				checkLocationSettings();
			}
		}
	}
	
	@SuppressLint("InlinedApi")
	protected void setConnectionStatusString() {
		if (locationAPI!=null) {
			locationAPI.setConnectionStatusString();
		}
	}
	
	/**
	 * Platform LocationManager source, installed after the Google client fails to connect. It uses
	 * the best enabled fine-accuracy provider and passes fixes to the outer onLocationChanged.
	 */
	protected class AndroidLocationAPI implements ILocationAPI,android.location.LocationListener {
		private static final String classname="GPSAndroid.AndroidLocationAPI";
		protected String providerName;
		
		@Override
		public void start() {
			// Only status 1 is set here, and only once updates are registered; if no provider is
			// enabled, status stays as start() left it.
			if (status!=1 && status!=3) {
				logDebug("GPSAndroid.AndroidLocationAPI.start()");
				
				try {
					resetIntervalValues();
					// A provider is picked again when none is known yet or the known one has been
					// turned off.
					if (providerName==null || !locationManager.isProviderEnabled(providerName)) {
						getLocationProvider();
					}
					if (providerName!=null && locationManager.isProviderEnabled(providerName)) {
						// The interval is in milliseconds and the minimum distance is 0, so
						// updates are paced by time only.
						locationManager.requestLocationUpdates(providerName, updateInterval*1000, 0, this);
						status = 1;
						return;
					}
				} catch (Exception e) {
					logException(e, "GPSAndroid.AndroidLocationAPI.start()");
				}
			}
		}

		@Override
		public void stop() {
			logDebug("GPSAndroid.AndroidLocationAPI.stop()");
		}

		@Override
		public void pause() {
			logDebug("GPSAndroid.AndroidLocationAPI.pause()");
			try {
				locationManager.removeUpdates(this);
			} catch (Exception e) {
				logException(e, "GPSAndroid.AndroidLocationAPI.pause()");
			}
		}

		@Override
		public int getEnabledStatus() {
			return getEnabledStatusForKitKatAndLater();
		}

		@Override
		public GPSFix getLastKnownLocation() {
			Location lastLocation;
			if (locationManager!=null && !EcUtil.isNullEmpty(providerName)) {
				try {
					lastLocation = locationManager.getLastKnownLocation(providerName);
					return createFix(lastLocation,false);
				} catch (Exception e) {
					logException(e,"GPSAndroid.AndroidLocationAPI.getLastKnownLocation()");
					return null;
				}
			}
			return null;
		}
		
        /**
         * getBestProvider with enabledOnly true returns null when no matching provider is enabled.
         */
        protected void getLocationProvider(){
            stop();
        	try {
        		Criteria criteria = new Criteria();
        		criteria.setAccuracy( Criteria.ACCURACY_FINE );
        		providerName = locationManager.getBestProvider(criteria, true);
        		logDebug(classname+": Location provider="+providerName);
			} catch (Exception e) {
				logException(e, classname+".getLocationProvider()");
				providerName=null;
			}
        }

		public String getProviderName() {
			return providerName;
		}

        @Override
        public void setConnectionStatusString(){
            // Maps the last status reported for the current provider; any other value falls back
            // to the base class text.
            switch(ConnectionStatus){
                case LocationProvider.OUT_OF_SERVICE:{ ConnectionStatusString="OUT_OF_SERVICE"; break; }
                case LocationProvider.TEMPORARILY_UNAVAILABLE:{ ConnectionStatusString="TEMPORARILY_UNAVAILABLE"; break; }
                case LocationProvider.AVAILABLE:{ ConnectionStatusString="AVAILABLE"; break; }
                default:{ GPSAndroid.super.setConnectionStatusString(); }
            }
        }
        
		@Override
		public void onLocationChanged(Location location) {
			GPSAndroid.this.onLocationChanged(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
			// A full restart runs start() again, and start picks a new provider because this one
			// is now disabled.
			if (provider.equals(providerName)) {
				restart();
			}
		}

		@Override
		public void onProviderEnabled(String arg0) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (provider.equals(providerName)) {
				GPSAndroid.this.ConnectionStatus=status;			
			}
		}
	}
	
	/**
	 * The operations GPSAndroid hands to whichever location source is active.
	 */
	protected interface ILocationAPI {
		void start();
		void stop();
		void pause();
		int getEnabledStatus();
		GPSFix getLastKnownLocation();
		void setConnectionStatusString();
	}

	/**
	 * Fused location source built on GoogleApiClient. Connecting is asynchronous: start() calls
	 * connect, and onConnected then checks settings and requests updates.
	 */
	protected class GoogleLocationServicesAPI implements ILocationAPI,GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener,LocationListener {
		private static final String classname="GPSAndroid.GoogleLocationServicesAPI";
		protected GoogleApiClient googleApiClient;
		protected Status locationSettingsStatus;

		public GoogleLocationServicesAPI() {
			// The client is built here but not connected until start().
			googleApiClient =new GoogleApiClient.Builder((Application)app).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
		}
		
		@Override
		public void start() {
			if (status!=1 && status!=3) {
				logDebug(classname+".start()");
				// If a connection is already under way, onConnected will start the updates when it
				// completes.
				if (googleApiClient.isConnected()) {
					checkLocationSettings();
					startLocationUpdates();
				} else if (!googleApiClient.isConnecting()) {
					googleApiClient.connect();
				}
			}
		}

		@Override
		public void stop() {
			logDebug(classname+".stop()");
			googleApiClient.disconnect();
		}

		@Override
		public void pause() {
			logDebug(classname+".pause()");
			stopLocationUpdates();
		}
		
        protected void startLocationUpdates() {
        	// Requesting updates needs a connected client; without one this just returns and
        	// status is unchanged.
        	if (!googleApiClient.isConnected()) {
        		logDebug(classname+".startLocationUpdates(): googleApiClient is not connected");
        		return;
        	}
			logDebug(classname+": Starting location updates");
			try {
				resetIntervalValues();
				LocationRequest locationRequest = getLocationRequest();
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
                status = 1;
			} catch (Exception e) {
				logException(e,classname+".startLocationUpdates()");
				// On failure the whole GPS is paused, which sets status 2 and cancels the
				// watchdog.
				GPSAndroid.this.pause();
			}
        }
        
        protected void stopLocationUpdates() {
        	// Removing updates also needs a connected client, so nothing is done otherwise.
        	if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                logDebug(classname+": Stopping location updates");
        	}
        }

		@Override
		public void onConnected(Bundle bundle) {
			String sBundle=bundle!=null ? ": bundle="+bundle.describeContents() : "";
			logDebug(classname+".onConnected()"+sBundle);
			if (locationAPI==null) {
				locationAPI=this;
				log(4,classname+".onConnected(): Setting locationAPI to "+toString());
			} else if (locationAPI.getClass()!=getClass()){
				// the location API has been switched from the Android API to the Google API
				// turn off the features of the Android API
				log(4,classname+".onConnected(): Switching locationAPI from "+locationAPI.toString()+" to "+toString());
				locationAPI.stop();
				locationAPI=this;
			}
			checkLocationSettings();
            startLocationUpdates();
		}

		@Override
		public void onConnectionSuspended(int i) {
			log(3,classname+".onConnectionSuspended(): i="+i);
		}

		@Override
		public void onConnectionFailed(ConnectionResult result) {
			log(2,classname+".onConnectionFailed(): errorCode="+result.getErrorCode()+", result="+result.toString());
			// Stopping disconnects this client, stops the service and sets status 4, which lets
			// the start below run again with the platform source.
			GPSAndroid.this.stop();
			// fall back to the Android location API
			locationAPI=new AndroidLocationAPI();
			log(4,classname+".onConnectionFailed(): Switching locationAPI from "+toString()+" to "+locationAPI.toString());
			GPSAndroid.this.start();
		}

		@Override
		public void onLocationChanged(Location location) {
			GPSAndroid.this.onLocationChanged(location);
		}
		
		private LocationRequest getLocationRequest() {
		    // Fixes are asked for every updateInterval seconds but may come every 2 s;
		    // onLocationChanged throttles the extra ones.
		    LocationRequest locationRequest=new LocationRequest();
		    locationRequest.setInterval(updateInterval*1000L);
		    locationRequest.setFastestInterval(2000);
		    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		    return locationRequest;
		}

		/**
		 * The result arrives later in the callback and is kept in locationSettingsStatus. Until
		 * then, getEnabledStatus relies only on the platform checks.
		 */
		protected void checkLocationSettings() {
        	if (googleApiClient!=null && googleApiClient.isConnected()) {
				LocationRequest locationRequest=getLocationRequest();
				LocationSettingsRequest.Builder builder=new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
				PendingResult<LocationSettingsResult> pendingResult=LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
				ResultCallback<LocationSettingsResult> resultCallback=new ResultCallback<LocationSettingsResult>() {
					@Override
					public void onResult(LocationSettingsResult result) {
						locationSettingsStatus=result.getStatus();
					}
				};
				pendingResult.setResultCallback(resultCallback);
        	}
		}

		// 4: user approval needed, 5: settings cannot be changed
		@Override
		public int getEnabledStatus() {
			int status=0;
			if (locationSettingsStatus!=null) {
				switch (locationSettingsStatus.getStatusCode()) {
					case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
						status=4;
						break;
					case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
						status=5;
						break;						
				}
			}
			if (status==0) {
				status=getEnabledStatusForKitKatAndLater();
			}
			return status;
		}
		
		/**
		 * Returns true only when the resolution dialog was started.
		 */
		protected boolean enable(Activity activity) {
			boolean ret=false;
			if (locationSettingsStatus!=null) {
				try {
					int statusCode=locationSettingsStatus.getStatusCode();
					if (statusCode==LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
						locationSettingsStatus.startResolutionForResult(activity, GPSAndroid.REQUEST_ENABLE_LOCATION);
						// Cleared so that a second enable() does not reopen the same resolution;
						// the platform checks decide until the next settings check.
						locationSettingsStatus=null;
						ret=true;
					}
				} catch (Exception e) {
					logException(e,"GPSAndroid.GoogleLocationServicesAPI.enable()");
				}
			}
			return ret;
		}

		@SuppressLint("MissingPermission")
		@Override
		public GPSFix getLastKnownLocation() {
			try {
				return googleApiClient.isConnected() ?
								  createFix(LocationServices.FusedLocationApi.getLastLocation(googleApiClient),false) :
								null;
			} catch (Exception e) {
				logException(e,"GPSAndroid.GoogleLocationServicesAPI.getLastKnownLocation()");
				return null;
			}
		}
		
        @Override 
        public void setConnectionStatusString(){
            // The fused source reports no connection status text.
            ConnectionStatusString = "";
        }
	}
	
	// build a Google geofence from an EcGeofence
	protected Geofence createGeofenceFrom(EcGeofence gf) {
		// Returns null for a null or invalid geofence. The geofence never expires, so it goes away
		// only when unregistered.
		Geofence g=null;
		if (gf!=null && gf.isValid()) {
	  		Geofence.Builder gfb=new Geofence.Builder();
	  		gfb.setRequestId(gf.getKey());
	  		gfb.setCircularRegion(gf.latitude, gf.longitude, gf.radius);
			// 6 is the sum of the EXIT (2) and DWELL (4) transition flags.
			gfb.setTransitionTypes(6);	// exit and dwell
			int enterDelay=ParameterSet.getInt(201);
	  		if (enterDelay>0) {
	  			// Parameter 201 is in seconds; for example, 30 gives a 30000 ms dwell time.
	  			gfb.setLoiteringDelay(enterDelay*1000);	// Set the dwell time necessary to trigger enter transition (in milliseconds)
	  		}
	  		gfb.setExpirationDuration(Geofence.NEVER_EXPIRE);
	  		g=gfb.build();
		}
		return g;
	}
	
	/**
	 * Wraps a single geofence into the list form used for registration.
	 */
	protected void registerGeofence(EcGeofence gf) {
		Geofence g=createGeofenceFrom(gf);
		if (g!=null) {
			List<Geofence> l=new ArrayList<Geofence>();
			l.add(g);
			registerGeofences(l);
		}
	}
	
	/**
	 * Receives geofence events from the shared PendingIntent and reaches the GPS through the
	 * static ApplicationData.app. Only EXIT and DWELL transitions are passed on, once for each
	 * triggering geofence request ID.
	 */
	public static class GeofenceBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
			if (geofencingEvent.hasError()) {
		    	String errorMessage = GeofenceStatusCodes.getStatusCodeString(geofencingEvent.getErrorCode());
		    	System.out.println("GPSAndroid.GeofenceBroadcastReceiver.onReceive(): "+errorMessage);
		    } else {
		    	// No GPS object means the event is dropped.
		    	IGPS gps=ApplicationData.app.getDevice().getGPS();
		    	if (gps!=null) {
			    	int geofenceTransition=geofencingEvent.getGeofenceTransition();
				      if (geofenceTransition==Geofence.GEOFENCE_TRANSITION_EXIT || geofenceTransition==Geofence.GEOFENCE_TRANSITION_DWELL) {
				    	  List <Geofence> geofenceList=geofencingEvent.getTriggeringGeofences();
				    	  if (geofenceList!=null) {
					    	  for (int i=0; i<geofenceList.size(); i++) {
					    		  Geofence g=geofenceList.get(i);
							      if (geofenceTransition==Geofence.GEOFENCE_TRANSITION_EXIT) {
								      gps.geofenceCrossed(Geofence.GEOFENCE_TRANSITION_EXIT, g.getRequestId());
							      } else {
								      // a dwell is reported as an entry
								      gps.geofenceCrossed(Geofence.GEOFENCE_TRANSITION_ENTER, g.getRequestId());
							      }
					    	  }
				    	  }
				    }
		    	}
		    }
		}
	};

	/**
	 * Does nothing unless fine location permission is granted. With the DWELL initial trigger, a
	 * device already inside a fence reports a dwell after the loitering delay, which the receiver
	 * passes on as an entry.
	 */
	protected void registerGeofences(List<Geofence> l) {
		if (l!=null && l.size()>0) {
			Context cx=((Application)app).getApplicationContext();
			if (ActivityCompat.checkSelfPermission(cx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
		  		GeofencingRequest.Builder grb=new GeofencingRequest.Builder();
		  		grb.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL);
		  		grb.addGeofences(l);
		  		GeofencingClient gfc= LocationServices.getGeofencingClient(cx);
		  		gfc.addGeofences(grb.build(), getGeofencePendingIntent());
		  	}
		}
	}

	/**
	 * Non-geofence elements and invalid geofences are skipped; if none remain, the list is empty
	 * and nothing is registered.
	 */
	protected void registerGeofences(Vector v) {
		if (v!=null && v.size()>0) {
			List<Geofence> l=new ArrayList<Geofence>(v.size());
			for (int i=0; i<v.size(); i++) {
		  		Object o=v.elementAt(i);
		  		if (o instanceof GPS.EcGeofence) {
		  			Geofence g=createGeofenceFrom((GPS.EcGeofence)o);
		  			if (g!=null) {
		  				l.add(g);
		  			}
		  		}
		  	}
			registerGeofences(l);
		}
	}
	 
	protected PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if(geofencePendingIntent == null){
            Context cx=((Application)app).getApplicationContext();
            Intent geofenceIntent = new Intent(cx,GeofenceBroadcastReceiver.class);
            // Request code 0 and the same intent give one shared PendingIntent for every
            // registration; from Android 12 on, a mutability flag must be given, and FLAG_MUTABLE
            // lets the system add the geofence event data.
            geofencePendingIntent=PendingIntent.getBroadcast(cx,0,geofenceIntent,(PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        }
        return geofencePendingIntent;
    }
	
	/**
	 * Removes by key, the same value used as the request ID at registration.
	 */
	protected void unregisterGeofence(EcGeofence gf) {
  		if (gf!=null) {
  			List<String> l=new ArrayList<String>();
  			l.add(gf.getKey());
  			LocationServices.getGeofencingClient(((Application)app).getApplicationContext()).removeGeofences(l);
  		}
	  }
	
	@Override
	public String getTimezoneForLocation(double lat, double lon) {
		String z=null;
		us.dustinj.timezonemap.TimeZone tz=null;
		if (timeZoneMap!=null) {
			try {
				tz=timeZoneMap.getOverlappingTimeZone(lat, lon);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (tz!=null) {
			z=tz.getZoneId();
		}
		return z;
	}
	
}
