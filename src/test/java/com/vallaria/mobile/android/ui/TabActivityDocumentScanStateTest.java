package com.vallaria.mobile.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.vallaria.mobile.android.AndroidDevice;
import com.vallaria.mobile.android.AndroidDeviceTest;
import com.vallaria.mobile.android.Driver;
import com.vallaria.mobile.android.EcMobileAndroid;
import com.vallaria.mobile.android.Phone;
import com.vallaria.mobile.data.LoginTest;

import dispatch.Dispatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** Document scanning on the signature screen's Docs tab (parameter 157). */
@RunWith(RobolectricTestRunner.class)
public class TabActivityDocumentScanStateTest
{
	private Dispatch server;
	private Phone phone;

	@Before
	public void atTheDocsTab() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera", true);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		AndroidDeviceTest.install("com.example.camera", "com.example.camera.Capture", MediaStore.ACTION_IMAGE_CAPTURE);
		server = LoginTest.server();
		Driver.param(server, 157, "1");
		phone = LoginTest.loggedIn(server);
		EcMobileAndroid.app.transitionState(22);
		phone.settle(20);
		phone.act("tab 1");
	}

	@After
	public void stop()
	{
		server.stop();
	}

	@Test
	public void scanAsksForTheScannerLicenceFirst()
	{
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		phone.act("tap btnScan");
		assertEquals("Enter activation key for DocumentScan", LoginTest.message(phone));
		assertTrue(Driver.data().docScannerExpirationDate == 0L);
	}

	@Test
	public void aCapturedPageIsTurnedAndDescribedThenStopsAtTheMissingEngine() throws Exception
	{
		SignatureCaptureUI screen = (SignatureCaptureUI) phone.current;
		while (shadowOf(screen).getNextStartedActivityForResult() != null)
			;
		// past the licence check (which no reply here passes), as a licensed scan goes on
		screen.scanDocument();
		ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(100, capture.requestCode);
		assertEquals(Uri.parse("content://com.vallaria.mobile.fileprovider/photos/ScannedDoc.jpg"), capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

		// the camera app writes the page, taken sideways
		File photo = new File(((AndroidDevice) EcMobileAndroid.app.getDevice()).getPhotoDir().getAbsolutePath(), "ScannedDoc.jpg");
		try (FileOutputStream out = new FileOutputStream(photo))
		{
			Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
		phone.settle(20);

		assertEquals("Enter document description:", LoginTest.message(phone));
		assertFalse(photo.exists());
		phone.act("type tfEditValue Bill of lading");
		phone.act("dialog OK");
		// libscanning is absent: the engine's load fails, is caught, and no document is written
		File docs = new File(((AndroidDevice) EcMobileAndroid.app.getDevice()).getDocsDir(false).getAbsolutePath());
		assertEquals(0, docs.list((d, name) -> name.contains("Scanned")).length);
		// with no stop picked there is no order to attach it to, and the code's own error says so
		assertEquals("Document NOT saved!\n(No Order IDs specified)", LoginTest.message(phone));
	}
}
