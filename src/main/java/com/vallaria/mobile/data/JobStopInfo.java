/*
 * Holds one job stop parsed from a '|'-separated record, in one of two forms. A record with only
 * an ID is a placeholder for a stop whose full data lives in ApplicationData.vJobStops. Longer
 * records fill the scheduling fields, the inherited address pointers and the decoded address text,
 * and later fields are read only when the record is long enough. getPersistenceString writes a
 * placeholder back as its ID alone and a detailed stop in the 25-value layout the constructor
 * reads, and checkPriorJobstopsComplete combines the stop type's configuration bitmask with the
 * owning JobInfo to decide whether earlier stops must be complete first.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IPersistable;

import java.util.Date;

public class JobStopInfo extends Address implements IPersistable
{
    public String JobStopID;
    public String JobID = "";
    public String StopType = "";
    public String ScheduledDate = "";
    public String ScheduledTime = "";
    public String JobStopStatus = "";
    public String ManifestSequence = "";
    public String JobStopSequence = "";

    public String See = "";
    public String Room = "";
    public String Phone = "";

    public String Timezone = "";
    public boolean bUsesDST = true;

    private boolean bActiveJobStop = true;  // bActiveJobStop=true when ignoring all props except JobStopID (i.e this activeJobstopID was parsed from a list of the active jobstop ids)


    public JobStopInfo(String data)
    {
        this(EcUtil.sSplit(data,"|"));
    }

    public JobStopInfo(String[] values)
    {
        JobStopID = values[0];

        int len = EcUtil.arrayLength(values);

        // If file has details, active jobstop = false
        if (len > 1)
        {
            // Any detail at all marks a full stop; indexes 1 to 5 are then read without a check,
            // so such records need at least six values.
            bActiveJobStop = false;

            JobID = values[1];
            StopType = values[2];
            ScheduledDate = values[3];
            ScheduledTime = values[4];
            JobStopStatus = values[5];
            // Records of 30 or more values keep only the first six fields and defaults for the
            // rest.
            if (len < 30)
            {
                // Ignore Address pointers if id 12 or less; otherwise parse them
                if (len > 12)
                {
                    // Indexes 6 to 12 are read together, so a record needs at least 13 values for
                    // any of them, including both sequence fields.
                    namePointer = parsePointer("namePointer", values[6]);
                    addressPointer = parsePointer("addressPointer", values[7]);
                    cityPointer = parsePointer("cityPointer", values[8]);
                    zipPointer = parsePointer("zipPointer", values[9]);
                    dispatchZonePointer = parsePointer("dispatchZonePointer", values[10]);
                    ManifestSequence = values[11];
                    JobStopSequence = values[12];
                }
                if (len > 13)
                    statePointer = parsePointer("statePointer", values[13]);
                if (len > 16)
                {
                    See = values[14];
                    Room = values[15];
                    Phone = values[16];
                }
                if (len > 17 && !EcUtil.isNullEmpty(values[17]))
                    Timezone = values[17];
                // An empty or missing value keeps the default true; any value other than "0" also
                // means true.
                if (len > 18 && !EcUtil.isNullEmpty(values[18]))
                    bUsesDST = ("0".equals(values[18])? false : true);

                // Ignore Address fields if id 19 or less; otherwise parse them
                if (len > 19) name = EcUtil.MobileDecode(values[19]);
                // Text fields at indexes 19 to 24 are decoded with MobileDecode, matching the
                // MobileEncode used in getPersistenceString, and each is read only if present.
                if (len > 20) address = EcUtil.MobileDecode(values[20]);
                if (len > 21) city = EcUtil.MobileDecode(values[21]);
                if (len > 22) state = EcUtil.MobileDecode(values[22]);
                if (len > 23) zip = EcUtil.MobileDecode(values[23]);
                if (len > 24) dispatchZone = EcUtil.MobileDecode(values[24]);
            }

        }
    }

    public boolean isActiveJobStop()
    {
        return bActiveJobStop;
    }


    public Date getScheduledDateTime()
    {
        // Joins date and time with one space and parses them with the stop's own time zone and DST
        // setting.
        return EcUtil.parseDateTimeStr(ScheduledDate + " " + ScheduledTime, Timezone, bUsesDST);
    }


    // Returns a bitmask (parameter 190 is the pickup config, 159 the delivery config)
    public int getRequirePriorJobstopsCompleteConfig()
    {
        int confInt = 0;
        // A "B" stop ORs both bitmasks; any other stop type returns 0, which lets
        // checkPriorJobstopsComplete pass without checking.
        if (StopType.equals("P"))
            confInt = ParameterSet.getInt(190);
        else if (StopType.equals("D"))
            confInt = ParameterSet.getInt(159);
        else if (StopType.equals("B"))
            confInt = ParameterSet.getInt(190) | ParameterSet.getInt(159);

        return confInt;
    }


    public boolean checkPriorJobstopsComplete(ApplicationData oAppData, boolean bLoggingIn)
    {
        boolean bPassed = true;

        int confInt = getRequirePriorJobstopsCompleteConfig();
        // A zero configuration turns the check off.
        if (confInt > 0)
        {
            JobInfo jobInfo = oAppData.getJob(JobID);
            if (jobInfo == null)
            {
                // A job missing from ApplicationData fails the check only while logging in;
                // otherwise the stop passes.
                if (bLoggingIn)
                    bPassed = false;
            }
            else
            {
                boolean bAnytime;

                if (StopType.equals("P") || StopType.equals("D"))
                    bAnytime = EcUtil.isBitSetAtPosition(2, confInt);    // Bit 2 is "ANYTIME"
                else if (StopType.equals("B"))
                {
                    int confInt_P = ParameterSet.getInt(190);
                    int confInt_D = ParameterSet.getInt(159);

                    // For a "B" stop, ANYTIME holds only if each of the two settings is either
                    // zero or has bit 2 set.
                    bAnytime = (confInt_P == 0 || EcUtil.isBitSetAtPosition(2, confInt_P)) &&
                               (confInt_D == 0 || EcUtil.isBitSetAtPosition(2, confInt_D));
                }
                else
                    bAnytime = false;

                // With "ANYTIME" set, prior jobstops are only checked for the last jobstop of the job
                boolean bCheck = true;
                if (bAnytime)
                {
                    try
                    {
                        // Example: with ANYTIME set and numJobStops 3, stops with sequence 1 and 2
                        // pass unchecked and only stop 3 requires the earlier ones to be complete;
                        // an unparsable sequence leaves bCheck true.
                        int jobStopSeqInt = Integer.parseInt(this.JobStopSequence);
                        bCheck = (jobStopSeqInt == jobInfo.numJobStops);
                    }
                    catch(NumberFormatException e) { e.printStackTrace(); }
                }

                if (bCheck)
                    bPassed = jobInfo.arePriorJobstopsCompleted(oAppData, this.JobStopSequence);
            }
        }

        return bPassed;
    }


    /*
     * IPersistable
     */
    public String getPersistenceString()
    {
        // A placeholder writes only its ID, which the constructor reads back as a placeholder.
        StringBuffer sb = new StringBuffer(256);
        sb.append(JobStopID);

        if (!bActiveJobStop)
        {
            sb.append("|");
            sb.append(JobID);
            sb.append("|");
            sb.append(StopType);
            sb.append("|");
            sb.append(ScheduledDate);
            sb.append("|");
            sb.append(ScheduledTime);
            sb.append("|");
            sb.append(JobStopStatus);
            sb.append("|");
            sb.append(Integer.toString(namePointer));
            sb.append("|");
            sb.append(Integer.toString(addressPointer));
            sb.append("|");
            sb.append(Integer.toString(cityPointer));
            sb.append("|");
            sb.append(Integer.toString(zipPointer));
            sb.append("|");
            sb.append(Integer.toString(dispatchZonePointer));
            sb.append("|");
            sb.append(ManifestSequence);
            sb.append("|");
            sb.append(JobStopSequence);
            sb.append("|");
            sb.append(Integer.toString(statePointer));
            sb.append("|");
            sb.append(See);
            sb.append("|");
            sb.append(Room);
            sb.append("|");
            sb.append(Phone);
            sb.append("|");
            sb.append(Timezone);
            // Writes the DST flag as "1" or "0" together with the separators on both sides, so the
            // next field is the encoded name at index 19.
            sb.append(bUsesDST? "|1|" : "|0|");
            sb.append(EcUtil.MobileEncode(name));
            sb.append("|");
            sb.append(EcUtil.MobileEncode(address));
            sb.append("|");
            sb.append(EcUtil.MobileEncode(city));
            sb.append("|");
            sb.append(EcUtil.MobileEncode(state));
            sb.append("|");
            sb.append(EcUtil.MobileEncode(zip));
            sb.append("|");
            sb.append(EcUtil.MobileEncode(dispatchZone));
        }

        return sb.toString();
    }

    // Debug code
    public void debugPrint()
    {
        EcUtil.print("JobStopInfo(): JobStopID=" + this.JobStopID);
        if (bActiveJobStop)
        {
            EcUtil.println(" (in vJobStops)");
        }
        else
        {
            // Each pointer is printed next to what Dictionary returns for it under categories 0 to
            // 5.
            Dictionary d = Dictionary.getInstance();
            EcUtil.println(" JobID=" + JobID + " StopType=" + StopType + " ScheduledDate=" + ScheduledDate + " ScheduledTime=" + ScheduledTime + " JobStopStatus=" + this.JobStopStatus +
                      " name=" + this.name + " namePointer=" + namePointer + "(" + d.get(0, namePointer) + ")" +
                      " address=" + this.address + " addressPointer=" + addressPointer + "(" + d.get(1, addressPointer) + ")" +
                      " city=" + this.city + " cityPointer=" + cityPointer + "(" + d.get(2, cityPointer) + ")" +
                      " state=" + this.state + " statePointer=" + statePointer + "(" + d.get(3, statePointer) + ")" +
                      " zip=" + this.zip + " zipPointer=" + zipPointer + "(" + d.get(4, zipPointer) + ")" +
                      " dispatchZone=" + dispatchZone + " dispatchZonePointer=" + dispatchZonePointer + "(" + d.get(5, dispatchZonePointer) + ")" +
                      " ManifestSequence=" + this.ManifestSequence + " JobStopSequence=" + this.JobStopSequence);
        }
    }
}
