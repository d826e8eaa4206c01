/*
 * Builds a job stop from one "|"-delimited record, keeps its fields, and writes them back in the
 * same positional layout through getPersistenceString, so a saved line can be fed to the
 * constructor again. The constructor first sets defaults, then reads a required block of indexes
 * 0–30 and guarded optional indexes up to 82. Along the way it parses nested "!"-separated piece
 * records into PieceItem objects and registers the stop's transfer IDs in the shared
 * ApplicationData.hPendingTransfers table. Transfer IDs live in a ";"-separated string that
 * addTransferID, removeTransferID and hasTransferID edit and search; addTransferID sets SendStatus
 * to "T", and removeTransferID clears it once the list empties. The remaining methods derive
 * answers from the parsed fields: lateness for a trigger type, whether the job's pickup is
 * complete, which supplemental forms apply, distance to a GPS fix, and sort order by
 * ManifestSequence.
 */
package com.vallaria.mobile.data;

import android.util.Base64;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.GPSFix;
import com.vallaria.mobile.IGPS;
import com.vallaria.mobile.IPersistable;

import java.net.URI;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class JobStopItem extends JobStopInfo implements Comparable,IPersistable
{
    /**
     * Class token passed to EcUtil.isInstanceOf in compareTo to check the argument's type before
     * casting it.
     */
    public static final Class type = JobStopItem.class;
    public static int totalInstances;
    public static long totalBytes;
    
    public int vStopIndex;
    
    // ==========================
    // Fields IN THE JobStopItem
    public String CustomerCode;         // 68: Customer Code
    public String CustomerName;         // 30: Customer Name
    public String CustomerShipToCode;   // 29: Customer Ship-to Code
    /**
     * Holds either whatever PhotoDataHandler.parsePhotoURIString returns or a java.net.URI built
     * from raw base-64 data, so it is typed Object; null means no photo.
     */
    public Object PodPhoto;             //     Proof-of-delivery photo
    public String JobNumber;
    public String Auth;
    /**
     * Set to "T" by addTransferID and cleared by removeTransferID when the last transfer ID is
     * removed and the status is still "T".
     */
    public String SendStatus;
    public String Pieces;
    public String Weight;
    public String Note;
    public String DriverNotes;
    public String Description;
    public String PodRequired;
    public String PodName;
    public String PodDateTime;
    public String ArriveDateTime;
    public String ArriveDateTimeSource;
    public String DepartDateTime;
    public String DepartDateTimeSource;
    public String PodSign;
    /**
     * Either a bare minute count or "!"-separated entries of the form
     * "triggerType+minutes+useLateDate"; isLate reads both forms.
     */
    public String LateTriggers;
    public String LateEventType;
    public String LateEventNote;
    public String WaitTime;
    public String DriverPay1;
    public String OrderNumber;
    public String OrderAlias;
    public String Caller;
    public String CallerPhone;
    public String AmountCharged;
    public String OrderNotes;
    /**
     * Passed to Dictionary.get by getService, and written back as a plain integer by
     * getPersistenceString.
     */
    public int servicePointer;                              // Pointer into Dictionary -> uses Service group
    /**
     * Integer.MIN_VALUE marks "not supplied"; the constructor also falls back to it when index 51
     * is not an integer.
     */
    public int customerParamSetID;								// This customer's param set ID
    /**
     * Stored as decimal IDs joined by ";", e.g. "42;57", and never null after construction,
     * because the constructor starts it at "" and the transfer methods call length() on it
     * directly.
     */
    public String transferIDs;                              // List of transferIDs associated with this JobStop, if any
    public String OriginalPieces;
    public String OriginalWeight;
    public String OrderPieces;
    public String OrderWeight;
    /**
     * Stays 0.0 when index 49 is missing, empty or not a valid float.
     */
    public float CodAmount;
    public String CodStatus;
    public String OrderMiles;
    public String AutoCompleteDLPieces;
    public String OrderPriorityID;
    
    public String EarlyDate;
    public String EarlyTime;
    public String LateDate;
    public String LateTime;
    
    public String ProjectedDate;
    public String ProjectedTime;
    
    /**
     * null means no lookup has yet found a matching priority; once set, even to "",
     * getOrderPriorityDescription returns it without searching again.
     */
    public String cachedOrderPriorityDesc;
    
    /**
     * Integer.MIN_VALUE marks "not supplied", the same sentinel used for customerParamSetID.
     */
    public int pieceTypeGroupID;
    public String siteCode;
    public String packageTypeID;
    public String supplementalForms;				// List of supp forms for this JobStop
    public String numOrderStops;					// How many stops overall this order has
    
    /**
     * -1 when index 70 is absent or does not parse as an integer.
     */
    public int CustomerID;
    /**
     * Any value above zero makes proximityTo(GPSFix, false) return NaN instead of a distance.
     */
    public int exemptProximity;
    
    /**
     * NaN when unknown; the constructor also turns a 0/0 or -1/-1 pair into NaN for both
     * coordinates.
     */
    public double latitude;
    public double longitude;
    
    /**
     * PieceItems in the order they appear in record field 31, each stamped with this stop's
     * JobStopID by addPiece.
     */
    public Vector vPieces; 
    
    public String OtherRef;
    
    public int recordID;   // -1 == unassigned
    
    // ================
    // CONSTRUCTORS...

    public JobStopItem(ApplicationData data, String s)
    {
        // Splits the raw record on "|" and hands the array to the array constructor, which does
        // all the parsing.
        this(data, EcUtil.sSplit(s, "|"));
    }

    /**
     * Requires at least 31 elements, because indexes 0–30 are read without a length check; every
     * later index is guarded by numFields, so shorter records keep the defaults set below.
     */
    public JobStopItem(ApplicationData data, String[] sa)
    {
        super(sa[0]);
        
        // Read once and reused for the three CRLF conversions of Note, OrderNotes and DriverNotes.
        int platform = ApplicationData.app.getPlatform();
        
        // Each field read from an optional index gets a default here, so a short record leaves it
        // empty, -1, Integer.MIN_VALUE or NaN rather than null.
        CustomerID = -1;
        DriverNotes = "";
        LateTriggers = "";
        LateEventType = "";
        LateEventNote = "";
        OrderPieces = "";
        OrderWeight = "";
        CodAmount = 0.0F;
        CodStatus = "";
        
        EarlyDate = "";
        EarlyTime = "";
        LateDate = "";
        LateTime = "";
        
        ProjectedDate = "";
        ProjectedTime = "";
        
        OrderPriorityID = "";
        cachedOrderPriorityDesc = null;

        exemptProximity = 0;
        
        OriginalPieces = "";
        OriginalWeight = "";
        
        customerParamSetID = Integer.MIN_VALUE;
        transferIDs = "";
        
        siteCode = "";
        packageTypeID = "";
        OrderMiles = "";
        supplementalForms = "";
        numOrderStops = "";
        latitude = Double.NaN;
        longitude = Double.NaN;
        recordID = -1;
        
        SendStatus = "";
        PodName = "";
        PodDateTime = "";
        ArriveDateTime = "";
        DepartDateTime = "";
        WaitTime = "";
        ArriveDateTimeSource = "";
        DepartDateTimeSource = "";
        PodSign = "";
        PodPhoto = null;
        AutoCompleteDLPieces = "";
        
        pieceTypeGroupID = Integer.MIN_VALUE;
        
        // Parse expected fields
        this.JobStopID = sa[0].trim();
        this.JobID = sa[1].trim();
        this.StopType = sa[2].trim();
        this.ScheduledDate = sa[3].trim();
        this.ScheduledTime = sa[4].trim();
        this.JobStopStatus = sa[5].trim();
        this.Pieces = sa[6].trim();
        this.Weight = sa[7].trim();
        this.JobNumber = sa[8].trim();
        this.DriverPay1 = sa[9].trim();
        // The name, address, city, zip, dispatch-zone and service values arrive as integer
        // pointers through parsePointer; getPersistenceString writes them back with
        // Integer.toString.
        this.namePointer = parsePointer("namePointer", sa[10].trim());
        this.addressPointer = parsePointer("addressPointer", sa[11].trim());
        this.cityPointer = parsePointer("cityPointer", sa[12].trim());
        this.zipPointer = parsePointer("zipPointer", sa[13].trim());
        this.See = sa[14].trim();
        this.Room = sa[15].trim();
        this.Note = EcUtil.MobileDecode(sa[16].trim());
        // On platform 2 only, newlines in the decoded note are converted to CRLF; OrderNotes and
        // DriverNotes get the same treatment below.
        if (platform == 2)
        {
        	this.Note = EcUtil.convertNewlineToCRLF(this.Note);
        }
        this.Phone = sa[17].trim();
        this.dispatchZonePointer = parsePointer("dispatchZonePointer", sa[18].trim());
        this.OrderNumber = sa[19].trim();
        this.OrderAlias = sa[20].trim();
        this.Caller = sa[21].trim();
        this.CallerPhone = sa[22].trim();
        this.AmountCharged = sa[23].trim(); 
        this.OrderNotes = EcUtil.MobileDecode(sa[24].trim()); 
        if (platform == 2)
        {
        	this.OrderNotes = EcUtil.convertNewlineToCRLF(this.OrderNotes);
        }
        this.servicePointer = parsePointer("servicePointer", sa[25].trim());
        this.Auth = sa[26].trim(); 
        this.Description = sa[27].trim();
        this.PodRequired = sa[28].trim();
        this.CustomerShipToCode = sa[29].trim();
        this.CustomerName = sa[30].trim();
        
        // Snapshots the record's piece count and weight before any later edits to Pieces or
        // Weight.
        this.OriginalPieces = this.Pieces;
        this.OriginalWeight = this.Weight;
        this.vPieces = new Vector();
        
        // Parse pieces
        int numFields = EcUtil.arrayLength(sa);
        // Index 31 holds "!"-separated piece records. Empty segments are skipped, which covers the
        // trailing "!" that getPersistenceString writes after every piece: "p1!p2!" yields two
        // pieces. JobStopID was set at the top of this block, so addPiece stamps the correct ID on
        // each piece.
        if (numFields > 31 && sa[31].length() > 0)
        {        	   
            String pieceFields[] = EcUtil.sSplit(sa[31], "!");
            int numPieceFields = EcUtil.arrayLength(pieceFields);
            for (int i = 0; i < numPieceFields; i++)
            {
            	if (pieceFields[i].length() > 0)
            	{
            		PieceItem piece = new PieceItem(data, pieceFields[i]);
            		this.addPiece(piece);
            	}
            }
        }        
        
        // Indexes 32–38 are read as a group only when index 38 exists; a 36-field record leaves
        // all of them at their defaults.
        if (numFields > 38)
        {
	        // Additional optional fields
	        this.SendStatus = sa[32].trim();
	        this.PodName = EcUtil.MobileDecode(sa[33].trim());
	        this.PodDateTime = sa[34].trim();
	        this.ArriveDateTime = sa[35].trim();
	        this.WaitTime = sa[36].trim();
	        this.DepartDateTime = sa[37].trim();
	        this.ArriveDateTimeSource = sa[38].trim();
	        if (numFields > 39)
	        {
	        	this.PodSign = EcUtil.MobileDecode(sa[39].trim());
	        }
        }
        
        if (numFields > 40)
        {
        	this.DriverNotes = EcUtil.MobileDecode(sa[40].trim());
        	if (platform == 2)
            {
            	this.DriverNotes = EcUtil.convertNewlineToCRLF(this.DriverNotes);
            }
        }

        if (numFields > 41)
        {
        	this.ManifestSequence = sa[41].trim();
        }

        if (numFields > 42)
        {
        	this.JobStopSequence = sa[42].trim();
        }
        
        // LateTriggers, LateEventType and LateEventNote (43–45) are read only when all three are
        // present.
        if (numFields > 45)
        {
        	this.LateTriggers = sa[43].trim();
        	this.LateEventType = EcUtil.MobileDecode(sa[44].trim());
        	this.LateEventNote = EcUtil.MobileDecode(sa[45].trim());
        }
        
        if (numFields > 46)
        {
        	this.DepartDateTimeSource = sa[46].trim();
        }
        
        // OrderPieces and OrderWeight (47–48) are likewise read together.
        if (numFields > 48)
        {
        	this.OrderPieces = sa[47].trim();
        	this.OrderWeight = sa[48].trim();
        }
        
        // Requires index 50 so that CodAmount and CodStatus are read as a pair; an empty amount
        // keeps the 0.0 default.
        if (numFields > 50)
        {
        	if (EcUtil.isNullEmpty(sa[49]) == false)
        	{
        		try
        		{
        			this.CodAmount = Float.parseFloat(sa[49].trim());
        		}
        		catch (NumberFormatException e)
        		{
        			e.printStackTrace();
        			this.CodAmount = 0.0F;
        		}
        	}
        	this.CodStatus = sa[50].trim();
        }

        // An empty value keeps the Integer.MIN_VALUE default without logging, while a non-numeric
        // value logs and resets to the same sentinel.
        if (numFields > 51 && sa[51].trim().length() > 0)
        {
        	try
        	{
        		this.customerParamSetID = Integer.parseInt(sa[51].trim());
        	}
        	catch (NumberFormatException e)
        	{
        		e.printStackTrace();
        		EcUtil.printlnErr("JobStopItem(): Invalid customerParamSetID specified: " + sa[51]);
        		this.customerParamSetID = Integer.MIN_VALUE;
        	}
        }
        
        if (numFields > 52)
        {
        	this.transferIDs = sa[52].trim();
        }
        
        if (numFields > 53 && sa[53].trim().length() > 0)
        {
        	try
        	{
        		this.pieceTypeGroupID = Integer.parseInt(sa[53].trim());
        	}
        	catch (NumberFormatException e)
        	{
        		e.printStackTrace();
        		EcUtil.printlnErr("JobStopItem(): Invalid pieceTypeGroupID specified: " + sa[53]);
        		this.pieceTypeGroupID = Integer.MIN_VALUE;
        	}
        }
        
        if (numFields > 54)
        {
        	this.siteCode = sa[54].trim();
        }

        if (numFields > 55)
        {
        	this.packageTypeID = sa[55].trim();
        }
        
        if (numFields > 56)
        {
        	this.supplementalForms = sa[56].trim();
        }
        
        if (numFields > 57)
        {
        	this.numOrderStops = sa[57].trim();
        }
        
        // The coordinates are parsed only when both indexes 58 and 59 exist. A failed parse of
        // either one yields NaN for that coordinate alone.
        if (numFields > 59)
        {
        	// 58 & 59 are the stop's latitude and longitude
        	if (EcUtil.isNullEmpty(sa[58]) == false)
    		{
    			try
    			{
    				latitude = Double.parseDouble(sa[58]);
    			}
    			catch (Exception e)
    			{
    				latitude = Double.NaN;
    				e.getMessage();
    			}
    		}
    		
    		if (EcUtil.isNullEmpty(sa[59]) == false)
    		{
    			try
    			{
    				longitude = Double.parseDouble(sa[59]);
    			}
    			catch (Exception e)
    			{
    				longitude = Double.NaN;
    				e.getMessage();
    			}
    		}
        	
    		// Make sure latitude and longitude of zero means not available,
        	// not a real location in the Gulf of Guinea off the coast of Gabon.
        	// Also don't ever allow a latitude or longitude of -1 (same reason).
        	if (latitude == 0.0 && longitude == 0.0)
        	{
        		latitude = Double.NaN;
        		longitude = Double.NaN;
        	}
        	else if (latitude == -1 && longitude == -1)
        	{
        		latitude = Double.NaN;
        		longitude = Double.NaN;
        	}
        }

        // Index 60 carries the proof-of-delivery photo in one of two shapes. A "file:" or "data:"
        // URI string is parsed by PhotoDataHandler using the same "^" separator that
        // getPersistenceString passes to getPhotoURIString. Raw base-64 starting with "/9" is
        // decoded to confirm it before being wrapped in a data: URI. Any other value leaves
        // PodPhoto null, and so does any exception thrown while decoding or building the URI.
        if (numFields > 60 && sa[60].trim().length() > 0)
        {
        	try
        	{
        		if (sa[60].startsWith("file:") ||
        			sa[60].startsWith("data:"))
        		{
        			this.PodPhoto = PhotoDataHandler.parsePhotoURIString(sa[60], "^");
        		}
        		else if (sa[60].startsWith("/9") && sa[60].length() > 2)
        		{
        			// Looks like Base-64 notation for a JPEG file; let's confirm by cracking open a buffer
        			byte[] photo = Base64.decode(sa[60], Base64.DEFAULT);
        			// The first two decoded bytes must be the JPEG start-of-image marker; if they
        			// are not, PodPhoto stays null.
        			if (EcUtil.arrayLength(photo) > 2 && photo[0] == (byte) 0xFF && photo[1] == (byte) 0xD8)
        			{
        				this.PodPhoto = new URI("data:image/jpeg;base64," + sa[60]);
        			}
        		}
        	}
        	catch (Exception e)
        	{
        		e.printStackTrace();
        		this.PodPhoto = null;
        	}
        }
        
        if (numFields > 61 && sa[61].trim().length() > 0)
        {
        	this.statePointer = parsePointer("statePointer", sa[61].trim());
        }

        if (numFields > 65)
        {
        	this.EarlyDate = sa[62].trim();
        	this.EarlyTime = sa[63].trim();
        	this.LateDate = sa[64].trim();
        	this.LateTime = sa[65].trim();
        }
        
        if (numFields > 67)
        {
        	this.ProjectedDate = sa[66].trim();
        	this.ProjectedTime = sa[67].trim();
        }
        
        if (numFields > 68)
        {
        	this.CustomerCode = sa[68].trim();
        }
        
        if (numFields > 69)
        {
        	this.OrderPriorityID = sa[69].trim();
        }
        
        if (numFields > 70)
        {
        	try
        	{
        		// Unlike most fields this one is not trimmed, and an empty value also lands in the
        		// catch block and yields -1.
        		this.CustomerID = Integer.parseInt(sa[70]);
        	}
        	catch (Exception e)
        	{
        		this.CustomerID = -1;
        		e.printStackTrace();
        	}
        }
        
        if (numFields > 71 && EcUtil.isNullEmpty(sa[71]) == false)
        {
        	try
        	{
        		this.exemptProximity = Integer.parseInt(sa[71]);
        	}
        	catch (Exception e)
        	{
        		this.exemptProximity = 0;
        		e.printStackTrace();
        	}
        }
        
        if (numFields > 72 && EcUtil.isNullEmpty(sa[72]) == false)
        {
        	this.Timezone = sa[72];
        }
        
        // Runs after both the Timezone field (72) and the latitude/longitude normalization, so
        // coordinates discarded as 0/0 or -1/-1 never feed the GPS timezone lookup. If the device
        // has no GPS, Timezone stays as it was.
        if (EcUtil.isNullEmpty(this.Timezone) && this.hasLatLon())
        {
        	// Timezone is not provided by server; calculate it from the coordinates
        	IGPS gps = ApplicationData.app.getDevice().getGPS();
    		if (gps != null)
    		{
    			this.Timezone = gps.getTimezoneForLocation(this.latitude, this.longitude);
    		}
        }
        
        // Any non-empty value other than "0", e.g. "1", sets bUsesDST to true; when the field is
        // absent or empty, the inherited value is left alone.
        if (numFields > 73 && EcUtil.isNullEmpty(sa[73]) == false)
        {
        	// If value is "0" set the flag to false; otherwise set it to true.
        	this.bUsesDST = (sa[73].equals("0") == false);
        }
        
        if (numFields > 74 && EcUtil.isNullEmpty(sa[74]) == false)
        {
        	this.OtherRef = EcUtil.MobileDecode(sa[74].trim());
        }
        
        if (numFields > 75 && EcUtil.isNullEmpty(sa[75]) == false)
        {
        	this.OrderMiles = sa[75].trim();
        }
        
        if (numFields > 76 && EcUtil.isNullEmpty(sa[76]) == false)
        {
        	this.AutoCompleteDLPieces = sa[76].trim();
        }
        
        if (numFields > 77)
        {
        	// Scheduled stop's name
        	this.name = EcUtil.MobileDecode(sa[77]);
        }
        
        if (numFields > 78)
        {
        	// Scheduled stop's address
        	this.address = EcUtil.MobileDecode(sa[78]);
        }
        
        if (numFields > 79)
        {
        	// Scheduled stop's city
        	this.city = EcUtil.MobileDecode(sa[79]);
        }
        
        if (numFields > 80)
        {
        	// Scheduled stop's state
        	this.state = EcUtil.MobileDecode(sa[80]);
        }
        
        if (numFields > 81)
        {
        	// Scheduled stop's zip
        	this.zip = EcUtil.MobileDecode(sa[81]);
        }
        
        if (numFields > 82)
        {
        	// Scheduled stop's dispatch zone
        	this.dispatchZone = EcUtil.MobileDecode(sa[82]);
        }

        // Must run last, after index 52 has filled transferIDs; each listed ID is then added to
        // the shared pending-transfer table.
        this.registerTransferIDs(data);
    }

    // ========================================
    // PIECE MANAGEMENT AND RELATED FUNCTIONS...
    
    public void addPiece(PieceItem piece)
    {
    	// Overwrites the piece's own JobStopID, so a piece parsed or moved from another stop is
    	// rebound to this one.
    	piece.JobStopID = this.JobStopID;
    	this.vPieces.addElement(piece);
    }

    /**
     * Splits transferIDs on ";" and puts each ID into data.hPendingTransfers as both key and
     * value, so repeated registration of the same ID leaves a single entry.
     */
    public void registerTransferIDs(ApplicationData data)
    {
        // Register the jobstop's transfer IDs as pending transfers
        if (EcUtil.isNullEmpty(this.transferIDs) == false)
        {
        	String[] transferIDList = EcUtil.sSplit(this.transferIDs, ";");
        	int len = EcUtil.arrayLength(transferIDList);
        	for (int i = 0; i < len; i++)
        	{
        		Hashtable pendingTransfers = data.hPendingTransfers;
        		pendingTransfers.put(transferIDList[i], transferIDList[i]);
        	}
        }
    }
    
    /**
     * Negative IDs are ignored entirely. A duplicate is not appended again, but SendStatus is
     * still set to "T" and the table entry is rewritten. Example: "" plus 42 gives "42", then plus
     * 57 gives "42;57".
     */
    public void addTransferID(ApplicationData data, long transferID)
    {
    	if (transferID >= 0)
    	{
    		String transferIDStr = Long.toString(transferID);
    		if (this.hasTransferID(transferID) == false)
    		{
    			if (this.transferIDs.length() > 0)
    			{
    				this.transferIDs += ";";
    			}
    			this.transferIDs += transferIDStr;
    		}
    		this.SendStatus = "T";
    		
    		data.hPendingTransfers.put(transferIDStr, transferIDStr);
    	}
    }
    
    /**
     * Rebuilds the list without every entry equal to transferID, so "42;57" minus "42" gives "57".
     * It does not touch data.hPendingTransfers. SendStatus goes back to "" only when the list ends
     * up empty and the status was "T".
     */
    public void removeTransferID(String transferID)
    {
    	if (this.transferIDs.length() > 0)
    	{
	    	String[] transferIDList = EcUtil.sSplit(this.transferIDs, ";");
	    	int len = EcUtil.arrayLength(transferIDList);
	    	String newList = "";
	    	for (int i = 0; i < len; i++)
	    	{
	    		if (transferIDList[i].equals(transferID) == false)
	    		{
	    			if (newList.length() > 0)
	    			{
	    				newList += ";";
	    			}
	    			newList += transferIDList[i];
	    		}
	    	}
	    	this.transferIDs = newList;
    	}
    	
    	if (this.transferIDs.length() == 0 && this.SendStatus.equals("T"))
    	{
    		this.SendStatus = "";
    	}
    }
    
    /**
     * Compares against the decimal form from Long.toString, so a stored "042" does not match 42.
     */
    public boolean hasTransferID(long transferID)
    {
    	boolean transferIDFound = false;
    	if (this.transferIDs.length() > 0)
    	{
    		// Look up the target transferID
	    	String transferIDStr = Long.toString(transferID);
			String[] transferIDList = EcUtil.sSplit(this.transferIDs, ";");
			int len = EcUtil.arrayLength(transferIDList);
			for (int i = 0; i < len; i++)
			{
				if (transferIDList[i].equals(transferIDStr) == true)
				{
					transferIDFound = true;
					break;
				}
			}
    	}
    	return transferIDFound;
    }
    
    // ==================
    // OTHER FUNCTIONS...
    
    public String getService()
    {
        // Looks up servicePointer in the shared Dictionary singleton; the result is whatever that
        // dictionary holds for the pointer.
        return Dictionary.getInstance().get(6, this.servicePointer);
    }
    
    /**
     * The cached value is returned no matter which flag is passed. If a first call with true
     * caches the ID "3" for a blank description, a later call with false also returns "3"; a first
     * call with false caches "" instead. When no OrderPriorityItem matches, nothing is cached and
     * each call searches again.
     */
    public String getOrderPriorityDescription(boolean allowShowIdFallback)
    {
    	// Some displays need to fall back to the server ID if the description is empty;
    	// others want '' as a fallback and never the server priority ID.
    	
    	String description = (this.cachedOrderPriorityDesc != null ? this.cachedOrderPriorityDesc : "");
    	
    	if (this.cachedOrderPriorityDesc == null)
    	{
    		// No cached description; look up the priority ID
	    	if (EcUtil.isNullEmpty(this.OrderPriorityID) == false)
	    	{
	    		Vector orderPriorities = ParameterSet.getOrderPriorities();
	    		if (orderPriorities != null)
	    		{
	    			for (int i = 0; i < orderPriorities.size(); i++)
	    			{
	    				Object listElement = orderPriorities.elementAt(i);
	    				if (EcUtil.isInstanceOf(OrderPriorityItem.type, listElement) == true)
	    				{
	    					OrderPriorityItem priority = (OrderPriorityItem) listElement;
	    					// Matches by comparing this stop's OrderPriorityID string with the
	    					// priority's ID converted through EcUtil.valueOf; only the first match
	    					// is used.
	    					if (this.OrderPriorityID.equals(EcUtil.valueOf(priority.orderPriorityID)) == true)
	    					{
	    						if (EcUtil.isNullEmpty(priority.description) == false)
	    						{
	    							description = priority.description;
	    						}
	    						else if (allowShowIdFallback == true)
	    						{
	    							// There's no description to show, but we want something
	    							description = EcUtil.valueOf(priority.orderPriorityID);
	    						}
	    						
	    						// Cache found or generated description
	    						this.cachedOrderPriorityDesc = description;
	    						
	    						break;
	    					}
	    				}
	    			}
	    		}
	    	}
    	}
    	
    	return description;
    }
    
    /**
     * Orders by ManifestSequence as integers, so "9" comes before "10". A null or non-numeric
     * sequence sorts after every numeric one, and two such sequences compare as equal.
     */
    public int compareTo(Object obj)
    {
        // Any argument that is not a JobStopItem, including null, raises IllegalArgumentException
        // rather than being ordered.
        if (EcUtil.isInstanceOf(JobStopItem.type, obj) == false)
        {
            throw new IllegalArgumentException("Parameter is not an instance of JobStopItem");
        }
        
        try
        {
            int thisSequence = Integer.parseInt(this.ManifestSequence);
            int objSequence = Integer.parseInt(((JobStopItem) obj).ManifestSequence);
            
            // Uses explicit comparisons instead of subtraction, so extremes such as
            // Integer.MIN_VALUE against 1 cannot overflow into the wrong sign.
            return (thisSequence < objSequence ? -1 : (thisSequence == objSequence ? 0 : 1));
        }
        catch (NumberFormatException e)
        {
            EcUtil.println("JobStopItem.compare(): NumberFormatException: this.ManifestSequence='" + this.ManifestSequence + "', obj.ManifestSequence='" + ((JobStopItem) obj).ManifestSequence + "'");
            e.printStackTrace();
            // Reached when either side fails to parse. For example, "7" vs "abc" gives -1, "abc"
            // vs "7" gives 1, and "abc" vs null gives 0.
            boolean thisValid = isSequenceNumeric(this.ManifestSequence);
            boolean objValid = isSequenceNumeric(((JobStopItem) obj).ManifestSequence);
            return (thisValid == objValid ? 0 : (thisValid ? -1 : 1));
        }
    }
    
    private static boolean isSequenceNumeric(String sequence)
    {
        try
        {
            Integer.parseInt(sequence);
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }
    
    public boolean isPickupCompleted()
    {
        boolean pickupDone = true;
        
        // The stop whose JobStopSequence is "1" is treated as the pickup and reports its own "C"
        // status. Any other stop asks about the pickup of its job.
        if (this.JobStopSequence.equals("1") == true)
        {
            // I am a pickup; that's my completion status
            pickupDone = this.JobStopStatus.equals("C");
        }
        else
        {
            // Which job stop am I?
        	ApplicationData data = ApplicationData.app.getData();
            JobInfo job = data.getJob(this.JobID);
            if (job != null)
            {
                // When the job is known, its first job stop decides the answer.
                JobStopInfo pickupStop = job.getFirstJobStop(data);
                pickupDone = pickupStop.JobStopStatus.equals("C");
            }
            else
            {
	            // Fallback when the job is not found: scans data.vJobStops for another stop of the
	            // same JobID with sequence "1". The loop stops as soon as pickupDone turns false,
	            // and if no such stop exists the result stays true.
	            for (int i = 0; pickupDone == true && i < data.vJobStops.size(); i++)
	            {
	                JobStopItem js = (JobStopItem) data.vJobStops.elementAt(i);
	                if (!js.JobStopID.equals(this.JobStopID) && js.JobID.equals(this.JobID) && js.JobStopSequence.equals("1"))
	                {
	                    pickupDone = js.JobStopStatus.equals("C");
	                }
	            }
            }
        }
        
        return pickupDone;
    }
    
    /**
     * A stop with empty LateTriggers is never late. The deadline is the scheduled date/time, or
     * LateDate/LateTime when the matching entry asks for it, plus the trigger's minutes, read in
     * this stop's Timezone with bUsesDST. The stop is late only when the current time is strictly
     * after that deadline.
     */
    public boolean isLate(int triggerType, Date currentDateTime)
    {
    	boolean isLate = false;
		long triggerMinutes = -1;
		
        // Parse the order/stop's late date/time
        if (EcUtil.isNullEmpty(this.LateTriggers) == false)
	    {
        	Date baseDateTime = EcUtil.parseDateTimeStr(this.ScheduledDate + " " + this.ScheduledTime, this.Timezone, this.bUsesDST);
        	
        	// Entry form: "0+30+0!1+15+1" with triggerType 1, a 10:00 schedule and an 11:00 late
        	// time gives a base of 11:00 plus 15 minutes, so the stop is late after 11:15. The
        	// first entry whose type matches wins.
        	if (this.LateTriggers.indexOf("+") != -1)
        	{
        		// Trigger entries are separated by '!'; each entry is "triggerType+minutes+useLateDate"
        		// Remember that the late time field could be blank
        		
        		String[] triggers = EcUtil.sSplit(this.LateTriggers, "!");
        		int triggersLen = EcUtil.arrayLength(triggers);
        		for (int i = 0; i < triggersLen; i++)
        		{
        			String[] triggerFields = EcUtil.sSplit(triggers[i], "+");
        			if (EcUtil.arrayLength(triggerFields) >= 3)
        			{
        				if (EcUtil.valueOf(triggerType).equals(triggerFields[0]) == true)
        				{
        					// A third field of "1" switches the base to LateDate/LateTime, but
        					// only when both are non-empty and parse; otherwise the scheduled time
        					// is kept.
        					if ("1".equals(triggerFields[2]))
        					{
        						if ((EcUtil.isNullEmpty(this.LateDate) == false) && (EcUtil.isNullEmpty(this.LateTime) == false))
        						{
        							Date laterBaseDateTime = EcUtil.parseDateTimeStr(this.LateDate + " " + this.LateTime, this.Timezone, this.bUsesDST);
        							if (laterBaseDateTime != null)
        								baseDateTime = laterBaseDateTime;
        						}
        					}
        					
	    					try
	    					{
	    						triggerMinutes = Long.parseLong(triggerFields[1]);
	    					}
	    					catch (NumberFormatException nfe)
	    					{
	    						nfe.printStackTrace();
	    					}
	    					break;
        				}
        			}
        		}
        	}
        	else if (triggerType == 0)
        	{
        		try
        		{
        			triggerMinutes = Long.parseLong(this.LateTriggers);
        		}
        		catch (NumberFormatException nfe)
        		{
        			nfe.printStackTrace();
        		}
        	}
        	
        	// A trigger that was not found, a minute value that failed to parse, a negative minute
        	// value or an unparsable base date all leave this test false, so the stop is reported
        	// on time.
        	if ((triggerMinutes > -1) && (baseDateTime != null))
        	{
        		long triggerMillis = baseDateTime.getTime() + (triggerMinutes * 60000);
        		
        		// A null date means "now"
        		if (currentDateTime == null)
        		{
        			currentDateTime = new Date(EcUtil.currentTimeMillis());
        		}
        		
        		long currMillis = currentDateTime.getTime();
        	
        		if (currMillis > triggerMillis)
        			isLate = true;
        	}
	    }
        
        return isLate;
    }
    
    public boolean isLate(int triggerType)
    {
    	// Same check against the current time from EcUtil.currentTimeMillis.
    	return this.isLate(triggerType, new Date(EcUtil.currentTimeMillis()));
    }
    
    /**
     * Passing null for both transferZone and pieceTypeID means trigger type 4 entries can never
     * match through this overload.
     */
    public Vector getSupplementalFormIDsForTriggerType(int triggerType)
    {
    	// No piece type ID entered; ignores involved piece types
    	return this.getSupplementalFormIDsForTriggerType(triggerType, null, null);
    }
    
    /**
     * supplementalForms holds "!"-separated entries "triggerType+form+form...". The method returns
     * null when the field is empty; otherwise it returns a vector, possibly empty, of distinct
     * form IDs in first-seen order. For triggers other than 4, every listed form is returned as
     * written. Type 4 forms may carry "formID;zone;pieceTypeID" and need a non-empty transferZone.
     * Example: "4+12;Z1;7!2+30" with type 4, zone "Z1", piece type "7" and a piece of type 7 on
     * this stop gives ["12"].
     */
    public Vector getSupplementalFormIDsForTriggerType(int triggerType, String transferZone, String pieceTypeID)
    {
    	Vector suppFormIDs = null;
    	
    	if (EcUtil.isNullEmpty(this.supplementalForms) == false)
    	{
    		suppFormIDs = new Vector();
    		
    		String[] formIDList = EcUtil.sSplit(this.supplementalForms, "!");
    		int ecCount = EcUtil.arrayLength(formIDList);
			for (int i = 0; i < ecCount; i++)
			{
				if (EcUtil.isNullEmpty(formIDList[i]) == false)
				{
					String[] formLineItems = EcUtil.sSplit(formIDList[i], "+");
					int formCount = EcUtil.arrayLength(formLineItems);
					
					// An entry with a type but no forms, e.g. "3", is skipped because it needs at
					// least two "+" parts.
					if (formCount > 1 && formLineItems[0].equals(EcUtil.valueOf(triggerType)) == true)
					{
						for (int j = 1; j < formCount; j++)
						{
							String matchingSuppFormID = null;
							if (triggerType != 4)
							{
								// Triggers other than type 4 match every listed form
								matchingSuppFormID = formLineItems[j];
							}
							
							if (triggerType == 4 && EcUtil.isNullEmpty(transferZone) == false)
							{
								// Check/parse event-specific criteria: "formID;event;pieceTypeID"
								String[] eventModifiers = EcUtil.sSplit(formLineItems[j], ";");
								int eventModifiersLen = EcUtil.arrayLength(eventModifiers);
								if (eventModifiersLen > 1 && transferZone.equals(eventModifiers[1]) == true)
								{
                       				// With a piece-type part other than empty or "0", the part
                       				// must equal pieceTypeID and at least one of this stop's
                       				// pieces must have that type. An empty or "0" part means the
                       				// zone match alone is enough.
                       				if (eventModifiersLen > 2)
                       				{
                       					if (EcUtil.isNullEmpty(eventModifiers[2]) == false && eventModifiers[2].equals("0") == false)
                       					{
                       						// Both event and piece type parts of the entry must match
                       						if (eventModifiers[2].equals(pieceTypeID))
                       						{
                       							// We know the event already matches; check the piece types
                       							for (int k = 0; k < this.vPieces.size(); k++)
                       							{
                       								PieceItem piece = (PieceItem) this.vPieces.elementAt(k);
                       								if (pieceTypeID.equals(piece.PieceTypeID) == true)
                       								{
                       									// Yes; there is a situation where this will apply
                       									matchingSuppFormID = eventModifiers[0];
                       									break;
                       								}
                       							}
                       						}
                       					}
                       					else
                       					{
                       						// No piece type restriction; the event matched
                       						matchingSuppFormID = eventModifiers[0];
                       					}
                       				}
                       				else if (EcUtil.isNullEmpty(pieceTypeID) == true)
                       				{
                       					// Event part only, but it matched
                       					matchingSuppFormID = eventModifiers[0];
                       				}
								}
							}
							
							if (EcUtil.isNullEmpty(matchingSuppFormID) == false && suppFormIDs.contains(matchingSuppFormID) == false)
							{
								suppFormIDs.addElement(matchingSuppFormID);
							}
						}
					}
				}
			}
    	}
    	
    	return suppFormIDs;
    }
    
    
    // ================================
    // Latitude/Longitude management...
    
    public boolean hasLatLon()
    {
    	// Validity is decided by EcUtil.isValidCoordinate on the stored pair, which is NaN/NaN
    	// when no usable position was supplied.
    	return EcUtil.isValidCoordinate(this.latitude, this.longitude);
    }
    
    public double proximityTo(IGPS gps)
    {
    	double distanceInMiles;
    	
    	// Returns NaN when ParameterSet.getInt(1) is not positive or no GPS is available.
    	// Otherwise it measures from the GPS's last known location and honors the exemption flag.
    	if (ParameterSet.getInt(1) > 0 && gps != null)
    	{
    		distanceInMiles = proximityTo(gps.getLastKnownLocation(), false);
    	}
    	else
    	{
    		distanceInMiles = Double.NaN;
    	}    		
    	
    	return distanceInMiles;
    }
    
    public double proximityTo(GPSFix tmtFix, boolean skipExemptionCheck)
    {
    	double distance;
    	
    	// Stops with exemptProximity above zero report NaN unless the caller explicitly skips the
    	// exemption check.
    	if (this.exemptProximity > 0 && skipExemptionCheck == false)
    	{
    		distance = Double.NaN;
    	}
    	else
    	{
    		distance = EcUtil.getProximity(tmtFix, this.latitude, this.longitude);
    	}
    	
    	return distance;
    }
    
    // ===========================
    // PERSISTENCE FUNCTIONS...

    public String getPersistenceString()
    {
        // Emits the fields in exactly the index order the array constructor reads (0–82, pieces at
        // 31), so any field added here must be added at the same index there. Free-text fields are
        // MobileEncoded here to match the MobileDecode on read.
        StringBuffer sb = new StringBuffer(520);
        
        sb.append(this.JobStopID + "|");
        sb.append(this.JobID + "|");
        sb.append(this.StopType + "|");
        sb.append(this.ScheduledDate + "|");
        sb.append(this.ScheduledTime + "|");
        sb.append(this.JobStopStatus + "|");
        sb.append(this.Pieces + "|");
        sb.append(this.Weight + "|");
        sb.append(this.JobNumber + "|");
        sb.append(this.DriverPay1 + "|");
        sb.append(Integer.toString(this.namePointer) + "|");
        sb.append(Integer.toString(this.addressPointer) + "|");
        sb.append(Integer.toString(this.cityPointer) + "|");
        sb.append(Integer.toString(this.zipPointer) + "|");
        sb.append(this.See + "|");
        sb.append(this.Room + "|");
        sb.append(EcUtil.MobileEncode(this.Note, true) + "|");
        sb.append(this.Phone + "|");
        sb.append(Integer.toString(this.dispatchZonePointer) + "|");
        sb.append(this.OrderNumber + "|");
        sb.append(this.OrderAlias + "|");
        sb.append(this.Caller + "|");
        sb.append(this.CallerPhone + "|");
        sb.append(this.AmountCharged + "|");
        sb.append(EcUtil.MobileEncode(this.OrderNotes, true) + "|");
        sb.append(Integer.toString(this.servicePointer) + "|");
        sb.append(this.Auth + "|");
        sb.append(this.Description + "|");
        sb.append(this.PodRequired + "|");
        sb.append(this.CustomerShipToCode + "|");
        sb.append(this.CustomerName + "|");
        
        // Piece records...
        for (int j = 0; j < this.vPieces.size(); j++)
        {
            PieceItem pi = (PieceItem) this.vPieces.elementAt(j);
            sb.append(pi.getPersistenceString() + "!");
        }
        sb.append("|");
        
        sb.append(this.SendStatus + "|");
        sb.append(EcUtil.MobileEncode(this.PodName, true) + "|");
        sb.append(this.PodDateTime + "|");
        sb.append(this.ArriveDateTime + "|");
        sb.append(this.WaitTime + "|");
        sb.append(this.DepartDateTime + "|");
        sb.append(this.ArriveDateTimeSource + "|");
        sb.append(EcUtil.MobileEncode(this.PodSign, true) + "|");
        sb.append(EcUtil.MobileEncode(this.DriverNotes, true) + "|");
        sb.append(this.ManifestSequence + "|");
        sb.append(this.JobStopSequence + "|");
        sb.append(this.LateTriggers + "|");
        sb.append(EcUtil.MobileEncode(this.LateEventType, true) + "|");
        sb.append(EcUtil.MobileEncode(this.LateEventNote, true) + "|");
        sb.append(this.DepartDateTimeSource + "|");
        sb.append(this.OrderPieces + "|");
        sb.append(this.OrderWeight + "|");
        sb.append(EcUtil.valueOf(this.CodAmount) + "|");
        sb.append(this.CodStatus + "|");
        // Unset sentinels such as Integer.MIN_VALUE are written as their numeric text and parse
        // back to the same value.
        sb.append(Integer.toString(this.customerParamSetID) + "|");
        sb.append(this.transferIDs + "|");
        sb.append(this.pieceTypeGroupID + "|");
        sb.append(this.siteCode + "|");
        sb.append(this.packageTypeID + "|");
        sb.append(this.supplementalForms + "|");
        sb.append(this.numOrderStops + "|");
        sb.append(EcUtil.valueOf(this.latitude) + "|");
        sb.append(EcUtil.valueOf(this.longitude) + "|");
        // Uses the same "^" separator that the constructor passes to parsePhotoURIString for index
        // 60.
        sb.append(PhotoDataHandler.getPhotoURIString(this.PodPhoto, "^") + "|");
        sb.append(Integer.toString(this.statePointer) + "|");
        
        sb.append(this.EarlyDate + "|");
        sb.append(this.EarlyTime + "|");
        sb.append(this.LateDate + "|");
        sb.append(this.LateTime + "|");
        
        sb.append(this.ProjectedDate + "|");
        sb.append(this.ProjectedTime + "|");
        
        // CustomerCode has no constructor default, so null is written as an empty field instead.
        sb.append((this.CustomerCode != null ? this.CustomerCode : "") + "|");
        
        sb.append(this.OrderPriorityID + "|");
        
        sb.append(EcUtil.valueOf(this.CustomerID) + "|");
        sb.append(EcUtil.valueOf(this.exemptProximity) + "|");
        
        sb.append(this.Timezone + "|");
        // Written as "1" or "0"; the constructor turns "0" back into false and any other non-empty
        // value into true.
        sb.append((this.bUsesDST == true ? "1" : "0") + "|");
        sb.append(EcUtil.MobileEncode(this.OtherRef, true) + "|");
        
        sb.append(this.OrderMiles + "|");
        sb.append(this.AutoCompleteDLPieces + "|");
        
        // Add the scheduled stop info as well
        sb.append(EcUtil.MobileEncode(this.name) + "|");
        sb.append(EcUtil.MobileEncode(this.address) + "|");
        sb.append(EcUtil.MobileEncode(this.city) + "|");
        sb.append(EcUtil.MobileEncode(this.state) + "|");
        sb.append(EcUtil.MobileEncode(this.zip) + "|");
        sb.append(EcUtil.MobileEncode(this.dispatchZone) + "|");

        return sb.toString();
    }

    public void debugPrint()
    {
        // Prints each pointer next to the value the Dictionary returns for it, alongside the
        // stop's plain name, address, city, state, zip and dispatch-zone fields.
        Dictionary dict = Dictionary.getInstance();
        
        EcUtil.print("JobStopItem(): JobStopID=" + this.JobStopID);
        EcUtil.println(" JobID=" + this.JobID +
                        " StopType=" + this.StopType +
                        " ScheduledDate=" + this.ScheduledDate +
                        " ScheduledTime=" + this.ScheduledTime +
                        " JobStopStatus=" + this.JobStopStatus +
                        " name=" + this.name +
                        " namePointer=" + this.namePointer + "(" + dict.get(0, this.namePointer) + ")" +
                        " address=" + this.address +
                        " addressPointer=" + this.addressPointer + "(" + dict.get(1, this.addressPointer) + ")" +
                        " city=" + this.city +
                        " cityPointer=" + this.cityPointer + "(" + dict.get(2, this.cityPointer) + ")" +
                        " state=" + this.state +
                        " statePointer=" + this.statePointer + "(" + dict.get(3, this.statePointer) + ")" +
                        " zip=" + this.zip +
                        " zipPointer=" + this.zipPointer + "(" + dict.get(4, this.zipPointer) + ")" +
                        " dispatchZone=" + this.dispatchZone +
                        " dispatchZonePointer=" + this.dispatchZonePointer + "(" + dict.get(5, this.dispatchZonePointer) + ")" +
                        " ManifestSequence=" + this.ManifestSequence +
                        " JobStopSequence=" + this.JobStopSequence +
                        " customerParamSet=" + Integer.toString(this.customerParamSetID) +
                        " transferIDs=" + this.transferIDs +
                        " pieceTypeGroupID=" + Integer.toString(this.pieceTypeGroupID));
    }

    /**
     * Reports every JobStopItem as active without consulting any field.
     */
    public boolean isActiveJobStop()
    {
        return true;
    }
}
