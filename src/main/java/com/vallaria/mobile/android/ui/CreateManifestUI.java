/*
 * Runs a manifest start screen. createUI wraps the start zone, zip and mileage fields through
 * Factory for the current platform, hands them to CreateManifestHandler and lets it initialise
 * them. Enter asks the handler to transition to state 3, and Back asks it for state 6 instead of
 * leaving the activity.
 */
package com.vallaria.mobile.android.ui;

import android.view.View;
import android.widget.Button;

import com.vallaria.mobile.Factory;
import com.vallaria.mobile.R;
import com.vallaria.mobile.data.CreateManifestHandler;
import com.vallaria.mobile.ui.ITextField;

public class CreateManifestUI extends UIActivityState
{
	private CreateManifestHandler dataHandler;
	
	
	@Override
	protected void createDataHandler()
	{
		if (dataHandler == null)
			dataHandler = new CreateManifestHandler(app);
	}

	
	@Override
	protected void createUI()
	{
		setContentView(R.layout.createmanifestui);
		
		final int nPlatform = app.getPlatform();

		dataHandler.tfStartZone = (ITextField)Factory.wrap(nPlatform, ITextField.class,		    
			    findViewById(R.id.tfStartZone));

		dataHandler.tfStartZip = (ITextField)Factory.wrap(nPlatform, ITextField.class,		    
			    findViewById(R.id.tfStartZip));

		dataHandler.tfStartMileage = (ITextField)Factory.wrap(nPlatform, ITextField.class,		    
			    findViewById(R.id.tfStartMileage));
				
		// Runs only after all three wrapped fields are assigned to the handler.
		dataHandler.initUI();
		
		Button btnEnter = (Button)findViewById(R.id.btnEnter);
		if (btnEnter != null)
		{	
			btnEnter.setOnClickListener(new View.OnClickListener()
			{			
				public void onClick(View view)
				{
					dataHandler.transition(3, CreateManifestUI.this);
				}
			});	
		}
	}

	
	@Override
	public void enterState(Object stateInput)
	{
		super.enterState(stateInput);
		dataHandler.loadStateInput(stateInput);
	}


	@Override
	protected void showUI(boolean showing)
	{
		// Sets focus only when shown; hiding does nothing here, and the superclass showUI is not
		// called.
		if (showing)
		{
			dataHandler.setInitialFocus();
		}
	}


	@Override
	public void onBackPressed()
	{
		dataHandler.transition(6, this);		
	}

}
