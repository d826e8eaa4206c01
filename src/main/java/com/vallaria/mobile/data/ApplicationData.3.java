package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.GPSFix;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IGPS;
import com.vallaria.mobile.IState;
import com.vallaria.mobile.ui.ButtonListener;
import com.vallaria.mobile.ui.ButtonSpec;
import java.util.Date;
import java.util.Vector;

public class ApplicationData {
	
	public static IApplication app;
	public boolean bSendData = false;		//when true, send the stop data to the server
	public int iStopIndex = -1;				//this is the stop index that we are currently working

	//background gps
	public IGPS gps = null;

	/**
	 * Each step either finishes its check and calls the next step, or shows a dialog or moves to
	 * another state and returns; the buttons or that state are what continue the chain at step +
	 * 1. Step 6 completes the stops, and any step above 6 goes to state 4.
	 */
	public void processStopComplete(final int step) {
		switch (step) {
		//handle early departure time validation
		case 0:
			String msg = null;
			int departureBehavior = ParameterSet.getInt(98);
			if (departureBehavior != 1) {
				StopItem selectedStop = getSelectedStop();
				if (selectedStop != null) {
					Date times1 = null;
					if (departureBehavior == 2)
						times1 = selectedStop.getEarlyDateTime();
					else
						times1 = selectedStop.getScheduledDateTime();
					String msg1 = "Please wait until the scheduled departure time: ";
					if (departureBehavior == 2) {
						if (times1 != null)
							msg1 = "Please wait until at least the early departure time: ";
						else
							times1 = selectedStop.getScheduledDateTime();
					}
					if ((times1 != null) && (EcUtil.currentTimeMillis() < times1.getTime())) {
						msg = "You are departing too early.  " + msg1 + EcUtil.getDateTimeStr(times1, selectedStop.getTimezone(), selectedStop.bUsesDST, false, true);
						//set depart time back to blank
						selectedStop.DepartDateTime = "";
						selectedStop.DepartDateTimeSource = "";
						
						JobStopEnumerator enu = getJobStopsToSetCompleted();
						while (enu.hasMoreElements()) {
							JobStopItem xItem = (JobStopItem)enu.nextElement();
							xItem.DepartDateTime = "";
							xItem.DepartDateTimeSource = "";
						}
						enu.release();
						
					}
				}
			}

			if (msg != null) {
				app.showOkDialog(43, null, msg, MenuHandler.transitionToMenuState);
				return;
			}
			processStopComplete(step + 1);
			return;
			
		//handle not marking pieces as delivered
		case 1:
			int nHandASN = ParameterSet.getInt(198);
			
			//if not doing hand ASN, then skip ahead
			if (nHandASN == 0) {
				processStopComplete(step + 1);
				return;
			}
			
			//get a list of pieces that are picked up, but not marked as delivered
			final Vector pieces = new AddPieceEventHandler(app).getPieceList(2, true);
			
			//if no pieces were found, then we can skip ahead
			if (pieces.size() == 0) {
				processStopComplete(step + 1);
				return;
			}
			
			//proceed through to the next step
			ButtonListener onProceed = new ButtonListener() {
				public void buttonPressed(Object obj) {
					processStopComplete(step + 1);
				}
			};
			
			//mark the pieces as delivered
			ButtonListener onMarkAsDelivered = new ButtonListener() {
				public void buttonPressed(Object obj) {
					for (int i=0; i < pieces.size(); i++) {
						Object pobj = pieces.elementAt(i);
						// Only list entries wrapping a PieceItem are marked; any other entry in
						// the list is skipped.
						if (EcUtil.isInstanceOf(EcListItem.type, pobj)) {
							EcListItem listItem = (EcListItem)pobj;
							if (EcUtil.isInstanceOf(PieceItem.type, listItem.objData)) {
								PieceItem piece = (PieceItem)listItem.objData;
								piece.setScanned(true, "Auto");
							}
						}
					}
					
					processStopComplete(step + 1);
				}
			};
			String msg2 = EcUtil.valueOf(pieces.size()) + " pieces have been picked up, but not marked as delivered yet.  Do you want to mark those pieces as delivered?";
			app.showDialog(31, null, msg2, new ButtonSpec.Yes(onMarkAsDelivered), new ButtonSpec.No(onProceed));
			return;
			
		//handle piece requirements to finish stop
		case 2:
			
			//count the stops and the stops with incomplete pieces
			int totStops = 0;
			int totStopsWithInCompletePieces = 0;
			// These flags start true and turn false on the first incomplete piece with action "P"
			// or "D". True means no incomplete piece of that action was found. Incomplete pieces
			// with any other action clear neither flag.
			boolean allStopsHavePickupWithIncompletePieces = true;		
			boolean allStopsHaveDeliveryWithIncompletePieces = true;
			boolean allPickupPiecesHaveEvents = true;
			boolean allDeliveryPiecesHaveEvents = true;
			boolean alreadyCountedStop = false;
			
			JobStopEnumerator enu = getJobStopsToSetCompleted();
			while (enu.hasMoreElements()) {
				JobStopItem xItem = (JobStopItem)enu.nextElement();
					
				totStops++;
				
				alreadyCountedStop = false;
				
				//all pieces must either be completed or have an event
				for (int k = 0; k < xItem.vPieces.size(); k++) {
					PieceItem pieceItem = (PieceItem)xItem.vPieces.elementAt(k);
					
					if(!pieceItem.isCompleted()) {
						if(!alreadyCountedStop) {
							alreadyCountedStop = true;
							totStopsWithInCompletePieces++;
						}
						
						if (pieceItem.PieceAction.equals("P"))
							allPickupPiecesHaveEvents = allPickupPiecesHaveEvents && (pieceItem.eventCount > 0);
						else if (pieceItem.PieceAction.equals("D"))
							allDeliveryPiecesHaveEvents = allDeliveryPiecesHaveEvents && (pieceItem.eventCount > 0);		
						
						if (pieceItem.PieceAction.equals("P"))
							allStopsHavePickupWithIncompletePieces = false;
						else if (pieceItem.PieceAction.equals("D"))
							allStopsHaveDeliveryWithIncompletePieces = false;
					}
				}
			}
			enu.release();
			
			
			//no "No" action in state 5 on a platform other than 0
			IState currentState = app.getCurrentState();
			final ButtonListener onPrompt2;
			if (app.getPlatform() != 0 && currentState != null && currentState.getStateID() == 5)
				onPrompt2 = null;
			else
				onPrompt2 = MenuHandler.transitionToMenuState;
			
			ButtonListener onConfirm2 = new ButtonListener() {
				public void buttonPressed(Object obj) {
					processStopComplete(step + 1);
				}
			};
			
			// Neither action has an incomplete piece, so only the plain confirmation is shown.
			if(allStopsHavePickupWithIncompletePieces && allStopsHaveDeliveryWithIncompletePieces) {
				app.showDialog(31, null, "Clear Stop / Enter POD?", new ButtonSpec.Yes(onConfirm2), new ButtonSpec.No(onPrompt2));
				return;
			}
			
			//pick the requirement setting for the kind of incomplete pieces
			int requirePiecesCompleted = 0;
			if (!(allStopsHavePickupWithIncompletePieces || allStopsHaveDeliveryWithIncompletePieces))	{ 
				requirePiecesCompleted = (ParameterSet.getCurrent().getRequirePiecesCompleteBoth());
				// With both actions incomplete, the pickup flag now means every incomplete piece
				// of either action has an event.
				allPickupPiecesHaveEvents = allPickupPiecesHaveEvents && allDeliveryPiecesHaveEvents;
			}
			//if pickup only has at least 1 incomplete piece, then use the pickup parameter
			else if (!allStopsHavePickupWithIncompletePieces) {
				requirePiecesCompleted = ParameterSet.getInt(75);
				if (requirePiecesCompleted == 4) {
					// Pickup value 4 is treated as 3, so pickup-only cases never get the case 4
					// prompt.
					requirePiecesCompleted = 3;
				}
			}
			//if delivery only has at least one incomplete piece, then use the delivery parameter
			else if (!allStopsHaveDeliveryWithIncompletePieces) {
				requirePiecesCompleted = ParameterSet.getInt(145);
				// Cases 3 and 4 test only allPickupPiecesHaveEvents, so the delivery result is
				// copied into it here.
				allPickupPiecesHaveEvents = allDeliveryPiecesHaveEvents;
			}
			
			switch (requirePiecesCompleted) {
			case 0: {
				app.showDialog(31, null, "Not all pieces are completed, Do you want to clear this stop anyway?", new ButtonSpec.Yes(onConfirm2), new ButtonSpec.No(onPrompt2));
				return;
			}
			case 1:
			default: {
				// Clearing is blocked outright when there is one stop or every stop has an
				// incomplete piece. Otherwise the user may clear only the stops whose pieces are
				// all complete.
				if (totStops <= 1) {
					app.showOkDialog(31, "Cannot complete stop", "Not all pieces are completed", onPrompt2);
					return;
				} else if (totStops == totStopsWithInCompletePieces) {
					app.showOkDialog(31, "Cannot complete stop", "Not all pieces are completed", onPrompt2);
					return;
				} else {
					app.showDialog(31, "Not all pieces are completed", "Do you want to clear only the jobs with all pieces completed?", new ButtonSpec.Yes(onConfirm2), new ButtonSpec.No(onPrompt2));
					return;
				}
			}
			case 3: {
				if (allPickupPiecesHaveEvents)
					app.showDialog(31, null, "Clear Stop / Enter POD?", new ButtonSpec.Yes(onConfirm2), new ButtonSpec.No(onPrompt2));
				else {
					// TRUE is passed to state 47 only when some delivery piece is incomplete.
					final Boolean bIncludeSetPiecesCompleteItem = (!allStopsHaveDeliveryWithIncompletePieces) ? EcUtil.TRUE : EcUtil.FALSE;
					onConfirm2 = new ButtonListener() {
						public void buttonPressed(Object obj) {
							app.transitionState(47, bIncludeSetPiecesCompleteItem);
						}
					};
					String msg3 = "All pieces either must be completed, or have an event for the piece.\n\nDo you want to add events to the uncompleted pieces";
					if (requirePiecesCompleted == 4)
						msg3 += ", or automatically complete the uncompleted delivery pieces?";
					else
						msg3 += "?";
					
					app.showDialog(31, "Not all pieces are completed", msg3, new ButtonSpec.Yes(onConfirm2), new ButtonSpec.No(onPrompt2));
				}
				return;
			}
			case 4 : {
				if (allPickupPiecesHaveEvents)
					app.showDialog(31, null, "Clear Stop / Enter POD?", new ButtonSpec.Yes(onConfirm2), new ButtonSpec.No(onPrompt2));
				else {
					final Boolean bIncludeSetPiecesCompleteItem = (!allStopsHaveDeliveryWithIncompletePieces) ? EcUtil.TRUE : EcUtil.FALSE;
					onConfirm2 = new ButtonListener() {
						public void buttonPressed(Object obj) {
							app.transitionState(47, bIncludeSetPiecesCompleteItem);
						}
					};
					
					app.showDialog(31, "Not all pieces are completed", "All pieces either must be completed, or have an event for the piece.\n\nDo you want to add events to the uncompleted pieces, " + 
							"or automatically complete the uncompleted delivery pieces?", new ButtonSpec.Yes(onConfirm2), new ButtonSpec.No(onPrompt2));
				}
				return;
			}
			case 2 : {
				processStopComplete(step + 1);
				return;
			}
			}
			
		//handle late reason
		case 3:
			boolean bCheckLateReason = false;
			if (ParameterSet.getCurrent().hasLateReasonEvents()) {
				enu = getJobStopsToSetCompleted();
				// The search stops at the first late stop.
				while (!bCheckLateReason && enu.hasMoreElements()) 
					bCheckLateReason = ((JobStopItem)enu.nextElement()).isLate(0);
				enu.release();
			}
			if (bCheckLateReason) 
				app.transitionState(20, new Integer(0));
			else
				processStopComplete(step + 1);
			return;
			
		//handle COD verification
		case 4:
			int codPrompt = ParameterSet.getInt(116);
			int multiStopCODMsgMode = ParameterSet.getInt(135);
			boolean bCODVerify = false; 
			float fTotalCOD = 0;
			enu=getJobStopsToSetCompleted();
			while (enu.hasMoreElements()) {
				JobStopItem xItem = (JobStopItem)enu.nextElement();
				// Only delivery ("D") and "B" stops count. Unless codPrompt is 2, a stop also
				// needs a positive COD amount.
				if ((!xItem.StopType.equals("D") && !xItem.StopType.equals("B")) || (codPrompt != 2 && !(xItem.CodAmount > 0)))
					continue;
				if (multiStopCODMsgMode == 999) {
					//only the last stop of the last job in the order counts
					JobInfo xJob = getJob(xItem.JobID);
					if (xJob == null)
						continue;
					// If JobSequence is not a number, MIN_VALUE never equals the job count, so the
					// stop is skipped.
					int iTemp = Integer.MIN_VALUE;
					try	{iTemp = Integer.parseInt(xJob.JobSequence);} catch(NumberFormatException nfe) 
					{nfe.printStackTrace();}
					if (iTemp != xJob.numJobsInOrder) continue;
					JobStopInfo lastJobStop = xJob.getLastJobStop(this);
					if (lastJobStop == null) continue;
					if (!xItem.JobStopID.equals(lastJobStop.JobStopID)) continue;
				}
				else if (multiStopCODMsgMode == 2) {
					if (!"2".equals(xItem.JobStopSequence)) continue;
				}
				else
					continue;
				
				fTotalCOD += xItem.CodAmount;
				// With codPrompt 2, verification runs even at a zero total. Example: stops with
				// 10.00 and 5.50 give a total of 15.50, which is formatted and handed to state 21.
				bCODVerify = ((codPrompt == 2) || (fTotalCOD > 0));
			} 
			enu.release();
			if (bCODVerify) {
				String codAmt = EcUtil.formatCurrency(fTotalCOD);
				app.getCurrentState().setStateOutput(codAmt);
				app.transitionState(21);
			}
			else
				processStopComplete(step + 1);
			return;
			
		//handle supplemental forms
		case 5:
			int formID = 1;
			Object tempForm = SupplementalFormHandler.getConfig(formID);
			if (tempForm == null)
				processStopComplete(step + 1);
			else
				app.transitionState(37, tempForm);
			return;
			
		//set the stop(s) as completed
		case 6:
			setStopComplete();
			return;
		}
		
		//any other step ends the stop completion
		app.transitionState(4, EcUtil.TRUE);
	}
	
