package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.GPSFix;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IGPS;
import com.vallaria.mobile.IState;
import com.vallaria.mobile.ui.ButtonListener;
import com.vallaria.mobile.ui.ButtonSpec;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Holds the working data buckets and business flags, plus the checks that decide when to send,
 * fetch jobs, poll messages, start GPS or prompt the user. app is static, so every instance shares
 * it.
 */
public class ApplicationData {
	public static IApplication app;

	//-- parameters
	public Hashtable hNvConfig;		// NV Config Items
	public Timer autoSendEventTimer;

	// buckets of data
	public Vector vStops;
	public Vector vJobStops;
	public Vector vEvents;
	public Vector vSelfAssign;
	public Vector vSupplementalFormEvents;
	public Vector vSupplementalFormAnswers;
	public Vector vDocsToSend;
	public Vector vAdHoc;
	public Vector vGPS;

	public int InSuspend = 0;

	// business state flags
	public boolean bSendData = false;
	public boolean bNewJobsPending = false;
	public boolean bNewStopSelected = false;
	public boolean bRedisplayNotesDialog = false;
	public boolean bStopDataChanged = false;
	
	public String UserGUID = "";
	public String ManifestID = "";
	public int iStopIndex = -1; // this is an index into vStops, not an index into the jobs

	public IGPS gps = null;
	public MessageHandler messageHandler = null;
	// a flag to defer the new-message alert
	public boolean bDeferMessageAlert = false;
	
	public boolean bFirstTimeBarCodeReader = true;

	// Pending data that makes an update needed:
	String addStops = "";		// stops to add
	String stopResequence = "";		// stop resequencing info

	public String assembleAddressString(StopItem stop)
	{
		if (stop != null)
			return assembleAddressString(stop.getAddress(), stop.getCity(),
					stop.getState(), stop.getZip());
		return "";
	}
	/**
	 * Trims each part, treats null as empty, and joins only the non-empty parts with ", ", so no
	 * separator is ever leading, trailing or doubled. Example: (" 1 Main St", null, "NY", "")
	 * gives "1 Main St, NY".
	 */
	public String assembleAddressString(String address, String city, String state, String zip)
	{
		String addr;
		String result = "";

		if (address == null)
			address = "";
		else
			address = address.trim();
		if (city == null)
			city = "";
		else
			city = city.trim();
		if (state == null)
			state = "";
		else
			state = state.trim();
		if (zip == null)
			zip = "";
		else
			zip = zip.trim();

		addr = address;
		if (addr.length() > 0) result = addr;
		addr = city;
		if (addr.length() > 0)
		{
			if (result.length() > 0)
				result += ", ";
			result += addr;
		}
		addr = state;
		if (addr.length() > 0)
		{
			if (result.length() > 0)
				result += ", ";
			result += addr;
		}
		addr = zip;
		if (addr.length() > 0)
		{
			if (result.length() > 0)
				result += ", ";
			result += addr;
		}
		return result;
	}

	//-- Various state-related functions

