/*
 * Fills the labels of a stop detail screen's tabs from shared application data and wires its
 * Accept and Complete Stop buttons. The constructor stores the first job stop at the selected stop
 * in jobStopIndex. The job choice boxes, the Jobs tab and the document lookup then read that
 * index; only the constructor assigns it here. Values come from appData.vJobStops filtered by
 * iStopIndex, with a separate pickup/delivery path when an on-demand job exists at the stop.
 * Completing a stop runs through nested ButtonListener callbacks, so each check must pass before
 * the next one starts.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.GPSFix;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IFile;
import com.vallaria.mobile.IGPS;
import com.vallaria.mobile.IPersistenceStore;
import com.vallaria.mobile.Types;
import com.vallaria.mobile.ui.ButtonListener;
import com.vallaria.mobile.ui.ButtonSpec;
import com.vallaria.mobile.ui.IButton;
import com.vallaria.mobile.ui.IChoiceBox;
import com.vallaria.mobile.ui.ILabel;
import com.vallaria.mobile.ui.IVisibility;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 *<p>Handle the transactions for the StopDetail Screen and its tabs (Info, Jobs, More, Notes, Docs).</p>
 */
public class StopDetailHandler extends DataHandler {

    /** Index of the JobStopItem of the selected Job, or -1 */
    public int jobStopIndex = -1;

    /** Accept Stop Button */
    public IButton ackButton;
    /** Select Job on the More Tab */
    public IChoiceBox moreCbJob;
    /** Select Job on the Notes Tab */
    public IChoiceBox notesCbJob;
    /** Select Job on the Docs Tab */
    public IChoiceBox docsCbJob;
    /** Complete Stop Button */
    public IButton stopCompleteButton;

    // Info Tab Line Items
    public ILabel stopName;
    /**
     * Info tab labels, written by setTabInfoValues from the selected stop or from the on-demand
     * job's first job stop.
     */
    public ILabel stopAddress;
    public ILabel stopCity;
    public ILabel stopZip;
    public ILabel stopRoom;
    public ILabel stopScheduledDate;
    public ILabel stopScheduledTime;

    /**
     * Delivery counterparts of the Info tab labels, filled only from the on-demand job's last job
     * stop.
     */
    public ILabel stopNameDL;
    public ILabel stopAddressDL;
    public ILabel stopCityDL;
    public ILabel stopZipDL;
    public ILabel stopRoomDL;
    public ILabel stopScheduledDateDL;
    public ILabel stopScheduledTimeDL;

    /**
     * Stop-level details gathered by setTabInfoExtra across every job stop at the stop; a null
     * label here is simply skipped.
     */
    public ILabel stopSee;
    public ILabel stopPhone;
    public ILabel stopEarly;
    public ILabel stopLate;
    public ILabel stopPieces;
    public ILabel stopWeight;
    public ILabel stopService;
    public ILabel stopPriority;
    public ILabel stopPackage;
    public ILabel stopSite;

    // Jobs Tab Line Items
    public ILabel jobsHeader;
    /**
     * Pickup, intermediate-count and delivery labels for the selected job, filled by
     * setTabJobsValues.
     */
    public ILabel jobsNamePU;
    public ILabel jobsAddressPU;
    public ILabel jobsCityPU;
    public ILabel jobsZipPU;
    public ILabel jobsRoomPU;
    public ILabel jobsScheduledDatePU;
    public ILabel jobsScheduledTimePU;
    public ILabel jobsIntermediateStops;
    public ILabel jobsNameDL;
    public ILabel jobsAddressDL;
    public ILabel jobsCityDL;
    public ILabel jobsZipDL;
    public ILabel jobsRoomDL;
    public ILabel jobsScheduledDateDL;
    public ILabel jobsScheduledTimeDL;
    public IChoiceBox jobsCbJob;

    // More Tab Line Items
    public ILabel moreJob;
    /**
     * Filled by setTabMoreValues for one job stop at a time.
     */
    public ILabel moreAction;
    public ILabel moreSee;
    public ILabel morePhone;
    public ILabel moreMileage;
    public ILabel morePieces;
    public ILabel moreWeight;
    public ILabel moreService;
    public ILabel morePriority;
    public ILabel moreDescription;
    public ILabel morePackageType;
    public ILabel moreDriverPay;

    // Notes Tab Line Items
    public ILabel notesAuthLabel;
    /**
     * Notes tab pairs: the Label fields take dictionary labels or note captions, and A to E are
     * filled in order by setTabNotesValues.
     */
    public ILabel notesAuth;
    public ILabel notesOrderAliasLabel;
    public ILabel notesOrderAlias;
    public ILabel notesOtherRefLabel;
    public ILabel notesOtherRef;
    public ILabel notesALabel;
    public ILabel notesA;
    public ILabel notesBLabel;
    public ILabel notesB;
    public ILabel notesCLabel;
    public ILabel notesC;
    public ILabel notesDLabel;
    public ILabel notesD;
    public ILabel notesELabel;
    public ILabel notesE;
    public ILabel notesCustomer;
    public ILabel notesCaller;
    public ILabel notesCallerPhone;
    public ILabel notesJob;

    /** JobStopItem Documents  */
    protected Vector vOrderDocs;

    /**
     * Constructor for StopDetailHandler.
     */
    public StopDetailHandler( IApplication app )
    {
        // appData is not declared in this class, so it comes from the superclass, which must set
        // it before the loop below reads it.
        super( app );

        // Determine the first Job at this Stop
        for ( int i = 0; i < appData.vJobStops.size(); i += 1 )
        {
            // Picks the lowest index whose vStopIndex equals the selected stop. For example, if
            // entries 0 to 4 have stop indexes 2, 5, 5, 7, 5 and iStopIndex is 5, jobStopIndex
            // becomes 1. If nothing matches it stays -1, which the later range checks treat as no
            // job selected.
            if ( ((JobStopItem)appData.vJobStops.elementAt( i )).vStopIndex == appData.iStopIndex )
            {
                jobStopIndex = i;
                break;
            }
        }
    }

    /**
     * Default constructor for StopDetailHandler.
     */
    public StopDetailHandler()
    {
        // Delegates to the main constructor with the static ApplicationData.app, so that instance
        // must already be set when this runs.
        this( ApplicationData.app );
    }

    /**
     * <p>Get the title for the current screen (StopDetailScreen).</p>
     * <p>Derived from the Selected Stop Address.</p>
     */
    public String getTitle()
    {
        // Returns the empty string rather than null when no stop is selected, so callers can use
        // the result directly as a title.
        StopItem si = app.getData().getSelectedStop();
        if ( si != null )
        {
            return si.getAddress();
        }
        return "";
    }

    /**
     * <p>Call {@link #loadJobs(IChoiceBox)} for All Job Selection IChoiceBoxes.</p>
     */
    public void loadJobs()
    {
        // Each box is rebuilt independently, and the overload skips a null box, so a screen
        // without one of these tabs still works.
        loadJobs( moreCbJob );
        loadJobs( notesCbJob );
        loadJobs( docsCbJob );
    }

    /**
     * <p>Load (append) Jobs to a Job IChoiceBox.</p>
     *
     * @param cbJobs IChoiceBox list of Jobs at this Stop.
     */
    public void loadJobs( IChoiceBox cbJobs )
    {
        if ( cbJobs != null )
        {
            // Clearing first makes the call repeatable: calling it again rebuilds the list instead
            // of duplicating entries.
            cbJobs.deleteAll();

            // Check if we need to append Job StopType
            JobInfo jobOnDemand = appData.getOnDemandJob( appData.iStopIndex );

            // indexSelected is a position within the box, not within vJobStops. It defaults to 0,
            // so the first entry is chosen when jobStopIndex matches nothing at this stop.
            int indexSelected = 0;
            for ( int j = 0; j < appData.vJobStops.size(); j += 1 )
            {
                JobStopItem jsi = (JobStopItem)appData.vJobStops.elementAt( j );
                if ( jsi.vStopIndex != appData.iStopIndex )
                {
                    continue;
                }
                String listItem = jsi.JobNumber;
                if ( jobOnDemand == null )
                {
                    listItem += " "+jsi.StopType;
                }
                if ( jobStopIndex == j )
                {
                    // The box size before the append equals the position the new item will take,
                    // which maps the vJobStops index to a list position. Example: matching indexes
                    // 1, 3 and 4 with jobStopIndex 3 gives position 1.
                    indexSelected = cbJobs.size();
                }
                // Each EcListItem carries its vJobStops index as int data, which
                // setCbJobSelectIndex later compares with jobStopIndex.
                cbJobs.append( new EcListItem( listItem, j, jsi ) );
            }
            // Set Initial Job Index Selected
            cbJobs.setSelectedIndex( indexSelected );
        }
    }

