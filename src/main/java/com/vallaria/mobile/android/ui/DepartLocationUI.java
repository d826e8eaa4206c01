package com.vallaria.mobile.android.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.vallaria.mobile.Factory;
import com.vallaria.mobile.R;
import com.vallaria.mobile.data.DepartLocationHandler;
import com.vallaria.mobile.ui.ITextField;

/**
 * Reuses the arrive screen's flow and layout, but binds its own DepartLocationHandler to the
 * controls.
 */
public class DepartLocationUI extends ArriveLocationUI {
	private DepartLocationHandler dataHandler;

	/*
	 * (non-Javadoc)
	 * @see com.vallaria.mobile.android.ui.ArriveLocationUI#createDataHandler()
	 */
	@Override
	protected void createDataHandler() {
		// Only one handler is made per activity instance, so a repeated call keeps the text field
		// binding set up in createUI().
		if(dataHandler == null) {
			dataHandler = new DepartLocationHandler(app);
		}
	}

	/* (non-Javadoc)
	 * @see com.vallaria.mobile.android.ui.ArriveLocationUI#createUI()
	 */
	@Override
	protected void createUI() {
		// R.layout.arrivelocationui: The 3 controls in this layout
		// are generic enough so that they can be used for this screen too
		setContentView(R.layout.arrivelocationui);
		
		setTitle("Depart Location");
		
		// Create output controls
		EditText et = (EditText) findViewById(R.id.tfLocation);
		treatCarriageReturnAsScan(et);		// This EditText view allows manual keyboard input; soft keyboard ENTER/scan should trigger scan processing
		// dataHandler must already exist here, or this line throws.
		dataHandler.tfLocationCode = (ITextField) Factory.wrap(app.getPlatform(), ITextField.class, et);

		// Create event handling
		Button button = (Button) findViewById(R.id.btnEnter);
		if(button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// false marks manual entry; the scan path passes true.
					dataHandler.checkProximity(false);
				}
			});
		}
		
		button = (Button) findViewById(R.id.btnScan);
		if(button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					readBarcodeWithCamera();	// This will give us an onReadBarcode() event on success
				}
			});
		}
	}
	
	/* (non-Javadoc)
	 * @see com.vallaria.mobile.android.ui.ArriveLocationUI#onReadBarcode(java.lang.String)
	 */
	@Override
	public void onReadBarcode(String barcodeStr) {
		// A barcode that arrives while the screen cannot accept it is dropped, not queued.
		if (canAcceptBarcode()) {
			dataHandler.tfLocationCode.setText(barcodeStr);
			dataHandler.checkProximity(true);	// Force call this event handler as if the API text field's text were entered manually
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// D-pad center runs checkLocation() rather than the proximity check the Enter button uses;
		// all other keys go to the parent screen.
		switch(keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
			dataHandler.checkLocation(false);
			return true;
		default:
			return super.onKeyUp(keyCode, event);
		}
	}
}
