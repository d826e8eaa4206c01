/*
 * Defines one element of a supplemental form and keeps a static registry of elements keyed by ID.
 * addOrReplace fills the registry and getElement searches it; answers use getElement to find their
 * element. Each element is parsed from a '|'-delimited record, and getPersistenceString writes all
 * eight fields back in the same order. parseLabel uses a pattern compiled once when the class
 * loads to replace a "date(N years)" token in the label with a date N years from today.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.Factory;
import com.vallaria.mobile.IPersistable;
import com.vallaria.mobile.IRegularExpression;
import com.vallaria.mobile.IRegularExpressionMatch;
import com.vallaria.mobile.Types;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class SupplementalFormElement implements IPersistable
{
    public static final String INITIAL_CHOICE_TEXT = "    -- Please Select --";
    public static final String INITIAL_DATE_TEXT = "-- Set Date --";
    public static final String DEFAULT_LABEL_SIGNATURE = "By signing below, I hereby affirm that the information I have provided here is true, accurate, and complete, to the best of my knowledge and belief";
    
    /**
     * Edit type codes; the constructor stores field 3 as a number without checking it against
     * these.
     */
    public static final int EDIT_TYPE_TEXT = -1;
    public static final int EDIT_TYPE_DATE = -2;
    public static final int EDIT_TYPE_PHOTO = -3;
    public static final int EDIT_TYPE_SIGNATURE = -4;
    
    protected static IRegularExpression labelRegExp;      // used to identify tokens in the label and display them in special ways
    
    static {
        try {
            // Group 1 captures the signed count and group 2 captures "year" or "years"; only the
            // letters of "date" are case-insensitive. If the platform cannot supply or compile the
            // pattern, labelRegExp is null and parseLabel returns labels unchanged.
            labelRegExp =
                (IRegularExpression) Factory.getInstance( ApplicationData.app.getPlatform(), Types.IRegularExpression_t );
            labelRegExp.compile ( "[Dd][Aa][Tt][Ee]\\(([+-]*[0-9]+)[ ]*(year[s]?)\\)" );
        } 
        catch (Exception e) 
        {
            EcUtil.printStackTrace( e );
            labelRegExp = null;
        }
    }
    
	/**
	 * Registry of loaded elements; IDs stay unique only while entries go through addOrReplace.
	 */
	public static Vector vAllElements = new Vector();
	public static Hashtable hFormElementValues = new Hashtable();
	
    /**
     * Returns the first element with the given ID, or null when none matches.
     */
    public static SupplementalFormElement getElement(String theElementID)
    {
        SupplementalFormElement selElement = null;
        int idx = 0;
        
        while(idx < vAllElements.size() && selElement == null)
        {
            SupplementalFormElement tmpElem = (SupplementalFormElement)vAllElements.elementAt(idx);
            if(tmpElem.formElementID.equals(theElementID))
            {
                selElement = tmpElem;
            }
            
            idx++;
        }
        
        return selElement;
    }

    /**
     * A non-numeric edit type makes Integer.parseInt throw NumberFormatException, a subclass of
     * IllegalArgumentException. It is therefore also caught here, and the element is skipped.
     */
    public static void addOrReplace(String theElementStr)
    {
        try
        {
            SupplementalFormElement tmpElement = new SupplementalFormElement(theElementStr);
            SupplementalFormElement.addOrReplace(tmpElement);
        }
        catch(IllegalArgumentException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * An existing ID is overwritten in place, keeping its position; a new one is appended.
     */
    public static void addOrReplace(SupplementalFormElement theElement)
    {
        if(theElement != null)
        {
            boolean bReplaced = false;
            int idx = 0;
            
            while(!bReplaced && idx < vAllElements.size())
            {
                SupplementalFormElement tmpElement = (SupplementalFormElement)vAllElements.elementAt(idx);
                if(theElement.formElementID.equals(tmpElement.formElementID))
                {
                    vAllElements.setElementAt(theElement, idx);
                    bReplaced = true;
                }
                
                idx++;
            }
            
            if(!bReplaced)
            {
                vAllElements.addElement(theElement);
            }
        }
    }

    // elements that are displayed for input/selection to the user
    public String formElementID = "";
	public String formElementName = "";
	public String formElementLabel = "";
	public String[] aFormElementValues; // actual labels used for choices
	/**
	 * The check unit, value and message stay empty unless the record has all eight fields.
	 */
	public String formElementCheckUnit = "";
	public String formElementCheckValue = "";
	public String formElementMessage = "";
	
	public int formElementEditType;

	/**
	 * Layout: id|name|label|editType|values|checkUnit|checkValue|message, with every field except
	 * the ID and edit type decoded. Fewer than four fields throws. Values are optional, and the
	 * three check fields are read only when all three are present, so a six- or seven-field record
	 * leaves them empty.
	 */
	public SupplementalFormElement(String theElementStr)
	{
		if(theElementStr == null)
		{
			throw new IllegalArgumentException("text arg is null");
		}
		else if(theElementStr.trim().length() == 0)
		{
			throw new IllegalArgumentException("text arg is empty");
		}
		
		String[] saFields = EcUtil.sSplit(theElementStr, "|");
		if(EcUtil.arrayLength(saFields) < 4)
		{
			throw new IllegalArgumentException("Not enough fields in text arg: " + theElementStr);
		}
		
		formElementID = saFields[0];
		formElementName = EcUtil.MobileDecode(saFields[1]);
		formElementLabel = EcUtil.MobileDecode(saFields[2]);
		formElementEditType = Integer.parseInt(saFields[3]);
		
		if(EcUtil.arrayLength(saFields) > 4 && !EcUtil.isNullEmpty(saFields[4]))
		{
		    // aFormElementValues stays null when field 4 is missing or empty; for example
		    // "E1|Qty|Pick|-1|a!b" yields choices {"a","b"}.
		    aFormElementValues = EcUtil.sSplit(saFields[4], "!");
		    for(int idx = 0, count = EcUtil.arrayLength(aFormElementValues); idx < count; idx++)
		    {
		        aFormElementValues[idx] = EcUtil.MobileDecode(aFormElementValues[idx]);
		    }
		}
		
		if(EcUtil.arrayLength(saFields) > 7)
		{
		    formElementCheckUnit = EcUtil.MobileDecode(saFields[5]).trim();
		    formElementCheckValue = EcUtil.MobileDecode(saFields[6]).trim();
		    formElementMessage = EcUtil.MobileDecode(saFields[7]);
		}
	}
	
    /**
     * parses the current label and returns a new label where any tokens have been replaced with their
     * appropriate value (i.e. Date + 6 years will be replace by an appropriate date value based off of the
     * current date).  Any token that cannot be parsed will remain unchanged in the output label (i.e.
     * a label that is "Date + 4" (missing the 'years' keyword in this case) will remain unchanged in the
     * output label.
     *  
     * @return return an updated label where all tokens have been parsed and replaced with the appropriate
     * value.
     */
    public String parseLabel()
    {
        String curLabel = formElementLabel;
        
        if (labelRegExp != null)
        {
            IRegularExpressionMatch match = labelRegExp.match( curLabel );
            if (match != null)
            {
                // For a label such as "Date(6 years)", group 1 is "6" and group 2 is "years".
                String sVal = match.getSubMatch( 1 );
                if(!EcUtil.isNullEmpty(sVal))
                {
                    try
                    {
                        // The pattern allows a count such as "+-5" that parseInt rejects; it
                        // throws, the exception is caught, and the label is returned unchanged.
                        int val = Integer.parseInt( sVal );
                        String sPeriod = match.getSubMatch( 2 );
                        if (!EcUtil.isNullEmpty( sPeriod ) && sPeriod.startsWith( "year" ))
                        {
                            Date x = EcUtil.addYears( null, val );   // NULL means get current date
                            
                            if (x != null)
                            {
                                // The date is formatted in the selected stop's timezone, or in the
                                // platform's with DST on when no stop is selected.
                                StopItem selStop = ApplicationData.app.getData().getSelectedStop();
                                String strDate = EcUtil.getDateStr( x,
                                    selStop != null ? selStop.getTimezone() : null,
                                    selStop != null ? selStop.bUsesDST : true,
                                    true );
                                String newLabel = match.replace( strDate );
                                // Falls back to the unmodified label if the replacement yields
                                // null.
                                return (newLabel != null) ? newLabel : curLabel;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        EcUtil.printStackTrace( e );
                    }
                }
            }
        }
    
        return curLabel;
    }
    
    /**
     * A null choice list writes an empty field, which the constructor reads back as null. All
     * eight fields are always written, so the check fields survive a round trip.
     */
    public String getPersistenceString()
    {
        StringBuffer retData = new StringBuffer();
        
        retData.append(formElementID + "|");
        retData.append(EcUtil.MobileEncode(formElementName, true) + "|");
        retData.append(EcUtil.MobileEncode(formElementLabel, true) + "|");
        retData.append(EcUtil.valueOf(formElementEditType) + "|");
        
        if(aFormElementValues != null)
        {
            for(int idx = 0, count = EcUtil.arrayLength(aFormElementValues); idx < count; idx++)
            {
                if(idx > 0)
                {
                    retData.append("!");
                }
                retData.append(EcUtil.MobileEncode(aFormElementValues[idx], true));
            }
        }

        retData.append("|");
        retData.append(EcUtil.MobileEncode(formElementCheckUnit, true) + "|");
        retData.append(EcUtil.MobileEncode(formElementCheckValue, true) + "|");
        retData.append(EcUtil.MobileEncode(formElementMessage, true));

        return retData.toString();
    }
	
}
