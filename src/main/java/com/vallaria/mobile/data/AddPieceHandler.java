/*
 * Drives a piece-entry screen: it fills the job-stop, piece-type, package-type and container
 * choice boxes from ParameterSet and the job stops in appData, and turns an entered or scanned
 * reference into a new or matched piece. scanMode 1 pairs a pickup box with a delivery box that
 * lists other stops of the same job, while scanMode 0 lists only the current stop's job stops in
 * the delivery box. enterButtonPressed checks the container, piece type and quantity, then routes
 * by promptMode to interpretPieceReference, processScanOnOff or addPiece. setSelectedDL extracts a
 * ship-to code from the reference to pick a delivery stop. Dialogs run through listener callbacks,
 * so work continues inside them, and shared fields such as previousContainerIndex,
 * previousPieceReference and bDlWasAutomaticallySelected carry state between calls.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IRegularExpression;
import com.vallaria.mobile.IRegularExpressionMatch;
import com.vallaria.mobile.IState;
import com.vallaria.mobile.Types;
import com.vallaria.mobile.ui.ButtonListener;
import com.vallaria.mobile.ui.ButtonSpec;
import com.vallaria.mobile.ui.IChoiceBox;
import com.vallaria.mobile.ui.IFocusable;
import com.vallaria.mobile.ui.ListSelectionListener;

import java.util.Hashtable;
import java.util.Vector;

public class AddPieceHandler extends ScanOnOffHandler {

	/**
	 * Pickup job stops; each entry's data is an Integer index into appData.vJobStops, and
	 * setSelectedPU moves it to follow the delivery box.
	 */
	public IChoiceBox cbJobStopPU;
	/**
	 * Delivery job stops; entries hold an Integer vJobStops index in scanMode 0, or an EcListItem
	 * in scanMode 1 whose intData is that index and whose objData is the matching pickup box
	 * position.
	 */
	public IChoiceBox cbJobStopDL;
	public IChoiceBox cbPackageType;
	public IChoiceBox cbContainer;
	/**
	 * Reference seen on the last setSelectedDL call, so the no-match warning is shown once per new
	 * reference rather than on every repeat.
	 */
	public String previousPieceReference = "";
	/**
	 * Set while the add-piece question is open; cleared after a No or once a Yes has added the
	 * piece.
	 */
	public boolean bDisplayingDialog = false;
	/**
	 * Set when a ship-to code picked the delivery stop; it stops showSelectDeliveryDialog from
	 * asking the user again.
	 */
	public boolean bDlWasAutomaticallySelected = false;
	/**
	 * True only while a new-container entry is pending; every OK, cancel and addNewContainer path
	 * resets it.
	 */
	public boolean bBarcodeScanIsNewContainer = false;
	/**
	 * Container box position restored whenever a new container is cancelled, empty, rejected or
	 * fails re-entry.
	 */
	public int previousContainerIndex = 0;
	/**
	 * Suffix of generated references; scanMode 0 auto-count handling finds earlier generated
	 * pieces by this ending.
	 */
	public static final String AUTOGEN_STRING = " [auto-generated]";
	
	/**
	 * When the configured new-container pattern text equals this (ignoring case), typed containers
	 * must be entered twice instead of matched.
	 */
	public static final String NEW_CONTAINER_DOUBLE_ENTRY = "double entry";
	
	public AddPieceHandler() {
		super();
	}

	public AddPieceHandler(final IApplication app, final IState form, final int mode, final int prompt) {
		super(app, form, mode, prompt);
	}

	@Override
	public void loadStateInput(final Object input) {
		if (input == null) {
			// do nothing
		} else if (EcUtil.isInstanceOf(Types.StringArray_t, input)) {
			final String[] sInput = (String[]) input;
			int k = EcUtil.arrayLength(sInput);
			if (k > 0 && tfPieceReference != null)
				tfPieceReference.setText(sInput[0]);
			if (k > 1) {
				bFromBarcodeScanner = EcUtil.parseBoolean(sInput[1]);
			}
		} else if (EcUtil.isInstanceOf(Types.ObjectArray_t, input)) {
			final Object[] oInput = (Object[]) input;
			int k = EcUtil.arrayLength(oInput);
			if (k > 0 && EcUtil.isInstanceOf(Types.Boolean_t, oInput[0]))
				bFromBarcodeScanner = ((Boolean)oInput[0]).booleanValue();
			if (k > 1)
				setChoiceboxIndex(cbJobStopPU, oInput[1]);
			if (k > 2)
				setChoiceboxIndex(cbJobStopDL, oInput[2]);
			if (k > 3)
				setChoiceboxIndex(cbPieceType, oInput[3]);
			if (k > 4)
				setChoiceboxIndex(cbPackageType, oInput[4]);
			if (k > 5)
				setChoiceboxIndex(cbContainer, oInput[5]);
			if (k > 6 && EcUtil.isInstanceOf(Types.String_t, oInput[6]) && tfPieceAlias != null) {
				tfPieceAlias.setText((String) oInput[6]);
			}
			if (k > 7 && EcUtil.isInstanceOf(Types.String_t, oInput[7]) && tfPieceReference != null) {
				tfPieceReference.setText((String) oInput[7]);
			}
			if (k > 8 && EcUtil.isInstanceOf(Types.String_t, oInput[8]) && tfPieceQuantity != null) {
				tfPieceQuantity.setText((String) oInput[8]);
			}
			if (k > 9)
				setChoiceboxIndex(cbEventType, oInput[9]);
			if (k > 10)
				setChoiceboxIndex(cbScanned, oInput[10]);
			if (k > 11)
				setChoiceboxIndex(cbMissingPieces, oInput[11]);
		}

		hashPieceReferences();
	}
	
	@Override
	public Object[] getUIValues() {
		return new Object[] {
			bFromBarcodeScanner ? EcUtil.TRUE : EcUtil.FALSE,
			cbJobStopPU != null ? new Integer(cbJobStopPU.getSelectedIndex()) : null,
			cbJobStopDL != null ? new Integer(cbJobStopDL.getSelectedIndex()) : null,
			cbPieceType != null ? new Integer(cbPieceType.getSelectedIndex()) : null,
			cbPackageType != null ? new Integer(cbPackageType.getSelectedIndex()) : null,
			cbContainer != null ? new Integer(cbContainer.getSelectedIndex()) : null,
			tfPieceAlias != null ? tfPieceAlias.getText() : "",
			tfPieceReference != null ? tfPieceReference.getText() : "",
			tfPieceQuantity != null ? tfPieceQuantity.getText() : "",
			cbEventType != null ? new Integer(cbEventType.getSelectedIndex()) : null,
			cbScanned != null ? new Integer(cbScanned.getSelectedIndex()) : null,
			cbMissingPieces != null ? new Integer(cbMissingPieces.getSelectedIndex()) : null
		};
	}

	/**
	 * Integer.MIN_VALUE is the "no group" marker from getPieceTypeGroupID and selects the current
	 * parameter set's full type list.
	 */
	protected Vector getPieceTypeVector(final int groupID) {
		Vector vTypes;
		if (groupID != Integer.MIN_VALUE)
			vTypes = ParameterSet.getPieceTypes(groupID, true);
		else
			vTypes = ParameterSet.getCurrent().getPieceTypes();
		return vTypes;
	}

	/**
	 * Only scanMode 1 narrows piece types by group. The first job stop at the current stop with a
	 * positive group ID decides it.
	 */
	protected int getPieceTypeGroupID() {
		if (scanMode == 1) {
			for (int i = 0; i < appData.vJobStops.size(); i++) {
				JobStopItem item = (JobStopItem) appData.vJobStops.elementAt(i);
				if (item.vStopIndex == appData.iStopIndex && item.pieceTypeGroupID > 0)
					return item.pieceTypeGroupID;
			}
		}

		return Integer.MIN_VALUE;
	}

	/**
	 * A config of zero or less leaves the box empty. With the automatic entry present, no default
	 * is selected. Otherwise the loop index i equals the box position, because nothing sits in
	 * front of the types yet. If nothing ends up selected, config 2 inserts a placeholder at the
	 * top; a grouped list without a default selects its first type.
	 */
	public void loadPieceType() {
		cbPieceType.deleteAll();

		int config = getPieceTypeConfig();
		if (config > 0) {
			Vector vTypes = null;
			int groupID = getPieceTypeGroupID();
			vTypes = getPieceTypeVector(groupID);
			boolean bSelected = false;

			// Parameter 174 (scanMode 1) or 175 (scanMode 0) above zero adds "--Automatic--" at
			// position 0, which addPiece resolves later by matching the reference against each
			// type's format.
			int iAutomaticPieceType = 0;
			switch (scanMode) {
				case 1:
					iAutomaticPieceType = ParameterSet.getInt(174);
					break;
								
				case 0:
					iAutomaticPieceType = ParameterSet.getInt(175);
					break;
			} 
			if (iAutomaticPieceType > 0) {
				cbPieceType.append("--Automatic--");
				cbPieceType.setSelectedIndex(0);
				bSelected = true;
			}
			// select default piece type
			String sDefaultPieceType = ParameterSet.get(24);
			// fill in types, setting default type if found
			for (int i = 0; i < vTypes.size(); i++) {
				PieceTypeItem typeItem = (PieceTypeItem) vTypes.elementAt(i);
				cbPieceType.append(typeItem);
				// select the default piece type
				if (iAutomaticPieceType == 0 && sDefaultPieceType.equals(typeItem.PieceTypeID)) {
					cbPieceType.setSelectedIndex(i);
					bSelected = true;
				}
			}
			// if no piece type has been selected yet
			if (! bSelected) {
				if (config == 2) {
					cbPieceType.insert(0, "--Please Select--");
					cbPieceType.setSelectedIndex(0);
				} else if (groupID != Integer.MIN_VALUE && cbPieceType.size() > 0) {
					// default to the first one
					cbPieceType.setSelectedIndex(0);
				}
			}
		}
	}

	/**
	 * The box is cleared and left empty unless parameter 48 (scanMode 1) or 49 (scanMode 0) is 1.
	 * Entries are appended in package-type order, so addPiece can map the selected index straight
	 * back to getPackageTypes().elementAt(index).
	 */
	public void loadPackageType() {
		cbPackageType.deleteAll();
		
		boolean bEnabled = false;
		if (ParameterSet.getInt(48) == 1 && scanMode == 1)
			bEnabled = true;
		else if (ParameterSet.getInt(49) == 1 && scanMode == 0)
			bEnabled = true;
		if (! bEnabled)
			return;
		
		String sDefaultPackageType = ParameterSet.get(25);
		Vector vPackageTypes = ParameterSet.getCurrent().getPackageTypes();
		for (int i = 0; i < vPackageTypes.size(); i++) {
			PackageTypeItem pkgTypeItem = (PackageTypeItem) vPackageTypes.elementAt(i);
			cbPackageType.append(pkgTypeItem.Description);
			if (sDefaultPackageType.equals(pkgTypeItem.PackageTypeID)) {
				cbPackageType.setSelectedIndex(i);
			}
		}
	}

	/**
	 * Position 0 is always "--None--" and is selected on return. When enabled, position 1 is
	 * "--New--", followed by existing container references. Option 2 gathers references from every
	 * job stop; any other positive value uses only stops at the current stop index.
	 */
	public void loadContainer() {
		cbContainer.deleteAll();
		cbContainer.append("--None--");
		int opt = 0;
		switch (scanMode) {
			case 1:
				opt = ParameterSet.getInt(63);
				break;

			case 0:
				opt = ParameterSet.getInt(112);
				break;
		}
		
		if (opt > 0) {
			// load list of current containers and add a --New-- option
			cbContainer.append("--New--");
			// Dedups references across pieces and levels. For example, three pieces all in "C1"
			// add a single "C1" entry.
			Hashtable hContainers = new Hashtable();
			
			// Parameter 196 above zero also collects each piece's second and third container
			// levels.
			int numLevelsToCheck = 1;
			if (ParameterSet.getInt(196) > 0)
				numLevelsToCheck = 3; // check all 3 levels
			for (int k = 0; k < appData.vJobStops.size(); k++) {
				JobStopItem jsi = (JobStopItem)appData.vJobStops.elementAt(k);
				if (jsi.vStopIndex == appData.iStopIndex || opt == 2) {
					for (int m = 0; m < jsi.vPieces.size(); m++) {
						PieceItem pi = (PieceItem)jsi.vPieces.elementAt(m);
						for (int level = 1; level <= numLevelsToCheck; level++) {
							String sContainerRef = "";
							switch (level) {
								case 1:
									sContainerRef = pi.ContainerReference;
									break;
								
								case 2:
									sContainerRef = pi.ContainerLevel2;
									break;
									
								case 3:
									sContainerRef = pi.ContainerLevel3;
									break;
							}
							if (sContainerRef.length() > 0 && ! hContainers.containsKey(sContainerRef)) {
								hContainers.put(sContainerRef, sContainerRef);
								cbContainer.append(sContainerRef);
							}
						}
					}
				}
			}
			hContainers.clear();
		}
		cbContainer.setSelectedIndex(0);
	}
	
	@Override
	public boolean showContainer() {
		if ((ParameterSet.getInt(63) > 0 && scanMode == 1)
			|| (ParameterSet.getInt(112) > 0 && scanMode == 0)) {
				if (promptMode == 2
					|| promptMode == 3
					|| promptMode == 4) {
					return true;
				} else {
					return false;
				}
		} else {
			return false;
		}
	}
	
	@Override
	public String getSelectedContainer(final boolean bRaw) {
		if (cbContainer != null && showContainer()) {
			String sContainerRef = cbContainer.getSelectedString();
			if (bRaw)
				return sContainerRef;
			if (sContainerRef != null) {
				sContainerRef = sContainerRef.trim();
				if (sContainerRef.length() > 0 && ! sContainerRef.equals("--None--") && ! sContainerRef.equals("--New--")) {
					return sContainerRef;
				}
			}
		}
		return null;
	}

	/**
	 * Acts only when "--New--" is selected on a visible container box. The entered text has
	 * barcode suffixes trimmed before addNewContainer validates it, and cancel restores the
	 * previous position. A non-null barcodeScanListener adds a Scan button to the same dialog.
	 */
	public void newContainerSelected(final ButtonListener barcodeScanListener) {
		if (showContainer() && "--New--".equals(cbContainer.getSelectedString())) {
			ButtonListener okListener = new ButtonListener() {
				public void buttonPressed(Object o) {
					bBarcodeScanIsNewContainer = false;
					if (EcUtil.isInstanceOf(Types.String_t, o)) {
						String s = (String)o;
						s = EcUtil.trimBarcodeSuffixes(s);
						addNewContainer(s, false);
					}
				}
			};
			
			ButtonListener cancelListener = new ButtonListener() {
				public void buttonPressed(Object o) {
					bBarcodeScanIsNewContainer = false;
					cbContainer.setSelectedIndex(previousContainerIndex);
				}
			};
			
			bBarcodeScanIsNewContainer = true;
			if (barcodeScanListener == null) {
				// call dialog WITHOUT Barcode button option
				app.showDialog(29, null, "Enter New Container",
				new ButtonSpec.Ok(okListener), new ButtonSpec.Cancel(cancelListener));
			} else {
				// call dialog WITH Barcode button option
				ButtonSpec barcodeButton = new ButtonSpec("Scan", barcodeScanListener);
				app.showDialog(29, null, "Enter New Container",
				new ButtonSpec.Ok(okListener), new ButtonSpec.Cancel(cancelListener), barcodeButton, "", null, -1, -1);
			}
		}
	}
	
	/**
	 * Four outcomes. Empty input, or a value the pattern rejects, returns the box to
	 * previousContainerIndex. No pattern, or a pattern match, appends the trimmed name and selects
	 * it. The double-entry setting accepts barcode input as given but makes typed input be
	 * re-entered. Append returns the new position, which is then selected.
	 */
	public void addNewContainer(String containerName, boolean fromBarcode) {
		bBarcodeScanIsNewContainer = false;
		if (EcUtil.isNullEmpty(containerName)) {
			cbContainer.setSelectedIndex(previousContainerIndex);
			return;
		}
		IRegularExpression newContainersRegExp = ParameterSet.getCurrent().getNewContainerRegExp();
		if (newContainersRegExp == null || (newContainersRegExp.match(containerName) != null)) {
			int iAdded = cbContainer.append(containerName.trim(), null);
			cbContainer.setSelectedIndex(iAdded);
		} else if (NEW_CONTAINER_DOUBLE_ENTRY.equalsIgnoreCase(newContainersRegExp.getPattern())) {
			if (fromBarcode) {
				int iAdded = cbContainer.append(containerName, null);
				cbContainer.setSelectedIndex(iAdded);
			} else {
				// need to have the user re-enter the container to verify it
				ButtonListener okButtonListener = new ButtonListener() {
					public void buttonPressed(Object o) {
						int iContainerIndex = previousContainerIndex;
						if (EcUtil.isInstanceOf(Types.String_t, o)) {
							String s = (String)o;
							s = EcUtil.trimBarcodeSuffixes(s);
							if (containerName.equals(s)) {
								iContainerIndex = cbContainer.append(containerName, null);
							} else {
								app.showOkDialog(53, "Container NOT added",
									"Container values do not match", "", 2, -1);
							}
						}
						cbContainer.setSelectedIndex(iContainerIndex);
					}
				};
				
				ButtonListener cancelButtonListener = new ButtonListener() {
					public void buttonPressed(Object o) {
						cbContainer.setSelectedIndex(previousContainerIndex);
					}
				};
				
				app.showDialog(54, "Validate Container", "Re-enter Container",
					new ButtonSpec.Ok(okButtonListener), new ButtonSpec.Cancel(cancelButtonListener), "");
			}
		} else {
			app.showOkDialog(53, "Invalid Container", containerName + " is not a valid container value");
			cbContainer.setSelectedIndex(previousContainerIndex);
		}
	}
	
	/**
	 * Which loader runs depends on scanMode: mode 1 builds paired pickup and delivery lists, and
	 * every other mode builds the delivery list alone.
	 */
	public void loadJobStopPUAndDL() {
		if (scanMode == 1) {
			loadJobStopPUAndDL_ScanOn();
		} else {
			loadJobStopPUAndDL_ScanOff();
		}
	}

	/**
	 * The pickup box is cleared but left empty in this mode. Each delivery entry carries its
	 * vJobStops index as an Integer, which findCustomerShipToCode and addPiece read back.
	 */
	private void loadJobStopPUAndDL_ScanOff() {
		cbJobStopPU.deleteAll();
		cbJobStopDL.deleteAll();

		for (int i = 0; i < appData.vJobStops.size(); i++) {
			JobStopItem thisStop = (JobStopItem) appData.vJobStops.elementAt(i);
			if (thisStop.vStopIndex == appData.iStopIndex) {
				cbJobStopDL.append(thisStop.getName(), new Integer(i));
			}
		}
		if (cbJobStopDL.size() > 0) // should always be the case, but just to be
									// safe
			cbJobStopDL.setSelectedIndex(0);
	}

	/**
	 * Each job stop at the current stop becomes a pickup entry. Every other job stop of the same
	 * job with stop type D or B becomes a delivery entry pointing back at that pickup position.
	 * The j != i test alone excludes the pickup itself, so delivery stops at the same stop index
	 * stay eligible.
	 */
	private void loadJobStopPUAndDL_ScanOn() {
		cbJobStopPU.deleteAll();
		cbJobStopDL.deleteAll();

		for (int i = 0; i < appData.vJobStops.size(); i++) {
			JobStopItem thisStop = (JobStopItem) appData.vJobStops.elementAt(i);
			if (thisStop.vStopIndex == appData.iStopIndex) {
				// cbJobStopPU item should point to i
				int idx1 = cbJobStopPU.append(thisStop.getName(), new Integer(i));

				for (int j = 0; j < appData.vJobStops.size(); j++) {
					JobStopItem tmpStop = (JobStopItem) appData.vJobStops.elementAt(j);
					if (j != i) { // we can reload/deliver on the same stop where
									// pieces were picked up (don't exclude
									// stopIndex)
						if (tmpStop.JobID.equals(thisStop.JobID)
								&& (tmpStop.StopType.equals("D") || tmpStop.StopType.equals("B"))) {
							// Display parts are name, room and an optional customer suffix.
							String name[] = new String[3];
							name[0] = tmpStop.getName();
							if (tmpStop.Room.length() > 0) {
								int nPlatform = app.getPlatform();
								if (nPlatform == 0
										|| nPlatform == 2) {
									// For example, "Warehouse North Dock" with a room becomes
									// "Warehouse No," on platforms 0 and 2.
									String s = name[0]; // abbreviate the name
														// to 12 characters max
									name[0] = s.substring(0, Math.min(s.length(), 12));
								}
								name[0] += ",";
								name[1] = tmpStop.Room;
							}
							// When a first part repeats (ignoring case), the new entry and the
							// earlier one both get the customer name in parentheses so the user
							// can tell them apart.
							for (int k = 0; k < cbJobStopDL.size(); k++) {
								EcListItem item = (EcListItem) cbJobStopDL.getObject(k);
								if (name[0].equalsIgnoreCase(item.text[0])) {
									name[2] = "(" + tmpStop.CustomerName + ")";
									// an earlier entry with the same name gets its
									// customer name as well
									if (item.text[2] == null) {
										JobStopItem tmpStop2 = (JobStopItem) appData.vJobStops.elementAt(item.intData);
										item.text[2] = "(" + tmpStop2.CustomerName + ")";
									}
								}
							}
							EcListItem item = new EcListItem(name, j, new Integer(idx1));
							cbJobStopDL.append(item);
						}
					}
				}
			}
		}
		// The last delivery entry is the default, matching the "select last DL" fallbacks in
		// setSelectedDL.
		cbJobStopPU.setSelectedIndex(0);
		if (cbJobStopDL.size() > 0) // should always be the case, but just to be
									// safe
			cbJobStopDL.setSelectedIndex(cbJobStopDL.size() - 1);
	}

	/**
	 * Moves the pickup selection to the position stored in the selected delivery item's objData.
	 * Integer-only entries from scanMode 0 are ignored.
	 */
	public void setSelectedPU() {
		if( cbJobStopPU!=null && cbJobStopDL!=null) {
			Object o2 = cbJobStopDL.getSelectedObject();
			if (EcUtil.isInstanceOf(EcListItem.type, o2)) {
				EcListItem item = (EcListItem) o2;
				if (EcUtil.isInstanceOf(Types.Integer_t, item.objData)) {
					int intData = ((Integer)item.objData).intValue();
					if (cbJobStopPU.getSelectedIndex() != intData) {
						cbJobStopPU.setSelectedIndex(intData);
					}
				}
			}
		}
	}

	@Override
	protected boolean setSelectedDL(boolean bReload) {
		boolean bSetDefault = true;
		bDlWasAutomaticallySelected = false;
		String reference = tfPieceReference.getText();
		IRegularExpression shipToRegExp = ParameterSet.getCurrent().getShiptoRegExp();
		boolean bProcessed = false;
		String shipToCode = "";

		if (scanMode == 1 && reference.startsWith("./")) {
				// the ship-to code follows the "./" prefix
		 		shipToCode = reference.substring(2);
				bProcessed = true;
		} else if (shipToRegExp != null) {
			IRegularExpressionMatch match = shipToRegExp.match(reference);
			if (match != null) {
				String subMatch = match.getSubMatch(1); // get first submatch
				if (subMatch != null) {
					shipToCode = subMatch;
				}
			}
			bProcessed = true;
		} else	if (reference.startsWith("CX")) {
			// CXyyyyyyyyy+Ddd+Iiii
			int pos1 = reference.indexOf("+D");
			if (pos1 > 0) {
				String phrase = reference.substring(pos1 + 2);
				int pos2 = phrase.indexOf("+I");
				if (pos2 > 0) {
					shipToCode = phrase.substring(0, pos2);
				}
			}
			bProcessed = true;
		} else if (reference.startsWith("TL")) {
			// TLyyyyyy$Ddd$Iiii
			int pos1 = reference.indexOf("$");
			if (pos1 > 2) {
				shipToCode = reference.substring(2, pos1);
			}
			bProcessed = true;
		}
		if (bProcessed) {
			// check for specific match
			int iShipToIndex = findCustomerShipToCode(shipToCode);
			if (iShipToIndex >= 0) {
				int iCurrentDL = cbJobStopDL.getSelectedIndex();
				setSelectedDL(iShipToIndex);
				bDlWasAutomaticallySelected = true;
				// A "./" reference exists only to choose a stop, so it is cleared rather than kept
				// as a piece reference.
				if (reference.startsWith("./")) {
					clearReference();
					bSetDefault = false;
					if (iCurrentDL != iShipToIndex) {
						app.showOkDialog(27, null,
							"A different delivery stop has been automatically selected.");
					}
				}
			// no specific match, print warning if reference changed
			} else if (! reference.equals(previousPieceReference)) {
				// Parameter 62 set to 1 rejects the piece outright. Otherwise, unless parameter
				// 153 is 1, the user is told to pick the stop, and the last delivery entry is
				// preselected when the pickup is not its job's first stop.
				if (ParameterSet.getInt(62) == 1) {
					// tell the user piece will not be added and clear the reference
					app.showOkDialog(28, null,
						"No matching ShipTo code found.  Piece will NOT be added.");
					clearReference();
					bSetDefault = false;

				// let the user select the delivery stop
				} else if (ParameterSet.getInt(153) != 1) {
					app.showOkDialog(28, null,
						"No matching ShipTo code found.  Please select the correct delivery stop.");
					Integer idxJSI = (Integer) cbJobStopPU.getSelectedObject();
					JobStopItem jsi = (JobStopItem) appData.vJobStops.elementAt(idxJSI.intValue());
					JobInfo jobInfo = appData.getJob(jsi.JobID);
					if (jobInfo != null) {
						JobStopInfo firstJobStopInfo = jobInfo.getFirstJobStop(appData);
						if (! jsi.JobStopID.equals(firstJobStopInfo.JobStopID)) {
							cbJobStopDL.setSelectedIndex(cbJobStopDL.size() - 1); // select last DL
						}
					}
					cbJobStopDL.requestFocus();
					bSetDefault = false;
				}
			// user has been warned to select a different DL and hasn't done so,
			// leave the scanned reference in place
			} else {
				// Same reference as last time: the warning was already given, so the reference is
				// left for the user.
				if (bReload)
					setSelectedDL(cbJobStopDL.size() - 1); // select last DL
			}
		} else if (bReload)
			setSelectedDL(cbJobStopDL.size() - 1); // select last DL

		// Read after any clearing, so the next call compares against the field as it stands now.
		previousPieceReference = tfPieceReference.getText();
		return bSetDefault;
	}

	/**
	 * Out-of-range positions, including -1 from a failed lookup, are ignored. Changing the
	 * selection turns bAutoAdd off, so prompt mode 3 asks again before adding to a different stop.
	 */
	protected void setSelectedDL(int index) {
		if (index >= 0 && index < cbJobStopDL.size()) {
			int oldIndex = cbJobStopDL.getSelectedIndex();
			cbJobStopDL.setSelectedIndex(index);	
			if (oldIndex != index)
				bAutoAdd = false;
			if (scanMode == 1) { // adjust pickup as well
				setSelectedPU();
			}
		}
	}

	/**
	 * Consumes the value only while the alias field has focus and the mode's alias parameter (126
	 * or 127) is 2. Focus then moves to the reference field, and the return value tells the caller
	 * whether the value was taken.
	 */
	public boolean setPieceAlias(String sAlias) {
		if (tfPieceAlias != null && tfPieceAlias.hasFocus()) {
			if ((scanMode == 1 && ParameterSet.getInt(126) == 2)
					|| (scanMode == 0 && ParameterSet.getInt(127) == 2)) {
				tfPieceAlias.setText(sAlias);
				tfPieceReference.requestFocus();
				return true;
			}
		}
		return false;
	}

	@Override
	public IFocusable getDefaultFocus() {
		IFocusable tfFocus = tfPieceReference;
		if (tfPieceAlias != null
			&& ((scanMode == 1 && ParameterSet.getInt(126) == 2)
				|| (scanMode == 0 && ParameterSet.getInt(127) == 2))) {
					tfFocus = tfPieceAlias;
		}
		return tfFocus;
	}

	/**
	 * Returns a delivery box position, not a vJobStops index, or -1 for an empty code or no match.
	 * Without a DL pattern the stop's ship-to code must equal the code exactly. With one, the
	 * first submatch of the stop's code is compared instead. The first match in box order wins.
	 */
	protected int findCustomerShipToCode(String shipToCode) {
		int retval = -1;
		if (shipToCode.length() > 0) {
			IRegularExpression shipToRegExpDL = ParameterSet.getCurrent().getShiptoRegExpDL();
			for (int i = 0; i < cbJobStopDL.size(); i++) {
				Object oKey = cbJobStopDL.getObject(i);
				int iJobStopIndex = -1;
				if (EcUtil.isInstanceOf(EcListItem.type, oKey)) {
					iJobStopIndex = ((EcListItem) oKey).intData;
				} else if (EcUtil.isInstanceOf(Types.Integer_t, oKey)) {
					iJobStopIndex = ((Integer)oKey).intValue();
				}
				if (iJobStopIndex >= 0 && iJobStopIndex < appData.vJobStops.size()) {
					JobStopItem jsi = (JobStopItem) appData.vJobStops.elementAt(iJobStopIndex);
					if (shipToRegExpDL == null) {
						if (jsi.CustomerShipToCode.equals(shipToCode)) {
							retval = i;
							break;
						}
					} else {
						IRegularExpressionMatch match = shipToRegExpDL.match(jsi.CustomerShipToCode);
						if (match != null) {
							String subMatch = match.getSubMatch(1); // get first submatch
							if (subMatch != null && subMatch.equals(shipToCode)) {
								retval = i;
								break;
							}
						}						
					}
				}
			}
		}
		return retval;
	}

	@Override
	protected void clearReference() {
		super.clearReference();
		if (tfPieceAlias != null)
			tfPieceAlias.setText("");
	}

	@Override
	public void enterButtonPressed(boolean bFromScan) {
		
		if (EcUtil.isNullEmpty(tfPieceReference.getText())) {
			return;
		} else {
			if (bFromScan)
				currentBarcodeScan = tfPieceReference.getText();
		}
				
		// A container is demanded when the mode's parameter 123 or 124 is positive, unless a real
		// container is already selected.
		boolean bRequireContainer = showContainer()
			&& ((scanMode == 1 && ParameterSet.getInt(123) > 0)
				|| (scanMode == 0 && ParameterSet.getInt(124) > 0));
		if (bRequireContainer && getSelectedContainer(false) != null) {
			bRequireContainer = false;
		}

		boolean bConfirm = true;
		int iPiecePromptMode = getPieceQuantityConfig();
		
		PieceItem foundMatch = null;
		// A lookup is only needed when a container must be checked or quantity mode 3 is active. A
		// hash entry is either one PieceItem or a Vector of pieces sharing the key, and a hit must
		// have this mode's piece action and the same normalized reference.
		if (bRequireContainer || tfPieceQuantity != null && iPiecePromptMode == 3) {
			if (hPieceReferences == null)
				hashPieceReferences();
			String ref = tfPieceReference.getText();
			final String refKey = getHashKeyForRef(ref);
			if (refKey.length() > 0) {
				final Object oMatch = hPieceReferences.get(refKey);
				if (oMatch != null) {
					if (EcUtil.isInstanceOf(PieceItem.type, oMatch)) {
						PieceItem pieceMatch = (PieceItem)oMatch;
						if (pieceMatch.PieceAction.equals(this.scanModePieceAction)
							&& refKey.equals(getHashKeyForRef(pieceMatch.Reference))) {
							foundMatch = pieceMatch;
						}
					} else if (EcUtil.isInstanceOf(Types.Vector_t, oMatch)) {
						Vector vMatch = (Vector)oMatch;
						for (int j = 0; j < vMatch.size(); j++) {
							Object oMatch2 = vMatch.elementAt(j);
							if (EcUtil.isInstanceOf(PieceItem.type, oMatch2)) {
								PieceItem pieceMatch = (PieceItem)oMatch2;
								if (pieceMatch.PieceAction.equals(this.scanModePieceAction)
									&& refKey.equals(getHashKeyForRef(pieceMatch.Reference))) {
									foundMatch = pieceMatch;
									break;
								}
							}
						}
					}
				}
				
				// Fallback partial matching applies in scanMode 1 when piece formats are specified
				// and promptMode is not 6; the first piece that processPartialMatch accepts is
				// used.
				if (foundMatch == null && scanMode == 1
					&& promptMode != 6 
					&& bPieceFormatIdSpecified) {
					Vector vPartialMatches = getPartialMatchData(ref);
					// vPartialMatches is a Vector of Object arrays, each holding
					// a JobStopItem and a Vector of PieceItems
					for (int j = 0; foundMatch == null && j < vPartialMatches.size(); j++) {
						Object o = vPartialMatches.elementAt(j);
						if (EcUtil.isInstanceOf(Types.ObjectArray_t, o)) {
							Object[] oArray = (Object[])o;
							if (EcUtil.arrayLength(oArray) > 1
								&& EcUtil.isInstanceOf(JobStopItem.type, oArray[0])
								&& EcUtil.isInstanceOf(Types.Vector_t, oArray[1])) {
									JobStopItem jsi = (JobStopItem)oArray[0];
									Vector vPieces = (Vector)oArray[1];
									for (int k = 0; foundMatch == null && k < vPieces.size(); k++) {
										Object oPiece = vPieces.elementAt(k);
										if (EcUtil.isInstanceOf(PieceItem.type, oPiece)) {
											PieceItem pi = (PieceItem)oPiece;
											boolean bMatches = processPartialMatch(ref, jsi, pi, false) != 0;
											if (bMatches) {
												foundMatch = pi;
											}
										}
									}
							}
						}
					}
				}
			}
		}
		if (foundMatch != null) {
			// a matched piece that already has a container needs no container selected
			if (!EcUtil.isNullEmpty(foundMatch.ContainerReference)) {
				bRequireContainer = false;
			}
			
			// a matched piece with a piece count only has its quantity confirmed
			// on the first stop of the first job
			if (iPiecePromptMode == 3) {
				try {
					int iPieceCount = Integer.parseInt(foundMatch.Pieces);
					if (iPieceCount > 0) {
						bConfirm = false;
						JobStopItem jsi = foundMatch.getJobStop();
						if (jsi != null) {
							JobInfo job = appData.getJob(jsi.JobID);
							if (job != null && "1".equals(job.JobSequence)) {
								if ("1".equals(jsi.JobStopSequence)) {
									bConfirm = true;
								}
							}
						}
					}
				} catch (Exception ex) { }
			}
		}
		
		// if the container is required but we don't have one, display the message and don't continue
		if (bRequireContainer) {
			app.showOkDialog(55, "Container Required", "You must select a container");
			return;
		}
		
		// if no valid piece type has been selected and one is required, don't continue 
		if (!checkPieceType())
			return;
		
		// don't need to confirm the quantity, or it was confirmed
		if (!bConfirm || checkPieceQuantity()) {
			// The reference field is the lock, so the rescan check and the dispatch below run as
			// one step against other users of the same lock.
			synchronized(tfPieceReference) {
				if (!EcUtil.isNullEmpty(currentBarcodeScan)
					&& currentBarcodeScan.equals(tfPieceReference.getText())) {
					bFromScan = true;
				}
				
				bDlWasAutomaticallySelected = false;
				// Modes 2 to 4 may auto-count, modes 1 and 6 go straight to scan matching, and
				// mode 0 adds immediately then switches screens.
				switch (promptMode) {
					case 2:
					case 3:
					case 4:
						interpretPieceReference(bFromScan);
	
						break;
	
					case 1:
					case 6:
						processScanOnOff(bFromScan);
						break;
		
					case 0:
						addPiece(false, bFromScan);
						if (bFromScan) {
							int[] iModes = {scanMode, promptMode};
							app.transitionState(14, iModes);
						} else { // bFromKeyboard
							app.transitionState(4);
						}
						break;
	
					default:
						setDefaultFocus();
						break;
				}
			}
		}
	}

	/**
	 * When parameter 58 is positive, a reference of under four characters after trimming is read
	 * as a count; a parse failure gives 0. With a count from 1 to 999 and parameter 58 set to 1,
	 * scanMode 1 adds that many generated pieces; for example "12" adds twelve. With parameter 58
	 * set to 2, it adds one piece whose Pieces becomes the number. Other references go to
	 * processScanOnOff.
	 */
	public void interpretPieceReference(boolean bFromBarcodeScanner) {
		int nAutoGenCount = 0;
		String g = tfPieceReference.getText();
		try {
			if (ParameterSet.getInt(58) > 0 && g.trim().length() < 4) {
				nAutoGenCount = Integer.parseInt(g);
			}
		} catch (NumberFormatException e) {
			e.getMessage();
			nAutoGenCount = 0;
		}

		boolean bAutoGenCount = nAutoGenCount > 0 && nAutoGenCount < 1000
			&& (ParameterSet.getInt(58) == 1
			|| ParameterSet.getInt(58) == 2);
		// in mode 2 the entered number is the piece count of a single piece
		if (bAutoGenCount && ParameterSet.getInt(58) == 2) {
			nAutoGenCount = 1;
		}

		if (bAutoGenCount) {
			if (scanMode == 1) {
				for (int i = 0; i < nAutoGenCount; i++)
					addPiece(true, false);
			} else if (scanMode == 0) {
				// In scanMode 0 nothing is created. Up to the count of unprocessed generated
				// delivery pieces at this stop are marked scanned and get events. Under parameter
				// 58 = 2 only a piece whose Pieces equals the typed text counts; for example "3"
				// marks the first piece with Pieces "3".
				int iCount = 0;
				for (int i = 0; i < appData.vJobStops.size() && iCount < nAutoGenCount; i++) {
					JobStopItem jsi = (JobStopItem) appData.vJobStops.elementAt(i);
					if (jsi.vStopIndex == appData.iStopIndex) {
						for (int j = 0; j < jsi.vPieces.size() && iCount < nAutoGenCount; j++) {
							PieceItem item = (PieceItem) jsi.vPieces.elementAt(j);
							if (item.Reference.endsWith(AUTOGEN_STRING) && item.PieceAction.equals("D")
									&& item.PieceActionStatus.equals("")) {
									if (ParameterSet.getInt(58) == 2) {
										if (!item.Pieces.equals(g))
											continue; // find the piece with the
														// exact piece count
									}

								item.setScanned(true, false);
								item.PieceActionStatusSource = "Auto";
								createEvent(jsi, item);
								appData.bStopDataChanged = true;
								iCount++;
							}
						}
					}
				}
			}
			clearReference();
		} else {
			processScanOnOff(bFromBarcodeScanner);
		}
	}

	@Override
	protected void processPieceNotFound(String ref, boolean bFromBarcodeScanner) {
		switch (promptMode) {
			case 2:
				askAddPiece(bFromBarcodeScanner);
				break;

			case 3:
				if (bAutoAdd) {
					addPiece(false, bFromBarcodeScanner, getDefaultFocus());
				} else {
					askAddPiece(bFromBarcodeScanner);
				}
				break;

			case 1:
			case 4:
			case 6:
				addPiece(false, bFromBarcodeScanner, getDefaultFocus());
				break;
		}
	}

	/**
	 * Yes may first show the delivery-stop list and add only after a stop is picked. No plays the
	 * mode's not-found sound key, for example "MobileNvcfgSoundScanOffPieceNotFound", and clears
	 * the reference. The scanner flag is passed to the dialog as a Boolean.
	 */
	protected void askAddPiece(final boolean bFromBarcodeScanner) {
		bDisplayingDialog = true;

		ButtonListener yesListener = new ButtonListener() {
			public void buttonPressed(Object o) {
				ListSelectionListener listener = new ListSelectionListener() {
					public void listItemSelected(int index, Object value) {
						setSelectedDL(index);
						askAddPieceReplyYes(bFromBarcodeScanner);
					}
				};
				if (!showSelectDeliveryDialog(listener)) {
					askAddPieceReplyYes(bFromBarcodeScanner);
				}
			}
		};

		ButtonListener noListener = new ButtonListener() {
			public void buttonPressed(Object o) {
				String s = "MobileNvcfgSoundScan" + (scanMode == 1 ? "On" : "Off") + "PieceNotFound";
				app.showOkDialog(21, null, "Piece Not Found", s, 2, -1);
				clearReference();
				bDisplayingDialog = false;
				setDefaultFocus();
			}
		};

		String sText = "Do you want to add piece '" + tfPieceReference.getText() + "' to this stop?";
		if (promptMode == 3)
			sText = "Do you want to add pieces to this stop?";

		String s = "MobileNvcfgSoundScan" + (scanMode == 1 ? "On" : "Off") + "AskAddPiece";
		
		app.showDialog(19, "Piece Not Found", sText, new ButtonSpec.Yes(yesListener),
				new ButtonSpec.No(noListener), null, (bFromBarcodeScanner ? EcUtil.TRUE : EcUtil.FALSE), s, 1, -1);
	}

	/**
	 * In prompt mode 3 the first Yes enables automatic adding for later unknown pieces, until
	 * setSelectedDL(int) changes the delivery stop.
	 */
	protected void askAddPieceReplyYes(boolean bFromBarcodeScanner) {
		if (promptMode == 3) {
			bAutoAdd = true;
		}
		addPiece(false, bFromBarcodeScanner, getDefaultFocus());
		bDisplayingDialog = false;
	}

	/**
	 * The list is shown only when parameter 153 is not 1, parameter 106 is positive, there are at
	 * least two delivery stops, and none was auto-picked from a ship-to code. Returns true when it
	 * is shown, so the caller leaves adding to the listener. With no selection, the last entry is
	 * highlighted.
	 */
	protected boolean showSelectDeliveryDialog(ListSelectionListener yesListener) {
		boolean rc = false;
		int selectMode = ParameterSet.getInt(153);

		if ((selectMode != 1) && ParameterSet.getInt(106) > 0 && (cbJobStopDL.size() > 1)
			&& !bDlWasAutomaticallySelected) {
				Vector vStrings = new Vector();
				for (int i = 0; i < cbJobStopDL.size(); i ++) {
					Object o = cbJobStopDL.getString(i);
					vStrings.addElement(o);
				}
				int iSelectedIndex = cbJobStopDL.getSelectedIndex();
				if (iSelectedIndex < 0) {
					int size = cbJobStopDL.size();
					if( size > 0 ) {
						iSelectedIndex = size - 1;
					}
				}

				app.showListDialog("Select Delivery Stop:", vStrings, iSelectedIndex, yesListener);
				rc = true;
		}
		return rc;
	}

	public void addPiece(boolean bAutoGenReference, boolean bFromBarcodeScanner) {
		addPiece(bAutoGenReference, bFromBarcodeScanner, null);
	}
	
	/**
	 * With "--Automatic--" selected, each real piece type's format pattern is tried against the
	 * reference, and the first match decides the type. Without a match, config 2 asks the user to
	 * choose from the grouped list; otherwise the piece is added with no type picked here.
	 */
	public void addPiece(final boolean bAutoGenReference, final boolean bFromBarcodeScanner, final IFocusable newFocus) {
		if (cbPieceType != null && "--Automatic--".equals(cbPieceType.getSelectedString())) {
			String reference = null;
			if (tfPieceReference != null) {
				reference = tfPieceReference.getText();
			}
			if (! EcUtil.isNullEmpty(reference)) {
				for (int idx = 0; idx < cbPieceType.size(); idx ++) {
					Object oPieceType = cbPieceType.getObject(idx);
					if (! EcUtil.isInstanceOf(PieceTypeItem.type, oPieceType))
						continue;
					PieceTypeItem pt = (PieceTypeItem)oPieceType;
					if (EcUtil.isNullEmpty(pt.PieceTypeID))
						continue;
					IRegularExpression re = pt.getFormatRegExp(app);
					if (re != null) {
						if (re.match(reference) != null) {
							// matched this piece type
							addPiece(bAutoGenReference, bFromBarcodeScanner, newFocus, pt);
							return;
						}
					}
				}
			}
			int pieceTypeConfig = getPieceTypeConfig();
			if (pieceTypeConfig == 2) {
				ListSelectionListener listener = new ListSelectionListener() {
					public void listItemSelected(int index, Object value) {
						if (EcUtil.isInstanceOf(PieceTypeItem.type, value)) {
							addPiece(bAutoGenReference, bFromBarcodeScanner, newFocus, (PieceTypeItem)value);
						}
					}
				};
				Vector vTypes =  getPieceTypeVector(getPieceTypeGroupID());
				app.showListDialog("Select Piece Type:", vTypes, -1, listener);
			} else {
				addPiece(bAutoGenReference, bFromBarcodeScanner, newFocus, null);
			}
		} else {
			addPiece(bAutoGenReference, bFromBarcodeScanner, newFocus, null);
		}
	}
	
	/**
	 * Builds the piece, picks its owning job stop, attaches it and records it; the order at the
	 * end matters because the event, the stop's piece list and the lookup table must all see the
	 * finished piece.
	 */
	public void addPiece(boolean bAutoGenReference, boolean bFromBarcodeScanner, IFocusable newFocus, PieceTypeItem selectedPieceTypeItem) {
		JobStopItem jsi;

		PieceItem pi = new PieceItem(appData,"");
		pi.PieceAction = scanModePieceAction;
		pi.Reference = tfPieceReference.getText();
		
		// Parameter 196 chooses the multi-level container assignment, which plays a sound when it
		// reports true.
		if (ParameterSet.getInt(196) > 0) {
			if (setContainerReference_new(pi, 1)) {
				String soundFile = (String) appData.hNvConfig.get("MobileNvcfgSoundAddPieceToContainer");
				app.getDevice().playSound(soundFile, 4);
			}
		} else {
			setContainerReference_old(pi);	
		}

		if (promptMode == 0) {
			pi.PieceActionStatus = "N";
			pi.PieceSendStatus = "C";
			pi.PieceFormatID = ""; // no format for this one!
		} else {
			pi.setScanned(true, bFromBarcodeScanner);
		}
		
		pi.bMobileAdded = true;
		// record currently selected pieceType ID (if any) 
		if (selectedPieceTypeItem != null) {
			pi.PieceTypeID = selectedPieceTypeItem.PieceTypeID;
		} else if (cbPieceType != null) {
			Object o = cbPieceType.getSelectedObject();
			if (EcUtil.isInstanceOf(PieceTypeItem.type, o)) {
				selectedPieceTypeItem = (PieceTypeItem)o;
				pi.PieceTypeID = selectedPieceTypeItem.PieceTypeID;
			}
		}

		// Type fallback order: the explicit item, then the box selection, then the default type
		// from parameter 24.
		if (EcUtil.isNullEmpty(pi.PieceTypeID)) {
			pi.PieceTypeID = ParameterSet.get(24);
		}

		if (scanMode == 0) {
			if (selectedPieceTypeItem != null) {
				if (selectedPieceTypeItem.RequireReturn.equals("1")) {
					// not on the last stop in the run
					if (appData.iStopIndex != appData.vStops.size() - 1) {
						app.showOkDialog(22, null, "Requires Return");
					}
				}
			}
		}
		
		if( cbPackageType != null ) {
			int pkIdx = cbPackageType.getSelectedIndex();
			if( pkIdx >= 0 ) {
				// Relies on loadPackageType appending entries in getPackageTypes order, so the box
				// index is the vector index.
				PackageTypeItem pkInfo = (PackageTypeItem) ParameterSet.getCurrent().getPackageTypes().elementAt(pkIdx);
				pi.PackageTypeID = pkInfo.PackageTypeID;
			}
		}
		if (EcUtil.isNullEmpty(pi.PackageTypeID)) {
			pi.PackageTypeID = ParameterSet.get(25);
		}

		int j = -1;
		Object oIdx;
		if (scanMode == 1)
			oIdx = (cbJobStopPU != null ? cbJobStopPU.getSelectedObject() : null);
		else
			oIdx = (cbJobStopDL != null ? cbJobStopDL.getSelectedObject() : null);
		// The owner comes from the pickup box in scanMode 1 or the delivery box otherwise. Without
		// an Integer there, the first job stop at the current stop is used.
		if (EcUtil.isInstanceOf(Types.Integer_t, oIdx)) {
			j = ((Integer) oIdx).intValue();
		} else { // loop through jobstops in db
			for (j = 0; j < appData.vJobStops.size(); j++) {
				jsi = (JobStopItem) appData.vJobStops.elementAt(j);
				if (jsi.vStopIndex == appData.iStopIndex) {
					break;
				}
			}
		}
		jsi = (JobStopItem) appData.vJobStops.elementAt(j);

		// figure out which job we should add the piece to
		JobStopItem newJobAdd = null;
		StopItem selectedStop = appData.getSelectedStop();
		// At a stop with several jobs in scanMode 0, the reference is looked up on the other stops
		// of those jobs. Any match in the current job keeps jsi. Otherwise this stop's job stop of
		// the first other job found takes over. For example, a reference found only on job B's
		// pickup moves the piece to job B's job stop here.
		if (scanMode == 0 && selectedStop != null && selectedStop.numJobStops > 1) {
			Hashtable hJobs = new Hashtable();
			for (int k = 0; k < appData.vJobStops.size(); k++) {
				JobStopItem tmpJSI = (JobStopItem) appData.vJobStops.elementAt(k);
				if (tmpJSI.vStopIndex == appData.iStopIndex) {
					if (! hJobs.containsKey(tmpJSI.JobID))
						hJobs.put(tmpJSI.JobID, tmpJSI);
				}
			}
			if (hJobs.size() > 1) {
				boolean bLocated = false;
				for (int k = 0; ! bLocated && k < appData.vJobStops.size(); k++) {
					JobStopItem tmpJSI = (JobStopItem) appData.vJobStops.elementAt(k);
					if (tmpJSI.vStopIndex != appData.iStopIndex && hJobs.containsKey(tmpJSI.JobID)) {
						// check piece references on the other stops of the jobs at this stop
						for (int m = 0; ! bLocated && m < tmpJSI.vPieces.size(); m++) {
							PieceItem tmpPI = (PieceItem) tmpJSI.vPieces.elementAt(m);
							if (pi.Reference.equals(tmpPI.Reference)) {
								if (tmpJSI.JobID.equals(jsi.JobID)) {
									bLocated = true; // okay, the job has already been determined so leave jsi as it is
								} else if (newJobAdd == null) {
									newJobAdd = (JobStopItem) hJobs.get(tmpJSI.JobID);
								}
								// Ends only this stop's piece scan; later stops are still searched
								// in case the current job also has the reference.
								break; // 2nd loop through jobs to locate 1st matching reference
							}
						}
					}
				}
				// jsi job had no matching pieces, so the new piece
				// goes on the first matching job found
				if (! bLocated && newJobAdd != null) {
					jsi = newJobAdd;
				}
			}
			hJobs.clear();
		}
		
		String stopsID = "";
		if (scanMode == 1) {
			if (cbJobStopDL != null) {
				// Parameter 153 set to 1 links the piece to every delivery stop in the box, joined
				// by ":" (for example "A:B"); otherwise it is linked only to the selected one. j
				// is reused here after jsi is fixed, so the owner does not change.
				if (ParameterSet.getInt(153) == 1) {
					for (int i = 0; i < cbJobStopDL.size(); i++) {
						Object o = cbJobStopDL.getObject(i);
						if (EcUtil.isInstanceOf(EcListItem.type, o)) {
							j = ((EcListItem) o).intData;
							JobStopItem thisStop = (JobStopItem) appData.vJobStops.elementAt(j);
							if (stopsID.length() > 0)
								stopsID = stopsID + ":";
							stopsID = stopsID + thisStop.JobStopID;
						}
					}
					pi.linkedJobStopIDs = stopsID;
				} else {
					Object o = cbJobStopDL.getSelectedObject();
					if (EcUtil.isInstanceOf(EcListItem.type, o)) {
						j = ((EcListItem) o).intData;
						JobStopItem thisStop = (JobStopItem) appData.vJobStops.elementAt(j);
						pi.linkedJobStopIDs = thisStop.JobStopID;
					}
				}
			}

			if (bAutoGenReference) {
				pi.PieceActionStatusSource = "Auto";
				if (jsi != null) { // should really always be !null
					pi.Reference = jsi.OrderNumber + "-" + jsi.JobStopSequence + "-" + jsi.vPieces.size() + AUTOGEN_STRING;
				} else {
					pi.Reference = AUTOGEN_STRING;
				}
				// Under parameter 58 = 2 the typed number becomes the piece count, so one
				// generated piece stands for, say, 12 pieces.
				if (ParameterSet.getInt(58) == 2) {
					try {
						int iExactCount = Integer.parseInt(tfPieceReference.getText());
						if (iExactCount > 0 && iExactCount < 1000) {
							pi.Pieces = Integer.toString(iExactCount);
						}
					} catch (NumberFormatException e) {
						e.getMessage();
					}
				}
			}
		}
		
		if (tfPieceAlias != null && !EcUtil.isNullEmpty(tfPieceAlias.getText())) {
			// The alias is stored only when the mode's alias parameter (126 or 127) is positive.
			if (((scanMode == 1 && ParameterSet.getInt(126) > 0)
				|| (scanMode == 0) && ParameterSet.getInt(127) > 0)) {
					pi.PieceAlias = tfPieceAlias.getText();
			}
		}

		setPieceQuantity(pi);

		createEvent(jsi, pi);
		jsi.addPiece(pi);
		appData.bStopDataChanged = true;

		// Hashing the new reference lets a later enterButtonPressed find this piece without a
		// rebuild.
		hashPieceReference(pi);
		addToScanned(pi);

		clearReference();
		if (newFocus != null) {
			newFocus.requestFocus();
		}
	}
	
}
