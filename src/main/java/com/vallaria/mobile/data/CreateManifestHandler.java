/*
 * Collects the start zone, zip and mileage for creating a manifest, either for the driver or for a
 * route. loadStateInput sets the mode and the route, and initUI prefills zone and zip from the
 * driver parameter set. transition then turns the fields into the dialog's output.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IState;
import com.vallaria.mobile.Types;
import com.vallaria.mobile.ui.ITextField;

/**
 *   This is the basic DataHandler for CreateManifest(AutoManifest)Dialog. 
 */
public class CreateManifestHandler extends DataHandler
{
	public ITextField tfStartZip;
	public ITextField tfStartMileage;
	public ITextField tfStartZone;
	
	private int manifestsFor = 0;   // 0 = Driver, 1 = Route
	/**
	 * Holds the route number in route mode and the driver ID otherwise.
	 */
	private String driverOrRoute;

	public CreateManifestHandler()
	{
		this(ApplicationData.app);
	}

	public CreateManifestHandler(IApplication app)
	{
		super(app);
		driverOrRoute = app.getData().DriverID;
	}
	
	public void initUI()
	{
		ParameterSet driverPs = ParameterSet.getParameterSet(ParameterSet.driverParamSetID);
		if (driverPs != null)
		{
			setField(tfStartZone, driverPs.getStartZone());
			setField(tfStartZip, driverPs.getStartZip());
		}
	}
	
	
	/**
	 * Resets to driver mode first, so any input other than an Object[] starting with an Integer
	 * and a String leaves the handler set for the current driver.
	 */
	public void loadStateInput(Object stateInput)
	{
		manifestsFor = 0;
		driverOrRoute = appData.DriverID;

		if (EcUtil.isInstanceOf(Types.ObjectArray_t, stateInput))
		{
			Object[] inputArray = (Object[])stateInput;
			if (EcUtil.arrayLength(inputArray) > 1
					&& EcUtil.isInstanceOf(Types.Integer_t, inputArray[0])
					&& EcUtil.isInstanceOf(Types.String_t, inputArray[1]))
			{
				manifestsFor = (Integer)inputArray[0];
				driverOrRoute = (String)inputArray[1];
			}
		}
	}
	
	
	public void transition(int btnId, IState state) {
		if (state == null)
			return;
		
		switch (btnId)
		{
			// Outputs five strings: driver ID, zone, zip, mileage and route; the mode decides
			// which of driver ID or route is filled.
			case 3: // OK
				if (manifestsFor == 1) // route create passes route #
				{
					state.setStateOutput(new String[]{ "", 
							getField(tfStartZone),
							getField(tfStartZip),
							getField(tfStartMileage),
							driverOrRoute } );
				}
				else
				{
					state.setStateOutput(new String[]{ appData.DriverID, 
							getField(tfStartZone),
							getField(tfStartZip),
							getField(tfStartMileage),
							"" } );
				}
				app.transitionState(3,
						new Integer(7));
				break;
				
			case 6: // Cancel
				// Echoes the mode and route in the layout loadStateInput accepts, so the dialog
				// reopens in the same mode.
				state.setStateOutput(new Object[]{ new Integer(manifestsFor), driverOrRoute } );
				app.transitionState(6);
				break;
		}
	}
	
	/**
	 * Focuses the first empty field in zone, zip, mileage order; tfStartZone and tfStartZip must
	 * already be assigned.
	 */
	public void setInitialFocus()
	{
		if(tfStartZone.getText().length() == 0)
			tfStartZone.requestFocus();
		else if(tfStartZip.getText().length() == 0)
			tfStartZip.requestFocus();
		else
			tfStartMileage.requestFocus();
	}
}
