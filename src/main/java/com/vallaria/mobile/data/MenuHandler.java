/*
 * Builds the driver's main menu from login, manifest and stop data plus numbered settings read
 * through ParameterSet, and acts on the item the driver picks. enterState runs first on entry and
 * may leave at once, for a forced logout or a job download, before it starts background services;
 * getTitle and getMenuItems then render the screen, and selectMenuItem handles the choice.
 * getMenuItems picks one of three builders and fills the shared static EcListItem constants, whose
 * text and intData selectMenuItem later reads, so a menu build must come before a choice on those
 * items. PieceCountInfo counts pickup and delivery pieces and containers for the item detail text.
 * The back, logoff and send paths use chains of dialog button listeners, so their work happens
 * only when a button is pressed.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.Device;
import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.GPSFix;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IDevice;
import com.vallaria.mobile.IGPS;
import com.vallaria.mobile.IState;
import com.vallaria.mobile.Types;
import com.vallaria.mobile.ui.ButtonListener;
import com.vallaria.mobile.ui.ButtonSpec;
import com.vallaria.mobile.ui.ICanReadBarcodeWithCamera;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Uses app, appData and state from DataHandler; the constructor sets state and the handlers below
 * read all three.
 */
public class MenuHandler extends DataHandler { 
 
	// Main Menu Items
	public static final String MENUITEM_CHANGE_PASSWORD = "Change Password";
	/**
	 * selectMenuItem matches choices with == against these very constants, so getMenuItems must
	 * add these objects and not equal copies of the strings.
	 */
	public static final String MENUITEM_ABOUT = "About";
	public static final String MENUITEM_SETTINGS = "Settings";
	public static final String MENUITEM_HELP = "Help";
	public static final String MENUITEM_QUIT = "Quit";
	public static final String MENUITEM_CHOOSE_MANIFEST = "Choose Manifest";
	public static final String MENUITEM_LOGOFF = "Log Off";
	public static final String MENUITEM_ENABLE_BARCODE = "Enable Barcode";
	public static final String MENUITEM_DISABLE_BARCODE = "Disable Barcode";

	// Menu items
	// Note: some menu items are EcListItem so we can set detail.
	public static final String MENUITEM_STOP_DETAIL = "Stop Detail";
	public static final String MENUITEM_MAPS = "Maps";
	/**
	 * Each EcListItem constant is one shared object whose text array and intData are rewritten on
	 * every menu build. The array length sets how many display lines it has, for example four here
	 * and six for Next Stop.
	 */
	public static final EcListItem MENUITEM_DELIVER_PIECES = new EcListItem(new String[]{"Deliver Pieces","","",""}, -1, null);
	public static final EcListItem MENUITEM_PICKUP_PIECES = new EcListItem(new String[]{"Pickup Pieces","","",""}, -1, null);
	public static final String MENUITEM_CREATE_PIECES = "Create Pieces";
	public static final EcListItem MENUITEM_STOPS = new EcListItem(new String[]{"Stops","","",""}, -1, null);
	public static final EcListItem MENUITEM_PIECES = new EcListItem(new String[]{"Pieces", "", ""}, -1, null);
	public static final EcListItem MENUITEM_PIECES_MISSING = new EcListItem(new String[]{"Pieces Missing", "", ""}, -1, null);
	public static final String MENUITEM_ADD_STOPS = "Add Stops";
	public static final String MENUITEM_CLOSE_MANIFEST = "Close Manifest";
	public static final EcListItem MENUITEM_STOP_COMPLETE = new EcListItem("Stop Complete/Enter POD", -1, null);
	public static final String MENUITEM_SCAN_ON_ADD = "Scan On Add";
	public static final String MENUITEM_SCAN_OFF_ADD = "Scan Off Add";
	/**
	 * Filled by stopNotSelectedMenu with a label, then the stop's name, address, city, the job
	 * stop's phone and the job's route number.
	 */
	public static final EcListItem MENUITEM_NEXT_STOP = new EcListItem(new String[]{"Next Stop:","","","","",""}, -1, null);
	public static final String MENUITEM_ARRIVED_AT_STOP = "Arrived at Stop";
	public static final String MENUITEM_ARRIVE_LOCATION = "Arrive Location";
	public static final String MENUITEM_CREATE_EVENT = "Create Event";
	public static final String MENUITEM_SELF_ASSIGN = "Self Assign";
	public static final String MENUITEM_REJECT_JOB = "Reject Job";
	public static final String MENUITEM_ACK_STOP = "Ack Stop";
	public static final EcListItem MENUITEM_GPS = new EcListItem(new String[]{"GPS","",""}, -1, null);
	public static final String MENUITEM_NEW_VERSION = "Check New Version";
	public static final String MENUITEM_READY_TO_LEAVE = "Alert Dispatch";
	public static final EcListItem MENUITEM_MESSAGES = new EcListItem(new String[]{"Messages", ""}, -1, null);
	public static final String MENUITEM_OPTIMIZE_MANIFEST = "Optimize Manifest";
	public static final EcListItem MENUITEM_UPDATE = new EcListItem(new String[]{"Update","","",""}, -1, null);
	public static final String MENUITEM_AD_HOC_SUBMENU = "Ad Hoc Pickup/Delivery";
	public static final String MENUITEM_AD_HOC_DELIVERY = "Ad Hoc Delivery";
	public static final String MENUITEM_AD_HOC_PICKUP = "Ad Hoc Pickup";
	public static final String MENUITEM_QDISPATCH = "QDispatch";
	
	/**
	 * Used as the "No" action of confirm dialogs on platform 0, where it moves back to state 5;
	 * other platforms pass null.
	 */
	public static ButtonListener transitionToMenuState = new ButtonListener() {
		public void buttonPressed(Object data) {
			ApplicationData.app.transitionState(5);
		}
	}; 
	
	/**
	 * Stays null when the device has no GPS, and selectMenuItem then skips all GPS gating.
	 */
	protected IGPS gps;
	
	/**
	 * Zero means a barcode scan is not meant as a filter value. The Scan button in
	 * promptForValidRefFilter sets it to the pending next-state code, and each new prompt sets it
	 * back to zero.
	 */
	public int barcodeScanIsValidRefFilter = 0;
	
	public MenuHandler(IApplication application, IState state) {
		super(application);
		this.state = state;
		IDevice device = application.getDevice();
		gps = device.hasGPS() ? device.getGPS() : null;
	}

	/**
	 * Builds a handler bound to the application's global instance and to whatever state is current
	 * at construction time.
	 */
	public MenuHandler() {
		this(ApplicationData.app, ApplicationData.app.getCurrentState());
	}

	/**
	 * Returns false when it has already moved to another state, so the caller should not go on to
	 * draw the menu. The forced-logout test runs before the idle timer is reset, because resetting
	 * first would hide the idle time it measures.
	 */
	public boolean enterState(IState state) {

		// check if we need to log out due to idle time
		if (appData.checkForceLogout()) {
			// Stores -2 as the state output before moving to state 3 with code 1000007;
			// onBackPressed and selectMenuItem use the same pair.
			state.setStateOutput(new Integer(-2));
			app.transitionState(state, 3, new Integer(1000007));
			return false;
		}

		// revive the idle timer
		appData.ForceLogoutStart = EcUtil.currentTimeMillis();			// time in milliseconds when last active, for auto logoff purposes

		// check if we need to download jobs
		if (appData.shouldGetNewJobs()) {
			// Leaves before the GPS, message, barcode and auto-send services are checked; they are
			// checked on a later entry once no download is pending.
			app.transitionState(4);
			return false;
		}
		
		// make sure the background GPS data service is running
		appData.checkStartGps();

        // start the message handler
        appData.checkStartMessages();
		
		// create the barcode reader if needed
		appData.checkCreateBarcode();
		
		// start up the sending events if automatic
		appData.checkStartAutoSendEvents();
		
		return true;
	}

    /** Get the screen title
     * @return the screen title
     */
	public String getTitle() {
        // Returns an empty title when not logged on. Otherwise the title is the driver code, or
        // the stop address when a stop is selected, or driver code, manifest id and the manifest
        // date in parentheses. A '+' is put in front when GPSOK reports true.
        if (appData.UserGUID.length() > 0) {                        // if logged on
            String title = appData.DriverCode;                      // default title is driver code
            if (appData.ManifestID != null && appData.ManifestID.length() > 0) {
                // Validates the selected stop before isStopSelected, so the title never shows the
                // address of a stop index that is no longer valid.
                appData.checkStopValid(true);                       // make sure the selected stop is still valid
                if (appData.isStopSelected()) {                     // if stop is selected then set title to its address
                    title = appData.getSelectedStop().getAddress();
                }
                else {                                              // otherwise set title to the manifest id and date
                    title = title + " " + appData.ManifestID + " (" + EcUtil.MMDD(appData.ManifestDate) + ")";
                }
            }
            if (appData.GPSOK()) {
                title = '+' + title;
            }
            return title;
        }
        else {
            return "";
        }
	}

	
	// Returns true if we want to show extra info in the menu details across multiple lines.
	public boolean showMenuItemDetails() {
		return showMenuItemDetails(app.getPlatform(), appData.UserPrefMenuItemFormat);
	}
	/**
	 * Static so it can be called without a handler. It returns true only on platforms 1, 3, 5 and
	 * 6 with the preference exactly "Show detail lines". Any other case, null preference included,
	 * gives the compact one-line format with values in parentheses.
	 */
	public static boolean showMenuItemDetails(int platformId, String menuPreference) {
		return (platformId == 1 || platformId == 3 || platformId == 5 || platformId == 6) && "Show detail lines".equals(menuPreference);
	}
	
