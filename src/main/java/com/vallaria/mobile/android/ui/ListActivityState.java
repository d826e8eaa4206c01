/*
 * Binds the Android list-screen lifecycle to the application's state model. onCreate applies the
 * theme, pushes the activity onto the application stack, restores data and calls initState, which
 * builds the data handler and then the UI. onStart reads the input, handles early messages and
 * registers this as the current state before enterState subscribes to the barcode reader. onStop
 * calls exitState to unsubscribe, and onDestroy removes the activity from the stack and tears down
 * the UI. Dialogs are built by the application's dialog manager, then adjusted through overridable
 * title, message and button hooks.
 */
package com.vallaria.mobile.android.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IBarcodeListener;
import com.vallaria.mobile.IBarcodeReader;
import com.vallaria.mobile.IDevice;
import com.vallaria.mobile.R;
import com.vallaria.mobile.android.ActivityState;
import com.vallaria.mobile.android.AndroidDevice;
import com.vallaria.mobile.android.EcMobileAndroid;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.MessageHandler;
import com.vallaria.mobile.data.ParameterSet;
import com.vallaria.mobile.ui.ButtonSpec;
import com.vallaria.mobile.ui.IUI;

/**
 * This is the basic vallaria mobile UI state, backed by a ListActivity.
 */
@Deprecated
public abstract class ListActivityState extends ListActivity implements IBarcodeListener, IUI {
	/**
	 * Assigned only in initState, which onCreate calls; every later lifecycle callback
	 * dereferences it, so it must not be used before onCreate.
	 */
	protected IApplication app;
	protected int stateID;
	protected Object stateConfig;
	protected Object stateInput;
	protected Object stateOutput;
	/**
	 * True from enterState until exitState, which onStart and onStop call respectively.
	 */
	protected boolean bActive = false;

