/*
 * Supports reordering the stop list and sending the new job-stop order. getStopList builds the
 * list once and caches it, recording the starting sequence. resequenceStop moves entries in that
 * cached list, so getStopList must run first or moves do nothing. The sequence methods turn a list
 * into "!"-joined job stop IDs, and updateStopSequence stores that text only when it differs from
 * the start, then changes app state or shows a notice when offline.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IAssociatedObjectList;

import java.util.Vector;

public class StopResequenceHandler extends StopListHandler {

	public static final String JOBSTOP_DELIMITER = "!";
	/**
	 * Cached by the first getStopList call; later calls return it and ignore aRefresh.
	 */
	protected Vector vStopList;
	
	/**
	 * Starting sequence that updateStopSequence compares against to detect a change.
	 */
	public String originalSequence = null;
	
	public StopResequenceHandler(IApplication anApp) {
		super(anApp);
	}
	
	public StopResequenceHandler() {
		this(ApplicationData.app);
	}
	
	@Override
	public Vector getStopList(boolean aRefresh) {
		if (vStopList == null) {
			vStopList = super.getStopList(aRefresh);
			
			if (originalSequence == null) {
				originalSequence = getStopSequence();
			}
		}
		
		return vStopList;
	}

	/**
	 * Move the stop in slot from to slot to
	 * @param from index of stop to move from the vStopList
	 * @param to index of stop to move 'from' to in vStopList
	 */
	public void resequenceStop(int from, int to) {
		try {
			// Null lists, equal indices and out-of-range indices leave the list unchanged.
			if (vStopList == null || from == to || from < 0 || from >= vStopList.size() || to < 0 || to >= vStopList.size()) {
				return;
			}
			
			if (originalSequence == null) {
				originalSequence = getStopSequence();
			}
			
			Object removed = vStopList.elementAt(from);
			// Removing first shifts later entries left, then the insert places the item at `to`:
			// moving 0 to 2 in [A,B,C,D] gives [B,C,A,D].
			vStopList.removeElementAt(from);
			vStopList.insertElementAt(removed, to);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected String getJobStopIDs(EcListItem stopItem) {
		String jobStopIDs = "";
		
		// intData indexes appData.vStops; an index outside that range contributes "".
		if (stopItem.intData < 0 || stopItem.intData >= appData.vStops.size()) {
			return jobStopIDs;
		}
		
		// On-demand entries list the pickup stop's IDs and then the delivery stop's, each only
		// while that job stop is incomplete; for example, "5" and "6!7" give "5!6!7". Entries
		// without a matching job use their own stop.
		JobInfo job = FORMAT_ON_DEMAND.equals(stopItem.objData) ? appData.getOnDemandJob(stopItem.intData) : null;
		JobStopInfo jobstop;
		
		if (job != null) {
			jobstop = job.getFirstJobStop(appData);
			if (EcUtil.isInstanceOf(JobStopItem.type, jobstop) && !jobstop.JobStopStatus.equals("C")) {
				jobStopIDs = ((StopItem)appData.vStops.elementAt(((JobStopItem)jobstop).vStopIndex)).getJobStopIDs(JOBSTOP_DELIMITER);
			}
			
			jobstop = job.getLastJobStop(appData);
			if (EcUtil.isInstanceOf(JobStopItem.type, jobstop) && !jobstop.JobStopStatus.equals("C")) {
				if (jobStopIDs.length() > 0) {
					jobStopIDs += JOBSTOP_DELIMITER;
				}
				
				jobStopIDs += ((StopItem)appData.vStops.elementAt(((JobStopItem)jobstop).vStopIndex)).getJobStopIDs(JOBSTOP_DELIMITER);
			}
		} else {
			jobStopIDs = ((StopItem)appData.vStops.elementAt(stopItem.intData)).getJobStopIDs(JOBSTOP_DELIMITER);
		}
		
		return jobStopIDs;
	}
	
	public String getStopSequence() {
		String jobStopSequence = "";
		Object o;
		EcListItem listItem;
		
		if (vStopList != null) {
			// Entries that are not EcListItem are skipped; the others' IDs are joined with "!" in
			// list order.
			for (int i = 0; i < vStopList.size(); i++) {
				o = vStopList.elementAt(i);
				
				if (EcUtil.isInstanceOf(EcListItem.type, o)) {
					listItem = (EcListItem)o;
					
					if (jobStopSequence.length() > 0) {
						jobStopSequence += JOBSTOP_DELIMITER;
					}
					
					jobStopSequence += getJobStopIDs(listItem);
				}
			}
		}
		
		return jobStopSequence;
	}
	
	/**
	 * Stores the jobstop order of this object's stop list so that it is sent
	 * to the server with the next update.
	 */
	public void saveStopSequence(boolean forceSave) {
		this.updateStopSequence(this.getStopSequence(), forceSave);
	}

	public String getStopSequenceIn(IAssociatedObjectList orderedStopList) {
		String jobStopSequence = "";
		Object o;
		EcListItem listItem;
		
		if (orderedStopList != null) {
			for (int i = 0; i < orderedStopList.size(); i++) {
				// Same joining as getStopSequence, but over a list passed in rather than the
				// cached one.
				o = orderedStopList.getObject(i);
				
				if (EcUtil.isInstanceOf(EcListItem.type, o)) {
					listItem = (EcListItem)o;
					
					if (jobStopSequence.length() > 0) {
						jobStopSequence += JOBSTOP_DELIMITER;
					}
					
					jobStopSequence += getJobStopIDs(listItem);
				}
			}
		}
		
		return jobStopSequence;
	}
	
	public void saveStopSequenceIn(IAssociatedObjectList orderedStopList, boolean forceSave) {
		this.updateStopSequence(this.getStopSequenceIn(orderedStopList), forceSave);
	}
	
	protected void updateStopSequence(String jobStopSequence, boolean forceSave) {
		// A changed, non-empty sequence is stored as "manifestsequence|", the manifest ID, "!" and
		// the IDs. An unchanged or empty one is sent only when forceSave is set; otherwise the
		// method moves to state 11 and returns.
		if (!EcUtil.isNullEmpty(jobStopSequence) && !jobStopSequence.equals(this.originalSequence)) {
			appData.stopResequence = "manifestsequence" + "|" + appData.ManifestID + "!" + jobStopSequence;
		} else if (!forceSave) {
			app.transitionState(11);
			return;
		}

		// When there is no network, the user is told the changes will go with the next successful
		// update.
		if (HttpHandler.connectedToNetwork(app)) {
			app.transitionState(3, new Integer(1000007));
		} else {
			app.showOkDialog(3, null, "Your changes will be saved after the next successful update");
		}
	}
}
