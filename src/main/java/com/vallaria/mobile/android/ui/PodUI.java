/*
 * createUI shows only the fields that the requirements mask asks for, and enter checks the same
 * bits before it writes anything, so a hidden field is never required. When no signature is
 * needed, the fake-location check and the completion of the stops happen here; otherwise both are
 * left to the signature step. bInputRestored makes values handed back by state 18 fill the fields
 * only on the first entry. Back asks for confirmation before it drops the pending forms and
 * documents.
 */
package com.vallaria.mobile.android.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.GPSFix;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IGPS;
import com.vallaria.mobile.R;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.JobStopItem;
import com.vallaria.mobile.data.ParameterSet;
import com.vallaria.mobile.data.SupplementalFormHandler;
import com.vallaria.mobile.ui.ButtonListener;
import com.vallaria.mobile.ui.ButtonSpec;

import java.util.Date;

/**
 * POD entry of the stop completion. The config is the requirements mask of
 * ApplicationData.setStopComplete: 1 signature, 2 and 4 POD name, 8 piece count. Enter sets the
 * POD name, time and count on the job stops being completed, then goes on to the signature (with
 * the forms before it), or completes the stops (with the forms after the POD).
 */
public class PodUI extends UIActivityState
{
	private int requirements;
	private EditText tfPodName;
	private EditText tfPieces;
	private boolean bInputRestored = false;

	@Override public void initState(IApplication app, int stateID, Object stateConfig)
	{
		// A config that is not an Integer gives 0: both fields hidden, nothing required, and no
		// signature bit, so enter completes the stops itself.
		requirements = (stateConfig instanceof Integer) ? ((Integer)stateConfig).intValue() : 0;
		super.initState(app, stateID, stateConfig);
	}

