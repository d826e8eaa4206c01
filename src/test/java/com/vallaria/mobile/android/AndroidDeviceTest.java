/*
 * Robolectric tests of which barcode reader the Android device picks from the Build manufacturer
 * and model. They also check that a scan reaches the badge screen from each source: a ScanMagic
 * broadcast, a DataWedge broadcast, and a camera scan returned as an activity result. Each scan
 * test first logs driver 1001 in against the server that WithDispatch provides and moves the app
 * to the badge screen. It then runs Phone.settle so that receivers and screen changes take effect
 * before the assertions.
 */
package com.vallaria.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;

import com.vallaria.mobile.android.ui.MenuUI;
import com.vallaria.mobile.android.ui.ScanDriverBadgeUI;
import com.vallaria.mobile.data.LoginTest;
import com.vallaria.mobile.data.WithDispatch;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

/** Barcode readers: the reader the device gets, and scans reaching the badge screen's onReadBarcode. */
@RunWith(RobolectricTestRunner.class)
public class AndroidDeviceTest extends WithDispatch
{
	private Application app;

	@Before
	public void application()
	{
		app = RuntimeEnvironment.getApplication();
	}

	/** Driver 1001 logged in and asked to scan a badge. */
	private Phone atBadgeScreen()
	{
		Phone phone = LoginTest.loggedIn(server);
		// The assertion below confirms that this transition leads to the badge screen.
		EcMobileAndroid.app.transitionState(42);
		// The settle rounds let the transition start the badge Activity, which Phone then follows
		// as current.
		phone.settle(20);
		assertTrue(phone.current instanceof ScanDriverBadgeUI);
		return phone;
	}

	/** An app on the phone whose activity answers this action (by default). */
	public static void install(String pkg, String activity, String action)
	{
		Application app = RuntimeEnvironment.getApplication();
		ActivityInfo info = new ActivityInfo();
		info.packageName = pkg;
		info.name = activity;
		// The package manager shadow learns of the activity and then of a filter for the action.
		// The filter includes the default category because implicit startActivity intents only
		// match filters that declare it.
		shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, activity), filter);
	}

	@Test
	public void motorolaDataWedgeModelsGetDataWedgeOthersScanMagic()
	{
		// Under Robolectric's default Build values, the app's own device uses ScanMagic.
		AndroidDevice device = (AndroidDevice) EcMobileAndroid.app.getDevice();
		assertTrue(device.getBarcodeReader() instanceof ScanMagicBarcodeReader);
		ShadowBuild.setManufacturer("Motorola Solutions");
		ShadowBuild.setModel("TC55");
		// A new AndroidDevice is built after the Build values change, and with this Motorola model
		// it gets the DataWedge reader.
		assertTrue(new AndroidDevice(EcMobileAndroid.app).getBarcodeReader() instanceof MotorolaDataWedgeBarcodeReader);
	}

	@Test
	public void aScanMagicScanOfTheDriversBadgeOpensTheMenu()
	{
		Phone phone = atBadgeScreen();
		// The scan carries the logged-in driver's own badge, 1001, so the menu opens.
		app.sendBroadcast(new Intent("com.restock.serialmagic.gears.action.SCAN").putExtra("scan", "1001"));
		phone.settle(20);
		assertTrue(phone.current instanceof MenuUI);
	}

	@Test
	public void aDataWedgeScanOfAnotherBadgeIsRefused()
	{
		ShadowBuild.setManufacturer("Motorola Solutions");
		ShadowBuild.setModel("MC40");
		Phone phone = atBadgeScreen();
		// With the Motorola Build values set before login, the DataWedge scan carries badge 2001,
		// which is not driver 1001's, so the badge screen stays and shows the refusal.
		app.sendBroadcast(new Intent("com.motorolasolutions.emdk.datawedge.ACTION_SCAN")
			.putExtra("com.motorolasolutions.emdk.datawedge.data_string", "2001"));
		phone.settle(20);
		assertTrue(phone.current instanceof ScanDriverBadgeUI);
		assertTrue(LoginTest.message(phone).startsWith("Incorrect badge for user \"1001\"."));
	}

	@Test
	public void theCameraScanGoesToZxingWithoutAScanditLicenceAndItsResultOpensTheMenu()
	{
		shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera", true);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// A zxing capture activity registered for its SCAN action gives the camera scan an app to
		// start.
		install("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity", "com.google.zxing.client.android.SCAN");
		Phone phone = atBadgeScreen();
		Activity badge = phone.current;
		// Drains the activities for result started before the tap, so the next one read is the one
		// the tap starts.
		while (shadowOf(badge).getNextStartedActivityForResult() != null)
			;
		// Scandit asked for, but no licence expiry was given: its check keeps it out
		Driver.data().bUseScandit = true;
		phone.act("tap btnScan");
		ShadowActivity.IntentForResult scan = shadowOf(badge).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		// The badge Activity gets back the scanner's result as badge 1001, the driver's own.
		shadowOf(badge).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "1001"));
		phone.settle(20);
		assertTrue(phone.current instanceof MenuUI);
	}
}