    /** Get the menu items to display
     * @return Vector of String (menu items)
     */
	@SuppressWarnings("unchecked")
	public Vector getMenuItems() {
		
		// Stays empty when no user is logged on. Any exception while building is printed, and the
		// items added so far are still returned.
		Vector vMenuItems = new Vector();
		try {

    		if (appData.UserGUID != null && appData.UserGUID.length() > 0) {

    			if (appData.ManifestID == null || appData.ManifestID.length() == 0) {
    				manifestNotSelectedMenu(vMenuItems);
    			}
    			else {
    				// The stop index is checked before it is tested against -1 below, so the right
    				// builder is chosen. With a manifest open the Update item is always first in
    				// the list.
    				appData.checkStopValid(true);
    				setUpdateMenuItem();
    				vMenuItems.addElement(MENUITEM_UPDATE);
    				
    				if (appData.iStopIndex == -1) {
    					stopNotSelectedMenu(vMenuItems);
    				}
    				else {
    					stopSelectedMenu(vMenuItems);
    				}
    			}
    		}
            
		} catch(Exception e) { e.printStackTrace(); }
		return vMenuItems;
	}

	@SuppressWarnings("unchecked")
	protected void setUpdateMenuItem() {
		EcListItem itemUpdate = MENUITEM_UPDATE;
		itemUpdate.clearText(false);
		boolean showDetail = showMenuItemDetails();
		if (appData.sendHttpException.length() > 0) {
			if (showDetail) {
				itemUpdate.text[1] = "Last update failed!";
			}
			else {
				itemUpdate.text[1] = "!";
			}
		}
		// Counts job stops and pieces whose SendStatus is "C" across the whole manifest. Pieces
		// are counted on every job stop, whatever that job stop's own status. Example: one job
		// stop marked "C" and two "C" pieces in total gives "(1/2)" in compact form. Detail form
		// ignores the counts and shows a line only when updateNeeded is true.
		if (ParameterSet.getInt(5) != 0) {
			// count pieces and stops
			int iStopCount = 0;
			int iPieceCount = 0;
			JobStopItem jsi;
			for (int i = 0; i < appData.vJobStops.size(); i++) {
				jsi = (JobStopItem)appData.vJobStops.elementAt(i);
				if (jsi.SendStatus.equals("C")) {
					iStopCount ++;
				}
				for (int x = 0; x < jsi.vPieces.size(); x++) {
					if (((PieceItem)jsi.vPieces.elementAt(x)).PieceSendStatus.equals("C")) {
						iPieceCount ++;
					}
				}
			}
			if (showDetail) {
				if (appData.updateNeeded()) {
					itemUpdate.text[2] = "Ready to send your changes";    // todo: i18n ?
				}
			}
			else {
				itemUpdate.text[2] = "(" + EcUtil.valueOf(iStopCount) + "/" + EcUtil.valueOf(iPieceCount) + ")";  // todo: i18n
			}
		}
		if (appData.LastDateTimeGetStopsByManifest.length() > 0) {
			if (showDetail) {
				itemUpdate.text[3] = "Last update: " + EcUtil.MMDDHHNN(appData.LastDateTimeGetStopsByManifest);  // todo: i18n
			}
			else {
				itemUpdate.text[3] = "(" + EcUtil.MMDDHHNN(appData.LastDateTimeGetStopsByManifest) + ")";
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	protected void addAdHocMenuItems(Vector vMenuItems) {
		// Adds 1 when setting 88 is 1 and 2 when setting 89 is 1. A sum of 3 gives the combined
		// submenu, 2 gives delivery only, 1 gives pickup only, and 0 adds nothing.
		int pickupDelivery = (ParameterSet.getInt(88) == 1 ? 1 : 0);
		pickupDelivery += (ParameterSet.getInt(89) == 1 ? 2 : 0);
		switch (pickupDelivery) {
		case 3:
			vMenuItems.addElement(MENUITEM_AD_HOC_SUBMENU); 
			break;
		case 2:
			vMenuItems.addElement(MENUITEM_AD_HOC_DELIVERY); 
			break;
		case 1:
			vMenuItems.addElement(MENUITEM_AD_HOC_PICKUP); 
			break;
		}
	}
	
    /**
     * False on platforms 3, 4 and 6. On platform 0 it is true only when setting 21 is 1. Every
     * other platform gets Quit.
     */
    private boolean includeQuitMenuItem() {
        int platformId = app.getPlatform();
        return (platformId != 3) && (platformId != 6) && 						
               (platformId != 4) &&
                 ((platformId != 0) || (ParameterSet.getInt(21) == 1));
    }
	
	@SuppressWarnings("unchecked")
	private void manifestNotSelectedMenu(Vector vMenuItems) {
		// Building this menu has side effects: it deletes the "stops" persistence store and
		// empties the list of job stops waiting to be set completed, on every rebuild while no
		// manifest is chosen.
		app.deletePersistenceStore("stops");
		appData.vJobStopsToSetCompleted.removeAllElements();
		vMenuItems.addElement(MENUITEM_CHOOSE_MANIFEST);
		
		// if QDispatch is enabled for this criteria, show it:
		if (ParameterSet.getInt(149) == 1) {
			int platformId = app.getPlatform();
			if (platformId == 1 || platformId == 3 || platformId == 5 || platformId == 6) { 
				vMenuItems.addElement(MENUITEM_QDISPATCH);
			}
		}
			
		// if we have some events that can allow drivers to create events, display the Create Event menu option, even when not on a manifest:
		if (ParameterSet.getInt(45) == 1 && ParameterSet.getCurrent().hasDriverCreateableEvents()) {
			vMenuItems.addElement(MENUITEM_CREATE_EVENT);
			// Here Update is added only inside the Create Event branch, with its text cleared and
			// no counts filled in, unlike the manifest menu.
			if (ParameterSet.getInt(5) != 0) {
				EcListItem itemUpdate = MENUITEM_UPDATE;
				itemUpdate.clearText(false);
				vMenuItems.addElement(itemUpdate);
			}
		}
		
		// Platforms not listed here get no Settings, Change Password or About item. Help and Log
		// Off are added after this switch on every platform.
		switch (app.getPlatform()) {
		case 1: 
		case 5: 
			if (!appData.DriverCode.equals("google")) {				// no settings or password change for this login
				vMenuItems.addElement(MENUITEM_SETTINGS);
				vMenuItems.addElement(MENUITEM_CHANGE_PASSWORD);
			}
			vMenuItems.addElement(MENUITEM_ABOUT);
			break;
		case 2: 
			vMenuItems.addElement(MENUITEM_CHANGE_PASSWORD);
			vMenuItems.addElement(MENUITEM_ABOUT);
			break;
		case 4:
			vMenuItems.addElement(MENUITEM_ABOUT);
			break;
		case 3:
		case 6: 
			if (!appData.DriverCode.equals("apple")) {				// no settings or password change for this login
				vMenuItems.addElement(MENUITEM_SETTINGS);
				vMenuItems.addElement(MENUITEM_CHANGE_PASSWORD);
			}
			vMenuItems.addElement(MENUITEM_ABOUT);
			break;
		}
		vMenuItems.addElement(MENUITEM_HELP);
		if (includeQuitMenuItem()) {
			vMenuItems.addElement(MENUITEM_QUIT);
		}
		vMenuItems.addElement(MENUITEM_LOGOFF);
	}

	@SuppressWarnings("unchecked")
	private void stopNotSelectedMenu(Vector vMenuItems) {
		JobStopItem jsi;
		StopItem si;
		JobInfo job;
		int n;
		boolean showMenuDetail = showMenuItemDetails();
		
		// Cleared on each build, as in the no-manifest menu.
		appData.vJobStopsToSetCompleted.removeAllElements();
		
        // Arrive Location and the Stops summary are offered only when the manifest has stops.
        if (appData.vStops.size() > 0) {                
			if (ParameterSet.getInt(19) >= 1) {
				vMenuItems.addElement(MENUITEM_ARRIVE_LOCATION);
			}
			
			MENUITEM_STOPS.clearText(true);		// clear any text left from a previous use
			// With setting 52 at 1, a stop counts once when it has no on-demand job. Otherwise it
			// counts only when it holds its job's last job stop. Example: stop 0 without a job,
			// and stops 1 and 2 sharing one job whose last job stop is at stop 2, gives "(2)". The
			// break keeps each stop to one count.
			if (ParameterSet.getInt(52)== 1) {
				// Count jobs: stops without an on-demand job, and stops holding the last job stop of their job
		 		int numJobs = 0;
			    for (int i = 0; i < appData.vStops.size(); i++) {
			    	job = appData.getOnDemandJob(i);
			    	if (job == null) {
			    		numJobs++;
			    	}
			    	else {
				    	JobStopInfo jsi2 = job.getLastJobStop(appData);
				    	if (jsi2 != null) {
				    		si = (StopItem)appData.vStops.elementAt(i);
					    	for (int j = 0; j < si.vJobStops.size(); j++) {
					    		jsi = (JobStopItem)si.vJobStops.elementAt(j);
					    		if (jsi2.JobStopID.equals(jsi.JobStopID)) {
						    		numJobs++;
						    		break;
					    		}
					    	}
				    	}
			    	}
			    }
			    MENUITEM_STOPS.text[0] = "Jobs";   // todo: i18n
			    MENUITEM_STOPS.text[1] = "(" + EcUtil.valueOf(numJobs) + ")";
			}
			else {
				// count stops whose job stops are all completed
		    	int numStops = 0;
			    for (int i = 0; i < appData.vStops.size(); i++) {
			    	for (n = 0; n < appData.vJobStops.size(); n++) {
			    		jsi = (JobStopItem)appData.vJobStops.elementAt(n);
			    		if (jsi.vStopIndex == i && !jsi.JobStopStatus.equals("C")) {
				    		break;
			    		}
			    	}
			    	if (n == appData.vJobStops.size()) {
			    		numStops++;
			    	}
			    }
		    
		    	// get the number of job stops that are completed
		    	int numJobsCompleted = 0;
		    	for (n = 0; n < appData.vJobStops.size(); n++) {
		    		if (((JobStopItem)appData.vJobStops.elementAt(n)).JobStopStatus.equals("C")) {
		    			numJobsCompleted++;
		    		}
		    	}
		    	int numJobs = appData.vJobStops.size() - numJobsCompleted;
		    	numStops = appData.vStops.size() - numStops;
			    MENUITEM_STOPS.text[0] = "Stops";   // todo: i18n
			    if (showMenuDetail) {
				    MENUITEM_STOPS.text[1] = EcUtil.valueOf(numJobs) + (numJobs == 1 ? " Job" : " Jobs") + " at " + EcUtil.valueOf(numStops) + (numStops == 1 ? " Stop" : " Stops");
				    if (ParameterSet.getInt(152) > 0) {
						// Counts over the whole manifest; text[2] gets the pickup summary and
						// text[3] the delivery summary.
						PieceCountInfo pci = new PieceCountInfo(appData, true);		// get info for all stops
				    	MENUITEM_STOPS.text[2] = pci.getPiecesDetail(true, false);
				    	MENUITEM_STOPS.text[3] = pci.getPiecesDetail(false, false);
				    }
			    }
			    else {
			    	MENUITEM_STOPS.text[1] = "(" + EcUtil.valueOf(numStops) + "/" + EcUtil.valueOf(numJobs) + ")";   // todo: i18n
			    }
			}
			vMenuItems.addElement(MENUITEM_STOPS);
        }
		if (ParameterSet.getInt(73) >= 2) {
			int platformId = app.getPlatform();
			if (platformId == 1 || platformId == 5 || platformId == 6 || platformId == 3 || platformId == 4) {
				vMenuItems.addElement(MENUITEM_MAPS);
			}
		}
            
		// --- Barcode ---
		if (app.getPlatform() == 0) {
			IDevice device = app.getDevice(); 
			if (ParameterSet.getInt(0) == 1 && device.hasBarcodeReader()) {
				if (device.getBarcodeReader().isEnabled()) {
					vMenuItems.addElement(MENUITEM_DISABLE_BARCODE);
				}
				else {
					vMenuItems.addElement(MENUITEM_ENABLE_BARCODE);
				}
			}
		}

		// Messages
		if (ParameterSet.getInt(8) == 1) {
			vMenuItems.addElement(MENUITEM_READY_TO_LEAVE);
		}
		if (ParameterSet.getInt(7) >= 3) {
			EcListItem itemMessages = MENUITEM_MESSAGES;
			itemMessages.clearText(false);
			// Shows an empty detail while the message handler has not been created.
			itemMessages.text[1] = (appData.messageHandler != null ? appData.messageHandler.getMenuText() : "");
			vMenuItems.addElement(itemMessages);
		}
			
		// Events
		if (ParameterSet.getInt(45) == 1 && ParameterSet.getCurrent().hasDriverCreateableEvents()) {
			vMenuItems.addElement(MENUITEM_CREATE_EVENT);
		}
				
		if (ParameterSet.getInt(53) == 1) {
			vMenuItems.addElement(MENUITEM_SELF_ASSIGN);
		}
		
		// if QDispatch is enabled for this criteria, show it:
		if (ParameterSet.getInt(149) == 1) {
			int platformId = app.getPlatform();
			if (platformId == 1 || platformId == 3 || platformId == 5 || platformId == 6) { 
				vMenuItems.addElement(MENUITEM_QDISPATCH);
			}
		}
		
		addAdHocMenuItems(vMenuItems);
		
		// Close Manifest Button
		if (ParameterSet.getInt(20) == 1) {
			if (appData.vStops.size() == 0) {
				vMenuItems.addElement(MENUITEM_CLOSE_MANIFEST);
			}
			else {
				int completedStopCount = 0;
				for (int i = 0; i < appData.vStops.size(); i++) {
					for (n = 0; n < appData.vJobStops.size(); n++) {
						jsi = (JobStopItem)appData.vJobStops.elementAt(n);
						if (jsi.vStopIndex == i && !jsi.JobStopStatus.equals("C")) {
							break;
						}
					}
					if (n == appData.vJobStops.size()) {
						completedStopCount++;
					}
				}
				if (appData.vStops.size() == completedStopCount) {				// all stops are completed 
					vMenuItems.addElement(MENUITEM_CLOSE_MANIFEST);
				}
			}
		}

		// Next Stop
		if (ParameterSet.getInt(56) == 1) {
			
			// These will be set to the suggested next stop. 
			StopItem nextStop = null;
			// The next stop is the first stop, in vStops order, that has an unfinished job stop.
			// After the loops jsi still holds that job stop, and its JobID and Phone are read
			// below.
			int nextStopIndex = -1;
			jsi = null;		// jobstop for nextStop, defined for scope
			
			// Find the next stop
			for (int i = 0; i < appData.vStops.size(); i++) {
				// find the next stop
				for (n = 0; n < appData.vJobStops.size(); n++) {
					jsi = (JobStopItem)appData.vJobStops.elementAt(n);
					if (jsi.vStopIndex == i && !jsi.JobStopStatus.equals("C")) {
						// found the next stop!
						nextStop = (StopItem)appData.vStops.elementAt(i);
						nextStopIndex = i;
						break;
					}
				}
				if (nextStop != null) {
					break;
				}
			}
			
			if (nextStop != null) {
				EcListItem nextStopItem = MENUITEM_NEXT_STOP;
				job = appData.getJob(jsi.JobID);
				// Compact mode keeps the colon because the lines are joined into one block below.
				nextStopItem.text[0] = (showMenuDetail ? "Next Stop" : "Next Stop:");
				nextStopItem.text[1] = nextStop.getName();
				nextStopItem.text[2] = nextStop.getAddress();
				nextStopItem.text[3] = nextStop.getCity();
				nextStopItem.text[4] = jsi.Phone;
				nextStopItem.text[5] = (job != null ? job.RouteNumber : "");
				if (!showMenuDetail) {
					// Scanning backward through the lines: every non-empty line but the first is indented by two spaces,
					// and every non-empty line followed by a later non-empty line gets a trailing newline.
					boolean lastLineHadData = false;
					// Walking from the last line back, every non-empty line except the label gets
					// a two-space indent, and gets a newline when a later line has text. Example:
					// lines [label, name, address, "", phone, ""] become "label\n", "  name\n", "
					// address\n", "", "  phone", "", so empty lines add no blank rows.
					for (int i = EcUtil.arrayLength(nextStopItem.text)-1; i >= 0; i--) {			// for each line...
						if (!EcUtil.isNullEmpty(nextStopItem.text[i])) {							// if we have something to display...
							if (i > 0) {
								nextStopItem.text[i] = "  " + nextStopItem.text[i];
							}
							if (lastLineHadData) {
								nextStopItem.text[i] += '\n';		// add newline if a later line has text
							}
							lastLineHadData = true;
						}
					}
				}
				// Holds the stop index that selectMenuItem passes to selectStop when Next Stop is
				// chosen.
				nextStopItem.intData = nextStopIndex;
				vMenuItems.addElement(nextStopItem);
			}
		}

		if (ParameterSet.getInt(171) > 0) {
			vMenuItems.addElement(MENUITEM_OPTIMIZE_MANIFEST);
		}
		
		// GPS info for stop menu if GPS tracking
		if (app.getDevice().hasGPS() && ParameterSet.getInt(14) == 1) {
			EcListItem itemGPS = MENUITEM_GPS;
			itemGPS.clearText(false);
			// GPS counts and the last fix time are shown only in compact mode; detail mode shows
			// just the label.
			if (appData.GPSCount > 0 && !showMenuDetail) {
				itemGPS.text[1] = "(" + appData.GPSCount + "/" + appData.vGPS.size() + ")";
			}
			if (appData.LastDateTimeGPS.length() > 0 && !showMenuDetail) {
				itemGPS.text[2] = "[" + EcUtil.MMDDHHNN(appData.LastDateTimeGPS) + "]";
			}
			vMenuItems.addElement(itemGPS);
		}
		if (includeQuitMenuItem()) {
			vMenuItems.addElement(MENUITEM_QUIT);
		}

		// Adds a plain string that matches no constant, so choosing it makes selectMenuItem return
		// false.
		if (ApplicationData.bDebugMemory) {
			Runtime rt = Runtime.getRuntime();
			vMenuItems.addElement(String.valueOf(rt.freeMemory()) + "/" + String.valueOf(rt.totalMemory()) + " (Mem Free/Total)");
		}
	}
	
	@SuppressWarnings("unchecked")
	private void stopSelectedMenu(Vector vMenuItems) {
		// Menu for a selected stop
		
		StopItem selectedStop = appData.getSelectedStop();

		boolean showDetail = showMenuItemDetails();

		if (ParameterSet.getInt(9) == 1) {
			vMenuItems.addElement(MENUITEM_REJECT_JOB);
		}

		// Arrive Location/Ack stop/Arrived at stop
		int arrivalFlags = selectedStop.checkAckStopAndArriveLocation();
		boolean ackStopShown = ((arrivalFlags & 1) > 0);
		if (ackStopShown) {
			vMenuItems.addElement(MENUITEM_ACK_STOP);
		}
		else if ((arrivalFlags & 2) > 0) {
			if (ParameterSet.getInt(111) > 0) {	// if tracking arrive stop
				vMenuItems.addElement(MENUITEM_ARRIVED_AT_STOP);
			}
		}
		
		if (ParameterSet.getInt(51) == 1) {
			vMenuItems.addElement(MENUITEM_STOP_DETAIL);
		}
		
		if (ParameterSet.getInt(73) >= 2) {
        	int platformId = app.getPlatform();
    		if (platformId == 1 || platformId == 5 || platformId == 6 || platformId == 3 || platformId == 4) { 
				if (appData.mapAddressOK(selectedStop)) {
					vMenuItems.addElement(MENUITEM_MAPS);
				}
        	}
		}
		
		if (ParameterSet.getInt(161) > 0) {
			// Create Pieces is offered only when the stop type is "P" or "B".
			if ("P".equals(selectedStop.StopType) || "B".equals(selectedStop.StopType)) {
				vMenuItems.addElement(MENUITEM_CREATE_PIECES);
			}
		}

		// Stays all zero unless one of settings 15, 61, 16 or 140 is positive. With zeros, mode 2
		// below hides its item and the Pieces section is skipped.
		PieceCountInfo pci = new PieceCountInfo();
		if (ParameterSet.getInt(15) > 0 || 
			ParameterSet.getInt(61) > 0 ||
			ParameterSet.getInt(16) > 0 ||
			ParameterSet.getInt(140) > 0) {
			pci = new PieceCountInfo(appData, false);		// get info for current stop only
		}
		
		// Deliver
		if (ParameterSet.getInt(61) > 0) {
			// decide whether to show it or not based on the stops-may-have-mixed-types parameter
			boolean bShow = false;
			// Mode 0 always shows Deliver. Mode 2 shows it only when delivery pieces exist, and
			// mode 3 only when the stop type is "D" or "B". Any other value, 1 for example, leaves
			// it hidden. Pickup below follows the same rules with setting 23.
			int stopsMayHaveMixedTypes = ParameterSet.getInt(22);
			if (stopsMayHaveMixedTypes == 0) {				// always show it
				bShow = true;
			}
			else if (stopsMayHaveMixedTypes == 2) {
				bShow = pci.dlTotalPieces >0;
			}
			else if (stopsMayHaveMixedTypes == 3) {
				bShow = pci.stopType.equals("D") || pci.stopType.equals("B");
			}
			if (bShow) {
				EcListItem itemDeliver = MENUITEM_DELIVER_PIECES;
				itemDeliver.clearText(true);
				itemDeliver.text[0] = "Deliver Pieces"; 
				if (showDetail) {
					String[] sa = pci.getScanOnOffDetail(false);
					if (EcUtil.arrayLength(sa) > 0) {
						itemDeliver.text[1] = sa[0];
						if (EcUtil.arrayLength(sa) > 1) {
							itemDeliver.text[2] = sa[1];
						}
					}
				}
				else {
					itemDeliver.text[1] = pci.getScanOnOffStringOld(false);
				}
				// Setting values 1 and 2 relabel the item and store 0. Values 3 to 6 store 2 to 5,
				// and anything else stores 2. selectMenuItem later sends intData 0 or 5 to state
				// 14 and the rest to state 15.
				switch(ParameterSet.getInt(61)) {
				case 1:
				case 2:
					itemDeliver.text[0] = "Scan Off Match";
					itemDeliver.intData = 0;
					break;
				case 3:
					itemDeliver.intData = 2;
					break;
				case 4:
					itemDeliver.intData = 3;
					break;
				case 5:
					itemDeliver.intData = 4;
					break;
				case 6:
					itemDeliver.intData = 5;
					break;
				default:
					itemDeliver.intData = 2;
				}
				vMenuItems.addElement(itemDeliver);
	
				
				if (ParameterSet.getInt(61) == 2) {				// Scan Off Match - Add
					// With mixed-type mode 2, Scan Off Add is shown whatever the job-stop count;
					// otherwise the stop must have exactly one job stop.
					if (ParameterSet.getInt(22) == 2 || pci.numberOfJobStopsAtStop == 1) {	// show the 'Scan Off Add' menu item only if the stop has 1 JobStop, unless the mixed-types param = 2
						vMenuItems.addElement(MENUITEM_SCAN_OFF_ADD);
					}
				}
			}
		}

		// Pickup
		if (ParameterSet.getInt(15) > 0) {
			// decide whether to show it or not based on the stops-may-have-mixed-types parameter
			boolean bShow = false;
			int stopsMayHaveMixedTypes = ParameterSet.getInt(23);
			if (stopsMayHaveMixedTypes == 0) {				// always show it
				bShow = true;
			}
			else if (stopsMayHaveMixedTypes == 2) {
				bShow = pci.puTotalPieces >0;
			}
			else if (stopsMayHaveMixedTypes == 3) {
				bShow = pci.stopType.equals("P") || pci.stopType.equals("B");
			}
			if (bShow) {
				EcListItem itemPickup = MENUITEM_PICKUP_PIECES;
				itemPickup.clearText(true);
				itemPickup.text[0] = "Pickup Pieces"; 
				if (showDetail) {
					String[] sa = pci.getScanOnOffDetail(true);
					if (EcUtil.arrayLength(sa) > 0) {
						itemPickup.text[1] = sa[0];
						if (EcUtil.arrayLength(sa) > 1) {
							itemPickup.text[2] = sa[1];
						}
					}
				}
				else {
					itemPickup.text[1] = pci.getScanOnOffStringOld(true);
				}
				switch(ParameterSet.getInt(15)) {
				case 1:
				case 2:
					itemPickup.text[0] = "Scan On Match";
					itemPickup.intData = 0;
					break;
				case 3:
					itemPickup.intData = 2;
					break;
				case 4:
					itemPickup.intData = 3;
					break;
				case 5:
					itemPickup.intData = 4;
					break;
				case 6:
					itemPickup.intData = 5;
					break;
				default:
					itemPickup.intData = 2;
				}
				vMenuItems.addElement(itemPickup);
	
				if (ParameterSet.getInt(15) == 2) {				// Scan On Match - Add
					vMenuItems.addElement(MENUITEM_SCAN_ON_ADD);
				}
		
			}
				
		}

		if (ParameterSet.getInt(71) == 1) {
			vMenuItems.addElement(MENUITEM_ADD_STOPS);
		}

		addAdHocMenuItems(vMenuItems);
		
		// Stop Complete
		EcListItem itemStopComplete = MENUITEM_STOP_COMPLETE;
		itemStopComplete.clearText(true);
		itemStopComplete.text[0] = "Stop Complete/Enter POD";		// all new strings have all 4 lines cleared, so just set the first line
		// For an on-demand job the label becomes "Delivered" when its first job stop has status
		// "C", and "Picked Up" otherwise. The item is left out while Ack Stop is shown. Without
		// such a job, setting 50 relabels it "Depart Location"; either way it is added.
		JobInfo ji = appData.getOnDemandJob();
		if (ji != null) {
			// On-Demand job
			if (!ackStopShown) {
				JobStopInfo jsi2 = ji.getFirstJobStop(appData);
				if (jsi2 != null) {
					itemStopComplete.text[0] = (jsi2.JobStopStatus.equals("C") ? "Delivered" : "Picked Up");
				}
				vMenuItems.addElement(itemStopComplete);
			}
		}
		else {
			if (ParameterSet.getInt(50) > 0) {
				itemStopComplete.text[0] = "Depart Location";
				vMenuItems.addElement(itemStopComplete);
			}
			else {
				vMenuItems.addElement(itemStopComplete);
			}
		}

		// The Pieces and Pieces Missing items appear only when the stop has at least one pickup or
		// delivery piece.
		if (pci.puTotalPieces + pci.dlTotalPieces > 0) {
			if (ParameterSet.getInt(16) > 0) {
				EcListItem itemPieces = MENUITEM_PIECES;
				itemPieces.clearText(false);
				if (showDetail) {
					itemPieces.text[1] = pci.getPiecesDetail(true, false);
					itemPieces.text[2] = pci.getPiecesDetail(false, false);
				}
				else {
					itemPieces.text[1] = pci.getPiecesStringOld();
				}
				vMenuItems.addElement(itemPieces);
			}
			if (ParameterSet.getInt(140) > 0) {
				EcListItem itemPiecesMissing = MENUITEM_PIECES_MISSING;
				itemPiecesMissing.clearText(false);
				if (showDetail) {
					itemPiecesMissing.text[1] = pci.getPiecesDetail(true, true);
					itemPiecesMissing.text[2] = pci.getPiecesDetail(false, true);
				}
				else {
					itemPiecesMissing.text[1] = pci.getMissingPiecesStringOld();
				}
				vMenuItems.addElement(itemPiecesMissing);
			}
		}
		
		// if we have some events that can allow drivers to create events, then open menu to choose from them:
		if (ParameterSet.getInt(45) == 1 && ParameterSet.getCurrent().hasDriverCreateableEvents()) {
			vMenuItems.addElement(MENUITEM_CREATE_EVENT);
		}

		if (ApplicationData.bDebugMemory) {
			Runtime rt = Runtime.getRuntime();
			vMenuItems.addElement(String.valueOf(rt.freeMemory()) + "/" + String.valueOf(rt.totalMemory()) + " (Mem Free/Total)");
		}
	}
	
	/**
	 * Tallies pieces for one stop or for all stops. An "item" is a loose piece or a distinct
	 * container, so item counts mix the two. Pickup pieces are done at status "+" and delivery
	 * pieces at "-". Status "C" counts as neither done nor not done.
	 */
	private class PieceCountInfo {
		public int puTotalPieces;					// total pickup pieces
		public int puTotalPiecesDone;				// done
		public int puContainers;
		public int puContainersDone;
		public int puItems;
		public int puItemsDone;
		public int puPiecesInContainers;
		public int puPiecesInContainersDone;
		
		public int dlTotalPieces;					// total delivery pieces
		public int dlTotalPiecesDone;				// done
		public int dlContainers;
		public int dlContainersDone;
		public int dlItems;
		public int dlItemsDone;
		public int dlPiecesInContainers;
		public int dlPiecesInContainersDone;

		public int piecesNotDone;					// pieces not done 
		public int itemsNotDone;					// items (containers or loose) not done

		public int numberOfJobStopsAtStop;			// number of JobStops at the specified stop
		public String stopType;						// StopType if only 1 JobStop at stop, else "B"

		public boolean bHaveContainers;
		
		public PieceCountInfo() {
			// zero-out all counters
			puTotalPieces = 0;
			puTotalPiecesDone = 0;
			puContainers = 0;
			puContainersDone = 0;
			puItems = 0;
			puItemsDone = 0;
			puPiecesInContainers = 0;
			puPiecesInContainersDone = 0;
			
			dlTotalPieces = 0;
			dlTotalPiecesDone = 0;
			dlContainers = 0;
			dlContainersDone = 0;
			dlItems = 0;
			dlItemsDone = 0;
			dlPiecesInContainers = 0;
			dlPiecesInContainersDone = 0;
	
			piecesNotDone = 0;
			itemsNotDone = 0;
			
			numberOfJobStopsAtStop = 0;
			stopType = "";
			
			bHaveContainers = false;
		}
	
		/**
		 * Counts every job stop, or only those at the selected stop index. Containers are
		 * collected in a table and added to the counts only after all pieces have been seen.
		 */
		public PieceCountInfo(ApplicationData appData, boolean bIncludeAllStops) {
			this();
			Hashtable htContainersPickup = new Hashtable();
			for (int i = 0; i < appData.vJobStops.size(); i++) {
				JobStopItem jsi = ((JobStopItem)appData.vJobStops.elementAt(i));
				if (bIncludeAllStops || jsi.vStopIndex == appData.iStopIndex) {
					numberOfJobStopsAtStop++;
					// The first job stop sets the type; a later "B", or a "P" and "D" mix, turns
					// it into "B". Example: P then P stays "P", and P then D becomes "B".
					if (stopType.length() == 0) {
						stopType = jsi.StopType;
					}
					else {
						// if any of the job stops are 'both', then stopType should be "B", otherwise, if there are 
						// both pickup and delivery JobStops at this stop, stopType should also be "B".
						if (jsi.StopType.equals("B")) {
							stopType = "B";
						}
						else {
							if (jsi.StopType.equals("P") && stopType.equals("D")) {
								stopType = "B";
							}
							else if (jsi.StopType.equals("D") && stopType.equals("P")) {
								stopType = "B";
							}
						}
					}
					
					// A stop may have more than one JobStop at it, and pieces in the same container may appear on
					// several of them.  Containers are collected by action and reference so that each container
					// is counted only once for the stop.
					for (int p = 0; p < jsi.vPieces.size(); p++) {
						PieceItem pi = (PieceItem)jsi.vPieces.elementAt(p);
						// A container key joins piece action and reference, so the same reference
						// under pickup and delivery counts as two containers. Only the first piece
						// seen adds to the item count. Any piece that is not completed sets the
						// value to FALSE, and no later write turns it back. Example: three pickup
						// pieces in one container, one of them not completed, gives puItems 1,
						// puPiecesInContainers 3 and a container that is not done.
						boolean bContainer = !EcUtil.isNullEmpty(pi.ContainerReference);
						boolean bFound = false;						// if we're adding this item to hashtable and it was already in there, we don't need to count it again
						
						if (bContainer) {		// if in hashtable, we've seen it before
							String sKey = pi.PieceAction + ":[" + pi.ContainerReference + "]";
							
							if (htContainersPickup.containsKey(sKey)) {
								// container already includes this key, so we won't count it
								bFound = true;
							}
							else {
								htContainersPickup.put(sKey, EcUtil.TRUE);
							}
							if (!pi.isCompleted()) {			// if not completed, make sure it's false
								htContainersPickup.put(sKey, EcUtil.FALSE);
							}
						}
						
						// Pieces with an action other than "P" or "D" add to no counter here. If
						// they carry a container they still enter the table and set
						// bHaveContainers.
						if (pi.PieceAction.equals("P")) {		// Pickup
							puTotalPieces++;
							if (!bFound) {
								puItems++;
							}
							if (bContainer) {
								puPiecesInContainers++;
							}
							if (pi.PieceActionStatus.equals("+")) {
								puTotalPiecesDone++;
								if (bContainer) {
									puPiecesInContainersDone++;
								}
								else {
									puItemsDone++;
								}
							}
							else if (!pi.PieceActionStatus.equals("C")) {
								piecesNotDone++;
								if (!bContainer) {
									itemsNotDone++;
								}
							}
						}
						else if (pi.PieceAction.equals("D")) {		// Deliver
							dlTotalPieces++;
							if (!bFound) {	
								dlItems++;
							}
							if (bContainer) {
								dlPiecesInContainers++;
							}
							if (pi.PieceActionStatus.equals("-")) {
								dlTotalPiecesDone++;
								if (bContainer) {
									dlPiecesInContainersDone++;
								}
								else {
									dlItemsDone++;
								}
							}
							else if (!pi.PieceActionStatus.equals("C")) {
								piecesNotDone++;
								if (!bContainer) {
									itemsNotDone++;
								}
							}
						}
					} 		// for pieces
				}
			}
			
			// Add containers:
			Enumeration e = htContainersPickup.keys();
			while (e.hasMoreElements()) {
				String key = e.nextElement().toString();
				Object oDone = htContainersPickup.get(key);
				if (oDone != null) {
					// A value that is not a Boolean is treated as done. A finished container adds
					// to the item done count, so itemsDone equals loose pieces done plus
					// containers done.
					boolean bDone = (EcUtil.isInstanceOf(Types.Boolean_t, oDone) ? ((Boolean)oDone).booleanValue() :true);
					if (key.startsWith("P:[")) {
						puContainers++;
						if (bDone) {
							puContainersDone++;
							puItemsDone++;
						}
					}
					else if (key.startsWith("D:[")) {
						dlContainers++;
						if (bDone) {
							dlContainersDone++;
							dlItemsDone++;
						}
					}
					// Containers whose key starts with neither prefix still add to itemsNotDone
					// when not done.
					if (!bDone) {
						itemsNotDone++;
					}
				}
			}
			
			bHaveContainers = htContainersPickup.size() > 0;
			
			htContainersPickup.clear();
		}
		
		// --- Methods.  We pass in a boolean to indicate whether we should
		// return the string for pickup (if true) or delivery (if false).
		
		// Return the detail for 0, 1 or 2 lines of text detail, based on whether we have 0, 1 or 2 values to return
		public String[] getScanOnOffDetail(boolean pickup) {
			String[] result = null;

			int containers = pickup ? puContainers : dlContainers;
			int containersDone = pickup ? puContainersDone : dlContainersDone;
			int items = pickup ? puItems : dlItems;
			int itemsDone = pickup ? puItemsDone : dlItemsDone;
			int totalPieces = pickup ? puTotalPieces : dlTotalPieces;
			int totalPiecesDone = pickup ? puTotalPiecesDone : dlTotalPiecesDone;

			StringBuffer sb = new StringBuffer(60);
			
			if (containers > 0) {
				result = new String[]{"", ""};
				sb.append(containersDone);
				sb.append(" of ");
				sb.append(containers);
				sb.append(" containers done");
				result[0] = sb.toString();
				sb.setLength(0);
				result[1] = sb.append(itemsDone - containersDone).append(" of ").append(items - containers).append(" loose pieces done").toString();
			}
			else if (totalPieces > 0) {
				sb.append(totalPiecesDone);
				sb.append(" of ");
				sb.append(totalPieces);
				sb.append(" pieces done");
				result = new String[]{sb.toString()};
			}

			return result;			
		}
		
		/**
		 * Produces "(done/total)", with " [itemsDone/items]" added inside the parentheses whenever
		 * any container exists in either direction. Example: "(3/5 [2/3])".
		 */
		public String getScanOnOffStringOld(boolean pickup) {
			String result = "";
			int items = pickup ? puItems : dlItems;
			int itemsDone = pickup ? puItemsDone : dlItemsDone;
			int totalPieces = pickup ? puTotalPieces : dlTotalPieces;
			int totalPiecesDone = pickup ? puTotalPiecesDone : dlTotalPiecesDone;
			StringBuffer sb = new StringBuffer(20);
			sb.append("(");
			sb.append(totalPiecesDone);
			sb.append("/");
			sb.append(totalPieces);
			if (bHaveContainers) {
				sb.append(" [");
				sb.append(itemsDone);
				sb.append("/");
				sb.append(items);
				sb.append("]");
			}
			sb.append(")");
			result = sb.toString();
			return result;
		}

		// Just display pieces done (may be a flat number or containers)
		public String getPiecesDetail(boolean bPickup, boolean bMissing) {
			int containers = bPickup ? puContainers : dlContainers;
			int containersDone = bPickup ? puContainersDone : dlContainersDone;
			int piecesInContainers = bPickup ? puPiecesInContainers : dlPiecesInContainers;
			int piecesInContainersDone = bPickup ? puPiecesInContainersDone : dlPiecesInContainersDone;
			int items = bPickup ? puItems : dlItems;
			int itemsDone = bPickup ? puItemsDone : dlItemsDone;
			int totalPieces = bPickup ? puTotalPieces : dlTotalPieces;
			int totalPiecesDone =  bPickup ? puTotalPiecesDone : dlTotalPiecesDone;
			
			StringBuffer sb = new StringBuffer(50);

			sb.append(bPickup ? "PU: " : "DL: ");
			boolean bFirstPart = true;
			if (containers > 0) {
				if (bMissing) {
					piecesInContainers -= piecesInContainersDone;
				}
				// In missing mode the container part is left out once all container pieces are
				// done; otherwise it is written even when zero.
				if (piecesInContainers > 0 || !bMissing) {
					sb.append(piecesInContainers);
					sb.append(piecesInContainers == 1  ? " piece in " : " pieces in ");
					int containerCount = bMissing ? containers -  containersDone : containers;
					sb.append(containerCount);
					sb.append(containerCount == 1 ? " container" : " containers");
					bFirstPart = false;
				}
				int iLooseLeft = items - containers;
				int iLooseDone = itemsDone - containersDone;
				if (bMissing) {
					iLooseLeft -= iLooseDone;
				}
				if (iLooseLeft > 0) {
					if (!bFirstPart) {
						sb.append(", "); 
					}
					sb.append(iLooseLeft);
					sb.append(iLooseLeft == 1  ? " loose piece" : " loose pieces");
					bFirstPart = false;
				}
				if (bFirstPart) {
					sb.append("None");
				}
			}
			else {
				if (bMissing) {
					totalPieces -= totalPiecesDone;
				}
				if (totalPieces == 0) {
					sb.append("None");
				}
				else {
					sb.append(totalPieces);
					sb.append(totalPieces == 1 ? " piece" : " pieces");
				}
			}
			return sb.toString();			
		}
		
		/**
		 * Produces "(pickup/delivery)", with item counts in brackets when any container exists.
		 * Example: "(4[2]/3[3])".
		 */
		public String getPiecesStringOld() {
			StringBuffer sb = new StringBuffer(20);
			sb.append("(");
			sb.append(puTotalPieces);
			if (bHaveContainers) {
				sb.append("[");
				sb.append(puItems);
				sb.append("]");
			}
			sb.append("/");
			sb.append(dlTotalPieces);
			if (bHaveContainers) {
				sb.append("[");
				sb.append(dlItems);
				sb.append("]");
			}
			sb.append(")");
			return sb.toString();		
		}
		/**
		 * Produces "(piecesNotDone)", or "(piecesNotDone[itemsNotDone])" when containers exist.
		 */
		public String getMissingPiecesStringOld() {
			StringBuffer sb = new StringBuffer(20);
			sb.append("(");
			sb.append(piecesNotDone);
			if (bHaveContainers) {
				sb.append("[");
				sb.append(itemsNotDone);
				sb.append("]");
			}
			sb.append(")");
			return sb.toString();		
		}
			
	}
	
	/**
	 * bButtonOneIsYes only sets the order of the two buttons. Yes logs off at once when nothing is
	 * waiting to be sent. Otherwise a second dialog offers to send the data or erase it, and Erase
	 * asks once more, with a warning sound, before it logs off.
	 */
	private void askLogoff(final IState state, final boolean bButtonOneIsYes) {
		ButtonListener blNo = (app.getPlatform() == 0 ? transitionToMenuState : null);
		ButtonListener blYes = new ButtonListener() {
			public void buttonPressed(Object data) {
				if (!appData.updateNeeded()) {
					app.transitionState(state, 3, new Integer(1000009));
				}
				else {
			        // "You have entered data that has not been sent to the server yet.\n\nDo you want to send it now?"
					ButtonListener blSend = new ButtonListener() {
						public void buttonPressed(Object data) {
			                // Without a network, the send choice only says so; the driver stays
			                // logged on with the data.
			                if (HttpHandler.connectedToNetwork(app)) {				        	
							    // The send choice does nothing without a network, so the driver
							    // stays logged on with the data. With a network it stores 2 as the
							    // state output, unlike the -5 stored by the back path.
							    state.setStateOutput(new Integer(2));
								app.transitionState(3, new Integer(1000007));
			                }
				        }
					};
					ButtonListener blErase = new ButtonListener() {
						public void buttonPressed(Object data) {
					        // show a display warning that the data erased will be lost:
							// continue with logoff
							ButtonListener logoffListener = new ButtonListener() {
								public void buttonPressed(Object data) {
								    app.transitionState(state, 3, new Integer(1000009));
								}
							};
							ButtonSpec bsYes = new ButtonSpec.Yes(logoffListener);
							ButtonSpec bsNo = new ButtonSpec.No(blNo); 
				    		app.getDevice().playSound(null, 3);
		    				app.showDialog(12, "Data will be lost!", 
		    					"WARNING: If you log out, your data will be permanently lost." +
							  	"\n\n" + "DO YOU WANT TO ERASE THIS DATA?",
		    					(bButtonOneIsYes ? bsYes : bsNo), (bButtonOneIsYes ? bsNo : bsYes));
				        }
					};
					ButtonSpec bsYes = new ButtonSpec.Yes(blSend);
					ButtonSpec bsNo = new ButtonSpec.No(blErase); 
					app.showDialog(51, "Update needed", 
						"You have entered data that has not been sent to the server yet." +
					  	"\n\n" + "Do you want to send it now?",
						bsYes, bsNo);
				}
			}
		};
		ButtonSpec bsYes = new ButtonSpec.Yes(blYes);
		ButtonSpec bsNo = new ButtonSpec.No(blNo); 
		app.showDialog(13, null, "Do you want to Log Off?", (bButtonOneIsYes ? bsYes : bsNo), (bButtonOneIsYes ? bsNo : bsYes));
	}
	
	/**
	 * Checks in order: no manifest asks to log off; a forced logout exits; with no stop selected
	 * it leaves the manifest; setting 51 moves to state 11; a selected stop moves to state 12 or
	 * 13.
	 */
	public void onBackPressed(final IState state, boolean bButtonOneIsYes) {
		 if (appData.ManifestID.length() == 0) {
        	askLogoff(state, bButtonOneIsYes);
        	return;
        }

		// check if we need to log out due to idle time
		if (appData.checkForceLogout()) {
			state.setStateOutput(new Integer(-2));
			app.transitionState(state, 3, new Integer(1000007));
			return;
		}

		if (appData.iStopIndex == -1) {
			if (appData.updateNeeded()) {
		        // "You have entered data that has not been sent to the server yet.\n\nDo you want to send it now?"
				ButtonListener blSend = new ButtonListener() {
					public void buttonPressed(Object data) {
		                if (HttpHandler.connectedToNetwork(app)) {				        	
						    state.setStateOutput(new Integer(-5));
							app.transitionState(3, new Integer(1000007));
		                }
			        }
				};
				// Erasing abandons the manifest only after a second confirmation; the No button
				// reuses the platform-0 listener.
				ButtonListener blErase = new ButtonListener() {
					public void buttonPressed(Object data) {
				        // "WARNING: If you exit this manifest, your data will be permanently lost.\n\nDO YOU WANT TO ERASE THIS DATA?"
						ButtonListener eraseListener = new ButtonListener() {
							public void buttonPressed(Object data) {
								appData.abandonManifest();
								app.transitionState(5);
							}
						};
						ButtonListener blNo = (app.getPlatform() == 0 ? transitionToMenuState : null);
						ButtonSpec bsYes = new ButtonSpec.Yes(eraseListener);
						ButtonSpec bsNo = new ButtonSpec.No(blNo); 
			    		app.getDevice().playSound(null, 3);
	    				app.showDialog(12, "Data will be lost!", 
	    					"WARNING: If you exit this manifest, your data will be permanently lost." +
						  	"\n\n" + "DO YOU WANT TO ERASE THIS DATA?",
	    					(bButtonOneIsYes ? bsYes : bsNo), (bButtonOneIsYes ? bsNo : bsYes));
			        }
				};
				ButtonSpec bsYes = new ButtonSpec.Yes(blSend);
				ButtonSpec bsNo = new ButtonSpec.No(blErase); 
				app.showDialog(51, "Update needed", 
					"You have entered data that has not been sent to the server yet." +
				  	"\n\n" + "Do you want to send it now?",
					bsYes, bsNo);
			}
			else {
				// With nothing waiting to be sent, the manifest is abandoned with no prompt.
				appData.abandonManifest();
				app.transitionState(5);				
			}
	        return;
		}
		
		if (ParameterSet.getInt(51) == 1) {
			app.transitionState(11);
			return;
		}

		if (appData.isStopSelected()) {
			if (app.getPlatform() == 0) {
				StopItem selectedStop = appData.getSelectedStop();
				
				// On platform 0 a stop with more than one job stop goes to state 12; every other
				// case goes to 13.
				if (selectedStop != null && selectedStop.numJobStops > 1) {
					app.transitionState(12);
				}
				else {
					app.transitionState(13);
				}
			}
			else {
				app.transitionState(13);			
			}
		}
	}
	
	/**
	 * Setting 83 (for 1000002) or 189 (for 1000003) picks the mode. Mode 2 with no stop selected
	 * shows a text prompt; any other positive mode with no stop selected goes straight to state 3
	 * with the code. Mode 0, or any mode while a stop is selected, goes to state 25 or 26.
	 */
	private void promptForValidRefFilter(final int nextState) {
		
		barcodeScanIsValidRefFilter = 0;			// means don't scan for filter purposes
		boolean bStopSelected = appData.isStopSelected();
		int filterType;
		switch (nextState) {
		case 1000002:
			filterType = ParameterSet.getInt(83);
			break;
		case 1000003:
			filterType = ParameterSet.getInt(189);
			break;
		default:
			return;		// should never happen
		}
		if (filterType == 2 && !bStopSelected) {
			// Prompt for filter criteria.
			
			ButtonListener blWithFilter = new ButtonListener() {
				public void buttonPressed(Object data) {
					// Non-string button data gives a null filter; string input is trimmed first.
					String value = (data != null && EcUtil.isInstanceOf(Types.String_t, data) ?
									(((String)data).trim()) :
									null);
					downloadValidRefs(nextState, value);
				}
			};
			ButtonListener blNoFilter = new ButtonListener() {
				public void buttonPressed(Object data) {
					downloadValidRefs(nextState, null);
				}
			};
            // The Scan button is added only when the current state can read barcodes with the
            // camera, and the scanned value is then handled by that state.
            if (EcUtil.isInstanceOf(Types.ICanReadBarcodeWithCamera_t, state)) {
                ButtonListener blScan = new ButtonListener() {
        			public void buttonPressed(Object data) {
                        barcodeScanIsValidRefFilter = nextState;		// set this to request filter be done via barcode scan, not just prompt text
                        ((ICanReadBarcodeWithCamera)state).readBarcodeWithCamera();
        			}
        		};
                app.showDialog(29, null, "Enter Filter Value", 
            			new ButtonSpec.Ok(blWithFilter), 
            			new ButtonSpec("No Filter", blNoFilter),
                		new ButtonSpec("Scan", blScan),
            			"", null, -1, -1);
            }
            else {
                app.showDialog(29, null, "Enter Filter Value", 
            			new ButtonSpec.Ok(blWithFilter), 
            			new ButtonSpec("No Filter", blNoFilter));
            }
		}
		else if (filterType > 0 && !bStopSelected) {
			// Prompt for barcode scan
			app.transitionState(3, new Integer(nextState));
		}
		else {
			switch (nextState) {
			case 1000002:
				app.transitionState(25);
				break;
			case 1000003:
				app.transitionState(26);
				break;
			}
		}
	}
	
	// For self-assign or create-event, store the filter (if any) and move on to the download state.
	public void downloadValidRefs(final int nextState, String filter) {
		switch (nextState) {
			case 1000002:
				break;
			case 1000003:
				break;
			default:
				return;		// should never happen
		}
		if (!EcUtil.isNullEmpty(filter) && state != null) {
			state.setStateOutput(filter);
		}
		app.transitionState(3, new Integer(nextState));
	}

	// Process barcode scans for Arrive Location and Self-Assign.
	public boolean processScan(String code, boolean isManual) {
		if (!EcUtil.isNullEmpty(code)) {
			// user scanned a key location barcode.  See if it matches anything for this manifest:
			// The options are Arrive Location and/or Self-Assign.
			boolean bSuccess = false;
			int onScanOptions = ParameterSet.getInt(87);
			if (EcUtil.isBitSetAtPosition(1, onScanOptions)) {
				bSuccess = new ArriveLocationHandler(app).matchLocation(code, new Date(EcUtil.currentTimeMillis()), isManual, true); 
			}
			if (!bSuccess) {
				if (EcUtil.isBitSetAtPosition(2, onScanOptions)) {
					bSuccess = new SelfAssignHandler(app).addEvent(code, ParameterSet.get(54), "", "", "", "", null, isManual);
					if (bSuccess) {
						app.showOkDialog(40, "Self-Assign", "Assigned '" + code + "' to you");
					}
				}
			}
			if (!bSuccess) {
				app.getDevice().playSound((String)appData.hNvConfig.get("MobileNvcfgSoundArriveLocationLocationNotFound"), 2);
				app.showOkDialog(0, null, "'" + code + "' not found");
			}
			return bSuccess;
		}
		return false;
	}

	/**
	 * A stop with one job stop goes to state 3 with code 1000005; any other count goes to state
	 * 29. With no stop selected, only platform 0 moves, to state 5.
	 */
	private void processRejectJob() {
		StopItem selectedStop = appData.getSelectedStop();
		if (selectedStop != null) {
			if (selectedStop.numJobStops == 1) {
				app.transitionState(3, new Integer(1000005));
			}
			else {
				app.transitionState(29);
			}
		}
		else {
			// No stop is selected; no message is shown here.
			if (app.getPlatform() == 0) {
				app.transitionState(5);
			}
		}
	}
    
    // Platforms on which a confirmation dialog is shown before acting on the menu item.
    private boolean shouldShowConfirmationDialog() {
    	// Platforms 1, 3, 5 and 6 ask for confirmation before Alert Dispatch and Reject Job;
    	// others act at once.
    	switch (app.getPlatform()) {
    		case 1: 
    		case 3: 
    		case 5: 
    		case 6: 
    			return true;
    		default:
    			return false;
    	}
    }

	@SuppressWarnings("unused")	
	public boolean selectMenuItem(final IState state, Object command) {
		EcUtil.println("MenuHandler.selectMenuItem(): Menu selection=" + command);
		appData.logHistory("MenuHandler.selectMenuItem(): Menu selection=" + command);
        
        boolean handledCommand = true;		// if we return true here, the state's command handler will assume the selection was handled
        
		// Null for EcListItem choices, which are therefore compared through command instead.
		String cmd = (EcUtil.isInstanceOf(Types.String_t, command) ? (String)command : null);
		
		IDevice device = Device.getDevice();
		
		// check for GPS active/not fake:
		boolean gpsNotEnabled = false;
		boolean gpsFake = false;
		// GPS checks are skipped for Log Off and Quit, with no manifest open, or without a GPS.
		// Setting 1 values 2 and 3 require GPS to be on. Any positive value with GPS on rejects a
		// fake last fix unless fake locations are allowed.
		if (cmd != MENUITEM_LOGOFF && cmd != MENUITEM_QUIT && !EcUtil.isNullEmpty(appData.ManifestID) && gps != null) {
			int gpsFix = ParameterSet.getInt(1);
			if ((gpsFix == 2 || gpsFix == 3) && !gps.isEnabled()) {			// required but not enabled
				gpsNotEnabled = true;
			}
			else if (gpsFix > 0 && gps.isEnabled()) {
				if (!gps.allowFakeLocations()) {
					GPSFix loc = gps.getLastKnownLocation();
					if (loc != null && loc.bIsFakeLocation) {
						gpsFake = true;
					}
				}
			}
		}
		
		// Checked for every command but Quit, Log Off included, so an idle session is logged out
		// before anything else runs.
		if (cmd != MENUITEM_QUIT && appData.checkForceLogout()) {
		 	state.setStateOutput(new Integer(-2));
		 	app.transitionState(state, 3, new Integer(1000007));
		}
		else if (gpsNotEnabled) {
			gps.promptToEnable();
		}
		else if (gpsFake) {
			app.showOkDialog(49, "Fake GPS detected", gps.getFakeLocationMessage());
		}
 		else if (cmd == MENUITEM_LOGOFF) {
 			askLogoff(state, true);
 		} 
        else if (cmd == MENUITEM_QUIT) {
        	app.transitionState(0);
        }
		// validate internet time if necessary (and possible)
        else if (EcUtil.isBitSetAtPosition(1, ParameterSet.getInt(180)) && device.getActualBoottime() <= 0) {
			int iNetworkStatus = device.checkNetworkStatus();
			if (iNetworkStatus != 1) {
				app.showOkDialog(49, null, "Please enable your internet connection to continue using this app."); 
			}
			else {
				EcUtil.actualTimeMillis();
			}
		}
		else if (command == MENUITEM_UPDATE) {
			if (HttpHandler.connectedToNetwork(app)) {				        	
				app.transitionState(3, new Integer(1000007));
			}
		}
		else if (cmd == MENUITEM_CHOOSE_MANIFEST) {
			if (HttpHandler.connectedToNetwork(app)) {
				if (ParameterSet.getInt(85) == 1) {
					app.transitionState(33);
				}
				else {
					app.transitionState(3, new Integer(6));
				}
			}
		}
		else if (command == MENUITEM_STOPS) {
			app.transitionState(11);
		}
		else if (cmd == MENUITEM_STOP_DETAIL) { 
			// Stop Detail for current stop
			if (appData.isStopSelected()) {
				if (app.getPlatform() == 0) {
					StopItem selectedStop = appData.getSelectedStop();
					
					if (selectedStop != null && selectedStop.numJobStops > 1) {
						app.transitionState(12);
					}
					else {
						app.transitionState(13);
					}
				}
				else {
					app.transitionState(13);
				}
			}
			else {											// Stop Detail was on the list but no stop is selected!
				app.transitionState(5);
			}
		}
		else if (command == MENUITEM_PICKUP_PIECES) {
			// Runs a chain of callbacks: prior stops complete, then arrive location, then
			// proximity check 2, then the move. intData is read when the last button fires, so it
			// reflects the most recent menu build. The first element of the state input is 1 on
			// pickup paths and 0 on delivery paths.
			ButtonListener blCheckProximity = new ButtonListener() {
				public void buttonPressed(Object data) {
					StopItem selectedStop = appData.getSelectedStop();
					if (!appData.checkArriveLocation(selectedStop, MENUITEM_PICKUP_PIECES.text[0])) {
						return;
					}
					ButtonListener blProximityOk = new ButtonListener() {
						public void buttonPressed(Object data) {
							int intData = MENUITEM_PICKUP_PIECES.intData;
							int nextState = (intData == 0 || intData == 5 ? 14 : 15);
							int[] extraStateInput = new int[]{1, intData};
							app.transitionState(nextState, extraStateInput);
						}
					};
					appData.checkProximity(2, selectedStop, blProximityOk, null);
				}
			};
			appData.checkPriorStopsComplete(appData.iStopIndex, blCheckProximity, null);
		}
		else if (cmd == MENUITEM_SCAN_ON_ADD) {
			ButtonListener blCheckProximity = new ButtonListener() {
				public void buttonPressed(Object data) {
					StopItem selectedStop = appData.getSelectedStop();
					if (!appData.checkArriveLocation(selectedStop, MENUITEM_SCAN_ON_ADD)) {
						return;
					}
					ButtonListener blProximityOk = new ButtonListener() {
						public void buttonPressed(Object data) {
							int[] extraStateInput = new int[]{1, 1};
							app.transitionState(15, extraStateInput); 
						}
					};
					appData.checkProximity(2, selectedStop, blProximityOk, null);
				}
			};
			appData.checkPriorStopsComplete(appData.iStopIndex, blCheckProximity, null);
		}
		else if (command == MENUITEM_CREATE_PIECES) {
			ButtonListener blCheckProximity = new ButtonListener() {
				public void buttonPressed(Object data) {
					StopItem selectedStop = appData.getSelectedStop();
					if (!appData.checkArriveLocation(selectedStop, MENUITEM_CREATE_PIECES)) {
						return;
					}
					ButtonListener blProximityOk = new ButtonListener() {
						public void buttonPressed(Object data) {
							int[] extraStateInput = new int[]{1, 6};
							app.transitionState(15, extraStateInput); 
						}
					};
					appData.checkProximity(2, selectedStop, blProximityOk, null);
				}
			};
			appData.checkPriorStopsComplete(appData.iStopIndex, blCheckProximity, null);
		}
		else if (command == MENUITEM_DELIVER_PIECES) {
			ButtonListener blCheckProximity = new ButtonListener() {
				public void buttonPressed(Object data) {
					StopItem selectedStop = appData.getSelectedStop();
					if (!appData.checkArriveLocation(selectedStop, MENUITEM_DELIVER_PIECES.text[0])) {
						return;
					}
					// With setting 105 positive, delivery is refused until the linked pickup stop
					// is completed.
					if (ParameterSet.getInt(105) > 0 && !selectedStop.isPickupCompleted(app)) {
						String msg = "The corresponding pickup stop has not been completed yet.  You cannot do " + 
							MENUITEM_DELIVER_PIECES.text[0] + " until you complete the pickup.";
						app.showOkDialog(46, "Pickup not done", msg);
						return;
					}
					ButtonListener blProximityOk = new ButtonListener() {
						public void buttonPressed(Object data) {
							int intData = MENUITEM_DELIVER_PIECES.intData;
							int nextState = (intData == 0 || intData == 5 ? 14 : 15);
							int[] extraStateInput = new int[]{0, intData};
							app.transitionState(nextState, extraStateInput); 
						}
					};
					appData.checkProximity(3, selectedStop, blProximityOk, null);
				}
			};
			appData.checkPriorStopsComplete(appData.iStopIndex, blCheckProximity, null);
		}
		else if (cmd == MENUITEM_SCAN_OFF_ADD) {
			ButtonListener blCheckProximity = new ButtonListener() {
				public void buttonPressed(Object data) {
					StopItem selectedStop = appData.getSelectedStop();
					if (!appData.checkArriveLocation(selectedStop, MENUITEM_SCAN_OFF_ADD)) {
						return;
					}
					if (ParameterSet.getInt(105) > 0 && !selectedStop.isPickupCompleted(app)) {
						String msg = "The corresponding pickup stop has not been completed yet.  You cannot do " + 
							MENUITEM_SCAN_OFF_ADD + " until you complete the pickup.";
						app.showOkDialog(46, "Pickup not done", msg);
						return;
					}
					ButtonListener blProximityOk = new ButtonListener() {
						public void buttonPressed(Object data) {
							int[] extraStateInput = new int[]{0, 1};
							app.transitionState(15, extraStateInput); 
						}
					};
					appData.checkProximity(3, selectedStop, blProximityOk, null);
				}
			};
			appData.checkPriorStopsComplete(appData.iStopIndex, blCheckProximity, null);
		}
		else if (cmd == MENUITEM_ACK_STOP) {
			appData.processAckStop();
		}
		else if (command == MENUITEM_STOP_COMPLETE) {
			// When checkOptimizedManifest returns false, nothing further happens for this choice.
			if (appData.checkOptimizedManifest()) {
				ButtonListener blCheckProximity = new ButtonListener() {
					public void buttonPressed(Object data) {
						StopItem selectedStop = appData.getSelectedStop();
						if (!appData.checkArriveLocation(selectedStop, MENUITEM_STOP_COMPLETE.text[0])) {
							return;
						}
						ButtonListener blProximityOk = new ButtonListener() {
							public void buttonPressed(Object data) {
								appData.checkChooseStopComplete();
							}
						};
						appData.checkProximity(4, selectedStop, blProximityOk, null);
					}
				};
				appData.checkPriorStopsComplete(appData.iStopIndex, blCheckProximity, null);
			}
		}
		// Piece display
		else if (command == MENUITEM_PIECES) {
			Integer cmd2 = new Integer(0);
			app.transitionState(16, cmd2);
		}
		else if (command == MENUITEM_PIECES_MISSING) {
			// Piece display uses mode 2 for missing pieces and mode 0 for all pieces, both sent to
			// state 16.
			int pieceHandlerMode =  2;
			
			Integer cmd2 = new Integer(pieceHandlerMode);
			app.transitionState(16, cmd2);
		}
		else if (cmd == MENUITEM_AD_HOC_PICKUP) {
			ButtonListener blCheckProximity = new ButtonListener() {
				public void buttonPressed(Object data) {
					StopItem selectedStop = appData.getSelectedStop();
					// Ad hoc paths check arrive location only when a stop is selected, and do no
					// proximity check.
					if (selectedStop != null && !appData.checkArriveLocation(selectedStop, MENUITEM_AD_HOC_PICKUP)) {
						return;
					}
					app.transitionState(35);
				}
			};
			appData.checkPriorStopsComplete(appData.iStopIndex, blCheckProximity, null);
		}
		else if (cmd == MENUITEM_AD_HOC_DELIVERY) {
			ButtonListener blCheckProximity = new ButtonListener() {
				public void buttonPressed(Object data) {
					StopItem selectedStop = appData.getSelectedStop();
					if (selectedStop != null && !appData.checkArriveLocation(selectedStop, MENUITEM_AD_HOC_DELIVERY)) {
						return;
					}
					app.transitionState(36);
				}
			};
			appData.checkPriorStopsComplete(appData.iStopIndex, blCheckProximity, null);
		}
		else if (cmd == MENUITEM_AD_HOC_SUBMENU) {
			ButtonListener blCheckProximity = new ButtonListener() {
				public void buttonPressed(Object data) {
					StopItem selectedStop = appData.getSelectedStop();
					if (selectedStop != null && !appData.checkArriveLocation(selectedStop, MENUITEM_AD_HOC_SUBMENU)) {
						return;
					}
					app.transitionState(34);
				}
			};
			appData.checkPriorStopsComplete(appData.iStopIndex, blCheckProximity, null);
		}
		else if (command == MENUITEM_NEXT_STOP) {
			// Only selects the stored stop index; no state change is made here.
			appData.selectStop(((EcListItem)command).intData);
		}
		
		else if (command == MENUITEM_MESSAGES) {
			app.transitionState(23);
		}
		
		else if (cmd == MENUITEM_ARRIVE_LOCATION) {
			app.transitionState(9);			
		}
		
		else if (cmd == MENUITEM_ARRIVED_AT_STOP) {
			StopItem selectedStop = appData.getSelectedStop();
				
			// Only setting 105 equal to 2 blocks arrival; the piece paths block for any positive
			// value.
			if (ParameterSet.getInt(105) == 2 && selectedStop != null && !selectedStop.isPickupCompleted(app)) {
				app.showOkDialog(46, "Pickup not done", "The corresponding pickup stop has not been completed yet.  You cannot arrive at this stop until you complete the pickup stop.");
			}
			else {
					new ArriveLocationHandler(app).processArriveLocation(
							appData.iStopIndex,
							1, 
							new Date(EcUtil.currentTimeMillis()),
							"Man",
							false); 
			}
		}
		
		else if (command == MENUITEM_CREATE_EVENT) {
			promptForValidRefFilter(1000002);
		}
		
		else if (command == MENUITEM_SELF_ASSIGN) {
			promptForValidRefFilter(1000003);
		}
		else if (cmd == MENUITEM_QDISPATCH) {
			// no action here; the selection is reported as handled
		}
    	else if (command == MENUITEM_ADD_STOPS) {
			if (appData.checkArriveLocation(appData.getSelectedStop(), MENUITEM_ADD_STOPS)) {
				app.transitionState(30);
			}
		}
		else if (command == MENUITEM_CLOSE_MANIFEST) {
			app.transitionState(8);
		}
		
		else  if (cmd == MENUITEM_READY_TO_LEAVE) {
			if (appData.checkArriveLocation(appData.getSelectedStop(), MENUITEM_READY_TO_LEAVE)) {
				if (HttpHandler.connectedToNetwork(app)) {
				    if (shouldShowConfirmationDialog()) {
						ButtonListener blYes = new ButtonListener() {
							public void buttonPressed(Object data) {
								app.transitionState(3, new Integer(1000004));
							}
						};
						ButtonListener blNo = (app.getPlatform() == 0 ? transitionToMenuState : null);
						app.showDialog(13, null, "Alert Dispatch?", 
								new ButtonSpec.Yes(blYes), new ButtonSpec.No(blNo));
				    }
				    else {
						app.transitionState(3, new Integer(1000004));
				    }
				}
			}
		}
		
		else if (cmd == MENUITEM_REJECT_JOB) {
			if (HttpHandler.connectedToNetwork(app)) {
				if (shouldShowConfirmationDialog()) {
					ButtonListener blYes = new ButtonListener() {
						public void buttonPressed(Object data) {
							processRejectJob();
						}
					};
					ButtonListener blNo = (app.getPlatform() == 0 ? transitionToMenuState : null);
					app.showDialog(6, null, "Reject Job?", 
							new ButtonSpec.Yes(blYes), new ButtonSpec.No(blNo));
				}
				else {
					processRejectJob();
				}
			}
        }

        else if (command == MENUITEM_OPTIMIZE_MANIFEST) {
			// Ignored while an optimization is already pending, so repeated taps do not queue more
			// requests.
			if (!appData.bManifestOptimizationPending) {
				app.transitionState(3, new Integer(1000010));
			}				
		}
	
        else if (command == MENUITEM_GPS) {
			app.transitionState(27);
		}
		
		else if (cmd == MENUITEM_ENABLE_BARCODE) {
			if (app.getPlatform() == 0) {
				try {
					// A failure to enable or disable the reader is only printed; the menu label
					// changes on the next build only if the reader's state changed.
					app.getDevice().getBarcodeReader().enable();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		else if (cmd == MENUITEM_DISABLE_BARCODE) {
			if (app.getPlatform() == 0) {
				try {
					app.getDevice().getBarcodeReader().disable();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		else if (cmd == MENUITEM_SETTINGS) {
			app.transitionState(40);
		}
		
		else if (cmd == MENUITEM_ABOUT) {
			app.transitionState(41);
		}
		else if (cmd == MENUITEM_CHANGE_PASSWORD) {
			app.transitionState(46);
		}
		else if (cmd == MENUITEM_HELP) {
			app.showOkDialog(45, null, "For all support and training issues, please contact the courier company you are working for.  If they cannot resolve the problem for you, they will escalate it to the app developers.");
		}
		else {
		    handledCommand = false;		// we didn't do anything with this command
		}
		// Every command but Quit resets the idle timer, even one that was not handled or was
		// blocked.
		if (cmd != MENUITEM_QUIT) {
			appData.ForceLogoutStart = EcUtil.currentTimeMillis();
		}	
		return handledCommand;
	}
}
