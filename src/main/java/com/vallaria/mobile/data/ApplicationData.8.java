package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IPersistenceStore;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*
 * Holds the persisted application state, user preferences and stop lists,
 * and the methods that load and save them.
 */
public class ApplicationData {

	public boolean bOptimizedManifest = false;

	public boolean bUseScandit = false;

	/**
	 * Time in milliseconds from which the Scandit scanner is no longer used and
	 * the default scanner app is selected instead.
	 */
	public long scanditExpirationDate = 0;

	/**
	 * Milliseconds value, stored as a string. It is 0 when missing or unparseable.
	 */
	public long docScannerExpirationDate = 0;

	String addStops = "";

	public String sMessagesToSend = "";

	/**
	 * Cleared after stops are loaded and after a successful save of all stops.
	 */
	public boolean bStopDataChanged = false;

	public String UserGUID = "";
	public String ManifestID = "";
	public String ManifestDate = "";
	public String ManifestOutServiceDateTime = "";
	public String ManifestEndMileage = "";

	// current stop index
	public int iStopIndex = -1;
	public String Server = "";
	public String DriverCode = "";
	public String DriverID = "";

	public static IApplication app;

	public String SiteName = "";

	public long ForceLogoutStart = 0;

	public String ecVersionPrevious = "";

	public long ServerVersion = 0;

	public String LoginValues = "";

	public int UserPrefLoginAlphaNumeric = 0;

	public String UserPrefNavigationApp = "Google";
	public String UserPrefScannerApp = SettingsHandler.getDefaultScanApp();
	public String UserPrefTheme = "Default";
	public String UserPrefMenuItemFormat = "Show detail lines";
	public String UserPrefSendCallerID = "Yes";

	public String LastDateTimeGetStopsByManifest = "";

	public String WebSite = "";

	public Vector vJobStops;
	public Vector vStops;

	public Hashtable hPendingTransfers;

	public String parseServerFromURL(String url) {
		String result = "";

		if (!EcUtil.isNullEmpty(url)) {
			int start = -1;

			if (url.startsWith("http://")) {
				start = 7;
			} else if (url.startsWith("https://")) {
				start = 8;
			}

			if (start > 0) {
				int end = url.indexOf("/", start);
				if (end == -1) {
					result = url.substring(start);
				} else {
					result = url.substring(start, end);
				}
			}
		}

		return result;
	}

	public void getAppState() {
		IPersistenceStore iStore = null;

		try {
			iStore = app.openPersistenceStore("appState", 0, true);

			UserGUID = iStore.readStringRecord("UserGUID", "");

			DriverID = iStore.readStringRecord("DriverID", "");
			DriverCode = iStore.readStringRecord("DriverCode", "");

			ManifestID = iStore.readStringRecord("ManifestID", "");
			ManifestDate = iStore.readStringRecord("ManifestDate", "");
			ManifestOutServiceDateTime = iStore.readStringRecord("ManifestOutServiceDateTime", "");
			ManifestEndMileage = iStore.readStringRecord("ManifestEndMileage", "");

			int temp = iStore.readIntRecord("iStopIndex", -1);

			String temp_URL = iStore.readStringRecord("URL", "");
			WebSite = iStore.readStringRecord("WebSite", "");

			ecVersionPrevious = iStore.readStringRecord("EC_VERSION", "");
			LastDateTimeGetStopsByManifest = iStore.readStringRecord("LastDateTimeGetStopsByManifest", "");

			// Integer.MIN_VALUE marks an ID that was never saved.
			ParameterSet.driverParamSetID = iStore.readIntRecord("DriverParamSetID", Integer.MIN_VALUE);

			Server = iStore.readStringRecord("Server", "");

			String tempForceLogoutStart = iStore.readStringRecord("ForceLogoutStart", "0");
			String tempScanditExpirationDate = iStore.readStringRecord("ScanditExpirationDate", "0");
			String tempServerVersion = iStore.readStringRecord("ServerVersion", "0");

			LoginValues = iStore.readStringRecord("LoginValues", "");

			SiteName = iStore.readStringRecord("SiteName", "");

			String tempDocScannerExpirationDate = iStore.readStringRecord("DocScannerExpirationDate", "0");

			iStore.readStringRecord("TenantID", "");

			String tempOptimizedManifest = iStore.readStringRecord("OptimizedManifest", "false");

			// Older state may have no "Server" record, so the host is taken from the stored URL
			// instead.
			if (Server.length() == 0) {
				Server = parseServerFromURL(temp_URL);
			}

			// Numeric values are stored as strings. A missing or unparseable value becomes 0.
			try {
				ForceLogoutStart = Long.parseLong(tempForceLogoutStart);

			} catch (Exception ex) {
				ForceLogoutStart = 0;
			}

			try {
				scanditExpirationDate = Long.parseLong(tempScanditExpirationDate);
			} catch (Exception ex) {
				scanditExpirationDate = 0;
			}

			// This checks whatever UserPrefScannerApp holds at this point, so getUserPrefs must
			// run first for the saved choice to be checked. With an expiration of 0 (missing or
			// unparseable), any current time counts as expired and Scandit falls back to the
			// default scanner.
			if (EcUtil.isNullEmpty(UserPrefScannerApp) || (EcUtil.currentTimeMillis() >= scanditExpirationDate && "Scandit".equals(UserPrefScannerApp))) {
				UserPrefScannerApp = SettingsHandler.getDefaultScanApp();
			}

			bUseScandit = "Scandit".equals(UserPrefScannerApp);

			try {
				ServerVersion = Long.parseLong(tempServerVersion);

			} catch (Exception ex) {
				ServerVersion = 0;
			}

			try {
				docScannerExpirationDate = Long.parseLong(tempDocScannerExpirationDate);
			} catch (Exception ex) {
				docScannerExpirationDate = 0;
			}

			bOptimizedManifest = EcUtil.convertNullTrim(tempOptimizedManifest).equalsIgnoreCase("true");

			// Applied last, after all other state has been read, since the stop index is applied
			// through setSelectedStop rather than assigned directly.
			setSelectedStop(temp, false);

		} catch (Exception e) {
			e.printStackTrace();
			this.log(0, e);

		} finally {
			if (iStore != null) {
				iStore.close();
			}

		}
	}

