/*
 * Parses a plus-separated hub record into an ID and a description, and writes both back in the
 * same order for persistence.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IPersistable;

/*
 * Simple class to hold Hub and its ID
 */
public class HubItem implements IPersistable
{
    public static final Class type = HubItem.class;

    public String hubID;
    public String description;

    public String _text;


    // Constructor
    public HubItem(String s)
    {
        _text = s;
        // Fewer than two parts leave both fields null, so toString returns null; _text keeps the
        // raw input either way.
        String[] vals = EcUtil.sSplit(s,"+");
        if (EcUtil.arrayLength(vals) >= 2)
        {
            hubID = vals[0];
            description  = vals[1];
        }
    }

    public String toString()
    {
        return description;
    }

    /*
     * IPersistable
     */
    public String getPersistenceString()
    {
        StringBuffer sb = new StringBuffer();
        // Writes "id+description+"; a null field becomes the text "null".
        sb.append(hubID + "+");
        sb.append(description + "+");
        return sb.toString();
    }
}
