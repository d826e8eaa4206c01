/*
 * Requires the driver to scan their own badge, or enter an override code, before the logged-in
 * user is restored. enterState stashes appData.UserGUID and clears it. badgeOK puts it back, saves
 * state, starts the auto-send timer and moves on. A wrong badge or code only plays a sound or
 * shows a message.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.Types;
import com.vallaria.mobile.ui.ButtonListener;
import com.vallaria.mobile.ui.ButtonSpec;

import java.util.Date;

public class ScanDriverBadgeHandler extends DataHandler
{
	protected String savedUserGUID = "";

	public ScanDriverBadgeHandler(IApplication _app)
	{
		super(_app);
	}

	public ScanDriverBadgeHandler()
	{
		this(ApplicationData.app);
	}

	public void enterState()
	{
		// The GUID is saved only once, so entering this state again after it was cleared keeps the
		// first value instead of an empty one.
		if ( EcUtil.isNullEmpty( savedUserGUID ) )
		{
			savedUserGUID = appData.UserGUID;
		}

		appData.UserGUID = "";
		appData.saveAppState();
	}

	public void showOverrideDialog()
	{
		// show override dialog
		ButtonListener onOk = new ButtonListener()
		{
			@Override
			public void buttonPressed( Object buttonData )
			{
				if ( EcUtil.isInstanceOf(Types.String_t, buttonData ) )
				{
					try
					{
						// Leading zeros are harmless: "0042" parses to 42.
						long enteredCode = Long.parseLong( (String)buttonData );

						// expected code: last 14 hex digits of sha1(driver code + date), modulo 10000
						String override = EcUtil.sha1sum( appData.DriverCode + EcUtil.getDateStr( new Date( EcUtil.currentTimeMillis() ), "", true, false ), true );
						int overrideLen = override.length();
						// Fourteen hex digits are 56 bits, which fits in a long, so the radix-16
						// parse below cannot overflow, and the modulo leaves a code from 0 to
						// 9999. The code depends on the date string, so it changes when the device
						// date does.
						if ( overrideLen > 14 )
						{
							override= override.substring( overrideLen-14 );
						}
						else
						{
							override= override.substring( 0 );
						}

						long checkCode = Long.parseLong( override, 16 ) % 10000;

						if ( enteredCode == checkCode )
						{
							badgeOK();
						}
						else
						{
							app.getDevice().playSound( null, 2 );
						}
					}
					catch ( Exception ex )
					{
						// A non-numeric entry, or a failure while computing the check code, ends
						// here and plays sound 3.
						ex.printStackTrace();
						app.getDevice().playSound( null, 3 );
					}
				}
			}
		};

		app.showDialog(
				29,
				"Enter Override Code", "Contact the courier company you are working for to get an override code, and enter it here",
				new ButtonSpec.Ok( onOk ),
				new ButtonSpec.Cancel(),
				"" );
	}

	private void badgeOK()
	{
		appData.UserGUID = savedUserGUID;
		appData.saveAppState();

		//begin auto send event timer
		appData.checkStartAutoSendEvents();

		int startupScreen = ParameterSet.getInt( 74 );
		// Parameter 74 picks the next state: 1 goes to state 3 with argument 6, and anything else
		// goes to state 5.
		if ( startupScreen == 1 )
		{
			app.transitionState( 3, new Integer( 6 ) );
		}
		else
		{
			app.transitionState( 5 );
		}
	}

	public void onReadBarcode( String barcode )
	{
		boolean bValid = false;

		// The badge match ignores case, and an empty scan never matches.
		if ( !EcUtil.isNullEmpty( barcode ) && barcode.equalsIgnoreCase( appData.DriverCode ) )
		{
			bValid = true;
		}

		if ( bValid )
		{
			// With no saved GUID there is no user to restore, so the driver goes to the same state
			// the back button leads to.
			if ( EcUtil.isNullEmpty( savedUserGUID ) )
			{
				app.transitionState( 3, new Integer( 1000009 ) );
			}
			else
			{
				badgeOK();
			}
		}
		else
		{
			String message = "Incorrect badge for user \"" + appData.DriverCode + "\".\n\nPlease scan the badge for user \"" + appData.DriverCode + "\" or log in as a different user.";

			app.getDevice().playSound( null, 2 );

			app.showOkDialog(
					11,
					null, message );
		}
	}

	public void onBackPressed()
	{
		app.transitionState( 3, new Integer( 1000009 ) );
	}


}
