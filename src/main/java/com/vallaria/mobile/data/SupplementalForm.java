/*
 * Keeps a static registry of form definitions, each parsed from a '|'-delimited record of ID,
 * encoded name and '!'-separated element IDs. addOrReplace parses text with the constructor, then
 * overwrites the entry with the same formID or appends a new one. getForm searches that same
 * vector by ID. getPersistenceString rebuilds the record so the constructor can read it back.
 * Trigger constants record what caused a form to be filled in, and getTriggerName turns them into
 * the names sent with answers.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IPersistable;

import java.util.Vector;

public class SupplementalForm implements IPersistable
{
	/**
	 * Shared registry of every loaded form; lookups scan it in order, and IDs stay unique only
	 * while entries are added through addOrReplace.
	 */
	public static Vector vAllForms = new Vector();
	
    public static final int TRIGGER_UNKNOWN = -1;
    public static final int TRIGGER_STOP_COMPLETE = 1;
    public static final int TRIGGER_SIGNATURE = 2;
    public static final int TRIGGER_ARRIVE_LOCATION = 3;
    public static final int TRIGGER_CREATE_EVENT = 4;
    public static final int TRIGGER_LOGIN = 5;
    public static final int TRIGGER_AFTER_POD = 6;
    
    /**
     * Any code without a case, including TRIGGER_UNKNOWN or 0, yields "Unknown"; for example
     * TRIGGER_AFTER_POD gives "After POD".
     */
    public static String getTriggerName(int theTriggerType)
    {
    	String triggerName;
    	
    	switch(theTriggerType)
    	{
	    	case TRIGGER_ARRIVE_LOCATION:
	    	{
	    		triggerName = "ArriveLocation";
	    		break;
	    	}
	    	case TRIGGER_CREATE_EVENT:
	    	{
	    		triggerName = "CreateEvent";
	    		break;
	    	}
	    	case TRIGGER_SIGNATURE:
	    	{
	    		triggerName = "Signature";
	    		break;
	    	}
	    	case TRIGGER_STOP_COMPLETE:
	    	{
	    		triggerName = "StopComplete";
	    		break;
	    	}
    	    case TRIGGER_LOGIN:
    	    {
                triggerName = "Login";
                break;
    	    }
	    	case TRIGGER_AFTER_POD:
    	    {
	            triggerName = "After POD";
                break;
    	    }
	    	default:
	    	{
	    		triggerName = "Unknown";
	    	}
    	}
    	
    	return triggerName;
    }
	
	/**
	 * Linear scan that stops at the first matching ID; an unknown or null ID gives null, since
	 * equals(null) is false.
	 */
	public static SupplementalForm getForm(String theFormID)
	{
	    SupplementalForm selForm = null;
	    int idx = 0;
	    
	    while(idx < vAllForms.size() && selForm == null)
	    {
	    	SupplementalForm tmpForm = (SupplementalForm)vAllForms.elementAt(idx);
	    	if(tmpForm.formID.equals(theFormID))
	    	{
	    		selForm = tmpForm;
	    	}
	    	
	    	idx++;
	    }
	    
	    return selForm;
	}
	
	/**
	 * Returns null instead of throwing when the text is null, blank or has fewer than three
	 * fields, and the registry is left untouched.
	 */
	public static SupplementalForm addOrReplace(String theFormStr)
	{
	    SupplementalForm ret = null;
	    
	    try
	    {
	        ret = new SupplementalForm(theFormStr);
	        SupplementalForm.addOrReplace(ret);
	    }
	    catch(IllegalArgumentException e)
	    {
	        e.printStackTrace();
	    }
	    
	    return ret;
	}
	
	/**
	 * A form with an existing ID overwrites that entry at the same position, so list order is
	 * kept; a new ID is appended, and null is ignored.
	 */
	public static void addOrReplace(SupplementalForm theAddForm)
	{
	    if(theAddForm != null)
	    {
	        boolean bReplaced = false;
	        int idx = 0;
	        
	        while(!bReplaced && idx < vAllForms.size())
	        {
	            SupplementalForm tmpForm = (SupplementalForm)vAllForms.elementAt(idx);
	            if(theAddForm.formID.equals(tmpForm.formID))
	            {
	                vAllForms.setElementAt(theAddForm, idx);
	                bReplaced = true;
	            }
	            
	            idx++;
	        }
	        
	        if(!bReplaced)
	        {
	            vAllForms.addElement(theAddForm);
	        }
	    }
	}
	
	public String formID, formName;
	public String[] aElementIDs;
	public int status;
	
	
	/**
	 * Field 0 is the ID, field 1 the encoded name and field 2 the '!'-joined element IDs, which
	 * are not decoded; extra fields are ignored and status starts at 0. For example
	 * "F1|Safety|e1!e2" gives ID "F1" with elements {"e1","e2"}.
	 */
	public SupplementalForm(String theFormStr)
	{
		if(theFormStr == null)
		{
			throw new IllegalArgumentException("text arg is null");
		}
		else if(theFormStr.trim().length() == 0)
		{
			throw new IllegalArgumentException("text arg is empty");
		}

	    String[] saFields = EcUtil.sSplit(theFormStr, "|");
	    if(EcUtil.arrayLength(saFields) < 3)
	    {
	        throw new IllegalArgumentException("Not enough fields in text arg: " + theFormStr);
	    }
	    
        formID = saFields[0];
        formName = EcUtil.MobileDecode(saFields[1]);
        aElementIDs = EcUtil.sSplit(saFields[2], "!");
	}
	
	/**
	 * Status moves from 0 to any value and from 1 only to 2; every other request leaves it as it
	 * is. For example, with status 1, setStatus(3) returns 1, then setStatus(2) returns 2.
	 */
	public int setStatus(int value)
	{
	    switch(status)
	    {
	    	case 0:
	    	{
	    		status = value;
	    		break;
	    	}
	        case 1:
	        {
	            if(value == 2)
	            {
	                status = value;
	            }
	            break;
	        }
	    }
	    
	    return status;
	}
	
    /**
     * Writes fields in the order the constructor reads them, the name encoded as the constructor
     * decodes it. For example, ids {"a","b"} give "F1|Name|a!b".
     */
    public String getPersistenceString()
    {
        StringBuffer retData = new StringBuffer();

        retData.append(formID + "|");
        retData.append(EcUtil.MobileEncode(formName, true) + "|");
        
        int numElements = EcUtil.arrayLength(aElementIDs);
        for(int idx = 0; idx < numElements; idx++)
        {
            if(idx > 0)
            {
                retData.append("!");
            }
            
            retData.append(aElementIDs[idx]);
        }

        return retData.toString();
    }
    
}
