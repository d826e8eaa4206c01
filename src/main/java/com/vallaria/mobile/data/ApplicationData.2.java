package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IGPS;
import com.vallaria.mobile.ui.ButtonListener;
import com.vallaria.mobile.ui.ButtonSpec;
import java.util.Date;
import java.util.Vector;

public class ApplicationData {

    /**
     * Shared by every ApplicationData instance and must be set before any method that uses it.
     */
    public static IApplication app;

    // Platform ids: 0 MIDP, 1 Android, 2 Windows Mobile, 3 iOS, 4 Windows Phone, 5 Android MAUI, 6 iOS MAUI
    public static String getPlatformName(int platform)
    {
        switch(platform)
        {
        case 0:
            return "MIDP";
        case 1:
            return "Android";
        case 2:
            return "WindowsMobile";
        case 3:
            return "iOS";
        case 4:
            return "WindowsPhone";
        case 5:
            return "Android_MAUI";
        case 6:
            return "iOS_MAUI";
        }
        
        return "Unknown";
    }

    //IGPS
    public IGPS gps = null;

    protected boolean setGPS()
    {
        // The GPS is looked up only once it is found. While the device returns null, each call
        // retries.
        if (gps == null)
            gps = app.getDevice().getGPS();

        return gps != null;
    }

    // vector of JobInfo details
    public Vector vJobInfo;

    // Available stops
    public Vector vStops;			// all stops
    public Vector vJobStops;        // all job stops
    public Vector vJobStopsToSetCompleted;			// job stops to set completed along with the selected stop
	
    // Selected Stop
    // This index maps into the vStops vector
    public int iStopIndex = -1;
    
    // boolean indicating whether the manifest is an optimized manifest
    public boolean bOptimizedManifest = false;


    public String getAlertFallback(int alertType)
    {
        int platform = app.getPlatform();
        String fallbackAlertFile = null;

        // Unknown alert types fall back to "info". Platforms 1 and 5, the Android ids, use ".mp3"
        // and all others ".wav", e.g. type 2 on Android gives "warning.mp3".
        String ext = ".wav";

        // Android platforms use mp3 sounds
        if (platform == 1 || platform == 5)
            ext = ".mp3";

        switch (alertType)
        {
            case 0:
            default:
                fallbackAlertFile = "info";
            break;
            case 1:
                fallbackAlertFile = "confirmation";
            break;
            case 2:
                fallbackAlertFile = "warning";
            break;
            case 3:
                fallbackAlertFile = "error";
            break;
            case 4:
                fallbackAlertFile = "alarm";
            break;
        }
        
        fallbackAlertFile += ext;
        
        return fallbackAlertFile;
    }

    // Verify the optimized manifest status
    public boolean checkOptimizedManifest()
    {
        int requireOptimizedManifest = ParameterSet.getInt(171);
        // Only value 2 of parameter 171 blocks unoptimized manifests. Any other value lets
        // processing continue.
        if(requireOptimizedManifest == 2 && !bOptimizedManifest)
        {
            // We need to show an error message and abort processing the invoking event
            String msg = "You must optimize this manifest before any stops can be completed";
            app.showOkDialog(66, null, msg);
            return false;
        }
        return true;
    }

    // Verify that all jobs for prior stops were completed
    public boolean checkPriorStopsComplete(int stopIndex)
    {
        return checkPriorStopsComplete(stopIndex, null, null, null, null);
    }

    public boolean checkPriorStopsComplete(int stopIndex, ButtonListener noWarningListener, Object noWarningObj)
    {
        return checkPriorStopsComplete(stopIndex, noWarningListener, noWarningObj, null, null);
    }

