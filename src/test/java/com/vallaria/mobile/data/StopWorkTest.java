/*
 * Robolectric tests of the work done at a stop: arriving by location code, giving a late reason,
 * departing and clearing, COD and a supplemental form, with what the server records checked after
 * each step. The work helper sets the driver's parameters on the server before each test, and
 * other test classes can call it and the arrive, depart, sign and answerForm helpers to drive the
 * same screens. Each test runs on a 480dp by 1400dp screen.
 */
package com.vallaria.mobile.data;

import static com.vallaria.mobile.data.ManifestTest.data;
import static com.vallaria.mobile.data.ManifestTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.vallaria.mobile.android.Phone;
import com.vallaria.mobile.android.ui.CodUI;
import com.vallaria.mobile.android.ui.LateReasonUI;
import com.vallaria.mobile.android.ui.MenuUI;
import com.vallaria.mobile.android.ui.SignaturePad;
import com.vallaria.mobile.android.ui.SupplementalFormUI;

import dispatch.Dispatch;
import dispatch.Manifests;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1400dp")
public class StopWorkTest extends WithDispatch
{
	@Before
	public void atWork()
	{
		work(server);
	}

	/**
	 * The replacement with driver 1001's parameter set as a dispatcher sets it for work at stops: data sent at once
	 * (5), scan on and scan off by matching (15, 61), create pieces (161); no messages waiting, so no alert comes between.
	 */
	public static Dispatch work(Dispatch server)
	{
		ManifestTest.param(server, 5, "0");
		ManifestTest.param(server, 15, "1");
		ManifestTest.param(server, 61, "1");
		ManifestTest.param(server, 161, "1");
		server.table("messages").clear();
		return server;
	}

	/** The replacement's row of a job stop (Manifests.S_* columns). */
	public static String[] jobStop(Dispatch server, String id)
	{
		// Rows are scanned in order and matched on column 0; the first match is returned, or null.
		for (String[] r : server.table("jobstops"))
			if (r[0].equals(id))
				return r;
		return null;
	}

	/** Arrives at a stop by its location code typed on the Arrive Location screen. */
	public static void arrive(Phone phone, String code)
	{
		pick(phone, "Arrive Location");
		phone.act("type tfLocation " + code);
		phone.act("tap btnEnter");
		// Arrival is answered by the server before the caller checks the next screen.
		ManifestTest.answered(phone);
	}

	/** Departs the selected stop by its location code: the stop's completion starts. */
	public static void depart(Phone phone, String code)
	{
		// No answer is awaited here, since departing opens the completion prompts the caller must
		// handle.
		pick(phone, "Depart Location");
		phone.act("type tfLocation " + code);
		phone.act("tap btnEnter");
	}

