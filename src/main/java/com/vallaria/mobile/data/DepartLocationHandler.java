/*
 * Departs the selected stop by location code. The code entered in tfLocationCode, optionally
 * narrowed by the configured depart-location regular expression, must match the stop's ship-to
 * code. A match, or a confirmed clear with no code, stamps the stop's depart time and source and
 * calls processStopComplete. checkProximity can route the check through appData's proximity check,
 * whose listener calls back into checkLocation.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IRegularExpression;
import com.vallaria.mobile.IRegularExpressionMatch;
import com.vallaria.mobile.Types;
import com.vallaria.mobile.ui.ButtonListener;
import com.vallaria.mobile.ui.ButtonSpec;
import com.vallaria.mobile.ui.ITextField;

import java.util.Date;

/**
 *  This handler processes events from the DepartLocationDialog.
 */
public class DepartLocationHandler extends DataHandler
{	
	public ITextField tfLocationCode;
	
	public DepartLocationHandler()
	{
		this(ApplicationData.app);
	}

	public DepartLocationHandler(IApplication app)
	{
		super(app);
	}
	
	public void checkProximity(boolean isCheckLocation)
	{
		// The listener reads its argument as a Boolean, defaulting to false, and runs the location
		// check with it.
		ButtonListener checkLocationListener = new ButtonListener()
		{
			public void buttonPressed(Object isCheckLocationObj) {
				checkLocation(EcUtil.isInstanceOf(Types.Boolean_t, isCheckLocationObj) ?
						(Boolean)isCheckLocationObj : false);
			}
		};
		appData.checkProximity(4,
				appData.getSelectedStop(), checkLocationListener,
				isCheckLocation ? EcUtil.TRUE : EcUtil.FALSE, null, null);
	}
	
	public boolean checkLocation(boolean isCheckLocation)
	{
		// With no text field assigned, returns false without checking.
		if (tfLocationCode != null)
		{
			String location = tfLocationCode.getText();
			boolean bChecked = checkLocation(location, isCheckLocation);
			if (!bChecked)
				tfLocationCode.setText(""); // if depart was not processed, clear the location code entered.
			return bChecked;
		}
		return false;
	}
	
	/**
	 * Check the Location for valid Ships To code
	 * @param location
	 * @param isCheckLocation
	 */
	public boolean checkLocation(String location, boolean isCheckLocation)
	{
		// location must not be null. A blank code returns true, so the caller keeps the field.
		// When parameter 50 equals 2 a location is mandatory; otherwise the driver may clear the
		// stop with no code, recorded as 'Man1'.
		if (location.trim().length() == 0) 
		{
			if (ParameterSet.getInt(50) == 2)
			{
				app.showOkDialog(32, "No Location Entered", "You must enter a Location");
			}
			else
			{
				ButtonListener clearStopListener = new ButtonListener()
				{
					public void buttonPressed(Object isCheckLocationButton)
					{
						processDepartLocation(new Date(EcUtil.currentTimeMillis()), false, 1);
					}
				};
				
				app.showDialog(32, "Clear Stop?", "No Location entered; Do you want to clear this stop anyway?",
						new ButtonSpec.Yes(clearStopListener),
						new ButtonSpec.No(MenuHandler.transitionToMenuState)); // cancel clear STop; just go to main menu.
			}
			return true;
		}
		return this.matchShipToCode(location, new Date(EcUtil.currentTimeMillis()), isCheckLocation);
	}

	/**
	 * Returns true only when the stop was departed. Example: input ' ab12 ' with no regex and
	 * ship-to code 'AB12' matches case-insensitively and records 'Scan2' or 'Man2'.
	 */
	private boolean matchShipToCode(String shipToCode, Date d, boolean isCheckLocation)
	{
		String location = shipToCode.trim();
		IRegularExpression departLocationRegExp = ParameterSet.getCurrent().getDepartLocationRegExp();
		if (departLocationRegExp != null && location.length() > 0)
		{
			IRegularExpressionMatch departMatch = departLocationRegExp.match(location);
			if (departMatch != null)
			{
				// Capture group 1, when present, replaces the entered text as the code to compare.
				String extractedLocation = departMatch.getSubMatch(1);
				if (extractedLocation != null)
					location = extractedLocation; 
							// NOTE: this has replaced the location, so the error message will use the new location.
			}
			else // RegExp provided, but there was no match
			{
				app.getDevice().playSound((String) appData.hNvConfig.get("MobileNvcfgSoundDepartLocationLocationNotFound"), 2);
				app.showOkDialog(0, null, "Location Code '" + location + "' not found");
				// Emptying the code skips the comparison below, so this path reports once and
				// returns false.
				location = "";
			}
		}
		
		// With no stop selected, a non-empty code fails without a message.
		if (location.length() > 0 && appData.isStopSelected())
		{
			if (appData.getSelectedStop().CustomerShipToCode.trim().equalsIgnoreCase(location))
			{
				processDepartLocation(d, isCheckLocation, 2);
				return true;
			}
			else
			{
				app.getDevice().playSound((String) appData.hNvConfig.get("MobileNvcfgSoundDepartLocationLocationNotFound"), 2);
				app.showOkDialog(0, null, "Location Code '" + location + "' not found");
			}
		}
		return false;
	}
	
	/**
	 * Process the stop as complete from check location
	 * @param date
	 * @param isCheckLocation
	 * @param departGPSSource
	 */
	private void processDepartLocation(Date date, boolean isCheckLocation, int departGPSSource)
	{
		// Does nothing when no stop is selected. The source is 'Scan' for a location check and
		// 'Man' otherwise, followed by departGPSSource when it is positive.
		StopItem stopItem = appData.getSelectedStop();
		if (stopItem != null)
		{
			stopItem.DepartDateTime = EcUtil.getDateTimeStr(date, stopItem.getTimezone(), stopItem.bUsesDST, true, true);
			stopItem.DepartDateTimeSource = (isCheckLocation ? "Scan" : "Man");
			if (departGPSSource > 0)
			{
				stopItem.DepartDateTimeSource += EcUtil.valueOf(departGPSSource);
			}

			// fill in a missing arrival time with the departure time
			if (stopItem.ArriveDateTime.trim().length() == 0)
				stopItem.ArriveDateTime = stopItem.DepartDateTime;
			
			appData.processStopComplete();
		}
	}

}
