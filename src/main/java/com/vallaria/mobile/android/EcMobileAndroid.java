/*
 * Hosts the app-wide Android Application object that wires the shared data, state machine, device
 * layer and dialog manager together and exposes them through the IApplication interface. The
 * constructor builds these collaborators and installs a crash handler that logs the failure and
 * tries to upload logs before the process dies. Most UI requests, such as dialogs, toasts, map and
 * navigation launches and permission prompts, look up the state machine's current state, treat it
 * as the foreground Activity, and post work to its UI thread. A name-keyed cache of persistence
 * stores is shared by the open, delete and exit paths.
 */
package com.vallaria.mobile.android;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IDevice;
import com.vallaria.mobile.IPersistenceStore;
import com.vallaria.mobile.IState;
import com.vallaria.mobile.R;
import com.vallaria.mobile.android.ui.DialogManager;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.ParameterSet;
import com.vallaria.mobile.data.StopItem;
import com.vallaria.mobile.ui.ButtonListener;
import com.vallaria.mobile.ui.ButtonSpec;
import com.vallaria.mobile.ui.ListSelectionListener;
import com.alvizo.scanning.ScanningSdkLibrary;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class EcMobileAndroid extends Application implements IApplication
{
	/**
	 * Ordered so that a higher value means more precise access; getLocationPermissionLevel returns
	 * these and 0 when neither is granted.
	 */
	public static final int ACCESS_COARSE_LOCATION = 1;
	public static final int ACCESS_FINE_LOCATION = 2;
	/**
	 * Permission request codes are distinct powers of two, so each one is a separate bit.
	 */
	public static final int PERMISSION_REQUEST_LOCATION = 1;
	public static final int PERMISSION_REQUEST_CAMERA_BARCODE = 2;
	public static final int PERMISSION_REQUEST_CAMERA_BARCODE_EMBEDDED = 4;
	public static final int PERMISSION_REQUEST_PHONE_STATE = 8;
	public static final int PERMISSION_REQUEST_STORAGE = 16;	
	
	// Platform API keys for: Alvizo, CamScanner, etc.
	public static final String ALVIZO_SDK_KEY = "YOUR_ALVIZO_SDK_KEY";
	public static final String CAMSCANNER_OPENAPI_APP_KEY = "YOUR_CAMSCANNER_APP_KEY";
	/**
	 * Static handle to the single instance, assigned in the constructor so that static helpers
	 * such as checkPermission and isPackageInstalled can reach the application.
	 */
	public static EcMobileAndroid app;

	private ApplicationData appData;
	private StateMachineAndroid stateMachine;
	private AndroidDevice device;
	private DialogManager dialogManager;
	/**
	 * Holds only the toString() text of pushed objects, so removal matches by equal string rather
	 * than by identity.
	 */
	private Stack stack = new Stack();
	/**
	 * Caches open persistence stores by store name; filled by openPersistenceStore and emptied by
	 * deletePersistenceStore and exit.
	 */
	private Hashtable<String,IPersistenceStore> hPersistenceStores;
	
	public EcMobileAndroid() {
		super();
		// Assigned before any collaborator is built, so constructors that reach back through the
		// static field already see this instance.
		app = this; 
		hPersistenceStores = new Hashtable<String,IPersistenceStore>();
		appData = new ApplicationData(this);
		stateMachine = new StateMachineAndroid(this);
		device = new AndroidDevice(this);
		dialogManager = new DialogManager(this, 68);
		ParameterSet.app = this;
		device.initDevice();

		// The crash handler must be installed here, before any activity runs, so that early
		// failures are also logged and uploaded.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() { 
			// This field initializer runs while the anonymous handler is being constructed, which
			// is before setDefaultUncaughtExceptionHandler installs it, so it captures the
			// previous default handler and not this one.
			Thread.UncaughtExceptionHandler originalUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
				
			public void uncaughtException(final Thread t, final Throwable e) {
		        long dtLogSubmit = EcUtil.actualTimeMillis();
				StringWriter stackTrace = new StringWriter(4096);
				PrintWriter printWriter = new PrintWriter(stackTrace);
				e.printStackTrace(printWriter);
				printWriter.flush();
				e.printStackTrace();
				String log = "CRASH: \n" + stackTrace.toString() + "\n\nHistory: \n" + appData.printHistory();
				// The upload is attempted only when appData.log reports that the crash entry was
				// recorded.
				if (appData.log(dtLogSubmit, 0, 1, log, null)) {
					final int SEND_LOG_WAIT = 50;
					final int FINISH_LOG_WAIT = 120000;
					// Polls up to 50 times at 100 ms, about 5 seconds, until a sender thread
					// exists and has left the NEW state.
					for (int i = 0; i < SEND_LOG_WAIT && (appData.sendLogThread == null || appData.sendLogThread.getState() == Thread.State.NEW); i++) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException ex) {}
					}
					// After the poll the sender thread may exist but still be NEW if the 5 seconds
					// ran out; join then returns at once.
					if (appData.sendLogThread != null) {
						// sendLogs() is already running on a background thread. 
						// Wait for it to complete before exiting the app.
				    	try {
				    		// Waits at most 120000 ms, two minutes, for the upload, so a stalled
				    		// network cannot hold the dying process open for ever.
				    		appData.sendLogThread.join(FINISH_LOG_WAIT);
				    	} catch (InterruptedException ex) {}
					} else {
						// sendLogs() wasn't yet running so create a background thread on which to call it
						Runnable r = new Runnable() {
							public void run() {
								appData.sendLogs();
						    }
						};
						Thread thread = new Thread(r);
						thread.start();
				    	try {
				    		thread.join(FINISH_LOG_WAIT);
				    	} catch (InterruptedException ex) {}				
					}
				}
				// Handing off to the previous handler keeps the platform's normal crash behaviour
				// once logging is finished.
				originalUncaughtExceptionHandler.uncaughtException(t, e);
			}}
		);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Scanning SDK failures, including the licence check, are logged and swallowed so that
		// startup goes on without the scanner.
		device.initPushMessagingDeviceToken(); 
		try {
			ScanningSdkLibrary.load(this, ALVIZO_SDK_KEY);
			try {
				Log.i("Alvizo", "Licence valid=" + ScanningSdkLibrary.isLicenceValid()
											+ ", PDF=" + ScanningSdkLibrary.isLicenceValid(EnumSet.of(ScanningSdkLibrary.Feature.PDF))
											+ ", PNG=" + ScanningSdkLibrary.isLicenceValid(EnumSet.of(ScanningSdkLibrary.Feature.PNG)));
			} catch(Exception ex) {
				Log.e("Alvizo", "Licence validity check failed", ex);
			}
		}
		catch (Exception e) {
			Log.e("Alvizo", "ScanningSdkLibrary.load() failed", e);
			e.printStackTrace();
		}
		// Wall-clock time minus time since boot gives the boot instant; for example 1,000,000 ms
		// now minus 400,000 ms elapsed gives 600,000 ms.
		device.setBoottimeFromSavedValue(System.currentTimeMillis() - SystemClock.elapsedRealtime());
		device.initBootTimeMillis();
	}

	/**
	 * Debug bookkeeping: records the object's string form and prints the whole stack after each
	 * change.
	 */
	public void pushStack(Object ob) {
		String obStr = ob.toString();
		System.out.println("pushStack(): " + obStr);
		stack.push(obStr);
		showStack();
	}
	public void removeFromStack(Object ob) {
		String obStr = ob.toString();
		System.out.println("removeFromStack(): " + obStr);
		// Stack.remove drops only the first element equal to the string, so duplicate entries need
		// one call each.
		stack.remove(obStr);
		showStack();
	}
	public void showStack() {
		System.out.println("Stack.size()=" + stack.size());
		// Prints from the newest entry down to the oldest.
		for (int i = stack.size() - 1; i >= 0; i--) {
			System.out.println("  " + stack.elementAt(i).toString());
		}
	}

	@Override
	public String getAppID() {
		return "com.vallaria.mobile";
	}

	@Override
	public ApplicationData getData() {
		return appData;
	}
	
	@Override
	public IDevice getDevice() {
		return device;
	}

	@Override
	public boolean upgradeVersion() {
		try {
	        Intent intent = getPackageManager().getLaunchIntentForPackage("com.android.vending");
	        // Points the launch intent at a specific activity of the store package so that the
	        // market URI for this app id opens its listing page.
	        intent.setComponent(new ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
	        intent.setData(Uri.parse("market://details?id=" + getAppID()));
	        startActivity(intent);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	} 

	@Override
	public int getPlatform() {
		return 1;
	}

	public DialogManager getDialogManager() {
		return dialogManager;
	}

	public StateMachineAndroid getStateMachine() {
		return stateMachine;
	}
	
	@Override
	public IState getCurrentState() {
		return stateMachine.getCurrentState();
	}

	@Override
	public void transitionState(int newState) {
		stateMachine.transitionState(newState, null);
	}

	@Override
	public void transitionState(int newState, Object oData) {
		stateMachine.transitionState(newState, oData);
	}
	
	@Override
	public void transitionState(IState activeState, int newState) {
		stateMachine.transitionState(activeState, newState, null);
	}
	
	@Override
	public void transitionState(IState activeState, int newState, Object oData) {
		stateMachine.transitionState(activeState, newState, oData);
	}
	
	@Override
	public void resumeApp() {
	}
	
	@Override
	public void setBadgeValue(int value) {
	}
	
	@Override
	public boolean persistenceStoreExists(String storeName) {
		return PersistenceStoreFile.exists(this, storeName);
	}

	@Override
	public IPersistenceStore openPersistenceStore(String storeName, int sharingMode, boolean bCreate) {
		IPersistenceStore ps = null;
		ps = (IPersistenceStore)hPersistenceStores.get(storeName);
		if (ps == null) {
			ps = new PersistenceStoreFile(this, storeName);
		}
		if (ps.open(sharingMode, bCreate)) {
			if (null == (IPersistenceStore)hPersistenceStores.get(storeName)) {
				hPersistenceStores.put(storeName, ps);
				return ps;
			}
		}
		else if (sharingMode != 1 && sharingMode != -1) {
			ps = null;
		}
			
		return ps;
	}
	
	@Override
	public boolean deletePersistenceStore(String storeName) {
		// Opens the store with mode -1 and no creation before deleting it, and drops it from the
		// cache. Any exception yields false, and the finally block closes the store on both paths.
		IPersistenceStore ps = null;
		boolean bResult = false;
		ps = (IPersistenceStore)hPersistenceStores.get(storeName);
		if (ps == null) {
			ps = new PersistenceStoreFile(this, storeName);
		}
		try {
			ps.open(-1, false);
			bResult = ps.delete();
			if (hPersistenceStores.containsKey(storeName) == true) {
				hPersistenceStores.remove(storeName);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
		
		return bResult;
	}

	@Override
	public String[] listPersistenceStoreNames(String storeNamePattern) {
		return PersistenceStoreFile.listStoreNames(this, storeNamePattern);
	}

	@Override
	public void initSounds() {
		device.initSounds();
	}
	
	@Override
    public void setWaitCursor(boolean bWaiting) {
		;
	}
	
    public void restoreData() {
		// Saved data is restored only while WebSite is empty
		if (EcUtil.isNullEmpty(appData.WebSite)) {
			System.out.println("EcMobileAndroid.restoreData(): Restoring saved data");
		    // Stops and jobs are reloaded only when their in-memory lists are empty, so data
		    // already in memory is not overwritten.
		    if (appData.vJobStops.size() == 0) {
		    	appData.getStops();
		    }
			appData.getUserPrefs();
			appData.getAppState();
			// Jobs and forms are loaded only when a ManifestID was restored by the preceding
			// getAppState call, so this order matters.
			if (false == EcUtil.isNullEmpty(appData.ManifestID)) {
				if (appData.vJobInfo.size() == 0) {
					appData.getJobs();
				}
				appData.getSupForms();
				appData.getSupFormElements();
			}
			appData.getNvConfig();
		}
	}

	@Override
	public void exit() {
		// Clears the store cache without closing the stores it held, and removes every alert from
		// the dialog manager.
		hPersistenceStores.clear();
		dialogManager.deleteAllAlerts();
	} 

	@Override
	public void showToast(Object activity, final String text) {
		// Nothing is shown for empty text or for a caller that is not a Context.
		if (EcUtil.isNullEmpty(text) || !(activity instanceof Context)) {
			return;
		}
		final Context context = (Context)activity;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			}           
        };
		// The toast is posted to the UI thread of the current state's Activity, not of the passed
		// context, because Toast must be shown from the UI thread.
		Activity currentStateActivity = (Activity)stateMachine.getCurrentState();
		currentStateActivity.runOnUiThread(r);
	}

	@Override
	public void showOkDialog(int dialogID, String title, String message) {
		// Each overload below fills the missing arguments with null, or with -1 for the sound
		// settings, and ends in the full showDialog.
		showDialog(dialogID, title, message, ButtonSpec.Ok.NoOp, null, null, null, null, -1, -1);
	}

	@Override
	public void showOkDialog(int dialogID, String title, String message, ButtonListener buttonListener) {
		showDialog(dialogID, title, message, new ButtonSpec.Ok(buttonListener), null, null, null, null, -1, -1);
	}

	@Override
	public void showOkDialog(int dialogID, String title, String message, String soundKey, int defaultSound, int repeatMilliseconds) {
		showDialog(dialogID, title, message, ButtonSpec.Ok.NoOp, null, null, null, soundKey, defaultSound, repeatMilliseconds);
	}

	@Override
	public void showDialog(int dialogID, String title, String message, ButtonSpec buttonOneSpec, ButtonSpec buttonTwoSpec) {
		showDialog(dialogID, title, message, buttonOneSpec, buttonTwoSpec, null, null, null, -1, -1);
	}

	@Override
	public void showDialog(int dialogID, String title, String message, ButtonSpec buttonOneSpec, ButtonSpec buttonTwoSpec, Object data) {
		showDialog(dialogID, title, message, buttonOneSpec, buttonTwoSpec, null, data, null, -1, -1);
	}
	@Override
	public void showDialog(int dialogID, String title, String message,
							ButtonSpec buttonOneSpec, ButtonSpec buttonTwoSpec, ButtonSpec buttonThreeSpec,
							Object data, String soundAliasKey, int defaultSound, int repeatMilliseconds) {
		showDialog(dialogID, title, message, buttonOneSpec, buttonTwoSpec, buttonThreeSpec, null /*no separate ButtonListener*/, data, 
				   soundAliasKey, defaultSound, repeatMilliseconds);
	}

	/**
	 * Builds the alert on the UI thread so that it can be attached to whatever state is current
	 * when the runnable runs. An active state gets the alert set up and shown at once. An inactive
	 * or missing state drops it, except for the dialogID 34 case, which is set up with the final
	 * flag true and not shown.
	 */
	public void showDialog(final int dialogID, final String title, final String message, 
							final ButtonSpec buttonOneSpec, final ButtonSpec buttonTwoSpec, final ButtonSpec buttonThreeSpec, 
							final Object listener, final Object data, final String soundAliasKey, 
							final int defaultSound, final int repeatMilliseconds) {
		Runnable r = new Runnable(){
			@Override
			public void run() {
				boolean bDeferred = false;
				// For dialogID 34, unless deferral of message alerts is switched off, new message
				// items are acknowledged right away and the alert is marked deferred.
				if (34 == dialogID && !appData.bDeferMessageAlert) {
					appData.messageHandler.ackNewItems();
					bDeferred = true;
				}
				IState activeState = stateMachine.getCurrentState();
				String dbgString = "showDialog().run(): dialogID=" + dialogID + ", message=" + message + 
					    ", state=" + activeState;
				if (null != activeState) {
					dbgString += ", isActive=" + activeState.isActive();
				}
				appData.logHistory(dbgString);
		    	if (activeState != null && activeState.isActive() ) {
		    		dialogManager.setupAlert(dialogID, title,  message, buttonOneSpec, buttonTwoSpec, buttonThreeSpec, 
		    								 listener, data, soundAliasKey, defaultSound, repeatMilliseconds, false);
		    		((Activity)activeState).showDialog(dialogID);
		    	} 
		    	else if (bDeferred) {
		    		dialogManager.setupAlert(dialogID, title,  message, buttonOneSpec, buttonTwoSpec, buttonThreeSpec, 
		    								 listener, data, soundAliasKey, defaultSound, repeatMilliseconds, true);
		    	}
				
			}
		};
		appData.logHistory("showDialog(): dialogID=" + dialogID + ", message=" + message);
		// With no current state Activity, the runnable goes to the main looper instead, so it
		// still runs on the UI thread.
		Activity currentStateActivity = (Activity)stateMachine.getCurrentState();
		if (currentStateActivity != null) {
			currentStateActivity.runOnUiThread(r);
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}
	
	@Override
	public void showListDialog(String theTitle, Vector theList, int selectedIdx,  ListSelectionListener selectionListener) {
		// Routed through the general showDialog with id 48, with the list as the dialog data and
		// the selection listener as the listener.
		showDialog(48, theTitle, null, null, null, null, selectionListener, theList, null, -1, -1);	
	}

	public void showMapDialog(Context context) {
		showMapDialog(context, appData.getSelectedStop());
	}

	public void showMapDialog(Context context, StopItem stopItem) {
		if (stopItem != null) {
			showMapDialog(context, stopItem.getAddress(), stopItem.getCity(), stopItem.getState(), stopItem.getZip(), stopItem.getLatitude(), stopItem.getLongitude());					
		}
	}
	
	public void showMapDialog(final Context context, final String address, final String city, final String state, final String zip, final double lat, final double lon) {
		// Uses 5 as the default refresh state.
		showMapDialog(context, address, city, state, zip, lat, lon, 5);
	}
		
	public void showMapDialog(final Context context, final String address, final String city, final String state, final String zip, final double lat, final double lon, final int reFreshState) {
		// The chooser is shown only when parameter 73 is positive, a context is given and the
		// address passes mapAddressOK; otherwise the call does nothing.
		if (ParameterSet.getInt(73) <= 0 || context == null || !appData.mapAddressOK(address, city, state, zip)) {
			return;
		}
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.listdialog);
		dialog.setTitle("Show address in:");
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context, R.layout.listitem);
		adapter.add("Map");
		adapter.add("Directions");
		adapter.add("Navigation");
		ListView lv = (ListView)dialog.findViewById(R.id.listview);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Keeps the divider at least 5 pixels tall without shrinking a taller theme divider.
		lv.setDividerHeight(Math.max(lv.getDividerHeight(), 5)); 
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {	
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				dialog.dismiss();
				// usage: 1 = map, 2 = directions, 3 = navigation
				switch(position) {
					case 0: mapAddress(context, address, city, state, zip, lat, lon, 1, reFreshState); break;
					case 1: mapAddress(context, address, city, state, zip, lat, lon, 2, reFreshState); break;
					// Navigation goes through the overload without a refresh state, so it uses the
					// default 5 and not the reFreshState passed in.
					case 2: mapAddress(context, address, city, state, zip, lat, lon, 3); break;
					default: mapAddress(context, address, city, state, zip, lat, lon, 1, reFreshState); break;
				}
			}
		});
		dialog.show();
	}
	
	public void mapAddress(Context context, final int usage) {
		StopItem stop = appData.getSelectedStop();
		mapAddress(context, stop, usage);
	}
	
	public void mapAddress(Context context, final StopItem stopItem, final int usage) {
		if (stopItem != null) {
			mapAddress(context, stopItem.getAddress(), stopItem.getCity(), stopItem.getState(), stopItem.getZip(), stopItem.getLatitude(), stopItem.getLongitude(), usage);
		}
	}
	
	public void mapAddress(Context context, final String address, final String city, final String state, final String zip, final double lat, final double lon, final int usage) {
		mapAddress(context, address, city, state, zip, lat, lon, usage, 5);
	}

	public void mapAddress(Context context, final String address, final String city, final String state, final String zip, final double lat, final double lon, final int usage, final int reFreshState) {
		// Coordinates replace the text address only when parameter 158 is positive and both values
		// are numbers; a NaN in either falls back to the encoded address.
		boolean haveCoordinates = (ParameterSet.getInt(158) > 0 && false == Double.isNaN(lat) && false == Double.isNaN(lon)); 
		// Usage 1 opens the maps app and usage 3 starts navigation; every other usage, 2 included,
		// is passed to appData.mapAddress. The default branch sits between the cases, which is
		// harmless because each branch ends in break or return.
		switch (usage) {
			case 1:
				if (false == appData.mapAddressOK(address, city, state, zip)) {
					return;
				}
				String query = appData.assembleAddressString(address, city, state, zip);
				// For example lat 40.5 and lon -73.2 give "geo:0,0?q=40.5,-73.2"; without
				// coordinates the address string is URI-encoded after q=.
				String uri = "geo:0,0?q=" + (haveCoordinates ? lat + "," + lon : Uri.encode(query));
				Intent gmmMapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				gmmMapIntent.setPackage("com.google.android.apps.maps");
				// If the maps package cannot handle the intent, the request goes to
				// appData.mapAddress with the same usage.
				if (gmmMapIntent.resolveActivity(getPackageManager()) != null) {
					try {
						if (null == context) {
							// Starting from the Application context rather than an Activity
							// requires FLAG_ACTIVITY_NEW_TASK, or Android refuses to launch.
							gmmMapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(gmmMapIntent);
						} else {
							context.startActivity(gmmMapIntent);
						}
					} catch (Exception ex) {
						String errmsg = "Error launching Google Maps app";
						showOkDialog(36, errmsg, ex.getMessage());
					}
				} else {
					appData.mapAddress(address, city, state, zip, lat, lon, usage, reFreshState);
				}
				break;
			default:
				appData.mapAddress(address, city, state, zip, lat, lon, usage, reFreshState);
				break;
			case 3:
				// Navigation repeats the parameter 73 and address checks, because it can be
				// reached without going through showMapDialog.
				if (ParameterSet.getInt(73) <= 0 || false == appData.mapAddressOK(address, city, state, zip)) {
					return;
				}
				String sQuery = appData.assembleAddressString(address, city, state, zip);
				String sQueryEncoded = Uri.encode(sQuery);
				uri = "google.navigation:q=" + (haveCoordinates ? lat + "," + lon : sQueryEncoded);
				if (appData.UserPrefNavigationApp != null) {
					// The Waze URI replaces the default navigation URI only when that app is the
					// user's preference and is installed; otherwise any app that handles the
					// navigation URI is used.
					if (appData.UserPrefNavigationApp.equals("Waze") && isPackageInstalled(context, "com.waze")) {
						uri = "waze://?" + (haveCoordinates ? "ll=" + lat + "," + lon : "q=" + sQueryEncoded) + "&navigate=yes";
					}
				}
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					if (null == context) {
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} else {
						context.startActivity(intent);
					}
				} catch (ActivityNotFoundException ex) {
					// Only a missing handler is caught here; other launch exceptions reach the
					// caller.
					showOkDialog(36, "", "There is no navigation app installed on your device");
				}
				break;
		}
	}
	
	@Override
	public void log(int severity, String message) {
		System.out.println(message);
	}
	

	/**
	 * The trace includes the frames of getStackTrace itself. If anything throws part way, the
	 * frames gathered so far are returned.
	 */
	public static String getStackTrace() {
		StackTraceElement[] elements;
		String st = "";
		int i;
		try {
			elements = Thread.currentThread().getStackTrace();
			for (i = 0; i < elements.length; i++) {
				st += elements[i].toString() + "\n";
			}
		}
		catch (Exception e) {
			EcUtil.printStackTrace(e);
		}
		return st;
	}

	/**
	 * Returns true at once if the permission is already granted. Otherwise it starts a request and
	 * returns false, and the outcome arrives later through the activity's permission result
	 * callback with requestCode.
	 */
	public static boolean checkPermission(final Activity activity, final String requestedPermission, final int requestCode, final String rationale) {
		final String aRequestedPermissions[];
		if (Manifest.permission.ACCESS_FINE_LOCATION.equals(requestedPermission)) {
			// A fine location request also asks for coarse location so that the user can grant the
			// less precise level.
			aRequestedPermissions = new String[]{requestedPermission, Manifest.permission.ACCESS_COARSE_LOCATION};
		} else {
			aRequestedPermissions = new String[]{requestedPermission};
		}
    	if ((ContextCompat.checkSelfPermission(activity, requestedPermission) == PackageManager.PERMISSION_GRANTED)) {
    		return true;
    	}
		// A rationale dialog is shown only when text is given and Android says a rationale is due;
		// its Next button then makes the same request.
		if (!EcUtil.isNullEmpty(rationale) && ActivityCompat.shouldShowRequestPermissionRationale(activity, requestedPermission)) {
			ButtonListener buttonListener = new ButtonListener() {
				@Override
				public void buttonPressed(Object userData) {
					ActivityCompat.requestPermissions(activity, aRequestedPermissions, requestCode);
				}
			};
			app.showDialog(57, "Permission Request", rationale, 
					       new ButtonSpec("Next", buttonListener), null);			
		} else {    		
			ActivityCompat.requestPermissions(activity, aRequestedPermissions, requestCode);
		}
		return false;
	}
	
	/**
	 * True for either coarse or fine location access.
	 */
	public boolean haveLocationPermission() {
		boolean bPermit = (getLocationPermissionLevel() > 0);
		return bPermit;
	}
	
	public int getLocationPermissionLevel() {
    	// Fine is checked first, so a user who grants both gets the higher level, 2.
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
    		return ACCESS_FINE_LOCATION;
    	}
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
    		return ACCESS_COARSE_LOCATION;
    	}
    	return 0;
	}
	
	public static boolean isPackageInstalled(Context context, String packageName) {
	    // A null context falls back to the application context so that callers without an Activity
	    // can still query the package manager.
	    if (context == null) {
	    	context = EcMobileAndroid.app.getApplicationContext();
	     }
	     final PackageManager packageManager = context.getPackageManager();
	     try {
	    	 // getPackageInfo throws NameNotFoundException for an unknown package, and that
	    	 // exception is the not-installed signal.
	    	 packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	     } catch (PackageManager.NameNotFoundException ex) {
	    	 return false;
	     }
	     return true;
	}
	
	public static long getThreadID() {
		return Thread.currentThread().getId();
	}
}
