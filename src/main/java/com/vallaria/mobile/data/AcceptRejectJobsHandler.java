/*
 * Lists the stops that hold job stops with status "N" or "Q" so the user can check or uncheck
 * them, and turns those choices into accepted stops plus a string of job stop IDs to reject.
 * getStopList stores each stop's job mapping in StopListItem.hJobs, and setLinkedCheckboxes reads
 * those mappings to copy a check mark to every other stop that shares a job. acceptRejectJobs
 * calls processJobs, which records AcceptJob events and builds the reject string, then moves to
 * the next state either at once or after a confirmation dialog. getStopList and processJobs apply
 * the same status rules, so a change to one must be matched in the other.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IAssociatedObjectList;
import com.vallaria.mobile.IState;
import com.vallaria.mobile.Types;
import com.vallaria.mobile.ui.ButtonListener;
import com.vallaria.mobile.ui.ButtonSpec;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AcceptRejectJobsHandler extends StopListHandlerBase {

    public static final Class type = AcceptRejectJobsHandler.class;

    public AcceptRejectJobsHandler() {
        this(ApplicationData.app);
    }

    public AcceptRejectJobsHandler(IApplication app) {
        super(app);
    }

    public Vector getStopList(boolean bReorderMode) {
        Vector vItems = new Vector();
        Hashtable hJobs = new Hashtable();
        AggregateJobStopInfo aggregate = new AggregateJobStopInfo();
        // Parameter 178 is passed to aggregate.add for job stops with status "N" or "Q"; the
        // follow-on branch below always passes false instead.
        boolean bSplitAllOrders = (ParameterSet.getInt(178) > 0);

        for (int iStop = 0; iStop < appData.vStops.size(); iStop++) {

            // When the stop belongs to an on-demand job, only that job's last job stop can be
            // listed; jobStopFirst and jobStopLast are read only in that case.
            JobInfo jobXref = appData.getOnDemandJob(iStop);
            JobStopInfo jobStopFirst = null;
            JobStopInfo jobStopLast = null;

            if (jobXref != null)
                jobStopFirst = jobXref.getFirstJobStop(appData);
            if (jobXref != null)
                jobStopLast = jobXref.getLastJobStop(appData);

            // The aggregate is reused for every stop, so it is reset before each stop's scan.
            aggregate.clear();

            // determine if we have pending/queued job stops with in this stop.
            boolean bFound = false;
            // Every job stop is scanned for every stop, so the work grows with stops times job
            // stops.
            for (int iJobStop = 0; iJobStop < appData.vJobStops.size(); iJobStop++) {

                JobStopItem job = (JobStopItem) appData.vJobStops.elementAt(iJobStop);
                if (job.vStopIndex == iStop) {

                    if (jobXref != null) {
                        // only show first checkbox if last job stop is pending
                        // or queued.
                        if (jobStopLast.JobStopID.equals(job.JobStopID)) {
                            // The last job stop is listed if either end of the job still has
                            // status "N" or "Q"; for example, a first stop at "N" and a last stop
                            // at "C" still lists the last stop.
                            if (jobStopFirst.JobStopStatus.equals("N")
                                    || jobStopFirst.JobStopStatus.equals("Q")
                                    || jobStopLast.JobStopStatus.equals("N")
                                    || jobStopLast.JobStopStatus.equals("Q")) {
                                aggregate.add(job, bSplitAllOrders, true);
                                bFound = true;
                            }
                        }
                    } else {
                        // if job stop is pending, or if its queued, show it.
                        // remove any duplicates.
                        if (job.JobStopStatus.equals("N")
                                || job.JobStopStatus.equals("Q")) {
                            aggregate.add(job, bSplitAllOrders, true);
                            // hJobs is created once outside the stop loop, so a job ID recorded
                            // here lets later job stops of the same job, at this or later stops,
                            // pass the next branch.
                            hJobs.put(job.JobID, job.JobID);
                            bFound = true;
                        } else if (!job.JobStopStatus.equals("C")
                                && !job.JobStopSequence.equals("1")
                                && hJobs.containsKey(job.JobID)) {
                            aggregate.add(job, false, true);
                            bFound = true;
                        }
                    }
                }
            }

            // Stops with no qualifying job stop get no list item.
            if (bFound) {

                EcListItem item = addStop(vItems, iStop, aggregate,
                        bReorderMode, true, 0);

                // save off pointer to the mapping created.
                if (EcUtil.isInstanceOf(StopListItem.type, item)) {
                    ((StopListItem) item).hJobs = aggregate.hJobs;
                }
            }
        }

        hJobs.clear();

        return vItems;
    }

    /**
     * For each job ID in the changed item's hJobs, every other StopListItem in the list whose
     * hJobs holds that ID takes the item's bChecked; checking stop A with job J also checks stop B
     * with job J. Only direct matches change: a stop linked to B by some other job is not updated.
     */
    public void setLinkedCheckboxes(EcListItem item, IAssociatedObjectList list) {

        if (list != null && EcUtil.isInstanceOf(StopListItem.type, item)) {
            StopListItem sitem = (StopListItem) item;

            // jobs that are assigned to this stop.
            if (sitem.hJobs != null) {

                Enumeration eJobIDs = sitem.hJobs.keys();

                while (eJobIDs.hasMoreElements()) {

                    Object key = eJobIDs.nextElement();

                    // set values on all available stops
                    for (int iStop = 0; iStop < list.size(); iStop++) {

                        Object obj = list.getObject(iStop);

                        // The changed item itself is skipped, since its state is the source.
                        if (obj != item
                                && EcUtil.isInstanceOf(StopListItem.type, obj)) {

                            StopListItem stopSet = (StopListItem) obj;
                            if (stopSet.hJobs != null
                                    && stopSet.hJobs.containsKey(key))
                                stopSet.bChecked = item.bChecked;
                        }
                    }
                }
            }
        }
    }

    public void acceptRejectJobs(IState state, IAssociatedObjectList list,
            boolean bAccept) {

        if (list != null) {
            // Parameter 101 equal to 2 selects state 38 when there is nothing to reject, and
            // enables the extra 38 in the output below.
            boolean bNoPopStop = (ParameterSet.getInt(101) == 2);

            String s = processJobs(list, bAccept);

            // if there are no stops to process, goto next state.
            if (EcUtil.isNullEmpty(s)) {

                if (bNoPopStop)
                    app.transitionState(38, EcUtil.TRUE);
                else
                    app.transitionState(3, new Integer(1000007));

                return;
            }

            // if we are only rejecting jobs, leave state.
            if (bNoPopStop) {
                // Recomputed as true only if at least one item is being accepted: checked when
                // accepting, unchecked when rejecting.
                bNoPopStop = false;
                for (int i = 0; i < list.size(); i++) {
                    Object obj = list.getObject(i);

                    if (EcUtil.isInstanceOf(EcListItem.type, obj)) {
                        EcListItem item = (EcListItem) obj;

                        if ((bAccept && item.bChecked)
                                || (!bAccept && !item.bChecked)) {
                            bNoPopStop = true;
                            break;
                        }
                    }
                }
            }

            // Unless parameter 65 is 2, the output is set and the state changes without asking.
            if (ParameterSet.getInt(65) != 2) {
                // The output is the reject string alone, or an array of the string and 38 when
                // some stop is being accepted.
                state.setStateOutput(bNoPopStop ? new Object[] { s,
                        new Integer(38) } : s);
                app.transitionState(3, new Integer(1000005));
                return;
            }

            // Final copies let the anonymous listener read these values.
            final Object jobStopIDs = s;
            final IState state_f = state;

            ButtonListener NoGoBack = new ButtonListener() {
                public void buttonPressed(Object oButtonData) {

                    Object output = jobStopIDs;

                    // The button data is checked as a Boolean; when true, 38 is attached exactly
                    // as in the direct path above.
                    if (EcUtil.isInstanceOf(Types.Boolean_t, oButtonData)) {
                        if (((Boolean) oButtonData).booleanValue()) {
                            output = new Object[] {
                                    jobStopIDs,
                                    new Integer(38) };
                        }
                    }

                    state_f.setStateOutput(output);
                    app.transitionState(3, new Integer(1000005));
                }
            };

            // Accepting rejects the unchecked jobs and rejecting rejects the checked ones, so the
            // wording follows bAccept.
            String sMsg = "Are you sure you want to reject the "
                    + (bAccept ? "unselected" : "selected") + " jobs?";

            // The No button does nothing, so the state and selections stay as they were.
            app.showDialog(47, null, sMsg, new ButtonSpec.Yes(
                    NoGoBack), ButtonSpec.No.NoOp,
                    bNoPopStop ? EcUtil.TRUE : EcUtil.FALSE);

        }
    }

    /**
     * Each list item's intData is taken as a stop index; accepted stops are acknowledged and
     * logged, and rejected job stop IDs that pass the same status rules as getStopList are joined
     * with "!", for example "A!B".
     */
    protected String processJobs(IAssociatedObjectList list, boolean bAccept) {

        String result = "";

        if (list != null) {

            Hashtable currentJobs = new Hashtable();
            // Read once before the loop, so the setting applies to the whole pass.
            boolean sendJobAcceptedMsg = ParameterSet.getCurrent()
                    .shouldSendMessage("AcceptJob");

            for (int i = 0; i < list.size(); i++) {

                Object obj = list.getObject(i);

                if (EcUtil.isInstanceOf(EcListItem.type, obj)) {

                    EcListItem item = (EcListItem) obj;
                    int iStop = item.intData;
                    JobInfo jobXref = appData.getOnDemandJob(iStop);
                    JobStopInfo jobStopFirst = null;
                    JobStopInfo jobStopLast = null;

                    if (jobXref != null)
                        jobStopFirst = jobXref.getFirstJobStop(appData);
                    if (jobXref != null)
                        jobStopLast = jobXref.getLastJobStop(appData);

                    // clear off previous jobs;
                    currentJobs.clear();

                    for (int iJobStop = 0; iJobStop < appData.vJobStops.size(); iJobStop++) {

                        JobStopItem job = (JobStopItem) appData.vJobStops
                                .elementAt(iJobStop);
                        if (job.vStopIndex == iStop) {

                            // we accept the stop when the stop is selected and
                            // item is checked, or when stop is not selected and
                            // item is not checked.
                            if ((bAccept && item.bChecked)
                                    || (!bAccept && !item.bChecked)) {

                                // ackStop runs for every matching job stop, including duplicates
                                // skipped just below.
                                appData.ackStop(iStop);

                                // remove any duplicates.
                                if (currentJobs.containsKey(job.JobID)) {
                                    continue;
                                }

                                String info = "Driver: " + appData.DriverCode
                                        + " JobNumber: " + job.JobNumber
                                        + " Sequence: " + job.JobStopSequence;

                                // create evmt- acknowledged to job stop
                                CreateEventItem etmp = new CreateEventItem(
                                        job.JobStopID, null, "AcceptJob", "",
                                        info, "", "", false, "");

                                // One AcceptJob event per job ID at this stop, keyed to the job
                                // stop ID of its first matching job stop.
                                appData.addEvent(etmp);
                                currentJobs.put(job.JobID, job.JobID);

                                if (sendJobAcceptedMsg) {
                                    // The message handler is created on first use and kept on
                                    // appData for later calls.
                                    if (appData.messageHandler == null)
                                        appData.messageHandler = new MessageHandler(
                                                app);

                                    appData.messageHandler.queueMessageToSend("AcceptJob: "
                                            + info);
                                }
                            } else {
                                // append job stop onto list of jobs to reject
                                if (jobXref != null) {
                                    // only show first checkbox if last job stop
                                    // is pending or queued.
                                    if (jobStopLast.JobStopID
                                            .equals(job.JobStopID)) {
                                        if (jobStopFirst.JobStopStatus
                                                .equals("N")
                                                || jobStopFirst.JobStopStatus
                                                        .equals("Q")
                                                || jobStopLast.JobStopStatus
                                                        .equals("N")
                                                || jobStopLast.JobStopStatus
                                                        .equals("Q")) {

                                            // The separator goes only between IDs, so the string
                                            // never starts or ends with "!".
                                            if (result.length() > 0)
                                                result += "!";

                                            result += job.JobStopID;
                                        }
                                    }
                                } else {
                                    // if job stop is pending, or if its queued,
                                    if (job.JobStopStatus.equals("N")
                                            || job.JobStopStatus.equals("Q")) {

                                        if (result.length() > 0)
                                            result += "!";

                                        result += job.JobStopID;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            currentJobs.clear();
        }

        return result;
    }
}
