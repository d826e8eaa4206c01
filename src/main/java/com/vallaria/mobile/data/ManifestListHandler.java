/*
 * Builds and acts on the driver's manifest list. getManifestList splits each pipe-delimited string
 * in appData.aManifest into an EcListItem and fills its text slots with date, status, job count
 * and routes, in verbose or compact form depending on the user's menu-item format. In date sort
 * mode it inserts items in order using binary search. selectManifest either forwards the "--New--"
 * item's data to state 7 or, when the network check returns 1, records the chosen manifest and
 * moves to state 3. loadStateInput resets manifestsFor and driverOrRoute before reading any
 * override.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IState;
import com.vallaria.mobile.Types;
import com.vallaria.mobile.ui.ButtonListener;

import java.util.TimeZone;
import java.util.Vector;

public class ManifestListHandler extends DataHandler
{
	// Constants
	public static final int SORT_MANIFEST = 0;
	public static final int SORT_DATE = 1;

	// Class variables
	public static int sortOrder = SORT_MANIFEST;

	private int manifestsFor;
	private String driverOrRoute;

	public ManifestListHandler()
	{
		this(ApplicationData.app, ApplicationData.app.getCurrentState());
	}

	public ManifestListHandler(IApplication _app, IState _state)
	{
		super(_app);
		state = _state;

		manifestsFor = 0;
		driverOrRoute = appData.DriverID;
	}

	/**
	 * Only an Object[] of at least two elements starting with an Integer and a String replaces the
	 * defaults of 0 and DriverID.
	 */
	public void loadStateInput(Object stateInput)
	{
		// Input may not be there unless it's been set
		manifestsFor = 0;
		driverOrRoute = appData.DriverID;
		if (EcUtil.isInstanceOf(Types.ObjectArray_t, stateInput))
		{
			Object[] objs = (Object[])stateInput;
			if ((EcUtil.arrayLength(objs) > 1) &&
				EcUtil.isInstanceOf(Types.Integer_t, objs[0]) &&
				EcUtil.isInstanceOf(Types.String_t, objs[1]))
			{
				manifestsFor = ((Integer)objs[0]).intValue();
				driverOrRoute = (String)objs[1];
			}
		}
	}

	public String getTitle()
	{
		String title = appData.DriverCode;
		// With three manifests the title is DriverCode followed by " (3)".
		if ((EcUtil.arrayLength(appData.aManifest) == 0) && (ParameterSet.getInt(6) == 0))
			title += " (No Manifests)";
		else
			title += " (" + EcUtil.arrayLength(appData.aManifest) + ")";
		return title;
	}

	public Vector getManifestList()
	{
		boolean bShowItemDetails = MenuHandler.showMenuItemDetails(app.getPlatform(), app.getData().UserPrefMenuItemFormat);
		Vector v = new Vector();
		int count = EcUtil.arrayLength(appData.aManifest);
		
		TimeZone tz = EcUtil.getTimeZone("", true);	

		for (int i=0; i<count; i++) {
			if (appData.aManifest[i].length() > 0) {
				// Field 0 is the manifest ID, 1 the date, 2 a status code, 3 the job count and 4
				// the routes separated by "!".
				String[] line = EcUtil.sSplit(appData.aManifest[i], "|");
				int lineLen = EcUtil.arrayLength(line);
				if (lineLen > 0) {

					// Keeping the index i lets selectManifest split the original string again.
					EcListItem item = new EcListItem(line, i, null);

					if (lineLen > 1) {

						if (sortOrder == SORT_DATE) {
							try {
								// A date that fails to parse leaves compareValue null.
								item.compareValue = EcUtil.parseDateTimeStr(line[1], tz);
							}  catch(Exception ex) {
								item.compareValue = null;
								ex.printStackTrace();
							}
						}

						item.text[1] = ((bShowItemDetails) ? "Date: " + line[1] : "(" + EcUtil.MMDD(line[1]) + ")" );
					}

					if (lineLen > 2) {
						if (bShowItemDetails) {
							String status = line[2];
							// Unrecognised status codes are shown unchanged.
							if ("A".equals(status))
								status = "Active";
							else if ("C".equals(status))
								status = "Closed";
							else if ("D".equals(status))
								status = "Deleted";
							item.text[2] = "Status: " + status;
						}
					}

					if (lineLen > 3) {
						item.text[3] = ((bShowItemDetails) ? "# Jobs: " + line[3] : "(" + line[3] + ")" );
					}

					// Routes
					if (lineLen > 4) {
						String[] routes = EcUtil.sSplit(line[4], "!");
						if (bShowItemDetails) {
							String routesStr = "";
							int rCount = EcUtil.arrayLength(routes);
							for (int j = 0; j < rCount; j++) {
								if (!EcUtil.isNullEmpty(routes[j])) {
									if (routesStr.length() > 0)
										routesStr += ", ";
									String rMobileDecode = EcUtil.MobileDecode(routes[j]);
									routesStr += rMobileDecode;
								}
								// This is reassigned on each pass, so after the loop it holds
								// every non-empty decoded route.
								item.text[4] = (routesStr.length() > 0) ? "Routes: " + routesStr : "";
							}
						} else {
							// The compact form shows a route only when there is exactly one, and
							// it is non-empty.
							if ((EcUtil.arrayLength(routes) == 1) && (routes[0].length() > 0)) {
								item.text[4] = EcUtil.MobileDecode(routes[0]);
							} else {
								item.text[4] = "";
							}
						}
					}

					if (sortOrder == SORT_DATE) {
						int index = EcUtil.binarySearch(v, 0, v.size(), item);
						if (index < 0)
							index = index ^ 0xFFFFFFFF;
						// Keep the insertion point within the vector's bounds
						if (index > v.size())
							index = v.size();
						if (index < 0)
							index = 0;
						v.insertElementAt(item, index);
					} else {
						v.addElement(item);
					}
				}
			}
		}

		if (ParameterSet.getInt(6) == 1) {
			// The "--New--" entry goes first and carries manifestsFor and driverOrRoute, which
			// selectManifest passes on.
			v.insertElementAt(new EcListItem("--New--", manifestsFor, driverOrRoute), 0);
		}
		return v;
	}

	public void selectManifest(Object item)
	{
		if (EcUtil.isInstanceOf(EcListItem.type, item)) {
			EcListItem litem = (EcListItem)item;

			// The new entry is recognised by its text.
			if ((ParameterSet.getInt(6) == 1) && ("--New--").equals(litem.toString())) {
				if (state != null)
					state.setStateOutput(new Object[] {new Integer(litem.intData), litem.objData});
				app.transitionState(7);
			} else {
				int netCheck = app.getDevice().checkNetworkStatus();
				// Only status 1 proceeds; -2 gets the weak-signal message, and any other value
				// gets the not-connected message.
				if (netCheck == 1) {
					String[] line = EcUtil.sSplit(appData.aManifest[litem.intData], "|");	// parse Manif Data		
					appData.ManifestID = line[0];
					appData.ManifestDate = (EcUtil.arrayLength(line) > 1) ? line[1] : "";
					// Pending transfers and global constraint keys are reset so that nothing
					// carries over from the previous manifest.
					appData.hPendingTransfers.clear();
					ParameterSet.getGlobalConstraints().resetKeys(appData.aGlobalManifestParams);
					app.transitionState(3, new Integer(11));
				} else {
					// display No Network Message.
					final ButtonListener bl = (app.getPlatform() == 0) ? new ButtonListener()
					{
						public void buttonPressed(Object button) 
						{
							if (state != null)
								state.setStateOutput(new Object[] {new Integer(manifestsFor), driverOrRoute});
							app.transitionState(6);
						}
					} : null;
					String msg = (netCheck == -2) ? "Signal is weak, please try again later" : "You are not currently connected to the internet";
					app.showOkDialog(3, null, msg, bl);
				}
			}
		}
	}
}