    /**
     * Transition to the ChooseStopComplete State (or Force Complete if a Job is late).
     */
    public void selectStop()
    {
        // The GPS check, the arrive event and the state change all run only when parameter 51 is
        // zero; for any other value the method does nothing.
        if ( ParameterSet.getInt( 51 ) == 0 )
        {
            IGPS gps = app.getDevice().getGPS();
            GPSFix fix = null;
            if ( gps != null )
            {
                // With no GPS device the location result stays null, which skips the fake-location
                // test and lets selection continue.
                fix = gps.getLastKnownLocation();
            }

            // Test If Fake Location and not allowed (stop here if true)
            if ( fix != null && fix.bIsFakeLocation && ! gps.allowFakeLocations() )
            {
                // Reached only when a location result exists, which requires gps to be non-null.
                // Returning here leaves the state unchanged and sends no arrive event.
                app.showOkDialog( 49, "Fake GPS detected", gps.getFakeLocationMessage() );
                return;
            }

            // s is dereferenced without a null check below, so a stop must be selected whenever
            // parameter 51 is zero.
            StopItem s = appData.getSelectedStop();
            boolean bArrive = false;
            // Parameter 93 below 2 sends no arrive event, and exactly 2 sends it for every stop
            // type. Larger values choose by bit: position 3 for P stops, 4 for D, either one for
            // B, and no event for any other type.
            int iArriveEventFlag = ParameterSet.getInt( 93 );
            if ( iArriveEventFlag >= 2 )
            {
                // Adjust Type of Stops that qualify to send Arrive.
                // Default to send always if flag==2.
                bArrive = iArriveEventFlag == 2;
                if ( ! bArrive )
                {
                    if ( s.StopType.equals("P") )
                    { bArrive = EcUtil.isBitSetAtPosition( 3, iArriveEventFlag ); }
                    else if ( s.StopType.equals("D") )
                    { bArrive = EcUtil.isBitSetAtPosition( 4, iArriveEventFlag ); }
                    else if ( s.StopType.equals("B") )
                    { bArrive = EcUtil.isBitSetAtPosition( 3, iArriveEventFlag ) ||
                            EcUtil.isBitSetAtPosition( 4, iArriveEventFlag ); }
                }
                if (bArrive)
                {
                    // Sent before the late check, so the arrive event goes out whichever state
                    // follows.
                    appData.sendGPSEvent(s, "GPSArriveLocation", null, true, "StopSelected", false);
                }
            }
            // If any Job is late, then go to FORCE COMPLETE.
            boolean showFCAlert = false;
            // The loop re-tests showFCAlert, so it stops at the first late job stop. Only the
            // stop's own vJobStops are checked, each with isLate(2).
            for ( int i = 0; ! showFCAlert && i < s.vJobStops.size(); i += 1 )
            {
                JobStopItem si = (JobStopItem)s.vJobStops.elementAt( i );
                showFCAlert = si.isLate(2);
            }
            if ( showFCAlert )
            {
                // Any late job stop leads to state 20 with Integer 2 as its argument; otherwise
                // state 5 follows with no argument. Example: with three job stops where the second
                // is late, two are checked and state 20 follows.
                app.transitionState( 20, new Integer(2) );
            }
            else
            {
                app.transitionState( 5 );
            }
        }
    }

    /**
     * Set Text for a Label.
     *
     * @param label ILabel to set text. No ILabel is set if parameter is null.
     * @param text String to set on the label.
     */
    protected void setLabelText( ILabel label, String text )
    {
        // A null label is ignored and null text shows as empty. Every tab method can therefore
        // pass optional labels and possibly null fields without its own checks.
        if ( label != null )
        {
            label.setText( text == null ? "" : text );
        }
    }

    /**
     * Set Text Color for a Label based on a Job.
     *
     * @param jsi Job to base the text color upon.
     * @param label ILabel to set text color.
     */
    public void setJobColor( JobStopItem jsi, ILabel label )
    {
        if ( jsi != null && label != null )
        {
            // Uses the on-demand job without a stop index, unlike the calls that pass
            // appData.iStopIndex. appData then picks the color from the job stop and that job.
            JobInfo jobInfo = appData.getOnDemandJob();
            label.setTextColor( appData.getJobColor( jsi, jobInfo ) );
        }
    }

    /**
     * Get ButtonListener for the Stop Complete Button.
     * @param app Application instance
     * @param requestedAction Text of the Stop Complete Button, passed to the Arrive Location check
     * @return StopCompleteButton ButtonListener instance
     */
    public static ButtonListener getStopCompleteButtonListener( final IApplication app, final String requestedAction ) {
        // appData is captured once, but the listeners read the selected stop and iStopIndex when
        // pressed, not when created, so they act on the stop selected at press time.
        final ApplicationData appData = app.getData();
        return new ButtonListener() {
            @Override
            public void buttonPressed(Object obj) {
                // The manifest check gates every press; when it fails, nothing else runs.
                if ( ! appData.checkOptimizedManifest() ) {
                    return;
                }
                // A non-empty String argument switches to the automatic-POD path. Any other
                // object, null, or an empty string takes the normal completion path. initButtons
                // stores autoPodName as this button's data.
                String autoPodName = EcUtil.isInstanceOf( Types.String_t, obj ) ? (String)obj : "";
                if ( EcUtil.isNullEmpty( autoPodName ) ) {
                    // First check for GPS Arrive Location
                    ButtonListener arrLoc = new ButtonListener() {
                        public void buttonPressed( Object obj ) {
                            if ( appData.checkArriveLocation( appData.getSelectedStop(), requestedAction ) ) {
                                // Then check proximity before the Stop may be completed
                                ButtonListener gap = new ButtonListener() {
                                    public void buttonPressed( Object obj ) {
                                        appData.checkChooseStopComplete();
                                    }
                                };
                                // Proximity is checked with 4 and a null final argument; gap runs
                                // only if checkProximity invokes it.
                                appData.checkProximity( 4, appData.getSelectedStop(), gap, null );
                            }
                        }
                    };
                    // Prior Stops must be complete before this one
                    appData.checkPriorStopsComplete( appData.iStopIndex, arrLoc, null );
                }
                else {
                    // Ask user to Clear Stop, then complete all Jobs at the Stop with the automatic POD name
                    ButtonListener cs = new ButtonListener() {
                        public void buttonPressed( Object obj ) {
                            ButtonListener c = new ButtonListener() {
                                public void buttonPressed( Object obj ) {
                                    // The fake-location test is done again when the user confirms,
                                    // so a fake location that appears after the screen opened
                                    // still blocks completion.
                                    IGPS gps = app.getDevice().getGPS();
                                    GPSFix result = null;
                                    if ( gps != null ) {
                                        result = gps.getLastKnownLocation();
                                    }
                                    // Now test if Fake Location and not allowed
                                    if ( result != null && result.bIsFakeLocation && ! gps.allowFakeLocations() ) {
                                        app.showOkDialog( 49, "Fake GPS detected", gps.getFakeLocationMessage() );
                                        return;
                                    }

                                    // Record the time the user completed the Stop
                                    Date completedDate = new Date( EcUtil.currentTimeMillis() );

                                    for ( int i = 0; i < appData.vJobStops.size(); i += 1 ) {
                                        JobStopItem jsi = (JobStopItem)appData.vJobStops.elementAt( i );
                                        if ( jsi.vStopIndex != appData.iStopIndex ) {
                                            continue;
                                        }
                                        // The location result, possibly null, is passed along. The
                                        // POD fields are then set to the automatic name, an empty
                                        // signature, no photo and the shared time.
                                        appData.setJobStopComplete( jsi, result );
                                        jsi.PodName = autoPodName;
                                        jsi.PodSign = "";
                                        jsi.PodPhoto = null;
                                        jsi.PodDateTime = EcUtil.getDateTimeStr( completedDate, jsi.Timezone, jsi.bUsesDST, true, true );
                                    }
                                    // A parameter 5 value of 0 marks data for sending; otherwise
                                    // only bit position 2 does. When neither holds, bSendData
                                    // keeps its previous value instead of being set to false.
                                    int iSendFlag = ParameterSet.getInt( 5 );
                                    if ( iSendFlag == 0 ) {
                                        appData.bSendData = true;
                                    }
                                    else if ( EcUtil.isBitSetAtPosition( 2, iSendFlag ) )
                                    { appData.bSendData = true; }

                                    // State 4 is entered with EcUtil.TRUE only after every job
                                    // stop at the stop has been updated.
                                    app.transitionState( 4, EcUtil.TRUE  );
                                    return;
                                }
                            };
                            // Only Yes runs c. No uses the shared no-op spec, so declining leaves
                            // every job stop unchanged.
                            app.showDialog( 31, null, "Clear Stop?", new ButtonSpec.Yes( c ), ButtonSpec.No.NoOp );
                        }
                    };
                    // As on the other path, prior stops must be complete before the Clear Stop
                    // dialog is offered.
                    appData.checkPriorStopsComplete( appData.iStopIndex, cs, null );
                }
            }
        };
    }

