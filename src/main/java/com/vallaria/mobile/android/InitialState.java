/*
 * Startup activity state that restores saved application data and picks the next state. When no
 * user GUID is held, enterState loads stored preferences and app state, migrates an older
 * preferences config if no web site is set, and compares the stored version with the running one.
 * An upgrade forces a login, and a fresh install or a failed restore demands activation. With a
 * user GUID it loads per-user data, plus manifest tables when a manifest ID exists. Activation
 * runs a key dialog, a location notice and two permission requests, and the last permission result
 * routes on through transition.
 */
package com.vallaria.mobile.android;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IState;
import com.vallaria.mobile.R;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.MessageHandler;
import com.vallaria.mobile.data.ParameterSet;
import com.vallaria.mobile.ui.ButtonListener;
import com.vallaria.mobile.ui.ButtonSpec;

import java.io.File;
import java.security.MessageDigest;
import java.util.Locale;

public class InitialState extends ActivityState implements IState 
{
	private Dialog activationDialog;
	/**
	 * Id passed to the deprecated showDialog mechanism; onCreateDialog and onPrepareDialog compare
	 * against it to recognise the prebuilt activation dialog.
	 */
	private int DIALOG_ACTIVATION = Integer.MIN_VALUE;
	public static final int PERMISSION_REQUEST_INITIAL = 3;

	protected void onCreate(Bundle savedInstanceState)
	{
		SplashScreen.installSplashScreen(this);
		super.onCreate(savedInstanceState);
	}

	/**
	 * Finishes whichever activity the state machine still reports as current, so this one remains
	 * before the base start logic runs.
	 */
	protected void onStart() 
	{
		IState currentState = ((EcMobileAndroid)app).getStateMachine().getCurrentState();
		if ((currentState != null) && (currentState != this))
			((Activity)currentState).finish();

		super.onStart();
	}
	
	public void enterState(Object param) 
	{
		super.enterState(param);
		
		ParameterSet.app = app;
		ApplicationData data = app.getData();
		// Both flags change only on the restore path below; when a user GUID is already in memory
		// they stay false and the normal routing applies.
		boolean forceLogin = false;
		boolean activationRequired = false;
		if (EcUtil.isNullEmpty(data.UserGUID)) 
		{
	        try 
	        {
	        	// Stops are loaded only if none are in memory yet.
	        	if (data.vJobStops.size() == 0)
	        		data.getStops();
	        	data.getUserPrefs();
	            data.getAppState();
	            
	            if (EcUtil.isNullEmpty(data.WebSite))
	            {
	            	this.readLegacyConfig();
	            }
	            
	            String previousVersion = data.getPreviousVersion();
	            // Any difference between the running version and the stored one forces a login,
	            // including a missing stored version.
	            forceLogin = !(ApplicationData.getVersion().equals(previousVersion));
	            
	            // no previous version means a fresh install, which needs activation
	            if ((previousVersion == null) || (previousVersion.trim().length() <= 0))
	            	activationRequired = true;
	        } 
	        catch (Exception ex) 
	        {
	        	// Any failure while reading saved state clears the user GUID and falls back to
	        	// activation, so the user starts over instead of continuing with partly loaded
	        	// data.
	        	ex.printStackTrace();
	            System.out.println("Error reading saved appState or config; Forcing login");
	            data.UserGUID = "";
	            activationRequired = true;
	        }
		}	
		
		// Runs both when a GUID was already held and when the restore above produced one.
		// Manifest-specific tables load only when a manifest ID is present.
		if (!EcUtil.isNullEmpty(data.UserGUID)) 
		{
			data.getEvents();
			data.getSelfAssign();
			data.getPhotos();
			data.getSupFormAnswers();

			if (!EcUtil.isNullEmpty(data.ManifestID)) 
			{
				data.getStops();
				data.getJobs();
				data.getMiscData();
				data.getSupForms();
				data.getSupFormElements();
				data.getSupFormEvents();
				
				data.getOrderDocsToSend();
			}
		}
		data.getNvConfig();
		
		// Resets the suspend marker to zero on every entry.
		data.InSuspend = 0;
		
		MessageHandler messageHandler = data.messageHandler;
		
		// Checks run in this order. A missing server or web site goes to state 45 with a document
		// link and argument 2. No user GUID clears the selected stop and goes to state 2. An
		// upgrade or a forced logout goes to state 3, with stateOutput set to 2 or -2. Anything
		// else goes to state 5.
		if (!activationRequired) 
		{
			if ((EcUtil.isNullEmpty(data.Server)) || (EcUtil.isNullEmpty(data.WebSite)))
			{
				app.transitionState(this, 45, new Object[] {"https://dev-master.vendor.example/ecMobileEULA.htm", new Integer(2)});
			}
			else if (EcUtil.isNullEmpty(data.UserGUID)) 
			{
				data.setSelectedStop(-1);
				app.transitionState(this, 2);
			}
			else if (forceLogin)
			{
				EcUtil.println("New version detected: " + ApplicationData.getVersion() + " (old version: " + data.getPreviousVersion() + ")");
				EcUtil.println("Forcing login to read any new config params from server");
				stateOutput = 2;
				app.transitionState(this, 3, new Integer(1000007));
			}
			else if (data.checkForceLogout())
			{
				stateOutput = -2;
				app.transitionState(this, 3, new Integer(1000007));
			}
			else
				app.transitionState(this, 5);
		} 
		else
			requireActivation();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// Hands back the prebuilt activation dialog with its key field cleared; every other id
		// goes to the base activity.
		if (id == DIALOG_ACTIVATION)
		{
			EditText tfActivation = (EditText) activationDialog.findViewById(R.id.tfActivation);
			tfActivation.setText("");
			return activationDialog;
		}
		else
			return super.onCreateDialog(id);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		// Leaves the activation dialog as requireActivation set it up and passes every other id to
		// the base class.
		if (id != DIALOG_ACTIVATION)
			super.onPrepareDialog(id, dialog);
	}
	