	// determine if we need to send an update
	public boolean updateNeeded()
	{
		// A send request or changed stop data is enough on its own. Each later check runs only
		// while retVal is still false, so the order affects cost but not the result.
		boolean retVal = bSendData || bStopDataChanged;
		
		if (!retVal)
		{
			// A job stop with send status "C" needs sending. Its pieces are scanned only when the
			// job stop itself is not "C".
			for (int i = 0; ! retVal && i < vJobStops.size(); i++)
			{
				JobStopItem jsi = (JobStopItem) vJobStops.elementAt(i);
				if (jsi.SendStatus.equals("C"))
					retVal = true;
				else
				{
					for (int j = 0; ! retVal && j < jsi.vPieces.size(); j++)
					{
						PieceItem p = (PieceItem) jsi.vPieces.elementAt(j);
						if (p.PieceSendStatus.equals("C"))
							retVal = true;
					}
				}
			}
			
			// check message data
			if (! retVal && messageHandler != null && ! EcUtil.isNullEmpty(messageHandler.getUpdateString()))
			{
				// message data not empty
				retVal = true;
			}

			// Queued events, self-assign, supplemental form events and answers below count only
			// while parameter 82 is zero. When it is positive, the timer from
			// checkStartAutoSendEvents sends them. Documents always count, and GPS fixes count
			// only when parameter 4 is 2.
			if (! retVal)
			{
				// adhoc job id's or stop resequence:
				retVal = ! EcUtil.isNullEmpty(addStops) || 
					vAdHoc.size() > 0 || !EcUtil.isNullEmpty(stopResequence);
			}

			// events
			if (! retVal && ParameterSet.getInt(82) == 0)
			{
				// check queued events
				if (! retVal && vEvents != null && vEvents.size() > 0)
					retVal = true;

				//-- check to see if we have any pending SelfAssign events to send
				if (! retVal && vSelfAssign != null && vSelfAssign.size() > 0)
					retVal = true;

				//-- check to see if we have any pending supplemental form events to send
				if (! retVal && vSupplementalFormEvents != null && vSupplementalFormEvents.size() > 0)
					retVal = true;

				//-- check to see if we have any pending supplemental answer events to send
				if (! retVal && vSupplementalFormAnswers != null && vSupplementalFormAnswers.size() > 0)
					retVal = true;
			}

			//-- check to see if we have any pending documents to send
			if (! retVal && vDocsToSend != null && vDocsToSend.size() > 0)
				retVal = true;

			// check to see if we have any queued up GPS fixes
			if (! retVal && ParameterSet.getInt(4) == 2 && vGPS != null && vGPS.size() > 0)
				retVal = true;
		}

		return retVal;
	}
	
