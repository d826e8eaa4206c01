/*
 * Drives the Firebase messaging service under Robolectric against a local dispatch server. A push
 * tagged force_logout with session_killed data, delivered to a driver sitting at the menu, is
 * expected to bring back the login screen and clear the stored user GUID. The app's default
 * FirebaseApp is expected to carry the project ID from the app's own string resources.
 */
package com.vallaria.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.vallaria.mobile.R;
import com.vallaria.mobile.android.ui.LoginUI;
import com.vallaria.mobile.android.ui.MenuUI;
import com.vallaria.mobile.data.LoginTest;

import dispatch.Dispatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceFirebaseMessagingTest
{
	@Test
	public void aSessionKilledPushLogsTheDriverOutBackToLogin() throws Exception
	{
		Dispatch server = LoginTest.server();
		try
		{
			Phone phone = LoginTest.loggedIn(server);
			assertTrue(phone.current instanceof MenuUI);
			RemoteMessage push = new RemoteMessage.Builder("100000000000@fcm.googleapis.com")
				.addData("message_tag", "force_logout").addData("message_data", "session_killed").build();
			// The service is built and created outside any screen, and its handler is called
			// directly with the built message.
			Robolectric.buildService(ServiceFirebaseMessaging.class).create().get().onMessageReceived(push);
			// Settling runs the work the push queued before the screen is checked.
			phone.settle(20);
			assertTrue(phone.current instanceof LoginUI);
			assertEquals("", Driver.data().UserGUID);
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void firebaseStartsFromTheAppsOwnConfig()
	{
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.project_id),
			FirebaseApp.getInstance().getOptions().getProjectId());
	}
}
