/*
 * Checks that the menu's rows change with the parameters and the app's state (no manifest, a
 * chosen manifest, a selected stop) and open their screens. It also checks a code typed into the
 * menu header and a scan broadcast to a menu that has no scan field. It uses ManifestTest's param,
 * pick and rows against the local Dispatch server.
 */
package com.vallaria.mobile.data;

import static com.vallaria.mobile.data.ManifestTest.param;
import static com.vallaria.mobile.data.ManifestTest.pick;
import static com.vallaria.mobile.data.ManifestTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.vallaria.mobile.android.Phone;
import com.vallaria.mobile.android.ui.MenuUI;
import com.vallaria.mobile.android.ui.StopDetailUI;
import com.vallaria.mobile.android.ui.StopListUI;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends WithDispatch
{
	@Test
	public void rowsFollowTheParametersAndTheStateAndOpenTheirStates()
	{
		// Parameter 8 is set to 0 before login and so shapes the menu below.
		param(server, 8, "0");
		Phone phone = LoginTest.loggedIn(server);
		assertEquals(List.of("Choose Manifest", "Create Event", "Update", "Settings", "Change Password", "About", "Help", "Quit", "Log Off"), rows(phone));
		pick(phone, "Choose Manifest");
		pick(phone, "7001");
		assertEquals(List.of("Update", "Arrive Location", "Stops", "Maps", "Messages", "Create Event", "Self Assign", "Ad Hoc Pickup/Delivery", "Next Stop", "Quit"), rows(phone));
		pick(phone, "Stops");
		assertTrue(phone.current instanceof StopListUI);
		phone.act("back");
		pick(phone, "Next Stop");
		// Next Stop may or may not show a dialog first, so one is dismissed only if present.
		if (!phone.dialogs().isEmpty())
			phone.act("dialog OK");
		assertEquals("Northside Labs", ManifestTest.data(phone).getSelectedStop().getName());
		// On the stop's menu, the first row reads null through rows.
		assertEquals(List.of("null", "Update", "Reject Job", "Arrived at Stop", "Stop Detail", "Maps", "Add Stops", "Ad Hoc Pickup/Delivery", "Depart Location", "Pieces", "Create Event"), rows(phone));
		pick(phone, "Stop Detail");
		assertTrue(phone.current instanceof StopDetailUI);
	}

	@Test
	public void aCodeTypedInTheMenuHeaderThatNoStopHasIsNotFound()
	{
		param(server, 87, "1");
		Phone phone = ManifestTest.onManifest(server);
		// Parameter 87 set to 1 puts the scan field in the menu header. The DONE action submits
		// it, and the settle lets the search finish.
		EditText code = (EditText) phone.view("barcodeEditText");
		code.setText("NOPE");
		code.onEditorAction(EditorInfo.IME_ACTION_DONE);
		phone.settle(20);
		assertEquals("'NOPE' not found", LoginTest.message(phone));
	}

	@Test
	public void aReadOnAMenuWithoutTheScanFieldIsLeftAlone()
	{
		param(server, 87, "1");
		Phone phone = LoginTest.loggedIn(server);
		// A scan broadcast with a code reaches a menu that has no scan field.
		phone.current.sendBroadcast(new Intent("com.restock.serialmagic.gears.action.SCAN").putExtra("scan", "NOPE"));
		phone.settle(20);
		assertTrue(phone.current instanceof MenuUI);
		assertTrue(phone.dialogs().isEmpty());
	}
}
