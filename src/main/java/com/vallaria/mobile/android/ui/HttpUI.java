/*
 * Shows an indeterminate progress screen while an HttpHandler runs the request chosen by an
 * integer mode. initState takes the mode from the state config, and enterState labels the screen
 * for that mode and starts the handler. Across a configuration change the same handler is passed
 * from the old activity instance to the new one instead of being rebuilt.
 */
package com.vallaria.mobile.android.ui;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.R;
import com.vallaria.mobile.data.HttpHandler;

public class HttpUI extends UIActivityState
{
	private int mode = Integer.MIN_VALUE;
	private HttpHandler dataHandler;
	private TextView httpStatusMsg;
	private ProgressBar httpProgressBar;

	public Object onRetainCustomNonConfigurationInstance()
	{
		// Clears the handler's link to this activity before handing it over, so the request
		// survives without pointing at the instance being torn down.
		dataHandler.state = null;
		return dataHandler;
	}

	protected void createDataHandler()
	{
		Object obj = getLastCustomNonConfigurationInstance();
	    // A retained handler is reused and pointed at this instance; a new one is built with the
	    // current mode only when none was retained.
	    if(obj!=null && obj instanceof HttpHandler) dataHandler = (HttpHandler)obj;

	    if(dataHandler==null) dataHandler = new HttpHandler(app, mode, this);

	    dataHandler.state = this;
	}

	protected void createUI()
	{
		setContentView(R.layout.httpui);
        httpProgressBar = (ProgressBar) findViewById(R.id.httpProgressBar);
        httpProgressBar.setIndeterminate(true);
	}

	public void initState(IApplication app, int stateId, Object stateConfig)
    {
        if(stateConfig==null) throw new IllegalArgumentException("stateConfig is null");
        else if(!(stateConfig instanceof Integer)) throw new IllegalArgumentException("stateConfig is not an Integer");
        // mode is set before the superclass initialisation, so anything that step triggers sees
        // the real mode rather than Integer.MIN_VALUE.
        mode = ((Integer)stateConfig).intValue();
System.out.println("HttpUI.initState(): mode=" +mode);
        super.initState(app, stateId, stateConfig);
    }

	public void enterState(Object stateInput)
	{
		super.enterState(stateInput);
System.out.println("HttpUI.enterState(): stateInput="+stateInput+", dataHandler="+dataHandler);
		String m;

		// status text for the current HTTP mode
		switch(mode)
		{
		// Modes not listed, including the initial Integer.MIN_VALUE, show "Downloading...".
		default: m = "Downloading"; break;
		case 2: m = "Logging In"; break;
		case 11: m = "Getting Stops"; break;
		case 1000008: m = "Getting DocScanner License"; break;
		case 7: m = "Creating Manifest"; break;
		case 31:
		case 1000004: m = "Sending Message"; break;
		case 8: m = "Closing Manifest"; break;
		case 1000009: m = "Logging Out"; break;
		case 6: m = "Getting Manifests"; break;
		case 1000007: m = "Updating Data"; break;
		case 1000005: m = "Rejecting Job"; break;
		case 1000001: m = "Getting Scandit License"; break;
		case 46: m = "Changing Password"; break;
		case 1000011: m = "Resetting Password"; break;
		case 1000002:
		case 1000003: m = "Getting Event Refs"; break;
		}

		TextView lbl = (TextView)findViewById(R.id.lblStatus);
		lbl.setText(m+"...");

		// The handler is started only when it reports state 0, so a retained handler already past
		// that state is not started a second time.
		if(dataHandler.getHttpState()==0) dataHandler.startHttp(stateInput);
	}

	public void onBackPressed() { return; }
}
