/*
 * Holds one answer to a form element: trigger, form ID, element ID, answer text and a status code.
 * It is built directly with validated IDs or parsed from the '+'-delimited text that
 * getPersistenceString writes. getUpdateData gives the shorter ElementID+Status+Answer text that
 * SupplementalFormAnswers embeds in its update message.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IPersistable;

/**
 * This class forms the data for an update.
 * 
 * 
 */
public class SupplementalFormElementAnswer implements IPersistable
{
    
    public int formTrigger = SupplementalForm.TRIGGER_UNKNOWN;
    public String formID;
    public String formElementID;
    public String formElementAnswer;
    /**
     * Codes 0, 1 and 2 are sent as "P", "W" and "F" by getUpdateData.
     */
    public int formElementAnswerStatus = 0;
    
	/**
	 * Throws IllegalArgumentException when the form or element ID is null or empty; the answer
	 * itself is not checked.
	 */
	public SupplementalFormElementAnswer(int theTriggerType, String theFormID, String theElementID, String theAnswer, int theAnswerStatus)
	{
	    if(EcUtil.isNullEmpty(theFormID))
	    {
	        throw new IllegalArgumentException("formID arg is null or empty");
	    }
	    if(EcUtil.isNullEmpty(theElementID))
	    {
	        throw new IllegalArgumentException("formElementID arg is null or empty");
	    }
	    
	    formTrigger = theTriggerType;
	    formID = theFormID;
	    formElementID = theElementID;
	    formElementAnswer = theAnswer;
	    formElementAnswerStatus = theAnswerStatus;
	}
	
	/**
	 * Layout: trigger+formID+elementID+status+answer. Fewer than five fields leaves all defaults,
	 * with null IDs. An unreadable trigger becomes TRIGGER_UNKNOWN and an unreadable status
	 * becomes 0.
	 */
	public SupplementalFormElementAnswer(String theElementAnswerStr)
	{
		// note: if any field can contain the field delimiter "+" then this method must be changed to keep multiple spaces
	    String[] saFields = EcUtil.sSplit(theElementAnswerStr, "+");
	    int fieldCount = EcUtil.arrayLength(saFields);
	    
	    if(fieldCount > 4)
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
    	    formElementID = EcUtil.convertNullTrim(saFields[2]);
    	    try
    	    {
    	        formElementAnswerStatus = Integer.parseInt(saFields[3]);
    	    }
    	    catch(Exception e)
    	    {
    	        formElementAnswerStatus = 0;
    	        e.printStackTrace();
    	    }
    	    formElementAnswer = EcUtil.MobileDecode(saFields[4]);
	    }
	}
	
	/**
	 * Looks the element up in the shared registry; returns null if it has not been loaded.
	 */
	public SupplementalFormElement getElement()
	{
	    return SupplementalFormElement.getElement(formElementID);
	}
    
    public Object getUpdateData()
    {
        Object retData = null;
        
        StringBuffer sBuf = new StringBuffer();
        
        // update must be formated...
        // ElementID+Status+Answer
        sBuf.append(formElementID);
        sBuf.append("+");
        
        // A status outside 0 to 2 writes no letter, leaving "E1++" followed by the encoded answer
        // for element "E1".
        switch(formElementAnswerStatus)
        {
            case 0:
            {
                sBuf.append("P");
                break;
            }
            case 1:
            {
                sBuf.append("W");
                break;
            }
            case 2:
            {
                sBuf.append("F");
                break;
            }
        }
        
        sBuf.append("+");
        sBuf.append(EcUtil.MobileEncode(formElementAnswer, true));
        
        retData = sBuf.toString();
        
        return retData;
    }

    /**
     * Fields follow the order the string constructor reads them, with numbers for trigger and
     * status and only the answer encoded.
     */
    public String getPersistenceString()
    {
        StringBuffer retData = new StringBuffer();

        retData.append(EcUtil.valueOf(formTrigger));
        retData.append("+");
        retData.append(formID);
        retData.append("+");
        retData.append(formElementID);
        retData.append("+");
        retData.append(EcUtil.valueOf(formElementAnswerStatus));
        retData.append("+");
        retData.append(EcUtil.MobileEncode(formElementAnswer, true));
        
        return retData.toString();
    }
	
}
