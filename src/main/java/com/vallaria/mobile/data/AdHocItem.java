/*
 * Holds one ad-hoc event with its POD fields and converts it to and from a "|"-separated
 * persistence string with eight fields, the last being an optional photo URI.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IPersistable;

import java.net.URI;
import java.util.Date;

// ----------------------------------------------------------------------------
//
// Purpose: used to store ad-hoc events and POD.
//      
// ----------------------------------------------------------------------------
public class AdHocItem implements IPersistable {

    public static final Class type = AdHocItem.class;

    public String action = "";
    public String actionDateTime = "";
    public String scanValue = "";
    public String manifestID = "";
    public String podName = "";
    public String podDateTime = "";
    public String podSign = "";
    public URI podPhoto = null;

    /**
     * Fields keep their "" defaults unless the string splits into at least seven parts; the eighth
     * part becomes podPhoto only if it is non-blank and starts with "file:" or "data:".
     */
    public AdHocItem(String s) {

        String[] items = EcUtil.sSplit(s, "|");
        int length = EcUtil.arrayLength(items);

        if (length >= 7) {
            action = items[0];
            actionDateTime = items[1];
            scanValue = items[2];
            manifestID = items[3];
            podName = items[4];
            podDateTime = items[5];
            podSign = items[6];
        }

        // get pod photo from the persistence string
        if (length > 7 && items[7].trim().length() > 0) {
            try {
                if (items[7].startsWith("file:") || items[7].startsWith("data:"))
                    podPhoto = new URI(items[7]);
            } catch (Exception e) {
                e.printStackTrace();
                podPhoto = null;
            }
        }
    }

    /**
     * The action time comes from the clock in the selected stop's time zone; with no selected
     * stop, a null zone and DST on are used.
     */
    public AdHocItem(String action, String scanValue, String podName, String podDateTime,
            String podSign, URI podPhoto) {

        // initiate with current time on selected stop.
        StopItem stop = ApplicationData.app.getData().getSelectedStop();
        String stopTZ = stop == null ? null : stop.getTimezone();
        boolean bUsesDST = stop == null ? true : stop.bUsesDST;
        Date date1 = new Date(EcUtil.currentTimeMillis());

        this.action = action;
        this.actionDateTime = EcUtil.getDateTimeStr(date1, stopTZ, bUsesDST,
                true, true);
        this.scanValue = scanValue;
        // The manifest ID is taken from the application data, not from the caller.
        this.manifestID = ApplicationData.app.getData().ManifestID;
        this.podName = podName;
        this.podDateTime = podDateTime;
        this.podSign = podSign;
        this.podPhoto = podPhoto;
    }

    public String getPersistenceString() {
        StringBuffer sb = new StringBuffer();
        sb.append(action + "|");
        sb.append(actionDateTime + "|");
        sb.append(scanValue + "|");
        sb.append(manifestID + "|");
        sb.append(podName + "|");
        sb.append(podDateTime + "|");
        sb.append(podSign + "|");
        // A null photo is written as an empty field, which the parsing constructor maps back to
        // null through its blank check.
        sb.append((podPhoto == null ? "" : podPhoto.toString()) + "|");
        return sb.toString();
    }
}
