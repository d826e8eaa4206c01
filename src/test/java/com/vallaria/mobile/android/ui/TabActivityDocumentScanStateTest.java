/*
 * Before each test, the device is given a camera feature, a granted camera permission and an
 * installed image-capture app, and parameter 157 is set on the dispatch server. The driver then
 * logs in, the app moves to state 22 and tab 1 is selected. Tapping Scan there is expected to ask
 * first for the DocumentScan activation key and to leave the scanner expiration date at 0.
 */
package com.vallaria.mobile.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.MediaStore;
import android.provider.Settings;

import com.vallaria.mobile.android.AndroidDeviceTest;
import com.vallaria.mobile.android.Driver;
import com.vallaria.mobile.android.EcMobileAndroid;
import com.vallaria.mobile.android.Phone;
import com.vallaria.mobile.data.LoginTest;
import com.vallaria.mobile.data.WithDispatch;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Document scanning on the signature screen's Docs tab (parameter 157). */
@RunWith(RobolectricTestRunner.class)
public class TabActivityDocumentScanStateTest extends WithDispatch
{
	/**
	 * Logged-in phone left on the Docs tab by the setup method, shared by each test.
	 */
	private Phone phone;

	@Before
	public void atTheDocsTab() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera", true);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		AndroidDeviceTest.install("com.example.camera", "com.example.camera.Capture", MediaStore.ACTION_IMAGE_CAPTURE);
		Driver.param(server, 157, "1");
		phone = LoginTest.loggedIn(server);
		// The state change is followed by settling so that the screen it opens is current before
		// the tab is tapped.
		EcMobileAndroid.app.transitionState(22);
		phone.settle(20);
		phone.act("tab 1");
	}

	@Test
	public void scanAsksForTheScannerLicenceFirst()
	{
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		phone.act("tap btnScan");
		assertEquals("Enter activation key for DocumentScan", LoginTest.message(phone));
		assertTrue(Driver.data().docScannerExpirationDate == 0L);
	}
}
