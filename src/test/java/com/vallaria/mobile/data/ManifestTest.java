/*
 * Tests choosing, listing, creating, closing, alerting and optimizing manifests against the local
 * Dispatch server. Other test classes share the helpers here: param edits a parameter before
 * login, rows reads the list through its adapter, pick finds a row by its text, acts, and waits
 * through answered, and onManifest builds on LoginTest.loggedIn. Several tests wrap a registered
 * server command to record the request fields the app sends, then pass the call on to the original
 * handler.
 */
package com.vallaria.mobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.widget.Adapter;
import android.widget.ListView;

import com.vallaria.mobile.android.EcMobileAndroid;
import com.vallaria.mobile.android.GPSAndroid;
import com.vallaria.mobile.android.Phone;
import com.vallaria.mobile.android.ui.CloseManifestUI;
import com.vallaria.mobile.android.ui.CreateManifestUI;
import com.vallaria.mobile.android.ui.GetManifestsForUI;
import com.vallaria.mobile.android.ui.HttpUI;
import com.vallaria.mobile.android.ui.ManifestListUI;
import com.vallaria.mobile.android.ui.MenuUI;

import dispatch.Dispatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest extends WithDispatch
{
	/** Sets a parameter of driver 1001's parameter set (12) on the server, for the next login. */
	public static void param(Dispatch server, int key, String value)
	{
		// Inserts before the first row of set 12 whose key is at least key, or appends if there is
		// none. This keeps set 12 ordered by key; for example, with keys 70 and 80, key 74 goes
		// between them. An existing row with the same key is not replaced: the new row lands ahead
		// of it.
		List<String[]> params = server.table("params");
		int at = params.size();
		for (int i = 0; i < params.size(); i++)
			if (params.get(i)[0].equals("12") && Integer.parseInt(params.get(i)[1]) >= key)
			{
				at = i;
				break;
			}
		params.add(at, new String[] { "12", String.valueOf(key), "", value });
	}

	/** The first line of each row of the current screen's list (its adapter, so rows off the screen too). */
	public static List<String> rows(Phone phone)
	{
		Adapter adapter = ((ListView) phone.view("list")).getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			Object o = adapter.getItem(i);
			// Items that are not EcListItem go through String.valueOf, so a null item reads as the
			// text null.
			rows.add(o instanceof EcListItem ? ((EcListItem) o).text[0] : String.valueOf(o));
		}
		return rows;
	}

	/** Picks the list row whose first line is this text, and lets the app work until it has answered. */
	public static void pick(Phone phone, String row)
	{
		// indexOf finds the first row with this text, so a repeated text always picks the top one.
		int i = rows(phone).indexOf(row);
		if (i < 0)
			throw new IllegalArgumentException("no row " + row + " in " + rows(phone));
		phone.act("pick list " + i);
		answered(phone);
	}

	/** Waits until the app no longer shows HttpUI, or shows a dialog. */
	public static void answered(Phone phone)
	{
		LoginTest.until(phone, () -> !phone.dialogs().isEmpty() || !(phone.current instanceof HttpUI));
	}

	public static ApplicationData data(Phone phone)
	{
		return ((EcMobileAndroid) phone.current.getApplication()).getData();
	}

	/** Driver 1001 logged in, with manifest 7001 chosen: the menu of that manifest. */
	public static Phone onManifest(Dispatch server)
	{
		Phone phone = LoginTest.loggedIn(server);
		pick(phone, "Choose Manifest");
		pick(phone, "7001");
		return phone;
	}

	@Test
	public void chooseAManifestLoadsItsStopsInFullThenTheDelta() throws Exception
	{
		List<String> flags = new ArrayList<>();
		Dispatch.Command stops = server.commands.get("getstopsbymanifestdelta");
		// Records field 3 of each stops request before the original handler answers it.
		server.commands.put("getstopsbymanifestdelta", (f, b) -> {
			flags.add(f[3]);
			return stops.answer(f, b);
		});
		Phone phone = LoginTest.loggedIn(server);
		pick(phone, "Choose Manifest");
		assertTrue(phone.current instanceof ManifestListUI);
		// The default order puts 7002 first, and the date_order menu item swaps the two.
		assertEquals(List.of("--New--", "7002", "7001"), rows(phone));
		phone.act("menu date_order");
		assertEquals(List.of("--New--", "7001", "7002"), rows(phone));
		pick(phone, "7001");
		assertTrue(phone.current instanceof MenuUI);
		ApplicationData data = data(phone);
		assertEquals("7001", data.ManifestID);
		// These counts are what the server's data yields for manifest 7001.
		assertEquals(9, data.vJobStops.size());
		assertEquals(6, data.vStops.size());
		assertEquals(6, data.vJobInfo.size());
		assertTrue(rows(phone).contains("Stops"));
		pick(phone, "Update");
		// Choosing the manifest sent flag 0 (full load) and Update sent 1 (delta). The stop count
		// stays at 9 and the stop names are refreshed.
		assertEquals(List.of("0", "1"), flags);
		assertEquals(9, data.vJobStops.size());
		assertEquals("Riverside Medical", ((StopItem) data.vStops.elementAt(2)).getName());
	}

	@Test
	public void manifestsOfARoute()
	{
		// With parameter 85 set to 1, Choose Manifest opens the route-or-driver form instead of
		// the list.
		param(server, 85, "1");
		Phone phone = LoginTest.loggedIn(server);
		LoginTest.menu(phone, "Choose Manifest");
		assertTrue(phone.current instanceof GetManifestsForUI);
		// Spinner row 1 picks lookup by route, and the route R9 is then typed.
		phone.act("pick spDriverRoute 1");
		phone.act("type etDriverRoute R9");
		phone.act("tap btnEnter");
		answered(phone);
		assertTrue(phone.current instanceof ManifestListUI);
		phone.act("menu manifest_order");
		assertEquals(List.of("--New--", "7002", "7003"), rows(phone));
	}

	@Test
	public void createAManifestThenCloseItWithItsEndMileage()
	{
		Phone phone = LoginTest.loggedIn(server);
		pick(phone, "Choose Manifest");
		pick(phone, "--New--");
		assertTrue(phone.current instanceof CreateManifestUI);
		phone.act("type tfStartZone Z2");
		phone.act("type tfStartZip 97003");
		phone.act("type tfStartMileage 1500");
		phone.act("tap btnEnter");
		answered(phone);
		// The newest manifests row is the one just created. Its fields 5 to 7 repeat the typed
		// zone, zip and mileage, and field 3 holds status A.
		String[] created = server.table("manifests").get(server.table("manifests").size() - 1);
		assertEquals(List.of("7103", "501", "A", "Z2", "97003", "1500"), List.of(created[0], created[1], created[3], created[5], created[6], created[7]));
		assertEquals("7103", data(phone).ManifestID);

		pick(phone, "Close Manifest");
		assertTrue(phone.current instanceof CloseManifestUI);
		// With no end mileage, the server refuses with an error that the alert quotes, and the
		// manifest stays open.
		phone.act("tap btnEnter");
		answered(phone);
		assertTrue(LoginTest.message(phone).startsWith("Manifest not closed, Error in sending data\n\nHTTP response=\"Error: End mileage is required\""));
		phone.act("dialog OK");
		// created is the same array the server's table holds, so later status changes show up in
		// it.
		assertEquals("A", created[3]);

		pick(phone, "Close Manifest");
		phone.act("type tfMileage 1530");
		phone.act("tap btnEnter");
		answered(phone);
		assertTrue(phone.current instanceof MenuUI);
		assertEquals("C", created[3]);
		assertEquals("1530", created[9]);
		// Closing the manifest clears the current ManifestID.
		assertEquals("", data(phone).ManifestID);
	}

	@Test
	public void alertDispatchThatTheDriverIsReadyToLeave()
	{
		Phone phone = onManifest(server);
		pick(phone, "Alert Dispatch");
		assertEquals("Alert Dispatch?", LoginTest.message(phone));
		phone.act("dialog Yes");
		answered(phone);
		assertEquals("Message Sent", LoginTest.message(phone));
		assertEquals("7001", server.table("readytoleave").get(0)[1]);
	}

	/** The driver's Check Messages on the message list: the alert of what that poll brought. */
	private static String checkMessages(Phone phone)
	{
		pick(phone, "Messages");
		phone.act("menu check_messages");
		LoginTest.until(phone, () -> !phone.dialogs().isEmpty());
		return LoginTest.message(phone).trim();
	}

	@Test
	public void optimizeTheManifestFromWhereTheDriverIsAndAgainFromTheAlertOfItsEnd()
	{
		// Parameter 171 is set to 1 for this login. Field 4 of each optimize request is recorded.
		param(server, 171, "1");
		List<String> again = new ArrayList<>();
		Dispatch.Command optimize = server.commands.get("optimizemanifest");
		server.commands.put("optimizemanifest", (f, b) -> {
			again.add(f[4]);
			return optimize.answer(f, b);
		});
		Phone phone = onManifest(server);
		pick(phone, "Optimize Manifest");
		// With no GPS fix yet, optimizing is refused.
		assertTrue(LoginTest.message(phone).startsWith("Cannot determine your location"));
		phone.act("dialog OK");
		Location at = new Location("gps");
		at.setLatitude(45.56);
		at.setLongitude(-122.72);
		at.setTime(System.currentTimeMillis());
		((GPSAndroid) data(phone).app.getDevice().getGPS()).onLocationChanged(at);
		pick(phone, "Optimize Manifest");
		assertTrue(LoginTest.message(phone).startsWith("The manifest optimization process has been started"));
		phone.act("dialog OK");
		String done = "Manifest 7001 has been optimized. Press Update to get the new stop order.";
		// The poll brings the done message with a Yes choice to optimize again. The second run
		// sends 1 in field 4, where the first sent 0.
		assertEquals(done, checkMessages(phone));
		phone.act("dialog Yes");
		answered(phone);
		assertTrue(LoginTest.message(phone).startsWith("The manifest optimization process has been started"));
		phone.act("dialog OK");
		LoginTest.until(phone, () -> phone.current instanceof MenuUI);
		assertEquals(List.of("0", "1"), again);
		assertEquals(done, checkMessages(phone));
		// The second done alert has only OK, and after it no dialog is left.
		phone.act("dialog OK");
		assertTrue(phone.dialogs().isEmpty());
		phone.act("back");
		LoginTest.until(phone, () -> phone.current instanceof MenuUI);
		pick(phone, "Update");
		// Update fetches the new stop order, and the first stop changes.
		assertEquals("Hilltop Cafe", ((StopItem) data(phone).vStops.elementAt(0)).getName());
	}
}
