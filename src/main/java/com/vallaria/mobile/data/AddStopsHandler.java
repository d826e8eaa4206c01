package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.ui.IChoiceBox;

/**
 * Collects ship-to codes scanned at the selected stop and appends them to appData.addStops. For
 * job stop "17" with codes "A1" and "B2" the entry is "addstop|17!A1!B2". If addStops was already
 * "x", the result is "x|addstop|17!A1!B2".
 */
public class AddStopsHandler extends DataHandler {
    protected String jobStopID;
    /**
     * Each code is stored with a leading "!", as in "!A1!B2". Splitting it gives an empty first
     * element, which loadScanned skips.
     */
    protected String shipToCodes = "";

    public AddStopsHandler(IApplication app) {
        super(app);
    }

    public AddStopsHandler() {
        this(ApplicationData.app);
    }

    public void init(IChoiceBox cbScanned) {
        // While jobStopID is empty, addStop and processAddStops add nothing. This also holds when
        // no job stop matches the selected index.
        jobStopID = "";

        if (appData.isStopSelected()) {
            int i;

            for (i=0; i<appData.vJobStops.size(); i++) {
                JobStopItem jobStop = (JobStopItem) appData.vJobStops.elementAt(i);
                if (jobStop.vStopIndex == appData.iStopIndex) {
                    jobStopID = jobStop.JobStopID;
                    break;
                }
            }

            loadScanned(cbScanned);
        }
    }

    public void addStop(IChoiceBox cbScanned, String shipToCode) {
        int i;

        if ((cbScanned == null) || (shipToCode == null)) {
            return;
        }

        shipToCode = shipToCode.trim();

        if ((jobStopID.length() <= 0) || (shipToCode.length() <= 0)) {
            return;
        }

        // Now make sure Item isn't in list already
        for (i=0; i<cbScanned.size(); i++) {
            // The duplicate check ignores case and covers every entry in the box, including codes
            // loaded from appData.addStops.
            String item = cbScanned.getString(i);

            if (shipToCode.equalsIgnoreCase(item)) {
                return;
            }
        }

        // Item's not already in list, so add it to the string,
        this.shipToCodes = this.shipToCodes.concat("!" + shipToCode);

        // and immediately add it to the scan list widget.
        addToScanned(cbScanned, shipToCode);
    }

    public void processAddStops() {
        String value;

        //
        // If there's something scanned on this stop, append it to the application data,
        //

        if ((this.jobStopID.length() > 0) && (this.shipToCodes.length() > 0)) {
            // If there are already items in appdata, add the separator
            if (appData.addStops.length() > 0) {
                appData.addStops += "|";
            }

            appData.addStops = appData.addStops + "addstop" + "|" + this.jobStopID + this.shipToCodes;

            // A non-empty decoded parameter 132 is appended after this entry's codes. On a later
            // load it shows up among the scanned codes.
            value = EcUtil.MobileDecode(ParameterSet.get(132));
            if (!EcUtil.isNullEmpty(value)) {
                appData.addStops += ('!' + value);
            }
        }

        // The transition happens even when nothing was appended. shipToCodes is not cleared here.
        app.transitionState(4);
    }

    public void loadScanned(IChoiceBox cbScanned) {
        if (cbScanned != null) {
            int iNumStops, iNumAddl, item, subitem;

            //Clear the scanned list box
            cbScanned.deleteAll();

            //First, load the stop add stops, if there are any
            if (jobStopID.length() > 0) {
                if (appData.addStops.length() > 0) {
                    // "addstop" tokens are markers and are skipped. Every other token is
                    // "jobStopID!code!code", and only tokens for this stop are listed.
                    String[] addStops = EcUtil.sSplit(appData.addStops, "|");
                    iNumStops = EcUtil.arrayLength(addStops);

                    for (item=0; item<iNumStops; item++) {
                        if (addStops[item].equals("addstop") == false) {
                            String[] addl = EcUtil.sSplit(addStops[item], "!");

                            if (addl[0].equals(jobStopID)) {
                                iNumAddl = EcUtil.arrayLength(addl);

                                for (subitem=1; subitem<iNumAddl; subitem++) {
                                    cbScanned.append(addl[subitem]);
                                }
                            }
                        }
                    }
                }

                //now load any previously scanned barcode strings that are on
                //this stop, but might not yet be in appData.addStops.  These
                //are appended onto the add stop list by processAddStops().
                if (shipToCodes.length() > 0) {
                    String[] addl = EcUtil.sSplit(shipToCodes, "!");
                    iNumAddl = EcUtil.arrayLength(addl);

                    for (item=0; item<iNumAddl; item++) {
                        if (addl[item].length() > 0) {
                            cbScanned.append(addl[item]);
                        }
                    }
                }
            }

            //Finally, set the selected item default to the last one of the list
			if (cbScanned.size() > 0) {
				// The last entry, the most recent scan, starts selected.
				cbScanned.setSelectedIndex((cbScanned.size() - 1));
			}
            cbScanned.setEnabled(cbScanned.size() > 0);
        }
    }

    public void addToScanned(IChoiceBox cbScanned, String str) {
        //Only do this if the inputs aren't null
        if ((cbScanned != null) && (str != null)) {
            //Add the item to the scanned listbox
            cbScanned.append(str);

            //get the index of the new item and set it as selected

            int index = cbScanned.size() - 1;
            cbScanned.setSelectedIndex(index);
            cbScanned.setEnabled(cbScanned.size() > 0);
        }
    }
}
