/*
 * Shows one PieceItem's details in a set of labels and lets the user toggle whether the piece is
 * done. loadStateInput or setPiece picks the piece and fills the labels. setStopInfo then scans
 * appData.vJobStops to fill the pickup and delivery stop labels and their visibility flags.
 * togglePieceActionStatus flips completion through PieceItem.setScanned, but only once
 * appData.checkArriveLocation agrees, and then refreshes the affected labels. The labels must be
 * assigned before a piece is set, because fieldPieceActionStatus is dereferenced directly.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IState;
import com.vallaria.mobile.Types;
import com.vallaria.mobile.ui.ILabel;

public class PieceDetailHandler extends DataHandler {
	
	/**
	 * Stays null until a piece is set; while it is null, both status-label methods return "" and
	 * togglePieceActionStatus does nothing.
	 */
	public PieceItem pieceitem = null;
	/**
	 * When true, the status reads "Picked Up" or "Delivered" instead of "Done", and the toggle
	 * text gains a "Set to " prefix.
	 */
	private boolean bVerbose = false;
	private boolean bWithColons = false;
	
	public ILabel fieldStopNamePU, fieldStopNameDL;
	public ILabel fieldStopAddrPU, fieldStopAddrDL;
	
	public ILabel fieldJob;
	public ILabel fieldReference, fieldContainerReference;
	public ILabel fieldContainerLevel2, fieldContainerLevel3;
	public ILabel fieldDescription, fieldPiecePieces, fieldPieceType;
	public ILabel fieldPieceSendStatus, fieldPieceScanDateTime, fieldPieceFormatID;
	public ILabel fieldPieceAlias;
	public ILabel fieldDeclaredAmount;
	
	public ILabel fieldPieceAction;
    public ILabel fieldPieceActionStatus;

	/**
	 * Set by setStopInfo to show which of the two stop-label pairs were filled for the current
	 * piece.
	 */
	public boolean bPickupStopVisible = false;
	public boolean bDeliveryStopVisible = false;
	
	public PieceDetailHandler() {
		// Uses the global application with verbose and colon modes both off.
		this(ApplicationData.app, false, false);
	}
	
	public PieceDetailHandler(IApplication app, boolean bVerbose, boolean bWithColons) {
		super(app);
		this.bVerbose = bVerbose;
		this.bWithColons = bWithColons;
	}
	
	public void loadStateInput(Object input) {
		// An empty array, or one whose first element is not a PieceItem, leaves the current piece
		// unchanged instead of throwing.
		if (EcUtil.isInstanceOf(PieceItem.type, input))
			setPiece((PieceItem)input);
		else if (EcUtil.isInstanceOf(Types.ObjectArray_t, input)) {
			Object[] array = (Object[])input;
			if (EcUtil.arrayLength(array) > 0 && EcUtil.isInstanceOf(PieceItem.type, array[0]))
				setPiece((PieceItem)array[0]);
		}
		else
		    throw new IllegalArgumentException("stateInput is not a PieceItem or Object[]");	
	}
	
	public String getTitle() {
		// The title comes from the currently selected stop index, not from the piece, so it does
		// not change when setPiece is called.
		StopItem stop = (StopItem)appData.vStops.elementAt(appData.iStopIndex);
		return stop.getAddress();
	}
	
	public void setPiece(PieceItem pieceitem) {
		this.pieceitem = pieceitem;
		if(pieceitem!=null) {
			setField(fieldReference, this.pieceitem.Reference);
			setField(fieldContainerReference, this.pieceitem.ContainerReference);
			// When parameter 196 is not positive, these two labels are not written and keep
			// whatever text they held before.
			if(ParameterSet.getInt(196) > 0) {
				setField(fieldContainerLevel2, this.pieceitem.ContainerLevel2);
				setField(fieldContainerLevel3, this.pieceitem.ContainerLevel3);
			}
            setField(fieldDescription, this.pieceitem.Description);
            setPieceCode(this.pieceitem);
            setField(fieldPieceScanDateTime, this.pieceitem.PieceScanDateTime);
            setField(fieldPieceSendStatus, this.pieceitem.PieceSendStatus);
            setField(fieldPieceFormatID, this.pieceitem.PieceFormatID);
            setField(fieldPieceAlias, this.pieceitem.PieceAlias);
            // The "$" is added only to a non-empty amount: "12.50" shows as "$12.50", and "" stays
            // "".
            setField(fieldDeclaredAmount, EcUtil.isNullEmpty(this.pieceitem.DeclaredAmount)? "" : "$" + this.pieceitem.DeclaredAmount);
            setField(fieldPiecePieces, this.pieceitem.Pieces);
			
            // Maps the P and D codes to words; any other code is shown as it is.
            if(this.pieceitem.PieceAction.equals("P"))
            	setField(fieldPieceAction, "Pickup");
            else if(this.pieceitem.PieceAction.equals("D"))
            	setField(fieldPieceAction, "Delivery");
            else 
            	setField(fieldPieceAction, this.pieceitem.PieceAction);

            String actionStatus = getPieceActionStatusLabel();
            setField(fieldPieceActionStatus, actionStatus);
            // The colour follows the label text, so any status beginning with "Not " gets -43691
            // and every other status gets Integer.MIN_VALUE.
            fieldPieceActionStatus.setTextColor(actionStatus.startsWith("Not ")? 
                -43691 : Integer.MIN_VALUE);
            
            setStopInfo(this.pieceitem);
		}
	}
	
	private void setPieceCode(PieceItem piece) {
		if (piece != null) {
			// When no piece type matches the ID, fieldPieceType keeps its previous text.
			PieceTypeItem pieceType = ParameterSet.getPieceType(piece.PieceTypeID);	
			if (pieceType != null) {
				setField(fieldPieceType, pieceType.PieceCode);
			}	
		}
	}

	//P-stop and D-stop info
	private void setStopInfo(PieceItem piece){
		StopItem stop = null;

		JobStopItem jobStop = null;
		// The flags are reset before each scan, but the labels are not cleared, so a side that
		// stays invisible may still hold text from an earlier piece.
		bPickupStopVisible = false;
		bDeliveryStopVisible = false;
		
		for (int i = 0; i < appData.vJobStops.size(); i++) {
			// Once both sides are filled, the remaining iterations do nothing.
			if(bPickupStopVisible == false || bDeliveryStopVisible == false){
				jobStop = (JobStopItem)appData.vJobStops.elementAt(i);

				// On a direct match, the side is chosen by the piece's own action and is written
				// even if a linked stop already filled it.
				if (jobStop.JobStopID.equals(piece.JobStopID)) {
					setField(fieldJob, jobStop.JobNumber);
					stop = (StopItem)appData.vStops.elementAt(jobStop.vStopIndex);
					if (piece.PieceAction.equals("P")) {
						setField(fieldStopNamePU, stop.getName());
						setField(fieldStopAddrPU, stop.getAddrString());
						bPickupStopVisible = true;
					}
					else if (piece.PieceAction.equals("D")) {
						setField(fieldStopNameDL, stop.getName());
						setField(fieldStopAddrDL, stop.getAddrString());
						bDeliveryStopVisible = true;
					}
				}
				else if(piece.linkedJobStopIDs != null && (":" + piece.linkedJobStopIDs + ":").indexOf(":" + jobStop.JobStopID + ":") >= 0){
					stop = (StopItem)appData.vStops.elementAt(jobStop.vStopIndex);
					if(jobStop.StopType.equals("P") && bPickupStopVisible == false) {
						setField(fieldStopNamePU, stop.getName());
						setField(fieldStopAddrPU, stop.getAddrString());
						bPickupStopVisible = true;
					}
					else if(jobStop.StopType.equals("D") && bDeliveryStopVisible == false){
						setField(fieldStopNameDL, stop.getName());
						setField(fieldStopAddrDL, stop.getAddrString());
						bDeliveryStopVisible = true;
					}
				}
			}
		}	
	}

	private String getPieceActionStatusLabel() {
	    return getPieceActionStatusLabel(false);
	}
	
	/**
	 * With reversed set, "Not " goes on the opposite completion state, which gives the status the
	 * piece would have after a toggle. For a verbose, completed pickup, the normal label is
	 * "Picked Up" and the reversed one is "Not Picked Up".
	 */
	private String getPieceActionStatusLabel(boolean reversed) {
		if(pieceitem != null) {
		    String status = "Done";
		    if (bVerbose) {
		        if (pieceitem.PieceAction.equals("P"))
		        	status = "Picked Up";
		        else if (pieceitem.PieceAction.equals("D"))
		        	status = "Delivered";
		    }
		    if (reversed) {
		        if (pieceitem.isCompleted())
	                status = "Not " + status;
		    }
		    else if (!pieceitem.isCompleted())
                status = "Not " + status;
		    return status;
		}
		else {
			return "";
		}
	}
	
	 public void togglePieceActionStatus(){
		 if(pieceitem!=null) {
		     //check arrival at the selected stop
	         StopItem stop = appData.getSelectedStop();
	         // The arrival check receives the toggle text, and the piece changes only when the
	         // check returns true.
	         if (appData.checkArriveLocation(stop, getToggleButtonText())) {
	             // Passing false records the source as "Man"; PieceItem ignores the call while
	             // PieceSendStatus is "T".
	             pieceitem.setScanned(!pieceitem.isCompleted(), false);
	             appData.bStopDataChanged = true;
	             
	             setField(fieldPieceScanDateTime, this.pieceitem.PieceScanDateTime); 
	             setField(fieldPieceSendStatus, this.pieceitem.PieceSendStatus);
	             
	    		 String actionStatus = getPieceActionStatusLabel();
	             setField(fieldPieceActionStatus, actionStatus);
	             fieldPieceActionStatus.setTextColor(actionStatus.startsWith("Not ")? 
	                     -43691 : Integer.MIN_VALUE);
	             // These fields are refreshed because un-scanning can restore them from the
	             // piece's originalValues.
	             setField(fieldContainerReference, this.pieceitem.ContainerReference);
	             if(ParameterSet.getInt(196) > 0) {
	                 setField(fieldContainerLevel2, this.pieceitem.ContainerLevel2);
	                 setField(fieldContainerLevel3, this.pieceitem.ContainerLevel3);
	             }
	             setField(fieldPiecePieces, this.pieceitem.Pieces);
	             setPieceCode(this.pieceitem);
	         }
		 }
	 }

	public String getToggleButtonText() {
	    // Example: for a verbose, incomplete delivery, the reversed label is "Delivered", so this
	    // returns "Set to Delivered". For a non-verbose completed piece, it returns "Not Done".
	    String text = getPieceActionStatusLabel(true);
	    if (bVerbose && text.length() > 0)
	        text = "Set to " + text;
	    return text;
	}
	
	public void backButtonPressed(IState state, Object input, Object stateOutput) {
	    // State 16 is used unless element 1 of stateOutput is an Integer.
	    int iNextState = 16;
	    if (EcUtil.isInstanceOf(Types.ObjectArray_t, stateOutput)) {
	        Object[] apStateOutput = (Object[])stateOutput;
	        int len = EcUtil.arrayLength(apStateOutput);
	        if (len > 1 && EcUtil.isInstanceOf(Types.Integer_t, apStateOutput[1]))
	            iNextState = ((Integer)apStateOutput[1]).intValue();
	        
	        // Only for next states 14 and 15 is element 2 passed on as the state's output before
	        // the transition.
	        if ((iNextState == 14 || iNextState == 15) && 
	                state != null && 
	                len > 2 && EcUtil.isInstanceOf(Types.ObjectArray_t, apStateOutput[2]))
	            state.setStateOutput(apStateOutput[2]);
	    }
	    
	    app.transitionState(iNextState, input);
	}
}
