/*
 * Lists the pieces chosen by an integer filter and opens a piece's details when one is tapped.
 * initState reads the filter from stateConfig, the PieceListHandler is built from it, and showUI
 * fills the list from the handler's piece vector.
 */
package com.vallaria.mobile.android.ui;

import android.view.View;
import android.widget.ListView;

import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.R;
import com.vallaria.mobile.data.EcListItem;
import com.vallaria.mobile.data.PieceItem;
import com.vallaria.mobile.data.PieceListHandler;

import java.util.Vector;

public class PieceListUI extends ListUI {
	private PieceListHandler dataHandler;
	private int pieceFilter;

	/**
	 * pieceFilter must be set before createDataHandler runs, since the handler is built from it; a
	 * null or non-Integer config throws IllegalArgumentException.
	 */
	public void initState(IApplication iApplication, int stateId, Object stateConfig) {
		if(stateConfig == null) {
			throw new IllegalArgumentException("stateConfig is null");
		}
		if(!(stateConfig instanceof Integer)) {
			throw new IllegalArgumentException("stateConfig is not a Integer");
		}
		pieceFilter = ((Integer)stateConfig).intValue();

		super.initState(iApplication, stateId, stateConfig);
	}

	protected void createDataHandler() {
		if(dataHandler == null) {
			dataHandler = new PieceListHandler(app, pieceFilter);
		}
	}
	
	protected void createUI() {
		super.createUI();

		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		ListView lv = getListView();
		// Keeps the divider at least 5 pixels: a height of 2 becomes 5, while 8 stays 8.
		int dh = Math.max(lv.getDividerHeight(), 5);
		lv.setDividerHeight(dh);
		
		this.setTitle(dataHandler.getTitle());
	}

	protected void showUI(boolean show) {
		if(show) {
			Vector pieces = dataHandler.getPieceList();
			setListAdapter(new AlternatingColorAdapter(this, R.layout.listitem, pieces));
		}
	}

	public void onBackPressed() {
		app.transitionState(5);
	}

	/**
	 * Only PieceItem entries react; the output { { JobStopID, intData } } has the nested shape
	 * PieceDetailUI.enterState checks, and the current stateConfig goes along with state 17.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		EcListItem item = (EcListItem)l.getItemAtPosition(position);
		if(item.objData instanceof PieceItem) {
			stateOutput = new Object[] {
				new Object[] { ((PieceItem)item.objData).JobStopID, new Integer(item.intData) }
			};
			app.transitionState(17, stateConfig);
		}
	}
}