	public void saveAppState() {
		IPersistenceStore iStore = null;

		try {
			iStore = app.openPersistenceStore("appState", 1, true);

			iStore.writeStringRecord("UserGUID", UserGUID);

			iStore.writeStringRecord("DriverID", DriverID);
			iStore.writeStringRecord("DriverCode", DriverCode);

			iStore.writeStringRecord("ManifestID", ManifestID);
			iStore.writeStringRecord("ManifestDate", ManifestDate);
			iStore.writeStringRecord("ManifestOutServiceDateTime", ManifestOutServiceDateTime);
			iStore.writeStringRecord("ManifestEndMileage", ManifestEndMileage);

			iStore.writeIntRecord("iStopIndex", iStopIndex);

			iStore.writeStringRecord("URL", getURL());
			iStore.writeStringRecord("WebSite", WebSite);

			iStore.writeStringRecord("EC_VERSION", getVersion());
			iStore.writeStringRecord("LastDateTimeGetStopsByManifest", LastDateTimeGetStopsByManifest);

			iStore.writeIntRecord("DriverParamSetID", ParameterSet.driverParamSetID);

			iStore.writeStringRecord("Server", Server);

			iStore.writeStringRecord("ForceLogoutStart", EcUtil.valueOf(ForceLogoutStart));
			iStore.writeStringRecord("ScanditExpirationDate", EcUtil.valueOf(scanditExpirationDate));

			iStore.writeStringRecord("ServerVersion", EcUtil.valueOf(ServerVersion));

			iStore.writeStringRecord("LoginValues", LoginValues);

			iStore.writeStringRecord("SiteName", SiteName);

			iStore.writeStringRecord("DocScannerExpirationDate", EcUtil.valueOf(docScannerExpirationDate));

			iStore.writeStringRecord("TenantID", "");

			iStore.writeStringRecord("OptimizedManifest", EcUtil.valueOf(bOptimizedManifest));

		} catch (Exception e) {
			e.printStackTrace();
			this.log(0, e);

		} finally {
			if (iStore != null) {
				iStore.close();
			}
		}
	}

	public String printAppState() {
		return printAppState(null);
	}

	/**
	 * Appends to the given buffer and returns its whole contents, including any text already in
	 * it.
	 */
	public String printAppState(StringBuffer sb) {
		if (sb == null) {
			sb = new StringBuffer();
		}

		sb.append("UserGUID\t").append(UserGUID);

		sb.append("\nDriverID\t").append(DriverID);
		sb.append("\nDriverCode\t").append(DriverCode);

		sb.append("\nManifestID\t").append(ManifestID);
		sb.append("\nManifestDate\t").append(ManifestDate);
		sb.append("\nManifestOutServiceDateTime\t").append(ManifestOutServiceDateTime);
		sb.append("\nManifestEndMileage\t").append(ManifestEndMileage);

		sb.append("\niStopIndex\t").append(iStopIndex);

		sb.append("\nURL\t").append(getURL());
		sb.append("\nWebSite\t").append(WebSite);

		sb.append("\nEC_VERSION\t").append(getVersion());

		sb.append("\nLastDateTimeGetStopsByManifest\t").append(LastDateTimeGetStopsByManifest);

		sb.append("\nDriverParamSetID\t").append(ParameterSet.driverParamSetID);

		sb.append("\nServer\t").append(Server);
		sb.append("\nForceLogoutStart\t").append(EcUtil.valueOf(ForceLogoutStart));
		sb.append("\nscanditExpirationDate\t").append(EcUtil.valueOf(scanditExpirationDate));
		sb.append("\nServerVersion\t").append(EcUtil.valueOf(ServerVersion));

		sb.append("\n");

		return sb.toString();
	}