	@Override protected void createUI()
	{
		setContentView(R.layout.podui);
		setTitle("Proof of Delivery");

		tfPodName = (EditText)findViewById(R.id.tfPodName);
		tfPieces = (EditText)findViewById(R.id.tfPieces);

		// Any of bits 1, 2 and 4 shows the POD name; for example, requirements 1 (signature only)
		// still asks for a name.
		if ((requirements & 7) == 0)
		{
			findViewById(R.id.lblPodName).setVisibility(View.GONE);
			tfPodName.setVisibility(View.GONE);
		}
		if ((requirements & 8) == 0)
		{
			findViewById(R.id.lblPieces).setVisibility(View.GONE);
			tfPieces.setVisibility(View.GONE);
		}

		((Button)findViewById(R.id.btnEnter)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				enter();
			}
		});

		// With parameter 44 at 2 the jobs to complete can be changed; state 18 comes back here.
		Button btnJobs = (Button)findViewById(R.id.btnJobs);
		if (ParameterSet.getInt(44) == 2)
		{
			btnJobs.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// The current entries go out as a two-element array, which enterState reads
					// back on return; stateConfig is passed on so the mask survives the round
					// trip.
					stateOutput = new String[] { tfPodName.getText().toString(), tfPieces.getText().toString() };
					app.transitionState(PodUI.this, 18, stateConfig);
				}
			});
		}
		else
			btnJobs.setVisibility(View.GONE);
	}

	/**
	 * State 18 hands back the values entered before the jobs were chosen.
	 */
	@Override public void enterState(Object stateInput)
	{
		super.enterState(stateInput);

		// Only the first entry of this instance takes the handed-back values; later entries keep
		// what is on screen.
		if (!bInputRestored && stateInput instanceof String[] && ((String[])stateInput).length == 2)
		{
			tfPodName.setText(((String[])stateInput)[0]);
			tfPieces.setText(((String[])stateInput)[1]);
		}
		bInputRestored = true;
	}

	protected void enter()
	{
		ApplicationData data = app.getData();
		String podName = tfPodName.getText().toString().trim();
		String pieces = tfPieces.getText().toString().trim();

		// A required field that is empty after trimming only shows a dialog, and no job stop is
		// changed.
		if ((requirements & 7) != 0 && podName.length() == 0)
		{
			app.showOkDialog(ApplicationData.DIALOG_NO_POD_ENTERED, null, "Please enter the POD name.");
			return;
		}
		if ((requirements & 8) != 0 && pieces.length() == 0)
		{
			app.showOkDialog(ApplicationData.DIALOG_NO_POD_ENTERED, null, "Please enter the number of pieces.");
			return;
		}

		boolean bSign = (requirements & 1) != 0;
		GPSFix fix = null;
		IGPS gps = app.getDevice().getGPS();
		// The fix is needed only when the stops are completed here; with a signature to follow, no
		// fix is taken on this screen.
		if (!bSign)
		{
			fix = (gps != null) ? gps.getLastKnownLocation() : null;
			// A fake fix is refused unless the GPS allows fake locations; a null fix, from no GPS
			// or no known location, lets the completion go on without a position.
			if (fix != null && fix.bIsFakeLocation && !gps.allowFakeLocations())
			{
				app.showOkDialog(49, "Fake GPS detected", gps.getFakeLocationMessage());
				return;
			}
		}

		// One timestamp is used for every stop, each formatted in that stop's own time zone and
		// DST setting.
		Date podDate = new Date(EcUtil.currentTimeMillis());
		ApplicationData.JobStopEnumerator enu = data.getJobStopsToSetCompleted();
		while (enu.hasMoreElements())
		{
			JobStopItem jsi = (JobStopItem)enu.nextElement();
			jsi.PodName = podName;
			jsi.PodDateTime = EcUtil.getDateTimeStr(podDate, jsi.Timezone, jsi.bUsesDST, true, true);
			// The entered count replaces a blank or "0" count, and always the count of a pickup
			// stop ("P"); for example, a delivery stop that already holds 3 keeps 3.
			if ((requirements & 8) != 0 && (jsi.Pieces.trim().length() == 0 || jsi.Pieces.trim().equals("0") || jsi.StopType.equals("P")))
				jsi.Pieces = pieces;
			// Stops are completed here only when no signature follows; otherwise they carry only
			// the POD values until the signature step.
			if (!bSign)
				data.setJobStopComplete(jsi, fix);
		}
		// The enumerator is released only after the loop has finished.
		enu.release();

		if (bSign)
		{
			// With a signature to follow, the forms of config 2 come first (state 37), otherwise
			// state 22; nothing is committed or marked for sending yet.
			Object form = SupplementalFormHandler.getConfig(2);
			if (form != null)
				app.transitionState(37, form);
			else
				app.transitionState(22);
			return;
		}

		int iSendFlag = ParameterSet.getInt(5);
		// Data is marked for sending when parameter 5 is 0 or has bit position 2 set.
		if (iSendFlag == 0 || EcUtil.isBitSetAtPosition(2, iSendFlag))
			data.bSendData = true;
		// The forms and documents kept pending during the completion are committed only once the
		// stops are complete.
		data.commitPendingSupplementalForms();
		data.commitPendingDocsToSend();

		// The forms of config 6 come after the POD, if there are any; otherwise state 4 is entered
		// with TRUE.
		Object form = SupplementalFormHandler.getConfig(6);
		if (form != null)
			app.transitionState(37, form);
		else
			app.transitionState(4, EcUtil.TRUE);
	}

	/**
	 * Leaving drops the forms and documents kept pending for this completion.
	 */
	@Override public void onBackPressed()
	{
		ButtonListener abandon = new ButtonListener()
		{
			public void buttonPressed(Object o)
			{
				ApplicationData data = app.getData();
				data.removeAllPendingSupplementalForms();
				data.removeAllPendingDocsToSend();
				app.transitionState(13);
			}
		};
		// Nothing is dropped unless Yes is pressed; No leaves the screen as it is.
		app.showDialog(ApplicationData.DIALOG_ABANDON_POD, null, "Abandon POD?", new ButtonSpec.Yes(abandon), ButtonSpec.No.NoOp);
	}

	@Override public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// The D-pad centre key acts as Enter and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
		{
			enter();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
