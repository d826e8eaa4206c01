/*
 * Holds one piece's fields and turns them into and out of a "+"-separated persistence string. The
 * constructor sets empty defaults and then parses, so a shorter string leaves the later fields at
 * their defaults. Completion is kept in PieceActionStatus as "+" for a pickup and "-" for a
 * delivery, and is written out as "C". setScanned looks up a timezone, stamps the scan time and,
 * when un-scanning, restores some fields from originalValues. Transfer IDs form a ";"-separated
 * list that is also registered in appData.hPendingTransfers.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IPersistable;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents a Piece
 */ 
public class PieceItem implements IPersistable {

    public static final String	LINKED_JOBSTOP_DELIMITER = ":";
    
    public long PieceID;
    public String Reference;
    public String Description;
    public String PieceTypeID;
    public String PackageTypeID;
    public String PieceAction;
    /**
     * Holds "+" for a picked-up pickup, "-" for a delivered delivery, and "" when not done;
     * isCompleted also accepts "C".
     */
    public String PieceActionStatus;
    public String JobStopID;
    /**
     * A colon-separated list of job stop IDs, matched as whole tokens by
     * PieceDetailHandler.setStopInfo.
     */
    public String linkedJobStopIDs;
    
    /**
     * "T" while transfers are pending, which blocks setScanned; "C" after a scan.
     */
    public String PieceSendStatus; 
    public String PieceScanDateTime; 
    public String PieceFormatID; 
    public String ContainerReference; 
    public String ContainerLevel2, ContainerLevel3; 
    public String PieceAlias;
    //for returning the piece alias to original
    public String originalPieceAlias;
    
    public String PieceActionStatusSource; //where action status was set from, Man or Scan
    public String Pieces;
    public String Weight;
    public boolean bMobileAdded;
    
    /**
     * A ";"-separated list of transfer IDs.
     */
    public String transferIDs;
        
    public String DeclaredAmount;

    /**
     * The persistence string as first loaded, which setScanned(false) uses to restore fields.
     */
    public String originalValues;
    
    public int eventCount;
    
    public static final Class type = PieceItem.class;
    
    /**
     * appData is used only by registerTransferIDs. setScanned passes null with an empty string,
     * which leaves transferIDs empty, so appData is never touched in that case.
     */
    public PieceItem(ApplicationData appData, String sPersistenceString) {
	    PieceID = -1;
	    Reference = "";
	    Description = "";
	    PieceTypeID = "";
	    PackageTypeID = "";
	    PieceAction = "";
	    PieceActionStatus = "";
        JobStopID = "";
	    linkedJobStopIDs = "";
	    
	    PieceSendStatus = "";
	    PieceScanDateTime = "";
	    PieceFormatID = "";
	    ContainerReference = "";
	    ContainerLevel2 = "";
	    ContainerLevel3 = "";
	    PieceAlias = "";
	    originalPieceAlias = "";
	    PieceActionStatusSource = "";
	    Pieces = "";
	    Weight = "";
	    bMobileAdded = false;
	    
	    transferIDs = "";
	    
	    DeclaredAmount = "";
	    
	    originalValues = "";
	    eventCount = 0;
	    
	    setValues(sPersistenceString);
	    registerTransferIDs(appData);
	}
	
