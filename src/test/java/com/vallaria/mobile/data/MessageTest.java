/*
 * Tests the message list against the local Dispatch server: showing, reading, deleting, replying
 * and merging new messages from a poll. It also checks two pieces behind polling and alerts. One
 * is the Mutex handing the lock on when a release and a timed wait's expiry coincide. The other is
 * that a deleted alert ends its beeping thread. list waits for the message list and fires its
 * window-focus refresh, because the tests expect it to fill on that event.
 */
package com.vallaria.mobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.vallaria.mobile.Mutex;
import com.vallaria.mobile.android.EcMobileAndroid;
import com.vallaria.mobile.android.Phone;
import com.vallaria.mobile.android.ui.DialogManager;
import com.vallaria.mobile.android.ui.MenuUI;
import com.vallaria.mobile.android.ui.MessageDetailUI;
import com.vallaria.mobile.android.ui.MessageListUI;
import com.vallaria.mobile.android.ui.MessageSendUI;
import com.vallaria.mobile.ui.ButtonSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MessageTest extends WithDispatch
{
	/** The message list, filled as when its window gets the focus back (a dialog closed). */
	private static void list(Phone phone)
	{
		LoginTest.until(phone, () -> phone.current instanceof MessageListUI);
		// The refresh is triggered by hand, as when a dialog closes.
		phone.current.onWindowFocusChanged(true);
		phone.settle(5);
	}

	private static String text(Phone phone, String id)
	{
		return ((TextView) phone.view(id)).getText().toString();
	}

	@Test
	public void messagesShowAndReadAndDeletedOnesAreReportedBack()
	{
		Phone phone = ManifestTest.onManifest(server);
		ManifestTest.pick(phone, "Messages");
		list(phone);
		// Row 0 has an empty first line, and the two messages show status N.
		assertEquals(List.of("", "N", "N"), ManifestTest.rows(phone));
		phone.act("pick list 1");
		assertTrue(phone.current instanceof MessageDetailUI);
		assertEquals("Call dispatch at 555-0100 when you reach the airport hub.", text(phone, "lblMessage"));
		phone.act("back");
		list(phone);
		phone.act("pick list 2");
		phone.act("tap btnDelete");
		list(phone);
		// After one message is read and the other deleted, one row remains, marked R.
		assertEquals(List.of("", "R"), ManifestTest.rows(phone));
		phone.act("back");
		LoginTest.until(phone, () -> phone.current instanceof MenuUI);
		ManifestTest.pick(phone, "Update");
		// Only the Update reports the changes back. The wait ends once the server marks the
		// deleted message X, and the read one is R.
		LoginTest.until(phone, () -> server.table("messages").get(0)[2].equals("X"));
		assertEquals("X", server.table("messages").get(0)[2]);
		assertEquals("R", server.table("messages").get(1)[2]);
		// The Messages menu row's second line sums up the messages that remain.
		assertEquals("0 New, 0 Unread, 1 Read", ((com.vallaria.mobile.data.EcListItem) ((android.widget.ListView) phone.view("list"))
			.getAdapter().getItem(ManifestTest.rows(phone).indexOf("Messages"))).text[1]);
	}

	@Test
	public void aReplyIsSentAndAnEmptyOneIsNot() throws Exception
	{
		Phone phone = ManifestTest.onManifest(server);
		ManifestTest.pick(phone, "Messages");
		list(phone);
		phone.act("pick list 1");
		phone.act("tap btnReply");
		assertTrue(phone.current instanceof MessageSendUI);
		assertEquals("Reply to Message", phone.current.getTitle().toString());
		phone.act("tap btnSend");
		assertTrue(phone.current instanceof MessageSendUI);
		phone.act("type lblMsgSend On my way! ETA 10 min");
		phone.act("tap btnSend");
		LoginTest.until(phone, () -> phone.current instanceof MessageListUI);
		assertEquals(1, server.table("mobilemessage").size());
		assertEquals("On my way! ETA 10 min", server.table("mobilemessage").get(0)[2]);
		assertEquals("2", server.table("mobilemessage").get(0)[3]);
	}

	@Test
	public void aPollMergesNewerMessagesAheadOfTheHeldOnes()
	{
		Phone phone = ManifestTest.onManifest(server);
		ManifestTest.pick(phone, "Messages");
		list(phone);
		phone.act("pick list 1");
		phone.act("back");
		list(phone);
		// Two new rows for driver 1001 arrive. The poll counts them as one job and one text.
		server.table("messages").add(new String[] { "4", "1001", "N", "3/2/2025 9:05", "Extra pickup added at Harbor Clinic.", "2" });
		server.table("messages").add(new String[] { "5", "1001", "N", "3/2/2025 9:06", "", "5" });
		phone.act("menu check_messages");
		LoginTest.until(phone, () -> !phone.dialogs().isEmpty());
		assertEquals("1 New Job\n1 New Text", LoginTest.message(phone).trim());
		phone.act("dialog OK");
		list(phone);
		// One new row joins at the top, ahead of the held read and unread messages.
		assertEquals(List.of("", "N", "R", "N"), ManifestTest.rows(phone));
	}

	/** The poll's lock: a release that wakes a timed wait as its time runs out still hands the lock on to a thread that waits without a limit. */
	@Test
	public void aLockReleasedAsATimedWaitRunsOutGoesToTheOtherWaiter() throws Exception
	{
		Mutex lock = new Mutex();
		// The main thread holds the lock, so both threads below must wait.
		lock.acquire();
		Thread timed = new Thread(() -> lock.tryAcquire(300));
		Thread waiting = new Thread(() -> { lock.acquire(); lock.release(); });
		for (Thread t : new Thread[] { timed, waiting })
		{
			t.setDaemon(true);
			t.start();
			// Busy-polls until each thread has blocked, so both are waiting before the release.
			// Daemon threads cannot keep the test run alive if one stays stuck.
			while (t.getState() != Thread.State.TIMED_WAITING && t.getState() != Thread.State.WAITING)
				Thread.sleep(5);
		}
		// The release happens inside a block synchronized on the Mutex, and the block is held for
		// 600 ms, twice the timed wait's 300 ms. So the release and the timeout land together
		// before any waiter resumes.
		synchronized (lock)
		{
			lock.release();
			Thread.sleep(600);
		}
		// The waiter with no limit must get the lock, release it and finish within 3 s.
		waiting.join(3000);
		assertFalse(waiting.isAlive());
	}

	/** The New Messages alert beeps from its set-up while no screen shows it; deleting the alert stops the beeping. */
	@Test
	public void aDeletedAlertStopsItsBeeping() throws Exception
	{
		DialogManager alerts = ((EcMobileAndroid) RuntimeEnvironment.getApplication()).getDialogManager();
		// A snapshot of the running threads is taken first, so the new AlertBeepTimer thread can
		// be told apart from any older ones.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		alerts.setupAlert(34, "New Messages", "1 New Text", ButtonSpec.Ok.NoOp, null, null, null, null, "MobileNvcfgSoundMessageAlert", 0, 0, true);
		Thread beeper = Thread.getAllStackTraces().keySet().stream()
			.filter(t -> t.getName().equals("AlertBeepTimer") && !before.contains(t)).findFirst().get();
		// Deleting alert 34 must end its beeping thread within 2 s.
		alerts.deleteAlert(34);
		beeper.join(2000);
		assertFalse(beeper.isAlive());
	}
}
