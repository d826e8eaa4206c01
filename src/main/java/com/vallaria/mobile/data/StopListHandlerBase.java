/*
 * Builds the display rows for a driver's stop list and places them in a Vector in dispatch,
 * alphabetical or proximity order; subclasses supply the list itself through getStopList. Callers
 * fold the job stops at one stop into an AggregateJobStopInfo with add, then pass it to addStop,
 * which calls createListItem and then appends the item or inserts it at its sorted position.
 * createListItem takes the on-demand layout when appData has an on-demand job at the index and
 * overrideFormat is null. Otherwise it takes the layout from overrideFormat, or from ParameterSet
 * when that is null. Separators depend on bEnlarged and on app.getPlatform(), and compareValue is
 * set to match the sort order.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.GPSFix;
import com.vallaria.mobile.IApplication;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Subclasses must implement getStopList; the aggregation, row layout and sorted insertion below
 * are shared by all of them.
 */
public abstract class StopListHandlerBase extends DataHandler
{
	// Stop list sort constants
		public static final int SORT_DISPATCH			= 0;
		public static final int SORT_ALPHABETICAL		= 1;
		/**
		 * For this sort, createListItem stores the distance as a Double in compareValue, and it
		 * stays NaN when no distance could be computed.
		 */
		public static final int SORT_PROXIMITY			= 2;
		
		// Layout format custom codes
		// Special codes are negative; custom format codes are non-negative
		public static final Integer FORMAT_CHOOSE_JOBSTOP	= new Integer(-2);
		/**
		 * Used as the item type for every on-demand job row, whatever the layout parameter says.
		 */
		public static final Integer FORMAT_ON_DEMAND		= new Integer(-1);
		
		/**
		 * Layout values 0 to 8 map to FORMAT_0..FORMAT_8, and the chosen one is passed to
		 * StopListItem as its type. A layout value with no matching case leaves the row null, so
		 * no item is created.
		 */
		public static final Integer FORMAT_0				= new Integer(0);
		public static final Integer FORMAT_1				= new Integer(1);
		public static final Integer FORMAT_2				= new Integer(2);
		public static final Integer FORMAT_3				= new Integer(3);
		public static final Integer FORMAT_4				= new Integer(4);
		public static final Integer FORMAT_5				= new Integer(5);
		public static final Integer FORMAT_6				= new Integer(6);
		public static final Integer FORMAT_7				= new Integer(7);
		public static final Integer FORMAT_8				= new Integer(8);
		
		/**
		 * Nothing in this class assigns it. When non-null it replaces the layout parameter and
		 * also turns off on-demand handling in both addStop and createListItem, so every index is
		 * laid out as a regular stop.
		 */
		protected Integer overrideFormat = null;
		
		public Integer getOverrideFormat()
		{
			return this.overrideFormat;
		}
		
		public StopListHandlerBase(IApplication app)
		{
			super(app);
		}

		// Abstract methods that must be implemented in subclasses
		public abstract Vector getStopList(boolean bRefresh);
		
		/**
		 * Summary of one or more job stops at the same stop. Identity and time fields describe the
		 * last job stop added, while stop type, service, customer, status and driver pay are
		 * merged across all of them.
		 */
		protected class AggregateJobStopInfo
	    {
	    	/**
	    	 * Counts add calls and is not deduplicated, so adding the same job stop twice counts
	    	 * 2.
	    	 */
	    	protected int numJobStops										= 0;
	    	/**
	    	 * Starts true, so an aggregate with nothing added reports status "C".
	    	 */
	    	protected boolean bAllDone										= true;
	    	protected String stopType										= "";
	    	protected String jobNumber										= "";
	    	protected String orderNumber									= "";
	    	protected String jobStopID										= "";
	    	/**
	    	 * Read only through getJobStopStatus, which may replace it with a merged value.
	    	 */
	    	private String jobStopStatus									= "";
	    	protected String service 										= "";
	    	protected String scheduledTime 									= "";
	    	protected String scheduledDate									= "";
	    	protected String projectedTime									= "";
	    	protected String customer										= "";
	    	/**
	    	 * Filled only when add is called with bSaveJobs. Each JobID is used as both key and
	    	 * value, so repeated jobs appear once.
	    	 */
	    	protected Hashtable hJobs;
	    	protected float driverPay										= Float.NaN;	// Inited to NaN so we can check if it gets set below
	    	