	protected void setValues(String sData) {
		String[] valArray = EcUtil.sSplit(sData, "+");
		int len = EcUtil.arrayLength(valArray);
		
		// Fields 0 to 6 are read only when there are at least seven parts; each later field is
		// read only when its position exists.
		if(len>6){
			Reference = EcUtil.MobileDecode(valArray[0]);
			Description = EcUtil.MobileDecode(valArray[1]);
			PieceTypeID = valArray[2];
			PackageTypeID = valArray[3];
			PieceAction = valArray[4];
			//decode complete status
			PieceActionStatus = "";
			// Example: parts "...+P+C+..." give PieceActionStatus "+", while "C" with any action
			// other than P or D leaves it "".
			if(valArray[5].equals("C")){
				if(PieceAction.equals("D"))
					PieceActionStatus = "-";
				else if(PieceAction.equals("P"))
					PieceActionStatus = "+";
			}
			linkedJobStopIDs = valArray[6];
		}
		if(len>7)
			PieceSendStatus = valArray[7];
        if(len>8)
            PieceScanDateTime = valArray[8];
		if(len>9)
			PieceFormatID = valArray[9];
		if(len>10)
			ContainerReference = EcUtil.MobileDecode(valArray[10]);
		if(len>11){
		    // The alias is also kept in originalPieceAlias so it can be returned to later.
		    originalPieceAlias = PieceAlias = EcUtil.MobileDecode(valArray[11]);
		}
		if(len>12)
            PieceActionStatusSource = valArray[12];
		if(len>13)
			Pieces = valArray[13];
		if(len>14)
			Weight = valArray[14].trim();
		if(len>15 && valArray[15].length()>0) {
			try {
				// Only "1" sets the flag. An unparsable value prints a stack trace and leaves it
				// false.
				bMobileAdded = (Integer.parseInt(valArray[15]) == 1);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		if(len>16)
			transferIDs = valArray[16].trim();
		if(len>17)
			DeclaredAmount = valArray[17].trim();
		// This defaults to the string being parsed, so slot 18, once present, keeps the
		// first-loaded values across later saves and reloads.
		originalValues = sData;
		if(len>18 && valArray[18].trim().length()>0)
			originalValues = EcUtil.MobileDecode(valArray[18]);
		if(len>19 && valArray[19].length()>0) {
			try {
				eventCount = Integer.parseInt(valArray[19]);
			}
			catch(Exception e) {
				eventCount = 0;
			}
		}
		if(len>20 && valArray[20].length()>0) {
			try {
				PieceID = Long.parseLong(valArray[20]);
			}
			catch(Exception e) {
				PieceID = -1;
			}
		}
		if(len>21)
			ContainerLevel2= EcUtil.MobileDecode(valArray[21].trim());
		if(len>22)
			ContainerLevel3= EcUtil.MobileDecode(valArray[22].trim());
	} 
	
	/**
	 * A linear search of the global job stops; returns null when JobStopID is empty or has no
	 * match.
	 */
	public JobStopItem getJobStop() {
		if (!EcUtil.isNullEmpty(JobStopID)) {
			 ApplicationData appData = ApplicationData.app.getData();
			for (int iJob = 0; iJob < appData.vJobStops.size(); iJob++) {
				JobStopItem jobStop = (JobStopItem)appData.vJobStops.elementAt(iJob);
				if (jobStop.JobStopID.equals(JobStopID)) {
					return jobStop;
				}
			}
		}
		return null;
	}

	public PieceItem clone(ApplicationData appData) {
		// Copies by round-tripping through the persistence string, which registers the transfer
		// IDs in appData again.
		return new PieceItem(appData, getPersistenceString());
	}
	
	public void registerTransferIDs(ApplicationData appData) {
		if (!EcUtil.isNullEmpty(transferIDs)) {
			String[] asIDs = EcUtil.sSplit(transferIDs, ";");
			for (int i = 0, size = EcUtil.arrayLength(asIDs); i < size; i++) {
				Hashtable hPendingTransfers = appData.hPendingTransfers;
				hPendingTransfers.put(asIDs[i], asIDs[i]);
			}
		}
	}
	
	/**
	 * Negative IDs are ignored. A duplicate ID is not appended again, but the status is still set
	 * to "T" and the ID is registered again.
	 */
	public void addTransferID(ApplicationData appData, long lTransferID) {
		if (lTransferID >= 0) {
			String sTransferID = Long.toString(lTransferID);
			if (!hasTransferID(lTransferID)) {
				if (transferIDs.length() > 0)
					transferIDs += ";";
				transferIDs += sTransferID;
			}
			PieceSendStatus = "T";
			appData.hPendingTransfers.put(sTransferID, sTransferID);
		}
	}
	
	/**
	 * Drops every equal entry, so "5;7;5" minus "5" gives "7". The "T" status is cleared once the
	 * list is empty, and hPendingTransfers is not changed.
	 */
	public void removeTransferID(String sTransferID) {
		if (transferIDs.length() > 0) {
			String[] asIDs = EcUtil.sSplit(transferIDs, ";");
			String sNewIDs = "";
			for (int i = 0, size = EcUtil.arrayLength(asIDs); i < size; i++) {
				if (!asIDs[i].equals(sTransferID)) {
					if (sNewIDs.length() > 0)
						sNewIDs += ";";
					sNewIDs += asIDs[i];
				}
			}
			transferIDs = sNewIDs;
		}
		if (transferIDs.length() == 0 && PieceSendStatus.equals("T"))
			PieceSendStatus = "";
	}
	
	public boolean hasTransferID(long lTransferID) {
		if (transferIDs.length() > 0) {
			String sTransferID = Long.toString(lTransferID);
			String[] asIDs = EcUtil.sSplit(transferIDs, ";");
			for (int i = 0, size = EcUtil.arrayLength(asIDs); i < size; i++) {
				if (asIDs[i].equals(sTransferID))
					return true;
			}
		}
		return false;
	}

	/**
	 * Compares content fields only; action, status, job stop and IDs are ignored.
	 */
	public boolean isSamePieceAs(PieceItem piece) {
		if (!Reference.equals(piece.Reference))
			return false;
		if (!Description.equals(piece.Description))
			return false;
		if (!PieceTypeID.equals(piece.PieceTypeID))
			return false;
		if (!PackageTypeID.equals(piece.PackageTypeID))
			return false;
		if (!PieceFormatID.equals(piece.PieceFormatID))
			return false;
		if (!ContainerReference.equals(piece.ContainerReference))
			return false;
        if (!ContainerLevel2.equals(piece.ContainerLevel2))
            return false;
        if (!ContainerLevel3.equals(piece.ContainerLevel3))
            return false;
		if (!PieceAlias.equals(piece.PieceAlias))
			return false;
		if (!Pieces.equals(piece.Pieces))
			return false;
		if (!Weight.equals(piece.Weight))
			return false;
		if (!DeclaredAmount.equals(piece.DeclaredAmount))
			return false;
		return true;
	}
	   
    public boolean correspondsTo(PieceItem piece) {
        boolean bCompatible;
        // Any action other than "P" needs the other piece to be "P", so both a delivery and an
        // action-less piece can correspond to a pickup.
        if (PieceAction.equals("P"))
            bCompatible = piece.PieceAction.equals("D");
        else
            bCompatible = piece.PieceAction.equals("P");
        if (bCompatible)
            bCompatible = isSamePieceAs(piece);
        return bCompatible;
    } 
	
	public boolean isCompleted() {
		if (PieceAction.equals("P"))
			return (PieceActionStatus.equals("+") || PieceActionStatus.equals("C"));
		else if (PieceAction.equals("D"))
			return (PieceActionStatus.equals("-") || PieceActionStatus.equals("C"));
		else
			return false;
	}
	
    public void setScanned(boolean bScanned, boolean bFromScanSource) {
        setScanned(bScanned, bFromScanSource? "Scan" : "Man");
    }
    
    /**
     * The timezone comes from the piece's own job stop, then from the selected stop; if neither
     * exists, it is null with DST on.
     */
    public void setScanned(boolean bScanned, String sScanSource) {
        JobStopItem jobStop = getJobStop();
        String sTimezone = null;
        boolean bUsesDST = true;
        if (jobStop != null) {
            sTimezone = jobStop.Timezone;
            bUsesDST = jobStop.bUsesDST;
        }
        else {
            StopItem stop = ApplicationData.app.getData().getSelectedStop();
            if (stop != null) {
                sTimezone = stop.getTimezone();
                bUsesDST = stop.bUsesDST;
            }
        }
        setScanned(bScanned, sScanSource, sTimezone, bUsesDST);
    }

	protected void setScanned(boolean bScanned, String sScanSource, String sTimezone, boolean bUsesDST) {
		// While transfers are pending, the piece's scan state cannot change in either direction.
		if (!PieceSendStatus.equals("T")) {
			if (bScanned) {
				// Scanning only affects pickup and delivery pieces; for any other action the call
				// has no effect.
				if (PieceAction.equals("P") || PieceAction.equals("D")) {
					PieceActionStatus = PieceAction.equals("P")? "+" : "-";
		            PieceScanDateTime = EcUtil.getDateTimeStr(new Date(EcUtil.currentTimeMillis()), sTimezone, bUsesDST, true, true);
					PieceActionStatusSource = EcUtil.convertNullTrim(sScanSource);
		            PieceSendStatus = "C";
				}
			}
			else {
				PieceActionStatus = "";
				PieceScanDateTime = "";
				PieceActionStatusSource = "";
				if (!EcUtil.isNullEmpty(originalValues)) {
				    // A temporary piece parses the saved original. The send status returns to "C"
				    // if that original was already completed, and to "" otherwise.
				    PieceItem originalPiece = new PieceItem(null, "");
				    originalPiece.setValues(originalValues);
				    Pieces = originalPiece.Pieces;
				    ContainerReference = originalPiece.ContainerReference;
                    ContainerLevel2 = originalPiece.ContainerLevel2;
                    ContainerLevel3 = originalPiece.ContainerLevel3;
				    PieceSendStatus = EcUtil.isNullEmpty(originalPiece.PieceActionStatus)? "" : "C";
				}
			}
		}
	}
	
	public boolean requireReturn() {
		// The first piece type with a matching ID decides the result; only a RequireReturn of "1"
		// makes it true.
		Vector pieceTypes = ParameterSet.getCurrent().getPieceTypes();
		boolean required = false;
		if(pieceTypes != null) {
			for(int i=0; i<pieceTypes.size(); i++) {
				PieceTypeItem piec = (PieceTypeItem)pieceTypes.elementAt(i);
				if(PieceTypeID.equals(piec.PieceTypeID)){
					if(piec.RequireReturn.equals("1"))
						required = true;
					break;
				}
			}
		}
		return required;
	}
	
	@Override
	public String getPersistenceString() {
        // The field order must match the positions read by setValues. Status is written as "C"
        // only when it agrees with the action, which setValues turns back into "+" or "-".
        StringBuffer buf = new StringBuffer("");
        buf.append(EcUtil.MobileEncode(Reference, true)+"+");
        buf.append(EcUtil.MobileEncode(Description)+"+");
        buf.append(PieceTypeID+"+");
        buf.append(PackageTypeID+"+");
        buf.append(PieceAction+"+");
        //encode complete status
        String actionStatus = "";
        if(PieceAction.equals("P") && PieceActionStatus.equals("+"))
        	actionStatus = "C";
    	else if(PieceAction.equals("D") && PieceActionStatus.equals("-"))
    		actionStatus = "C";
        buf.append(actionStatus + "+");
        buf.append(linkedJobStopIDs+"+");
        buf.append(PieceSendStatus+"+");
        buf.append(PieceScanDateTime+"+");
        buf.append(PieceFormatID+"+");
		buf.append(EcUtil.MobileEncode(ContainerReference)+"+");
		buf.append(EcUtil.MobileEncode(PieceAlias)+"+");
		buf.append(PieceActionStatusSource+"+");
        buf.append(Pieces+"+");
        buf.append(Weight+"+");
        // A false flag is written as "", which setValues skips as empty and so leaves false.
        buf.append((bMobileAdded? "1" : "")+"+");
        buf.append(transferIDs+"+");
        buf.append(DeclaredAmount+"+");
        buf.append(EcUtil.MobileEncode(originalValues, true)+"+");
        buf.append(eventCount+"+");
        buf.append(PieceID+"+");
        buf.append(EcUtil.MobileEncode(ContainerLevel2)+"+");
        buf.append(EcUtil.MobileEncode(ContainerLevel3)+"+");
        return buf.toString();
    }
}