    public boolean checkPriorStopsComplete(int stopIndex, ButtonListener noWarningListener, Object noWarningObj, ButtonListener warningListener, Object warningObj)
    {
        boolean priorStopsCompleteOK = true;

        // Check for previous prior stops complete
        int enforceCompleteStops = ParameterSet.getInt(200);

        // An index outside vStops, or a non-positive parameter 200, skips the check and counts as
        // complete.
        if (enforceCompleteStops > 0 && stopIndex >= 0 && stopIndex < vStops.size())
        {
            priorStopsCompleteOK = true;

            // Go through stops from the beginning
            for (int stop = 0; priorStopsCompleteOK && stop < stopIndex; stop++)
            {
                // Test the stop's job stops
                StopItem interStop = (StopItem) vStops.elementAt(stop);

                // Status is compared case-insensitively, so "c" also counts as complete.
                for (int jobStop = 0; priorStopsCompleteOK && jobStop < interStop.vJobStops.size(); jobStop++)
                    if (!"C".equals(((JobStopItem) interStop.vJobStops.elementAt(jobStop)).JobStopStatus.toUpperCase()))
                        priorStopsCompleteOK = false;
            }
        }

        // With parameter 200 above 2, an incomplete stop shows no dialog and calls no listener,
        // but still returns false.
        if(!priorStopsCompleteOK)
        {
    		String msg = "This stop is not the next stop on the manifest.\n\nPlease complete the stops in the sequence specified on the manifest.";
    		if (ParameterSet.getInt(101) > 0)
    		    msg += "\n\nYou may manually resequence stops to set your intended order using the Re-Sequence option in the menu bar on the stop list.";

            // We need to show an error message and abort processing the invoking event
    		switch (enforceCompleteStops)
    		{
    		// Alert
    		case 1:
    		    // Here the warning listener runs right after the dialog is shown, not when it is
    		    // dismissed.
    		    app.showOkDialog(65, null, msg);
    		    if (warningListener != null)
    		        warningListener.buttonPressed(warningObj);
    		break;
    		// Warning
    		case 2:
    	        // Ok goes to the warning listener, and Override proceeds through the no-warning
    	        // listener.
    	        ButtonSpec btn1 = new ButtonSpec("Override", noWarningObj, noWarningListener);
    	        app.showDialog(65, null, msg, new ButtonSpec.Ok(warningObj, warningListener), btn1);
    		break;
    		}
        }
        else if (noWarningListener != null)
            noWarningListener.buttonPressed(noWarningObj);

        return priorStopsCompleteOK;
    }

    // Checks whether the selected stop may be completed and starts completing it
    public void checkChooseStopComplete()
    {
        // Job stops marked for completion start empty on every attempt.
        vJobStopsToSetCompleted.removeAllElements();

        StopItem stop = getSelectedStop();
        if (stop != null)
        {
            int complete = ParameterSet.getInt(44);
            int requirePriorCompleteConfig = stop.getRequirePriorJobstopsCompleteConfig();
            boolean completedPriorJobstop = true;

            // Decide whether the user has to choose the job stops to complete
            boolean chooseJobStops = (complete > 0 || requirePriorCompleteConfig > 0)
                && (setDefaultCompletedJobStops() == 0 || (complete == 1 && stop.numJobStops > 1));

            // Prior job stops are checked only when the user is not sent to choose job stops. The
            // loop stops at the first incomplete one.
            if (!chooseJobStops && requirePriorCompleteConfig > 0)
                for (int jobStop = 0; completedPriorJobstop && jobStop < stop.vJobStops.size(); jobStop++)
                    completedPriorJobstop = ((JobStopItem) stop.vJobStops.elementAt(jobStop)).checkPriorJobstopsComplete(this, false);

            if (chooseJobStops)
            {
                app.transitionState(18);
                return;
            }

            // Parameter 44 set skips both the pickup and prior-stop checks. The pickup check comes
            // first, so its dialog wins when both fail.
            if (complete == 0 && ParameterSet.getInt(105) > 0 && !stop.isPickupCompleted(app))
            {
                app.showOkDialog(46, "Pickup not done",
                    "The corresponding pickup stop has not been completed yet.  You cannot complete this stop until you complete the pickup.");
                return;
            }

            if (complete == 0 && !completedPriorJobstop)
            {
                app.showOkDialog(46, "Previous stops not done",
                    "You cannot complete this stop until you complete the previous stops for the jobs on this stop.");
                return;
            }

            // Only after every check passes does parameter 50 divert to state 10 instead of
            // completing directly.
            if (ParameterSet.getInt(50) > 0)
            {
                app.transitionState(10);
                return;
            }

            processStopComplete();
        }
    }

