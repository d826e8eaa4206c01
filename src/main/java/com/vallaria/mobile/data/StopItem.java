/*
 * Groups one or more job stops into a single stop, taking the address and schedule fields from the
 * first job stop passed to the constructor, which then hands it to addJobStop. addJobStop merges
 * each job stop's type, supplemental forms, arrival time and proximity exemption into this stop's
 * own fields. Timezone, latitude and longitude are worked out lazily from vJobStops and kept in
 * fields, so once set they ignore later additions. Status checks, proximity scans and the geofence
 * key all walk vJobStops and read each job stop's fields.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.Device;
import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.GPSFix;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IGPS;
import com.vallaria.mobile.Types;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class StopItem extends Address {
	public static final Class type = StopItem.class;
	
	/**
	 * Holds "P", "D" or "B" once merged by addStopType; getRequirePriorJobstopsCompleteConfig and
	 * shouldCheckProximity branch on these three values.
	 */
	public String StopType = "";
	public int paramSetID = Integer.MIN_VALUE;
	public boolean bAllowConsolidation = true;

	public String Room;
	public String See;
	public String CustomerShipToCode;
	public String CustomerCode;
	public String ScheduledDate;
	public String ScheduledTime;
	public String ArriveDateTime;
	public String ArriveDateTimeSource;
	public String DepartDateTime;
	public String DepartDateTimeSource;
	public boolean bHasOrderPriority = false;
	
	/**
	 * Job stops that make up this stop, appended by addJobStop; the methods below read them in
	 * insertion order.
	 */
	public Vector vJobStops = new Vector();
	
	public String consolidationRoom;
	public String consolidationStreetNumber;
	public String consolidationStreetName;
	public String consolidationName;
	/**
	 * Set by addJobStop to vJobStops.size() after each add.
	 */
	public int numJobStops;
	/**
	 * -1 until a job stop is added; addJobStop then takes the first job stop's value and later
	 * replaces it only with 0. For example, values 2 then 0 give 0, 0 then 3 keep 0, and 2 then 3
	 * keep 2. Any value above 0 makes shouldCheckProximity return false.
	 */
	public int exemptProximity = -1;

	/* supplemental forms per checkin event */
	public Vector[] supFormTriggers = new Vector[1];
	
	public Vector vRegExPieceFormatID4;
	
	/**
	 * Created lazily by addViewedDocument; while it is null, no document counts as viewed except a
	 * null one.
	 */
	public Vector vViewedOrderDocs;
	
	/* first valid latitude/longitude found among the jobstops of this stop */
	public double cachedLatitude = Double.NaN;
	public double cachedLongitude = Double.NaN;
	
	/**
	 * Null means getTimezone has not run yet; getTimezone fills it in and does not recompute while
	 * it is non-null.
	 */
	public String Timezone;
	/**
	 * Overwritten by getTimezone with whether any job stop uses DST.
	 */
	public boolean bUsesDST = true;
	
	public StopItem(JobStopItem jobStop) {
		super(
			jobStop.namePointer, jobStop.name,
			jobStop.addressPointer, jobStop.address,
			jobStop.cityPointer, jobStop.city,
			jobStop.statePointer, jobStop.state,
			jobStop.zipPointer, jobStop.zip,
			jobStop.dispatchZonePointer, jobStop.dispatchZone
		);
		
		this.Room = jobStop.Room;
		this.See = jobStop.See;
		this.CustomerShipToCode = jobStop.CustomerShipToCode;
		this.CustomerCode = jobStop.CustomerCode;
		this.ScheduledDate = jobStop.ScheduledDate;
		this.ScheduledTime = jobStop.ScheduledTime;
		// Copied before addJobStop runs, so addStopType merges the job stop's type with itself and
		// leaves it unchanged.
		this.StopType = jobStop.StopType;
		// Starts empty so that addJobStop's empty check copies the job stop's arrival time and
		// source.
		this.ArriveDateTime = "";
		this.ArriveDateTimeSource = "";
		this.DepartDateTime = "";
		this.DepartDateTimeSource = "";
		
		addJobStop(jobStop);
	}
	
	/* utility method for getting a delimited list of JobStopIDs */
	public String getJobStopIDs(String delimiter) {
		// Joins the JobStopID of each job stop in list order; for example, IDs 11 and 12 with "!"
		// give "11!12". An empty list gives "".
		String ids = "";
		
		if (vJobStops != null) {
			for (int j = 0; j < vJobStops.size(); j++) {
				JobStopItem jobStop = (JobStopItem)vJobStops.elementAt(j);
				
				if (ids.length() > 0) {
					ids += delimiter;
				}
				
				ids += jobStop.JobStopID;
			}
		}
		
		return ids;
	}
	
	public Date getScheduledDateTime() {
		// Java evaluates arguments left to right, so getTimezone runs before bUsesDST is read and
		// may set it first.
		return EcUtil.parseDateTimeStr(ScheduledDate + " " + ScheduledTime, getTimezone(), bUsesDST);
	}
	
	public Date getEarlyDateTime() {
		// Keeps the latest parsed early date/time across job stops: 08:00 and 10:00 give 10:00.
		// Job stops with a blank date or time, or with a value that fails to parse, are skipped.
		// The result is null when none qualify.
		Date earlyDateTime = null;
		Date jobStopDateTime;
		JobStopItem jobStop;
		
		if (vJobStops != null) {
			for (int j = 0; j < vJobStops.size(); j++) {
				jobStop = (JobStopItem)vJobStops.elementAt(j);
				
				if (!EcUtil.isNullEmpty(jobStop.EarlyDate) && !EcUtil.isNullEmpty(jobStop.EarlyTime)) {
					jobStopDateTime = EcUtil.parseDateTimeStr(jobStop.EarlyDate + " " + jobStop.EarlyTime, jobStop.Timezone, jobStop.bUsesDST);
					
					if (jobStopDateTime != null) {
						if (earlyDateTime == null) {
							earlyDateTime = jobStopDateTime;
						} else if (jobStopDateTime.getTime() > earlyDateTime.getTime()) {
							earlyDateTime = jobStopDateTime;
						}
					}
				}
			}
		}
		
		return earlyDateTime;
	}

	/**
	 * Gets the (presumably) most common timezone among all jobstops in this stop.
	 * Falls back to the timezone of the last known GPS location.
	 */
	public String getTimezone() {
		if (Timezone == null) {
			// Being non-null marks the timezone as computed; "" also lets the first job stop's
			// timezone be taken below.
			Timezone = "";
			Hashtable hTimezones = null;
			int numTimezones = 0;
			Integer totalTimezones;
			boolean usesDST = false;
			JobStopItem jobStop;
			
			for (int i = 0; i < vJobStops.size(); i++) {
				jobStop = (JobStopItem)vJobStops.elementAt(i);
				
				// Any job stop that uses DST sets the flag, even one with no timezone.
				if (jobStop.bUsesDST) {
					usesDST = true;
				}
				
				if (!EcUtil.isNullEmpty(jobStop.Timezone)) {
					// While only one distinct timezone has been seen, numTimezones counts it
					// without a table.
					if (EcUtil.isNullEmpty(Timezone)) {
						Timezone = jobStop.Timezone;
						numTimezones++;
					} else if (hTimezones == null && jobStop.Timezone.equals(Timezone)) {
						numTimezones++;
					} else {
						// When a second distinct timezone appears, the table is seeded with the
						// first timezone's running count; after that, every timezone, including
						// the first, is counted through the table. Example: A, A, B, A gives {A:3,
						// B:1}.
						if (hTimezones == null) {
							hTimezones = new Hashtable();
							hTimezones.put(Timezone, new Integer(numTimezones));
							hTimezones.put(jobStop.Timezone, new Integer(1));
						} else {
							totalTimezones = (Integer)hTimezones.get(jobStop.Timezone);
							hTimezones.put(jobStop.Timezone, (totalTimezones != null) ? (new Integer(totalTimezones.intValue() + 1)) : (new Integer(1)));
						}
						
						continue;
					}
				}
			}
			
			// Picks the timezone with the highest count; on a tie, the first one Hashtable's
			// enumeration returns wins.
			if (hTimezones != null) {
				String timezone;
				int maxTimezones = 0;
				Enumeration e = hTimezones.keys();
				
				while (e.hasMoreElements()) {
					timezone = (String)e.nextElement();
					totalTimezones = (Integer)hTimezones.get(timezone);
					
					if (EcUtil.isInstanceOf(Types.Integer_t, totalTimezones)) {
						numTimezones = totalTimezones.intValue();
						if (numTimezones > maxTimezones) {
							Timezone = timezone;
							maxTimezones = numTimezones;
						}
					}
				}
				
				hTimezones.clear();
			}
			
			bUsesDST = usesDST;
			
			// With no timezone on any job stop, falls back to the timezone at the last GPS fix; if
			// there is no GPS or no fix, Timezone stays "" and is not retried.
			if (EcUtil.isNullEmpty(Timezone)) {
				IGPS theGPS = ApplicationData.app.getDevice().getGPS();
				if (theGPS != null) {
					GPSFix theFix = theGPS.getLastKnownLocation();
					if (theFix != null) {
						Timezone = theGPS.getTimezoneForLocation(theFix.getLatitude(), theFix.getLongitude());
					}
				}
			}
		}
		
		return Timezone;
	}
	
	/**
	 * Returns true if this stop is completed.
	 * a stop is completed when all of its added jobstop items are completed.
	 */
	public boolean isCompleted() {
		JobStopItem jobStop;
		// Stops at the first job stop whose status is not "C"; an empty list counts as completed.
		boolean stopIsCompleted = true;
		
		for (int j = 0; stopIsCompleted && (j < vJobStops.size()); j++) {
			jobStop = (JobStopItem)vJobStops.elementAt(j);
			
			if (!jobStop.JobStopStatus.equals("C")) {
				stopIsCompleted = false;
			}
		}
		
		return stopIsCompleted;
	}
	
	public boolean isPickupCompleted(IApplication app) {
		// Job stops with sequence "1" are skipped; for each other job stop, the first job stop of
		// its job must have status "C". An empty list, or no matching first job stop, leaves the
		// result true.
		boolean bComplete = true;
		ApplicationData ad = app.getData();
		
		for (int j = 0; bComplete && (j < vJobStops.size()); j++) {
			JobStopItem jobStop = (JobStopItem)vJobStops.elementAt(j);
			
			if (!jobStop.JobStopSequence.equals("1")) {
				JobInfo job = ad.getJob(jobStop.JobID);
				
				if (job != null) {
					JobStopInfo firstStop = job.getFirstJobStop(ad);
					bComplete = firstStop.JobStopStatus.equals("C");
				} else {
					// Without a JobInfo, scans all job stops in ApplicationData for a different
					// job stop of the same job with sequence "1"; the scan ends at the first
					// incomplete one.
					for (int i = 0; bComplete && (i < ad.vJobStops.size()); i++) {
						JobStopItem nextStop = (JobStopItem)ad.vJobStops.elementAt(i);
						if (
							!nextStop.JobStopID.equals(jobStop.JobStopID) &&
							nextStop.JobID.equals(jobStop.JobID) &&
							nextStop.JobStopSequence.equals("1")
						) {
							bComplete = nextStop.JobStopStatus.equals("C");
						}
					}
				}
			}
		}
		
		return bComplete;
	}
	
	public int getRequirePriorJobstopsCompleteConfig() {
		if (this.StopType.equals("P")) {
			return ParameterSet.getInt(190);
		} else if (this.StopType.equals("D")) {
			return ParameterSet.getInt(159);
		} else if (this.StopType.equals("B")) {
			// A "B" stop combines the pickup and delivery parameter values bitwise; any other type
			// gives 0.
			return ParameterSet.getInt(190) | ParameterSet.getInt(159);
		}
		return 0;
	}
	
	public int checkAckStopAndArriveLocation() {
		JobStopItem jobStop;
		// Returns a bit mask over all job stops: 1 if any has status "N" or "Q", and 2 if any
		// lacks an arrival time or its source. For example, one "N" job stop with no arrival gives
		// 3, and 0 means neither.
		int errors = 0;
		
		for (int j = 0; j < vJobStops.size(); j++) {
			jobStop = (JobStopItem)vJobStops.elementAt(j);
			
			if (jobStop.JobStopStatus.equals("N") || jobStop.JobStopStatus.equals("Q")) {
				errors |= 1;
			}
			
			if (EcUtil.isNullEmpty(jobStop.ArriveDateTime) || EcUtil.isNullEmpty(jobStop.ArriveDateTimeSource)) {
				errors |= 2;
			}
		}
		
		return errors;
	}
	
	/**
	 * Returns true if this stop contains all JobStops in the StopItem passed in.
	 * @param aStopItem the stop to check for containership
	 * @param containsCompleted whether completed JobStops are checked as well
	 * @return true if all active JobStops in aStopItem appear in this StopItem's
	 * vJobStops
	 */
	public boolean containsAllJobStopsIn(StopItem aStopItem, boolean containsCompleted) {
		// Sharing the same Vector returns true even when it is empty, unlike the final check
		// below.
		if (this.vJobStops == aStopItem.vJobStops) {
			return true; // same jobstop list - all are included
		}
		
		JobStopItem a, b;
		int numStopsToCheck = 0, numStopsChecked = 0;
		
		for (int i = 0; i < aStopItem.vJobStops.size(); i++) {
			a = (JobStopItem)aStopItem.vJobStops.elementAt(i);
			
			if (containsCompleted || !a.JobStopStatus.equals("C")) {
				numStopsToCheck++;
				
				for (int j = 0; j < vJobStops.size(); j++) {
					b = (JobStopItem)vJobStops.elementAt(j);
					
					if (b.JobStopID.equals(a.JobStopID)) {
						numStopsChecked++;
						break;
					}
				}
			}
		}
		
		// False when aStopItem has nothing to check, such as when every job stop is completed and
		// containsCompleted is false. Matching is by JobStopID.
		return (numStopsToCheck > 0) && (numStopsToCheck == numStopsChecked);
	}
	
	public void addJobStop(JobStopItem aJobStop) {
		if (aJobStop == null) {
			return;
		}
		
		vJobStops.addElement(aJobStop);
		numJobStops = vJobStops.size();
		addStopType(aJobStop.StopType);
		addFormsForJobstop(aJobStop);
		
		// The first job stop that has an arrival time supplies both the time and its source; later
		// ones do not overwrite it.
		if (EcUtil.isNullEmpty(ArriveDateTime) && !EcUtil.isNullEmpty(aJobStop.ArriveDateTime)) {
			ArriveDateTime = aJobStop.ArriveDateTime;
			ArriveDateTimeSource = aJobStop.ArriveDateTimeSource;
		}
		
		if (!EcUtil.isNullEmpty(aJobStop.OrderPriorityID)) {
			bHasOrderPriority = true; // once true, always true for the life of this obj
		}
		
		if (aJobStop.exemptProximity == 0 || this.exemptProximity == -1) {
			this.exemptProximity = aJobStop.exemptProximity;
		}
	}
	
	protected void addStopType(String aStopType) {
		// Merge rules: an empty type takes the new one, "B" always wins, and "P" with "D" in
		// either order becomes "B". Any other pair keeps the current type, so P plus P stays P and
		// B plus P stays B.
		if (EcUtil.isNullEmpty(this.StopType)) {
			this.StopType = aStopType;
		} else if (aStopType.equals("B")) {
			this.StopType = "B";
		} else {
			if (this.StopType.equals("P") && aStopType.equals("D")) {
				this.StopType = "B";
			} else if (this.StopType.equals("D") && aStopType.equals("P")) {
				this.StopType = "B";
			}
		}
	}
	
	protected void addFormsForJobstop(JobStopItem jobStop) {
		if (jobStop == null || EcUtil.isNullEmpty(jobStop.supplementalForms)) {
			return;
		}
		
		// Entries are separated by "!", and each entry is split on "+" into a check-in event index
		// followed by form names. Pieces 0, A, B add A and B to supFormTriggers[0] without
		// duplicating names already there.
		String[] supForms = EcUtil.sSplit(jobStop.supplementalForms, "!");
		int numSupFormsIn = EcUtil.arrayLength(supForms);
		
		for (int j = 0; j < numSupFormsIn; j++) {
			if (supForms[j].trim().length() < 1) {
				continue;
			}
			
			try {
				String[] supFormPieces = EcUtil.sSplit(supForms[j], "+");
				int numSupFormPieces = EcUtil.arrayLength(supFormPieces);
				
				// An entry with an event but no form is ignored.
				if (numSupFormPieces > 1) {
					int checkinEvent = Integer.parseInt(supFormPieces[0]);
					
					// supFormTriggers starts with one slot, so only event 0 is kept unless the
					// array is replaced; out-of-range events are dropped.
					if (checkinEvent >= 0 && checkinEvent < EcUtil.arrayLength(supFormTriggers)) {
						if (supFormTriggers[checkinEvent] == null) {
							supFormTriggers[checkinEvent] = new Vector();
						}
						
						for (int i = 1; i < numSupFormPieces; i++) {
							if (!supFormTriggers[checkinEvent].contains(supFormPieces[i])) {
								supFormTriggers[checkinEvent].addElement(supFormPieces[i]);
							}
						}
					}
				}
			} catch (Exception e) {
				// A non-numeric event index fails the parse here, and processing continues with
				// the next entry.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true if this document has been viewed.
	 * @param doc the doc to check
	 * @return true when the doc passed in is equal to one of the documents
	 * stored in this stop.  Returns true if doc is null, since all documents
	 * that do not exist have "been viewed".
	 */
	public boolean documentHasBeenViewed(OrderDocItem doc) {
		boolean bViewed = (doc == null);
		
		if (doc != null && this.vViewedOrderDocs != null) {
			int cIndex = 0;
			
			while (!bViewed && cIndex < this.vViewedOrderDocs.size()) {
				if (doc.equals(this.vViewedOrderDocs.elementAt(cIndex))) {
					bViewed = true;
				}
				cIndex++;
			}
		}
		return bViewed;
	}
	
	/**
	 * Remember that this document has been viewed.
	 * @param aDoc the doc that has been viewed
	 */
	public void addViewedDocument(OrderDocItem aDoc) {
		// A null document counts as already viewed and is never stored; documents equal to one
		// already stored are not added again.
		if (!documentHasBeenViewed(aDoc)) {
			if (this.vViewedOrderDocs == null) {
				this.vViewedOrderDocs = new Vector();
			}
			this.vViewedOrderDocs.addElement(aDoc);
		}
	}
	
	/**
	 * Returns the first valid latitude found among the jobstops that make up
	 * this stop; the value is cached once found.
	 */
	public double getLatitude() {
		// The loop condition ends the scan once a value is cached; if no job stop has a valid
		// latitude, the result stays NaN and every call scans again.
		for (int i = 0; Double.isNaN(cachedLatitude) && i < vJobStops.size(); i++) {
			JobStopItem jobstop = (JobStopItem)vJobStops.elementAt(i);
			if (EcUtil.isValidLatitude(jobstop.latitude)) {
				this.cachedLatitude = jobstop.latitude;
			}
		}
		return this.cachedLatitude;
	}
	
	public double getLongitude() {
		// Cached separately from latitude, so the two can come from different job stops when one
		// job stop has only a valid latitude.
		for (int i = 0; Double.isNaN(cachedLongitude) && i < vJobStops.size(); i++) {
			JobStopItem jobstop = (JobStopItem)vJobStops.elementAt(i);
			if (EcUtil.isValidLongitude(jobstop.longitude)) {
				this.cachedLongitude = jobstop.longitude;
			}
		}
		return this.cachedLongitude;
	}
	
	public boolean hasLatLon() {
		return EcUtil.isValidCoordinate(this.getLatitude(), this.getLongitude());
	}
	
	public double proximityTo(IGPS theGPS) {
		// NaN unless parameter 1 is positive and a GPS is given; the last known fix is measured
		// with fixTimeout false.
		if (ParameterSet.getInt(1) > 0 && theGPS != null) {
			return proximityTo(theGPS.getLastKnownLocation(), false);
		}
		return Double.NaN;
	}
	
	/**
	 * Returns the smallest distance from the fix to any jobstop of this stop.
	 * 
	 * Returns NaN if no location is known, the fix is a disallowed fake
	 * location, or no jobstop distance can be determined.
	 */
	public double proximityTo(GPSFix fix, boolean fixTimeout) {
		if (fix == null) {
			return Double.NaN;
		}
		
		IGPS gps = Device.getDevice().getGPS();
		
		// The allowance for fake locations is read from the device GPS, not from the fix's source.
		if (fix.bIsFakeLocation && ((gps == null) || !gps.allowFakeLocations())) {
			return Double.NaN;
		}
		
		double minimumDistance = Double.NaN;
		
		for (int i = 0; i < vJobStops.size(); i++) {
			JobStopItem jobstop = (JobStopItem)vJobStops.elementAt(i);
			double distance = jobstop.proximityTo(fix, fixTimeout);
			// Job stops whose distance is NaN are ignored; the result is the smallest of the rest.
			if (!Double.isNaN(distance) && (Double.isNaN(minimumDistance) || distance < minimumDistance)) {
				minimumDistance = distance;
			}
		}
		
		return minimumDistance;
	}
	
	public boolean shouldCheckProximity(int eventCode) {
		boolean check = false;
		
		if (eventCode > 0) {
			/* bit positions of the pickup/delivery specific proximity settings */
			int pctPickupSet = 0;
			// Event 1 uses pickup bit 7 and delivery bit 8 only while the arrival source does not
			// start with "GPS". Event 4 uses bits 5 and 6. Any other positive event uses only its
			// own bit. Codes of 0 or below return false.
			int pctDeliverySet = 0;
			
			switch (eventCode) {
				case 1:
					if (!EcUtil.convertNull(this.ArriveDateTimeSource).startsWith("GPS")) {
						pctPickupSet = 7;
						pctDeliverySet = 8;
					}
					break;

				case 4:
					pctPickupSet = 5;
					pctDeliverySet = 6;
					break;

				default:
					break;
			}
			
			int set = ParameterSet.getInt(102);
			// The bit at the event code's position in parameter 102 enables the check for every
			// stop type.
			check = EcUtil.isBitSetAtPosition(eventCode, set);
			
			if (!check) {
				// A "P" stop tests the pickup bit, a "D" stop the delivery bit, and a "B" stop
				// either. Example: event 4, type "B", bit 5 set gives true.
				if (pctPickupSet > 0 && this.StopType.equals("P")) {
					check = EcUtil.isBitSetAtPosition(pctPickupSet, set);
				} else if (pctDeliverySet > 0 && this.StopType.equals("D")) {
					check = EcUtil.isBitSetAtPosition(pctDeliverySet, set);
				} else if (pctPickupSet > 0 && pctDeliverySet > 0 && this.StopType.equals("B")) {
					check = EcUtil.isBitSetAtPosition(pctPickupSet, set) || EcUtil.isBitSetAtPosition(pctDeliverySet, set);
				}
			}
			
			// Any positive exemption overrides every bit above.
			if (check && this.exemptProximity > 0) {
				check = false;
			}
		}
		
		return check;
	}
	
	public String getGeofenceKey() {
		double latitude = getLatitude();
		double longitude = getLongitude();
		
		// No key unless both coordinates were found among the job stops.
		if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
			return null;
		}
		
		// Joins latitude, longitude and parameter 110 as a float, separated by "|".
		return EcUtil.valueOf(latitude) + "|" + EcUtil.valueOf(longitude) + "|" + EcUtil.valueOf((float)ParameterSet.getInt(110));
	}
}
