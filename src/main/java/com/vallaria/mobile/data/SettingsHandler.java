/*
 * Fills the settings screen's choice boxes from the preferences in appData and writes the chosen
 * strings back. Each load method appends its options and then selects the index that matches the
 * stored preference; it does nothing when its control is null, so the controls must be assigned
 * before loading. The scan-app callback updates the scanner preference while the screen is open.
 * Saving copies the selection of every assigned box and persists it; cancelling restores only the
 * scanner preference. Both then transition to state 5.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IState;
import com.vallaria.mobile.ui.IChoiceBox;

public class SettingsHandler extends DataHandler {

	public final static String NAV_APP_GOOGLE = "Google";
	public final static String NAV_APP_WAZE   = "Waze";

	public final static String THEME_DEFAULT  = "Default";
	public final static String THEME_LIGHT    = "Light";
	public final static String THEME_DARK     = "Dark";

	public final static String MENU_DETAILS   = "Show detail lines";
	public final static String MENU_TERSE     = "Terse format";

    public final static String SCAN_APP_ZXING                = "ZXing";
	public final static String SCAN_APP_ZXING_AVCAPTUREENGINE= "ZXing for LiDAR devices";
    public final static String SCAN_APP_SCANDIT              = "Scandit";

	// controls
    public IChoiceBox cbNavApp;
    public IChoiceBox cbTheme;
    public IChoiceBox cbMenuItemFormat;
    public IChoiceBox cbScanApp;
	public IChoiceBox cbSendCallerID;

	/**
	 * Holds the scanner preference as it was before any callback changed it, so that
	 * cancelButtonPressed can put it back.
	 */
	private String originalScanApp;

	public SettingsHandler() {
		this(ApplicationData.app);
	}

	public SettingsHandler(IApplication app) {
		super(app);
	}

	//------------------------------------------------------------
	// methods
	//------------------------------------------------------------
    public void loadCbNavApp(boolean bAllowWaze) {

		if(cbNavApp != null) {

			cbNavApp.append(NAV_APP_GOOGLE);

			if(bAllowWaze) {
				cbNavApp.append(NAV_APP_WAZE);
				// Index 1 is chosen only for an exact "Waze" match; any other stored value,
				// including null, selects Google.
				cbNavApp.setSelectedIndex (NAV_APP_WAZE.equals(appData.UserPrefNavigationApp) ? 1 : 0);
			} else {
				cbNavApp.setSelectedIndex(0);
			}
		}
	}

	public void loadCbScanApp() {
		// Only the first call records the value, so reloading after the callback has run keeps the
		// pre-edit preference.
		if(originalScanApp == null) {
    		originalScanApp = appData.UserPrefScannerApp;
    	}

		if(cbScanApp != null) {

			int deviceOS = app.getPlatform();

			// Platforms 3 and 6 get three options, which puts Scandit at index 2; on other
			// platforms there are two options and Scandit is at index 1.
			if(deviceOS == 3 ||
					deviceOS == 6) {
				cbScanApp.append(SCAN_APP_ZXING);
				cbScanApp.append(SCAN_APP_ZXING_AVCAPTUREENGINE);
				cbScanApp.append(SCAN_APP_SCANDIT);

				// Scandit check
				if(appData.useScandit()) {
					cbScanApp.setSelectedIndex(2);
				}
				else {
					cbScanApp.setSelectedIndex(SCAN_APP_ZXING_AVCAPTUREENGINE.equals(appData.UserPrefScannerApp) ? 1 : 0);
				}
			}
			else {
				cbScanApp.append(SCAN_APP_ZXING);
				cbScanApp.append(SCAN_APP_SCANDIT);
				cbScanApp.setSelectedIndex(appData.useScandit() ? 1 : 0);
			}

			// disable when the device has no camera
			cbScanApp.setEnabled(app.getDevice().hasCamera());
        }
    }

	public void loadCbTheme() {
		if(cbTheme != null) {
            cbTheme.append(THEME_LIGHT);
            cbTheme.append(THEME_DARK);

			int deviceOS = app.getPlatform();
			// On platforms 1 and 4, any value other than "Light" (null included) selects Dark,
			// which agrees with getDefaultTheme; on other platforms, anything but "Dark" selects
			// Light.
			if(deviceOS == 1 ||
					deviceOS == 4) {
     			cbTheme.setSelectedIndex(THEME_LIGHT.equals(appData.UserPrefTheme) ? 0 : 1);
			}
			else {
         		cbTheme.setSelectedIndex(THEME_DARK.equals(appData.UserPrefTheme) ? 1 : 0);
			}
        }
	}

	public void loadCbMenuItemFormat() {
        if(cbMenuItemFormat != null) {
        	cbMenuItemFormat.append(MENU_DETAILS);
        	cbMenuItemFormat.append(MENU_TERSE);

        	// A null or unknown stored format selects Terse.
        	cbMenuItemFormat.setSelectedIndex(MENU_DETAILS.equals(appData.UserPrefMenuItemFormat) ? 0 : 1);
        }
	}

	public void loadCbSendCallerID() {
        if(cbSendCallerID != null) {
        	cbSendCallerID.append("Yes");
        	cbSendCallerID.append("No");

        	// Anything other than exactly "Yes", null included, selects "No".
        	cbSendCallerID.setSelectedIndex("Yes".equals(appData.UserPrefSendCallerID) ? 0 : 1);
        }
	}

	//------------------------------------------------------------
	// defaults
	//------------------------------------------------------------
    public static String getDefaultScanApp() {
		return SCAN_APP_ZXING;
	}

	public static String getDefaultTheme(int deviceOS) {
		if(deviceOS == 1 ||
				deviceOS == 4) {
			return THEME_DARK;
		}
		return THEME_LIGHT;
	}

	public static String getDefaultMenuItemFormat(int deviceOS) {
		// For example, platform 3 gets detail lines while platform 4 gets the terse format.
		if(deviceOS == 1 ||
				deviceOS == 3 ||
				deviceOS == 5 ||
				deviceOS == 6) {
			return MENU_DETAILS;
		}
		return MENU_TERSE;
	}

	//------------------------------------------------------------
	// callbacks
	//------------------------------------------------------------
	public void cbScanAppSelectedIndexChanged(IState state) {
		if(cbScanApp != null) {
			String scanAppPref = cbScanApp.getSelectedString();
			if (SCAN_APP_SCANDIT.equals(scanAppPref)) {
				appData.UserPrefScannerApp = SCAN_APP_SCANDIT;
				// enableScandit is only called when the flag is still false, so choosing Scandit
				// again does not enable it twice.
				if(appData.bUseScandit == false) {
					appData.enableScandit(state, cbScanApp, 0);
				}
			}
			else {
				// Any selection that is neither Scandit nor the LiDAR variant is stored as plain
				// ZXing.
				appData.UserPrefScannerApp = (SCAN_APP_ZXING_AVCAPTUREENGINE.equals(scanAppPref) ? SCAN_APP_ZXING_AVCAPTUREENGINE : SCAN_APP_ZXING);
				appData.bUseScandit = false;
			}
		}
	}

	//------------------------------------------------------------
	// public events
	//------------------------------------------------------------
    public void saveButtonPressed() {
    	if(cbNavApp != null) {
    		appData.UserPrefNavigationApp = cbNavApp.getSelectedString();
    	}
    	if(cbScanApp != null) {
    		// This overwrites whatever the callback stored with the box's display string.
    		appData.UserPrefScannerApp = cbScanApp.getSelectedString();
    	}
    	if(cbTheme != null) {
    		appData.UserPrefTheme = cbTheme.getSelectedString();
    	}
    	if(cbMenuItemFormat != null) {
    		appData.UserPrefMenuItemFormat = cbMenuItemFormat.getSelectedString();
    	}
    	if(cbSendCallerID != null) {
    		appData.UserPrefSendCallerID = cbSendCallerID.getSelectedString();
    	}

    	// Persistence runs after all copies, so one save covers every field.
    	appData.saveUserPrefs();
    	app.transitionState(5);
    }

    public void cancelButtonPressed() {
    	// If no scan app was recorded (for example, loadCbScanApp never ran), ZXing is restored
    	// instead.
    	app.getData().UserPrefScannerApp = (EcUtil.isNullEmpty(originalScanApp) ? getDefaultScanApp() : originalScanApp);
    	app.transitionState(5);
    }
}
