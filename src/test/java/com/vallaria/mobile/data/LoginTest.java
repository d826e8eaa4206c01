/*
 * Drives the app through login, logout, session expiry, the concurrent-login limit, provisioning,
 * restart and password changes against a local Dispatch server held in the inherited server field.
 * The static helpers build on each other: atLogin reaches the Login tab with the server's port
 * typed in, login submits the credentials and waits through until, and loggedIn also clears the
 * first poll's new-message alert. ManifestTest and the other test classes reuse these helpers.
 * Each test checks the phone's screen or dialog and then the server's tables and sessions.
 */
package com.vallaria.mobile.data;

import static com.vallaria.mobile.data.ManifestTest.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.vallaria.mobile.IPersistenceStore;
import com.vallaria.mobile.android.EcMobileAndroid;
import com.vallaria.mobile.android.Phone;
import com.vallaria.mobile.android.StartTest;
import com.vallaria.mobile.android.ui.ChangePasswordUI;
import com.vallaria.mobile.android.ui.HttpUI;
import com.vallaria.mobile.android.ui.LoginUI;
import com.vallaria.mobile.android.ui.MenuUI;

import dispatch.Dispatch;
import dispatch.Door;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends WithDispatch
{
	/** Starts the dispatch replacement on a free port, from its shipped data; the phone trusts its certificate. */
	public static Dispatch server() throws Exception
	{
		File data = new File("stubs/dispatch/data");
		// The trust comes from the same data directory that the server is built on.
		Door.trust(data);
		return new Dispatch(data, 0);
	}

	/** Lets the app work until the condition holds (at most about 30 s). */
	public static void until(Phone phone, BooleanSupplier condition)
	{
		// The condition is tested before each round, so one that already holds returns at once. A
		// timeout returns silently, so callers must assert the outcome themselves.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			phone.settle(4);
	}

	/**
	 * The app on a used device, past the EULA and the start dialogs, with Server (localhost:PORT) and WebSite
	 * typed on the Setup tab, back on the Login tab.
	 */
	public static Phone atLogin(Dispatch server)
	{
		Phone phone = StartTest.activated();
		// Each act works on whatever screen the previous one left, so this order must hold: agree,
		// dismiss two dialogs, then switch tabs.
		phone.act("tap btnAgree");
		phone.act("dialog OK");
		phone.act("dialog OK");
		// Tab 1 holds the WebSite and Server fields, and tab 0 goes back to Login.
		phone.act("tab 1");
		phone.act("type tfWebSite acme");
		phone.act("type tfServer localhost:" + server.port());
		phone.act("tab 0");
		return phone;
	}

	/** Types user name and password, taps Login and waits for the reply. */
	public static Phone login(Phone phone, String user, String password)
	{
		phone.act("type tfUserName " + user);
		phone.act("type tfPassword " + password);
		phone.act("tap btnLogin");
		// The wait ends when any dialog appears (an error or a question) or when the screen has
		// moved past both the request screen and the login screen.
		until(phone, () -> !phone.dialogs().isEmpty() || !(phone.current instanceof HttpUI || phone.current instanceof LoginUI));
		return phone;
	}

	/**
	 * Starts the server's app on a used device and logs in as driver 1001: the phone shows the menu, past the alert
	 * of the new messages that the first poll brings (whenever it comes), so that no test reads it as its own dialog.
	 */
	public static Phone loggedIn(Dispatch server)
	{
		// Read from the server's table before the app connects: any message row for user 1001 with
		// status N means the first poll will raise an alert.
		boolean news = server.table("messages").stream().anyMatch(m -> m[1].equals("1001") && m[2].equals("N"));
		Phone phone = login(atLogin(server), "1001", "pass1001");
		if (news)
		{
			until(phone, () -> !phone.dialogs().isEmpty());
			// The shipped data holds two such texts, so the alert reads exactly this.
			assertEquals("2 New Texts", message(phone).trim());
			phone.act("dialog OK");
			until(phone, () -> phone.current instanceof MenuUI);
		}
		return phone;
	}

	/** Picks the menu row with this text. */
	public static void menu(Phone phone, String row)
	{
		ListView list = (ListView) phone.view("list");
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View v = list.getChildAt(i);
			// The row's first text view is found by the resource name line0, resolved at run time
			// in the app's own package.
			TextView t = v.findViewById(phone.current.getResources().getIdentifier("line0", "id", phone.current.getPackageName()));
			if (t != null && t.getText().toString().equals(row))
			{
				// getPositionForView turns the visible child into its adapter position, which the
				// pick action expects.
				phone.act("pick list " + list.getPositionForView(v));
				return;
			}
		}
		throw new IllegalArgumentException("no menu row " + row);
	}

	/** The message of the dialog on top. */
	public static String message(Phone phone)
	{
		// Throws if no dialog is showing, because get(0) fails on an empty list.
		return ((TextView) phone.dialogs().get(0).findViewById(android.R.id.message)).getText().toString();
	}

	/** A request as another device sends it; returns the reply. */
	public static String send(Dispatch server, String request) throws Exception
	{
		// Plain HTTP on the loopback address to the site's mobile.asp, and setDoOutput turns the
		// request into a POST.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/acme/software/xml/mobile.asp").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream())
		{
			out.write(request.getBytes(StandardCharsets.UTF_8));
		}
		// Reading the input stream sends the request, and a non-2xx reply throws an IOException
		// here.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * The app started again as after its process ended: a new Application on the same files (its stores), then
	 * the launcher.
	 */
	public static Phone restart()
	{
		Application old = RuntimeEnvironment.getApplication();
		EcMobileAndroid fresh = new EcMobileAndroid();
		// The new Application is attached to the old base context, so it opens the same stores and
		// files.
		shadowOf(fresh).callAttach(old.getBaseContext());
		// The fresh Application becomes the global one before onCreate, so code that looks up the
		// global application finds it.
		RuntimeEnvironment.application = fresh;
		fresh.onCreate();
		Phone phone = new Phone();
		phone.start();
		return phone;
	}

	@Test
	public void goodLoginStoresTheSessionAndParameterSetsAndShowsTheMenu()
	{
		Phone phone = loggedIn(server);
		assertTrue(phone.current instanceof MenuUI);
		ApplicationData data = data(phone);
		// server.driver maps a session GUID to its driver row, and field 0 holds the user name.
		assertEquals("1001", server.driver(data.UserGUID)[0]);
		assertEquals("501", data.DriverID);
		assertEquals("Acme Couriers", data.SiteName);
		// These values come from parameter set 12 in the server's data, and ParameterSet holds
		// them statically.
		assertEquals(12, ParameterSet.driverParamSetID);
		assertEquals(120, ParameterSet.getInt(2));
		assertEquals(5, ParameterSet.getPieceTypes(0).size());
		assertEquals(3, ParameterSet.getOrderPriorities().size());
	}

	@Test
	public void parameter74GoesOnToTheManifests()
	{
		String[] asked = new String[1];
		Dispatch.Command manifests = server.commands.get("getmanifest");
		// Wraps the registered getmanifest handler to record field 2 of the request; with no
		// handler registered, the reply is empty.
		server.commands.put("getmanifest", (f, b) -> {
			asked[0] = f[2];
			return manifests != null ? manifests.answer(f, b) : "";
		});
		Phone phone = login(atLogin(server), "2001", "route2001");
		assertEquals(1, ParameterSet.getInt(74));
		// Driver 2001's login leads straight on to a getmanifest request whose field 2 is 601, so
		// the menu is not shown.
		assertEquals("601", asked[0]);
		assertTrue(!(phone.current instanceof MenuUI));
	}

	@Test
	public void wrongPasswordShowsInvalidLoginAndEmptyFieldsTheCodesMessages()
	{
		Phone phone = login(atLogin(server), "1001", "nope");
		assertEquals("Invalid Login", message(phone));
		phone.act("dialog OK");
		assertTrue(phone.current instanceof LoginUI);
		phone.act("tab 1");
		phone.act("tab 0");
		phone.act("type tfUserName");
		phone.act("tap btnLogin");
		assertEquals("Please enter a UserName", message(phone));
		phone.act("dialog OK");
		phone.act("type tfUserName 1001");
		phone.act("type tfPassword");
		phone.act("tap btnLogin");
		assertEquals("Please enter a Password", message(phone));
		// None of the three failed attempts left a session open on the server.
		assertTrue(server.sessions.isEmpty());
	}

	@Test
	public void provisioningFetchesTheListedFilesWhenAsked() throws Exception
	{
		Phone phone = atLogin(server);
		phone.act("tab 1");
		((CheckBox) phone.view("chkProvision")).setChecked(true);
		phone.act("tab 0");
		login(phone, "1001", "pass1001");
		assertTrue(phone.current instanceof MenuUI);
		EcMobileAndroid app = (EcMobileAndroid) phone.current.getApplication();
		IPersistenceStore store = app.openPersistenceStore("nvconfig", 0, true);
		// Provisioning stored the file name in the nvconfig store and downloaded the file itself.
		// The size check over 1000 bytes shows that real content arrived.
		assertEquals("scanerror.wav", store.readStringRecord("MobileNvcfgSoundBarcodeScannerError", ""));
		store.close();
		assertTrue(new File(app.getDevice().getSoundsDir().getAbsolutePath(true) + "scanerror.wav").length() > 1000);
	}

	@Test
	public void logoutFromTheMenuEndsTheSession()
	{
		Phone phone = loggedIn(server);
		menu(phone, "Log Off");
		phone.act("dialog Yes");
		until(phone, () -> phone.current instanceof LoginUI);
		assertTrue(phone.current instanceof LoginUI);
		assertTrue(server.sessions.isEmpty());
	}

	@Test
	public void anExpiredSessionReturnsToLogin() throws Exception
	{
		Phone phone = loggedIn(server);
		// Another device logs in with killothersessionsandlogin, which ends the phone's session on
		// the server. The phone only finds out at its next request, Choose Manifest.
		send(server, "killothersessionsandlogin|acme|1001|pass1001|Android!15!x!y|1|1!2!!other-device|||");
		menu(phone, "Choose Manifest");
		until(phone, () -> !phone.dialogs().isEmpty());
		assertTrue(message(phone).endsWith("Session Expired; Please log in again"));
		phone.act("dialog OK");
		assertTrue(phone.current instanceof LoginUI);
	}

	@Test
	public void tooManyDevicesOffersToLogTheOthersOut() throws Exception
	{
		// The other device's login uses up the allowed sessions. Its reply starts with its session
		// GUID, ending at the first pipe.
		String other = send(server, "login|acme|1001|pass1001|Android!15!x!y|1|1!2!!other-device|||");
		Phone phone = login(atLogin(server), "1001", "pass1001");
		assertTrue(message(phone).startsWith("Too many other devices are logged in as this user\n\nDo you want to force a logout"));
		phone.act("dialog Yes");
		until(phone, () -> phone.current instanceof MenuUI);
		assertTrue(phone.current instanceof MenuUI);
		// After Yes, the other device's GUID no longer maps to a driver, and only the phone's
		// session remains.
		assertEquals(null, server.driver(other.substring(0, other.indexOf('|'))));
		assertEquals(1, server.sessions.size());
	}

	@Test
	public void aSavedSessionStartsAtTheMenuAndANewVersionLogsInAgain()
	{
		String guid = data(loggedIn(server)).UserGUID;
		Phone phone = restart();
		// A restart with a saved session skips login and keeps the same GUID.
		assertTrue(phone.current instanceof MenuUI);
		assertEquals(guid, data(phone).UserGUID);
		// the saved state as an older version of the app left it
		EcMobileAndroid app = (EcMobileAndroid) phone.current.getApplication();
		// All records are read first and the store is closed before it is reopened for writing.
		// Each record is written back unchanged except EC_VERSION, which gets an older stamp.
		List<Object[]> records = new ArrayList<>();
		IPersistenceStore store = app.openPersistenceStore("appState", 0, true);
		for (Enumeration<?> e = store.getEnumeration(); e.hasMoreElements();)
			records.add((Object[]) e.nextElement());
		store.close();
		store = app.openPersistenceStore("appState", 1, true);
		for (Object[] r : records)
			store.writeStringRecord((String) r[0], r[0].equals("EC_VERSION") ? "2501010000" : (String) r[1]);
		store.close();
		Phone updated = restart();
		// A version that differs from the saved one sends the app to Login, clears the GUID and
		// ends the server session.
		until(updated, () -> updated.current instanceof LoginUI);
		assertTrue(updated.current instanceof LoginUI);
		assertEquals("", data(updated).UserGUID);
		assertTrue(server.sessions.isEmpty());
	}

	@Test
	public void changePasswordFromTheMenu()
	{
		Phone phone = loggedIn(server);
		menu(phone, "Change Password");
		assertTrue(phone.current instanceof ChangePasswordUI);
		phone.act("type tfOldPassword pass1001");
		phone.act("type tfNewPassword1 new-1001");
		phone.act("type tfNewPassword2 new-1001");
		phone.act("tap btnSubmit");
		until(phone, () -> phone.current instanceof MenuUI);
		assertTrue(phone.current instanceof MenuUI);
		assertEquals("new-1001", server.driver(data(phone).UserGUID)[1]);
	}

	@Test
	public void resetPasswordFromTheSetupTab()
	{
		Phone phone = atLogin(server);
		phone.act("type tfUserName 1001");
		phone.act("tab 1");
		phone.act("tap btnResetPassword");
		phone.act("dialog Reset");
		// Reset confirms the dialog. The wait ends on the request screen once its result dialog
		// shows.
		until(phone, () -> phone.current instanceof HttpUI && !phone.dialogs().isEmpty());
		assertTrue(message(phone).startsWith("An email has been sent to the email address on file for driver"));
		// The confirmed reset adds exactly one row to the server's resets table.
		assertEquals(1, server.table("resets").size());
	}
}
