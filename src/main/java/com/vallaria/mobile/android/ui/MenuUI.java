/*
 * Shows the menu items supplied by MenuHandler as a single-choice list and turns list clicks,
 * scan-field input, camera scans and key presses into handler calls. On first show it builds an
 * optional header, then sets the adapter, so the header is in place before the adapter is
 * attached. The header is either the delivery stop of the selected stop's order or a barcode entry
 * row. Text entered, camera reads and key-up events all end in dataHandler.processScan, except
 * when a valid-reference filter is pending. That filter sends the next camera read to
 * downloadValidRefs instead. Two menu entries are handled here; every other item goes back to the
 * handler.
 */
package com.vallaria.mobile.android.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IGPS;
import com.vallaria.mobile.R;
import com.vallaria.mobile.android.EcMobileAndroid;
import com.vallaria.mobile.android.GPSAndroid;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.JobInfo;
import com.vallaria.mobile.data.JobStopInfo;
import com.vallaria.mobile.data.JobStopItem;
import com.vallaria.mobile.data.MenuHandler;
import com.vallaria.mobile.data.ParameterSet;
import com.vallaria.mobile.data.StopItem;

import java.util.Vector;

public class MenuUI extends ListUI
implements ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Created once by createDataHandler and read by every other method here, so it must exist
	 * before enterState runs.
	 */
	private MenuHandler dataHandler;
	/**
	 * Stays null unless addHeader builds the scan header, and later scan paths check for null
	 * before using it.
	 */
	private EditText scanField;

	@Override
	public void enterState(Object stateInput){
		// The base state is entered only when the handler accepts entry; otherwise the screen is
		// left unchanged.
		if (dataHandler.enterState(this)){
			super.enterState(stateInput);
		}
	}
	@Override
	protected void createDataHandler() {
		if (dataHandler == null){
			dataHandler = new MenuHandler(app, this);
		}
	}
	@Override
	protected void createUI(){
		super.createUI();
		ListView list = getListView();
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Keeps the divider at least 5 pixels, while a larger theme divider is kept as it is.
		list.setDividerHeight( Math.max(list.getDividerHeight(), 5) );
	}
	@Override
	protected void showUI(boolean bFirstShow) {
		if (bFirstShow){
			ApplicationData data = app.getData();

			// Location settings are checked only when a manifest id is set and the device has a
			// GPS object.
			if (!EcUtil.isNullEmpty(data.ManifestID)){
				IGPS gps = app.getDevice().getGPS();
				if (gps != null){
					GPSAndroid gpsAndroid = (GPSAndroid)gps;
					gpsAndroid.checkLocationSettings();
				}
			}

			addHeader();
			setTitle( dataHandler.getTitle() );

			Vector vMenuItems = dataHandler.getMenuItems();

			int iListItemResourceID;
			// An exact match on this preference string picks the detail layout; any other value,
			// null included, uses the plain layout.
			if ( "Show detail lines".equals(data.UserPrefMenuItemFormat)){
				iListItemResourceID = R.layout.listitem5;
			}else{
				iListItemResourceID = R.layout.listitem;
			}
			setListAdapter( 
					new AlternatingColorAdapter<EcMobileAndroid>(
							this,
							iListItemResourceID,
							vMenuItems));
			// When iStopIndex is -1 the notes-dialog check is skipped.
			if (data.iStopIndex != -1){
				data.checkShowNotesDialog();
			}
		}

	}

	// For a selected stop with a single first job stop, shows the order's delivery stop as header;
	// otherwise, on a manifest without a selected stop, shows a scan field.
	protected void addHeader(){
		// Runs only while no adapter is set, so the header is added once and before showUI
		// attaches the adapter.
		if (getListAdapter() == null){
			String sOrderNo = null;
			ApplicationData data = app.getData();
			StopItem stopItem = data.getSelectedStop(); 
			// The delivery header needs a selected stop that holds exactly one job stop.
			if ((stopItem != null) && (stopItem.numJobStops == 1)){
				Vector vJobStops = data.vJobStops;
				for (int i=0; i<vJobStops.size(); i++){
					JobStopItem jobStopItem = (JobStopItem)vJobStops.elementAt(i);
					// Picks the job stop on the selected stop. Its job must be sequence "1" and
					// this must be that job's first stop.
					if (jobStopItem.vStopIndex == data.iStopIndex){
						JobInfo jobInfo = data.getJob(jobStopItem.JobID); 
						if (jobInfo != null){
							if (jobInfo.JobSequence.equals("1")){
								JobStopInfo jobStop = jobInfo.getFirstJobStop(data);
								if ( (jobStop != null) && jobStop.JobStopID.equals(jobStopItem.JobStopID)){
									// In a one-job order the delivery stop is the job's own last
									// stop. In a two-job order it is the last stop of the order's
									// sequence "2" job.
									if (jobInfo.numJobsInOrder == 1){
										JobStopInfo lastJobStop = jobInfo.getLastJobStop(data);
										if (lastJobStop != null){
											sOrderNo = lastJobStop.getName() + ", " + lastJobStop.getAddress();
										}
									}else if (jobInfo.numJobsInOrder == 2){ // show 2nd stop
										for (int j=0; j<vJobStops.size(); j++){
											JobStopItem jobStopItem2 = (JobStopItem)vJobStops.elementAt(j);
											// Skips the current entry and entries from other
											// orders, so only sibling job stops of the same order
											// are checked.
											if ( (j == i) || !jobStopItem2.OrderNumber.equals(jobStopItem.OrderNumber) ){
												continue;
											}
											JobInfo jobInfo2 = data.getJob(jobStopItem2.JobID); 
											if (jobInfo2 != null){
												// With numJobsInOrder 2 this looks for JobSequence
												// "2". The inner loop stops at that job even if it
												// has no last stop.
												if (jobInfo2.JobSequence.equals( Integer.toString(jobInfo.numJobsInOrder) )){
													JobStopInfo jobStop2 = jobInfo2.getLastJobStop(data);
													if (jobStop2 != null){
														sOrderNo = jobStop2.getName() + ", " + jobStop2.getAddress();
													}
													break;
												}
											}
										}
									}
									// Stops after the first matching job stop, whether or not a
									// header string was found.
									break;
								}
							}
						}
					}
				}
			}
			if (sOrderNo != null){
				ListView list = getListView();
				TextView tvHeader = new TextView(list.getContext());
				tvHeader.setTypeface(tvHeader.getTypeface(), Typeface.BOLD);
				tvHeader.setText( "DL: " + sOrderNo );
				list.addHeaderView(tvHeader);
			}else if ( !EcUtil.isNullEmpty(data.ManifestID) 
					&& (stopItem == null) 
					&& (ParameterSet.getInt(87) > 0)){

				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View headerView = inflater.inflate(R.layout.barcodeedittext, null);

				scanField = (EditText)headerView.findViewById(R.id.barcodeEditText);
				scanField.setSingleLine();
				UIBarcodeState.treatCarriageReturnAsScan(scanField, this);
				scanField.setImeOptions(EditorInfo.IME_ACTION_DONE);

				scanField.setOnEditorActionListener( new OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						boolean b = false;
						// The keyboard Done action processes the typed text as a non-camera scan
						// and clears the field. It returns false so the default Done handling
						// still runs.
						if (actionId == EditorInfo.IME_ACTION_DONE){
							dataHandler.processScan(scanField.getText().toString(), false);
							scanField.setText("");
						}else if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) { 
							// The Enter key is handled only on key-up, but both down and up return
							// true so neither event reaches the field.
							if(event.getAction() == KeyEvent.ACTION_UP)
								onReadBarcode(scanField.getText().toString());
							b = true;
						}
						return b;
					}
				});

				Button btnEditTextScan = (Button)headerView.findViewById(R.id.btnEditTextScan);
				btnEditTextScan.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						readBarcodeWithCamera();
					}
				});

				getListView().addHeaderView(headerView);
			}
		}
	}

	@Override
	public void onReadBarcode(final String s) {
		// Posted to the list view so the read is handled on the UI thread, whatever thread
		// delivered the barcode.
		final Runnable r = new Runnable() {
			public void run() {
				if (dataHandler.barcodeScanIsValidRefFilter > 0){
					int refType = dataHandler.barcodeScanIsValidRefFilter;
					// Clears the filter before downloading, so only the first read after the
					// filter is set is used as a reference lookup.
					dataHandler.barcodeScanIsValidRefFilter = 0;
					dataHandler.downloadValidRefs(refType, s);
				}else{
					if ((ParameterSet.getInt(87) > 0) && (scanField != null) && canAcceptBarcode()){
						// Shows the read value in the field while processScan runs with the camera
						// flag true, then clears it.
						scanField.setText(s);
						dataHandler.processScan(s, true);
						scanField.setText("");
					}
				}
			}
		};
		getListView().post(r);
	}

	@Override
	public void onBackPressed(){
		dataHandler.onBackPressed(this, true);
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		Object item = l.getItemAtPosition(position);
		if (item != null){
			// The permission result is not used; the branches below run either way.
			ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

			// Compared by reference, so this matches only when the list item is the same String
			// instance as this literal.
			if (item == "Maps"){
				ApplicationData data = app.getData();
				if (data.isStopSelected()){
					((EcMobileAndroid)app).showMapDialog(this);
				}else{
					app.transitionState( 44 );
				}
				// Sets the redisplay flag only when ParameterSet value 64 equals 2, and clears it
				// otherwise.
				data.bRedisplayNotesDialog = (ParameterSet.getInt( 64 ) == 2);
			}else if (item == "QDispatch"){
				try {
					ApplicationData data = app.getData();
					// Without a UserGUID nothing is launched and no dialog is shown.
					if (!EcUtil.isNullEmpty(data.UserGUID)){
						String sPrefix;
						// ParameterSet value 108 above zero selects https; zero or below selects
						// http.
						if (ParameterSet.getInt(108) > 0){
							sPrefix = "https://";
						}else{
							sPrefix = "http://";
						}
						String url = sPrefix + data.Server + "/" + data.WebSite + "/software/dispatch/dispatch.cshtml?UserGUID=" + data.getUserGUID(true);
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						// The new-task flag lets the browser open in its own task instead of this
						// activity's back stack.
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					}
				} catch (android.content.ActivityNotFoundException ex) {
					app.showOkDialog(36, "", "There is no browser installed on your device");
				} catch (Exception ex) {
					ex.printStackTrace();
					app.showOkDialog(36, "", "Error launching browser: " + ex.getMessage());
				} 
			}else{
				dataHandler.selectMenuItem(this, item);
			}
		}
	}

	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results for request code 4292 are consumed here and never reach the base class.
		if (requestCode != 4292){
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Key code 27 starts a camera scan when scanning is enabled; otherwise it returns false
		// without calling the base class.
		case 27:
			if (ParameterSet.getInt(87) > 0){
				readBarcodeWithCamera();
				return true;
			}
			return false; 
		case KeyEvent.KEYCODE_SEARCH:
			// The search key submits the field text as a non-camera scan, but only when the scan
			// row exists.
			if ( (ParameterSet.getInt(87) > 0) && (scanField != null) ){
				dataHandler.processScan(scanField.getText().toString(), false);
				scanField.setText("");
				return true;
			}
			return false;
		}
		return super.onKeyUp(keyCode, event);
	}
}
