package com.vallaria.mobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.vallaria.mobile.android.Phone;
import com.vallaria.mobile.android.ui.MenuUI;
import com.vallaria.mobile.android.ui.MessageDetailUI;
import com.vallaria.mobile.android.ui.MessageListUI;
import com.vallaria.mobile.android.ui.MessageSendUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageTest extends WithDispatch
{
	/** The message list, filled as when its window gets the focus back (a dialog closed). */
	private static void list(Phone phone)
	{
		LoginTest.until(phone, () -> phone.current instanceof MessageListUI);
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
		assertEquals(List.of("", "N", "N"), ManifestTest.rows(phone));
		phone.act("pick list 1");
		assertTrue(phone.current instanceof MessageDetailUI);
		assertEquals("Call dispatch at 555-0100 when you reach the airport hub.", text(phone, "lblMessage"));
		phone.act("back");
		list(phone);
		phone.act("pick list 2");
		phone.act("tap btnDelete");
		list(phone);
		assertEquals(List.of("", "R"), ManifestTest.rows(phone));
		phone.act("back");
		LoginTest.until(phone, () -> phone.current instanceof MenuUI);
		ManifestTest.pick(phone, "Update");
		LoginTest.until(phone, () -> server.table("messages").get(0)[2].equals("X"));
		assertEquals("X", server.table("messages").get(0)[2]);
		assertEquals("R", server.table("messages").get(1)[2]);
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
		server.table("messages").add(new String[] { "4", "1001", "N", "3/2/2025 9:05", "Extra pickup added at Harbor Clinic.", "2" });
		server.table("messages").add(new String[] { "5", "1001", "N", "3/2/2025 9:06", "", "5" });
		phone.act("menu check_messages");
		LoginTest.until(phone, () -> !phone.dialogs().isEmpty());
		assertEquals("1 New Job\n1 New Text", LoginTest.message(phone).trim());
		phone.act("dialog OK");
		list(phone);
		assertEquals(List.of("", "N", "R", "N"), ManifestTest.rows(phone));
	}
}
