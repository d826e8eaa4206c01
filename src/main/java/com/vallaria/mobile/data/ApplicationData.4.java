package com.vallaria.mobile.data;

import com.vallaria.mobile.Device;
import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.GPSFix;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IDevice;
import com.vallaria.mobile.IGPS;

import java.net.URI;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class ApplicationData
{
	public IGPS gps = null;
	public MessageHandler messageHandler = null;
	public static IApplication app;
	public boolean bSendData = false;
	public boolean bStopDataChanged = false;
	// Index into vStops of the stop being worked on, or -1 when none is selected.
	// Job stops in vJobStops refer to entries of vStops through their vStopIndex.
	public int iStopIndex = -1;
	public Vector vStops;
	public Vector vJobStops;
	public Vector vSupplementalFormEvents;
	public Object vSupplementalFormsLock;
	public Vector vDocsToSend;
	public Object vDocsToSendLock;
	// Lock for PhotoDataHandler.vPhotosToSend
	public Object vPhotosLock;

	public Vector vPendingDocsToSend;
	public Vector vPendingSupplementalFormEvents;
	public Vector vPendingSupplementalFormMessages;


	public void setJobStopComplete(JobStopItem jsi, GPSFix gpsfix, boolean bForceComplete)
	{
		//
		// Completes the job stop and fills in its arrival/departure times. Unless forced,
		// the pieces are first checked according to the pickup, delivery or both setting.
		//
		boolean bAllowCompleteStop = true;
		if (!bForceComplete)
		{
			int requirePieces = 1;
			if (jsi.StopType.equals("P"))
			{
				requirePieces = ParameterSet.getInt(75);
			}
			else if (jsi.StopType.equals("D"))
			{
				requirePieces = ParameterSet.getInt(145);
			}
			else if (jsi.StopType.equals("B"))
			{
				requirePieces = ParameterSet.getCurrent().getRequirePiecesCompleteBoth();
			}
			// Settings 0 and 2 skip the piece check. Any other value needs every piece completed,
			// and 3 also accepts a piece that has events. A stop with no pieces always passes. The
			// loop stops at the first piece that fails.
			if (((requirePieces != 0)
					 && (requirePieces != 2)))
			{
				// Require all pieces to be completed; with setting 3 a piece having
				// events counts as well
				for (int i = 0; bAllowCompleteStop && (i < jsi.vPieces.size()); i++)
				{
					PieceItem pi = (PieceItem)jsi.vPieces.elementAt(i);
					bAllowCompleteStop = pi.isCompleted();
					if (!bAllowCompleteStop && (requirePieces == 3))
					{
						if (pi.eventCount > 0)
						{
							bAllowCompleteStop = true;
						}
						else
						{
							bAllowCompleteStop = false;
						}
					}
				}
			}
		}
	    // A refused stop is left untouched: no status, times or events are written.
	    if (!bAllowCompleteStop && !bForceComplete)
	    {
	    	return;
	    }
		// Build current timestamp for completion
		String timestamp = EcUtil.getDateTimeStr(new Date(EcUtil.currentTimeMillis()),
										 jsi.Timezone,
										 jsi.bUsesDST,
										 true,
										 true);
		// vStopIndex must be a valid index into vStops, or elementAt throws before anything is
		// changed.
		StopItem si = (StopItem)vStops.elementAt(jsi.vStopIndex);

		//	Job stops
		jsi.JobStopStatus = "C";
		jsi.SendStatus = "C";
		// Times and sources the job stop already has are kept. Otherwise it takes the stop's
		// value, and the current time only if the stop has none.
		if (EcUtil.isNullEmpty(jsi.ArriveDateTime))
		{
			jsi.ArriveDateTime = EcUtil.isNullEmpty(si.ArriveDateTime) ? timestamp : si.ArriveDateTime; 
		}
		if (EcUtil.isNullEmpty(jsi.ArriveDateTimeSource))
		{
			if (EcUtil.isNullEmpty(si.ArriveDateTimeSource))
			{
				jsi.ArriveDateTimeSource = "Man";
				if (ParameterSet.getInt(19) > 0)
				{
					jsi.ArriveDateTimeSource += "0";
				}
			}
			else
			{
				jsi.ArriveDateTimeSource = si.ArriveDateTimeSource;
			}
		}
		if (EcUtil.isNullEmpty(jsi.DepartDateTime))
		{
			jsi.DepartDateTime = !EcUtil.isNullEmpty(si.DepartDateTime)
													? si.DepartDateTime
													: timestamp;
		}
		if (EcUtil.isNullEmpty(jsi.DepartDateTimeSource))
		{
			if (EcUtil.isNullEmpty(si.DepartDateTimeSource))
			{
				jsi.DepartDateTimeSource = "Man";
				if (ParameterSet.getInt(50) > 0)
				{
					jsi.DepartDateTimeSource += "0";
				}
			}
			else
			{
				jsi.DepartDateTimeSource = si.DepartDateTimeSource;
			}
		}
		int iParamA = ParameterSet.getInt(102);
		int iParamB = ParameterSet.getInt(115);
		// Bit 4 covers every stop type. The per-type bits are only read when neither bit 4 is set:
		// 5 for pickups, 6 for deliveries, and either one for "B".
		boolean bCheckProximity = EcUtil.isBitSetAtPosition(4, iParamA);
		boolean bAlwaysCheckProximity = EcUtil.isBitSetAtPosition(4, iParamB);
		if (!bCheckProximity && !bAlwaysCheckProximity)
		{
			// Not set for all stops, so check the options for the stop type.
			if (jsi.StopType.equals("P"))
			{
				bCheckProximity = EcUtil.isBitSetAtPosition(5, iParamA);
				bAlwaysCheckProximity = EcUtil.isBitSetAtPosition(5, iParamB);
			}
			else if (jsi.StopType.equals("D"))
			{
				bCheckProximity = EcUtil.isBitSetAtPosition(6, iParamA);
				bAlwaysCheckProximity = EcUtil.isBitSetAtPosition(6, iParamB);
			}
			else if (jsi.StopType.equals("B"))
			{
				bCheckProximity = EcUtil.isBitSetAtPosition(5, iParamA)
						|| EcUtil.isBitSetAtPosition(6, iParamA);
				bAlwaysCheckProximity = EcUtil.isBitSetAtPosition(5, iParamB)
						|| EcUtil.isBitSetAtPosition(6, iParamB);
			}
		}
		// A positive exemptProximity skips the ordinary check but not the always-check setting.
		boolean bEvaluateProximity = (bCheckProximity && (jsi.exemptProximity <= 0));
		if (bEvaluateProximity || bAlwaysCheckProximity)
		{
			GPSFix validGPSFix = null;
			String key = null;
			if (gpsfix == null)
			{
				// The last known location is used only when setGPS() succeeds. Otherwise there is
				// no fix and no event is logged.
				if (setGPS())
				{
					validGPSFix = gps.getLastKnownLocation();
				}
			}
			else
			{
				validGPSFix = gpsfix;
			}
			// TimeStamp is in milliseconds and setting 113 in seconds. With 113 = 120, a fix up to
			// 120000 ms old is used. An older fix logs nothing.
			if ((validGPSFix != null)
			&&  ((EcUtil.currentTimeMillis() - validGPSFix.TimeStamp) <= (ParameterSet.getInt(113)*1000)))
			{
				if (bAlwaysCheckProximity || validGPSFix.bIsFakeLocation)
				{
					key = "GPSStopComplete";
				}
				// A distance at or beyond setting 110 replaces the plain key with the alert key. A
				// NaN distance never raises an alert.
				double distance = jsi.proximityTo(validGPSFix, false);
				if ((!Double.isNaN(distance)) && (distance >= ParameterSet.getInt(110)))
				{
					key = "GPSAlertStopComplete";
				}
				if (key != null)
				{
					String msg = "Lat=" + EcUtil.valueOf(validGPSFix.getLatitude())
								+ ", Long=" + EcUtil.valueOf(validGPSFix.getLongitude());
					if (validGPSFix.bIsFakeLocation)
					{
						msg += " [" + "Fake" + "]";
					}
					CreateEventItem cei = new CreateEventItem (jsi.JobStopID,
							null,
							key,
							jsi.getAddress(),
							msg,
							jsi.JobStopID,
							null,
							true,
							"StopComplete");
					// The event is stored and saved before any message is queued, so it exists
					// even if the message does not.
					addEvent(cei);
    				saveEvents();
    				if (ParameterSet.getCurrent().shouldSendMessage(key))
    				{
    					if (messageHandler == null)
    					{
    						messageHandler = new MessageHandler(ApplicationData.app);
    					}
    					messageHandler.queueMessageToSend(key + ": " + msg + "\n" +
    													jsi.getAddress());
    				}
				}
			}
		}
		// Set on every completion, whether or not a proximity event was logged.
		bStopDataChanged = true;
	}

	
	/**
	 * Appends the pending items to the end of vSource in their order and empties vPending, both
	 * under the same lock. Does nothing if any argument is null.
	 */
	private void commitPendingItems (Vector vPending, Vector vSource, Object mapping)
	{
		if ((vPending == null) || (vSource == null) || (mapping == null))
		{
			return;
		}
		synchronized(mapping)
		{
			for (int i = 0; i < vPending.size(); i++)
			{
				vSource.addElement((Object)vPending.elementAt(i));
			}
			vPending.removeAllElements();

		}

	}

	
	private void removeAllPendingItems (Vector vPending, Object mapping)
	{
		if ((vPending == null) || (mapping == null))
		{
			return;
		}
		synchronized(mapping)
		{
			vPending.removeAllElements();
		}
	}
	


	public void commitPendingDocsToSend ()
	{
		commitPendingItems(vPendingDocsToSend, vDocsToSend, vDocsToSendLock);
		// Saved after the move, so the saved list includes the committed docs.
		saveOrderDocsToSend();
	}



	public void removeAllPendingDocsToSend ()
	{
		// A committed doc shares its URI with the pending entry, so only files whose path is not
		// also in vDocsToSend are deleted. The path comes from the scanned URI or the edited URI,
		// as for the docs already queued.
		if ((vPendingDocsToSend != null) && (vPendingDocsToSend.size() > 0))
		{
			// Populate a hash table diff between the pending items and the vDocsToSend
			// based on URIs.  Any pending docs added to the docs to send list will have the
			// same URI.  For any that are different, delete the URI file itself.
			Hashtable hUris = new Hashtable();
			if (vDocsToSend != null)
			{
				for (int i = 0; i < vDocsToSend.size(); i++)
				{
					OrderDocItem odi = (OrderDocItem)vDocsToSend.elementAt(i);
					URI uri = (odi.wasScannedFromDevice() ? odi.getUri() : odi.getEditedUri());
					hUris.put(uri.getPath(), odi);
				}
			}
			IDevice dev = Device.getDevice();
			for (int i = 0; i < vPendingDocsToSend.size(); i++)
			{
				OrderDocItem odi = (OrderDocItem)vPendingDocsToSend.elementAt(i);
				URI uri = (odi.wasScannedFromDevice() ? odi.getUri() : odi.getEditedUri());
				if (!hUris.containsKey(uri.getPath()))
				{
					dev.deleteFile(uri);
				}
			}
			hUris.clear();
		}
		removeAllPendingItems(vPendingDocsToSend, vDocsToSendLock);
	}


	
	public void commitPendingSupplementalForms ()
	{
		commitPendingItems(vPendingSupplementalFormEvents, vSupplementalFormEvents, vSupplementalFormsLock);
		// Messages are queued under the same lock that guards the form events, so pending events
		// and messages are released together.
		synchronized(vSupplementalFormsLock)
		{
			if ((vPendingSupplementalFormMessages != null) && (vPendingSupplementalFormMessages.size() > 0))
			{
				if (messageHandler == null)
				{
					messageHandler = new MessageHandler(ApplicationData.app);
				}
				for (int i = 0; i < vPendingSupplementalFormMessages.size(); i++)
				{
					messageHandler.queueMessageToSend(vPendingSupplementalFormMessages.elementAt(i).toString());
				}
				vPendingSupplementalFormMessages.removeAllElements();
			}
		}
	}



	public void removeAllPendingSupplementalForms ()
	{
		// Returns only when both lists are null. If either exists, vSupplementalFormsLock must not
		// be null.
		if ((vPendingSupplementalFormEvents == null) && (vPendingSupplementalFormMessages == null))
		{
			return;
		}
		synchronized(vSupplementalFormsLock)
		{
			if (vPendingSupplementalFormEvents != null)
			{
				// Photos are released before the events are cleared, because each event's temp ID
				// is what links it to its photos.
				for (int i = (vPendingSupplementalFormEvents.size() - 1); i >= 0; i--)
				{
					SupplementalFormEventItem sfei = (SupplementalFormEventItem)vPendingSupplementalFormEvents.elementAt(i);
					if (sfei.numPhotos > 0)
					{
						removePendingSupplementalFormPhotos(sfei);
					}
				}
				vPendingSupplementalFormEvents.removeAllElements();
			}
			if (vPendingSupplementalFormMessages != null)
			{
				vPendingSupplementalFormMessages.removeAllElements();
			}
		}
	}



	public void removePendingSupplementalForm (String formID)
	{
		if (EcUtil.isNullEmpty(formID) || (vPendingSupplementalFormEvents == null))
		{
			return;
		}
		synchronized(vSupplementalFormsLock)
		{
			// The loop runs backwards so removeElementAt does not skip the next entry. Every event
			// with the given form ID is removed.
			for (int i = (vPendingSupplementalFormEvents.size() - 1); i >= 0; i--)
			{
				SupplementalFormEventItem sfei = (SupplementalFormEventItem)vPendingSupplementalFormEvents.elementAt(i);
				if (formID.equals(sfei.getFormID()))
				{
					removePendingSupplementalFormPhotos(sfei);
					vPendingSupplementalFormEvents.removeElementAt(i);
				}
			}
		}
	}


	
	private void removePendingSupplementalFormPhotos (SupplementalFormEventItem sfei)
	{
		if ((sfei == null) || (PhotoDataHandler.vPhotosToSend == null))
		{
			return;
		}
		IDevice dev = Device.getDevice();
		// Callers already hold vSupplementalFormsLock here, so this lock is taken second.
		synchronized(vPhotosLock)
		{
			for (int i = (PhotoDataHandler.vPhotosToSend.size() - 1); i >= 0; i--)
			{
				PhotoInfo pi = (PhotoInfo)PhotoDataHandler.vPhotosToSend.elementAt(i);
				// numPhotos is decremented only when this form's ID was removed, and never below
				// zero.
				if (pi.removeID (7, sfei.getTempID()))
				{
					if (sfei.numPhotos > 0)
					{
						sfei.numPhotos--;
					}
				}
				// Delete the photo once nothing refers to it any more
				if (EcUtil.isNullEmpty(pi.IDs))
				{
					PhotoDataHandler.vPhotosToSend.removeElementAt(i);
					dev.deleteFile(pi.photoURI);
				}
			}
		}
	}


	public void processAckStop()
	{
		ackStop(iStopIndex);
		// The flag passed with state 4 is true only when setting 51 equals 1.
		Boolean biParameterValue = new Boolean(((ParameterSet.getInt(51)) == 1));
		app.transitionState(4, biParameterValue);
	}



	public void ackStop(int iStopIndexToAck)
	{	
		boolean bJobAcknowledged = false;
		// A negative index acknowledges nothing and leaves bSendData unchanged.
		if (iStopIndexToAck >= 0)
		{
			for (int i = 0; i < vJobStops.size(); i++)
			{
				JobStopItem jsi = (JobStopItem)vJobStops.elementAt(i);

				if (jsi.vStopIndex == iStopIndexToAck)
				{
					// Only new ("N") or queued ("Q") job stops are acknowledged. Other statuses
					// stay as they are.
					if (jsi.JobStopStatus.equals("N") || jsi.JobStopStatus.equals("Q"))
					{
						jsi.JobStopStatus = "A";
						jsi.SendStatus = "C";
						bStopDataChanged = true;
						bJobAcknowledged = true;
					}
					
					// Also acknowledge the first and last job stops of an on demand job at this stop
					JobInfo ji = getOnDemandJob(iStopIndexToAck);
					if (ji != null)
					{
						JobStopInfo jsi2 = ji.getFirstJobStop(this);
						if (EcUtil.isInstanceOf(JobStopItem.type, jsi2)
						&& (jsi2.JobStopStatus.equals("N") || jsi2.JobStopStatus.equals("Q")))
						{
							jsi2.JobStopStatus = "A";
							((JobStopItem)jsi2).SendStatus = "C";
							bStopDataChanged = true;
							bJobAcknowledged = true;
						}
						jsi2 = ji.getLastJobStop(this);
						if (EcUtil.isInstanceOf(JobStopItem.type, jsi2)
								&& (jsi2.JobStopStatus.equals("N") || jsi2.JobStopStatus.equals("Q")))
						{
							jsi2.JobStopStatus = "A";
							((JobStopItem)jsi2).SendStatus = "C";
							bStopDataChanged = true;
							bJobAcknowledged = true;
						}
					}
				}
			}
			if (bJobAcknowledged)
			{
				// Data is flagged for sending only when something was acknowledged and bit 2 of
				// setting 5 is set.
				if (EcUtil.isBitSetAtPosition(2, ParameterSet.getInt(5)))
				{
					bSendData = true;
				}
			}
		}
	}



	protected void processAutoAck ()
	{
		if (iStopIndex > -1)
		{
			for (int i = 0; i < vJobStops.size(); i++)
			{
				JobStopItem jsi = (JobStopItem)vJobStops.elementAt(i);

				if (jsi.vStopIndex == iStopIndex)
				{
					// Pickups and deliveries each have their own auto accept setting
					if (jsi.StopType.equals("P") ?
						(ParameterSet.getInt(27) == 1)
					  : (ParameterSet.getInt(28) == 1))
					{
						// Log unacknowledged stops as having been acknowledged
						if (jsi.JobStopStatus.equals("N") || jsi.JobStopStatus.equals("Q") || jsi.JobStopStatus.equals("T"))
						{
							jsi.JobStopStatus = "A";
							jsi.SendStatus = "C";
							bStopDataChanged = true;
						}
					}
				}
			}
		}
	}

	// Returns true if any new, unacknowledged job stops on the task list
	
	public boolean haveNewJobs()
	{
		boolean bHaveNewJobs = false;
		for (int i = (vJobStops.size() - 1); !bHaveNewJobs && (i >= 0); i--)
		{
			JobStopItem jsi = (JobStopItem)vJobStops.elementAt(i);
			if (jsi.JobStopStatus.equals("N") || jsi.JobStopStatus.equals("Q"))
			{
				bHaveNewJobs = true;
			}
		}
		return bHaveNewJobs;
	}

	// Clears the selection when the selected stop no longer exists, optionally telling the user.

	public boolean checkStopValid(boolean bDisplayMsg)
	{
		// Only the upper bound is checked. An index of -1 is reported as valid.
		if (iStopIndex >= vStops.size())
		{
			setSelectedStop(-1);
			if (bDisplayMsg) app.showOkDialog(14, null
				, "Stop does not exist. Perhaps the stop was cleared through dispatch.");
			return false;
		} // if idx out-of-bounds
		else return true;
	}

	public boolean isStopSelected()
	{
		// Clears an index left pointing past the end of vStops before testing it.
		checkStopValid(false);
		return (iStopIndex >= 0);
	}


	public StopItem getSelectedStop()
	{
		if (isStopSelected())
		{
			return (StopItem)vStops.elementAt(iStopIndex);
		}
		return null;
	}


	// Returns true if a job stop at the given stop, or one of its pieces, still has transfer IDs.

	public boolean isStopDataBeingProcessed(int istopIndex)
	{
		boolean bProcessingData = false;
		if ((istopIndex >= 0) && (istopIndex < vJobStops.size()))
		{
			for (int i = 0; !bProcessingData && (i < vJobStops.size()); i++)
			{
				JobStopItem jsi = (JobStopItem)(vJobStops.elementAt(i));
				if (jsi.vStopIndex == istopIndex)
				{
					// transferIDs must not be null, for the job stop or for any of its pieces.
					if ((jsi.transferIDs.length() > 0))
					{
						bProcessingData = true;
					}
					else
					{
						for (int j = 0; !bProcessingData && (j < jsi.vPieces.size()); j++)
						{
							if (((PieceItem)jsi.vPieces.elementAt(j)).transferIDs.length() > 0)
							{
								bProcessingData = true;
							}
						}
					}
				}
			}
		}
		return bProcessingData;
	}
}
