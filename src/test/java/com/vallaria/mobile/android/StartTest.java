/*
 * Walks the first-run screens. A fresh install opens in the activation state and refuses a wrong
 * key with a toast, keeping the key field on screen. A device marked as used before opens on the
 * EULA, where Agree leads to login and Disagree finishes the activity.
 */
package com.vallaria.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vallaria.mobile.android.ui.EulaUI;
import com.vallaria.mobile.android.ui.LoginUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void freshInstallAsksForActivationAndRefusesAWrongKey()
	{
		Phone phone = new Phone();
		phone.start();
		assertTrue(phone.current instanceof InitialState);
		phone.act("type tfActivation not-the-key");
		phone.act("tap btnEnter");
		assertEquals("Invalid activation key.\nPlease try again.", ShadowToast.getTextOfLatestToast());
		assertTrue(phone.view("tfActivation").isShown());
	}

	/**
	 * Marks the device as used before creating and starting the phone; the tests expect the result
	 * to open on the EulaUI rather than the activation state.
	 */
	public static Phone activated()
	{
		Phone.usedBefore();
		Phone phone = new Phone();
		phone.start();
		return phone;
	}

	@Test
	public void activatedDeviceShowsTheEulaThenLoginAfterAgree()
	{
		Phone phone = activated();
		assertTrue(phone.current instanceof EulaUI);
		phone.act("tap btnAgree");
		assertTrue(phone.current instanceof LoginUI);
		// Switches the login screen to its second tab, where the server field is expected to be
		// visible.
		phone.act("tab 1");
		assertTrue(phone.view("tfServer").isShown());
	}

	@Test
	public void disagreeShutsTheAppDown()
	{
		Phone phone = activated();
		phone.act("tap btnDisagree");
		assertTrue(phone.current.isFinishing());
	}
}