    // Starts completing the selected stop from its first job stop
    public void processStopComplete()
    {
        processStopComplete(0);
    }


    // Sums pieces and weights for a job stop, from its piece list or its order/stop values
    // returns array of values { Pickup Pieces, Delivery Pieces, Pickup Weight, Delivery Weight,
    //                           piece list used (1/0), linked delivery stop found (1/0) }
    public float[] getPiecesWeight(JobStopItem item, float[] in, int[] stopsWithJobsDelivered, boolean bAssumeComplete)
    {
        float totalPiecesP = 0;
        float totalPiecesD = 0;
        float totalWeightP = 0;
        float totalWeightD = 0;
        float iPieces = 0;
        float weight = 0;
        int iPieceQty = 1;
        boolean usedPieceList = false;
        boolean intermediateStop = false;
        
        String piecesVal = "", weightVal = "";
        
        if (item != null)
        {
            if (item.vPieces.size() > 0)
            {
                usedPieceList = true;

                for (int pieceInd = 0; pieceInd < item.vPieces.size(); pieceInd++)
                {
                    PieceItem pieceItem = (PieceItem) item.vPieces.elementAt(pieceInd);
                    
                    if (!EcUtil.isNullEmpty(pieceItem.Pieces))
                    {
                        try
                        {
                            // A missing or unparsable quantity counts as 1 piece. A non-integer
                            // such as "2.5" also falls back to 1.
                            iPieceQty = Integer.parseInt(pieceItem.Pieces);
                        }
                        catch(NumberFormatException e)
                        {
                            e.printStackTrace();
                            iPieceQty = 1;
                        }
                    }
                    else
                    {
                        iPieceQty = 1;
                    }

                    if (!EcUtil.isNullEmpty(pieceItem.Weight))
                    {
                        try
                        {
                            weight = Float.parseFloat(pieceItem.Weight);
                        }
                        catch(NumberFormatException e)
                        {
                            e.printStackTrace();
                            weight = 0;
                        }
                    }
                    else
                    {
                        weight = 0;
                    }

                    if (pieceItem.PieceAction.equals("P"))
                    {
                        // With bAssumeComplete set, a pickup piece counts only if its status is
                        // "+", and a delivery piece only if it is "-".
                        if (!bAssumeComplete || pieceItem.PieceActionStatus.equals("+"))
                        {
                            totalPiecesP += iPieceQty;
                            totalWeightP += weight;
                            if (stopsWithJobsDelivered != null && pieceItem.linkedJobStopIDs.length() > 0)
                            {
                                // linkedJobStopIDs holds colon-separated job stop IDs. Each ID
                                // counts once, against the first job stop in vJobStops with that
                                // ID.
                                String[] deliveryStops = EcUtil.sSplit(pieceItem.linkedJobStopIDs, ":");
                                int numStops = EcUtil.arrayLength(deliveryStops);
                                for (int st = 0; st < numStops; st++)
                                {
                                    for (int j = 0; j < vJobStops.size(); j++)
                                    {
                                        JobStopItem jobItem = (JobStopItem) vJobStops.elementAt(j);
                                        if (jobItem.JobStopID.equals(deliveryStops[st]))
                                        {
                                            try
                                            {
                                                // An ID whose job stop has a vStopIndex outside
                                                // stopsWithJobsDelivered is caught here, so only an
                                                // increment that succeeds sets the linked delivery
                                                // flag.
                                                stopsWithJobsDelivered[jobItem.vStopIndex]++;
                                                intermediateStop = true;
                                            }
                                            catch(Exception e)
                                            {
                                                e.printStackTrace();
                                            }
                                        
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else if (pieceItem.PieceAction.equals("D"))
                    {
                        if (!bAssumeComplete || pieceItem.PieceActionStatus.equals("-"))
                        {
                            totalPiecesD += iPieceQty;
                            totalWeightD += weight;
                        }
                    }
                }
            }
            else
            {
                // A job stop with numOrderStops "2" takes pieces and weight from the order rather
                // than from the stop.
                if (item.numOrderStops.equals("2"))
                {
                    piecesVal = item.OrderPieces;
                    weightVal = item.OrderWeight;
                }
                else
                {
                    piecesVal = item.Pieces;
                    weightVal = item.Weight;
                }
                
                // If parsing fails, the pieces or weight stay 0.
                if (!EcUtil.isNullEmpty(piecesVal))
                {
                    try
                    {
                        iPieces = Integer.parseInt(piecesVal);
                    }
                    catch(NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                }
                
                if (!EcUtil.isNullEmpty(weightVal))
                {
                    try
                    {
                        weight = Float.parseFloat(weightVal);
                    }
                    catch(NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                }
                
                if(item.StopType.equals("P"))
                {
                    totalPiecesP += iPieces;
                    totalWeightP += weight;
                }
                else if(item.StopType.equals("D"))
                {
                    totalPiecesD = iPieces;
                    totalWeightD += weight;
                }
            }
        }

        // A fresh array is returned only when in is null.
        float [] ret = { 0, 0, 0, 0, 0, 0 };
        // Fill the vector with Piece and Weight values that
        // we may have for this job
        if (in == null)
        {
            ret[0] = totalPiecesP;
            ret[1] = totalPiecesD;
            ret[2] = totalWeightP;
            ret[3] = totalWeightD;
            ret[4] = (usedPieceList ? 1 : 0);
            ret[5] = (intermediateStop ? 1 : 0);
        }
        else
        {
            // Sums are added only when in has at least 4 entries, and the flags only at 5 and 6.
            // For example, in = {2, 0, 1.5, 0} plus one pickup piece of qty 3 and weight 2 becomes
            // {5, 0, 3.5, 0} with no flags. The caller's array is returned, not a copy.
            int size = EcUtil.arrayLength(in);
            if (size > 3)
            {
                in[0] = in[0] + totalPiecesP;
                in[1] = in[1] + totalPiecesD;
                in[2] = in[2] + totalWeightP;
                in[3] = in[3] + totalWeightD;
            }
            if (size > 4)
                in[4] = (usedPieceList ? 1 : 0);
            if (size > 5)
                in[5] = (intermediateStop ? 1 : 0);
            ret = in;
        }
        return ret;
    }

    // Get a JobStop from the stored jobs, if there are any
    public JobStopItem getJobStop(String jobStopID)
    {
        // A null or empty ID returns null without scanning. Otherwise the first matching job stop
        // is returned.
        if (!EcUtil.isNullEmpty(jobStopID))
        {
            for (int i = 0; i < vJobStops.size(); i++)
            {
                JobStopItem item = (JobStopItem) vJobStops.elementAt(i);
                if (item.JobStopID.equals(jobStopID))
                    return item;
            }
        }
        
        return null;
    }

    // Get a JobInfo from the current stored jobs, if there are any
    public JobInfo getJob(String jobID)
    {
        // A null jobID never matches, so null is returned.
        for (int i = 0; i < vJobInfo.size(); i++)
        {
            JobInfo jobInfo = (JobInfo) vJobInfo.elementAt(i);
            if(jobInfo.JobID.equals(jobID))
                return jobInfo;
        }
        
        return null;
    }

    public JobInfo getOnDemandJob()
    {
        return getOnDemandJob(iStopIndex);
    }
    
    public JobInfo getOnDemandJob(int checkStopIndex)
    {
        // A stop is on-demand only when parameter 52 is 1 and exactly one job stop sits on it,
        // whose job has exactly 2 job stops. The loop breaks at a second match, since the count is
        // already disqualifying.
        if (ParameterSet.getInt(52) == 1 && checkStopIndex >= 0 && checkStopIndex < vStops.size())
        {
            int numJobStops = 0;
            JobInfo onDemandJob = null;
            // Get all the job stops for the specified stop
            // Figure out if they relate to exactly 1 job's pickup and delivery stop
            for (int i = 0; i < vJobStops.size(); i++)
            {
                JobStopItem jobStop = (JobStopItem) vJobStops.elementAt(i);
                if (jobStop.vStopIndex == checkStopIndex)
                {
                    onDemandJob = getJob(jobStop.JobID);
                    numJobStops++;
                    if (numJobStops > 1)
                        break;
                }
            }
            if (numJobStops == 1 && onDemandJob != null && onDemandJob.numJobStops == 2)
                return onDemandJob;
        }
        return null;
    }

    public String getOnDemandJobStatus()
    {
        return getOnDemandJobStatus(iStopIndex);
    }
    
    public String getOnDemandJobStatus(int checkStopIndex)
    {
        JobInfo onDemandJob = getOnDemandJob(checkStopIndex);
        if (onDemandJob != null)
        {
            JobStopInfo firstJobStop = onDemandJob.getFirstJobStop(this);
            JobStopInfo lastJobStop = onDemandJob.getLastJobStop(this);
            // If either one is Q, then that's the status
            if (firstJobStop.JobStopStatus.equals("Q") || lastJobStop.JobStopStatus.equals("Q"))
                return "Q";
            // Both are complete so the job is complete
            if (firstJobStop.JobStopStatus.equals("C") && lastJobStop.JobStopStatus.equals("C"))
                return "D";
            // If the pickup is complete then the job status is P
            if (firstJobStop.JobStopStatus.equals("C"))
                return "P";
            // Else it's the pickup's status
            return firstJobStop.JobStopStatus;
        }
        // An empty string means the stop is not an on-demand job.
        return "";
    }

    /** Gets the color for the job item
     * @param job JobInfo job object pertaining to route item
     * @return Color of the job
     */
    public int getJobColor(JobStopItem stopItem, JobInfo job)
    {
        String jobStopStatus = "";
        if (job != null)
        {
            // Once the pickup is complete the job is shown as a delivery
            if (job.getFirstJobStop(app.getData()).JobStopStatus.equals("C"))
                jobStopStatus = "D";
            else
                jobStopStatus = "P";
        }
        else if (stopItem != null)
            jobStopStatus = stopItem.StopType;

        return getJobColor(jobStopStatus);
    }
    
    public int getJobColor(String jobStopStatus)
    {
        // Integer.MIN_VALUE is returned for null or unmatched statuses.
        int color = Integer.MIN_VALUE;
        if (jobStopStatus != null)
        {
            // The status will either be P or D to differentiate the color of job based on the status
            if (jobStopStatus.equals("P"))
                color = -14492382;
            else if (jobStopStatus.equals("D"))
                color = -43691;
            else if (jobStopStatus.equals("B"))
                color = -2237150;
        }	
        return color;
    }

    public int[] getTimeColors(JobInfo job)
    {
        int [] colors = { Integer.MIN_VALUE, Integer.MIN_VALUE };

        if (job != null)
        {
            for (int i = 0; i < 2; i++)
            {
                JobStopInfo jobStop = null;
                if (i == 0)
                {
                    jobStop = job.getFirstJobStop(this);
                    // A completed first job stop keeps its slot at Integer.MIN_VALUE, so only an
                    // outstanding pickup gets a time color.
                    if (jobStop != null && jobStop.JobStopStatus.equals("C"))
                        continue;
                }
                else
                    jobStop = job.getLastJobStop(this);

                if (jobStop != null)
                {
                    Date sched = EcUtil.parseDateTimeStr(jobStop.ScheduledDate + " " + jobStop.ScheduledTime, jobStop.Timezone, jobStop.bUsesDST);
                    if (sched != null)
                    {
                        long timeDiff = sched.getTime() - EcUtil.currentTimeMillis();
                        // A schedule exactly at the current time counts as late. Only a strictly
                        // positive difference is on time.
                        if (timeDiff > 0)
                            colors[i] = -14492382;
                        else
                            colors[i] = -43691;
                    }
                }
            }
        }
        
        return colors;
    }

    public int getTimeColor(StopItem stop)
    {
        if (stop != null)
        {
            Date sched = EcUtil.parseDateTimeStr(stop.ScheduledDate + " " + stop.ScheduledTime, stop.getTimezone(), stop.bUsesDST);
            // An unparsable date or time returns Integer.MIN_VALUE, not a late color.
            if (sched != null)
            {
                long timeDiff = sched.getTime() - EcUtil.currentTimeMillis();
                if (timeDiff > 0)
                    return -14492382;
                else
                    return -43691;
            }
        }
        
        return Integer.MIN_VALUE;
    }

}