	/**
	 * Only platforms 0, 1, 3, 5 and 6 load or save preferences. On others the field defaults stay
	 * in effect and printUserPrefs adds nothing.
	 */
	public boolean userPrefsEnabled() {
		int platform = app.getPlatform();

		return (platform == 0) || (platform == 1)
				|| (platform == 3) || (platform == 5)
				|| (platform == 6);
	}

	public void getUserPrefs() {

		if (userPrefsEnabled()) {
			IPersistenceStore iStore = null;

			try {
				iStore = app.openPersistenceStore("userprefs", 0, true);

				UserPrefLoginAlphaNumeric = iStore.readIntRecord("UserPrefLoginAlphaNumeric", 0);
				UserPrefNavigationApp = iStore.readStringRecord("UserPrefNavigationApp", "Google");
				UserPrefScannerApp = iStore.readStringRecord("UserPrefScannerApp", SettingsHandler.getDefaultScanApp());
				UserPrefTheme = iStore.readStringRecord("UserPrefTheme", SettingsHandler.getDefaultTheme(app.getPlatform()));
				UserPrefMenuItemFormat = iStore.readStringRecord("UserPrefMenuItemFormat", SettingsHandler.getDefaultMenuItemFormat(app.getPlatform()));
				UserPrefSendCallerID = iStore.readStringRecord("UserPrefSendCallerID", "Yes");

			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				if (iStore != null) {
					iStore.close();
				}
			}
		}
	}

	public void saveUserPrefs() {
		if (userPrefsEnabled()) {
			IPersistenceStore iStore = null;

			try {
				iStore = app.openPersistenceStore("userprefs", 1, true);

				iStore.writeIntRecord("UserPrefLoginAlphaNumeric", UserPrefLoginAlphaNumeric);
				iStore.writeStringRecord("UserPrefNavigationApp", UserPrefNavigationApp);
				// An empty scanner choice is stored as the default scanner app, so a later read
				// never returns an empty value.
				iStore.writeStringRecord("UserPrefScannerApp", EcUtil.isNullEmpty(UserPrefScannerApp) ? SettingsHandler.getDefaultScanApp() : UserPrefScannerApp);
				iStore.writeStringRecord("UserPrefTheme", UserPrefTheme);
				iStore.writeStringRecord("UserPrefMenuItemFormat", UserPrefMenuItemFormat);
				iStore.writeStringRecord("UserPrefSendCallerID", UserPrefSendCallerID);

			} catch (Exception e) {
				e.printStackTrace();
				this.log(0, e);

			} finally {
				if (iStore != null) {
					iStore.close();
				}
			}
		}
	}

	public String printUserPrefs() {
		return printUserPrefs(null);
	}

	public String printUserPrefs(StringBuffer sb) {
		if (sb == null) {
			sb = new StringBuffer();
		}

		if (userPrefsEnabled()) {
			sb.append("UserPrefLoginAlphaNumeric\t").append(UserPrefLoginAlphaNumeric);
			sb.append("\nUserPrefNavigationApp\t").append(UserPrefNavigationApp);
			sb.append("\nUserPrefScannerApp\t").append(UserPrefScannerApp);
			sb.append("\nUserPrefTheme\t").append(UserPrefTheme);
			sb.append("\nUserPrefMenuItemFormat\t").append(UserPrefMenuItemFormat);
			sb.append("\nUserPrefSendCallerID\t").append(UserPrefSendCallerID);

			sb.append("\n");
		}

		return sb.toString();
	}

	public void getStops() {
		IPersistenceStore iStore = null;

		try {
			vJobStops.removeAllElements();

			Dictionary dict = Dictionary.getInstance();
			dict.clear(new int[] { 0, 1, 2, 3, 4, 5, 6 });

			iStore = app.openPersistenceStore("stops", 0, false);

			Enumeration jobEnum = iStore.getEnumeration();

			int recordID = 1;

			String data;

			// records 1 to 6 hold dictionary lists, the following records hold job stops
			while (jobEnum.hasMoreElements()) {
				data = (String) jobEnum.nextElement();

				switch (recordID) {
				case 1:
					dict.add(0, data);
					break;

				case 2:
					dict.add(1, data);
					break;

				case 3:
					dict.add(2, data);
					break;

				case 4:
					dict.add(4, data);
					break;

				case 5:
					dict.add(5, data);
					break;

				case 6:
					dict.add(6, data);
					break;

				default:
					if (data != null && data.length() > 0) {
						JobStopItem jobItem = new JobStopItem(this, data);
						jobItem.recordID = recordID;
						vJobStops.addElement(jobItem);
					}
					break;
				}

				// The counter also advances past empty records, so each JobStopItem.recordID stays
				// equal to its position in the store.
				recordID++;
			}

		} catch (Exception e) {
			e.printStackTrace();
			this.log(0, e);

		} finally {
			if (iStore != null) {
				iStore.close();
			}
		}

		getMiscData(1);

		consolidateStops();

		boolean isLoggedIn = !EcUtil.isNullEmpty(UserGUID);

		// The selection is cleared when there are no stops, or while any transfer is pending.
		if (vStops.size() == 0) {
			setSelectedStop(-1, isLoggedIn);

		} else if (hPendingTransfers.size() > 0) {
			setSelectedStop(-1, isLoggedIn);
		}

		bStopDataChanged = false;
	}

