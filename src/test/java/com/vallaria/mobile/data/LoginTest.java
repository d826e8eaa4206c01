package com.vallaria.mobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vallaria.mobile.android.Phone;
import com.vallaria.mobile.android.StartTest;
import com.vallaria.mobile.android.ui.MenuUI;

import com.vallaria.mobile.android.ui.HttpUI;

import dispatch.Dispatch;
import dispatch.Door;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
	private Dispatch server;

	@After
	public void stop()
	{
		if (server != null)
			server.stop();
	}

	/** Starts the dispatch replacement on a free port, from its shipped data; the phone trusts its certificate. */
	public static Dispatch server() throws Exception
	{
		File data = new File("stubs/dispatch/data");
		Door.trust(data);
		return new Dispatch(data, 0);
	}

	/** Lets the app work until the condition holds (at most about 30 s). */
	public static void until(Phone phone, BooleanSupplier condition)
	{
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			phone.settle(4);
	}

	/** The app on a used device, past the EULA: types user name and password, then Server and WebSite on the Setup tab, and taps Login. */
	public static Phone login(Dispatch server, String user, String password)
	{
		Phone phone = StartTest.activated();
		phone.act("tap btnAgree");
		phone.act("tab 1");
		phone.act("type tfWebSite acme");
		phone.act("type tfServer localhost:" + server.port());
		phone.act("tab 0");
		phone.act("type tfUserName " + user);
		phone.act("type tfPassword " + password);
		phone.act("tap btnLogin");
		until(phone, () -> !(phone.current instanceof HttpUI));
		return phone;
	}

	@Test
	public void goodLoginReachesTheMenu() throws Exception
	{
		server = server();
		Phone phone = login(server, "1001", "pass1001");
		phone.screen();
		assertTrue(phone.current instanceof MenuUI);
	}
}
