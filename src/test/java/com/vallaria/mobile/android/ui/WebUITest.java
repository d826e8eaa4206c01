/*
 * Places the driver at the River Ave stop and picks the first Maps entry. With no maps app
 * installed, the web screen is expected to load a maps query built from the stop's address and to
 * use the address as its title. Back then returns to the menu.
 */
package com.vallaria.mobile.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.vallaria.mobile.android.Phone;
import com.vallaria.mobile.data.LoginTest;
import com.vallaria.mobile.data.StopTest;
import com.vallaria.mobile.data.WithDispatch;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebUITest extends WithDispatch
{
	@Test
	public void withoutAMapsAppTheStopsMapOpensInTheWebScreenAndBackReturnsToTheMenu()
	{
		Phone phone = StopTest.atStop(server, "River Ave");
		LoginTest.menu(phone, "Maps");
		phone.act("pick listview 0");
		assertTrue(phone.current instanceof WebUI);
		// The address is URL-encoded into the q parameter: "48 River Ave, Port Vale, OR, 97003"
		// becomes "48+River+Ave%2C+Port+Vale%2C+OR%2C+97003", with spaces turned into + and commas
		// into %2C.
		assertEquals("https://maps.google.com/maps?q=48+River+Ave%2C+Port+Vale%2C+OR%2C+97003&hl=en&t=m",
			shadowOf(((WebUI) phone.current).webView).getLastLoadedUrl());
		assertEquals("48 River Ave, Port Vale, OR, 97003", phone.current.getTitle().toString());
		phone.act("back");
		assertTrue(phone.current instanceof MenuUI);
	}
}