	    	/**
	    	 * Resets every field to its initial value, so one instance can be reused for the next
	    	 * stop. hJobs is dropped, not emptied.
	    	 */
	    	protected void clear()
	    	{
	    		numJobStops		= 0;
	    		bAllDone		= true;
	    		stopType		= "";
	    		jobNumber		= "";
	    		orderNumber		= "";
	    		jobStopID		= "";
	    		jobStopStatus	= "";
	    		service 		= "";
	    		scheduledTime 	= "";
	        	scheduledDate	= "";
	        	projectedTime	= "";
	    		customer		= "";
	    		driverPay = Float.NaN;
	    		hJobs			= null;
	    	}
	    	
	    	/**
	    	 * Returns an item only when exactly one job stop was added and its ID is non-empty. It
	    	 * scans the global ApplicationData job stop list from the start and stops at the first
	    	 * ID match; otherwise, or when nothing matches, it returns null.
	    	 */
	    	protected JobStopItem getJobStopItem()
	    	{
	    		JobStopItem js = null;

	    		if (this.numJobStops == 1 && !EcUtil.isNullEmpty(this.jobStopID))
	    		{
	    			ApplicationData data = ApplicationData.app.getData();
	    			
	    			for (int i = 0; js == null && i < data.vJobStops.size(); i++)
	    			{
	    				JobStopItem js2 = (JobStopItem) data.vJobStops.elementAt(i);
	    				if (js2.JobStopID.equals(this.jobStopID)) js = js2;
	    			}
	    		}

	    		return js;
	    	}
	    	
	    	/**
	    	 * Merged status: "C" when every added job stop was "C" (or none was added). "*" when
	    	 * there are several and not all are done. Otherwise it is the last one's status.
	    	 * Example: statuses "C" then "P" give bAllDone false and numJobStops 2, so "*".
	    	 */
	    	protected String getJobStopStatus()
	    	{
	    		String status = this.jobStopStatus;
	    		if (bAllDone)
	    			status = "C";
	    		else if (this.numJobStops > 1)
	    			status = "*";
	    		
	    		return EcUtil.convertNull(status);
	    	}
	    	
	    	protected void add(JobStopItem js)
	    	{
	    		add(js, false, false);
	    	}
	    	
	    	protected void add(JobStopItem js, boolean bCalcDriverPay)
	    	{
	    		add(js, bCalcDriverPay, false);
	    	}
	    	
	    	/**
	    	 * js and its JobStopStatus must be non-null, since equals is called on the status. The
	    	 * overloads above default bCalcDriverPay and bSaveJobs to false.
	    	 */
	    	protected void add(JobStopItem js, boolean bCalcDriverPay, boolean bSaveJobs)
	    	{
	    		numJobStops++;
	    		this.jobStopID				= js.JobStopID;
	    		this.jobNumber				= js.JobNumber;
	    		this.orderNumber			= js.OrderNumber;
	    		this.jobStopStatus			= js.JobStopStatus;
	    		this.scheduledTime			= js.ScheduledTime;	
	    		this.scheduledDate			= js.ScheduledDate;
	    		this.projectedTime			= js.ProjectedTime;	
	    		// A single unfinished job stop makes the whole aggregate not done, and this flag
	    		// is never set back to true except by clear.
	    		if (!js.JobStopStatus.equals("C")) bAllDone = false;
	    		
	    		if (bSaveJobs)
	    		{
	    			if (hJobs == null)
	    				hJobs = new Hashtable();
	    			
	    			if (!hJobs.containsKey(js.JobID))
	    				hJobs.put(js.JobID, js.JobID);
	    		}
	    		
	    		// Mixed stop types collapse to "B". For example, "P" then "D" gives "B", and any
	    		// later type other than "B" keeps it "B".
	    		if (!this.stopType.equals("") && !this.stopType.equals(js.StopType))
	    			this.stopType = "B";
	    		else
	    			this.stopType = js.StopType;
	    		
	    		// The first non-empty service is kept, and any later different value turns it into
	    		// "[Multiple]". createListItem shows this text in formats 4, 6, 7 and 8.
	    		if (this.service.length() == 0)
	    			this.service = js.getService();
	    		else
	    		{
	    			if (!this.service.equals(js.getService()))
	    				this.service = "[Multiple]";
	    		}
	    		
	    		if (this.customer.length() == 0)
	    			this.customer = js.CustomerName;
	    		else
	    		{
	    			if (!this.customer.equals(js.CustomerName))
	    				this.customer = "[Multiple]";
	    		}
	    		
	    		// Sums every finite DriverPay1 that parses, for example "12.50" and "7.25" give
	    		// 19.75. The NaN start tells "no pay found" apart from zero. An unparseable value
	    		// is printed and skipped.
	    		if (bCalcDriverPay && !EcUtil.isNullEmpty(js.DriverPay1))
	    		{
	    			try
	    			{
	    				float fDriverPay = Float.parseFloat(js.DriverPay1);
	    				if (!Float.isNaN(fDriverPay) && !Float.isInfinite(fDriverPay))
	    				{
	    					if (Float.isNaN(this.driverPay))
	    						this.driverPay = fDriverPay;
	    					else
	    						this.driverPay += fDriverPay;
	    				}
	    			}
	    			catch (Exception ex)
	    			{
	    				ex.printStackTrace();
	    			}
	    		}
	    	}
	    }
		
