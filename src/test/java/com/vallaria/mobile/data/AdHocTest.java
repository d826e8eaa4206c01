/*
 * Runs the ad hoc and self-assign menus from the manifest screen, then checks what the dispatch
 * server holds after Update. An ad hoc pickup and a delivery of the same item reach the adhoc
 * table as P and D rows, in that order. With parameter 88 at "0", the menu row opens the delivery
 * screen directly. Self assign refuses a typed reference it does not offer and accepts a scanned
 * one, which then appears in selfassigns and eventrefs. The back helper keeps each flow returning
 * to the menu before the next pick.
 */
package com.vallaria.mobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vallaria.mobile.android.Phone;
import com.vallaria.mobile.android.ui.AdHocDeliveryUI;
import com.vallaria.mobile.android.ui.AdHocMenuUI;
import com.vallaria.mobile.android.ui.AdHocPickupUI;
import com.vallaria.mobile.android.ui.MenuUI;
import com.vallaria.mobile.android.ui.SelfAssignUI;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdHocTest extends WithDispatch
{
	/**
	 * Leaves an ad hoc screen and waits until the menu is current again, so that the next menu
	 * pick does not run against the screen being closed.
	 */
	private static void back(Phone phone)
	{
		phone.act("back");
		LoginTest.until(phone, () -> phone.current instanceof MenuUI);
	}

	@Test
	public void adHocPickupAndDeliveryFromTheAdHocMenuAreSentAsAdhocpd()
	{
		Phone phone = ManifestTest.onManifest(server);
		ManifestTest.pick(phone, "Ad Hoc Pickup/Delivery");
		assertTrue(phone.current instanceof AdHocMenuUI);
		phone.act("pick list 0");
		assertTrue(phone.current instanceof AdHocPickupUI);
		phone.act("type tfPickup AH-100");
		phone.act("tap btnEnter");
		back(phone);
		ManifestTest.pick(phone, "Ad Hoc Pickup/Delivery");
		phone.act("pick list 1");
		assertTrue(phone.current instanceof AdHocDeliveryUI);
		// Enter is tapped once before any field is filled. The delivery is only entered on the
		// second Enter, after the item and the POD name are typed.
		phone.act("tap btnEnter");
		phone.act("type tfDelivery AH-100");
		phone.act("type tfPodName J. Smith");
		phone.act("tap btnEnter");
		back(phone);
		ManifestTest.pick(phone, "Update");
		// Update sends the held entries. Waiting for exactly two rows means both the pickup and
		// the delivery have arrived before their columns are read.
		LoginTest.until(phone, () -> server.table("adhoc").size() == 2);
		String[] pickup = server.table("adhoc").get(0), delivery = server.table("adhoc").get(1);
		// Columns 0, 1, 3, 4 and 5 are compared as a list. Column 5, the POD name, is empty for
		// the pickup and "J. Smith" for the delivery.
		assertEquals(List.of("1001", "P", "AH-100", "7001", ""), List.of(pickup[0], pickup[1], pickup[3], pickup[4], pickup[5]));
		assertEquals(List.of("1001", "D", "AH-100", "7001", "J. Smith"), List.of(delivery[0], delivery[1], delivery[3], delivery[4], delivery[5]));
		// Columns 2 and 6 of the delivery row are expected to match each other without the test
		// fixing their value.
		assertEquals(delivery[2], delivery[6]);
	}

	@Test
	public void withOnlyDeliveriesTheMenuGoesStraightToTheDeliveryScreen()
	{
		ManifestTest.param(server, 88, "0");
		Phone phone = ManifestTest.onManifest(server);
		ManifestTest.pick(phone, "Ad Hoc Delivery");
		assertTrue(phone.current instanceof AdHocDeliveryUI);
	}

	@Test
	public void selfAssignChecksTheOfferedReferencesAndTakesTheOrder()
	{
		ManifestTest.param(server, 189, "1");
		Phone phone = ManifestTest.onManifest(server);
		ManifestTest.pick(phone, "Self Assign");
		LoginTest.until(phone, () -> phone.current instanceof SelfAssignUI);
		phone.act("type tfReference PC-70001");
		phone.act("tap btnEnter");
		// PC-70001 is not among the references self assign offers here, so the typed entry is
		// refused before the scan.
		assertEquals("No matching reference found", LoginTest.message(phone));
		phone.act("dialog OK");
		EventTest.scan(phone, "ORD-5501");
		back(phone);
		ManifestTest.pick(phone, "Update");
		LoginTest.until(phone, () -> !server.table("selfassigns").isEmpty());
		String[] s = server.table("selfassigns").get(0);
		// The scanned code ORD-5501 lands in column 4, with "Scan" in column 6 as the way it was
		// entered.
		assertEquals(List.of("1001", "7001", "ORD-5501", "Scan", "9005"), List.of(s[0], s[1], s[4], s[6], s[8]));
		// The self-assigned order also shows up as the fourth eventrefs row, carrying driver 1001
		// and "0" in column 9.
		assertEquals("1001", server.table("eventrefs").get(3)[6]);
		assertEquals("0", server.table("eventrefs").get(3)[9]);
	}
}
