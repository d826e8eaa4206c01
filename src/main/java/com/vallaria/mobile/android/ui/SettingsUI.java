/*
 * Settings screen that wraps its spinners as choice boxes, has a SettingsHandler fill them, and
 * routes Cancel and Save to that handler. Choosing the Scandit scanner needs the phone-state
 * permission first: the choice is passed on at once if already granted, or later when
 * onRequestPermissionsResult with request code 8 reports a grant. A denial shows a dialog and
 * resets the scanner choice to index 0. Other scanner choices go straight to the handler.
 */
package com.vallaria.mobile.android.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import com.vallaria.mobile.Factory;
import com.vallaria.mobile.R;
import com.vallaria.mobile.android.EcMobileAndroid;
import com.vallaria.mobile.data.SettingsHandler;
import com.vallaria.mobile.ui.IChoiceBox;

public class SettingsUI extends UIActivityState
{
    private SettingsHandler dataHandler;
    
    public SettingsUI()
    {
    }

    @Override
    protected void createDataHandler()
    {
        if (dataHandler == null) dataHandler = new SettingsHandler(app);
    }
    
    protected void createUI()
    {
        setContentView(R.layout.settingsui);
        setTitle("Settings");

        int platform = app.getPlatform();
        
        dataHandler.cbNavApp = (IChoiceBox)Factory.wrap(platform, IChoiceBox.class, findViewById(R.id.spNavApp));
        // Whether that navigation package is installed is passed to loadCbNavApp, so the offered
        // options can depend on it.
        boolean bWazeInstalled = EcMobileAndroid.isPackageInstalled(SettingsUI.this, "com.waze");
        dataHandler.loadCbNavApp(bWazeInstalled);
        
        Spinner spScanApp = (Spinner)findViewById(R.id.spScanApp);
        dataHandler.cbScanApp = (IChoiceBox)Factory.wrap(platform, IChoiceBox.class, spScanApp);
        dataHandler.loadCbScanApp();

        spScanApp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
{
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
            {
                // Calling equals on the constant also handles a null selected string.
                if ("Scandit".equals(dataHandler.cbScanApp.getSelectedString()))
                {
                    // Request code 8 must match the case in onRequestPermissionsResult; when this
                    // returns false, the change waits for that callback.
                    boolean bReady = EcMobileAndroid.checkPermission(SettingsUI.this, Manifest.permission.READ_PHONE_STATE, 8, 
                            "ecMobile needs to read the IMEI to get the Scandit license for this device. \n\n"
                            + "The next dialog is a default Android permissions request, which asks if ecMobile "
                            + "can make and manage phone calls.  ecMobile will not make "
                            + "or manage phone calls, it will only read the IMEI. \n\n"
                            + "Please select Allow in the next dialog.");
                    if (bReady) 
                    {
                        dataHandler.cbScanAppSelectedIndexChanged(SettingsUI.this);
                    }
                }
                else dataHandler.cbScanAppSelectedIndexChanged(SettingsUI.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });
        
        dataHandler.cbTheme = (IChoiceBox)Factory.wrap(platform, IChoiceBox.class, findViewById(R.id.spTheme));
        dataHandler.loadCbTheme();

        dataHandler.cbMenuItemFormat = (IChoiceBox)Factory.wrap(platform, IChoiceBox.class, findViewById(R.id.spMenuItemFormat));
        dataHandler.loadCbMenuItemFormat();

        dataHandler.cbSendCallerID = (IChoiceBox)Factory.wrap(platform, IChoiceBox.class, findViewById(R.id.spSendCallerID));
        dataHandler.loadCbSendCallerID();
        
        Button btn = null;
        btn = (Button)findViewById(R.id.btnCancel);
        if (btn != null)
        {
            btn.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    dataHandler.cancelButtonPressed();
                }
            });
        }

        btn = (Button)findViewById(R.id.btnSave);
        if (btn != null)
        {
            btn.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    dataHandler.saveButtonPressed();
                }
            });
        }
    }

    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        switch (requestCode)
        {
            case 8:
            {
                // An empty grantResults, which Android uses for a cancelled request, counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    dataHandler.cbScanAppSelectedIndexChanged(this);
                else
                {
                    app.showOkDialog(56, "Scandit Activation Failed", 
                            "ecMobile was denied permission to read the IMEI, which is needed to activate Scandit");
                    // After a denial the scanner choice returns to the first entry.
                    dataHandler.cbScanApp.setSelectedIndex(0);
                }
                break;
            }
            default:
                // Any other request code is left to the parent.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
    /**
     * The body is empty and the parent is not called, so the back key has no effect on this
     * screen.
     */
    public void onBackPressed()
    {
    }
}
