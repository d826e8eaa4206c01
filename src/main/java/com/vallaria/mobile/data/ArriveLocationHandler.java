/*
 * Turns a typed or scanned location code, or a geofence entry, into an index in appData.vStops and
 * records the arrival at that stop. matchLocation finds the index from the configured regular
 * expression, the ship-to codes and, when enabled, job stop references. enteredGeofence chooses a
 * stop by scheduled time and time windows instead. Both call processArriveLocation, which chains
 * listeners: checkPriorStopsComplete, then rules on other arrived stops, prior job stops and early
 * times, then a proximity check, and finally the listener that writes the arrival times.
 * tfLocationCode is shared and is cleared whenever a lookup or check fails.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.Device;
import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.GPS;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IGPS;
import com.vallaria.mobile.IRegularExpression;
import com.vallaria.mobile.IRegularExpressionMatch;
import com.vallaria.mobile.ui.ButtonListener;
import com.vallaria.mobile.ui.ITextField;

import java.util.Date;
import java.util.Vector;

public class ArriveLocationHandler extends DataHandler
{
	public static final String SOURCE_MANUAL = "Man";
	public static final String SOURCE_SCANNER = "Scan";
	public static final String SOURCE_GEOFENCE = "GPS";
	/**
	 * Optional input field. When it is null, the one-argument matchLocation returns false and
	 * every step that would clear it is skipped.
	 */
	public ITextField tfLocationCode;

	public ArriveLocationHandler()
	{
		this(ApplicationData.app);
	}

	public ArriveLocationHandler(IApplication app)
	{
		super(app);
	}

	/**
	 * Reads the field's text and stamps the arrival with the current time, with failure sounds and
	 * dialogs always enabled.
	 */
	public boolean matchLocation(boolean bScanned)
	{
		if(tfLocationCode != null)
		{
			return(matchLocation(tfLocationCode.getText(), new Date(EcUtil.currentTimeMillis()), bScanned, false));
		}
		else
		{
			return(false);
		}
	}

	/**
	 * Returns true when a stop is selected after processing, false for an empty or unmatched code,
	 * and true when the pickup rule blocks the arrival. Any selected stop is deselected first, so
	 * a failed lookup leaves nothing selected. bQuiet suppresses only the sound and dialog; the
	 * field is still cleared.
	 */
	public boolean matchLocation(String locationCode, Date arriveDateTime, boolean bScanned, boolean bQuiet)
	{
		if(appData.isStopSelected())
		{
			appData.setSelectedStop(-1);
		}
		locationCode = locationCode.trim();

		// When the expression matches, its first submatch replaces the code, so a longer scan is
		// cut down to the captured part. A match without that group keeps the trimmed input. A
		// non-matching code counts as not found and is blanked, which skips the whole lookup
		// below.
		IRegularExpression re = ParameterSet.getCurrent().getArriveLocationRegExp();
		if(re != null && locationCode.length() > 0)
		{
			IRegularExpressionMatch rem = re.match(locationCode);
			if(rem != null)
			{
				String matchStr = rem.getSubMatch(1);
				if(matchStr != null)
				{
					locationCode = matchStr;
				}
			}
			else
			{
				if(!bQuiet)
				{
					app.getDevice().playSound(
						(String)appData.hNvConfig.get("MobileNvcfgSoundArriveLocationLocationNotFound"), 2);
					app.showOkDialog(0, null, "Location Code '" + locationCode + "' not found");
				}
				if(tfLocationCode != null)
				{
					tfLocationCode.setText("");
				}
				locationCode = "";
			}
		}

		if(locationCode.length() > 0)
		{
			int iLocationCodeMatchStyle = -1;
			int vIndex = -1;

			// First pass: a stop whose ship-to code equals the input, ignoring case and outer
			// spaces, counts only if at least one of its job stops is not in status "C". The first
			// such stop wins, with match style 2.
			for(int i = 0; i < appData.vStops.size(); i++)
			{
				StopItem sitem = (StopItem)appData.vStops.elementAt(i);
				if(sitem.CustomerShipToCode.trim().equalsIgnoreCase(locationCode))
				{
					for(int j = 0; j < appData.vJobStops.size(); j++)
					{
						JobStopItem jobstop = (JobStopItem)appData.vJobStops.elementAt(j);
						if(jobstop.vStopIndex == i)
						{
							if(!jobstop.JobStopStatus.equals("C"))
							{
								vIndex = i;
								iLocationCodeMatchStyle = 2;
								break;
							}
						}
					}
					if(iLocationCodeMatchStyle == 2)
					{
						break;
					}
				}
			}

			// A value of parameter 19 above 1 enables the fallback search over open job stops.
			int nCustomerSetting = ParameterSet.getInt(19);

			// Fall back to matching piece references, order alias, order number or auth code
			if(vIndex == -1 && nCustomerSetting > 1)
			{
				// Styles are tried in order 2 to 5, each across every open job stop, and the first
				// hit ends both loops. Style 2 checks each piece's container reference and then
				// its reference, 3 the order alias, 4 the order number, and 5 the auth code. The
				// step runs once more after a hit, and the decrement after the loop undoes it: an
				// order-number hit leaves 5 after the loop and 4 after the decrement. Ship-to and
				// piece-reference hits both report 2.
				for(iLocationCodeMatchStyle = 2; iLocationCodeMatchStyle <= 5 && vIndex == -1; iLocationCodeMatchStyle++)
				{
					for(int i = 0; i < appData.vJobStops.size() && vIndex == -1; i++)
					{
						JobStopItem jobstop = (JobStopItem)appData.vJobStops.elementAt(i);
						if(!jobstop.JobStopStatus.equals("C"))
						{
							String codeValue = "";
							if(iLocationCodeMatchStyle == 2)
							{
								for(int p = 0; p < jobstop.vPieces.size(); p++)
								{
									PieceItem pitem = (PieceItem)jobstop.vPieces.elementAt(p);
									if(pitem.ContainerReference.trim().equalsIgnoreCase(locationCode))
									{
										codeValue = pitem.ContainerReference;
										break;
									}
									if(pitem.Reference.trim().equalsIgnoreCase(locationCode))
									{
										codeValue = pitem.Reference;
										break;
									}
								}
							}
							else if(iLocationCodeMatchStyle == 3)
							{
								codeValue = jobstop.OrderAlias;
							}
							else if(iLocationCodeMatchStyle == 4)
							{
								codeValue = jobstop.OrderNumber;
							}
							else if(iLocationCodeMatchStyle == 5)
							{
								codeValue = jobstop.Auth;
							}

							if(codeValue.trim().equalsIgnoreCase(locationCode) && vIndex == -1)
							{
								vIndex = jobstop.vStopIndex;
							}
						}
					}
				}
				// The loop's step has run once more after the hit
				iLocationCodeMatchStyle--;
			}

			if(vIndex == -1)
			{
				if(!bQuiet)
				{
					app.getDevice().playSound(
						(String)appData.hNvConfig.get("MobileNvcfgSoundArriveLocationLocationNotFound"), 2);
					app.showOkDialog(0, null, "Location Code '" + locationCode + "' not found");
				}
				if(tfLocationCode != null)
				{
					tfLocationCode.setText("");
				}
				return(false);
			}

			// When parameter 105 equals 2, the stop's pickup must be completed first. Otherwise
			// the field is cleared and true is returned without processing the arrival.
			int pickupRule = ParameterSet.getInt(105);
			if(pickupRule == 2)
			{
				StopItem stop = (StopItem)appData.vStops.elementAt(vIndex);
				if(stop != null)
				{
					if(!stop.isPickupCompleted(app))
					{
						app.showOkDialog(46, "Pickup not done",
							"The corresponding pickup stop has not been completed yet.  " +
							"You cannot arrive at subsequent stops until you complete the pickup stop.");
						if(tfLocationCode != null)
						{
							tfLocationCode.setText("");
						}
						return(true);
					}
				}
			}

			// bScanned chooses between the scanner and manual sources. The final true asks for
			// bNewStopSelected to be set once the arrival is applied.
			processArriveLocation(vIndex, iLocationCodeMatchStyle, arriveDateTime, bScanned ? SOURCE_SCANNER : SOURCE_MANUAL, true);
			// Reflects whether a stop is selected at the moment this returns, which depends on how
			// far the listener chain has run by then.
			return(appData.isStopSelected());
		}
		return(false);
	}

	public void processArriveLocation(final int vIndex, int iLocationCodeMatchStyle, Date arriveDateTime, final String arriveDateTimeSource, final boolean bSetNewStopSelected)
	{
		// A geofence source runs the same checks, but on any failure it silently drops the
		// arrival. It never selects a stop and never changes screen.
		final boolean bTriggeredByGeofence = SOURCE_GEOFENCE.equalsIgnoreCase(arriveDateTimeSource);

		if(vIndex != -1)
		{
			final ButtonListener proximityFailListener = new ButtonListener()
			{
				public void buttonPressed(Object userData)
				{
					if(tfLocationCode != null)
					{
						tfLocationCode.setText("");
					}
				}
			};

			final Date arrivalDateTime = arriveDateTime;
			final int matchStyle       = iLocationCodeMatchStyle;
			final StopItem sitem       = (StopItem)appData.vStops.elementAt(vIndex);

			ButtonListener arrivalOK = new ButtonListener()
			{
				public void buttonPressed(Object userData)
				{
					boolean bDoUpdates = false;
					// A geofence arrival updates only a stop with no arrival time yet. A user
					// arrival first selects the stop and goes on only if the selection took
					// effect.
					if(bTriggeredByGeofence)
					{
// TODO: consider checking all JobStops for all ArriveDateTime set instead of the Stop

						bDoUpdates = EcUtil.isNullEmpty(sitem.ArriveDateTime);
					}
					else
					{
						appData.setSelectedStop(vIndex);
						bDoUpdates = (vIndex == appData.iStopIndex);
					}

					if(bDoUpdates)
					{
						// The time is formatted in the stop's own timezone and DST setting. A
						// positive match style is appended to the source, so "Scan" with style 3
						// becomes "Scan3".
						sitem.ArriveDateTime       = EcUtil.getDateTimeStr(arrivalDateTime, sitem.getTimezone(), sitem.bUsesDST, true, true);
						sitem.ArriveDateTimeSource = arriveDateTimeSource;

						if(matchStyle > 0)  // Add match style
						{
							sitem.ArriveDateTimeSource += EcUtil.valueOf(matchStyle);
						}

						boolean bLateStopsPage = false;
						// Every job stop at this stop gets the same time and source and is marked
						// SendStatus "C". Lateness is judged against the arrival time, and one
						// late job stop is enough to route to the late-stops page.
						for(int i = 0; i < appData.vJobStops.size(); i++)
						{
							JobStopItem jobstop = (JobStopItem)appData.vJobStops.elementAt(i);
							if(jobstop.vStopIndex == vIndex)
							{
								jobstop.ArriveDateTime = sitem.ArriveDateTime;
								jobstop.ArriveDateTimeSource = sitem.ArriveDateTimeSource;
								jobstop.SendStatus = "C";
								appData.bStopDataChanged = true;

								if(!bLateStopsPage && jobstop.isLate(1, arrivalDateTime))
								{
									bLateStopsPage = true;
								}
							}
						}

						// Bit 1 of parameter 115 sends the arrival GPS event for every stop.
						// Otherwise bit 7 enables it for type "P", bit 8 for type "D", and either
						// bit for type "B".
						int gpsEventSettings = ParameterSet.getInt(115);
						boolean bUserManual = EcUtil.isBitSetAtPosition(1, gpsEventSettings);
						if(!bUserManual)
						{
							if(sitem.StopType.equals("P"))
							{
								bUserManual = EcUtil.isBitSetAtPosition(7, gpsEventSettings);
							}
							else if(sitem.StopType.equals("D"))
							{
								bUserManual = EcUtil.isBitSetAtPosition(8, gpsEventSettings);
							}
							else if(sitem.StopType.equals("B"))
							{
								bUserManual = EcUtil.isBitSetAtPosition(7, gpsEventSettings) || EcUtil.isBitSetAtPosition(8, gpsEventSettings);
							}
						}
						if(bUserManual)
						{
							appData.sendGPSEvent(sitem, "GPSArriveLocation", null, true, arriveDateTimeSource, false);
						}

						appData.ackStop(vIndex);

						if(!bTriggeredByGeofence)
						{
							// If we're under geofence control, do none of this stuff.
							// TODO: consider allowing the user to override geofence data entry to do all the screens, etc?

							if(bSetNewStopSelected)
							{
								appData.bNewStopSelected = true;
							}

							// Screens are chosen in a fixed order: the late-stops page (state 20)
							// comes before the supplemental form for config 3 (state 37). State 4
							// follows only when neither applies.
							if(bLateStopsPage)
							{
								app.transitionState(20, new Integer(1));
								return;
							}

							Object config = SupplementalFormHandler.getConfig(3);
							if(config != null)
							{
								app.transitionState(37, config);
								return;
							}

							app.transitionState(4);
						}
					}
				}
			};

			// Parameter 111 comes from the stop's own parameter set when it has one that can be
			// found, otherwise the global value. Bit 3 requires other arrived stops to be
			// completed, and bit 4 forbids arriving before the early time. The prior-stops rule
			// reads bit 3 of the stop's own config instead.
			int requirePriorJobstopsComplete = ParameterSet.getInt(111);
			if(sitem.paramSetID >= 0)    // Apply any override from the parameter set on this stop
			{
				ParameterSet ps = ParameterSet.getParameterSet(sitem.paramSetID);
				if(ps != null)
				{
					requirePriorJobstopsComplete = ps.getIntValue(111);
				}
			}

			boolean bRequireArrivedStopsCompleted = EcUtil.isBitSetAtPosition(3, requirePriorJobstopsComplete);
			boolean bRequireEarlyTimePassed       = EcUtil.isBitSetAtPosition(4, requirePriorJobstopsComplete);
			boolean bRequirePriorStopsCompleted   = EcUtil.isBitSetAtPosition(3, sitem.getRequirePriorJobstopsCompleteConfig());

			Date    latestEarlyDateTime = null;
			String  latestEarlyTimezone = null;
			boolean latestEarlyIsDST = true;
			boolean bHasUncompleteArrivedStops = false;
			boolean bPriorJobstopsComplete = true;

			if(bRequireArrivedStopsCompleted || bRequireEarlyTimePassed || bRequirePriorStopsCompleted)
			{
				final long currentTimeMillis = EcUtil.currentTimeMillis();

				for(int i = 0; i < appData.vJobStops.size(); i++)
				{
					JobStopItem jobstop = (JobStopItem)appData.vJobStops.elementAt(i);
					// Job stops of other stops feed only the arrived-but-uncompleted test. Once
					// one is found the flag stays true, because the guard skips every later job
					// stop.
					if(jobstop.vStopIndex != vIndex)    // Check arrived jobstops unless we have already found one
					{
						if(bRequireArrivedStopsCompleted && !bHasUncompleteArrivedStops)
						{
							if(!EcUtil.isNullEmpty(jobstop.ArriveDateTime) && !"C".equals(jobstop.JobStopStatus))
							{
								bHasUncompleteArrivedStops = true;
							}
							else
							{
								bHasUncompleteArrivedStops = false;
							}
						}
						continue;
					}

					// Only this stop's job stops are checked for prior completion, and checking
					// stops at the first failure.
					if(bRequirePriorStopsCompleted && bPriorJobstopsComplete)
					{
						bPriorJobstopsComplete = jobstop.checkPriorJobstopsComplete(appData, false);
					}

					// The early time is EarlyDate plus EarlyTime in the job stop's zone, falling
					// back to the scheduled time. Only future times count, and the latest is kept
					// with its zone and DST setting. For example, early times of 10:00 and 10:30
					// checked at 9:45 give 10:30.
					if(bRequireEarlyTimePassed)
					{
						Date earlyDateTime = null;
						if(!EcUtil.isNullEmpty(jobstop.EarlyDate) && !EcUtil.isNullEmpty(jobstop.EarlyTime))
						{
							earlyDateTime = EcUtil.parseDateTimeStr(jobstop.EarlyDate+" "+jobstop.EarlyTime, jobstop.Timezone, jobstop.bUsesDST);
						}
						if(earlyDateTime == null)
						{
							earlyDateTime = jobstop.getScheduledDateTime();
						}

						if(earlyDateTime != null && earlyDateTime.getTime() > currentTimeMillis)
						{
							if(latestEarlyDateTime == null || earlyDateTime.getTime() > latestEarlyDateTime.getTime())
							{
								latestEarlyDateTime = earlyDateTime;
								latestEarlyTimezone = jobstop.Timezone;
								latestEarlyIsDST    = jobstop.bUsesDST;
							}
						}
					}
				}
			}

			final Date allowedArriveTime        = latestEarlyDateTime;
			final boolean hasUncompletedArrivedStops = bHasUncompleteArrivedStops;
			final boolean priorJobstopsComplete = bPriorJobstopsComplete;
			final String  tz = latestEarlyTimezone;
			final boolean bUseDST = latestEarlyIsDST;
			final ButtonListener proximityOKListener = arrivalOK;

			ButtonListener priorStopsOK = new ButtonListener()
			{
				public void buttonPressed(Object userData)
				{
					// Failures are tested in a fixed order, so only the first applicable dialog
					// appears: other arrived stops still open, then prior job stops, then too
					// early. Under a geofence, a failed test simply ends the chain.
					if(hasUncompletedArrivedStops)
					{
						if(!bTriggeredByGeofence)
						{
							app.showOkDialog(60, "Uncompleted Stops",
								"You cannot arrive at this stop until you have completed all the other stops you have arrived at previously.");
							return;
						}
					}
					else if(!priorJobstopsComplete)
					{
						if(!bTriggeredByGeofence)
						{
							app.showOkDialog(60, "Uncompleted Stops",
								"All stops prior to this stop, on all jobs related to this stop, must be completed in sequence prior to arriving at this stop.");
							return;
						}
					}
					else if(allowedArriveTime != null)
					{
						if(!bTriggeredByGeofence)
						{
							String msg = "You cannot arrive at this stop until at least ";
							// A limit that falls today is shown as a time only; a later day shows
							// the date and time.
							msg += EcUtil.isToday(allowedArriveTime, tz, bUseDST) ? EcUtil.getTimeStr(allowedArriveTime, tz, bUseDST, 2, false, false) : EcUtil.getDateTimeStr(allowedArriveTime, tz, bUseDST, false, true);
							app.showOkDialog(43, "Too Early", msg);
							return;
						}
					}
					else
					{
						if(!bTriggeredByGeofence)
						{
							appData.checkProximity(1, sitem, proximityOKListener, proximityFailListener);
						}
						else
						{
							// Geofence arrivals skip the proximity check but still arrive only
							// once.
							if(EcUtil.isNullEmpty(sitem.ArriveDateTime))    // Geofence triggered - arrive only if not yet arrived
							{
								proximityOKListener.buttonPressed(null);
							}
						}
					}
				}
			};

			final ButtonListener priorStopsFail = new ButtonListener()
			{
				public void buttonPressed(Object userData)
				{
					if(tfLocationCode != null)
					{
						tfLocationCode.setText("");
					}
				}
			};

			// Hands both listeners to checkPriorStopsComplete. The remaining checks and the
			// arrival itself run only from within priorStopsOK.
			appData.checkPriorStopsComplete(vIndex, priorStopsOK, null, priorStopsFail, null);
		}
	}

	/**
	 * Arrives at the geofence's stop only if, among overlapping fences with the same key, it has
	 * the scheduled time closest to now, and the current time falls inside its allowed window.
	 */
	public void enteredGeofence(GPS.EcGeofence geofence, Date enteredTime)
	{
		if(geofence != null && EcUtil.isInstanceOf(StopItem.type, geofence.reference))
		{
			boolean bMatches = true;
			StopItem stop = (StopItem)geofence.reference;

// See if any overlapping geofences match the time better
			long nowMillis = EcUtil.currentTimeMillis();
			IGPS gps = Device.getDevice().getGPS();
			if(gps != null)
			{
				Vector vFences = gps.getGeofences(geofence.getKey());
				if(vFences.size() > 1)
				{
					// The entered fence's stop sets the first distance, or none if it has no
					// scheduled time. Another stop replaces it only if strictly closer, so ties
					// keep the entered stop.
					long minMillis = Long.MAX_VALUE;
					Date scheduled;
					if((scheduled = stop.getScheduledDateTime()) != null)
					{
						minMillis = Math.abs(nowMillis - scheduled.getTime());
					}

					for(int i = 0, size = vFences.size(); i < size; i++)
					{
						Object obj = vFences.elementAt(i);
						if(EcUtil.isInstanceOf(GPS.EcGeofence.type, obj))
						{
							GPS.EcGeofence fOther = (GPS.EcGeofence)obj;
							if(EcUtil.isInstanceOf(StopItem.type, fOther.reference))
							{
								StopItem stopOther = (StopItem)fOther.reference;
								if((scheduled = stopOther.getScheduledDateTime()) != null && Math.abs(nowMillis - scheduled.getTime()) < minMillis)
								{
									minMillis = Math.abs(nowMillis - scheduled.getTime());
									stop = stopOther;
								}
							}
						}
					}
				}
			}

			// Compared by identity. If an overlapping fence's stop wins, this entry arrives
			// nowhere.
			bMatches = stop == (StopItem)geofence.reference;

			if(bMatches && EcUtil.isNullEmpty(stop.ArriveDateTime))
			{
				Date latestEarly = null;
				Date earliestLate = null;
				Date earliestScheduled = null;
				Date scheduled;
				// Across the stop's job stops, latestEarly takes the maximum early time,
				// earliestScheduled the minimum scheduled time, and earliestLate the maximum
				// scheduled time.
				for(int i = 0, size = stop.vJobStops.size(); i < size; i++)
				{
					JobStopItem jstop = (JobStopItem)stop.vJobStops.elementAt(i);
					Date early = null;
					if(!EcUtil.isNullEmpty(jstop.EarlyDate) && !EcUtil.isNullEmpty(jstop.EarlyTime))
					{
						early = EcUtil.parseDateTimeStr(jstop.EarlyDate + " " + jstop.EarlyTime, jstop.Timezone, jstop.bUsesDST);
					}
					if(early != null)
					{
						if(latestEarly == null || early.getTime() > latestEarly.getTime())
						{
							latestEarly = early;
						}
					}
					if((scheduled = jstop.getScheduledDateTime()) != null)
					{
						if(earliestScheduled == null || (scheduled.getTime() < earliestScheduled.getTime()))
						{
							earliestScheduled = scheduled;
						}
						if(earliestLate == null || scheduled.getTime() > earliestLate.getTime())
						{
							earliestLate = scheduled;
						}
					}
				}

				// Parameter 202 is given in minutes.
				long buffer = ParameterSet.getInt(202) * 60000L;   // 0 disables the scheduled time window check

				// Before the latest early time nothing arrives. The buffer window applies only
				// once that test passes. With a 15-minute buffer and scheduled times of 10:00 and
				// 10:20, arrival is allowed from 10:05 to 10:15.
				if(latestEarly != null && nowMillis < latestEarly.getTime())
				{
					bMatches = false;
				}
				else if(buffer > 0L)
				{
					if(earliestLate != null && nowMillis < (earliestLate.getTime() - buffer))
					{
						bMatches = false;
					}
					if(earliestScheduled != null && nowMillis > (earliestScheduled.getTime() + buffer))
					{
						bMatches = false;
					}
				}

				if(bMatches)
				{
					int stopIndex = -1;
					// The stop is found by identity in appData.vStops. A stop that is not in that
					// list is not arrived.
					for(int i = 0; stopIndex < 0 && i < appData.vStops.size(); i++)
					{
						if(stop == (StopItem)appData.vStops.elementAt(i))
						{
							stopIndex = i;
						}
					}

					if(stopIndex >= 0)
					{
						// A null entry time falls back to now. Style -1 keeps the match style out
						// of the stored source, and false leaves bNewStopSelected unchanged.
						Date arriveDateTime = enteredTime != null ? enteredTime : new Date(EcUtil.currentTimeMillis());
						processArriveLocation(stopIndex, -1, arriveDateTime, SOURCE_GEOFENCE, false);
					}
				}
			}
		}
	}
}
