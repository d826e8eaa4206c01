/*
 * Tests piece handling at stops against the local Dispatch server, which StopWorkTest.work
 * prepares before each test. Pieces are scanned on and matched, added when unknown, toggled done
 * in detail, and given events when left undone before a stop is cleared. Each test reads the
 * outcome from the server's pieces, events and job-stop tables after an Update or a POD.
 */
package com.vallaria.mobile.data;

import static com.vallaria.mobile.data.ManifestTest.data;
import static com.vallaria.mobile.data.ManifestTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import com.vallaria.mobile.android.Phone;
import com.vallaria.mobile.android.ui.AddPieceEventUI;
import com.vallaria.mobile.android.ui.AddPieceUI;
import com.vallaria.mobile.android.ui.MenuUI;
import com.vallaria.mobile.android.ui.PieceDetailUI;
import com.vallaria.mobile.android.ui.ScanOnOffUI;

import dispatch.Manifests;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1400dp")
public class PieceTest extends WithDispatch
{
	@Before
	public void atWork()
	{
		StopWorkTest.work(server);
	}

	/** The replacement's pieces of a job stop: reference and status (C done). */
	private List<String> pieces(String jobStop)
	{
		List<String> list = new ArrayList<>();
		// Only the pieces of this job stop are kept, each as reference and status. An empty status
		// leaves a trailing space, as in LAB-002 with a space after it.
		for (String[] p : server.table("pieces"))
			if (p[Manifests.P_JOBSTOP].equals(jobStop))
				list.add(p[Manifests.P_REFERENCE] + " " + p[Manifests.P_STATUS]);
		return list;
	}

	/** The manifest's first stop (Northside Labs: the pickup of LAB-001 and LAB-002), selected. */
	private Phone atFirstStop()
	{
		Phone phone = ManifestTest.onManifest(server);
		pick(phone, "Stops");
		// Row 0 of the stop list is the manifest's first stop.
		phone.act("pick list 0");
		return phone;
	}

	private void scan(Phone phone, String reference)
	{
		// The reference is typed and entered, as a scanner would deliver it.
		phone.act("type tfPieceReference " + reference);
		phone.act("tap btnEnter");
	}

	@Test
	public void scanOnMatchesReferencesAndAnUnknownOneIsAddedForItsDeliveryToo()
	{
		Phone phone = atFirstStop();
		pick(phone, "Scan On Match");
		assertTrue(phone.current instanceof ScanOnOffUI);
		// The lower-case scan still matches LAB-001, and the last-scanned spinner shows the stored
		// reference.
		scan(phone, "lab-001");
		assertEquals("LAB-001", String.valueOf(((Spinner) phone.view("spLastNScanned")).getSelectedItem()));
		// Scanning the same reference again brings an alert that names it.
		scan(phone, "LAB-001");
		assertTrue(LoginTest.message(phone), LoginTest.message(phone).contains("LAB-001"));
		phone.act("dialog OK");
		// A reference that no piece of the stop has leads to the offer to add it.
		scan(phone, "LAB-009");
		assertEquals("Do you want to add piece 'LAB-009' to this stop?", LoginTest.message(phone));
		phone.act("dialog Yes");
		assertTrue(phone.current instanceof AddPieceUI);
		phone.act("tap btnEnter");
		ManifestTest.answered(phone);
		assertTrue(phone.current instanceof MenuUI);
		// The added piece appears at both the pickup 10001 and its delivery 10004. Only the
		// scanned LAB-001 is done at the pickup.
		assertEquals(List.of("LAB-001 C", "LAB-002 ", "LAB-009 "), pieces("10001"));
		assertEquals(List.of("LAB-001 ", "LAB-002 ", "LAB-009 "), pieces("10004"));
		// Locally, the matched piece carries the + action status.
		assertEquals("+", ((PieceItem) data(phone).getJobStop("10001").vPieces.elementAt(0)).PieceActionStatus);
	}