	/**
	 * Do not override this by default.
	 */
	@Override
	protected void onCreate(Bundle pState)
	{
		super.onCreate(pState);

		// Gets the application.
		Application nApplication = getApplication();
		// The cast requires the application class to be EcMobileAndroid; any other Application
		// type throws ClassCastException here.
		EcMobileAndroid eApp = (EcMobileAndroid)nApplication;

		ApplicationData nData = eApp.getData();
		// The theme is set before initState calls createUI, so views inflated there pick up the
		// light theme.
		if ("Light".equals(nData.UserPrefTheme))
		{
			setTheme(R.style.AppThemeLight);
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		nData.logHistory("onCreate(): state=" + this);
		// Paired with removeFromStack in onDestroy.
		eApp.pushStack(this);

		// Put the intent in the context.
		Intent nIntent = getIntent();
		Bundle nExtras = nIntent.getExtras();

		// Gets the stateConfig
		Object nConfig = null;
		if(nExtras != null)
		{
			// Stays null when the intent carries no extras.
			nConfig = nExtras.get("stateConfig");
		}

		// Runs before initState, so createDataHandler and createUI run after the restore.
		eApp.restoreData();

		// The state ID falls back to -1 when the intent has no stateID extra.
		initState((IApplication)nApplication, nIntent.getIntExtra("stateID", -1), nConfig);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		ApplicationData nData = this.app.getData();
		Intent nIntent = getIntent();
		Bundle nExtras = nIntent.getExtras();
		if(nExtras != null)
		{
			//read and save the intent input.
			this.stateInput = nExtras.get("stateInput");

			/*
			 * Handle early out messages.
			 */
			Object nMessage = nExtras.get("message_data");
			if(nMessage != null)
			{
				// A killed session abandons any open manifest, logs out and transitions away, then
				// returns before setCurrentState and enterState, so this activity never registers
				// as a barcode listener.
				if("session_killed".equals(nMessage))
				{
					if (!EcUtil.isNullEmpty(nData.ManifestID))
					{
						nData.abandonManifest();
					}
					nData.logout();
					app.transitionState(2, new Integer(64));
					return;
				}
				else if ((ParameterSet.getInt(139) > 0)
						&& (ParameterSet.getInt(7) >= 3))
				{
					// Any other message polls the message handler, which is created lazily, but
					// only when both parameter checks pass.
					if (nData.messageHandler == null)
					{
						nData.messageHandler = new MessageHandler(this.app);
					}
					nData.messageHandler.poll();
				}
			}
		}

		// The current state is set before enterState, so it is already recorded when the barcode
		// listener is attached.
		EcMobileAndroid eApp = (EcMobileAndroid)this.app;
		eApp.getStateMachine().setCurrentState(this);
		enterState(this.stateInput);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		ActivityState.processPushMessageOnRestart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The UI is shown before the deferred message alert check runs.
		this.showUI(true);
		this.app.getData().checkShowMessageAlert();
	}

	@Override
	protected void onPause() {
		this.showUI(false);
		super.onPause();
	}
	@Override
	protected void onStop()
	{
		// The stateOutput returned by exitState is discarded here.
		this.exitState();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// If a camera scan is still on screen, its activity is finished using the request code
		// that matches the configured scanner.
		if (AndroidDevice.bDisplayingCamera)
		{
			this.finishActivity((this.app.getData().useScandit() ? 23716 : 49374));
		}
		((EcMobileAndroid)this.app).removeFromStack(this);
		this.deinitState();
		this.app.getData().logHistory("onDestroy(): state=" + this);
		super.onDestroy();
	}

	public int getStateID()
	{
		return this.stateID;
	}

	public void initState(IApplication pEcMobileApp, int pStateID, Object pConfigData)
	{
		if(pEcMobileApp == null)
		{
			throw new IllegalArgumentException("app is null");
		}
		this.app = pEcMobileApp;
		this.stateID = pStateID;
		this.stateConfig = pConfigData;
		// The data handler is created before the UI so that a subclass's createUI can use it.
		this.createDataHandler();
		this.createUI();
	}

	public void enterState(Object pInput)
	{
		this.stateInput = pInput;
		// Passes this state's ID to the application data's message alert deferral.
		this.app.getData().setDeferMessageAlert(this.stateID);
		this.bActive = true;
		IDevice eDevice = this.app.getDevice();
		// The listener is added only when the device reports a reader and returns a non-null one;
		// exitState performs the same checks to remove it.
		if(eDevice.hasBarcodeReader())
		{
			IBarcodeReader eReader = eDevice.getBarcodeReader();
			if(eReader != null)
			{
				eReader.addBarcodeListener(this);
			}
		}
	}
	public Object exitState()
	{
		IDevice eDevice = this.app.getDevice();
		if(eDevice.hasBarcodeReader())
		{
			IBarcodeReader eReader = eDevice.getBarcodeReader();
			if(eReader != null)
			{
				eReader.removeBarcodeListener(this);
			}
		}
		this.bActive = false;
		// Returns whatever setStateOutput last stored, or null if it was never called.
		return this.getStateOutput();
	}

	public void deinitState()
	{
		this.destroyUI();
	}

	protected void createDataHandler()
	{
	}

	protected abstract void createUI();

	protected void destroyUI()
	{
		//do nothing for now.
	}

	public boolean isActive()
	{
		return this.bActive;
	}

	protected void showUI(boolean bShow)
	{
		// nothing for now.
	}

	public Object getStateOutput()
	{
		return this.stateOutput;
	}

	public void setStateOutput(Object pOutput)
	{
		this.stateOutput = pOutput;
	}

	public void onReadBarcode(String pBarcode)
	{
		// Nothing by default!
	}

	public ListAdapter getListAdapter()
	{
		return this.getListAdapter(true);
	}

	public ListAdapter getListAdapter(boolean bAdaptable)
	{
		// With bAdaptable true, one level of WrapperListAdapter is unwrapped. For example, a
		// header-wrapping adapter yields the inner data adapter, while false returns the wrapper
		// itself.
		ListAdapter nAdapter = super.getListAdapter();
		if(bAdaptable && nAdapter != null && nAdapter instanceof WrapperListAdapter)
		{
			nAdapter = ((WrapperListAdapter)nAdapter).getWrappedAdapter();
		}
		return nAdapter;
	}

	protected void notImplementedYet()
	{
		Toast.makeText(this, "This feature is not implemented yet", Toast.LENGTH_SHORT).show();
	}

	protected boolean canAcceptBarcode()
	{
		IApplication eApp = this.app;
		String nErrorSound;
		// While any dialog is showing, scans are rejected and the configured scanner error sound
		// is played.
		if(((EcMobileAndroid)eApp).getDialogManager().displayingDialog())
		{
			nErrorSound = (String)eApp.getData().hNvConfig.get("MobileNvcfgSoundBarcodeScannerError");
			eApp.getDevice().playSound(nErrorSound, 3);
			return false;
		}

		return true;
	}

	protected void readBarcodeWithCamera()
	{
		// If the check fails, the request code 2 passed here is the one onRequestPermissionsResult
		// matches to start the scan once permission is granted.
		if (EcMobileAndroid.checkPermission(this, "android.permission.CAMERA", 2, "ecMobile needs to use the camera to scan barcodes"))
		{
			((AndroidDevice) this.app.getDevice()).readBarcodeWithCamera(this);
		}
	}

	/**
	 * Hands activity results over to the device's scan result handling.
	 */
	@Override
	public void onActivityResult(int nRequestCode, int nResultCode, Intent i)
	{
		((AndroidDevice)this.app.getDevice()).onScanResult(nRequestCode, nResultCode, i, this);
	}

	/**
	 * When the camera permission has been granted, launches the camera barcode reader.
	 *
	 * @see #readBarcodeWithCamera()
	 * @param requestCode The request code passed in requestPermissions(android.app.Activity, String[], int)
	 * @param permissions The requested permissions. Never null.
	 * @param grantResults The grant results for the corresponding permissions which is either
	 * PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only the first grant result is examined, and an empty result array means no scan.
		if ((requestCode == 2) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
		{
			((AndroidDevice)this.app.getDevice()).readBarcodeWithCamera(this);
		}
	}

	/**
	 * Change the behavior of the carriage return key for the supplied text editor so as to trigger this state's
	 * barcode handling callback!
	 *
	 * @param textView EditText subclass to change behavior of carriage return on.
	 */
	public void treatCarriageReturnAsScan(TextView textView)
	{
		// Shares the carriage-return-as-scan behaviour with UIBarcodeState, passing this activity
		// as the barcode listener.
		UIBarcodeState.treatCarriageReturnAsScan(textView, this);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// This key code toggles the soft keyboard instead of using the default key-up handling.
		case 129:
			InputMethodManager imeManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Toggle soft input means to toggle soft input regardless of visibility.
			imeManager.toggleSoftInput(0, 0);
			return false;
			// Return the value so others get a chance to handle it!
		default: return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	protected Dialog onCreateDialog(int iDialogID) {
		// Creation is fully delegated to the dialog manager, and this activity is passed as the
		// dialog context.
		return ((EcMobileAndroid)this.app).getDialogManager().createAlert(iDialogID, this);
	}

	@Override
	protected void onPrepareDialog(int iDialogID, Dialog pDialog) {
		((EcMobileAndroid)this.app).getDialogManager().prepareAlert(iDialogID, pDialog);
		// The subclass title and message hooks override the dialog manager's values only when they
		// return non-null.
		String dialogTitle = this.getDialogTitle(iDialogID);
		if (dialogTitle != null) {
			pDialog.setTitle(dialogTitle);
		}

		if (pDialog instanceof AlertDialog) {
			AlertDialog alert = (AlertDialog) pDialog;

			String dialogMessage = this.getDialogMessage(iDialogID);
			if (dialogMessage != null) {
				alert.setMessage(dialogMessage);
			}

			ButtonSpec buttonOne = this.getDialogButtonOneSpec(iDialogID);

			// Buttons are replaced only when button one is specified. The dialog is then cast to
			// EcAlertDialog, and null specs for buttons two and three are passed straight to
			// setButtons.
			if(buttonOne != null) {
				EcAlertDialog defDialog = ((EcAlertDialog)pDialog);

				ButtonSpec buttonTwo = this.getDialogButtonTwoSpec(iDialogID);
				ButtonSpec buttonThree = this.getDialogButtonThreeSpec(iDialogID);

				defDialog.setButtons(buttonOne, buttonTwo, buttonThree);

			}

		}

		// The superclass runs after all customisation.
		super.onPrepareDialog(iDialogID, pDialog);
	}

	/**
	 * Each of these hooks returns null by default, which leaves the dialog manager's prepared
	 * values unchanged.
	 */
	protected String getDialogTitle(int iDialogID)
	{
		return null;
	}

	protected String getDialogMessage(int iDialogID)
	{
		return null;
	}

	protected ButtonSpec getDialogButtonOneSpec(int ieDialogID) {
		return null;
	}

	protected ButtonSpec getDialogButtonTwoSpec(int iDialogID) {
		return null;
	}

	protected ButtonSpec getDialogButtonThreeSpec(int iDialogID) {
		return null;
	}
}