		/**
		 * Defaults to unchecked, dispatch order (plain append) and no GPS fix.
		 */
		protected EcListItem addStop(Vector listData, int index, AggregateJobStopInfo jsInfo, boolean bEnlarged)
		{
			return this.addStop(listData, index, jsInfo, bEnlarged, false, SORT_DISPATCH, null);
		}
		
		/**
		 * Passes no GPS fix, which createListItem only reads when sortOrder is SORT_PROXIMITY.
		 */
		protected EcListItem addStop(Vector listData, int index, AggregateJobStopInfo jsInfo, boolean bEnlarged, boolean bChecked, int sortOrder)
		{
			return this.addStop(listData, index, jsInfo, bEnlarged, bChecked, sortOrder, null);
		}
	    
	    /**
	     * Returns the item it created and placed, or null when nothing was added: a non-last stop
	     * of an on-demand job, or a layout with no row. index is a position in appData.vStops and
	     * also selects the on-demand job.
	     */
	    protected EcListItem addStop(Vector listData, int index, AggregateJobStopInfo jsInfo, boolean bEnlarged, boolean bChecked, int sortOrder, GPSFix gps)
		{
			JobInfo onDemandJobInfo = appData.getOnDemandJob(index);
			EcListItem sli;
			
			// Repeats the last-job-stop test that createListItem also makes. When the test fails,
			// it skips building the row at all.
			if (onDemandJobInfo != null && overrideFormat == null)
			{
				// On-demand jobs are only listed at their last job stop
				if (onDemandJobInfo.getLastJobStop(appData).JobStopID.equals(jsInfo.jobStopID))
					sli = createListItem(index, jsInfo, bEnlarged, sortOrder, gps);
				else
					sli = null;
			}
			else
				sli = createListItem(index, jsInfo, bEnlarged, sortOrder, gps);
			
			// Check the box if autochecking
			if (sli != null)
				sli.bChecked = bChecked;

			// The item lands at the position EcUtil.binarySearch returns for listData and the new
			// item. This keeps the order only if every earlier item was placed the same way with
			// the same sortOrder.
			if (sli != null && sortOrder != SORT_DISPATCH)
			{
				// Insert the item at its sorted position
				int nItemCnt = listData.size();
				int nLowerBound = 0;
				int nUpperBound = nItemCnt;

				int listIdx = EcUtil.binarySearch(listData, nLowerBound, nUpperBound , sli);
				// A negative result is turned into ~result as the insertion point, so -3 becomes
				// 2.
				listIdx = (listIdx < 0) ? ~listIdx : listIdx;
				// Clamps the index so insertElementAt cannot go past the end, which would throw.
				if   (listIdx > listData.size())
					listIdx = listData.size();
				
				// Never insert at a negative index
				listData.insertElementAt(sli, (listIdx >= 0) ? listIdx : 0);
			}
			else if (sli != null && sortOrder == SORT_DISPATCH) 
				listData.addElement(sli);
				
			return sli;
		}
	    