	// check to see if we have new jobs per the server
	// and satisfy common pre-reqs
	public boolean shouldGetNewJobs()
	{
		// Needs the new-jobs flag and a loaded manifest. Rule 0 or bit 3 of parameter 5 allows the
		// fetch, and only in state 5 with no stop selected.
		if (bNewJobsPending && ! EcUtil.isNullEmpty(ManifestID))
		{
			int jobRule = ParameterSet.getInt(5);
			// if no rule is set, or if bit #3 is set, do this:
			if (jobRule == 0  || EcUtil.isBitSetAtPosition(3, jobRule))
			{
				if (app.getCurrentState().getStateID() == 5 &&
						! isStopSelected())
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Every call overwrites the previous setting. Commands 0-4, 22 and -1 defer the alert, and any
	 * other command clears the deferral.
	 */
	public void setDeferMessageAlert(int cmd)
	{
		switch (cmd)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 22:
			case -1:
				bDeferMessageAlert = true;
				break;
			default:
				bDeferMessageAlert = false;
				break;
		}
	}

	public void checkShowMessageAlert()
	{
		// Show the alert for new items unless it is deferred
		if (messageHandler != null && messageHandler.haveNewItems() && ! bDeferMessageAlert)
		{
			String soundName = "MobileNvcfgSoundMessageAlert";
			if (hNvConfig.containsKey("MobileNvcfgSoundJobAlert") && messageHandler.haveNewJobs())
				soundName = "MobileNvcfgSoundJobAlert";
			
			ButtonListener pressYes = new ButtonListener()
			{
				public void buttonPressed(Object o)
				{
					if (shouldGetNewJobs())
						app.transitionState(4);
				}
			};

			ButtonListener doReOptimize = new ButtonListener()
			{
				public void buttonPressed(Object o)
				{
					IState state = app.getCurrentState();
					if (state != null)
					{
						state.setStateOutput(new Integer(1));
						app.transitionState(3, 
								new Integer(1000010));
					}
				}
			};

			// With re-optimization available, offer Yes/No; otherwise just OK.
			ButtonSpec yes = null;
			ButtonSpec no = null;
			// With re-optimization, "No" runs pressYes (which fetches jobs if allowed) and "Yes"
			// re-optimizes. Otherwise a single "OK" runs pressYes.
			if(messageHandler.bCanReOptimize)
				no = new ButtonSpec.No(pressYes);
			if(messageHandler.bCanReOptimize)
				yes = new ButtonSpec("Yes", doReOptimize);
			else
				yes = new ButtonSpec("OK", pressYes);

			// See if the buttons need to be reversed on this platform
			boolean bReverse = false;
			int platform = app.getPlatform();
			{
				if (platform == 3 || platform == 4)
					bReverse = true;
			}

			// Platforms 3 and 4 end up with (Yes, No) and the rest with (No, Yes). Without a No
			// button only pos is set and neg stays null.
			ButtonSpec pos = null, neg = null;
			// Without reversing, the No button (if any) comes first
			if(no != null && !bReverse)
				pos = no;
			else
				pos = yes;

			// The second button is only shown when there is a No button
			if(bReverse)
				neg = no;
			else if(no != null)
				neg = yes;

			// Show regular dialog
			app.showDialog(34, "New Messages",
					messageHandler.getAlertText(),
					pos, neg, null, null,
					soundName, 0, ParameterSet.getInt(36));
		}
	}
	
	public void checkShowNotesDialog()
	{
		boolean bPopup = false;
		// Both flags are cleared on every call, so each trigger shows the dialog at most once.
		if (iStopIndex != -1 && (bNewStopSelected || bRedisplayNotesDialog))
			bPopup = true;
		bRedisplayNotesDialog = false;

		// show the Notes dialog automatically for a newly selected stop if configured,
		// or if the stop has order priority.
		if (bPopup)
		{
			// A positive parameter 64 shows notes for every newly selected stop. Otherwise notes
			// show only for stops with order priority.
			if (ParameterSet.getInt(64) > 0)
			{
				showNotesDialog();
			}
			else
			{
				StopItem si = getSelectedStop();
				if (si != null && si.bHasOrderPriority)
					showNotesDialog();
			}
		}
		bNewStopSelected = false;
	}

	public void checkStartMessages()
	{
		if (messageHandler == null)
			messageHandler = new MessageHandler(app);

		// see if we should enable the messaging feature
		int msgMode = ParameterSet.getInt(7);
		// Mode 4 or a positive parameter 139 only polls, and only on the first poll. Mode 3
		// otherwise starts the handler once a user GUID is known and it is not already running.
		if (msgMode >= 3)
		{
			if (ParameterSet.getInt(139) > 0 ||
					msgMode == 4)
			{
				if (messageHandler.bFirstPoll)
					messageHandler.poll();
			}
			else
			{
				if (msgMode == 3 && !messageHandler.isRunning() && !EcUtil.isNullEmpty(UserGUID))
				{
					messageHandler.start();
				}
			}
		}
	}
	
	public void checkStartGps()
	{
		// Start the GPS only when a manifest is loaded and GPS is enabled,
		// setting it up if it's not set up already
		if (ManifestID != null && ManifestID.length() > 0
			&& ParameterSet.getInt(1) >= 1)
		{
			// setGPS must succeed before gps is used.
			if (app.getDevice().hasGPS() && setGPS())
			{
				gps.start();
			}
		}
	}

	/**
	 * Parameter 82 is the auto-send interval in seconds. Positive values under 60 are raised to
	 * one minute, so 30 becomes 60000 ms, and the first send comes 5 s after scheduling. An
	 * existing timer is never rescheduled for a new interval. Zero or no user GUID cancels and
	 * drops the timer.
	 */
	public void checkStartAutoSendEvents() {
		int seconds = ParameterSet.getInt(82);
		long interval = seconds * 1000;

		if (interval > 0 && !EcUtil.isNullEmpty(UserGUID)) {
	    	if (autoSendEventTimer == null) {
				if (interval < 60000L) {
					interval = 60000L;
				}
	    		autoSendEventTimer = new Timer();

				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						// check the interval again in case it was changed:
						if (ParameterSet.getInt( 82 ) > 0) {
							// Re-reading parameter 82 here lets a timer that outlived a change to
							// zero stop sending.
							HttpHandler.sendEvents(app);
						}
					}
				};
				autoSendEventTimer.schedule(task, 
						5000L, interval);
	    	}
		} else {
			if (autoSendEventTimer != null) {
				autoSendEventTimer.cancel();
			}
			autoSendEventTimer = null;
		}
	}

