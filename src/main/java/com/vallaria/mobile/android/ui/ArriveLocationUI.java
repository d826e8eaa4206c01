/*
 * Screen that takes a location code, whether typed, read by a hardware scanner or read by the
 * camera, and hands it to ArriveLocationHandler for matching. createUI binds the location field
 * into the handler, so createDataHandler must have run first. Each entry path ends in
 * matchLocation, which is passed true only for barcode reads.
 */
package com.vallaria.mobile.android.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.vallaria.mobile.Factory;
import com.vallaria.mobile.IBarcodeListener;
import com.vallaria.mobile.R;
import com.vallaria.mobile.data.ArriveLocationHandler;
import com.vallaria.mobile.ui.ITextField;

public class ArriveLocationUI extends UIBarcodeState implements IBarcodeListener
{
	private ArriveLocationHandler dataHandler;

	@Override
	protected void createDataHandler()
	{
		// The handler is built once and kept across later calls.
		if(dataHandler==null)
		{
			dataHandler = new ArriveLocationHandler(app);
		}
	}

	protected void createUI()
	{
		setContentView(R.layout.arrivelocationui);
		setTitle("Arrive Location");
		
		EditText tvLocation = (EditText)findViewById(R.id.tfLocation);
		treatCarriageReturnAsScan(tvLocation);
		dataHandler.tfLocationCode = (ITextField)Factory.wrap(app.getPlatform(), ITextField.class, tvLocation);

		Button btnEnter = (Button)findViewById(R.id.btnEnter);
		if(btnEnter != null)
		{
			btnEnter.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					dataHandler.matchLocation(false);
				}
			});
		}
		Button btnScan = (Button)findViewById(R.id.btnScan);
		if(btnScan != null)
		{
			btnScan.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					readBarcodeWithCamera();
				}
			});
		}
	}

	public void onReadBarcode(String barcode)
	{
		// Barcodes that arrive while the screen cannot accept them are dropped without touching
		// the field.
		if(canAcceptBarcode())
		{
			dataHandler.tfLocationCode.setText(barcode);
			dataHandler.matchLocation(true);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		app.transitionState(4);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{
		// The D-pad centre key acts like the Enter button, matching without the scan flag.
		case KeyEvent.KEYCODE_DPAD_CENTER:
			dataHandler.matchLocation(false);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