	private void setStopComplete() {
		//this is called when we are clearing a single stop or a group of stops
		
		int requirements = 0;
		// requirements is a bit mask. Bit 1 is POD signature, bit 2 is pickup setting 0 or 3, bit
		// 4 is a non-pickup stop under setting 2, and bit 8 is PCOD. For example, POD required
		// plus PCOD gives 1 | 8 = 9, which is passed to state 19.
		int pickupsAllowed = ParameterSet.getInt(17);
		if (pickupsAllowed == 0 || pickupsAllowed == 3) 
			requirements |= 2;
		// With no stop index, only bit 2 can be set.
		if (iStopIndex >= 0) {
			JobStopEnumerator enu = getJobStopsToSetCompleted();
			while (enu.hasMoreElements()) {
				JobStopItem xItem = (JobStopItem)enu.nextElement();
				
				if (xItem.StopType.equals("P") == false && pickupsAllowed == 2) 
					requirements |= 4;
				//check the individual stops for PODRequired = yes to see if need signature
				if (xItem.PodRequired.equalsIgnoreCase("true"))
					requirements |= 1;
				//check if the stop needs PCOD
				if (ParameterSet.getInt(41) == 2 && 
						(xItem.Pieces.trim().length() == 0 || xItem.Pieces.trim().equals("0") || xItem.StopType.equals("P")))
					requirements |= 8;
			}
			enu.release();
		}
		if (requirements == 0) {			
			//get the last known position
			//this is null if there is no GPS or no known location
			GPSFix fix = null;
			if (setGPS())
				fix = gps.getLastKnownLocation();
			
			//reject the transaction if we are using fake locations but do not expect it
			if ((fix != null) && (fix.bIsFakeLocation) && (!gps.allowFakeLocations())) {
				app.showOkDialog(49, "Fake GPS detected", gps.getFakeLocationMessage());
				return;
			} else {
				JobStopEnumerator enu = getJobStopsToSetCompleted();
				while (enu.hasMoreElements())
					setJobStopComplete((JobStopItem)enu.nextElement(), fix);
				enu.release();
				
				int iStopSendMode = ParameterSet.getInt(5);	//should stop data be sent to the server?
				if (iStopSendMode == 0)
					bSendData = true;
				else if (EcUtil.isBitSetAtPosition(2, iStopSendMode))
					bSendData = true;
				// Pending forms and documents are committed before leaving for state 4.
				commitPendingSupplementalForms();
				commitPendingDocsToSend();
				app.transitionState(4, EcUtil.TRUE);
			}
		} else {
			Integer reqdPODs = new Integer(requirements);
			app.transitionState(19, reqdPODs);
		}
	}

	public void setJobStopComplete(JobStopItem item) {
		setJobStopComplete(item, null, false);
	}
	
	public void setJobStopComplete(JobStopItem item, GPSFix fix) {
		setJobStopComplete(item, fix, false);
	}

}