	public void checkCreateBarcode()
	{
		// The reader is enabled once per instance. The flag is cleared even if enable throws, so
		// it is not retried.
		if (app.getPlatform() != 2 && 
				ParameterSet.getInt(0) == 1)
		{
			if (app.getDevice().hasBarcodeReader() && bFirstTimeBarCodeReader)
			{
				EcUtil.println("enableBarcode");
				try { app.getDevice().getBarcodeReader().enable(); }
				catch (Exception e){e.printStackTrace();}
				bFirstTimeBarCodeReader = false;
			}
		}
	}
	
	/**
	 * Runs only on platform 0, while suspended and with parameter 43 positive. It asks to resume,
	 * then checks InSuspend every 10 ms up to 50 times (about half a second). The wait ends early
	 * only when another thread clears InSuspend, or on interruption.
	 */
	public void checkSuspend(String who) {
		if (app.getPlatform() == 0) {
			try {
			if (InSuspend == 1) {
				
			boolean triggerManifestCheck = (ParameterSet.getInt(43) > 0);
			if (triggerManifestCheck) {
				System.out.println("checkSuspend(): calling resumeRequest(); called by " + who);
				app.resumeApp();
				
				// Wait up to half a second for the MIDlet to unsuspend
				int retries = 0;
				while (InSuspend == 1 && retries < 50) {
					try {
						if (retries % 10 == 0)
							System.out.println("checkSuspend(): waiting for midlet to unsuspend " + ((retries / 10) + 1));
		
						Thread.sleep(10);
						retries++;
					}
					catch (InterruptedException ignored) {
						break;
					}
				}			
				if (InSuspend == 1)
					System.out.println("checkSuspend(): timeout waiting for midlet to unsuspend");
			}
			}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean checkArriveLocation(String action)
	{
		return checkArriveLocation(getSelectedStop(), action);
	}
	public boolean checkArriveLocation(StopItem stopItem, String action)
	{
		//check for action buttag which forces arrive at location to be done first
		boolean bPassed = true;
		// Bit 2 of parameter 111 enables the check, and bit 0x2 of the stop's result blocks the
		// action. A null stop always passes.
		if (EcUtil.isBitSetAtPosition(2, ParameterSet.getInt(111)))
		{
			if (stopItem != null && (stopItem.checkAckStopAndArriveLocation() & 0x2) > 0)
			{
				String msg = "You cannot do " + action + " until you select Arrived at Stop";
				app.showOkDialog(52, "Must Arrive First", msg);
				bPassed = false;
			}
		}
		return bPassed;
	}

	public void checkProximity(int action, StopItem stopItem, ButtonListener pressYes,
			ButtonListener pressNo)
	{
		checkProximity(action, stopItem, pressYes, null, pressNo, null);
	}

	public void checkProximity(final int action, final StopItem stopItem, ButtonListener pressYes,
			final Object yesData, ButtonListener pressNo, Object noData)
	{
		String msg = "You are not close enough to the stop location to do this action";
		boolean bPassed = false;
		GPSFix fix = null;

		// An unallowed fake fix shows a dialog and returns before the stop and action are checked,
		// and neither listener runs.
		if (setGPS())
			fix = gps.getLastKnownLocation();

		// Check if fake locations are being used
		if (fix != null && fix.bIsFakeLocation && ! gps.allowFakeLocations())
		{
			app.showOkDialog(49,
					"Fake GPS detected", gps.getFakeLocationMessage());
			return;
		}

		// Returns without calling pressYes or pressNo.
		if (stopItem == null || action <= 0)
		{
			// nothing to do without a stop or an action
			return;
		}
		else if (stopItem.shouldCheckProximity(action))
		{
			// A missing fix, or one older than parameter 113 seconds, cannot be measured. It
			// passes only when parameter 179 is 0, and the message tells whether GPS is off or
			// just lacks a fix.
			if (fix == null ||
					(EcUtil.currentTimeMillis() - fix.TimeStamp) > (ParameterSet.getInt(113) * 1000))
			{
				bPassed = ParameterSet.getInt(179) == 0;
				IGPS gps = this.gps;
				if (gps != null && !gps.isEnabled())
				{
					msg = "Cannot determine your location because no valid GPS fix is available.  Please enable Location Services and try again.";
				}
				else
				{
					msg = "Cannot determine your location because no valid GPS fix is available.  Please go outside so the GPS receiver can acquire some satellites to get a fix.";
				}
			}
			else
			{
				double dist = stopItem.proximityTo(fix, false);
				if (Double.isNaN(dist))	// proximity was not performed, so the action passes.
					bPassed = true;
				else
				{
					// Accuracy is subtracted in the user's favour. A distance of 150 with accuracy
					// 80 counts as 70 and passes a parameter 110 of 100.
					float accuracy = fix.getLatLonAccuracy();
					if (! Float.isNaN(accuracy) && accuracy > 0)
						dist -= accuracy;
					if (dist <= 0 || dist <= ParameterSet.getInt(110))
						bPassed = true;
				}
			}
		}
		else
		{
			// no proximity check for this action, so it passes.
			bPassed = true;
		}

		if(bPassed)
		{
			pressYes.buttonPressed(yesData);
		}
		else
		{
			// Bit `action` of parameter 114 allows an override. When it is clear, arrive (1) and
			// complete (4) fall back to stop-type bits: "P" uses 7 or 5, "D" uses 8 or 6, and "B"
			// accepts either.
			int proxCheckPolicy = ParameterSet.getInt(114);
			boolean bInPolicy = EcUtil.isBitSetAtPosition(action, proxCheckPolicy);
			
			if (!bInPolicy)
			{
				// arrive (1) and stop complete (4) have separate policy bits
				// for pickup and delivery stops
				int xtraCheck = 0, xtraOverrideCheck = 0;
				switch (action)
				{
					case 1:
						xtraCheck = 7; xtraOverrideCheck = 8; break;
					case 4:
						xtraCheck = 5; xtraOverrideCheck = 6; break;
					default:
						break;
				}

				if (xtraCheck > 0 && stopItem.StopType.equals("P"))
				{
					bInPolicy = EcUtil.isBitSetAtPosition(xtraCheck, proxCheckPolicy);
				}
				else if (xtraOverrideCheck > 0 && stopItem.StopType.equals("D"))
				{
					bInPolicy = EcUtil.isBitSetAtPosition(xtraOverrideCheck, proxCheckPolicy);
				}
				else if (xtraCheck > 0 && xtraOverrideCheck > 0 && stopItem.StopType.equals("B"))
				{
					bInPolicy = EcUtil.isBitSetAtPosition(xtraOverrideCheck, proxCheckPolicy) ||
						EcUtil.isBitSetAtPosition(xtraCheck, proxCheckPolicy);
				}
			}
			
			if (! bInPolicy)
			{
				// proximity check fails and may not be overridden - just tell the user
				app.showOkDialog(44, null, msg, pressNo);
			}
			else
			{
				// the user may override the failed proximity check
				final GPSFix finalFix = fix;  // required for the action below...
				// Records a "GPSAlert" event with the failed fix before running pressYes with
				// yesData. Action codes without a case give the bare "GPSAlert" type.
				ButtonListener doIt = new ButtonListener()
				{
					public void buttonPressed(Object data)
					{
						String alertType = "";
						switch (action)
						{
							case 4:
							case 5:
							case 6:
								alertType = "StopComplete"; break;
							case 3:
								alertType = "DeliverPieces"; break;
							case 2:
								alertType = "PickupPieces"; break;
							case 1:
							case 7:
							case 8:
								alertType = "ArriveLocation"; break;
							default:
								break;
						}

						sendGPSEvent(finalFix, stopItem, "GPSAlert" +alertType, "Proximity Overridden", true, alertType, true);
						pressYes.buttonPressed(yesData);	
					}
				};

				app.showDialog(44, 
						null, msg, 
						new ButtonSpec.Cancel(pressNo),
						new ButtonSpec("Override", doIt));
			}
		}
	}
	
	public boolean sendGPSEvent(StopItem stop, String eventType, String description, boolean suppress, String additionalInfo, boolean permsOnly) {
		return sendGPSEvent(null, stop, eventType, description, suppress, additionalInfo, permsOnly);
	}

	public boolean sendGPSEvent(GPSFix gpsFix, StopItem stop, String eventType, String description, boolean suppress, String additionalInfo, boolean permsOnly)
	{
		boolean retVal = true;
		GPSFix gps = gpsFix;

		if (gps == null) {
			if (setGPS())
				gps = this.gps.getLastKnownLocation();
			else
				gps = null;
		}

		// Without a fix, permsOnly produces no event and returns false. Otherwise the coordinates
		// default to Lat=0, Long=0.
		String coords = permsOnly ? null : "Lat=0, Long=0";
		String gpsMessage = "";
		if (gps != null)
		{		
			boolean isCurrent = (EcUtil.currentTimeMillis() - gps.TimeStamp) <= (ParameterSet.getInt(113) * 1000);
			if (isCurrent || !permsOnly){
				coords = "Lat=" + EcUtil.valueOf(gps.getLatitude()) + ", Long=" +
					EcUtil.valueOf(gps.getLongitude());
				gpsMessage = EcUtil.valueOf(gps.getLatitude()) + ", " + EcUtil.valueOf(gps.getLongitude());
			}else{
				gpsMessage = "";
			}
			
			// A stale fix gets its timestamp appended, in the stop's time zone when a stop is
			// given.
			if (!isCurrent)
			{
				String timezone = null;
				boolean bUsesDST = true;
				
				if (stop != null)
				{
					timezone = stop.getTimezone();
					bUsesDST = stop.bUsesDST;
				}

				coords += " [";
				coords += EcUtil.getTimeStr(new Date(gps.TimeStamp), timezone, bUsesDST,
						2, true, false);
				coords += "]";			
			}
			if (gps.bIsFakeLocation)
			{
				coords += " [Fake]";
				gpsMessage += " [Fake]";
			}
		}

		if (coords != null)
		{
			int stopIndex = -1;
			String secondaryOrigin = null;
			String finalDesc = coords;

			if (!EcUtil.isNullEmpty(description))
				finalDesc = description + " " + coords;

			if (stop == null)
			{
				//-- a top level event that doesn't have a stop associated with it 
				CreateEventItem cei = new CreateEventItem("", null, eventType, gpsMessage,
							finalDesc, "Current Location", "",
							false, additionalInfo);
				addEvent(cei);
			}
			else
			{
				// Is the stop a stop we have in this manifest?
				if (stop == getSelectedStop())
					stopIndex = iStopIndex;
				else
				{
					// this may be a secondary stop... find it in the list if possible
					// so we can associate it correctly.
					for (int i = 0; i < vStops.size(); i++)
					{
						StopItem si = (StopItem) vStops.elementAt(i);
						if (stop == si)
						{
							stopIndex = i;
							break;
						}
					}
				}

				// Stops are matched by reference. A stop not in vStops yields false and no event.
				if (stopIndex == -1)	// stop not in this manifest
					retVal = false;
				else
				{
					JobStopItem jsi = null;
					CreateEventItem cei;
					secondaryOrigin = stop.getAddress();
					// succeeds only if an event was added for some job stop
					retVal = false;
					// Adds one event per job stop on this stop, and returns false if none match.
					for (int i = 0; i < vJobStops.size(); i++)
					{
						jsi = (JobStopItem) vJobStops.elementAt(i);
						if (jsi.vStopIndex == stopIndex)
						{
							cei = new CreateEventItem(jsi.JobStopID, null,
									eventType, secondaryOrigin, finalDesc,
									null, null,	suppress, additionalInfo);
							addEvent(cei);
							retVal = true;
						}
					}
				}
			}

			// if we are supposed to send messages for this event,
			// do it now
			if (retVal && ParameterSet.getCurrent().shouldSendMessage(eventType))
			{
				// A message is queued only when an event was added and its type is configured to
				// send messages.
				if (messageHandler == null)
					messageHandler = new MessageHandler(app);
				String msg = eventType + ": " + finalDesc;
				if (secondaryOrigin != null)
				{
					msg += "\n" + secondaryOrigin;
				}
				messageHandler.queueMessageToSend(msg);
			}

			// Events are saved whenever coords exist, even when no event was added.
			saveEvents();
		}
		else
		{
			retVal = false;
		}

		return retVal;
	}
}
