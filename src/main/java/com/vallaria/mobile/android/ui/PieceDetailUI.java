/*
 * Shows the details of one piece from a job stop and lets the user toggle its action status.
 * enterState checks the nested input array, finds the job stop by ID in the application data,
 * takes the piece at the given index and hands it to the PieceDetailHandler. createUI wraps each
 * detail TextView in an ITextField and assigns it to the handler, so the handler fills the screen
 * through those fields. showUI then hides rows by parameter 196 and the handler's visibility flags
 * and copies the reference text into the title. The same handler also decides what the back key
 * does.
 */
package com.vallaria.mobile.android.ui;

import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import com.vallaria.mobile.Factory;
import com.vallaria.mobile.R;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.JobStopItem;
import com.vallaria.mobile.data.ParameterSet;
import com.vallaria.mobile.data.PieceDetailHandler;
import com.vallaria.mobile.data.PieceItem;
import com.vallaria.mobile.ui.ITextField;

public class PieceDetailUI extends UIActivityState {
	/**
	 * Built once by createDataHandler and kept across later entries; createUI and enterState both
	 * use it, so it must exist before either runs.
	 */
	private PieceDetailHandler dataHandler;
	private Button btnDoneNotDone;
	
	/**
	 * Expects stateInput shaped as { { JobStopID, pieceIndex }, ... }; each level is checked in
	 * turn, and a wrong type or short array throws IllegalArgumentException before any data is
	 * touched.
	 */
	@Override
	public void enterState(Object stateInput) {
		/*
			stateInput[0][0] = JobStopID (String)
			stateInput[0][1] = Piece.intData (Integer)
			stateInput[1], stateInput[2] are passed on to the data handler when present.
		*/

		if(!(stateInput instanceof Object[])) {
			throw new IllegalArgumentException("stateInput is not a Object[]");
		}

		Object[] input = (Object[])stateInput;
		if(input.length < 1) {
			throw new IllegalArgumentException("stateInput[].length < 1");
		}

		Object input0 = input[0];
		if(!(input0 instanceof Object[])) {
			throw new IllegalArgumentException("stateInput[0] is not a Object[]");
		}
		Object[] input00 = (Object[])input0;
		if(input00.length < 2) {
			throw new IllegalArgumentException("stateInput[0].length < 2");
		}

		Object input000 = input00[0];
		if(!(input000 instanceof String)) {
			throw new IllegalArgumentException("stateInput[0][0] is not a String");
		}
		Object input001 = input00[1];
		if(!(input001 instanceof Integer)) {
			throw new IllegalArgumentException("stateInput[0][1] is not a Integer");
		}

		String JobStopID = (String)input000;
		Integer pieceIndex = (Integer)input001;

		ApplicationData data = (ApplicationData)app.getData();
		// Linear search for the first stop with a matching ID; if none matches, the handler is not
		// loaded at all and the method still goes on to linkify and call super.enterState.
		for(int i = 0; i < data.vJobStops.size(); i++) {
			JobStopItem jobStop = (JobStopItem)data.vJobStops.elementAt(i);
			if(jobStop.JobStopID.equals(JobStopID)) {
				// pieceIndex is a position in the stop's vPieces, e.g. 0 for its first piece;
				// Vector.elementAt throws ArrayIndexOutOfBoundsException when it is out of range.
				PieceItem piece = (PieceItem)jobStop.vPieces.elementAt(pieceIndex);
				// With three or more entries the piece travels together with input[1] and
				// input[2]; otherwise the piece alone is loaded, so input[1] of a two-entry array
				// is not passed on.
				if(input.length > 2) {
					dataHandler.loadStateInput(new Object[] { piece, input[1], input[2] });
				} else {
					dataHandler.loadStateInput(piece);
				}
				break;
			}
		}
	  // linkify web URLs in 3 TextViews
	  Linkify.addLinks((TextView) findViewById(R.id.PieceDetailContainerReference), Linkify.WEB_URLS);
	  Linkify.addLinks((TextView) findViewById(R.id.PieceDetailDescription), Linkify.WEB_URLS);
	  Linkify.addLinks((TextView) findViewById(R.id.PieceDetailAlias), Linkify.WEB_URLS);
		super.enterState(stateInput);
	}

