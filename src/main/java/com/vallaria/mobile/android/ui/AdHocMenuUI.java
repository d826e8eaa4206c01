/*
 * Offers a two-item list that leads to either the ad hoc pickup or the ad hoc delivery screen,
 * chosen by list position.
 */
package com.vallaria.mobile.android.ui;

import android.view.View;
import android.widget.ListView;

import com.vallaria.mobile.R;

import java.util.Vector;

/***************************************************************************
 * <p>Purpose:  Provides menu to choose between ad hoc pickup and ad hoc delivery</p>
 */ 

public class AdHocMenuUI extends ListUI
{
	@Override
	protected void createUI()
	{
		super.createUI();
		
		ListView listview = getListView();
		listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Keeps the divider height at no less than 5, which separates the two rows.
		listview.setDividerHeight(Math.max(listview.getDividerHeight(), 5));
	}
	
	@Override
	protected void showUI(boolean bActive)
	{
		if (bActive) {
			Vector<String> vListItems = new Vector<String>();
			vListItems.addElement("Ad Hoc Pickup");
			vListItems.addElement("Ad Hoc Delivery");
			setListAdapter(new AlternatingColorAdapter<String>(this, R.layout.listitem, vListItems));
		}	
	}
	
	@Override
	public void onBackPressed() 
	{
		app.transitionState(5);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Positions follow the order in which showUI adds the items, so reordering there must be
		// mirrored here; any other position does nothing.
		switch(position) {
		case 0:
			app.transitionState(35);
			break;
			
		case 1:
			app.transitionState(36);
			break;
		}
	}
}
