/*
 * Completes work at the RIVERMED location against a server prepared by StopWorkTest.work. Entering
 * a POD name, answering supplemental forms (one with a photo) and signing, then answering the
 * forms that follow the POD, completes three job stops on the server. Going back from the
 * signature drops the forms answered for that completion. With parameter 44 set, the driver
 * chooses which job stops to complete, and only the chosen one is completed. camera(), takePhoto()
 * and asked() play the device's camera app and the user. A round trip through the stored form
 * string is also checked.
 */
package com.vallaria.mobile.data;

import static com.vallaria.mobile.data.ManifestTest.data;
import static com.vallaria.mobile.data.ManifestTest.pick;
import static com.vallaria.mobile.data.StopWorkTest.jobStop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.android.AndroidDevice;
import com.vallaria.mobile.android.Phone;
import com.vallaria.mobile.android.ui.ChooseStopCompleteUI;
import com.vallaria.mobile.android.ui.PodUI;
import com.vallaria.mobile.android.ui.SignatureCaptureUI;
import com.vallaria.mobile.android.ui.StopDetailUI;
import com.vallaria.mobile.android.ui.SupplementalFormUI;

import dispatch.Manifests;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The tall screen gives lists room to lay out their rows, which check() reaches through
 * ListView.getChildAt; that call only returns rows that are laid out. Native graphics makes the
 * bitmap drawing and JPEG compression in takePhoto run through real Android graphics code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompletionTest extends WithDispatch
{
	/**
	 * Every test starts from the dispatch data that StopWorkTest.work puts on the shared server.
	 */
	@Before
	public void atWork()
	{
		StopWorkTest.work(server);
	}

	/** The phone has a camera and a camera app that takes IMAGE_CAPTURE. */
	public static void camera()
	{
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// Three things are registered: the camera feature, a camera activity, and an IMAGE_CAPTURE
		// filter for that activity. The filter needs the DEFAULT category, because implicit
		// intents started with startActivity only resolve to filters that declare it.
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ComponentName app = new ComponentName("org.example.camera", "org.example.camera.Capture");
		shadowOf(pm).addActivityIfNotPresent(app);
		IntentFilter filter = new IntentFilter("android.media.action.IMAGE_CAPTURE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(pm).addIntentFilterForActivity(app, filter);
	}

	/**
	 * The user's and the camera app's part: grants the camera permission when the app asks for it, then takes the
	 * picture into the file the app named and answers RESULT_OK.
	 */
	public static void takePhoto(Phone phone, String fileName) throws Exception
	{
		// Works from the screen that is current when the call is made, since the permission result
		// and the photo result both go back to that activity.
		Activity screen = phone.current;
		Intent asked = asked(screen);
		// If the screen first asked for permission, the CAMERA permission is granted and the
		// result is handed back. The capture request the screen starts in response is then
		// fetched.
		if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.getAction()))
		{
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
			screen.onRequestPermissionsResult(100, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });
			asked = asked(screen);
		}
		assertEquals("android.media.action.IMAGE_CAPTURE", asked.getAction());
		Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		// The photo is written under the given name into the device's photo directory. That name
		// has to match the file the app asked the camera to write, since the result below carries
		// no data.
		File file = new File(((AndroidDevice) data(phone).app.getDevice()).getPhotoDir().getAbsolutePath(), fileName);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, null);
		// Settling lets the screen process the returned photo before the caller's next step.
		phone.settle(20);
	}

	/** The next Activity that the screen started for a result outside the app (the app's own screens are passed over). */
	private static Intent asked(Activity screen)
	{
		// Each call takes the next request the screen started for a result. Requests naming a
		// component in the app's own package are skipped. Implicit intents, which have no
		// component, and activities of other packages are returned. For example, if the screen
		// started one of its own form screens and then ACTION_IMAGE_CAPTURE, the capture intent is
		// returned.
		Intent asked;
		do
			asked = shadowOf(screen).getNextStartedActivityForResult().intent;
		while (asked.getComponent() != null && asked.getComponent().getPackageName().equals(screen.getPackageName()));
		return asked;
	}

	@Test
	public void backFromTheSignatureDropsTheFormsAnsweredForThatCompletion()
	{
		Phone phone = ManifestTest.onManifest(server);
		StopWorkTest.arrive(phone, "RIVERMED");
		StopWorkTest.depart(phone, "RIVERMED");
		phone.act("dialog Yes");
		phone.act("dialog OK");
		phone.act("type tfPodName Pat Lee");
		phone.act("tap btnEnter");
		StopWorkTest.answerForm(phone, "corner dented");
		phone.act("tap btnNext");
		assertTrue(phone.current instanceof SignatureCaptureUI);
		phone.act("back");
		assertTrue(phone.current instanceof StopDetailUI);
		assertEquals(0, data(phone).vPendingSupplementalFormEvents.size());
	}

	/** A form's name holding the field delimiter is kept, with its elements, through the string that stores the form. */
	@Test
	public void aFormNameWithTheFieldDelimiterSurvivesItsStoredForm()
	{
		// Builds a form from "31|<encoded name>|311!312", takes its persistence string and parses
		// that again. The name, encoded with EcUtil.MobileEncode so that its '|' sits safely
		// between the separators, is expected to come back decoded, with elements 311 and 312
		// split on '!'.
		SupplementalForm form = new SupplementalForm(new SupplementalForm("31|" + EcUtil.MobileEncode("Seal | tape", true) + "|311!312").getPersistenceString());
		assertEquals("Seal | tape", form.formName);
		assertEquals(java.util.List.of("311", "312"), java.util.List.of(form.aElementIDs));
	}

	@Test
	public void podNameFormWithPhotoSignatureAndTheFormAfterThePodCompleteTheStopOnTheServer() throws Exception
	{
		camera();
		// The extra stoprules row for job stop 10005 is added before onManifest, so it is on the
		// server when the phone loads the manifest.
		server.table("stoprules").add(new String[] { "10005", "", "6+3" });
		Phone phone = ManifestTest.onManifest(server);
		StopWorkTest.arrive(phone, "RIVERMED");
		StopWorkTest.depart(phone, "RIVERMED");
		phone.act("dialog Yes");
		phone.act("dialog OK");
		assertTrue(phone.current instanceof PodUI);
		// An empty POD name is refused first; the name is typed only after the prompt is
		// dismissed.
		phone.act("tap btnEnter");
		assertEquals("Please enter the POD name.", LoginTest.message(phone));
		phone.act("dialog OK");
		phone.act("type tfPodName Pat Lee");
		phone.act("tap btnEnter");

		assertTrue(phone.current instanceof SupplementalFormUI);
		assertEquals("Damage report", phone.current.getTitle());
		StopWorkTest.answerForm(phone, "corner dented");
		android.view.ViewGroup form = (android.view.ViewGroup) phone.view("mainLayout");
		// The Photo button is found by its text among mainLayout's direct children. Every direct
		// child Button labelled "Photo" is clicked.
		for (int i = 0; i < form.getChildCount(); i++)
			if (form.getChildAt(i) instanceof android.widget.Button && ((android.widget.Button) form.getChildAt(i)).getText().toString().equals("Photo"))
				form.getChildAt(i).performClick();
		takePhoto(phone, "supForm.jpg");
		phone.act("tap btnNext");

		assertTrue(phone.current instanceof SignatureCaptureUI);
		// Enter without a signature is refused first; llSignature is then signed and Enter tapped
		// again.
		phone.act("tap btnEnter");
		assertEquals("Please sign before pressing Ok.", LoginTest.message(phone));
		phone.act("dialog OK");
		phone.act("sign llSignature");
		phone.act("tap btnEnter");
		assertEquals("Vehicle check", phone.current.getTitle());
		StopWorkTest.answerForm(phone, "52011");
		phone.act("tap btnNext");
		assertEquals("Cold chain check", phone.current.getTitle());
		// Taps the control labelled "-- Set Date --" and accepts the date dialog with OK.
		phone.act("tap -- Set Date --");
		phone.act("dialog OK");
		phone.act("tap btnNext");
		ManifestTest.answered(phone);

		// Each of the three job stops at the location is expected to be completed with status C
		// and POD name "Pat Lee".
		for (String id : new String[] { "10004", "10005", "10006" })
		{
			String[] js = jobStop(server, id);
			assertEquals("C Pat Lee", js[Manifests.S_STATUS] + " " + js[Manifests.S_POD_NAME]);
		}
		String[] pod = server.table("pods").stream().filter(r -> r[0].equals("10004")).findFirst().get();
		// The signature reaches the server as an uppercase hex string of at least 8 characters. It
		// must equal the PodSign held locally for job stop 10004. At least one putfiles row shows
		// a file was sent.
		assertTrue(pod[2].matches("[0-9A-F]{8,}"));
		assertEquals(pod[2], data(phone).getJobStop("10004").PodSign);
		assertEquals("Pat Lee", data(phone).getJobStop("10005").PodName);
		assertTrue(!server.table("putfiles").isEmpty());
	}

	/** Checks the box of a row of the list on the screen. */
	private static void check(Phone phone, int row)
	{
		// Takes the laid-out row at that index, finds its row0 group and clicks that group's first
		// child. Settling lets the list react before the next action.
		android.view.View item = ((android.widget.ListView) phone.view("list")).getChildAt(row);
		((android.view.ViewGroup) item.findViewById(com.vallaria.mobile.R.id.row0)).getChildAt(0).performClick();
		phone.settle(4);
	}

	@Test
	public void chooseWhichJobStopsAreCompleteAndOnlyThoseAreSent()
	{
		// Parameter 44 is set before login. Departing then opens ChooseStopCompleteUI instead of
		// completing every job stop at the location.
		ManifestTest.param(server, 44, "1");
		Phone phone = ManifestTest.onManifest(server);
		StopWorkTest.arrive(phone, "RIVERMED");
		pick(phone, "Depart Location");
		phone.act("dialog OK");
		assertTrue(phone.current instanceof ChooseStopCompleteUI);
		// After btnSelect, Enter is still refused as having no selection. Only checking row 1 by
		// hand makes the choice accepted.
		phone.act("tap btnSelect");
		phone.act("tap btnEnter");
		assertEquals("Please select which jobs to complete", LoginTest.message(phone));
		phone.act("dialog OK");
		check(phone, 1);
		phone.act("tap btnEnter");
		phone.act("type tfLocation RIVERMED");
		phone.act("tap btnEnter");
		phone.act("dialog Yes");
		ManifestTest.answered(phone);
		// Row 1 is job stop 10005, so only it is completed: 10004, 10005 and 10006 read "A C A".
		assertEquals("A C A", jobStop(server, "10004")[Manifests.S_STATUS] + " " + jobStop(server, "10005")[Manifests.S_STATUS] + " "
			+ jobStop(server, "10006")[Manifests.S_STATUS]);
	}
}
