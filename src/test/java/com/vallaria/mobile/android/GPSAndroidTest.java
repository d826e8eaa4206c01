/*
 * Robolectric tests of the Android GPS layer on a phone given a GPS feature and the location
 * permissions. Fixes fed through the location manager shadow are queued and shown. The queue is
 * sent both to the server and as JSON to a second host. Play services geofence broadcasts reach
 * geofence listeners and arrive stops, and a timezone lookup works from the loaded map. Fixes
 * enter through the static fix helper, which Phone's scripts also use, and each test waits with
 * Driver.until or Phone.settle for the app's threads and main looper before checking.
 */
package com.vallaria.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.TextView;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.vallaria.mobile.GPS;

import com.vallaria.mobile.android.ui.GpsInfoUI;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.LoginTest;
import com.vallaria.mobile.data.ManifestTest;
import com.vallaria.mobile.data.StopItem;
import com.vallaria.mobile.data.StopTest;
import com.vallaria.mobile.data.WithDispatch;

import dispatch.Dispatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GPSAndroidTest extends WithDispatch
{
	private Application app;

	@Before
	public void phoneWithGps() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.location.gps", true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		Driver.param(server, 1, "1");
	}

	public static void fix(double lat, double lon)
	{
		// A GPS-provider fix with 5 m accuracy, stamped now; the shadow location manager passes it
		// to the app's registered listeners.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
	}

	public static GPSAndroid gps()
	{
		return (GPSAndroid) EcMobileAndroid.app.getDevice().getGPS();
	}

	/** The driver logged in with a manifest picked: the GPS runs on the location manager's fixes. */
	public static Phone onAManifest(Dispatch server)
	{
		Phone phone = LoginTest.loggedIn(server);
		Driver.data().ManifestID = "M1";
		Driver.data().checkStartGps();
		// Play services' client fails without its app, and the code falls back to the location manager
		assertTrue(Driver.until(() -> gps().locationAPI instanceof GPSAndroid.AndroidLocationAPI));
		return phone;
	}

	@Test
	public void aManifestStartsTheGpsAndItsFixesAreQueuedAndShown()
	{
		Phone phone = onAManifest(server);
		// Starting the GPS starts ServiceGPS first.
		assertEquals(ServiceGPS.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		fix(40.7128, -74.006);
		ApplicationData data = Driver.data();
		assertTrue(Driver.until(() -> data.vGPS.size() == 1));
		String queued = (String) data.vGPS.get(0);
		// The queued string begins with manifest id M1 and writes the signed coordinates with
		// hemisphere letters: 40.7128 becomes N 40.7128 and -74.006 becomes W 74.006.
		assertTrue(queued, queued.startsWith("M1!N 40.7128!W 74.006!"));
		// It ends with 5.0, the accuracy that fix set; the fields in between are not checked.
		assertTrue(queued, queued.endsWith("!0.0!0.0!!OUT_OF_SERVICE!5.0"));

		EcMobileAndroid.app.transitionState(27);
		phone.settle(20);
		assertTrue(phone.current instanceof GpsInfoUI);
		assertEquals("40.7128", ((TextView) phone.view("lblLatitude")).getText().toString());
		// The info screen shows the fix's latitude and the one fix still queued.
		assertEquals("1", ((TextView) phone.view("lblNumFixesQueued")).getText().toString());
	}

	@Test
	public void serviceGpsSendsTheQueueAsManifestMapAndAsJsonWhereParameter170IsSet() throws Exception
	{
		// The second host records each posted body. It is stopped in finally, so its port is
		// released even when an assertion fails.
		Driver.Host nextGen = new Driver.Host();
		try
		{
			Driver.param(server, 4, "1");
			// Key 170 carries that host's address, and key 182 the segment agent that appears in
			// the posted path /gps/agent/501.
			Driver.param(server, 170, nextGen.address());
			Driver.param(server, 182, "agent");
			onAManifest(server);
			// Clearing the earlier services makes the next one read the send request that this fix
			// causes.
			shadowOf(app).clearStartedServices();
			fix(40.7128, -74.006);
			assertTrue(Driver.until(() -> Driver.data().GPSCount == 1));
			Intent send = shadowOf(app).getNextStartedService();
			assertTrue(send.getBooleanExtra(ServiceGPS.SEND_GPS_DATA, false));
			// Robolectric only records started services, so the test creates ServiceGPS with that
			// intent and runs its start command itself.
			Robolectric.buildService(ServiceGPS.class, send).create().startCommand(0, 1);
			assertTrue(Driver.until(() -> nextGen.posted.containsKey("/gps/agent/501")));
			// The same queued string reaches the server's manifestmap table and the queue empties.
			// The JSON body writes the coordinates as signed decimals with the 5.0 accuracy.
			String map = server.table("manifestmap").get(0)[2];
			assertTrue(map, map.startsWith("M1!N 40.7128!W 74.006!"));
			assertTrue(Driver.data().vGPS.isEmpty());
			String json = nextGen.posted.get("/gps/agent/501");
			assertTrue(json, json.startsWith("[\n{\n  \"coordinates\": \"40.7128,-74.006\",\n  \"accuracy\": 5.0,"));
		}
		finally
		{
			nextGen.stop();
		}
	}

	/** A geofencing broadcast as Play services sends it to the app's receiver. */
	private void geofenceEvent(Intent event)
	{
		// Setting the class makes the broadcast explicit to the app's receiver, and idling the
		// main looper lets the receiver run before the test checks.
		app.sendBroadcast(event.setClass(app, GPSAndroid.GeofenceBroadcastReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Play services' report that the phone dwells in this geofence. */
	private void dwellIn(GPS.EcGeofence fence)
	{
		// The cast relies on the geofence from createGeofenceFrom being Parcelable. Its marshalled
		// bytes go into the geofence list extra, beside a dwell transition.
		Parcel p = Parcel.obtain();
		((Parcelable) gps().createGeofenceFrom(fence)).writeToParcel(p, 0);
		ArrayList<byte[]> fences = new ArrayList<>();
		fences.add(p.marshall());
		geofenceEvent(new Intent().putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_DWELL)
			.putExtra("com.google.android.location.intent.extra.geofence_list", fences));
	}

	@Test
	public void aDwellInAStopsGeofenceReachesItsListenerAsAnEntryAndAnErrorReachesNone()
	{
		List<Integer> crossed = new ArrayList<>();
		GPS.EcGeofence fence = new GPS.EcGeofence(40.7128, -74.006, 100, "stop", new GPS.EcGeofenceListener()
		{
			public void geofenceCrossed(GPS.EcGeofence g, int direction, Date now)
			{
				crossed.add(direction);
			}
		});
		gps().addGeofence(fence);
		// An error event for an unavailable geofence reaches no listener.
		geofenceEvent(new Intent().putExtra("gms_error_code", GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
		assertTrue(crossed.isEmpty());

		dwellIn(fence);
		// A dwell reaches the listener as one ENTER crossing.
		assertEquals(List.of(GPS.EcGeofence.ENTER), crossed);
	}

	/** The stop list of manifest 7001 with the stop on Elm St (45.54, -122.66) selected; no message comes in between. */
	private Phone atElmSt()
	{
		// Emptying the messages table keeps a message screen from coming up while the test works
		// at the stop.
		server.table("messages").clear();
		Phone phone = StopTest.atStop(server, "Elm St");
		assertTrue(Driver.until(() -> gps().locationAPI instanceof GPSAndroid.AndroidLocationAPI));
		return phone;
	}

	@Test
	public void arrivingAtAStopIsRefusedFromAFarFixAndDoneFromANearOne()
	{
		ManifestTest.param(server, 102, "1");
		ManifestTest.param(server, 110, "100");
		Phone phone = atElmSt();
		// This fix lies roughly 6 km from the stop at 45.54, -122.66, so arriving is refused with
		// a message.
		fix(45.49, -122.70);
		LoginTest.menu(phone, "Arrived at Stop");
		assertEquals("You are not close enough to the stop location to do this action", LoginTest.message(phone));
		phone.act("dialog OK");
		// This fix is about 13 m from the stop, and the arrival goes through: it is recorded with
		// source Man1 and dropped from the menu rows.
		fix(45.5401, -122.6601);
		LoginTest.menu(phone, "Arrived at Stop");
		ManifestTest.answered(phone);
		assertEquals("Man1", Driver.data().getJobStop("10001").ArriveDateTimeSource);
		assertFalse(ManifestTest.rows(phone).contains("Arrived at Stop"));
	}

	/** The geofence that the manifest's load set around the stop at this index. */
	private GPS.EcGeofence fenceOf(int stop)
	{
		// Takes the first geofence stored under the stop's geofence key in the loaded stop list.
		return (GPS.EcGeofence) gps().getGeofences(((StopItem) Driver.data().vStops.get(stop)).getGeofenceKey()).get(0);
	}

	@Test
	public void aStopsGeofenceArrivesItWhenPlayServicesReportsADwellWithinParameter202OfItsTime()
	{
		ManifestTest.param(server, 110, "100");
		ManifestTest.param(server, 173, "1");
		Phone phone = atElmSt();
		fix(45.5401, -122.6601);
		phone.act("wait");
		// the geofencing client has no Play services app here to watch the fixes
		assertEquals("", Driver.data().getJobStop("10001").ArriveDateTime);
		// A dwell in the fence of the stop at index 2 leaves job stop 10004 unarrived. The dwell
		// at index 0 arrives 10001, with source GPS and send status C.
		dwellIn(fenceOf(2));
		assertEquals("", Driver.data().getJobStop("10004").ArriveDateTime);
		dwellIn(fenceOf(0));
		assertEquals("GPS", Driver.data().getJobStop("10001").ArriveDateTimeSource);
		assertEquals("C", Driver.data().getJobStop("10001").SendStatus);
	}

	@Test
	public void theTimezoneMapGivesTheZoneOfAPointInsideItsRegionOnly()
	{
		GPSAndroid gps = gps();
		// Waits, running the main looper, until the static map is set before any lookup.
		assertTrue(Driver.until(() -> GPSAndroid.timeZoneMap != null));
		assertEquals("America/Chicago", gps.getTimezoneForLocation(41.88, -87.63));
		// A point in Europe lies outside the map's regions and gets null.
		assertNull(gps.getTimezoneForLocation(48.85, 2.35));
	}
}
