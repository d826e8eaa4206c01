/*
 * Runs Create Event for driver 1003 and checks the event rows the dispatch server receives after
 * Update. A typed reference and note are sent with the order and piece columns. An unknown
 * reference is refused, while a scanned container covers its pieces. Choosing Send at Log Off
 * without a network keeps the driver logged on with the event held. labelled() finds the widgets
 * by their visible labels and scan() answers the barcode screen; both are also used by other
 * tests.
 */
package com.vallaria.mobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.vallaria.mobile.android.Phone;
import com.vallaria.mobile.android.ui.ChoiceBoxWithLabelAbove;
import com.vallaria.mobile.android.ui.CreateEventUI;
import com.vallaria.mobile.android.ui.MenuUI;
import com.vallaria.mobile.android.ui.TextFieldWithLabelAbove;
import com.vallaria.mobile.android.ui.UIBarcodeState;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventTest extends WithDispatch
{
	/** The text field, or the spinner, of the screen's widget with this label. */
	public static View labelled(Phone phone, String label)
	{
		// The search starts at the window's decor view, so widgets anywhere on the current screen
		// are reached.
		return find(phone.current.getWindow().getDecorView(), label);
	}

	/**
	 * The search is depth first in child order, and the first widget whose label text equals the
	 * label exactly, colon included, wins. It returns null when no labelled widget matches.
	 */
	private static View find(View v, String label)
	{
		if (v instanceof TextFieldWithLabelAbove && ((TextFieldWithLabelAbove) v).label.getText().toString().equals(label))
			return ((TextFieldWithLabelAbove) v).textField;
		if (v instanceof ChoiceBoxWithLabelAbove && ((ChoiceBoxWithLabelAbove) v).label.getText().toString().equals(label))
			return ((ChoiceBoxWithLabelAbove) v).spinner;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				View f = find(((ViewGroup) v).getChildAt(i), label);
				if (f != null)
					return f;
			}
		return null;
	}

	/** Taps the screen's Scan button and answers the camera scanner app with this code. */
	public static void scan(Phone phone, String code)
	{
		phone.act("tap btnScan");
		((UIBarcodeState) phone.current).onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		phone.settle(20);
	}

	/** Driver 1003 (references checked, parameter 83) opens Create Event: the references come first. */
	private Phone createEvent()
	{
		// Driver 1003 is the login that opens Create Event with the references checked.
		Phone phone = LoginTest.login(LoginTest.atLogin(server), "1003", "pass1003");
		LoginTest.menu(phone, "Create Event");
		LoginTest.until(phone, () -> phone.current instanceof CreateEventUI);
		return phone;
	}

	private void update(Phone phone)
	{
		// Done leaves Create Event. Update then sends the held event, and the wait ends once the
		// server's events table has a row.
		phone.act("tap btnDone");
		LoginTest.until(phone, () -> phone.current instanceof MenuUI);
		LoginTest.menu(phone, "Update");
		LoginTest.until(phone, () -> !server.table("events").isEmpty());
	}

	@Test
	public void anEventIsSentAsAddOrderEventWithTheReferencesOrderAndPiece()
	{
		Phone phone = createEvent();
		((TextView) labelled(phone, "Reference:")).setText("PC-70001");
		((TextView) labelled(phone, "Note:")).setText("gate 2 | ring bell!");
		phone.act("tap btnEnter");
		update(phone);
		String[] e = server.table("events").get(0);
		// Columns 0 to 4 are the driver, an empty field, the event type, the note and the
		// reference. The event type is expected to be "Attempted delivery" although none is chosen
		// here.
		assertEquals(List.of("1003", "", "Attempted delivery", "gate 2 | ring bell!", "PC-70001"), List.of(e).subList(0, 5));
		assertEquals(List.of("9001", "1"), List.of(e).subList(10, 12));
	}

	@Test
	public void referencesAreCheckedAgainstTheValidOnesAndAContainerCoversItsPieces()
	{
		Phone phone = createEvent();
		((TextView) labelled(phone, "Reference:")).setText("PC-99999");
		phone.act("tap btnEnter");
		assertEquals("No matching reference found", LoginTest.message(phone));
		phone.act("dialog OK");
		scan(phone, "CAGE7");
		update(phone);
		assertEquals(1, server.table("events").size());
		String[] e = server.table("events").get(0);
		assertEquals("CAGE7", e[4]);
		// A single reference gives "1" in column 11, while the scanned container CAGE7 gives
		// "1+2".
		assertEquals(List.of("9001", "1+2"), List.of(e).subList(10, 12));
	}

	/** Log Off with the event unsent and no network: Send says so and leaves the driver logged on, the event held. */
	@Test
	public void sendChosenAtLogOffWithoutANetworkKeepsTheDriverLoggedOn()
	{
		Phone phone = createEvent();
		((TextView) labelled(phone, "Reference:")).setText("PC-70001");
		phone.act("tap btnEnter");
		phone.act("tap btnDone");
		LoginTest.until(phone, () -> phone.current instanceof MenuUI);
		// The network is cut only once the menu is back, so that Create Event and Done run
		// connected. ConnectivityManager then reports no active network.
		shadowOf((ConnectivityManager) phone.current.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		LoginTest.menu(phone, "Log Off");
		// The first Yes confirms Log Off. The unsent-data warning follows, and the second Yes
		// chooses Send, which reports that there is no connection.
		phone.act("dialog Yes");
		assertTrue(LoginTest.message(phone).startsWith("You have entered data that has not been sent"));
		phone.act("dialog Yes");
		assertEquals("You are not currently connected to the internet", LoginTest.message(phone));
		phone.act("dialog OK");
		phone.settle(20);
		assertTrue(phone.current instanceof MenuUI);
		// After OK and settling, the driver is still at the menu and the one event is still held
		// locally.
		assertEquals(1, ManifestTest.data(phone).vEvents.size());
	}
}
