/*
 * Records a supplemental-form event tied to a job stop: note, order reference, time, trigger, form
 * and element IDs, and a photo count that points at a temporary ID. It is either created from
 * event details and stamped with the current time in the job stop's timezone, or rebuilt from the
 * '|'-delimited text of getPersistenceString. getUpdateData emits a shorter '!'-delimited message
 * with only the job stop, type, note, reference, time and photo references.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IPersistable;

import java.util.Date;

public class SupplementalFormEventItem implements IEventItem, IPersistable
{
    public static final String FIELD_DELIMITER = "|";
    
    // save these values for note functions...
    private String manifestID = ""; 
    /**
     * Set to "SupForm" by the detail constructor; read from field 1 when parsed.
     */
    protected String eventType = ""; 
    protected String location = ""; 
    protected String note = ""; 
    protected String eventRef = ""; // orderID
    protected String eventRefSource = ""; // LOB
    protected String occurredDateTime = "";
    protected String tempID = ""; // used to reference the associated pictures
    
    /**
     * Parsed records that lack the field keep 0, and an unreadable value also becomes 0 rather
     * than TRIGGER_UNKNOWN.
     */
    protected int triggerType;
    protected String formID = "";
    protected String elementID = "";
    protected String jobStopID = "";
    public int numPhotos;
    
	public final static Class type = SupplementalFormEventItem.class;
	
	/**
	 * manifestID and location stay empty. The job stop is looked up with the trimmed ID, and
	 * without a match the time uses the platform timezone with DST on.
	 */
	public SupplementalFormEventItem(int theTriggerType, String theFormID, String theElementID, String theJobStopID, 
	        String theNote, String theEventRef, int theNumPhotos)
	{
	    eventType = "SupForm";
	    note = EcUtil.convertNullTrim(theNote);
	    eventRef = EcUtil.convertNullTrim(theEventRef);
        eventRefSource = ""; // LOB
        numPhotos = theNumPhotos;
        
        JobStopItem selJobStop = ApplicationData.app.getData().getJobStop( EcUtil.convertNullTrim(theJobStopID) );
        String curTimezone = (selJobStop != null) ? selJobStop.Timezone : null; // null indicates the current timezone to the platform
        boolean usesDST = (selJobStop != null) ? selJobStop.bUsesDST : true;
        
        occurredDateTime = EcUtil.getDateTimeStr(new Date(EcUtil.currentTimeMillis()), curTimezone, usesDST, true, true);
        triggerType = theTriggerType;
        formID = EcUtil.convertNullTrim(theFormID);
        elementID = EcUtil.convertNullTrim(theElementID);
        jobStopID = EcUtil.convertNullTrim(theJobStopID);
        tempID = generateTempID();
	}
	
	/**
	 * Positions 0 to 6 must all exist, or every field keeps its default. Positions 7 to 12
	 * (tempID, numPhotos, triggerType, formID, elementID, jobStopID) are each read only if
	 * present.
	 */
	public SupplementalFormEventItem(String theItemStr)
	{
		// note: if any field can contain the field delimiter "|" then this method must be changed to keep multiple spaces
	    String[] saFields = EcUtil.sSplit(theItemStr, "|");
	    int fieldCount = EcUtil.arrayLength(saFields);
	    
	    if(fieldCount > 6)
	    {
            manifestID = EcUtil.convertNullTrim(saFields[0]);
            eventType = EcUtil.convertNullTrim(saFields[1]);
            location = EcUtil.convertNullTrim(EcUtil.MobileDecode(saFields[2]));
            note = EcUtil.convertNullTrim(EcUtil.MobileDecode(saFields[3]));
            eventRef = EcUtil.convertNullTrim(EcUtil.MobileDecode(saFields[4]));
            eventRefSource = EcUtil.convertNullTrim(saFields[5]);
            occurredDateTime = EcUtil.convertNullTrim(saFields[6]);
	        if(fieldCount > 7)
	        {
	            tempID = EcUtil.convertNullTrim(saFields[7]);
	        }
	        else
	        {
	            // A record without field 7 gets a new ID built from the driver ID and the current
	            // time.
	            tempID = generateTempID();
	        }
	        if(fieldCount > 8)
	        {
                try
                {
                    numPhotos = Integer.parseInt(saFields[8]);
                }
                catch(Exception e)
                {
                    numPhotos = 0;
                    e.printStackTrace();
                }
	        }
	        if(fieldCount > 9)
	        {
                try
                {
                    triggerType = Integer.parseInt(saFields[9]);
                }
                catch(Exception e)
                {
                    triggerType = 0;
                    e.printStackTrace();
                }
	        }
	        if(fieldCount > 10)
	        {
	            formID = EcUtil.convertNullTrim(saFields[10]);
	        }
            if(fieldCount > 11)
            {
                elementID = EcUtil.convertNullTrim(saFields[11]);
            }
            if(fieldCount > 12)
            {
                jobStopID = EcUtil.convertNullTrim(saFields[12]);
            }
	    }
	}
	
	public int getTriggerType()
	{
	    return triggerType;
	}
	
	public String getFormID()
	{
	    return formID;
	}
	
	public String getJobStopID()
	{
	    return jobStopID;
	}
	
    private String generateTempID()
    {
        return ApplicationData.app.getData().DriverID + "-" + EcUtil.valueOf(EcUtil.currentTimeMillis());
    }
    
    /**
     * Regenerates only when the stored ID is empty, then keeps it for later calls.
     */
    public String getTempID()
    {
        String ret = null;
        
        if(EcUtil.isNullEmpty(tempID))
        {
            tempID = generateTempID();
        }
        
        ret = tempID;
        
        return ret;
    }
    
    public String toString()
    {
        return getDisplayString();
    }
    
    public String getDisplayString()
    {
        return getDisplayString(0);
    }
	
    /**
     * Ignores listRow; for example eventRef "ORD1" and note "Left at door" give "ORD1: Left at
     * door".
     */
    public String getDisplayString(int listRow)
    {
        StringBuffer retData = new StringBuffer();
        
        retData.append(eventRef + ": ");
        retData.append(note);
        
        return retData.toString();
    }
    
    public String getUpdateNote()
    {
        String ret = note;
        
        return ret;
    }
    
    public Object getUpdateData()
    {
        Object retData = null;
        
        // update must be formated...
        // JobStopID!EventType!Note!eventRef:OrderID!OccurredDateTime!tempID

        int size = 5;
        // Capacity is the five field lengths plus five delimiters, plus eight characters
        // ("tempID=" and ":") and the ID length for each photo; two photos with tempID "D1-5" add
        // 24. An exception, such as from a null field, falls back to a default-sized buffer.
        // Capacity is only a hint, so encoding that lengthens text just grows the buffer.
        try
        {
            size = jobStopID.length() + eventType.length() + note.length() + eventRef.length() + occurredDateTime.length() + 5;
            if(numPhotos > 0 && !EcUtil.isNullEmpty(tempID))
            {
                size += (8 + tempID.length()) * numPhotos;
            }
        }
        catch(Exception e2)
        {
            size = 0;
        }

        StringBuffer sBuf = (size > 0)? new StringBuffer(size) : new StringBuffer();

        sBuf.append(jobStopID);
        sBuf.append("!");
        sBuf.append(EcUtil.MobileEncode(eventType));
        sBuf.append("!");
        sBuf.append(EcUtil.MobileEncode(note));
        sBuf.append("!");
        sBuf.append(EcUtil.MobileEncode(eventRef));
        sBuf.append("!");
        sBuf.append(occurredDateTime);
        sBuf.append("!");
        // Photo references appear only when tempID is set; they are joined by ":", with no
        // delimiter after the last.
        if(numPhotos > 0 && !EcUtil.isNullEmpty(tempID))
        {
            for(int idx = 0; idx < numPhotos; idx++)
            {
                sBuf.append("tempID=");
                sBuf.append(tempID);
                if(idx < numPhotos - 1)
                {
                    sBuf.append(":");
                }
            }
        }
        
        retData = sBuf.toString();
        
        return retData;
    }
	
    /**
     * Writes thirteen fields, each followed by "|", in the order the string constructor reads
     * them. Only location, note and eventRef are encoded, matching the decoding there. The size
     * estimate covers only the first eight fields and just sets the initial capacity.
     */
    public String getPersistenceString()
    {
        StringBuffer retData = null;

        // note: if any field can contain the field delimiter "|" then this method must be changed to keep multiple spaces
        
        int size = 0;
        try
        {
            size = manifestID.length() + eventType.length() + location.length() + note.length() + eventRef.length() + eventRefSource.length() 
                + occurredDateTime.length() + tempID.length() + 8;
        }
        catch(Exception e2)
        {
            size = 0;
        }

        retData = (size > 0)? new StringBuffer(size) : new StringBuffer();

        retData.append(manifestID);
        retData.append("|");
        retData.append(eventType);
        retData.append("|");
        retData.append(EcUtil.MobileEncode(location, true));
        retData.append("|");
        retData.append(EcUtil.MobileEncode(note, true));
        retData.append("|");
        retData.append(EcUtil.MobileEncode(eventRef, true));
        retData.append("|");
        retData.append(eventRefSource);
        retData.append("|");
        retData.append(occurredDateTime);
        retData.append("|");
        retData.append(tempID);
        retData.append("|");
        retData.append(EcUtil.valueOf(numPhotos));
        retData.append("|");
        retData.append(EcUtil.valueOf(triggerType));
        retData.append("|");
        retData.append(formID);
        retData.append("|");
        retData.append(elementID);
        retData.append("|");
        retData.append(jobStopID);
        retData.append("|");
        
        return retData.toString();
    }
    
}
