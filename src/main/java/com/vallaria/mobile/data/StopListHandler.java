/*
 * Builds the displayed stop list for the manifest by gathering ApplicationData job stops by
 * vStopIndex and passing each group to the base class's addStop. sortOrder is static, so it is
 * shared by every handler. A distance sort (2) falls back to 0 when GPS is off, there is no fix,
 * or the fix is fake, and the fallback remains for later calls. For on-demand jobs, only the stop
 * holding the job's last job stop adds an entry.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.GPSFix;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IGPS;

import java.util.Vector;

public class StopListHandler extends StopListHandlerBase {
	/**
	 * 2 sorts by distance and 0 by dispatch order; getStopList may reset it to 0.
	 */
	public static int sortOrder;

	public StopListHandler() {
		this(ApplicationData.app);
	}

	public StopListHandler(IApplication anApp) {
		super(anApp);
		
		// make sure ApplicationData is not holding on to any stop selection
		appData.setSelectedStop(-1);
	}
	
	public String getTitle() {
		// The count shown is the size of appData.vStops, not the number of list entries.
		return this.appData.DriverCode + " " + this.appData.ManifestID + "(" + EcUtil.valueOf(this.appData.vStops.size()) + ")";
	}
	
	@Override
	public Vector getStopList(boolean aRefresh) {
		// Each rebuild clears the stop selection and empties the job stops pending completion.
		appData.setSelectedStop(-1);
		appData.vJobStopsToSetCompleted.removeAllElements();
		
		GPSFix currentFix = null;
		
		// sort order 2 sorts by distance, 0 by dispatch order
		if (sortOrder == 2) {
			IGPS aGPS = app.getDevice().getGPS();
			if (aGPS == null || !aGPS.isEnabled()) {
				sortOrder = 0;
				app.showOkDialog(
					49,
					null,
					"GPS is not enabled, showing Dispatch Order instead"
				);
			} else {
				currentFix = aGPS.getLastKnownLocation();
				if (currentFix == null) {
					sortOrder = 0;
					app.showOkDialog(
						49,
						null,
						"Unable to get your current location, showing Dispatch Order instead"
					);
				} else if (currentFix.bIsFakeLocation) {
					sortOrder = 0;
					app.showOkDialog(
						49,
						"Fake GPS detected",
						"Unable to get your true location, showing Dispatch Order instead.\n\n" +
						"Please turn off any fake GPS apps to get your true location\n\n" +
						"If you have already turned off fake GPS, it may take a moment for the change to take effect."
					);
				} else if ((EcUtil.currentTimeMillis() - currentFix.TimeStamp) > (1000 * 60)) {
					// Reached when the fix is over 60,000 ms old; sortOrder stays 2, so the old
					// fix is still used for distances.
					app.showOkDialog(49, null, "Unable to get a recent GPS fix, so distances from your current location may not be accurate");
				}
			}
		}
		
		Vector vList = new Vector();
		AggregateJobStopInfo aggInfo = new AggregateJobStopInfo();
		JobStopItem jobStop;
		
		for (int stopIndex = 0; stopIndex < appData.vStops.size(); stopIndex++) {
			// One aggregate object is reused and cleared for each stop; every stop scans the full
			// job stop list.
			aggInfo.clear();
			
			for (int jobStopIndex = 0; jobStopIndex < appData.vJobStops.size(); jobStopIndex++) {
				jobStop = (JobStopItem)appData.vJobStops.elementAt(jobStopIndex);
				
				if (jobStop.vStopIndex == stopIndex) {
					aggInfo.add(jobStop);
				}
			}
			
			JobInfo job = appData.getOnDemandJob(stopIndex);

			int useStopIndex = stopIndex;
			if (job != null) {
				JobStopInfo pickup = job.getFirstJobStop(appData);
				JobStopInfo delivery = job.getLastJobStop(appData);
				
				// A stop holding any job stop of an on-demand job other than the delivery adds no
				// entry.
				if (delivery.JobStopID.equals(aggInfo.jobStopID)) {
					if (EcUtil.isInstanceOf(JobStopItem.type, pickup) && !pickup.JobStopStatus.equals("C")) {
						// While the pickup is incomplete, the entry uses the pickup's stop index
						// with the delivery stop's aggregated data.
						useStopIndex = ((JobStopItem)pickup).vStopIndex;
						
						EcUtil.println("Selecting PU jobstop for on-demand job " + job.JobNumber);
					} else {
						EcUtil.println("Selecting DL jobstop for on-demand job " + job.JobNumber);
					}
					
					// The fix is passed only for the distance sort.
					addStop(vList, useStopIndex, aggInfo, aRefresh, false, sortOrder, (sortOrder == 2) ? currentFix : null);
				}
			} else {
				addStop(vList, useStopIndex, aggInfo, aRefresh, false, sortOrder, (sortOrder == 2) ? currentFix : null);
			}
		}
		
		return vList;
	}	
}
