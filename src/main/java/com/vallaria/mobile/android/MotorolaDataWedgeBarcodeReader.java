/*
 * Barcode reader driven by broadcast intents from the device's scanning service. scan only
 * broadcasts a soft-trigger toggle; decoded data arrives later through a receiver. That receiver
 * is registered when a listener is added and unregistered when the last listener is removed. An
 * empty barcode, or one received while a dialog is showing, is dropped with an error sound. Any
 * other barcode is cleaned, length-checked against configured parameters and passed to each
 * listener in list order.
 */
package com.vallaria.mobile.android;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IBarcodeListener;
import com.vallaria.mobile.IBarcodeReader;
import com.vallaria.mobile.data.ParameterSet;

import java.util.ArrayList;

public class MotorolaDataWedgeBarcodeReader implements IBarcodeReader 
{	
	public MotorolaDataWedgeBarcodeReader(IApplication app) 
	{
		super();
		
		this.app = app;
		
		barcodeListeners = new ArrayList<IBarcodeListener>();
	}
	
	
	public String scan() throws Exception 
	{
		Intent intent = new Intent();
		intent.setAction("com.motorolasolutions.emdk.datawedge.api.ACTION_SOFTSCANTRIGGER");
		intent.putExtra("com.motorolasolutions.emdk.datawedge.api.EXTRA_PARAMETER", "TOGGLE_SCANNING" );
		((Application) app).sendBroadcast(intent);		
		
		// barcode will come back asynchronously
		return null;
	}

	private void createReceiver()
	{
		if (barcodeReceiver == null)
		{
			barcodeReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action.equals("com.motorolasolutions.emdk.datawedge.ACTION_SCAN")) {
						String barcode = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.data_string");					
						// Scans are refused while a dialog is displayed, so a barcode cannot reach
						// the screen behind it. The error sound name is looked up in the NV config
						// table.
						if ((barcode != null) && (barcode.length() > 0) && (!((EcMobileAndroid) app).getDialogManager().displayingDialog()))
							notifyBarcodeListeners(barcode);
						else
							app.getDevice().playSound((String) app.getData().hNvConfig.get("MobileNvcfgSoundBarcodeScannerError"), 3);
					}
				}
			};
			
			IntentFilter filter = new IntentFilter("com.motorolasolutions.emdk.datawedge.ACTION_SCAN");
			
			// From Android O onward the receiver is registered as exported, so broadcasts sent by
			// the separate scanner service can be delivered to it.
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
				((Application) app).registerReceiver(barcodeReceiver, filter);
			else
				((Application) app).registerReceiver(barcodeReceiver, filter, Context.RECEIVER_EXPORTED);
		}
	}
	
	private void destroyReceiver()
	{
		((Application) app).unregisterReceiver(barcodeReceiver);
		barcodeReceiver = null;
	}
	
	/**
	 * The receiver is created only while none exists, so all listeners share one registration. A
	 * listener added twice is notified twice per scan.
	 */
	public void addBarcodeListener(IBarcodeListener listener) 
	{
		createReceiver();
		barcodeListeners.add(listener);
	}
	

	/**
	 * Only removing a listener that was actually present can unregister the receiver, and only
	 * when the list becomes empty.
	 */
	public void removeBarcodeListener(IBarcodeListener listener) 
	{
		if (barcodeListeners.remove(listener))
		{
			if (barcodeListeners.size() == 0)
				destroyReceiver();
		}
	}
		

	public void notifyBarcodeListeners(String barcode) 
	{
		if (!EcUtil.isNullEmpty(barcode))
		{
			// strip control characters when parameter 166 is set
			if (ParameterSet.getInt(166) > 0)
				barcode = EcUtil.stripAsciiControlChars(barcode);
						
			// Parameter 199 sets a minimum length. When it is positive, shorter trimmed data is
			// discarded: with 8, a seven-character ABC1234 notifies nobody. Zero or a negative
			// value disables the check.
			String data = (barcode != null) ? barcode.trim() : "";
			// minimum accepted barcode length
			int dataLenMin = ParameterSet.getInt(199);
			
			if ((dataLenMin > 0) && (data != null) && (data.length() < dataLenMin))
				data = "";
			
			if (!EcUtil.isNullEmpty(data))
			{				
				for (int i = 0; i < barcodeListeners.size(); i++)
					barcodeListeners.get(i).onReadBarcode(data);				
			}
		}
	}	

	public boolean disable() throws Exception {
		return false;
	}

	public boolean enable() throws Exception {
		return false;
	}

	public boolean isAttached() throws Exception {
		return true;
	}

	public boolean isEnabled() {
		return true;
	}	

	private ArrayList<IBarcodeListener> barcodeListeners;	
	private IApplication app;
	private BroadcastReceiver barcodeReceiver;
	
}