	/**
	 * Builds or reuses one non-cancelable dialog, wires its Enter and Cancel buttons, then shows
	 * it. An exception here is only printed, which leaves the state with no dialog on screen.
	 */
	@SuppressWarnings("deprecation")
	private void requireActivation() 
	{
		try
		{
			if (activationDialog == null)
				activationDialog = new Dialog(this);
	
			activationDialog.setContentView(R.layout.activationdialog);
			activationDialog.setTitle("Activation Required");
			activationDialog.setCancelable(false);
	
			final EditText tfActivation = (EditText) activationDialog.findViewById(R.id.tfActivation);
	
			Button btn = (Button) activationDialog.findViewById(R.id.btnEnter);
			if (btn != null) 
			{
				btn.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						try
						{
							// The key is lower-cased with a fixed locale before hashing, so entry
							// ignores case and device language. Its MD5 digest is compared with
							// MessageDigest.isEqual against the stored 16-byte digest.
							String key = tfActivation.getText().toString().toLowerCase(Locale.US);
							MessageDigest digest = MessageDigest.getInstance("MD5");
							byte[] keyHash = digest.digest(key.getBytes());
							byte[] expectedHash = new byte[] { (byte) 0xe4, (byte) 0xc7, (byte) 0xc6, 0x44, 0x30, (byte) 0xb4, (byte) 0xfd, 0x15, (byte) 0xc0, (byte) 0xb5, (byte) 0xe4, (byte) 0xaf, (byte) 0xa6, 0x4c,
									(byte) 0xb3, 0x67 };
	
							if (MessageDigest.isEqual(keyHash, expectedHash)) 
							{
								Toast toast = Toast.makeText(InitialState.this, "Activation successful", Toast.LENGTH_SHORT);
								toast.show();
								activationDialog.dismiss();
	
								// Double-check that app can use Location
								ButtonListener listener = new ButtonListener() 
								{
									@Override
									public void buttonPressed(Object parameter) 
									{
										promptForPhonePermission();
									}									
								};
								
								app.showOkDialog(49, "Location Tracking", "This app collects location data to track the packages you are handling even when the app is closed or not in use.", listener);							
							} 
							else 
							{
								// A wrong key plays sound 3, shows a toast and clears the field,
								// leaving the dialog open for another attempt.
								app.getDevice().playSound(null, 3);
							
								Toast toast = Toast.makeText(InitialState.this, "Invalid activation key.\nPlease try again.", Toast.LENGTH_SHORT);
								toast.show();
								tfActivation.setText("");
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				});
			}
			btn = (Button) activationDialog.findViewById(R.id.btnCancel);
			if (btn != null) 
			{
				btn.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						// Cancel closes the dialog and moves to state 0 without activating.
						activationDialog.dismiss();
						app.transitionState(InitialState.this, 0);
					}
				});
			}
	
			showDialog(DIALOG_ACTIVATION);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	
	
	/**
	 * If phone state is already granted, this goes straight to the remaining permissions.
	 * Otherwise it first explains the system prompt, then requests the permission with code 8,
	 * which onRequestPermissionsResult turns into the next step.
	 */
	protected void promptForPhonePermission()
	{
		
		if (ContextCompat.checkSelfPermission(InitialState.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
			promptForOtherPermissions();
		else
		{
			ButtonListener listener = new ButtonListener() 	
			{
		        @Override
		        public void buttonPressed(Object parameter) 
		        {
		        	ActivityCompat.requestPermissions(InitialState.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 8);    	      	
		        }
			};

			app.showDialog(57, 
					"Permission Request",
					"ecMobile would like to read the IMEI for this device. \n\nThe next dialog is a default Android permissions request, which asks if ecMobile can make and manage phone calls.  ecMobile will not make or manage phone calls, it will only read the IMEI. \n\nPlease select Allow in the next dialog.", 
					new ButtonSpec("Next", listener),
					null);
		}
	}
			
	
	protected void promptForOtherPermissions()
	{		
		// Asks for location, camera and storage in one request under PERMISSION_REQUEST_INITIAL;
		// its result leads to transition.
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSION_REQUEST_INITIAL);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Grant results are not inspected, so the flow advances whether each request was allowed
		// or denied.
		switch (requestCode)
		{
		case 8:
			promptForOtherPermissions();
			break;
			
		case PERMISSION_REQUEST_INITIAL:
			transition();
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Uses the same routing as the non-upgrade branches of enterState and runs once activation and
	 * permissions are finished.
	 */
	protected void transition()
	{
		ApplicationData data = app.getData();
		
		if ((EcUtil.isNullEmpty(data.Server)) || (EcUtil.isNullEmpty(data.WebSite)))
			app.transitionState(this, 45, new Object[] {"https://dev-master.vendor.example/ecMobileEULA.htm", new Integer(2)});
		else if (data.UserGUID.length() == 0)
			app.transitionState(InitialState.this, 2);
		else
			app.transitionState(InitialState.this, 5);		
	}
	
	/**
	 * Always clears the user GUID first. If the old defaults preferences file exists, it reads the
	 * driver code, URL, web site and previous version from it. The server is derived from the URL
	 * only when none is set. The preferences are then cleared and the file deleted, so a later
	 * start finds nothing to migrate.
	 */
	protected void readLegacyConfig()
	{
    	ApplicationData data = app.getData();
		data.UserGUID = "";	
    	File prefFile = new File("/data/data/com.vallaria.mobile/shared_prefs/defaults.xml");
        if (prefFile.exists()) 
        {
            try 
            {
            	Context ctx = (Context) app;
                SharedPreferences prefs = ctx.getSharedPreferences("defaults", Context.MODE_PRIVATE);
                data.DriverCode = prefs.getString("DriverCode", "");
                String url = prefs.getString("URL", "");
                data.WebSite = prefs.getString("WebSite", "");
		        data.ecVersionPrevious = prefs.getString("EC_VERSION", "");
	            
	            if (data.Server.length() == 0)
	                data.Server = data.parseServerFromURL(url);
	            
                SharedPreferences.Editor editor = prefs.edit();
                editor.clear();
                editor.commit();
                prefFile.delete();
            } 
            catch (Exception ex) {
            	ex.printStackTrace();
            }
        }		
	}

}