	public void saveStops() {
		saveAllStops();
	}

	public void saveAllStops() {
		EcUtil.println("Enter saveAllStops()");

		long startTime = EcUtil.currentTimeMillis();

		IPersistenceStore iStore = null;

		try {
			iStore = app.openPersistenceStore("stops", 1, false);

			// This order sets the record layout that getStops reads back: record 1 holds list 0
			// and record 6 holds list 6. List 3 is left out because saveMiscData persists it.
			int[] jjj = new int[] { 0, 1, 2, 4, 5, 6 };

			iStore.save(Dictionary.getInstance(), jjj, vJobStops);

			bStopDataChanged = false;

		} catch (Exception e) {
			e.printStackTrace();
			this.log(0, e);

		} finally {
			if (iStore != null) {
				iStore.close();
			}

			// This runs in finally, so misc data is saved even when writing the stop records
			// throws. bStopDataChanged stays set in that case.
			saveMiscData();
		}

		EcUtil.println("saveAllStops(): delta=" + (EcUtil.currentTimeMillis() - startTime));
	}

	public void saveChangedStops() {
		saveAllStops();
	}

	public String printStops() {
		return printStops(null);
	}

	/**
	 * Lists all seven dictionary lists in index order, including list 3. The store keeps list 3 in
	 * a separate record.
	 */
	public String printStops(StringBuffer sb) {
		if (sb == null) {
			sb = new StringBuffer();
		}

		Dictionary dict = Dictionary.getInstance();

		sb.append(dict.persist(0));

		sb.append("\n").append(dict.persist(1));

		sb.append("\n").append(dict.persist(2));

		sb.append("\n").append(dict.persist(3));

		sb.append("\n").append(dict.persist(4));

		sb.append("\n").append(dict.persist(5));

		sb.append("\n").append(dict.persist(6));

		sb.append("\n");
		printVector(vJobStops, sb);

		return sb.toString();
	}

	public void getMiscData() {
		getMiscData(false);
	}

	/**
	 * With bLoadAll false, only lists and strings that are empty in memory are filled from the
	 * store, so values already held are kept. With true, every item is replaced by the stored
	 * value.
	 */
	public void getMiscData(boolean bLoadAll) {

		IPersistenceStore iStore = null;

		try {
			iStore = app.openPersistenceStore("miscData", 0, true);

			Dictionary dict = Dictionary.getInstance();

			String tempDictItem = null;

			tempDictItem = iStore.readStringRecord("states", "");
			if (bLoadAll || !dict.hasItems(3)) {
				dict.clear(3);
				if (tempDictItem.length() > 0) {
					dict.add(3, tempDictItem);
				}
			}

			tempDictItem = iStore.readStringRecord("addStops", "");
			if (bLoadAll || EcUtil.isNullEmpty(addStops)) {
				addStops = tempDictItem;
			}

			tempDictItem = iStore.readStringRecord("messagesToSend", "");
			if (bLoadAll || EcUtil.isNullEmpty(sMessagesToSend)) {
				sMessagesToSend = tempDictItem;
			}

			tempDictItem = iStore.readStringRecord("labelAuth", "");
			if (bLoadAll || !dict.hasItems(7)) {
				dict.clear(7);
				if (tempDictItem.length() > 0) {
					dict.add(7, tempDictItem);
				}
			}

			tempDictItem = iStore.readStringRecord("labelAlias", "");
			if (bLoadAll || !dict.hasItems(8)) {
				dict.clear(8);
				if (tempDictItem.length() > 0) {
					dict.add(8, tempDictItem);
				}
			}

			tempDictItem = iStore.readStringRecord("labelOtherRef", "");
			if (bLoadAll || !dict.hasItems(9)) {
				dict.clear(9);
				if (tempDictItem.length() > 0) {
					dict.add(9, tempDictItem);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			this.log(0, e);

		} finally {
			if (iStore != null) {
				iStore.close();
			}
		}
	}

}
