/*
 * Runs an Add Stop screen where each ship-to code, typed or scanned, is passed with the
 * last-scanned choice box to AddStopsHandler.addStop and the field is then cleared. Back hands
 * control to processAddStops.
 */
package com.vallaria.mobile.android.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.vallaria.mobile.Factory;
import com.vallaria.mobile.IBarcodeListener;
import com.vallaria.mobile.R;
import com.vallaria.mobile.data.AddStopsHandler;
import com.vallaria.mobile.ui.IChoiceBox;

public class AddStopsUI extends UIBarcodeState implements IBarcodeListener {

	private AddStopsHandler dataHandler;
	
	private EditText tfShiptoCode;
	
	private ChoiceBoxWrapper cbLastNScanned;
	
    @Override
    protected void createDataHandler()
    {
    	// Built only once per instance; no retained handler is looked up here.
    	if(dataHandler == null) {
    		dataHandler = new AddStopsHandler(app);
    	}
    }
    
    @Override
    protected void createUI()
    {
    	this.setContentView(R.layout.addstopui);
    	setTitle("Add Stop");
    	
        tfShiptoCode = (EditText)findViewById(R.id.tfShiptoCode);
        cbLastNScanned = (ChoiceBoxWrapper)Factory.wrap(app.getPlatform(),
        		IChoiceBox.class, findViewById(R.id.spLastNScanned));

        // Enter in the ship-to field counts as a scan.
        treatCarriageReturnAsScan(tfShiptoCode);
        
       	Button enterButton = (Button)findViewById(R.id.btnEnter);
       	if(enterButton != null) {
    		enterButton.setOnClickListener(new View.OnClickListener()
    		{
    			public void onClick(View v)
    			{
    				dataHandler.addStop(cbLastNScanned, tfShiptoCode.getText().toString());
    				tfShiptoCode.setText("");
    			}
    		});
       	}

       	Button btnScan = (Button)findViewById(R.id.btnScan);
       	if(btnScan != null) {
    		btnScan.setOnClickListener(new View.OnClickListener()
    		{
    			public void onClick(View v)
    			{
    				readBarcodeWithCamera();
    			}
    		});
       	}
    }
    
    @Override
    public void enterState(Object stateInput)
    {
    	// cbLastNScanned comes from createUI, so it must already exist when the handler is
    	// initialised here.
    	dataHandler.init(cbLastNScanned);
    	super.enterState(stateInput);
    }
    
	@Override
	public void onReadBarcode(String barcodeData)
	{
		// Refused barcodes are dropped; accepted ones are shown, added and cleared in turn.
		if(canAcceptBarcode()) {
			tfShiptoCode.setText(barcodeData);
    		dataHandler.addStop(cbLastNScanned, barcodeData);
			tfShiptoCode.setText("");
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Back does not call the base class, so leaving the screen depends on processAddStops.
		dataHandler.processAddStops();
	}
}