	/** A finger's stroke across a signature pad. */
	public static void sign(View pad)
	{
		// The stroke goes down at 10% of the width at y 20, moves five times by 10% of the width
		// and 8 px down every 10 ms, and lifts at 60% of the width and y 60; the pad must be laid
		// out so its width is nonzero.
		long t = SystemClock.uptimeMillis();
		float w = pad.getWidth();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.1f, 20, 0));
		for (int i = 1; i <= 5; i++)
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.1f + i * 0.1f), 20 + i * 8, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, w * 0.6f, 60, 0));
	}

	/** Answers the supplemental form on the screen: text in each text element, the first choice (after "-- Please Select --"), a signature on each pad. */
	public static void answerForm(Phone phone, String text)
	{
		ViewGroup form = (ViewGroup) phone.view("mainLayout");
		for (int i = 0; i < form.getChildCount(); i++)
		{
			View v = form.getChildAt(i);
			if (v instanceof EditText)
				((EditText) v).setText(text);
			else if (v instanceof Spinner)
				((Spinner) v).setSelection(1);
			else if (v instanceof ViewGroup && ((ViewGroup) v).getChildAt(0) instanceof SignaturePad)
				sign(((ViewGroup) v).getChildAt(0));
		}
		phone.act("wait");
	}

	@Test
	public void arriveAtALateStopAsksTheReasonThenDepartCompletesItOnTheServer()
	{
		// Each clearjobstop segment is recorded and then applied by the server's own handler.
		java.util.List<String> sent = new java.util.ArrayList<>();
		Dispatch.Segment clear = server.segments.get("clearjobstop");
		server.segments.put("clearjobstop", (driver, data) -> {
			sent.add(data);
			clear.apply(driver, data);
		});
		Phone phone = ManifestTest.onManifest(server);
		// OAKBOOKS is the location code of stop 10007, which is late, so the late reason screen
		// opens.
		arrive(phone, "OAKBOOKS");
		assertTrue(phone.current instanceof LateReasonUI);
		phone.act("pick spLateReason 1");
		phone.act("type tfNote stuck in traffic");
		phone.act("tap btnEnter");
		ManifestTest.answered(phone);
		// js is the server's live row, so the later checks on it see the changes made at
		// departure.
		String[] js = jobStop(server, "10007");
		assertEquals("A", js[Manifests.S_STATUS]);
		assertTrue(!js[Manifests.S_ARRIVE].isEmpty());
		String[] event = server.table("events").get(0);
		assertEquals("10007 Late", event[1] + " " + event[2]);
		assertTrue(event[3].contains("stuck in traffic"));

		depart(phone, "OAKBOOKS");
		// Departing with pieces still open asks before clearing the stop.
		assertEquals("Not all pieces are completed, Do you want to clear this stop anyway?", LoginTest.message(phone));
		phone.act("dialog Yes");
		// The late reason is asked again at departure.
		assertTrue(phone.current instanceof LateReasonUI);
		phone.act("pick spLateReason 1");
		phone.act("tap btnEnter");
		ManifestTest.answered(phone);
		assertTrue(phone.current instanceof MenuUI);
		assertEquals("C", js[Manifests.S_STATUS]);
		assertTrue(!js[Manifests.S_DEPART].isEmpty());
		JobStopItem item = data(phone).getJobStop("10007");
		assertEquals("C", item.JobStopStatus);
		assertEquals("Late", item.LateEventType);
		assertEquals("Man2", item.DepartDateTimeSource);
		// Splitting with -1 keeps trailing empty fields so each field keeps its index.
		String[] f = sent.get(sent.size() - 1).split("!", -1);
		assertEquals(List.of("10007", "C", "", "", "", js[Manifests.S_ARRIVE], js[Manifests.S_DEPART], "Man2", "", "", "", "Late"),
			List.of(f).subList(0, 12));
		// Field 12 is not checked; fields 13 to 16 are.
		assertEquals(List.of("Man2", "", "", ""), List.of(f).subList(13, 17));
	}

	@Test
	public void anUnknownLocationCodeGetsTheCodesMessage()
	{
		Phone phone = ManifestTest.onManifest(server);
		arrive(phone, "NOWHERE");
		assertEquals("Location Code 'NOWHERE' not found", LoginTest.message(phone));
		// An unknown code leaves no stop selected (index -1).
		assertEquals(-1, data(phone).iStopIndex);
	}

	@Test
	public void aStopFoundByItsOrderNumberRecordsThatMatch()
	{
		// Parameter 19 at "2" lets an order number find the stop, and the arrival then records the
		// source Man4.
		ManifestTest.param(server, 19, "2");
		Phone phone = ManifestTest.onManifest(server);
		arrive(phone, "ORD-9005");
		assertEquals("Man4", data(phone).getJobStop("10008").ArriveDateTimeSource);
	}

	@Test
	public void codIsCheckedAndItsStatusSent()
	{
		ManifestTest.param(server, 116, "1");
		Phone phone = ManifestTest.onManifest(server);
		arrive(phone, "HILLCAFE");
		depart(phone, "HILLCAFE");
		// Yes confirms clearing with pieces still open, which leads to the COD screen.
		phone.act("dialog Yes");
		assertTrue(phone.current instanceof CodUI);
		phone.act("pick spPaymentType 2");
		phone.act("tap btnEnter");
		// Entering without an amount gives this message; the amount is typed after OK.
		assertEquals("Please enter the Amount Received", LoginTest.message(phone));
		phone.act("dialog OK");
		phone.act("type tfAmountReceived 45.50");
		phone.act("tap btnEnter");
		ManifestTest.answered(phone);
		assertTrue(phone.current instanceof SupplementalFormUI);
		assertEquals("Vehicle check", phone.current.getTitle());
		// The supplemental form's text elements get 52011, which the server records as the
		// Odometer answer.
		answerForm(phone, "52011");
		phone.act("tap btnNext");
		ManifestTest.answered(phone);
		// The server records COD status 3 for the job stop once the form is sent.
		assertEquals("3", jobStop(server, "10008")[Manifests.S_COD_STATUS]);
		assertEquals("C", jobStop(server, "10008")[Manifests.S_STATUS]);
		String[] answer = server.table("supformevents").get(0);
		assertEquals("10008 52011 Odometer", answer[1] + " " + answer[3] + " " + answer[4]);
	}
}
