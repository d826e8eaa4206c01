/*
 * Robolectric tests that drive the app through a Phone against the fresh dispatch replacement that
 * WithDispatch starts for each test, then check the screens, the stored ApplicationData and the
 * server's tables. They cover saving settings and reading them after a restart, cancelling
 * settings, the About screen, the crash handler's log upload, the badge scan and badge override
 * after login, and the GPS info screen fed with a fix.
 */
package com.vallaria.mobile.data;

import static com.vallaria.mobile.data.ManifestTest.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.util.TypedValue;
import android.widget.TextView;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.android.EcMobileAndroid;
import com.vallaria.mobile.android.Phone;
import com.vallaria.mobile.android.GPSAndroid;
import com.vallaria.mobile.android.ui.AboutUI;
import com.vallaria.mobile.android.ui.GpsInfoUI;
import com.vallaria.mobile.android.ui.MenuUI;
import com.vallaria.mobile.android.ui.ScanDriverBadgeUI;
import com.vallaria.mobile.android.ui.SettingsUI;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends WithDispatch
{
	@Test
	public void settingsAreSavedInUserPrefsAndReadAfterARestartWithTheLightTheme()
	{
		Phone phone = LoginTest.loggedIn(server);
		LoginTest.menu(phone, "Settings");
		assertTrue(phone.current instanceof SettingsUI);
		// Index 0 of the theme spinner is the entry stored as "Light", as the assertion after the
		// restart shows.
		phone.act("pick spTheme 0");
		phone.act("pick spMenuItemFormat 1");
		phone.act("pick spSendCallerID 1");
		phone.act("tap btnSave");
		assertTrue(phone.current instanceof MenuUI);
		// A new Phone after the restart has to reach the menu through startup before its data is
		// read.
		Phone again = LoginTest.restart();
		LoginTest.until(again, () -> again.current instanceof MenuUI);
		ApplicationData read = data(again);
		// The four preferences are joined with '|' so one assertion shows them all; the navigation
		// app was never picked and keeps "Google".
		assertEquals("Light|Terse format|No|Google", read.UserPrefTheme + "|" + read.UserPrefMenuItemFormat + "|"
			+ read.UserPrefSendCallerID + "|" + read.UserPrefNavigationApp);
		// Resolving isLightTheme on the restarted activity checks that the light theme is applied,
		// not only stored; a nonzero data value means light.
		TypedValue light = new TypedValue();
		again.current.getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true);
		assertTrue(light.data != 0);
	}

	@Test
	public void cancelKeepsThePreferencesAndAboutShowsTheSession()
	{
		Phone phone = LoginTest.loggedIn(server);
		LoginTest.menu(phone, "Settings");
		// Light is picked and then Cancel is tapped, so the stored theme must stay the "Dark" that
		// the logged-in driver started with.
		phone.act("pick spTheme 0");
		phone.act("tap btnCancel");
		assertEquals("Dark", data(phone).UserPrefTheme);
		LoginTest.menu(phone, "About");
		assertTrue(phone.current instanceof AboutUI);
		assertEquals("1001", ((TextView) phone.view("lblDriverCode")).getText().toString());
		assertEquals(data(phone).UserGUID, ((TextView) phone.view("lblUserGUID")).getText().toString());
		assertEquals("No license", ((TextView) phone.view("lblScanditExpires")).getText().toString());
		phone.act("back");
		assertTrue(phone.current instanceof MenuUI);
	}

	@Test
	public void aCrashSendsTheLogBeforeThePlatformsOwnHandling() throws Exception
	{
		Phone phone = LoginTest.login(LoginTest.atLogin(server), "1003", "pass1003");
		// The default handler read here is the one in place after the app has logged in.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// The thread is never started; it is only handed to the handler as the crashed thread.
		Thread crashed = new Thread(() -> { });
		try
		{
			handler.uncaughtException(crashed, new IllegalStateException("wheel fell off"));
		}
		catch (RuntimeException platform)
		{
			// the platform's handler (the test runner's) passes the crash on
		}
		// The crash log is the last row that the app added to the server's logs table.
		String[] log = server.table("logs").get(server.table("logs").size() - 1);
		assertEquals(data(phone).UserGUID, log[1]);
		assertEquals("0!1", log[2]);
		assertEquals("503", log[3]);
		// log[8] is passed as the failure message so a mismatch prints the whole text that was
		// sent.
		assertTrue(log[8], log[8].contains("CRASH: \njava.lang.IllegalStateException: wheel fell off"));
	}

	/** Driver 1004 (parameter 148) logs in: the badge screen first. */
	private Phone atBadge()
	{
		Phone phone = LoginTest.login(LoginTest.atLogin(server), "1004", "pass1004");
		LoginTest.until(phone, () -> phone.current instanceof ScanDriverBadgeUI);
		assertTrue(phone.current instanceof ScanDriverBadgeUI);
		return phone;
	}

	@Test
	public void theDriversBadgeIsScannedAfterLoginAndAnotherIsRefused()
	{
		Phone phone = atBadge();
		// Scanning another driver's badge code (1001) while driver 1004 is logging in gives the
		// refusal message.
		EventTest.scan(phone, "1001");
		assertEquals("Incorrect badge for user \"1004\".\n\nPlease scan the badge for user \"1004\" or log in as a different user.",
			LoginTest.message(phone));
		phone.act("dialog OK");
		// After the refusal is acknowledged the session GUID is empty.
		assertEquals("", data(phone).UserGUID);
		EventTest.scan(phone, "1004");
		assertTrue(phone.current instanceof MenuUI);
		// The server's session for the new GUID maps to driver 1004's row.
		assertEquals("1004", server.driver(data(phone).UserGUID)[0]);
	}

	@Test
	public void theBadgeOverrideTakesTodaysCodeOnly()
	{
		Phone phone = atBadge();
		// The expected override code is the SHA-1 of the driver code followed by today's date
		// string; its last 14 hex digits (56 bits, so they fit in a long) are read as a number and
		// reduced mod 10000. If those digits were 00000000002710, the code would be 10000 % 10000
		// = 0.
		String h = EcUtil.sha1sum("1004" + EcUtil.getDateStr(new Date(EcUtil.currentTimeMillis()), "", true, false), true);
		long code = Long.parseLong(h.substring(h.length() - 14), 16) % 10000;
		phone.act("tap btnOverride");
		// (code + 1) % 10000 is a wrong code that stays within 0..9999: 9999 becomes 0.
		phone.act("type tfEditValue " + (code + 1) % 10000);
		phone.act("dialog OK");
		// A wrong code leaves the app on the badge screen.
		assertTrue(phone.current instanceof ScanDriverBadgeUI);
		phone.act("tap btnOverride");
		phone.act("type tfEditValue " + code);
		phone.act("dialog OK");
		assertTrue(phone.current instanceof MenuUI);
	}

	@Test
	public void gpsInfoShowsTheLastFix()
	{
		// The Robolectric package manager is made to report GPS hardware before the manifest
		// screen opens.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.location.gps", true);
		ManifestTest.param(server, 14, "1");
		Phone phone = ManifestTest.onManifest(server);
		Location fix = new Location("gps");
		fix.setLatitude(40.75);
		fix.setLongitude(-73.99);
		fix.setTime(System.currentTimeMillis());
		((GPSAndroid) ((EcMobileAndroid) phone.current.getApplication()).getDevice().getGPS()).onLocationChanged(fix);
		ManifestTest.pick(phone, "GPS");
		assertTrue(phone.current instanceof GpsInfoUI);
		assertEquals("40.75", ((TextView) phone.view("lblLatitude")).getText().toString());
		assertEquals("-73.99", ((TextView) phone.view("lblLongitude")).getText().toString());
	}
}
