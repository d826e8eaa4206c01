/*
 * Records one filled-in form: its trigger, form ID, per-element answers, the time it was filled
 * in, a temporary ID that tags its photos, and the photo count. It is either built fresh from a
 * trigger and form ID and stamped with the current time, or rebuilt from the '|'-delimited text
 * that getPersistenceString writes. getUpdateData produces a separate '!'-delimited message in
 * which the trigger appears as its name. In that message each answer adds its own '+'-delimited
 * update text.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IPersistable;

import java.util.Date;
import java.util.Vector;

/**
 * This class forms the data for an update.
 * 
 * 
 */
public class SupplementalFormAnswers implements IEventItem, IPersistable
{
	public static final String FIELD_DELIMITER = "|";
	
    // save these values for note functions...
    protected String eventType = "SupFormAnswers";
    /**
     * Formatted in the selected stop's timezone when a stop is selected.
     */
    protected String occurredDateTime = "";
    protected String tempID = ""; // used to reference the associated pictures
    
    /**
     * Stays TRIGGER_UNKNOWN when parsed text lacks the field; an unreadable number is also reset
     * to it.
     */
    public int formTrigger = SupplementalForm.TRIGGER_UNKNOWN;
    public String formID;
    /**
     * Number of photo references written by getUpdateData, each one pointing at tempID.
     */
    public int numPhotos;
    
	/**
	 * Holds SupplementalFormElementAnswer objects in the order they are written out and read back.
	 */
	public Vector vFormElementAnswers = new Vector();
    
	public final static Class type = SupplementalFormAnswers.class;
	
	/**
	 * Without a selected stop, the time uses the platform timezone with DST assumed on.
	 */
	public SupplementalFormAnswers(int theTriggerType, String theFormID)
	{
	    StopItem selStop = ApplicationData.app.getData().getSelectedStop();
        String curTimezone = (selStop != null) ? selStop.getTimezone() : null; // null indicates the current timezone to the platform
        boolean usesDST = (selStop != null) ? selStop.bUsesDST : true;
        
        occurredDateTime = EcUtil.getDateTimeStr(new Date(EcUtil.currentTimeMillis()), curTimezone, usesDST, true, true);
        formTrigger = theTriggerType;
        formID = EcUtil.convertNullTrim(theFormID);
        tempID = generateTempID();
	}
	
	/**
	 * Expected layout: trigger|formID|answerCount|answer...|dateTime|tempID|numPhotos. Each answer
	 * uses its own '+' format, so the '|' split keeps it whole. Fewer than two fields leaves every
	 * default, and at least four are needed before the answers and trailing fields are read.
	 */
	public SupplementalFormAnswers(String theFormStr)
	{
		// note: if any field can contain the field delimiter "|" then this method must be changed to keep multiple spaces
	    String[] saFields = EcUtil.sSplit(theFormStr, "|");
	    int fieldCount = EcUtil.arrayLength(saFields);
	    
	    if(fieldCount > 1)
	    {
	        try
	        {
	            formTrigger = Integer.parseInt(saFields[0]);
	        }
	        catch(Exception e)
	        {
	            formTrigger = SupplementalForm.TRIGGER_UNKNOWN;
	            e.printStackTrace();
	        }
	        formID = EcUtil.convertNullTrim(saFields[1]);
	        
	        if(fieldCount > 3)
	        {
	            // An unreadable count stays 0, so no answers are read and the fields from position
	            // 3 on are taken as dateTime, tempID and numPhotos.
	            int formElementCount = 0;
	            try
	            {
	                formElementCount = Integer.parseInt(saFields[2]);
	            }
	            catch(Exception e)
	            {
	                e.printStackTrace();
	            }
	            int idx = 3;
	            
	            // The loop also stops at the end of the fields if the count overstates them. For
	            // example "3|F1|2|a|b|dt|t1|1" reads answers from positions 3 and 4, then dateTime
	            // "dt", tempID "t1" and one photo.
	            for(int feCntr = 0; feCntr < formElementCount && idx < fieldCount; feCntr++, idx++)
	            {
	                SupplementalFormElementAnswer tmpFormAnswer = new SupplementalFormElementAnswer(saFields[idx]);
	                vFormElementAnswers.addElement(tmpFormAnswer);
	            }
	            
	            if(idx < fieldCount)
	            {
	                occurredDateTime = EcUtil.convertNullTrim(saFields[idx]);
	            }
                idx++;
                if(idx < fieldCount)
                {
                    tempID = EcUtil.convertNullTrim(saFields[idx]);
                }
                idx++;
                if(idx < fieldCount)
                {
                    try
                    {
                        numPhotos = Integer.parseInt(saFields[idx]);
                    }
                    catch(Exception e)
                    {
                        numPhotos = 0;
                        e.printStackTrace();
                    }
                }
	        }
	    }
	}
	