	@Test
	public void scanOnMatchesEachPieceThatSharesTheReferenceWhenContainersNest()
	{
		// With parameter 196 set to 1, a second LAB-001 piece of job stop 10001 is inserted at
		// index 2 of the table.
		ManifestTest.param(server, 196, "1");
		server.table("pieces").add(2, new String[] { "10001", "LAB-001", "Sample box C", "1", "1", "P", "", "10004", "1", "6" });
		Phone phone = atFirstStop();
		pick(phone, "Scan On Match");
		scan(phone, "LAB-001");
		List<String> pieces = new ArrayList<>();
		for (Object p : data(phone).getJobStop("10001").vPieces)
			pieces.add(((PieceItem) p).Reference + " " + ((PieceItem) p).PieceActionStatus);
		// One scan marks both pieces that share the reference.
		assertEquals(List.of("LAB-001 +", "LAB-002 ", "LAB-001 +"), pieces);
	}

	@Test
	public void pieceDetailSetsAPieceDoneAndNotDoneAndUpdateSendsIt()
	{
		Phone phone = atFirstStop();
		pick(phone, "Pieces");
		phone.act("pick list 1");
		assertTrue(phone.current instanceof PieceDetailUI);
		assertEquals("Not Picked Up", ((TextView) phone.view("PieceDetailActionStatus")).getText().toString());
		// Two taps bring the status back to where it was, and a third sets it done.
		phone.act("tap btnDoneNotDone");
		phone.act("tap btnDoneNotDone");
		assertEquals("Not Picked Up", ((TextView) phone.view("PieceDetailActionStatus")).getText().toString());
		phone.act("tap btnDoneNotDone");
		assertEquals("Picked Up", ((TextView) phone.view("PieceDetailActionStatus")).getText().toString());
		phone.act("back");
		phone.act("back");
		pick(phone, "Update");
		// Only LAB-002 was set done, so after the Update it alone shows C.
		assertEquals(List.of("LAB-001 ", "LAB-002 C"), pieces("10001"));
	}

	@Test
	public void piecesLeftUndoneGetEventsBeforeTheStopIsCleared()
	{
		// Parameter 145 set to 3 makes departing with undone pieces ask for events.
		ManifestTest.param(server, 145, "3");
		Phone phone = ManifestTest.onManifest(server);
		StopWorkTest.arrive(phone, "HILLCAFE");
		StopWorkTest.depart(phone, "HILLCAFE");
		assertTrue(LoginTest.message(phone).startsWith("All pieces either must be completed, or have an event for the piece."));
		phone.act("dialog Yes");
		assertTrue(phone.current instanceof AddPieceEventUI);
		// With no event picked, Add Events stays on the same screen.
		phone.act("tap btnAddEvents");
		assertTrue(phone.current instanceof AddPieceEventUI);
		// Event row 1 applies to every undone piece, giving one event per CB piece.
		phone.act("pick spEvent 1");
		phone.act("tap btnAddEvents");
		assertEquals("Clear Stop / Enter POD?", LoginTest.message(phone));
		phone.act("dialog Yes");
		phone.act("pick spCodCollected 1");
		phone.act("tap btnEnter");
		// The stop's form is answered with this value before Next sends the POD.
		StopWorkTest.answerForm(phone, "52011");
		phone.act("tap btnNext");
		ManifestTest.answered(phone);
		List<String> events = new ArrayList<>();
		for (String[] e : server.table("events"))
			events.add(e[1] + " " + e[2] + " " + e[4]);
		assertEquals(List.of("10008 Attempted delivery CB-400", "10008 Attempted delivery CB-401", "10008 Attempted delivery CB-402"), events);
		assertEquals("C", StopWorkTest.jobStop(server, "10008")[Manifests.S_STATUS]);
	}

	/** Driver 3003 (set 18: pieces picked up and delivered by scan, 15 = 61 = 6; 75 = 145 = 4) on manifest 7021. */
	private Phone on7021()
	{
		// login is used, not loggedIn, so no new-message alert is handled for driver 3003.
		Phone phone = LoginTest.login(LoginTest.atLogin(server), "3003", "pass3003");
		pick(phone, "Choose Manifest");
		pick(phone, "7021");
		return phone;
	}

