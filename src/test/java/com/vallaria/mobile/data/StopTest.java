/*
 * Robolectric tests of the stop list and the work started from a selected stop: ordering and time
 * colours, stop detail tabs, navigation intents, acknowledging, resequencing, adding and rejecting
 * stops and jobs, accepting new jobs when a manifest loads, applying a server delta, and merging
 * customer labels. Each test gets a fresh server from WithDispatch, and register() gives it a
 * Manifests handle whose jobStop rows the tests read and change. Helpers read the list rows and
 * their drawn colours, select a stop by its street, and wrap a server segment handler so the data
 * the app sends can be checked.
 */
package com.vallaria.mobile.data;

import static com.vallaria.mobile.data.ManifestTest.answered;
import static com.vallaria.mobile.data.ManifestTest.data;
import static com.vallaria.mobile.data.ManifestTest.onManifest;
import static com.vallaria.mobile.data.ManifestTest.param;
import static com.vallaria.mobile.data.ManifestTest.pick;
import static com.vallaria.mobile.data.ManifestTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.vallaria.mobile.android.Phone;
import com.vallaria.mobile.android.ui.AcceptRejectJobsUI;
import com.vallaria.mobile.android.ui.AddStopsUI;
import com.vallaria.mobile.android.ui.ChooseRejectJobsUI;
import com.vallaria.mobile.android.ui.MenuUI;
import com.vallaria.mobile.android.ui.StopDetailUI;
import com.vallaria.mobile.android.ui.StopListUI;
import com.vallaria.mobile.android.ui.StopResequenceUI;