	public int getTriggerType()
	{
	    return formTrigger;
	}
	
	public String getFormID()
	{
	    return formID;
	}
	
    private String generateTempID()
    {
        return ApplicationData.app.getData().DriverID + "-" + EcUtil.valueOf(EcUtil.currentTimeMillis());
    }
    
    /**
     * Generates an ID from the driver ID and the current millis when none was stored or parsed,
     * and keeps it for later calls.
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
	
    public String getDisplayString(int listRow)
    {
        String ret = "";
        
        return ret;
    }
    
    public String getUpdateNote()
    {
        String ret = "";
        
        return ret;
    }
    
    public Object getUpdateData()
    {
        Object retData = null;
        
        StringBuffer sBuf = new StringBuffer();
        
        // update must be formated...
        // Trigger!FormID!DateTimeStr!numOfElementAnswers!ElementID+Status+Answer!...!numPhotos!tempID=...:tempID=...
        sBuf.append(SupplementalForm.getTriggerName(formTrigger));
        sBuf.append("!");
        sBuf.append(formID);
        sBuf.append("!");
        sBuf.append(occurredDateTime);
        sBuf.append("!");
        
        // add the form element answers as string data...
        sBuf.append(EcUtil.valueOf(vFormElementAnswers.size()));
        sBuf.append("!");
        
        // Every answer is followed by "!", so the photo count always comes after the last answer's
        // delimiter.
        for(int idx = 0; idx < vFormElementAnswers.size(); idx++)
        {
            SupplementalFormElementAnswer tmpAnswer = (SupplementalFormElementAnswer)vFormElementAnswers.elementAt(idx);
            sBuf.append(tmpAnswer.getUpdateData());
            sBuf.append("!");
        }
        
        sBuf.append(EcUtil.valueOf(numPhotos));
        sBuf.append("!");
        
        // References are written only when tempID is set; for example two photos with tempID
        // "D1-5" give "tempID=D1-5:tempID=D1-5".
        if(numPhotos > 0 && !EcUtil.isNullEmpty(tempID))
        {
            for(int picIdx = 0; picIdx < numPhotos; picIdx++)
            {
                sBuf.append("tempID=");
                sBuf.append(tempID);
                if(picIdx < numPhotos - 1)
                {
                    sBuf.append(":");
                }
            }
        }
        
        retData = sBuf.toString();
        
        return retData;
    }

    /**
     * Writes the fields in the order the string constructor reads them, with the trigger as its
     * number. With no answers, the count "0" is followed directly by the date, temp ID and photo
     * count.
     */
    public String getPersistenceString()
    {
        StringBuffer retData = new StringBuffer();
        
        retData.append(EcUtil.valueOf(formTrigger));
        retData.append("|");
        retData.append(formID);
        retData.append("|");
        retData.append(EcUtil.valueOf(vFormElementAnswers.size()));
        for(int idx = 0; idx < vFormElementAnswers.size(); idx++)
        {
            SupplementalFormElementAnswer tmpFormElemAnswer = (SupplementalFormElementAnswer)vFormElementAnswers.elementAt(idx);
            
            retData.append("|");
            retData.append(tmpFormElemAnswer.getPersistenceString());
        }
        
        retData.append("|");
        retData.append(occurredDateTime);
        
        retData.append("|");
        retData.append(tempID);
        
        retData.append("|");
        retData.append(numPhotos);
        
        return retData.toString();
    }
	
    
}
