/*
 * Builds a selectable list of the job stops that share one stop index, using the base list handler
 * in job-stop choosing format. Each matching JobStopItem from appData.vJobStops is wrapped alone
 * in an aggregate and passed to addStop, and the resulting item carries the stop's numeric ID in
 * intData.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.IApplication;

import java.util.Vector;

///////////////////////////////////////////////////////////////////////////////////////////
// Job Stop List Handler class
public class JobStopListHandler extends StopListHandlerBase
{
    public JobStopListHandler()
    {
        this(ApplicationData.app);
    }

    public JobStopListHandler(IApplication app)
    {
        super(app);

        overrideFormat = FORMAT_CHOOSE_JOBSTOP;
    }

    public Vector getStopList(boolean bAddCompletedMsgStop)
    {
        return getStopList(bAddCompletedMsgStop, false);
    }

    public Vector getStopList(boolean bAddCompletedMsgStop, boolean bShowJobStopInfoOnNextSelection)
    {
        // Defaults to the stop index currently selected in appData.
        return getStopList(appData.iStopIndex, bAddCompletedMsgStop, bShowJobStopInfoOnNextSelection);
    }

    // Scans all jobs of a single stop pointer
    public Vector getStopList(int stopIndex, boolean bAddCompletedMsgStop, boolean bShowJobStopInfoOnNextSelection)
    {
        Vector vStopList = new Vector();

        // A negative index returns an empty list.
        if (stopIndex >= 0)
        {
            // Now display a list of all jobstops that have this stop pointer
            AggregateJobStopInfo a = new AggregateJobStopInfo();
            for (int i = 0; i < appData.vJobStops.size(); i++)
            {
                JobStopItem js = (JobStopItem)appData.vJobStops.elementAt(i);
                if (js.vStopIndex == stopIndex)
                {
                    try
                    {
                        // Parsed before anything is added, so a stop whose ID is not an integer is
                        // skipped and never listed.
                        int jobStopIDint = Integer.parseInt(js.JobStopID);
                        // One aggregate is cleared and reused for each match, so each addStop call
                        // sees exactly one job stop.
                        a.clear();
                        a.add(js);

                        EcListItem item = addStop(vStopList, stopIndex, a, bAddCompletedMsgStop, bShowJobStopInfoOnNextSelection, 0);
                        // addStop may return null, and then no ID is stored.
                        if (item != null)
                            item.intData = jobStopIDint;
                    }
                    catch (NumberFormatException e) { e.printStackTrace(); }
                }
            }
        }

        return vStopList;
    }
}
