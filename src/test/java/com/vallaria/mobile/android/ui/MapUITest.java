/*
 * Opens the Maps row from the manifest menu on a device without Google Play services. The map
 * screen is then expected to stop short: the map fragment's own view and the error dialog both
 * show the same message, and no markers are added.
 */
package com.vallaria.mobile.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallaria.mobile.android.Phone;
import com.vallaria.mobile.data.LoginTest;
import com.vallaria.mobile.data.ManifestTest;
import com.vallaria.mobile.data.WithDispatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapUITest extends WithDispatch
{
	private static final String NO_PLAY_SERVICES = "ecMobile won't run without Google Play services, which are not supported by your device.";

	/**
	 * Gathers the text of a view tree. A TextView gives its own text, a ViewGroup concatenates its
	 * children's text depth first in child order, and any other view gives "". For example, a
	 * layout holding TextViews "a" and "b" yields "ab".
	 */
	private static String text(View v)
	{
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += text(((ViewGroup) v).getChildAt(i));
		return s;
	}

	@Test
	public void theManifestMenusMapsRowOpensTheMapWhichStopsWherePlayServicesIsMissing()
	{
		Phone phone = ManifestTest.onManifest(server);
		ManifestTest.pick(phone, "Maps");
		MapUI map = (MapUI) phone.current;
		// the maps host's own placeholder in the map fragment, and the client's error dialog
		assertEquals(NO_PLAY_SERVICES, text(phone.view("map")));
		assertEquals(NO_PLAY_SERVICES, LoginTest.message(phone));
		assertTrue(map.aMarkers.isEmpty());
	}
}
