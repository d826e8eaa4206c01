/*
 * Lets the user give a reason and a note for a late stop. A LateReasonHandler, built once from the
 * state config, fills the reason spinner. The Enter button passes the choice and note to
 * checkProximity, while the D-pad centre key passes them straight to setLateJobStops. Back is
 * ignored.
 */
package com.vallaria.mobile.android.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.vallaria.mobile.Factory;
import com.vallaria.mobile.R;
import com.vallaria.mobile.data.LateReasonHandler;
import com.vallaria.mobile.ui.IChoiceBox;

public class LateReasonUI extends UIActivityState
{
	private IChoiceBox cbLateReason;
	private EditText tfNote;
	private LateReasonHandler dataHandler;

	protected void createDataHandler()
	{
		if(dataHandler==null)
		{
			// A null or non-Integer config gives -1.
			int unregisteredUserId = stateConfig instanceof Integer ?
				((Integer)stateConfig).intValue() : -1;
			dataHandler = new LateReasonHandler(app, unregisteredUserId);
		}
	}

	protected void createUI()
	{
		setContentView(R.layout.latereasonui);
		setTitle("Stop is Late");

		tfNote = (EditText)findViewById(R.id.tfNote);

        ChoiceBoxWrapper spLateReason = (ChoiceBoxWrapper)Factory.wrap(
        	app.getPlatform(), IChoiceBox.class, findViewById(R.id.spLateReason));

        cbLateReason = spLateReason;
        // createUI uses dataHandler here, so createDataHandler must have run before it.
        dataHandler.loadLateReasonEventTypes(spLateReason);

        Button btnEnter = (Button) findViewById(R.id.btnEnter);
		if(btnEnter!=null)
		{
			btnEnter.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					dataHandler.checkProximity(cbLateReason, tfNote.getText().toString());
				}
			});
		}
	}

	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_DPAD_CENTER:
			dataHandler.setLateJobStops(cbLateReason, tfNote.getText().toString());
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	public void onBackPressed() { return; }
}