	/**
	 * Creates the handler only once; repeated calls keep the same instance and the fields already
	 * assigned to it.
	 */
	protected void createDataHandler() {
		if(dataHandler == null) {
			dataHandler = new PieceDetailHandler(app, true, true);
		}
	}

	/**
	 * Loads the layout and hands every detail view to the handler, wrapped by Factory for the
	 * current platform, so the handler writes values through ITextField rather than TextView.
	 */
	protected void createUI() {
		setContentView(R.layout.piecedetailui);

		TextView fieldPieceActionStatus	= (TextView)findViewById(R.id.PieceDetailActionStatus);
		TextView fieldPieceAction					= (TextView)findViewById(R.id.PieceDetailAction);
		TextView fieldReference						= (TextView)findViewById(R.id.PieceDetailReference);
		TextView fieldContainerReference	= (TextView)findViewById(R.id.PieceDetailContainerReference);
		TextView fieldContainerLevel2			= (TextView)findViewById(R.id.PieceDetailContainerLevel2);
		TextView fieldContainerLevel3			= (TextView)findViewById(R.id.PieceDetailContainerLevel3);
		TextView fieldPieceType						= (TextView)findViewById(R.id.PieceDetailPieceType);
		TextView fieldDescription					= (TextView)findViewById(R.id.PieceDetailDescription);
		TextView fieldPieceAlias					= (TextView)findViewById(R.id.PieceDetailAlias);
		TextView fieldDeclaredAmount			= (TextView)findViewById(R.id.PieceDetailDeclaredAmount);
		TextView fieldPiecePieces					= (TextView)findViewById(R.id.PieceDetailPieces);
		TextView fieldJob									= (TextView)findViewById(R.id.PieceDetailJob);
		TextView fieldStopNamePU					= (TextView)findViewById(R.id.PieceDetailNamePU);
		TextView fieldStopAddrPU					= (TextView)findViewById(R.id.PieceDetailAddrPU);
		TextView fieldStopNameDL					= (TextView)findViewById(R.id.PieceDetailNameDL);
		TextView fieldStopAddrDL					= (TextView)findViewById(R.id.PieceDetailAddrDL);
		TextView fieldPieceScanDateTime   = (TextView)findViewById(R.id.PieceDetailScanDateTime);
		
		TextView fieldPieceSendStatus = (TextView)findViewById(com.vallaria.mobile.R.id.PieceDetailSendStatus);
		
		int platform = app.getPlatform();
		dataHandler.fieldPieceActionStatus = (ITextField)Factory.wrap(platform, ITextField.class, fieldPieceActionStatus);
		dataHandler.fieldPieceAction = (ITextField)Factory.wrap(platform, ITextField.class, fieldPieceAction);
		dataHandler.fieldReference = (ITextField)Factory.wrap(platform, ITextField.class, fieldReference);
		dataHandler.fieldContainerReference = (ITextField)Factory.wrap(platform, ITextField.class, fieldContainerReference);
		dataHandler.fieldContainerLevel2 = (ITextField)Factory.wrap(platform, ITextField.class, fieldContainerLevel2);
		dataHandler.fieldContainerLevel3 = (ITextField)Factory.wrap(platform, ITextField.class, fieldContainerLevel3);
		dataHandler.fieldPieceType = (ITextField)Factory.wrap(platform, ITextField.class, fieldPieceType);
		dataHandler.fieldDescription = (ITextField)Factory.wrap(platform, ITextField.class, fieldDescription);
		dataHandler.fieldPieceAlias = (ITextField)Factory.wrap(platform, ITextField.class, fieldPieceAlias);
		dataHandler.fieldDeclaredAmount = (ITextField)Factory.wrap(platform, ITextField.class, fieldDeclaredAmount);
		dataHandler.fieldPiecePieces = (ITextField)Factory.wrap(platform, ITextField.class, fieldPiecePieces);
		dataHandler.fieldJob = (ITextField)Factory.wrap(platform, ITextField.class, fieldJob);
		dataHandler.fieldStopNamePU = (ITextField)Factory.wrap(platform, ITextField.class, fieldStopNamePU);
		dataHandler.fieldStopAddrPU = (ITextField)Factory.wrap(platform, ITextField.class, fieldStopAddrPU);
		dataHandler.fieldStopNameDL = (ITextField)Factory.wrap(platform, ITextField.class, fieldStopNameDL);
		dataHandler.fieldStopAddrDL = (ITextField)Factory.wrap(platform, ITextField.class, fieldStopAddrDL);
		dataHandler.fieldPieceScanDateTime = (ITextField)Factory.wrap(platform, ITextField.class, fieldPieceScanDateTime);
		
		dataHandler.fieldPieceSendStatus = (ITextField)Factory.wrap(platform, ITextField.class, fieldPieceSendStatus);
	  
		btnDoneNotDone = (Button)findViewById(R.id.btnDoneNotDone);

		// The toggle button is hidden and disabled when parameter 200 is above 0; otherwise it
		// works only when parameter 16 equals 1. For example 200 = 0 and 16 = 1 attaches the
		// listener, while 200 = 0 and 16 = 2 hides it.
		if(btnDoneNotDone != null) {
			if(ParameterSet.getInt(200) > 0)
			{
					btnDoneNotDone.setEnabled(false);
						btnDoneNotDone.setVisibility(View.GONE);
			}
			else
			{
				if(ParameterSet.getInt(16) == 1) {
					btnDoneNotDone.setOnClickListener(new View.OnClickListener() {
						 public void onClick(View v) {
							 // After toggling, the status and scan time fields are redrawn and the
							 // caption is refreshed from the handler, since the toggle may change
							 // what they show.
							 dataHandler.togglePieceActionStatus();
							 fieldPieceActionStatus.invalidate();
							 fieldPieceScanDateTime.invalidate();
							 btnDoneNotDone.setText(dataHandler.getToggleButtonText());
							 btnDoneNotDone.invalidate();
						 }				 
					});
				} else {
					btnDoneNotDone.setEnabled(false);
					btnDoneNotDone.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Reads the text the handler has put into fieldReference for both the window title and the
	 * header; nothing happens when show is false.
	 */
	protected void showUI(boolean show) {
		if(show) {
			showHideFields();
			this.setTitle(dataHandler.fieldReference.getText());
			((TextView)findViewById(R.id.lblPieceDetailPieceHeader)).setText(dataHandler.fieldReference.getText());
			btnDoneNotDone.setText(dataHandler.getToggleButtonText());
		}
	}
	
	/**
	 * Only ever sets views to GONE, never back to VISIBLE, so a row hidden on one call stays
	 * hidden on later calls; each group hides both its TextViews and their table rows.
	 */
	private void showHideFields() {
		// Container Level 2 & 3 are hidden when parameter 196 is 0
		if(ParameterSet.getInt(196) == 0) {
			((TextView)findViewById(R.id.PieceDetailContainerLevel2)).setVisibility(View.GONE);
			((TableRow)findViewById(R.id.row4)).setVisibility(View.GONE);
			
			((TextView)findViewById(R.id.PieceDetailContainerLevel3)).setVisibility(View.GONE);
			((TableRow)findViewById(R.id.row5)).setVisibility(View.GONE);
		}
		
		// PickUp Stop Detail
		if(!dataHandler.bPickupStopVisible) {
			((TextView)findViewById(R.id.PieceDetailNamePU)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.PieceDetailAddrPU)).setVisibility(View.GONE);
			((TableRow)findViewById(R.id.row12)).setVisibility(View.GONE);
			((TableRow)findViewById(R.id.row13)).setVisibility(View.GONE);
		}

		// Delivery Stop Detail
		if(!dataHandler.bDeliveryStopVisible) {
			((TextView)findViewById(R.id.PieceDetailNameDL)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.PieceDetailAddrDL)).setVisibility(View.GONE);
			((TableRow)findViewById(R.id.row14)).setVisibility(View.GONE);
			((TableRow)findViewById(R.id.row15)).setVisibility(View.GONE);
		}
	}

	/**
	 * The handler decides where back leads, given this activity plus the current stateConfig and
	 * stateInput.
	 */
	public void onBackPressed() {
		dataHandler.backButtonPressed(this, stateConfig, stateInput);
	}
}
