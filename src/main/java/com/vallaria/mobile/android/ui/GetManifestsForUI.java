/*
 * Collects a driver code or route to fetch manifests for. A spinner picks Driver (intData 1) or
 * Route (intData 2), and the text field starts with the stored driver code. Enter or the D-pad
 * centre key packs the type and the trimmed text into stateOutput and transitions to state 3 with
 * config 6; Back goes to state 5.
 */
package com.vallaria.mobile.android.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.vallaria.mobile.Factory;
import com.vallaria.mobile.R;
import com.vallaria.mobile.data.EcListItem;
import com.vallaria.mobile.ui.IChoiceBox;

public class GetManifestsForUI extends UIActivityState
{
	private IChoiceBox cbDriverRoute;
	private EditText tfDriverRoute;

	protected void createUI()
	{
		setContentView(R.layout.getmanifestsforui);
		setTitle("Get Manifests");

    	tfDriverRoute = (EditText)findViewById(R.id.etDriverRoute);
    	tfDriverRoute.setLines(1);

    	final Spinner spDriverRoute = (Spinner)findViewById(R.id.spDriverRoute);
    	// The cast needs Factory.wrap to return a ChoiceBoxWrapper for this platform, or it throws
    	// ClassCastException.
    	cbDriverRoute = (ChoiceBoxWrapper)Factory.wrap(app.getPlatform(), IChoiceBox.class, spDriverRoute);
    	cbDriverRoute.append(new EcListItem("Driver", 1, null));
    	cbDriverRoute.append(new EcListItem("Route", 2, null));
    	cbDriverRoute.setSelectedIndex(0);
    	spDriverRoute.setOnItemSelectedListener(
    		new AdapterView.OnItemSelectedListener()
    		{
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
				{
					// The text is kept only while Driver is selected and the text still equals the
					// stored driver code; otherwise it is cleared, so switching to Route wipes the
					// prefilled code.
					if(spDriverRoute.getSelectedItemPosition()!=0 || !tfDriverRoute.getText().toString().equals(app.getData().DriverCode)) tfDriverRoute.setText("");
				}
				public void onNothingSelected(AdapterView<?> parent) {}
    		});

    	// The field is filled after the listener is attached; with Driver selected and matching
    	// text, the listener leaves it alone.
    	tfDriverRoute.setText(app.getData().DriverCode);
    	tfDriverRoute.setSelection(tfDriverRoute.getText().length());

		Button btn = (Button) findViewById(R.id.btnEnter);
		if(btn!=null)
		{
			btn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					enterButtonPressed();
				}
			});
		}
	}

	public void enterButtonPressed()
	{
		String input = tfDriverRoute.getText().toString().trim();
		Object selItem = cbDriverRoute.getSelectedObject();

		// Blank input, or no EcListItem selected, does nothing; Route with " 42 " produces {2,
		// "42"}.
		if(selItem instanceof EcListItem && input.length()>0)
		{
			stateOutput = new Object[] {new Integer( ((EcListItem)selItem).intData ), input};
			// Config 6 matches the mode that HttpUI labels "Getting Manifests".
			app.transitionState(3, new Integer(6));
		}
	}

	public void onBackPressed()
	{
		app.transitionState(5);
	}

	public boolean onKeyUp( int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_DPAD_CENTER:
			enterButtonPressed();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