    /**
     * <p>Initialize the Buttons for this screen.</p>
     * <p>* "Accept Button" for the Stop, if any Job at the Stop is Not Accepted/Queued</p>
     * <p>* "Complete Stop" Button</p>
     */
    public void initButtons()
    {
        // Bit position 1 of parameter 138 is the optimized flag and also decides whether a
        // disabled Accept button is hidden. Bit position 2 decides whether Complete Stop is
        // offered at all.
        int iMobile = ParameterSet.getInt( 138 );
        boolean bOptimized = EcUtil.isBitSetAtPosition( 1, iMobile );

        // Check if any Jobs have NOT been accepted so "Accept" Button can be displayed,
        // and check for any pieces at the Stop.
        boolean btnAckEn = bOptimized || ParameterSet.getInt( 143 ) == 0;
        boolean btnCompleteEn = false;
        if (btnAckEn ) {
            // Reset so that btnAckEn ends true only if, in optimized mode, some job stop here has
            // status N or Q. btnCompleteEn becomes true when any job stop here has pieces.
            btnAckEn = false;

            for ( int j = 0; j < appData.vJobStops.size(); j += 1 ) {
                JobStopItem jsi = (JobStopItem)appData.vJobStops.elementAt( j );
                if ( jsi.vStopIndex != appData.iStopIndex ) {
                    continue;
                }

                // One matching job stop is enough, but the loop keeps going so btnCompleteEn sees
                // every job stop.
                if ( bOptimized && ( jsi.JobStopStatus.equals("N") || jsi.JobStopStatus.equals("Q") ) ) {
                    btnAckEn = true;
                }
                if ( jsi.vPieces.size() > 0 ) {
                    btnCompleteEn = true;
                }
            }
        }
        if ( ackButton != null ) {
            if ( btnAckEn ) {
                ButtonListener accListener = new ButtonListener()
                {
                    public void buttonPressed( Object obj )
                    {
                        appData.processAckStop();
                    }

                };
                // An enabled Accept button only gets a listener; its enabled state is left as the
                // screen set it.
                ackButton.setListener( accListener );
            }
            else {
                // In optimized mode the disabled button stays visible; otherwise it is also hidden
                // if it supports IVisibility.
                ackButton.setEnabled( false );
                if ( ! EcUtil.isBitSetAtPosition( 1, iMobile ) ) {
                    if ( EcUtil.isInstanceOf( Types.IVisibility_t, ackButton ) ) {
                        ((IVisibility)ackButton).setVisible( false );
                    }
                }
            }
        }

        JobInfo jobOnDemand = appData.getOnDemandJob( appData.iStopIndex );

        // Setting has the form "left=right" or "left"
        String lblKeyName = "", autoPodName = "";
        // Parameter 77 decodes to 'left' or 'left=right'. Left becomes the automatic POD name, and
        // right, when present, becomes the button label. Example: 'Driver=Clear Stop' gives
        // autoPodName 'Driver' and label 'Clear Stop'; 'Driver' alone uses 'Driver' for both. Only
        // the first two split parts are used.
        final String s = EcUtil.MobileDecode( ParameterSet.get(77) );
        if ( ! EcUtil.isNullEmpty( s ) ) {
            String l, r; // left-based and right-based text
            String[] sArray = EcUtil.sSplit( s, "=" );
            // Both parts fall back to empty and are trimmed, so ' A = ' gives left 'A' and an
            // empty right, making the label 'A'.
            l = EcUtil.arrayLength(sArray) > 0 ? sArray[0] : "";
            if ( l != null ) l = l.trim(); else l = "";
            r = EcUtil.arrayLength(sArray) > 1 ? sArray[1] : "";
            if ( r != null ) r = r.trim(); else r = "";
            if ( EcUtil.isNullEmpty( r ) ) {
                lblKeyName = l;
            }
            else {
                lblKeyName = r;
            }
            autoPodName = l;
        }
        // Label order of precedence: the automatic-POD label first. Next, for an on-demand job,
        // 'Delivered' once its first job stop has status C, else 'Picked Up'. Then 'Depart
        // Location' when parameter 50 is positive; otherwise the existing text stays. Unlike
        // ackButton, stopCompleteButton is used without a null check, so it must be set.
        if ( ! EcUtil.isNullEmpty( autoPodName ) ) {
            stopCompleteButton.setText( lblKeyName );
        }
        else if ( jobOnDemand != null ) {
            JobStopInfo jsi = jobOnDemand.getFirstJobStop( appData );
            if ( jsi != null ) {
                stopCompleteButton.setText( jsi.JobStopStatus.equals("C") ? "Delivered" : "Picked Up" );
            }
        }
        else if ( ParameterSet.getInt( 50 ) > 0 ) {
            stopCompleteButton.setText( "Depart Location" );
        }

        // Check for Button Enable (1st check Preference)
        if ( ! EcUtil.isBitSetAtPosition( 2, iMobile ) ) {
            stopCompleteButton.setEnabled( false );
            if ( EcUtil.isInstanceOf( Types.IVisibility_t, stopCompleteButton ) ) {
                ((IVisibility)stopCompleteButton).setVisible( false );
            }
        }
        else {
            // A pending Accept blocks completion unless there is an automatic POD name. Pieces
            // block it when parameter 143 is zero. Only when neither applies does the button get
            // its data and listener.
            if ( btnAckEn && EcUtil.isNullEmpty( autoPodName ) ) {
                stopCompleteButton.setEnabled( false );
            }
            else if ( btnCompleteEn && ParameterSet.getInt( 143 ) == 0 ) {
                stopCompleteButton.setEnabled( false );
            }
            else {
                stopCompleteButton.setData( autoPodName );
                // getText is read after the label was chosen above, so the listener receives the
                // final label as requestedAction.
                stopCompleteButton.setListener( getStopCompleteButtonListener( app, stopCompleteButton.getText() ) );
            }
        }
    }

