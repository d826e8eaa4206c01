/*
 * Holds one job parsed from a '!'-separated record: eight fixed fields, then one slot per job stop
 * in '|'-separated form, then the route number. getPersistenceString writes the same layout, so a
 * saved string parses back into the same fields. Job stops parsed from an ID alone are
 * placeholders; getJobStop swaps them for the full JobStopItem held in ApplicationData.vJobStops,
 * and arePriorJobstopsCompleted uses that lookup to test the order of stops.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IPersistable;

public class JobInfo implements IPersistable
{
    public String JobID = "";
    public String JobNumber = "";
    public String JobSequence = "";
    public String JobStatus = "";
    public String OrderID = "";
    public String OrderNumber = "";
    public int numJobsInOrder = -1;
    public int numJobStops = -1;  // The number of JobStops WE need to do on this Job, not necessarily the total number on the Job
    public String RouteNumber = "";
    public JobStopInfo[] aJobStops;


    public JobInfo(String data)
    {
        this(EcUtil.sSplit(data,"!"));
    }


    /**
     * Reads values[0] to values[7] without a length check, so input needs at least eight entries;
     * an unparsable count becomes -1.
     */
    public JobInfo(String[] values)
    {
        JobID = values[0];
        JobNumber = values[1];
        JobSequence = values[2];
        JobStatus = values[3];
        OrderID = values[4];
        OrderNumber = values[5];
        try { numJobsInOrder = Integer.parseInt(values[6]); }
        catch(NumberFormatException e) { e.printStackTrace();  numJobsInOrder = -1; }

        try { numJobStops = Integer.parseInt(values[7]); }
        catch(NumberFormatException e) { e.printStackTrace(); numJobStops = -1; }

        int pos = 8;
        int len = EcUtil.arrayLength(values);

        // Populate array of JobStops
        if (pos < len && numJobStops > -1)
        {
            // Sized by the declared count, not by how many values remain; slots not reached or
            // given an empty string stay null. Example: "...!2!11!12!R7" yields two placeholder
            // stops and route R7, while "...!0!R7" yields an empty array and route R7.
            aJobStops = new JobStopInfo[numJobStops];
            int stopIndex = 0;
            for (; stopIndex < numJobStops && pos < len; stopIndex++, pos++)
            {
                if (!EcUtil.isNullEmpty(values[pos]))
                    aJobStops[stopIndex] = new JobStopInfo(values[pos]);
            }

            // Last value (following the JobStopInfo array) is the RouteNumber
            if (pos < len)
                RouteNumber = values[pos];
        }
        else
            aJobStops = new JobStopInfo[0];
    }


    /*
     * IPersistable
     */
    public String getPersistenceString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(JobID);
        sb.append("!");
        sb.append(JobNumber);
        sb.append("!");
        sb.append(JobSequence);
        sb.append("!");
        sb.append(JobStatus);
        sb.append("!");
        sb.append(OrderID);
        sb.append("!");
        sb.append(OrderNumber);
        sb.append("!");
        sb.append(Integer.toString(numJobsInOrder));
        sb.append("!");
        sb.append(Integer.toString(numJobStops));

        final int len = EcUtil.arrayLength(aJobStops);
        // Always writes numJobStops slots, with empty text for missing or null stops, which the
        // constructor reads back as null; a count of -1 writes none.
        for (int i = 0; i < numJobStops; i++)
        {
            sb.append("!");
            if (i < len)
            {
                JobStopInfo js = aJobStops[i];
                if (js != null)
                    sb.append(js.getPersistenceString());
            }
        }
        sb.append("!");
        sb.append(RouteNumber);

        return sb.toString();
    }


    public JobStopInfo getJobStop(ApplicationData oAppData, int JobStopIndex)
    {
        JobStopInfo jobStop = null;
        // Out-of-range indexes, including -1 from getLastJobStop on an empty array, return null.
        // Detailed stops come back as stored; oAppData is read only for placeholders, and if no
        // JobStopItem shares the ID the placeholder itself is returned.
        if (aJobStops != null && JobStopIndex >= 0 && JobStopIndex < EcUtil.arrayLength(aJobStops))
        {
            jobStop = aJobStops[JobStopIndex];
            if (jobStop != null && jobStop.isActiveJobStop())
            {
                // Obtain full JobStopInfo data object
                for (int i = 0; i < oAppData.vJobStops.size(); i++)
                {
                    // Linear scan; the first matching JobStopID wins.
                    JobStopItem vJobStop = (JobStopItem)oAppData.vJobStops.elementAt(i);
                    if (vJobStop.JobStopID.equals(jobStop.JobStopID))
                    {
                        jobStop = vJobStop;
                        break;
                    }
                }
            }
        }


        return jobStop;
    }


    public JobStopInfo getFirstJobStop(ApplicationData oAppData)
    {
        return getJobStop(oAppData, 0);
    }


    public JobStopInfo getLastJobStop(ApplicationData oAppData)
    {
        return getJobStop(oAppData, EcUtil.arrayLength(aJobStops) - 1);
    }


    public boolean arePriorJobstopsCompleted(ApplicationData oAppData, String jobStopSequence)
    {
        // An unparsable sequence stays 0 and is treated like the first stop, so the method returns
        // true.
        int jobStopSeqInt = 0;
        try { jobStopSeqInt = Integer.parseInt(jobStopSequence); }
        catch(NumberFormatException e) { e.printStackTrace(); }

        boolean bCompleted = true;

        // Don't need to check anything if this is the first jobstop
        if (jobStopSeqInt > 1)
        {
            // Walks from the last stop back and stops at the first stop with a lower sequence
            // whose status is not "C"; null stops and unparsable sequences are skipped. Example:
            // for sequence "3", stop 1 at "C" and stop 2 at "A" give false.
            for (int i2 = EcUtil.arrayLength(aJobStops) - 1; bCompleted && i2 >= 0; i2--)
            {
                JobStopInfo js2 = getJobStop(oAppData, i2);
                if (js2 == null)
                    continue;
                try
                {
                    int i2JobStopSeq = Integer.parseInt(js2.JobStopSequence);
                    if (i2JobStopSeq < jobStopSeqInt && !"C".equals(js2.JobStopStatus))
                        bCompleted = false;
                }
                catch(NumberFormatException e) { e.printStackTrace(); }
            }
        }

        return bCompleted;
    }


    // Debug code
    public void debugPrint()
    {
        EcUtil.println("JobInfo(): JobID=" + JobID + " JobNumber=" + JobNumber + " JobSequence=" + JobSequence + " JobStatus=" + JobStatus + " OrderID=" + OrderID + " OrderNumber=" + OrderNumber + " numJobsInOrder=" + numJobsInOrder + " numJobStops=" + numJobStops);
        if (aJobStops != null)
        {
            int len = EcUtil.arrayLength(aJobStops);
            for (int i = 0; i < len; i++)
            {
                EcUtil.print("  aJobStops[" + i + "]: ");
                JobStopInfo jobStop = aJobStops[i];
                if (jobStop == null)
                    EcUtil.println("null");
                else
                    jobStop.debugPrint();
            }
        }
    }
}
