/*
 * Shows an about screen listing the app version, device and user identifiers, the last manifest
 * update time, traffic counters and the scanner license status. createUI binds the labels once
 * and, only in debug mode, shows a server-address row whose button resolves the configured server
 * name on a background thread. showUI refills the labels each time the screen becomes active, so
 * they reflect the current ApplicationData. Lookup results come back through runOnUiThread, and
 * the button stays disabled while a lookup runs, so a second tap cannot start another one.
 */
package com.vallaria.mobile.android.ui;

import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IDevice;
import com.vallaria.mobile.R;
import com.vallaria.mobile.data.ApplicationData;

import java.net.InetAddress;
import java.util.Date;

public class AboutUI extends UIActivityState
{
	/**
	 * These labels are looked up once in createUI and rewritten on every activation in showUI, so
	 * createUI must run first or showUI would dereference null fields.
	 */
	private TextView lblVersion;
	private TextView lblDriverCode;
	private TextView lblUserGUID;
	private TextView lblUpdate;
	private TextView lblBytesSent;
	private TextView lblBytesRcvd;
	private TextView lblHttpTimeouts;
	private TextView lblPrivacyURL;
	private TextView lblDeviceID;
	private TextView lblScanditExpires;
	
	@Override
	protected void createUI()
	{
		setContentView(R.layout.aboutui);
		lblVersion = (TextView)findViewById(R.id.lblVersion);
		lblDriverCode = (TextView)findViewById(R.id.lblDriverCode);
		lblUserGUID = (TextView)findViewById(R.id.lblUserGUID);
		lblUpdate = (TextView)findViewById(R.id.lblUpdate);
		lblBytesSent = (TextView)findViewById(R.id.lblBytesSent);
		lblBytesRcvd = (TextView)findViewById(R.id.lblBytesRcvd);
		lblHttpTimeouts = (TextView)findViewById(R.id.lblHttpTimeouts);
		lblDeviceID = (TextView)findViewById(R.id.lblDeviceID);
		lblScanditExpires = (TextView)findViewById(R.id.lblScanditExpires);
		lblPrivacyURL = (TextView)findViewById(R.id.lblPrivacyURL);
		
		ApplicationData data = app.getData();
		// Outside debug mode the server-address row is removed from the layout; in debug mode a
		// lookup starts at once so the row is filled without a tap.
		if (data.bDebug) {
			findViewById(R.id.rowServerIPAddr).setVisibility(View.VISIBLE);
			Button btnServerIPAddr = (Button)findViewById(R.id.btnServerIPAddr);
			btnServerIPAddr.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						refreshServerIP();
					}
				});
			refreshServerIP();
		}
		else {
			findViewById(R.id.rowServerIPAddr).setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void showUI(boolean bActive)
	{
		// Only activation refreshes the screen; deactivation leaves the labels as they are.
		if (bActive) {
			ApplicationData data = app.getData();
			IDevice device = app.getDevice();
			
			lblVersion.setText(ApplicationData.getVersion());
			lblDeviceID.setText(device.getDeviceID());
			lblDriverCode.setText(data.DriverCode);
			lblUserGUID.setText(data.UserGUID);
			lblUpdate.setText(EcUtil.MMDDHHNN(data.LastDateTimeGetStopsByManifest));
			lblBytesSent.setText(String.valueOf(data.totalBytesSent));
			lblBytesRcvd.setText(String.valueOf(data.totalBytesReceived));
			lblHttpTimeouts.setText(String.valueOf(data.totalHttpTimeouts));
			
			// Scandit BarCode Scanner
			if ("Scandit".equals(data.UserPrefScannerApp)) {
				// The scanner-ID row is shown only while the stored expiry, in epoch milliseconds,
				// is still ahead of the current time; the null checks let a layout without that
				// row or label skip this step.
				if (EcUtil.currentTimeMillis() < data.scanditExpirationDate) {
					TableRow row = (TableRow)findViewById(R.id.rowScanditID);
					if (row != null) {
						row.setVisibility(View.VISIBLE);
						TextView lblScanditID = (TextView)findViewById(R.id.lblScanditID);
						if (lblScanditID != null)
							lblScanditID.setText(EcUtil.convertNull(device.getScanditID()));
					}
				}
			}
			
			// An expiry of zero or less means no license date is stored, so a fixed text replaces
			// the formatted date.
			if (data.scanditExpirationDate > 0) {
				TableRow row = (TableRow)findViewById(R.id.rowScanditExpires);
				if (row != null) {
					Date dt = new Date(data.scanditExpirationDate);
					lblScanditExpires.setText(EcUtil.convertNull(EcUtil.getDateStr(dt, "", true, true)));
				}
			}
			else
				lblScanditExpires.setText("No license");
				
			lblPrivacyURL.setText("https://vendor.example/about/privacy-policy/");
			// Linkify turns the URL text into a tappable web link.
			Linkify.addLinks(lblPrivacyURL, Linkify.WEB_URLS);
		}
	}
	
	/**
	 * Resets the label to Unknown; an empty or null server name stops there with the button left
	 * enabled. Otherwise the button is disabled and the name is resolved on a worker thread,
	 * because Android does not allow network access on the main thread.
	 */
	private void refreshServerIP()
	{
		final TextView lblServerIPAddr = (TextView)findViewById(R.id.lblServerIPAddr);
		lblServerIPAddr.setText("Unknown");
		final String server = app.getData().Server;
		
		if (!EcUtil.isNullEmpty(server)) {
			final Button btnServerIPAddr = (Button)findViewById(R.id.btnServerIPAddr);
			btnServerIPAddr.setEnabled(false);
            Runnable runnable = new Runnable() {

				@Override
				public void run() {
					try {
						InetAddress[] addrs = InetAddress.getAllByName(server);
						String addrStr = "";
						// Joins every resolved address with a comma and a space, so two addresses
						// A and B show as "A, B".
						for (int i = 0; i < addrs.length; i++) {
							if (addrStr.length() > 0)
								addrStr += ", ";
							addrStr += addrs[i].getHostAddress();
						}
						updateUI(addrStr);
					}
					catch (Exception ex) {
						ex.printStackTrace();
						// A failed lookup still goes through updateUI, so the button is re-enabled
						// and the user can retry.
						updateUI("Unknown");
					}
				}
				
				// Views may only be changed on the UI thread, so the label text and the button
				// re-enable are posted there.
				private void updateUI(final String text) {
					Runnable runOnUi = new Runnable() {

						@Override
						public void run() {
							lblServerIPAddr.setText(text);
							btnServerIPAddr.setEnabled(true);
						}
					};
					runOnUiThread(runOnUi);
				}
			};
            Thread thread = new Thread(runnable);
            thread.start();
        }
	}

	@Override
	public void onBackPressed() 
	{
		app.transitionState(5);
	}
}
