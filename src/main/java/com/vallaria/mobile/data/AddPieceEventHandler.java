/*
 * Builds and acts on a checklist of the uncompleted pieces on the stops being completed. The
 * selection in cbEventTypes sets the mode. The handler either creates one event per checked piece
 * or marks checked delivery pieces scanned. loadEventTypes fills the choice box and must run after
 * cbEventTypes is assigned, because getMode, getListItems and processPieces all read that
 * selection. getPieceList produces EcListItems whose intData and bChecked say whether the piece
 * qualified, with checked items first. listItemSelected and processPieces then read and change
 * those same items.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IAssociatedObjectList;
import com.vallaria.mobile.ui.IChoiceBox;

import java.util.Vector;

public class AddPieceEventHandler extends DataHandler {
    /**
     * MODE_CREATE_EVENT and MODE_COMPLETE_PIECES come from getMode; MODE_AUTO_COMPLETE_PIECES_DL
     * is never returned by it and only reaches getPieceList when a caller passes it directly.
     */
    public final static int	 MODE_CREATE_EVENT = 0;
    public final static int	 MODE_COMPLETE_PIECES = 1;
    public final static int	 MODE_AUTO_COMPLETE_PIECES_DL = 2;

    /**
     * Appended as the last choice in loadEventTypes; getMode compares the selected string to it to
     * switch into completion mode.
     */
    public final static String	 SELECTION_SET_PIECES_COMPLETE = "--Set Pieces Complete--";

	/**
	 * When null, getMode reports create-event mode, loadEventTypes does nothing and processPieces
	 * returns false.
	 */
	public IChoiceBox cbEventTypes;

	public boolean bIncludeCompleteDeliveryPieces = false;

    public AddPieceEventHandler(IApplication app) {
        super(app);
    }

    public AddPieceEventHandler() {
        this(ApplicationData.app);
    }

    public int getMode() {
        if ((cbEventTypes != null) && SELECTION_SET_PIECES_COMPLETE.equals(cbEventTypes.getSelectedString())) {
            return MODE_COMPLETE_PIECES;
        }

        return MODE_CREATE_EVENT;
    }

    /**
     * In completion mode only the pieces that qualify are listed, because checkedOnly is true.
     */
    public Vector getListItems() {
        int mode = getMode();

        return getPieceList(mode, mode == MODE_COMPLETE_PIECES);
    }

    /**
     * @param checkedOnly  if false, return all uncompleted pieces separated into two groups,
     * checked and unchecked, checked group first (maintaining ordering);
     * if true, return only pre-checked pieces
     */
    public Vector getPieceList(int mode, boolean checkedOnly) {
        // Walks every stop from getJobStopsToSetCompleted and skips completed pieces. Create mode
        // checks a piece when it has no event yet. The completion modes check a delivery piece
        // when another stop in its job backs it. Unchecked items are dropped when checkedOnly is
        // true; otherwise they are appended after all checked ones.
        Vector vPieces = new Vector();

        // The auto delivery mode yields an empty list unless parameter 198 is positive.
        if ((mode != MODE_AUTO_COMPLETE_PIECES_DL) || (ParameterSet.getInt(198) > 0)) {
            EcListItem listItem;
            Vector vUncheckedList = new Vector();
            // The enumerator is released once the loop ends, before the unchecked items are
            // merged.
            ApplicationData.JobStopEnumerator stops = appData.getJobStopsToSetCompleted();

            while (stops.hasMoreElements()) {
                JobStopItem stop = (JobStopItem) stops.nextElement();
                // Auto mode only looks at "D" stops flagged with AutoCompleteDLPieces "1".
                if ((mode == MODE_AUTO_COMPLETE_PIECES_DL) &&
                        (("D".equals(stop.StopType) == false) || ("1".equals(stop.AutoCompleteDLPieces) == false))) {
                    continue;
                }

                JobInfo workingJob = null;
                // If the job isn't found, the completion modes leave out its pieces entirely, not
                // even as unchecked items.
                workingJob = (JobInfo) appData.getJob(stop.JobID);

                int iNumPieces = stop.vPieces.size();
                for (int i=0; i<iNumPieces; i++) {
                    PieceItem piece = (PieceItem) stop.vPieces.elementAt(i);

                    if (piece.isCompleted()) {
                        continue;
                    }

                    if (mode == MODE_CREATE_EVENT) {
                        // intData mirrors the check as 1 or 0; listItemSelected later reads that
                        // value in completion mode.
                        boolean bIncludePiece = (piece.eventCount == 0);

                        listItem = new EcListItem(piece.Reference, bIncludePiece ? 1 : 0, piece);

                        listItem.bChecked = bIncludePiece;
                        if (bIncludePiece) {
                            vPieces.addElement(listItem);
                        } else if (checkedOnly == false) {
                            vUncheckedList.addElement(listItem);
                        }
                    } else if ((mode == MODE_COMPLETE_PIECES) || (mode == MODE_AUTO_COMPLETE_PIECES_DL)) {
                        // Only delivery pieces are considered; pieces with other actions never
                        // appear in the completion modes.
                        if (piece.PieceAction.equals("D") && (null != workingJob)) {
                            JobStopInfo jobStop;
                            boolean bIncludePiece = false;

                            // Stops at the first job stop that justifies the piece; stops that
                            // can't be loaded are skipped.
                            for (int iStop=0; (bIncludePiece == false) && (iStop < workingJob.numJobStops); iStop++) {
                                jobStop = (JobStopInfo) workingJob.getJobStop(appData, iStop);
                                if (jobStop == null)
                                    continue;
                                if (jobStop.JobStopID.equals(stop.JobStopID)) {
                                    // that's me
                                }
                                else if (EcUtil.isInstanceOf(JobStopItem.type, jobStop)) {
                                    // pickup counts only if it was checked as complete
                                    if (piece.PieceID > 0) {
                                        // A pickup stop backs the piece only if it holds a piece
                                        // with the same positive PieceID whose action is "P" and
                                        // which is completed. For example, delivery piece 7 is
                                        // checked when a pickup stop holds a completed "P" piece
                                        // 7, and left unchecked when that piece is still open and
                                        // no other stop qualifies.
                                        for (int iPickupPiece=0; (bIncludePiece == false) && (iPickupPiece < ((JobStopItem) jobStop).vPieces.size()); iPickupPiece++) {
                                            PieceItem pickupPiece = (PieceItem) ((JobStopItem) jobStop).vPieces.elementAt(iPickupPiece);
                                            if (pickupPiece.PieceID <= 0) {
                                                continue;
                                            }
                                            if (pickupPiece.PieceID == piece.PieceID) {
                                                if (pickupPiece.PieceAction.equals("P") && pickupPiece.isCompleted()) {
                                                    bIncludePiece = true;
                                                }
                                            }
                                        }
                                    }
                                }
                                else if (jobStop.JobStopStatus.equals("C")) {
                                    // Any other job stop backs the piece once its status is "C".
                                    bIncludePiece = true;
                                }
                            }

                            listItem = new EcListItem(piece.Reference, bIncludePiece ? 1 : 0, piece);
                            listItem.bChecked = bIncludePiece;
                            if (bIncludePiece) {
                                vPieces.addElement(listItem);
                            } else if (checkedOnly == false) {
                                vUncheckedList.addElement(listItem);
                            }
                        }
                    }
                }
            }
            stops.release();

            // Appending afterwards keeps the checked group first while both groups keep their stop
            // and piece order.
            if (checkedOnly == false) {
                for (int iCount=0; iCount<vUncheckedList.size(); iCount++) {
                    vPieces.addElement(vUncheckedList.elementAt(iCount));
                }
                vUncheckedList.removeAllElements();
            }
        }

        return vPieces;
    }

    /**
     * Toggles the check, except in blocked cases. In create mode a piece that already has an event
     * is blocked. In completion mode a piece is blocked if it is completed or was not qualified
     * when the list was built (intData 0). A blocked toggle shows a dialog and leaves the item
     * unchanged. Items without a PieceItem are ignored.
     */
    public void listItemSelected(EcListItem listItem) {
        if ((listItem != null) && EcUtil.isInstanceOf(PieceItem.type, listItem.objData)) {
            PieceItem piece = (PieceItem) listItem.objData;
            int mode = getMode();
            String msg = null;

            if (mode == MODE_CREATE_EVENT) {
                if (piece.eventCount > 0) {
                    msg = "An event has already been added for piece \"" + piece.Reference + '\"';
                }
            } else if (mode == MODE_COMPLETE_PIECES) {
                if (piece.isCompleted() || (listItem.intData == 0)) {
                    msg = "Piece \"" + piece.Reference + "\" has already been completed";
                }
            }

            if (msg != null) {
                app.showOkDialog(23, null, msg);
                return;
            }

            listItem.bChecked = ! listItem.bChecked;
        }
    }

    public void loadEventTypes(boolean bIncludeSetPiecesComplete) {
        if (cbEventTypes != null) {
            // The placeholder is always index 0, so processPieces can reject it by its text.
            cbEventTypes.deleteAll();

            cbEventTypes.append("--Please Select--", null);

            ParameterSet settings = ParameterSet.getCurrent();
            Vector vEventTypes = settings.getEventTypes();

            // When the settings have uncompleted-piece event types, only those are offered;
            // otherwise only types marked driverCreateable "1".
            boolean bShowUncompletedPiecesEvents = settings.hasUncompletedPiecesEvents();

            for (int eventType=0; eventType < vEventTypes.size(); eventType++) {
                EventTypeItem type = (EventTypeItem) vEventTypes.elementAt(eventType);

                if (bShowUncompletedPiecesEvents) {
                    if (type.uncompletedPieces.equals("1")) {
                        cbEventTypes.append(type.eventType, type);
                    }
                } else if (type.driverCreateable.equals("1")) {
                    cbEventTypes.append(type.eventType, type);
                }
            }

            // The completion choice is offered only if at least one piece would qualify for it.
            if (bIncludeSetPiecesComplete && (getPieceList(MODE_COMPLETE_PIECES, true).size() > 0)) {
                cbEventTypes.append(SELECTION_SET_PIECES_COMPLETE);
            }

            // The placeholder makes the size at least 1, so index 0 is always selected here.
            if (cbEventTypes.size() > 0) {
                cbEventTypes.setSelectedIndex(0);
            }

            // Enabled only when there is a real choice besides the placeholder.
            cbEventTypes.setEnabled(cbEventTypes.size() > 1);
        }
    }

    /**
     * Returns true when work was done and the caller should stay on the list. It returns false on
     * the placeholder, on a selected object that is not an EventTypeItem, when nothing was
     * checked, and after the stop has been completed.
     */
    public boolean processPieces(IAssociatedObjectList olPieces) {
        boolean bResult = false;

        if (cbEventTypes != null) {
            if ("--Please Select--".equals(cbEventTypes.getSelectedString())) {
                app.showOkDialog(42, null, "Please select an event");
                return false;
            }

            int mode = getMode();

            if (mode == MODE_CREATE_EVENT) {
                Object obj = cbEventTypes.getSelectedObject();
                if (EcUtil.isInstanceOf(EventTypeItem.type, obj)) {
                    EventTypeItem eventType = (EventTypeItem) obj;

                    StopItem stop = appData.getSelectedStop();
                    // With no selected stop the events carry an empty location.
                    String Location = (stop != null) ? stop.getAddress() : "";

                    boolean bCanCompleteStop = true;

                    for (int iCount=0; iCount < olPieces.size(); iCount++) {
                        Object obj2 = olPieces.getObject(iCount);
                        if (EcUtil.isInstanceOf(EcListItem.type, obj2)) {
                            EcListItem listItem = (EcListItem) obj2;
                            if (EcUtil.isInstanceOf(PieceItem.type, listItem.objData)) {
                                PieceItem piece = (PieceItem) listItem.objData;

                                if (listItem.bChecked && (piece.eventCount == 0)) {
                                    CreateEventItem event = new CreateEventItem(piece.JobStopID, piece.Reference, 
                                                                        "", "", eventType, Location, 
                                                                        "Uncompleted piece", "", "", 
                                                                        (appData.iStopIndex >= 0), "Man", 0);
                                    appData.addEvent(event);

                                    // Raising eventCount keeps a later pass from adding a second
                                    // event for the same piece, and keeps the piece from blocking
                                    // stop completion.
                                    piece.eventCount++;

                                    bResult = true;
                                }
                                else if (piece.eventCount == 0) {
                                    // One unchecked piece without an event is enough to keep the
                                    // stop open.
                                    bCanCompleteStop = false;
                                }
                            }
                        }
                    }

                    // Every piece now has an event, which also holds when olPieces is empty, so
                    // events are saved and the stop is completed. The result is forced to false
                    // even though events were added.
                    if (bCanCompleteStop) {
                        appData.saveEvents();
                        appData.processStopComplete(2);

                        bResult = false;
                    } else if (bResult) {
                        // Some events were added but pieces remain open, so events are saved and
                        // true is returned.
                        appData.saveEvents();
                    } else {
                        app.showOkDialog(42, null, "Please select one or more pieces");
                    }
                }
            } else if (mode == MODE_COMPLETE_PIECES) {
                // Completion mode only marks pieces scanned; nothing is saved here.
                bResult = false;

                for (int iCount=0; iCount < olPieces.size(); iCount++) {
                    Object obj2 = olPieces.getObject(iCount);
                    if (EcUtil.isInstanceOf(EcListItem.type, obj2)) {
                        EcListItem listItem = (EcListItem) obj2;
                        if (EcUtil.isInstanceOf(PieceItem.type, listItem.objData)) {
                            PieceItem piece = (PieceItem) listItem.objData;

                            if (listItem.bChecked) {
                                piece.setScanned(true, false);    // don't create an event here

                                bResult = true;
                            }
                        }
                    }
                }

                if (bResult == false) {
                    app.showOkDialog(42, null, "Please select one or more pieces");
                }
            }
        }

        return bResult;
    }

	public void onBackPressed() {
		app.transitionState(5);
	}
}