	    /**
	     * Builds the StopListItem for the stop at index from jsInfo. It returns null when no row
	     * is produced, and sets compareValue to match sortOrder.
	     */
	    protected EcListItem createListItem(int index, AggregateJobStopInfo jsInfo, boolean bEnlarged, int sortOrder, GPSFix gps)
		{
			StopListItem sli = null;
			String s = "";
			
			String originSeparator, originSeparatorFix, rowSeparator, stopSeparator;

			// Enlarged rows get spaces, commas and a newline between parts. Platform 3 then blanks
			// rowSeparator; 1, 4, 5 and 6 blank both rowSeparator and stopSeparator; any other
			// platform except 0 blanks stopSeparator.
			if (bEnlarged)
			{
				originSeparator = " ";
				originSeparatorFix = ", ";
				rowSeparator = ", ";
				stopSeparator = "\n";
				
				int platform = app.getPlatform();
				
				switch (platform)
				{
					case 0:
						break;
					case 3:
						rowSeparator = "";
						break;
					case 1:
					case 4:
					case 5:
					case 6:
						rowSeparator = "";
						stopSeparator = "";
						break;
					default:
						stopSeparator = "";
						break;
				}
			}
			else
			{
				// When not enlarged, all separators are empty, so the row parts join directly.
				originSeparator = "";
				originSeparatorFix = "";
				rowSeparator = "";
				stopSeparator = "";
			}
			
			// Compact status prefix used by formats 1 and 3. For example, stop type "P" with 3
			// mixed job stops gives "P*(3)".
			s = EcUtil.convertNull(jsInfo.stopType);
            s += EcUtil.convertNull(jsInfo.getJobStopStatus());

			if (jsInfo.numJobStops > 1) 
			{
				s += "(" + jsInfo.numJobStops + ")";
			}
			
			JobInfo onDemandJobInfo = null;
			// Must match the on-demand test in addStop. If they differ, an item could be built
			// that addStop never expected.
			boolean bIsOnDemand = ((onDemandJobInfo = appData.getOnDemandJob(index)) != null && overrideFormat == null);
			
			Integer formatInt = null;
			String[] row = null;
			int[] order = null;
			
			// Stays NaN unless a proximity sort computes it. compareValue then holds NaN.
			double fDistance = Double.NaN;
			boolean eventPending = false;
			
			if (bIsOnDemand)
			{
				formatInt = FORMAT_ON_DEMAND;
				
				// If this is the last job stop do full on-demand detail
				JobStopInfo lastJS = onDemandJobInfo.getLastJobStop(appData);
				// For any other job stop of the on-demand job, row stays null and null is
				// returned.
				if (lastJS.JobStopID.equals(jsInfo.jobStopID))
				{
					boolean bCalcLatRow = false;
					boolean bCalcLaxRow = false;
					
					JobStopInfo firstJS = onDemandJobInfo.getFirstJobStop(appData);
					// Distance is measured from the pickup (first) stop until its pickup is
					// completed, and from the delivery (last) stop after that. bCalcLatRow or
					// bCalcLaxRow decide whether the distance text goes in row[10] or row[15].
					if (EcUtil.isInstanceOf(JobStopItem.type, firstJS))
					{
						if (sortOrder == SORT_PROXIMITY && !((JobStopItem) firstJS).isPickupCompleted())
						{
							JobStopItem js = (JobStopItem) firstJS;
							fDistance = js.proximityTo(gps, true);
							
							bCalcLatRow = true;
						}
						// An order priority on either the first or the last job stop marks the
						// item.
						eventPending = (!EcUtil.isNullEmpty(((JobStopItem) firstJS).OrderPriorityID));
					}
					
					if (EcUtil.isInstanceOf(JobStopItem.type, lastJS))
					{
						if (sortOrder == SORT_PROXIMITY && !bCalcLatRow)
						{
							JobStopItem js = (JobStopItem) lastJS;
							fDistance = js.proximityTo(gps, true);
						
							bCalcLaxRow = true;
						}
						if (!EcUtil.isNullEmpty(((JobStopItem) lastJS).OrderPriorityID))
							eventPending = true;
					}
					
					String proximityRow = "";
					if (bCalcLatRow || bCalcLaxRow)
					{
						if (!Double.isNaN(fDistance))
						{
							// Scales by 0.00062137, adds 0.005 and truncates to hundredths, which
							// rounds half up. For example, 2000 gives 1.24274 + 0.005 = 1.24774,
							// then 124 / 100.0 = 1.24 miles.
							proximityRow = "(" + EcUtil.valueOf((int)((0.00062137 * fDistance + 0.005) * 100) / 100.0) + " miles away)";
						}
						else
							proximityRow = "(Unable to determine distance)";
					}
					
					int platform = app.getPlatform();
					boolean bShowJobStopLabels = false;
					
					// Only platforms 0 and 3 get the RDY/DUE/PU/DL labels; all others get empty
					// strings in those cells.
					switch (platform)
					{
					    case 0:
					    case 3:
					    	bShowJobStopLabels = true;
					    	break;
					    default:
					    	break;
					}
					
					// Sixteen cells: job number, on-demand status, ready and due times, the pickup
					// address with zone and distance, then the delivery address with zone and
					// distance.
					row = new String[16];
					
					row[0] = EcUtil.convertNull(onDemandJobInfo.JobNumber) + originSeparator;
					row[1] = appData.getOnDemandJobStatus(index) + originSeparator;
					row[2] = ((bShowJobStopLabels) ? "RDY: " : "");
					row[3] = EcUtil.convertNull(firstJS.ScheduledTime) + originSeparator;
					row[4] = ((bShowJobStopLabels) ? "DUE: " : "");
					row[5] = EcUtil.convertNull(lastJS.ScheduledTime) + originSeparator;
					row[6] = (stopSeparator + ((bShowJobStopLabels) ? "PU: " : ""));
					row[7] = firstJS.getStreetNumber(app) + originSeparator;
					row[8] = firstJS.getStreetName(app) + originSeparatorFix;
					row[9] = firstJS.getDispatchZone() + originSeparator;
					row[10] = (bCalcLatRow) ? proximityRow : "";
					row[11] = stopSeparator + ((bShowJobStopLabels) ? "DL: " : "");
					row[12] = lastJS.getStreetNumber(app) + originSeparator;
					row[13] = lastJS.getStreetName(app) + originSeparatorFix;
					row[14] = lastJS.getDispatchZone() + originSeparator;
					row[15] = (bCalcLaxRow) ? proximityRow: "";
					
					// For an alphabetical sort, compareValue holds these row indexes, starting
					// with the pickup street name (8), number (7) and zone (9).
					if (sortOrder == SORT_ALPHABETICAL)
						order = new int[] { 8, 7, 9, 13, 12, 14, 3, 5, 0 };
				}
			}
			else
			{
				// Assumes the element at index is a StopItem. Order priority for regular stops
				// comes from the stop, not from its job stops.
				StopItem stop = (StopItem) appData.vStops.elementAt(index);
				
				eventPending = stop.bHasOrderPriority;
				
	            String scheduledDate = EcUtil.convertNull(stop.ScheduledDate);
	            String scheduledTime = EcUtil.convertNull(stop.ScheduledTime);
	            // A stop with exactly one job stop shows that job stop's own date and time instead
	            // of the stop's.
	            if (jsInfo.numJobStops == 1)
	            {
	            	scheduledDate = EcUtil.convertNull(jsInfo.scheduledDate);
	            	scheduledTime = EcUtil.convertNull(jsInfo.scheduledTime);
	            }
            
	            String proximityRow = "";
	            // The proximity text is prefixed with stopSeparator so it starts a new line on
	            // enlarged layouts that keep one.
	            if (sortOrder == SORT_PROXIMITY)
	            {
	                proximityRow = stopSeparator + "Unable to determine distance";
	                fDistance = stop.proximityTo(gps, true);
	                if (!Double.isNaN(fDistance))
	                {
	                    proximityRow = stopSeparator + EcUtil.valueOf((int)((0.00062137 * fDistance + 0.005) * 100) / 100.0) + " miles away";				            	
	                }
	            }
	            
	            String cityStateZip = stop.getZip();

				// A layout value with no case below leaves row null, so the method returns null
				// and addStop adds nothing.
				int layoutFormat = (this.overrideFormat == null) ? ParameterSet.getInt(33) : this.overrideFormat.intValue();
				switch (layoutFormat)
				{
					// Starts with the stop type and merged status. It ends with "[n jobs]" for
					// several job stops, or "(jobNumber)" for one.
					case 0:
						formatInt = FORMAT_0;
	
						row = new String[9];
						
			            row[0] = EcUtil.convertNull(jsInfo.stopType) + jsInfo.getJobStopStatus() + originSeparator;
			            row[1] = EcUtil.MMDD(scheduledDate) + originSeparator;
			            row[2] = scheduledTime + originSeparator + stopSeparator;
			            
			            row[3] = stop.getStreetNumber(app) + originSeparator;
			            row[4] = stop.getStreetName(app) + originSeparatorFix;
			            
			            row[5] = (EcUtil.isNullEmpty(stop.Room)) ? "" : stop.Room + originSeparatorFix;
			            
						row[6] = stop.getDispatchZone() + originSeparator;
			            
			            row[7] = "";
			            if (jsInfo.numJobStops > 1)
			            	row[7] = "[" + EcUtil.valueOf(jsInfo.numJobStops) + " jobs]";
			            else if (jsInfo.numJobStops == 1 && !EcUtil.isNullEmpty(jsInfo.jobNumber))
			            	row[7] = ("(" + jsInfo.jobNumber + ")");
						
			            row[8] = proximityRow;
			            
		                if (sortOrder == SORT_ALPHABETICAL)
		                	order = new int[] { 4, 3, 5, 6, 1, 2, 7 };
		                
						break;
					case 1:
						formatInt = FORMAT_1;
	
						row = new String[8];
						
			            row[0] = s + originSeparator;
			            row[1] = scheduledTime + rowSeparator + stopSeparator;

			            row[2] = (EcUtil.isNullEmpty(stop.Room)) ? "" : stop.Room + originSeparatorFix;
			            row[3] = stop.getStreetNumber(app) + originSeparator;
			            row[4] = stop.getStreetName(app) + ((cityStateZip.length() > 0) ? ", " : "");
			            row[5] = cityStateZip + originSeparatorFix;
			            row[6] = EcUtil.MMDD(scheduledDate);
	
						row[7] = proximityRow;
	
		                if (sortOrder == SORT_ALPHABETICAL)
		                    order = new int[] { 4, 3, 5, 2, 6, 1 };
						
						break;
					case 2:
						formatInt = FORMAT_2;
	
						row = new String[9];
						
			            row[0] = "";
			            // First cell: "[3 jobs]" for three job stops, the order number for one,
			            // and empty when none were added. Formats 2 and 4 to 8 and -2 repeat this
			            // pattern.
			            if (jsInfo.numJobStops > 1)
			                row[0] = "[" + EcUtil.valueOf(jsInfo.numJobStops) + " jobs]";
			            else if (jsInfo.numJobStops == 1)
			                row[0] = EcUtil.convertNull(jsInfo.orderNumber);
			            row[0] += originSeparator;
			            
			            row[1] = EcUtil.convertNull(jsInfo.stopType) + jsInfo.getJobStopStatus() + originSeparator;

			            row[2] = scheduledTime + rowSeparator + stopSeparator;
			            
						row[3] = (EcUtil.isNullEmpty(stop.Room)) ? "" : stop.Room + originSeparatorFix;
			            row[4] = stop.getStreetNumber(app) + originSeparator;
			            row[5] = stop.getStreetName(app) + ((cityStateZip.length() > 0) ? ", " : "");
						row[6] = cityStateZip + originSeparatorFix;
						row[7] = EcUtil.MMDD(scheduledDate);
	
						row[8] = proximityRow;
	
		                if (sortOrder == SORT_ALPHABETICAL)
		                    order = new int[] { 5, 4, 6, 3, 7, 2, 0 };
						
						break;
					case 3:
						formatInt = FORMAT_3;
						
						row = new String[9];

			            row[0] = s + originSeparator;
			            row[1] = EcUtil.MMDD(scheduledDate) + originSeparator;
			            row[2] = scheduledTime + rowSeparator + stopSeparator;
			            
						row[3] = stop.getName() + originSeparatorFix;
			            row[4] = (EcUtil.isNullEmpty(stop.Room)) ? "" : stop.Room + originSeparatorFix;
	
			            row[5] = stop.getStreetNumber(app) + originSeparator;
						row[6] = stop.getStreetName(app) + ((cityStateZip.length() > 0) ? ", " : "");
			            row[7] = cityStateZip;
	
						row[8] = proximityRow;
	
		                if (sortOrder == SORT_ALPHABETICAL)
		                    order = new int[] { 3, 6, 5, 7, 4, 1, 2 };
						
						break;
					case 4:
						formatInt = FORMAT_4;
	
						row = new String[11];
						
			            row[0] = "";
			            if (jsInfo.numJobStops > 1)
			                row[0] = "[" + EcUtil.valueOf(jsInfo.numJobStops) + " jobs]";
			            else if (jsInfo.numJobStops == 1)
			                row[0] = EcUtil.convertNull(jsInfo.orderNumber);
			            row[0] += originSeparator;
			            
			            row[1] = EcUtil.convertNull(jsInfo.stopType) + jsInfo.getJobStopStatus() + originSeparator;

			            row[2] = EcUtil.MMDD(scheduledDate) + originSeparator;
			            row[3] = scheduledTime + originSeparator;
			            
			            row[4] = EcUtil.convertNull(jsInfo.service) + originSeparator;
			            
			            row[5] = "";
			            // When no driver pay was found, the pay cell stays empty and stopSeparator
			            // moves onto the service cell, so the line break keeps its place.
			            if (!Float.isNaN(jsInfo.driverPay))
			            	row[5] = "$" + EcUtil.formatCurrency(EcUtil.valueOf(jsInfo.driverPay)) + stopSeparator;
			            else
			            	row[4] += stopSeparator;
			            
						row[6] = stop.getName() + originSeparatorFix;
			            row[7] = stop.getStreetNumber(app) + originSeparator;
			            row[8] = stop.getStreetName(app) + ((cityStateZip.length() > 0) ? ", " : "");
						row[9] = cityStateZip;
	
						row[10] = proximityRow;
	
		                if (sortOrder == SORT_ALPHABETICAL)
		                    order = new int[] { 6, 8, 7, 9, 2, 3, 4, 0 };
						
						break;
					case 5:
						formatInt = FORMAT_5;
	
						row = new String[10];
						
			            row[0] = "";
			            if (jsInfo.numJobStops > 1)
			                row[0] = "[" + EcUtil.valueOf(jsInfo.numJobStops) + " jobs]";
			            else if (jsInfo.numJobStops == 1)
			                row[0] = EcUtil.convertNull(jsInfo.orderNumber);
			            row[0] += originSeparator;
			            
			            row[1] = EcUtil.convertNull(jsInfo.stopType) + jsInfo.getJobStopStatus() + originSeparator;

			            row[2] = scheduledTime + rowSeparator + stopSeparator;
			            
						row[3] = stop.getName() + originSeparatorFix;
			            row[4] = stop.getStreetNumber(app) + originSeparator;
			            row[5] = stop.getStreetName(app) + ((stop.Room.length() > 0) ? ", " : "");
	
			            row[6] = EcUtil.convertNull(stop.Room) + originSeparatorFix;
			            String state = stop.getState();
						row[7] = stop.getCity() + ((!EcUtil.isNullEmpty(state)) ? ", " + state + originSeparatorFix : originSeparatorFix);
	
						row[8] = stop.getDispatchZone();
						row[9] = proximityRow;
	
		                if (sortOrder == SORT_ALPHABETICAL)
		                    order = new int[] { 3, 5, 4, 7, 8, 6, 2, 0 };
						
						break;
					case 6:
						formatInt = FORMAT_6;
	
						row = new String[10];
						
			            row[0] = "";
			            if (jsInfo.numJobStops > 1)
			                row[0] = "[" + EcUtil.valueOf(jsInfo.numJobStops) + " jobs]";
			            else if (jsInfo.numJobStops == 1)
			                row[0] = EcUtil.convertNull(jsInfo.orderNumber);
			            row[0] += originSeparator;
			            
			            row[1] = EcUtil.convertNull(jsInfo.stopType) + jsInfo.getJobStopStatus() + originSeparator;

			            // The projected time, when present, is shown in parentheses before the
			            // scheduled time.
			            row[2] = ((!EcUtil.isNullEmpty(jsInfo.projectedTime)) ? "(" + jsInfo.projectedTime + ")" : "") + originSeparator;
			            row[3] = scheduledTime + originSeparator;
			            
			            row[4] = EcUtil.convertNull(jsInfo.service) + originSeparator + stopSeparator ;
			            
						row[5] = stop.getName() + originSeparatorFix;
			            row[6] = stop.getStreetNumber(app) + originSeparator;
			            row[7] = stop.getStreetName(app) + ((cityStateZip.length() > 0) ? ", " : "");
						row[8] = cityStateZip;
	
						row[9] = proximityRow;
	
		                if (sortOrder == SORT_ALPHABETICAL)
		                    order = new int[] { 5, 7, 6, 8, 2, 3, 4, 0 };
						
						break;
					case 7:
						formatInt = FORMAT_7;
	
						row = new String[11];
						
			            row[0] = "";
			            if (jsInfo.numJobStops > 1)
			                row[0] = "[" + EcUtil.valueOf(jsInfo.numJobStops) + " jobs]";
			            else if (jsInfo.numJobStops == 1)
			                row[0] = EcUtil.convertNull(jsInfo.orderNumber);
			            row[0] += originSeparator;
			            
			            row[1] = EcUtil.convertNull(jsInfo.stopType) + jsInfo.getJobStopStatus() + originSeparator;

			            row[2] = EcUtil.MMDD(scheduledDate) + originSeparator;
			            row[3] = scheduledTime + originSeparator;
			            
			            row[4] = EcUtil.convertNull(jsInfo.service) + originSeparator + stopSeparator ;
			            
						row[5] = stop.getName() + originSeparatorFix;
			            row[6] = stop.getStreetNumber(app) + originSeparator;
			            row[7] = stop.getStreetName(app) + ((cityStateZip.length() > 0) ? ", " : "");
						row[8] = cityStateZip + ((stop.Room.length() > 0) ? originSeparatorFix : "");
	
			            row[9] = EcUtil.convertNull(stop.Room);
						row[10] = proximityRow;
	
		                if (sortOrder == SORT_ALPHABETICAL)
		                    order = new int[] { 5, 7, 6, 8, 9, 2, 3, 4, 0 };
						
						break;
					case 8:
						formatInt = FORMAT_8;
	
						row = new String[9];
						
			            row[0] = "";
			            if (jsInfo.numJobStops > 1)
			                row[0] = "[" + EcUtil.valueOf(jsInfo.numJobStops) + " jobs]";
			            else if (jsInfo.numJobStops == 1)
			                row[0] = EcUtil.convertNull(jsInfo.orderNumber);
			            row[0] += originSeparator;
			            
			            row[1] = EcUtil.convertNull(jsInfo.stopType) + jsInfo.getJobStopStatus() + originSeparator;

			            row[2] = EcUtil.convertNull(jsInfo.service) + originSeparator + stopSeparator;
			            
						row[3] = stop.getName() + originSeparatorFix;
			            row[4] = stop.getStreetNumber(app) + originSeparator;
			            row[5] = stop.getStreetName(app) + originSeparatorFix;
			            row[6] = (EcUtil.isNullEmpty(stop.Room)) ? "" : stop.Room + originSeparatorFix;
	
			            row[7] = stop.getCity();
						row[8] = proximityRow;
	
		                if (sortOrder == SORT_ALPHABETICAL)
		                    order = new int[] { 3, 5, 4, 7, 6, 2 };
						
						break;
					// Show only jobs to choose which stop to display
					case -2:
						formatInt = FORMAT_CHOOSE_JOBSTOP;
						
						// With exactly one job stop, its own name, address, room, city and zip are
						// shown. Otherwise, or if the lookup finds nothing, the stop's values are
						// used.
						JobStopItem stopToDisplay = null;
						
						if (jsInfo.numJobStops == 1)
							stopToDisplay = jsInfo.getJobStopItem();
										
						String room = EcUtil.convertNull((stopToDisplay != null) ? stopToDisplay.Room : stop.Room);
						String zip = EcUtil.convertNull((stopToDisplay != null) ? stopToDisplay.getZip() : stop.getZip());
						
						row = new String[11];
						
			            row[0] = "";
			            if (jsInfo.numJobStops > 1)
			                row[0] = "[" + EcUtil.valueOf(jsInfo.numJobStops) + " jobs]";
			            else if (jsInfo.numJobStops == 1)
			                row[0] = EcUtil.convertNull(jsInfo.orderNumber);
			            row[0] += originSeparator;
			            
			            row[1] = EcUtil.convertNull(jsInfo.stopType) + jsInfo.getJobStopStatus() + originSeparator;

			            row[2] = EcUtil.MMDD(scheduledDate) + originSeparator;
			            row[3] = scheduledTime + rowSeparator + stopSeparator;
			            
						row[4] = ((stopToDisplay != null) ? stopToDisplay.getName() : stop.getName()) + originSeparatorFix;
			            row[5] = ((stopToDisplay != null) ? stopToDisplay.getStreetNumber(app) : stop.getStreetNumber(app)) + originSeparator;
			            row[6] = ((stopToDisplay != null) ? stopToDisplay.getStreetName(app) : stop.getStreetName(app)) + ((room.length() > 0) ? ", " : "");
			            row[7] = room + originSeparatorFix;
	
			            row[8] = ((stopToDisplay != null) ? stopToDisplay.getCity() : stop.getCity()) + originSeparatorFix;
						row[9] = zip + originSeparator;
	
						// The customer shows "[Multiple]" when the added job stops had different
						// customer names.
						row[10] = "(" + EcUtil.convertNull(jsInfo.customer) + ")";
	
		                if (sortOrder == SORT_ALPHABETICAL)
		                    order = new int[] { 4, 6, 5, 8, 9, 7, 10, 2, 3, 0 };
						
						break;
				}
			}
			
			// row is null for a non-last on-demand job stop or an unmatched layout, and then null
			// is returned.
			if (row != null)
			{
				sli = new StopListItem(row, index, formatInt);
				sli.bHasOrderPriority = eventPending;
				
				// Proximity stores the distance, alphabetical stores the row index order, and
				// dispatch order stores null.
				switch (sortOrder)
				{
					case SORT_PROXIMITY:
						sli.compareValue = new Double(fDistance);
						break;
					case SORT_ALPHABETICAL:
						sli.compareValue = order;
						break;
					default:
						sli.compareValue = null;
						break;
				}
			}
			
			return sli;
		}
	    
		/**
		 * List item for stop rows. Like JobStopItem.type, the type constant lets code use
		 * EcUtil.isInstanceOf.
		 */
		public static class StopListItem extends EcListItem
		{
			public static final Class type 				= StopListItem.class;
			public boolean bHasOrderPriority = false;
			
			protected Hashtable hJobs;

			/**
			 * The type argument receives one of the FORMAT_ constants chosen in createListItem.
			 */
			public StopListItem(String[] data, int nIndex, Object type)
			{
				super(data, nIndex, type);
			}
		}
}
