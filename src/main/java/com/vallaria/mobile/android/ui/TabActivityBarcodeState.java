/*
 * Base for tabbed screens that take barcode input: while the state is active it is registered as a
 * listener on the device's barcode reader, added in enterState and removed in exitState. Camera
 * scans are started through the Android device object, and their results come back through
 * onActivityResult to the same device. While the camera scan is displayed, onStop is told not to
 * act and onDestroy finishes the scan activity. canAcceptBarcode turns scans away, with an error
 * sound, while a dialog is showing.
 */
package com.vallaria.mobile.android.ui;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.vallaria.mobile.IBarcodeListener;
import com.vallaria.mobile.IBarcodeReader;
import com.vallaria.mobile.IDevice;
import com.vallaria.mobile.android.AndroidDevice;
import com.vallaria.mobile.android.EcMobileAndroid;

abstract public class TabActivityBarcodeState extends TabActivityState implements IBarcodeListener
{
	@Override
	protected void onStop()
	{
		boolean bIgnoreOnStop = AndroidDevice.bDisplayingCamera;

		super.onStop(!bIgnoreOnStop); // not while the camera is displayed
	}

	@Override
	protected void onDestroy()
	{
		if (AndroidDevice.bDisplayingCamera)
		{
			// The scan activity is finished by a request code, which is picked by the useScandit
			// setting.
			finishActivity(
					app.getData().useScandit() ? 23716 : 49374);
		}

		super.onDestroy();
	}

	@Override
	public void enterState(Object stateInput)
	{
		super.enterState(stateInput);

		IDevice device = app.getDevice();
		if (device.hasBarcodeReader())
		{
			IBarcodeReader barcodeReader = device.getBarcodeReader();
			// A device can report a reader yet return null, in which case no listener is added.
			if (barcodeReader != null)
				barcodeReader.addBarcodeListener(this);
		}
	}

	@Override
	public Object exitState()
	{
		IDevice device = app.getDevice();
		if (device.hasBarcodeReader())
		{
			IBarcodeReader barcodeReader = device.getBarcodeReader();
			// This mirrors enterState, so the screen stops receiving barcodes once it has left the
			// state.
			if (barcodeReader != null)
				barcodeReader.removeBarcodeListener(this);
		}

		return super.exitState();
	}

	protected void readBarcodeWithCamera()
	{
		AndroidDevice aDevice = (AndroidDevice) app.getDevice();
		aDevice.readBarcodeWithCamera(this);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		AndroidDevice aDevice = (AndroidDevice) app.getDevice();
		// Every activity result is handed to the device's scan handling, with this screen as the
		// listener.
		aDevice.onScanResult(requestCode, resultCode, data, this);
	}

	protected boolean canAcceptBarcode()
	{
		EcMobileAndroid aApp = (EcMobileAndroid) app;
		boolean bResult = true;

		if (aApp.getDialogManager().displayingDialog())
		{
			// The sound name comes from the hNvConfig map; the scan is refused after it plays.
			String soundErr = (String) app.getData().hNvConfig.get("MobileNvcfgSoundBarcodeScannerError");
			app.getDevice().playSound(soundErr, 3);

			bResult = false;
		}

		return bResult;
	}

	/***************************************************************************
	 * treatCarriageReturnAsScan() Lets a carriage return in the given TextView be accepted as a scan.
	 **************************************************************************/
	public void treatCarriageReturnAsScan(TextView textView)
	{
		// Delegates to the shared static helper, with this screen receiving the scan.
		UIBarcodeState.treatCarriageReturnAsScan(textView, this);
	}

	/***************************************************************************
	 * onKeyUp() The camera key reads a barcode; key 129 toggles the soft keyboard.
	 **************************************************************************/
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean bHandled = true;

		switch (keyCode)
		{
			case KeyEvent.KEYCODE_CAMERA:
				// The camera key starts a camera scan and is reported as handled.
				readBarcodeWithCamera();
				break;

			case 129:
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, 0); // toggle keyboard
				// The keyboard is toggled, but false is returned, so the key release still counts
				// as unhandled.
				bHandled = false;
				break;

			default:
				bHandled = super.onKeyUp(keyCode, event);
				break;
		}

		return bHandled;
	}
}