    /**
     * Select the item of an IChoiceBox matching jobStopIndex.
     *
     * @param cb The combo box to set.
     * @return True, if the selection was changed to the item matching jobStopIndex.
     */
    public boolean setCbJobSelectIndex( IChoiceBox cb )
    {
        if ( cb != null )
        {
            // Nothing changes, and false is returned, when the box is null, the current selection
            // already carries jobStopIndex, the selection is not an EcListItem, or no item
            // matches.
            Object cbObj = cb.getSelectedObject();
            if ( EcUtil.isInstanceOf( EcListItem.type, cbObj ) && jobStopIndex != ((EcListItem)cbObj).intData )
            {
                // Scans in order and selects the first item whose int data equals jobStopIndex.
                // Example: items with data 1, 3 and 4 and jobStopIndex 4 select position 2 and
                // return true.
                for ( int i = 0; i < cb.size(); i += 1 )
                {
                    Object indObj = cb.getObject(i);
                    if ( EcUtil.isInstanceOf( EcListItem.type, indObj ) && jobStopIndex == ((EcListItem)indObj).intData )
                    {
                        cb.setSelectedIndex(i);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Set Tab Info values.
     */
    public void setTabInfoValues()
    {
        // Passes null so the 'Pickup [Done]' text is skipped, since setLabelText ignores a null
        // label.
        setTabInfoValues( (ILabel)null );
    }

    /**
     * Set Tab Info values.
     *
     * @param buttonComplete Label set to "Pickup [Done]" if the pickup is complete
     */
    public void setTabInfoValues( ILabel buttonComplete )
    {
        // An on-demand job at the stop switches the tab to a pickup/delivery layout built from the
        // job's first and last job stops. Otherwise the selected stop fills the same labels plus
        // the extra details.
        JobInfo jobInfo = appData.getOnDemandJob( appData.iStopIndex );
        if ( jobInfo != null ) {

            // Read at index 0 for the pickup schedule color and index 1 for the delivery schedule
            // color.
            int[] colorInt = appData.getTimeColors( jobInfo );
            JobStopInfo aJobStop = jobInfo.getFirstJobStop( appData );

            if ( aJobStop != null ) {
                if ( aJobStop.JobStopStatus.equals("C") ) {
                    // Written only when the pickup is complete; otherwise the passed label is left
                    // as it was.
                    setLabelText( buttonComplete, "Pickup [Done]" );
                }
                setLabelText( stopName, aJobStop.getName() );
                setLabelText( stopAddress, aJobStop.getAddress() );
                String sTmp = aJobStop.getState();
                // City and state join as 'City, ST'; with an empty state only the city shows.
                setLabelText( stopCity, aJobStop.getCity() + ( EcUtil.isNullEmpty( sTmp ) ? "" : ", " + sTmp ) );
                setLabelText( stopZip, aJobStop.getZip() );
                setLabelText( stopRoom, aJobStop.Room );

                setLabelText( stopScheduledDate, aJobStop.ScheduledDate );
                // stopScheduledDate is colored without a null check, so it must be set whenever
                // this branch can run; the time label is optional.
                stopScheduledDate.setTextColor( colorInt[0] );
                // Without a separate time label, the date label receives 'date time' combined,
                // overwriting the date set just above.
                if ( stopScheduledTime != null ) {
                    setLabelText( stopScheduledTime, aJobStop.ScheduledTime );
                    stopScheduledTime.setTextColor( colorInt[0] );
                }
                else setLabelText( stopScheduledDate, aJobStop.ScheduledDate + " "+aJobStop.ScheduledTime );
            }

            // The last job stop fills the delivery labels, colored with colorInt[1], even when the
            // first job stop was missing.
            JobStopInfo jsi = jobInfo.getLastJobStop( appData );
            if ( jsi != null ) {
                setLabelText( stopNameDL, jsi.getName() );
                setLabelText( stopAddressDL, jsi.getAddress() );
                String sTmp = jsi.getState();
                setLabelText( stopCityDL, jsi.getCity() + ( EcUtil.isNullEmpty( sTmp ) ? "" : ", " + sTmp ) );
                setLabelText( stopZipDL, jsi.getZip() );
                setLabelText( stopRoomDL, jsi.Room );
                setLabelText( stopScheduledDateDL, jsi.ScheduledDate );
                // stopScheduledDateDL also needs to be set, since its color is applied without a
                // null check.
                stopScheduledDateDL.setTextColor( colorInt[1] );
                if ( stopScheduledTimeDL != null ) {
                    setLabelText( stopScheduledTimeDL, jsi.ScheduledTime );
                    stopScheduledTimeDL.setTextColor( colorInt[1] );
                }
                else setLabelText( stopScheduledDateDL, jsi.ScheduledDate + " "+jsi.ScheduledTime );
            }
        }
        else { // no on-demand Job at this stop
            // When no stop is selected, nothing on the tab is written, including the extra
            // details.
            StopItem stopItem = appData.getSelectedStop();
            if ( stopItem != null ) {
                setLabelText( stopName, stopItem.getName() );
                setLabelText( stopAddress, stopItem.getAddress() );
                String sTmp = stopItem.getState();
                setLabelText( stopCity, stopItem.getCity() + ( EcUtil.isNullEmpty( sTmp ) ? "" : ", " + sTmp ) );
                setLabelText( stopZip, stopItem.getZip() );
                setLabelText( stopRoom, stopItem.Room );
                setLabelText( stopScheduledDate, stopItem.ScheduledDate );
                // A single color from the stop item is used for both date and time, instead of the
                // pickup/delivery pair.
                int colorInt = appData.getTimeColor( stopItem );
                stopScheduledDate.setTextColor( colorInt );
                if ( stopScheduledTime != null ) {
                    setLabelText( stopScheduledTime, stopItem.ScheduledTime );
                    stopScheduledTime.setTextColor( colorInt );
                }
                else setLabelText( stopScheduledDate, stopItem.ScheduledDate + " "+stopItem.ScheduledTime );

                // Extra details are filled only in this branch; the on-demand branch does not call
                // setTabInfoExtra.
                setTabInfoExtra();
            }
        }
    }

    /**
     * Set Tab Info values of the Selected Stop into the given labels.
     *
     * @param l1 Name
     * @param l2 Address
     * @param l3 City and State
     * @param l4 Zip
     * @param l5 Room
     * @param l6 Scheduled Date (and Time, if l7 is null)
     * @param l7 Scheduled Time
     */
    public void setTabInfoValues( ILabel l1, ILabel l2, ILabel l3, ILabel l4, ILabel l5, ILabel l6, ILabel l7 )
    {
        // Same fill as the non-on-demand branch, but into caller-supplied labels. l6 must be
        // non-null because its color is set directly; the other labels may be null.
        StopItem stopItem = appData.getSelectedStop();
        if ( stopItem != null ) {
            setLabelText( l1, stopItem.getName() );
            setLabelText( l2, stopItem.getAddress() );
            String sTmp = stopItem.getState();
            setLabelText( l3, stopItem.getCity() + ( EcUtil.isNullEmpty( sTmp ) ? "" : ", " + sTmp ) );
            setLabelText( l4, stopItem.getZip() );
            setLabelText( l5, stopItem.Room );

            setLabelText( l6, stopItem.ScheduledDate );
            int colorInt = appData.getTimeColor( stopItem );
            l6.setTextColor( colorInt );
            if ( l7 != null ) {
                setLabelText( l7, stopItem.ScheduledTime );
                l7.setTextColor( colorInt );
            }
            else setLabelText( l6, stopItem.ScheduledDate + " "+stopItem.ScheduledTime );

            // The extra details still go to this handler's own stop label fields, not to the
            // passed labels.
            setTabInfoExtra();
        }
    }

    /** Set the optional stop-level detail values of the Info Tab */
    protected void setTabInfoExtra()
    {
        Hashtable oNums = new Hashtable();
        // Parameter 92 chooses the details to gather. Zero or less gathers nothing and blanks the
        // detail labels. A value of 1 enables contact, early, late, pieces, weight and site. Other
        // values enable details by bit position: 2 contact, 3 early, 4 late, 5 pieces, 6 weight, 7
        // service, 8 package, 9 site, 10 priority, 11 phone. Service, package, priority and phone
        // need their bit even when the value is 1.
        int detail = ParameterSet.getInt( 92 );
        String sSee = "", sPhone = "", sTL = "", sPrio = "", sPkg = "", sSite = "";
        String sWgt = "";
        String sPcs = "";
        JobStopItem jsiTL = null, jsiDL = null;
        // min1 tracks the latest early time and starts at 0, so any parsed time replaces it. min2
        // tracks the earliest late time and starts at Long.MAX_VALUE. These start values later
        // mean no time was found.
        long min1 = 0L, min2 = Long.MAX_VALUE;
        if ( detail > 0 ) {
            // getPiecesWeight adds into wpa for every job stop. Indexes 0 and 1 are later summed
            // as pieces, and 2 and 3 as weight.
            float[] wpa = new float[4];
            // Created only when a second distinct site appears; until then, each new site is
            // compared case-insensitively with sSite.
            Hashtable siteProcessed = null;
            String realtmpJob;
            int jobCount = 0;
            for ( int i = 0; i < appData.vJobStops.size(); i += 1 )
            {
                JobStopItem jsi = (JobStopItem)appData.vJobStops.elementAt(i);
                if ( jsi.vStopIndex != appData.iStopIndex ) continue;
                ++jobCount;
                // Contact
                if ( ( EcUtil.isBitSetAtPosition( 2, detail ) || detail == 1 ) && ! EcUtil.isNullEmpty( jsi.See ) &&
                    ! sSee.equals( "Multiple: see More/Jobs tabs" ) ) {
                    // Collapsing rule used for contact, service, package, priority and phone. The
                    // first value is kept, an equal one ignoring case changes nothing, and a
                    // different one becomes the 'Multiple' text. After that the guard skips
                    // further job stops. Example: 'Ann', 'ann', 'Bob' give 'Multiple: see
                    // More/Jobs tabs'.
                    if ( sSee.length() == 0 ) sSee = jsi.See != null ? jsi.See : "";
                    else if ( ! jsi.See.equalsIgnoreCase( sSee ) ) {
                        sSee = "Multiple: see More/Jobs tabs";
                    }
                }

                // Latest early time
                if ( ( EcUtil.isBitSetAtPosition( 3, detail ) || detail == 1 ) && ! EcUtil.isNullEmpty( jsi.EarlyDate ) && ! EcUtil.isNullEmpty( jsi.EarlyTime ) ) {
                    Date d = EcUtil.parseDateTimeStr( jsi.EarlyDate + " "+jsi.EarlyTime, jsi.Timezone, jsi.bUsesDST );
                    // Keeps the later time and remembers its job stop so the display uses that
                    // stop's time zone. For example, early times 08:00 and 09:30 leave 09:30. An
                    // unparsable value gives null and is ignored.
                    if ( d != null && d.getTime() > min1 ) {
                        min1 = d.getTime();
                        jsiDL = jsi;
                    }
                }

                // Earliest late time
                if ( ( EcUtil.isBitSetAtPosition( 4, detail ) || detail == 1 ) && ! EcUtil.isNullEmpty( jsi.LateDate ) && ! EcUtil.isNullEmpty( jsi.LateTime ) ) {
                    Date d = EcUtil.parseDateTimeStr( jsi.LateDate + " "+jsi.LateTime, jsi.Timezone, jsi.bUsesDST );
                    // Keeps the earlier time: late times 17:00 and 15:30 leave 15:30, shown in
                    // jsiTL's zone.
                    if ( d != null && d.getTime() < min2 ) {
                        min2 = d.getTime();
                        jsiTL = jsi;
                    }
                }
                if ( EcUtil.isBitSetAtPosition( 5, detail ) || EcUtil.isBitSetAtPosition( 6, detail ) || detail == 1 ) {
                    // Accumulate pieces and weights into wpa
                    appData.getPiecesWeight( jsi, wpa, null, false );
                }
                // Service
                if ( EcUtil.isBitSetAtPosition( 7, detail ) && ! sTL.equals( "Multiple: see More/Jobs tabs" ) ) {
                    realtmpJob = jsi.getService();
                    // Service, unlike the others, does not skip an empty value. A null service
                    // compared with an already set one counts as different and yields the
                    // 'Multiple' text.
                    if ( sTL.length() == 0 ) sTL = realtmpJob != null ? realtmpJob : "";
                    else if ( ! sTL.equalsIgnoreCase( realtmpJob ) ) {
                        sTL = "Multiple: see More/Jobs tabs";
                    }
                }
                // Package Type
                if ( EcUtil.isBitSetAtPosition( 8, detail ) && ! EcUtil.isNullEmpty( jsi.packageTypeID ) &&
                    ! sPkg.equals("Multiple: see More/Jobs tabs") ) {
                    // Package IDs are resolved to descriptions through the current ParameterSet;
                    // an unknown ID is skipped.
                    PackageTypeItem pti = ParameterSet.getCurrent().getPackageType( jsi.packageTypeID );
                    if ( pti != null ) {
                        if ( sPkg.length() == 0 ) sPkg = pti.Description != null ? pti.Description : "";
                        else if ( ! sPkg.equalsIgnoreCase( pti.Description ) ) {
                            sPkg = "Multiple: see More/Jobs tabs";
                        }
                    }
                }

                // Site codes, joined with "; " and without duplicates
                if ( ( EcUtil.isBitSetAtPosition( 9, detail ) || detail == 1 ) && ! EcUtil.isNullEmpty( jsi.siteCode ) ) {
                    realtmpJob = jsi.siteCode.trim();
                    // Before the Hashtable exists, the test is a case-insensitive compare with
                    // sSite; afterwards it is a case-sensitive key lookup. Example: sites 'X',
                    // 'x', 'Y', 'X' give 'X; Y'.
                    if ( siteProcessed == null ? ! realtmpJob.equalsIgnoreCase( sSite ) : ! siteProcessed.containsKey( realtmpJob ) )  {
                        if ( sSite.length() > 0 ) {
                            if ( siteProcessed == null ) {
                                siteProcessed = new Hashtable();
                                siteProcessed.put( sSite, sSite );
                            }
                            sSite += "; ";
                        }
                        sSite += realtmpJob;
                        if ( siteProcessed != null ) siteProcessed.put( realtmpJob, realtmpJob );
                    }
                }
                // Priority
                if ( EcUtil.isBitSetAtPosition( 10, detail ) && ! EcUtil.isNullEmpty( jsi.OrderPriorityID ) &&
                    ! "Multiple: see More/Jobs tabs".equals( sPrio ) )  {
                    realtmpJob = jsi.getOrderPriorityDescription(true);
                    // Priority tests with isNullEmpty, so a first description that is null or
                    // empty is replaced by the next one.
                    if ( EcUtil.isNullEmpty( sPrio ) ) sPrio = realtmpJob;
                    else if ( ! sPrio.equalsIgnoreCase( realtmpJob ) )
                    {
                        sPrio = "Multiple: see More/Jobs tabs";
                    }
                }
                // Phone
                if ( EcUtil.isBitSetAtPosition( 11, detail ) && ! EcUtil.isNullEmpty( jsi.Phone ) &&
                    ! "Multiple: see More/Jobs tabs".equals( sPhone ) )  {
                    if ( EcUtil.isNullEmpty( sPhone ) ) sPhone = EcUtil.convertNull( jsi.Phone );
                    else if ( ! sPhone.equalsIgnoreCase( jsi.Phone ) ) {
                        sPhone = "Multiple: see More/Jobs tabs";
                    }
                }
                if ( ! oNums.containsKey( jsi.OrderNumber ) ) {
                    oNums.put( jsi.OrderNumber, jsi.OrderNumber );
                }
            }
            oNums.clear();
            if ( siteProcessed != null ) {
                siteProcessed.clear();
            }
            // Adds the suffix only when more than one job stop is at the stop: 3 gives ' (3
            // jobs)', and 1 gives nothing.
            String sJobs = jobCount > 1 ? " (" + EcUtil.valueOf(jobCount) + " jobs)" : "";

            // Set Piece and Weight totals
            if ( ( EcUtil.isBitSetAtPosition( 5, detail ) || EcUtil.isBitSetAtPosition( 6, detail ) || detail == 1 ) &&
                EcUtil.arrayLength( wpa ) > 3 ) {
                // Pieces are the sum of wpa[0] and wpa[1] truncated to int. For example, 2 and 3
                // with three jobs give '5 total (3 jobs)'. Weight keeps the float sum.
                if ( EcUtil.isBitSetAtPosition( 5, detail ) || detail == 1 )
                {
                    sPcs = EcUtil.valueOf( (int)( wpa[0] + wpa[1] ) ) + " total" + sJobs;
                }
                if ( EcUtil.isBitSetAtPosition( 6, detail ) || detail == 1 )
                {
                    sWgt = EcUtil.valueOf( wpa[2] + wpa[3] ) + " total" + sJobs;
                }
            }
        }
        // When detail gathering is off, these write empty strings, clearing text left from an
        // earlier stop.
        if ( stopSee != null ) {
            setLabelText( stopSee, sSee );
        }
        if ( stopPhone != null ) {
            setLabelText( stopPhone, sPhone );
        }

        if ( stopEarly != null ) {
            // A positive min1 means an early time was found. It is formatted in the Timezone and
            // DST setting of the job stop that supplied it.
            if ( min1 > 0L ) {
                Date d = new Date(min1);
                setLabelText( stopEarly, EcUtil.getDateStr( d, jsiDL != null ? jsiDL.Timezone : null,
                        jsiDL != null ? jsiDL.bUsesDST : true, false) + " " +
                        EcUtil.getTimeStr( d, jsiDL != null ? jsiDL.Timezone : null,
                            jsiDL != null ? jsiDL.bUsesDST : true, 2, false, true) );
            }
            else setLabelText( stopEarly, "" );
        }

        if ( stopLate != null ) {
            // min2 still at Long.MAX_VALUE means no late time was parsed, so the label is emptied.
            if ( min2 < Long.MAX_VALUE ) {
                Date d = new Date(min2);
                setLabelText( stopLate, EcUtil.getDateStr( d, jsiTL != null ? jsiTL.Timezone : null,
                        jsiTL != null ? jsiTL.bUsesDST : true, false) + " " +
                        EcUtil.getTimeStr( d, jsiTL != null ? jsiTL.Timezone : null,
                            jsiTL != null ? jsiTL.bUsesDST : true, 2, false, true) );
            }
            else setLabelText( stopLate, "" );
        }
        setLabelText( stopPieces, sPcs );
        setLabelText( stopWeight, sWgt );
        // Set Priority/Service/Package/Site
        setLabelText( stopService, sTL == null ? "" : sTL );
        setLabelText( stopPriority, sPrio == null ? "" : sPrio );
        setLabelText( stopPackage, sPkg == null ? "" : sPkg );
        setLabelText( stopSite, sSite == null ? "" : sSite );
    }

    /**
     * <p>Get all Job Stops of the Job of the selected JobStopItem.</p>
     *
     * @return Returns new Vector of the Job Stops of the selected Job.
     */
    public Vector getJobStopsForSelectedJob()
    {
        // Always returns a new Vector. It is empty when jobStopIndex is out of range or the job or
        // its stop array is missing; otherwise it holds one getJobStop result per index of
        // aJobStops, in order.
        Vector v2 = new Vector();
        if ( jobStopIndex >= 0 && jobStopIndex < appData.vJobStops.size() ) {
            JobStopItem jsi = (JobStopItem)appData.vJobStops.elementAt( jobStopIndex );
            JobInfo jobInfo = appData.getJob( jsi.JobID );
            if ( jobInfo != null && jobInfo.aJobStops != null ) {
                int numStops = EcUtil.arrayLength( jobInfo.aJobStops);
                for ( int i = 0; i < numStops; i+= 1 ) {
                    v2.addElement( jobInfo.getJobStop(appData, i) );
                }
            }
        }
        return v2;
    }

    /**
     * Set Tab Jobs Info values.
     */
    public void setTabJobsValues()
    {
        if ( jobStopIndex >= 0 && jobStopIndex < appData.vJobStops.size() ) {
            JobStopItem jsi = (JobStopItem)appData.vJobStops.elementAt( jobStopIndex );
            JobInfo jobInfo = appData.getJob( jsi.JobID );
            if ( jobInfo != null ) {
                // The header counts job stops of the selected stop, not of the selected job.
                // getSelectedStop is dereferenced directly, so it must return a stop here.
                String s2 = "There are "+EcUtil.valueOf( appData.getSelectedStop().numJobStops ) + " Jobs at this Stop";
                setLabelText( jobsHeader, s2 );
                int[] colorInt = appData.getTimeColors( jobInfo );
                JobStopInfo aJobStop = jobInfo.getFirstJobStop( appData );

                if ( aJobStop != null ) {
                    aJobStop.JobStopStatus.equals("C");
                    setLabelText( jobsNamePU, aJobStop.getName() );
                    setLabelText( jobsAddressPU, aJobStop.getAddress() );
                    String sTmp = aJobStop.getState();
                    setLabelText( jobsCityPU, aJobStop.getCity() + ( EcUtil.isNullEmpty( sTmp ) ? "" : ", " + sTmp ) );
                    setLabelText( jobsZipPU, aJobStop.getZip() );
                    setLabelText( jobsRoomPU, aJobStop.Room );

                    setLabelText( jobsScheduledDatePU, aJobStop.ScheduledDate );
                    // jobsScheduledDatePU must be set, since its color is applied without a null
                    // check.
                    jobsScheduledDatePU.setTextColor( colorInt[0] );
                    if ( jobsScheduledTimePU != null ) {
                        setLabelText( jobsScheduledTimePU, aJobStop.ScheduledTime );
                        jobsScheduledTimePU.setTextColor( colorInt[0] );
                    }
                    else setLabelText( jobsScheduledDatePU, aJobStop.ScheduledDate + " "+aJobStop.ScheduledTime );
                }
                // The first and last job stops are shown separately, so the rest count as
                // intermediate. Four job stops show '2 Intermediate Stops'; two or fewer hide the
                // label.
                int iInt = jobInfo.numJobStops - 2; // Subtract PU and DL Stops.
                if ( iInt > 0 ) {
                    // setLabelText already ignores a null label, so only the visibility calls need
                    // their own null check.
                    setLabelText( jobsIntermediateStops, EcUtil.valueOf( iInt ) + " Intermediate Stops" );
                    if ( jobsIntermediateStops != null ) {
                        jobsIntermediateStops.setVisible( true );
                    }
                }
                else if ( jobsIntermediateStops != null ) {
                    jobsIntermediateStops.setVisible( false );
                }

                JobStopInfo dlJobStop = jobInfo.getLastJobStop( appData );
                if ( dlJobStop != null ) {
                    setLabelText( jobsNameDL, dlJobStop.getName() );
                    setLabelText( jobsAddressDL, dlJobStop.getAddress() );
                    String sTmp = dlJobStop.getState();
                    setLabelText( jobsCityDL, dlJobStop.getCity() + ( EcUtil.isNullEmpty( sTmp ) ? "" : ", " + sTmp ) );
                    setLabelText( jobsZipDL, dlJobStop.getZip() );
                    setLabelText( jobsRoomDL, dlJobStop.Room );

                    setLabelText( jobsScheduledDateDL, dlJobStop.ScheduledDate );
                    jobsScheduledDateDL.setTextColor( colorInt[1] );
                    if ( jobsScheduledTimeDL != null ) {
                        setLabelText( jobsScheduledTimeDL, dlJobStop.ScheduledTime );
                        jobsScheduledTimeDL.setTextColor( colorInt[1] );
                    }
                    else setLabelText( jobsScheduledDateDL, dlJobStop.ScheduledDate + " "+dlJobStop.ScheduledTime );
                }
            }
        }
    }

    /**
     * Set Tab More Info values.
     *
     * @param jsi The JobStopItem Selected for More Info values
     */
    public void setTabMoreValues( JobStopItem jsi ) {
        if ( jsi != null ) {
            // With an on-demand job, contact and phone come from its pickup until that pickup has
            // status C, then from its delivery, and the action text follows. Otherwise they come
            // from jsi, and the action follows its stop type: P Pickup, D Deliver, B 'Deliver and
            // Pickup', any other type empty.
            JobInfo jobInfo = appData.getOnDemandJob( appData.iStopIndex );
            String s6Instr = "Deliver";
            if ( jobInfo != null ) {
                // Show the pickup until it is complete, then the delivery
                JobStopInfo puJobStop = jobInfo.getFirstJobStop( appData );
                // puJobStop is dereferenced without a null check, so the on-demand job must have a
                // first job stop.
                if ( puJobStop.JobStopStatus.equals("C") ) {
                    puJobStop = jobInfo.getLastJobStop( appData );
                }
                else {
                    s6Instr = "Pickup";
                }
                setLabelText( moreSee, puJobStop.See );
                // The phone shows only when parameter 97 is positive; otherwise the label is
                // emptied.
                setLabelText( morePhone, ParameterSet.getInt( 97 ) > 0 ? puJobStop.Phone : "" );
            }
            else {
                if ( jsi.StopType.equals("P") ) {
                    s6Instr = "Pickup";
                }
                else if ( ! jsi.StopType.equals("D") ) {
                    s6Instr = jsi.StopType.equals("B") ? "Deliver and Pickup" : "";
                }
                setLabelText( moreSee, jsi.See );
                setLabelText( morePhone, ParameterSet.getInt( 97 ) > 0 ? jsi.Phone : "" );
            }
            setLabelText( moreAction, s6Instr );
            setJobColor( jsi, moreAction );

            // Pieces in [0] (PU) and [1] (DL), weights in [2] (PU) and [3] (DL)
            float[] wa = appData.getPiecesWeight( jsi, null, null, false );
            // Each pair prints 'PU: a  DL: b' when both values are positive, otherwise the single
            // positive value, or empty. Example: pieces 2 and 0 show '2'; 2 and 3 show 'PU: 2  DL:
            // 3'. Pieces are truncated to int.
            if ( EcUtil.arrayLength( wa ) > 1 ) {
                float wn1 = wa[0];
                String sP2;
                if ( wn1 > 0.0f && wa[1] > 0.0f ) {
                    sP2 = "PU: "+EcUtil.valueOf( (int)wa[0] )+"  DL: "+EcUtil.valueOf( (int)wa[1] );
                }
                else if ( wn1 > 0.0f ) {
                    sP2 = EcUtil.valueOf( (int)wn1 );
                }
                else {
                    float wn2 = wa[1];
                    sP2 = wn2 > 0.0f ? EcUtil.valueOf( (int)wn2 ) : "";
                }
                setLabelText( morePieces, sP2 );
            }
            // Weights need at least four entries; a shorter array leaves moreWeight unwritten.
            if ( EcUtil.arrayLength( wa ) > 3 ) {
                float wn1 = wa[2];
                String sP2;
                if ( wn1 > 0.0f && wa[3] > 0.0f ) {
                    sP2 = "PU: "+EcUtil.valueOf( wa[2] )+"  DL: "+EcUtil.valueOf( wa[3] );
                }
                else if ( wn1 > 0.0f ) {
                    sP2 = EcUtil.valueOf( wn1 );
                }
                else {
                    float wn2 = wa[3];
                    sP2 = wn2 > 0.0f ? EcUtil.valueOf( wn2 ) : "";
                }
                setLabelText( moreWeight, sP2 );
            }
            setLabelText( moreService, jsi.getService() );
            setLabelText( morePriority, jsi.getOrderPriorityDescription( true ) );
            setLabelText( moreDescription, jsi.Description );
            setLabelText( moreJob, "Job "+jsi.JobNumber );
            setJobColor( jsi, moreJob );
            PackageTypeItem pti = ParameterSet.getCurrent().getPackageType( jsi.packageTypeID );
            // When no package type is found for the ID, morePackageType is not written.
            if ( pti != null ) {
                setLabelText( morePackageType, pti.Description );
            }
            String sPay = EcUtil.formatCurrency( jsi.DriverPay1 );
            // Pay is formatted every time but shown with a '$' prefix only when parameter 11 is
            // positive.
            setLabelText( moreDriverPay, ParameterSet.getInt( 11 ) > 0 ? "$"+sPay : "" );
            // Mileage uses bit position 12 of the same parameter 92 that drives setTabInfoExtra;
            // without that bit or a value, the label is not written.
            if ( EcUtil.isBitSetAtPosition( 12, ParameterSet.getInt( 92 ) ) && ! EcUtil.isNullEmpty( jsi.OrderMiles ) ) {
                setLabelText( moreMileage, jsi.OrderMiles );
            }
        }
    }

    /**
     * Set Tab Notes Info values.
     *
     * @param jsi The JobStopItem Selected for Note values
     */
    public void setTabNotesValues(JobStopItem jsi) {
        if ( jsi != null ) {

            // A positive parameter 12 shows the auth value with its label; otherwise the value is
            // emptied and the label is left unchanged.
            if ( ParameterSet.getInt( 12 ) > 0 ) {
                // Set Label if has one
                String s = Dictionary.getInstance().get( 7, jsi.CustomerID );
                if ( ! EcUtil.isNullEmpty( s ) ) {
                    s = s.trim();
                    if ( ! s.endsWith(":") ) {
                        s += ":";
                    }
                    setLabelText( notesAuthLabel , s );
                }
                setLabelText( notesAuth, jsi.Auth );
            }
            else {
                setLabelText( notesAuth, "" );
            }
            setLabelText( notesCustomer, jsi.CustomerName );
            // Bit positions 1 and 2 of parameter 131 separately enable the order alias and other
            // reference rows.
            if ( EcUtil.isBitSetAtPosition( 1, ParameterSet.getInt( 131 ) ) ) {
                // set Label if has one
                String s = Dictionary.getInstance().get( 8, jsi.CustomerID );
                if ( ! EcUtil.isNullEmpty( s ) ) {
                    s = s.trim();
                    if ( ! s.endsWith(":") ) {
                        s += ":";
                    }
                    setLabelText( notesOrderAliasLabel, s );
                }
                setLabelText( notesOrderAlias, jsi.OrderAlias );
            }
            else {
                setLabelText( notesOrderAlias, "" );
            }
            if ( EcUtil.isBitSetAtPosition( 2, ParameterSet.getInt( 131 ) ) ) {
                // set Label if has one
                String s = Dictionary.getInstance().get( 9, jsi.CustomerID );
                if ( ! EcUtil.isNullEmpty( s ) ) {
                    s = s.trim();
                    if ( ! s.endsWith(":") ) {
                        s += ":";
                    }
                    setLabelText( notesOtherRefLabel, s );
                }
                setLabelText( notesOtherRef, jsi.OtherRef );
            }
            else {
                setLabelText( notesOtherRef, "" );
            }
            setLabelText( notesCaller, jsi.Caller );
            setLabelText( notesCallerPhone, ParameterSet.getInt( 97 ) > 0 ? jsi.CallerPhone : "" );

            setLabelText( notesJob, "Job "+jsi.JobNumber );
            setJobColor( jsi, notesJob );

            // Notes fill the label/field pairs in order
            ILabel labels[]   = {notesALabel, notesBLabel,  notesCLabel, notesDLabel,   notesELabel},
            fields[] = {notesA, notesB, notesC, notesD, notesE};

            // j is the next free label/field slot, so notes are placed one after another with no
            // empty row between them.
            int j = 0;
            // All five slots are cleared first, so notes from a previously shown job vanish when
            // this one has fewer.
            for ( int i = 0; i < labels.length; i += 1 ) {
                setLabelText( labels[i], "" );
                setLabelText( fields[i], "" );
            }
            // getOnDemandJob is called without a stop index. When it returns a job, jsi's own Note
            // is not shown.
            JobInfo jobInfo = appData.getOnDemandJob();
            if ( jobInfo != null ) {
                JobStopInfo puJS = jobInfo.getFirstJobStop( appData );
                JobStopInfo dlJS = jobInfo.getLastJobStop( appData );
                boolean sNote = false;
                boolean dNote = false;

                if ( puJS != null ) {
                    // Notes are read only from job stops that are JobStopItem instances; any other
                    // kind counts as having no note, which also keeps the casts below valid.
                    if ( EcUtil.isInstanceOf( JobStopItem.type, puJS ) ) {
                        sNote = ! EcUtil.isNullEmpty( ((JobStopItem)puJS).Note );
                    }
                }
                if ( dlJS != null ) {
                    if ( EcUtil.isInstanceOf( JobStopItem.type, dlJS ) ) {
                        dNote = ! EcUtil.isNullEmpty( ((JobStopItem)dlJS).Note );
                    }
                }
                // Example: with both pickup and delivery notes present, they fill slots 0 and 1,
                // and order notes then go to slot 2.
                if ( sNote ) {
                    setLabelText( labels[j], "Pickup Notes: ");
                    setLabelText( fields[j], ((JobStopItem)puJS).Note );
                    j += 1;
                }
                if ( dNote ) {
                    setLabelText( labels[j], "Delivery Notes: ");
                    setLabelText( fields[j], ((JobStopItem)dlJS).Note );
                    j += 1;
                }
            }
            else if ( ! EcUtil.isNullEmpty( jsi.Note ) ) {
                setLabelText( labels[j], "Stop Notes: ");
                setLabelText( fields[j], jsi.Note );
                j += 1;
            }

            // Parameter 39 of 1 shows order and customer notes, 2 only order notes, 3 only
            // customer notes, and any other value neither. At most four slots are used, within the
            // five available.
            int oNum = ParameterSet.getInt( 39 );
            if ( (oNum == 1 || oNum == 2) && ! EcUtil.isNullEmpty( jsi.OrderNotes ) ) {
                setLabelText( labels[j], "Order Notes: ");
                setLabelText( fields[j], jsi.OrderNotes );
                j += 1;
            }
            if ( (oNum == 1 || oNum == 3) && ! EcUtil.isNullEmpty( jsi.DriverNotes ) ) {
                setLabelText( labels[j], "Customer Notes: ");
                setLabelText( fields[j], jsi.DriverNotes );
                j += 1;
            }
        }
    }

    /**
     * Return the OrderDoc Items for the selected Job or for all Jobs at this Stop.
     *
     * @param selectedJobOnly True to use only the selected JobStopItem, false for all Job Stops at the Stop
     * @return Vector of EcListItem wrapping the matching OrderDocItems
     */
    public Vector getDocuments( boolean selectedJobOnly ) {
        // Documents are matched in two passes, downloaded ones from the 'orderDocs' store and
        // pending ones scanned on this device, against keys built from the chosen job stops.
        Vector jVector = new Vector();
        // Keys of the Job Stops, Orders or Order IDs to match documents against
        Hashtable docOIDs = new Hashtable();

        JobStopItem js = null;
        ApplicationData.JobStopEnumerator e = null;

        // selectedJobOnly uses only the job at jobStopIndex, and none when it is -1. Otherwise the
        // enumerator yields every job stop at the stop. A null js skips the loop entirely.
        if ( selectedJobOnly ) {
            if ( jobStopIndex >= 0 ) {
                js = (JobStopItem)appData.vJobStops.elementAt(jobStopIndex);
            }
        }
        else {
            e = appData.getJobStopsAtStop();
            if ( e.hasMoreElements() ) {
                js = (JobStopItem)e.nextElement();
            }
        }
        while ( js != null ) {
            // Bit position 4 of parameter 150 picks the mode: job stop IDs only, or order numbers
            // plus each job's order ID. The prefixes keep the kinds apart in one Hashtable, so
            // 'oNum:123' and 'oID:123' are different keys.
            if ( EcUtil.isBitSetAtPosition( 4, ParameterSet.getInt( 150 ) ) ) {
                if ( ! docOIDs.containsKey("jsID:"+js.JobStopID) ) {
                    docOIDs.put( "jsID:"+js.JobStopID, js.JobStopID );
                }
            }
            else {
                String cKey = "oNum:"+js.OrderNumber;
                if ( ! docOIDs.containsKey( cKey ) ) {
                    docOIDs.put( cKey, js.OrderNumber );
                }
                JobInfo j = appData.getJob( js.JobID );
                if ( j != null ) {
                    cKey = "oID:"+j.OrderID;
                    if ( ! docOIDs.containsKey( cKey ) ) {
                        docOIDs.put( cKey, j.OrderID );
                    }
                }
            }
            // Stops after one job stop in selected-only mode, or when the enumerator has no more
            // elements.
            if ( selectedJobOnly || e == null || ! e.hasMoreElements() ) break;
            js = ( JobStopItem)e.nextElement();
        }
        if ( e != null ) {
            // Released once the keys are built; the enumerator is not used after this.
            e.release();
        }

        String docList = "";
        IPersistenceStore docLog = null;
        try {
            // A read failure is logged and leaves docList empty, so only pending documents can
            // match. The store is closed in finally whether or not the read succeeded.
            docLog = app.openPersistenceStore( "orderDocs", 0, true );
            docList = docLog.readStringRecord( "DownloadedOrderDocs", "" );
        }
        catch ( Exception ex ) {
            ex.printStackTrace();
            appData.log( 0, ex );
        }
        finally {
            if ( docLog != null ) {
                docLog.close();
                docLog = null;
            }
        }
        if ( ! EcUtil.isNullEmpty( docList ) ) {
            // The record is a '~'-separated list, with each element parsed into an OrderDocItem.
            // Its ID fields may hold several values separated by '!', and one matching value is
            // enough.
            String[] aSplit = EcUtil.sSplit( docList, "~" );
            int len = EcUtil.arrayLength( aSplit );
            for ( int i = 0; i < len; i += 1 ) {
                String docNode = aSplit[i];
                OrderDocItem processed = new OrderDocItem( docNode );
                if ( EcUtil.isBitSetAtPosition( 4, ParameterSet.getInt( 150 ) ) ) {
                    if ( "JobStop".equalsIgnoreCase( processed.refType ) &&
                        ! EcUtil.isNullEmpty( processed.refID ) ) {
                        String[] list = EcUtil.sSplit( processed.refID, "!" );
                        int size = EcUtil.arrayLength( list );
                        for ( int j = 0; j < size; j += 1 ) {
                            String oid = list[j];
                            if ( docOIDs.containsKey( "jsID:"+oid ) ) {
                                // break stops at the first matching ID, so a document is added
                                // once even if several of its IDs match.
                                jVector.addElement( new EcListItem( processed.toString(), 0, processed ) );
                                break;
                            }
                        }
                    }
                }
                else if ( ! EcUtil.isNullEmpty( processed.orderID ) ) {
                    // A document with an order ID is matched on that alone; its order number is
                    // tried only when the order ID is empty.
                    String[] list = EcUtil.sSplit( processed.orderID, "!"  );
                    int size = EcUtil.arrayLength( list );
                    for ( int j = 0; j < size; j += 1 ) {
                        String cKey = list[j];
                        if ( docOIDs.containsKey( "oID:"+cKey ) ) {
                            jVector.addElement( new EcListItem( processed.toString(), 0, processed ) );
                            break;
                        }
                    }
                }
                else if ( ! EcUtil.isNullEmpty( processed.orderNumber ) &&
                    docOIDs.containsKey( "oNum:"+processed.orderNumber ) ) {
                    // Order-number fallback: used only for downloaded documents that lack an order
                    // ID.
                    jVector.addElement( new EcListItem( processed.toString(), 0, processed ) );
                }
            }
        }
        // Pending documents are matched like downloaded ones except there is no order-number
        // fallback, so a pending document with only an order number is not listed.
        if ( appData.vPendingDocsToSend != null ) {
            for ( int i = 0; i < appData.vPendingDocsToSend.size(); i += 1 ) {
                OrderDocItem processed = (OrderDocItem)appData.vPendingDocsToSend.elementAt(i);
                // Only documents scanned on this device
                if ( processed.wasScannedFromDevice() ) {
                    if ( EcUtil.isBitSetAtPosition( 4, ParameterSet.getInt( 150 ) ) ) {
                        if ( "JobStop".equalsIgnoreCase( processed.refType ) &&
                            ! EcUtil.isNullEmpty( processed.refID ) ) {
                            String[] list = EcUtil.sSplit( processed.refID, "!"  );
                            int size = EcUtil.arrayLength( list );
                            for ( int j = 0; j < size; j += 1 ) {
                                if ( docOIDs.containsKey( "jsID:"+list[j] ) ) {
                                    jVector.addElement( new EcListItem( processed.toString(), 0, processed ) );
                                    break;
                                }
                            }
                        }

                    }
                    else if ( ! EcUtil.isNullEmpty( processed.orderID ) ) {
                        String[] list = EcUtil.sSplit( processed.orderID, "!"  );
                        int size = EcUtil.arrayLength( list );
                        for ( int j = 0; j < size; j += 1 ) {
                            String cKey = list[j];
                            if ( docOIDs.containsKey( "oID:"+cKey ) ) {
                                jVector.addElement( new EcListItem( processed.toString(), 0, processed ) );
                                break;
                            }
                        }
                    }
                }
            }
        }

        // The key table is local and cleared before returning; each call returns a new Vector.
        docOIDs.clear();
        return jVector;
    }

    /**
     * Get an editable copy of a PDF document.
     */
    public IFile getEditPDF( OrderDocItem od )
    {
        // Same as the two-argument form with no opened file, so getCopyToEdit receives null.
        return getEditPDF( null, od );
    }

    /**
     * Get an editable copy of a PDF document (from openedFile if provided).
     */
    public IFile getEditPDF( IFile openedFile, OrderDocItem od )
    {
        // Returns null unless the item names a file that exists and is readable, whose base name
        // ends in '.pdf' in any letter case, and whose edit copy also exists.
        if ( od != null && ! EcUtil.isNullEmpty( od.filename ) ) {
            IFile o = OrderDocItem.getDocFile( od.filename );
            if ( o == null || ! o.exists() || ! o.canRead() ||
                ! o.getBasename().toUpperCase().endsWith( ".PDF" ) ) {
                return null;
            }
            // The original file is checked first, so no copy is requested for a missing or non-PDF
            // file; openedFile is passed through unchanged.
            IFile docEdit = od.getCopyToEdit( openedFile );
            if ( docEdit == null || ! docEdit.exists() ) return null;
            return docEdit;
        }
        return null;
    }

}