import dispatch.Dispatch;
import dispatch.Manifests;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StopTest extends WithDispatch
{
	/**
	 * Handle on the server's job stop rows; a change made to a row through it is what the app
	 * receives on its next Update.
	 */
	private Manifests stops;

	@Before
	public void register()
	{
		stops = Manifests.register(server);
	}

	/** The streets of the stop list's rows, in their order. */
	private static List<String> streets(Phone phone)
	{
		// Field 4 of each list item carries the street with a ", " separator; removing it lets
		// rows compare with plain street names.
		List<String> streets = new ArrayList<>();
		ListView list = (ListView) phone.view("list");
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			streets.add(((EcListItem) list.getAdapter().getItem(i)).text[4].replace(", ", ""));
		return streets;
	}

	/** The colour of the scheduled time in the stop list's row (as drawn). */
	private static int timeColour(Phone phone, int row)
	{
		// getChildAt counts only the row views that are drawn, so row is a position among the
		// visible children.
		View v = ((ListView) phone.view("list")).getChildAt(row);
		// The "field2" id is looked up by name through the app's resources.
		CharSequence time = ((TextView) v.findViewById(phone.current.getResources().getIdentifier("field2", "id", phone.current.getPackageName()))).getText();
		// The colour is read from the first ForegroundColorSpan on the time text, as a signed ARGB
		// int.
		return ((Spanned) time).getSpans(0, time.length(), ForegroundColorSpan.class)[0].getForegroundColor();
	}

	/** The stop list of manifest 7001, with the stop on this street selected (any notes dialog closed): the stop's menu. */
	public static Phone atStop(Dispatch server, String street)
	{
		Phone phone = onManifest(server);
		pick(phone, "Stops");
		// The row index comes from the list as first shown (dispatch order); a street that is not
		// there gives -1.
		phone.act("pick list " + streets(phone).indexOf(street));
		// A stop with notes opens a dialog on selection; OK closes it so every caller ends on the
		// stop's menu.
		if (!phone.dialogs().isEmpty())
			phone.act("dialog OK");
		return phone;
	}

	/** Records the updatedataq segment of this name that the app sends (and still applies the server's own). */
	private List<String> record(String segment)
	{
		// The returned list is live: it fills as the app sends segments during the test.
		List<String> sent = new ArrayList<>();
		Dispatch.Segment own = server.segments.get(segment);
		server.segments.put(segment, (driver, data) -> {
			sent.add(data);
			// With no handler registered for the name, segments are only recorded; otherwise the
			// server still applies them, so its tables change as usual.
			if (own != null)
				own.apply(driver, data);
		});
		return sent;
	}

	@Test
	public void stopListInDispatchOrAlphabeticalOrderColouredByTimeAndSelectingAStop()
	{
		Phone phone = onManifest(server);
		pick(phone, "Stops");
		assertTrue(phone.current instanceof StopListUI);
		assertEquals(List.of("Elm St", "Harbor Rd", "River Ave", "Oak St", "Summit Dr", "Wharf Ln"), streets(phone));
		phone.act("menu alphabetical_order");
		// Alphabetical order swaps River Ave and Oak St; the other four rows keep their places.
		assertEquals(List.of("Elm St", "Harbor Rd", "Oak St", "River Ave", "Summit Dr", "Wharf Ln"), streets(phone));
		// Rows 0 and 2 are drawn in different colours, which depend on each stop's scheduled time.
		assertEquals(-14492382, timeColour(phone, 0));
		assertEquals(-43691, timeColour(phone, 2));
		// Row 2 in alphabetical order is Oak St, whose stop is Oak Street Books; selecting it
		// returns to the menu.
		phone.act("pick list 2");
		assertTrue(phone.current instanceof MenuUI);
		assertEquals("Oak Street Books", data(phone).getSelectedStop().getName());
		assertTrue(rows(phone).contains("Stop Detail"));
		phone.act("menu dispatch_order");
	}

	@Test
	public void withoutAStopDetailMenuRowASelectedStopOpensItsDetail()
	{
		// Parameter 51 at "0" makes a selected stop open its detail at once, as this test shows,
		// instead of returning to the menu.
		param(server, 51, "0");
		Phone phone = atStop(server, "Summit Dr");
		assertTrue(phone.current instanceof StopDetailUI);
		// Summit Dr is row 4 in dispatch order (Elm 0, Harbor 1, River 2, Oak 3, Summit 4).
		assertEquals(4, data(phone).iStopIndex);
	}

	@Test
	public void stopDetailTabsShowTheStopItsJobsPiecesNotesAndDocuments()
	{
		param(server, 195, "1");
		Phone phone = atStop(server, "River Ave");
		pick(phone, "Stop Detail");
		assertTrue(phone.current instanceof StopDetailUI);
		assertEquals("Riverside Medical", ((TextView) phone.view("lblName")).getText().toString());
		phone.act("tab 1");
		assertEquals("There are 3 jobs at this stop", ((TextView) phone.view("lblStopDetailJobsHeader")).getText().toString());
		phone.act("tab 2");
		assertEquals("2", ((TextView) phone.view("lblPieces")).getText().toString());
		assertEquals("12.0", ((TextView) phone.view("lblWeight")).getText().toString());
		phone.act("tab 3");
		assertEquals("Deliver to the pharmacy counter", ((TextView) phone.view("notesA")).getText().toString());
		assertEquals("Keep upright", ((TextView) phone.view("notesB")).getText().toString());
		phone.act("tab 4");
		assertEquals(List.of("Delivery instructions"), rows(phone));
		// The stop's document is stored as a file on the device once the documents tab is shown.
		assertTrue(OrderDocItem.getDocFile("ORD-9001-instructions.pdf").exists());
	}

	@Test
	public void navigationToTheStopGoesOutAsAnIntent()
	{
		Phone phone = atStop(server, "River Ave");
		LoginTest.menu(phone, "Maps");
		AdapterView<?> choices = (AdapterView<?>) phone.view("listview");
		// The third entry of the maps choices (index 2) is Navigation.
		assertEquals("Navigation", choices.getAdapter().getItem(2));
		shadowOf(choices).performItemClick(2);
		// Robolectric records started activities; the next one is the navigation intent.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The address is URL-encoded in the intent data, with spaces as %20.
		assertTrue(intent.getDataString(), intent.getDataString().startsWith("google.navigation:q=48%20River%20Ave"));
	}

	@Test
	public void acknowledgingANewJobSendsItThroughTheSendState()
	{
		// Parameter 5 at "0" sends data at once, so the acknowledgement reaches the server within
		// the test.
		param(server, 5, "0");
		// Recording starts before the stop is selected so every clearjobstop segment is seen.
		List<String> sent = record("clearjobstop");
		Phone phone = atStop(server, "Wharf Ln");
		pick(phone, "Ack Stop");
		answered(phone);
		assertTrue(phone.current instanceof MenuUI);
		// Exactly one segment is sent; its '!' fields begin with job stop 10009 and status A.
		assertTrue(sent.toString(), sent.size() == 1 && sent.get(0).startsWith("10009!A!"));
		assertEquals("A", data(phone).getJobStop("10009").JobStopStatus);
		// Acknowledging clears the stop selection.
		assertFalse(data(phone).isStopSelected());
	}

	@Test
	public void resequenceTheStopsByDragging()
	{
		param(server, 101, "1");
		Phone phone = onManifest(server);
		pick(phone, "Stops");
		phone.act("menu resequence");
		assertTrue(phone.current instanceof StopResequenceUI);
		((DragSortListView) phone.view("stopList")).moveItem(5, 0);
		phone.act("tap btnSave");
		answered(phone);
		// After saving, the server's sequence for Wharf Ln's job stop 10009 is 1.
		assertEquals("1", stops.jobStop("10009")[Manifests.S_MANIFEST_SEQ]);
		assertEquals("Bay Auto Parts", ((StopItem) data(phone).vStops.elementAt(0)).getName());
	}

	@Test
	public void addStopsByShipToCodeAtTheSelectedStop()
	{
		Phone phone = atStop(server, "River Ave");
		pick(phone, "Add Stops");
		assertTrue(phone.current instanceof AddStopsUI);
		// One ship-to code the server knows and one it refuses are entered in a single visit.
		phone.act("type tfShiptoCode PINEHOME");
		phone.act("tap btnEnter");
		phone.act("type tfShiptoCode NOPE");
		phone.act("tap btnEnter");
		phone.act("back");
		answered(phone);
		// Update fetches the stop that the server added, so the app's data can be checked.
		pick(phone, "Update");
		assertEquals("NOPE", server.table("addstop refused").get(0)[2]);
		String[] added = stops.jobStop("10202");
		// The new job stop is attached to manifest 7001 and job 8001 with ship-to PINEHOME.
		assertEquals(List.of("7001", "8001", "PINEHOME"), List.of(added[Manifests.S_MANIFEST], added[Manifests.S_JOB], added[Manifests.S_SHIPTO]));
		assertEquals("Pine Street Care Home", data(phone).getJobStop("10202").getName());
	}

	@Test
	public void rejectOneOfTheJobsAtAStop()
	{
		Phone phone = atStop(server, "River Ave");
		pick(phone, "Reject Job");
		assertEquals("Reject Job?", LoginTest.message(phone));
		phone.act("dialog Yes");
		assertTrue(phone.current instanceof ChooseRejectJobsUI);
		phone.act("tap btnSelect");
		// The first row of the choice list holds a "row0" group; clicking its first child marks
		// that job for rejection.
		View row = ((ListView) phone.view("list")).getChildAt(0);
		((ViewGroup) row.findViewById(phone.current.getResources().getIdentifier("row0", "id", phone.current.getPackageName()))).getChildAt(0).performClick();
		phone.act("tap btnReject");
		answered(phone);
		assertEquals("10004", server.table("rejected").get(0)[1]);
		assertEquals(null, data(phone).getJobStop("10004"));
		// The manifest starts with 9 job stops, so rejecting one leaves 8.
		assertEquals(8, data(phone).vJobStops.size());
	}

	@Test
	public void newJobsAreAcceptedOrRejectedWhenTheManifestLoads()
	{
		// Parameter 65 at "1" brings up the accept/reject screen for new jobs when the manifest
		// loads.
		param(server, 65, "1");
		Phone phone = LoginTest.loggedIn(server);
		pick(phone, "Choose Manifest");
		pick(phone, "7001");
		assertTrue(phone.current instanceof AcceptRejectJobsUI);
		// Only one job on manifest 7001 is new, so the list has a single row.
		assertEquals(1, ((ListView) phone.view("list")).getAdapter().getCount());
		phone.act("tap btnReject");
		answered(phone);
		assertEquals("10009", server.table("rejected").get(0)[1]);
		assertEquals(null, data(phone).getJobStop("10009"));
		// Rejecting job stop 10009 also drops its job 8006 from the app.
		assertEquals(null, data(phone).getJob("8006"));
	}

	@Test
	public void aDeltaRemovesStopsThatLeftAddsNewOnesWithTheirNamesAndChangesOthers()
	{
		Phone phone = onManifest(server);
		// Moving job stop 10007 to manifest 7003 makes it leave manifest 7001 in the next delta.
		stops.jobStop("10007")[Manifests.S_MANIFEST] = "7003";
		stops.jobStop("10008")[Manifests.S_NOTE] = "Side door";
		server.table("jobs").add(new String[] { "8007", "J8007", "1", "A", "9007", "ORD-9007", "1", "R7", "", "Pine Street Care", "" });
		// The new row is cloned from 10001 so every other column is valid; only id, job, ship-to
		// and sequence change.
		String[] row = stops.jobStop("10001").clone();
		row[Manifests.S_ID] = "10010";
		row[Manifests.S_JOB] = "8007";
		row[Manifests.S_SHIPTO] = "PINEHOME";
		row[Manifests.S_MANIFEST_SEQ] = "10";
		server.table("jobstops").add(row);
		pick(phone, "Update");
		ApplicationData data = data(phone);
		assertEquals(null, data.getJobStop("10007"));
		// Job 8004 leaves along with job stop 10007.
		assertEquals(null, data.getJob("8004"));
		assertEquals("Side door", data.getJobStop("10008").Note);
		JobStopItem added = data.getJobStop("10010");
		// Name, address and zip of the added stop come from the PINEHOME ship-to, not from the
		// cloned row.
		assertEquals(List.of("Pine Street Care Home", "5 Pine St", "97002"), List.of(added.getName(), added.getAddress(), added.getZip()));
		assertEquals("J8007", data.getJob("8007").JobNumber);
		// 9 job stops before, one removed and one added, leaves 9.
		assertEquals(9, data.vJobStops.size());
	}

	/** The customer labels of a later stops reply join those held; each key keeps its label. */
	@Test
	public void labelsAddedByALaterReplyJoinTheHeldOnes()
	{
		// The dictionary is a shared instance, so the labels are cleared before and after the test
		// to keep other tests unaffected.
		Dictionary labels = Dictionary.getInstance();
		labels.clear(Dictionary.LABEL_AUTH);
		// Labels arrive as '|'-separated "key!label" pairs; a later add joins the ones already
		// held.
		labels.add(Dictionary.LABEL_AUTH, "12!AUTH-12|7!AUTH-7");
		labels.add(Dictionary.LABEL_AUTH, "9!AUTH-9");
		assertEquals(List.of("AUTH-7", "AUTH-9", "AUTH-12"), List.of(labels.get(7, 7), labels.get(7, 9), labels.get(7, 12)));
		labels.clear(Dictionary.LABEL_AUTH);
	}
}