	/**
	 * Stop Complete at the stop of this row of 7021's stop list (0 Bay Auto Parts, its pieces picked up first;
	 * 1 Green Grocers, 2 Riverside Medical, all of their jobs chosen, on to the uncompleted pieces' events).
	 */
	private void completing(Phone phone, int row)
	{
		pick(phone, "Stops");
		phone.act("pick list " + row);
		// Only row 0 has its pieces picked up by scan before completing.
		if (row == 0)
		{
			pick(phone, "Pickup Pieces");
			scan(phone, "BP-410-1");
			scan(phone, "BP-410-2");
			phone.act("back");
			LoginTest.until(phone, () -> phone.current instanceof MenuUI);
		}
		pick(phone, "Stop Complete/Enter POD");
		if (row > 0)
		{
			phone.act("tap btnSelect");
			phone.act("tap btnSelect");
			phone.act("tap btnEnter");
			assertTrue(LoginTest.message(phone).endsWith("or automatically complete the uncompleted delivery pieces?"));
			phone.act("dialog Yes");
			assertTrue(phone.current instanceof AddPieceEventUI);
		}
	}

	@Test
	public void setPiecesCompleteCompletesTheDeliveryOfPiecesPickedUp()
	{
		Phone phone = on7021();
		completing(phone, 0);
		assertEquals("Clear Stop / Enter POD?", LoginTest.message(phone));
		phone.act("dialog Yes");
		LoginTest.until(phone, () -> phone.current instanceof MenuUI);
		completing(phone, 1);
		// Position 2 of the event spinner holds the set-pieces-complete choice.
		assertEquals(AddPieceEventHandler.SELECTION_SET_PIECES_COMPLETE, String.valueOf(((Spinner) phone.view("spEvent")).getItemAtPosition(2)));
		phone.act("pick spEvent 2");
		phone.act("tap btnAddEvents");
		// After the choice is applied, Stop Complete is tried again and now only asks to clear the
		// stop.
		phone.act("back");
		LoginTest.until(phone, () -> phone.current instanceof MenuUI);
		pick(phone, "Stop Complete/Enter POD");
		assertEquals("Clear Stop / Enter POD?", LoginTest.message(phone));
		phone.act("dialog Yes");
		LoginTest.until(phone, () -> phone.current instanceof MenuUI);
		pick(phone, "Update");
		// Both pieces picked up by scan are now delivered, and the job stop is complete.
		assertEquals(List.of("BP-410-1 C", "BP-410-2 C"), pieces("10151"));
		assertEquals("C", StopWorkTest.jobStop(server, "10151")[Manifests.S_STATUS]);
	}

	@Test
	public void underSetting4EventsStandInForTheUncompletedPiecesAndThePodCompletesTheStop()
	{
		Phone phone = on7021();
		completing(phone, 2);
		// Event row 1 covers the uncompleted pieces, then the POD name and signature complete the
		// stop.
		phone.act("pick spEvent 1");
		phone.act("tap btnAddEvents");
		assertEquals("Clear Stop / Enter POD?", LoginTest.message(phone));
		phone.act("dialog Yes");
		phone.act("type tfPodName Kim Ross");
		phone.act("tap btnEnter");
		phone.act("sign llSignature");
		phone.act("tap btnEnter");
		LoginTest.until(phone, () -> phone.current instanceof MenuUI);
		pick(phone, "Update");
		// One event per job stop, and each job stop has status C with the typed POD name.
		assertEquals(2, server.table("events").size());
		for (String id : new String[] { "10152", "10153" })
			assertEquals("C Kim Ross", StopWorkTest.jobStop(server, id)[Manifests.S_STATUS] + " " + StopWorkTest.jobStop(server, id)[Manifests.S_POD_NAME]);
	}
}
