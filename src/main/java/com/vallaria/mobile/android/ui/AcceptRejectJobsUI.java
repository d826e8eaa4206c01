/*
 * Lists newly assigned jobs with checkboxes so the driver can accept or reject the checked ones
 * together. Each activation rebuilds the adapter from the handler's filtered stop list and titles
 * the screen with its count. Checking an item lets the handler set linked checkboxes before the
 * adapter redraws them. Both buttons pass the current adapter to the same handler call, differing
 * only in the accept flag, and the back key is consumed so the screen cannot be left without a
 * decision.
 */
package com.vallaria.mobile.android.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.vallaria.mobile.IAssociatedObjectList;
import com.vallaria.mobile.R;
import com.vallaria.mobile.data.AcceptRejectJobsHandler;
import com.vallaria.mobile.data.EcListItem;

import java.util.Vector;

public class AcceptRejectJobsUI extends ListUI
{
	private AcceptRejectJobsHandler dataHandler;

	@Override
	protected void createDataHandler()
	{
		// The handler is created once and reused on later calls.
		if (dataHandler == null)
			dataHandler = new AcceptRejectJobsHandler(app);
	}
	
	@Override
	protected void createUI()
	{
		super.createUI(R.layout.acceptrejectjobsui);
		Button btnAccept = (Button)findViewById(R.id.btnAccept);
		if (btnAccept != null)
		{
			btnAccept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dataHandler.acceptRejectJobs(AcceptRejectJobsUI.this, (StopListAdapter)AcceptRejectJobsUI.this.getListAdapter(), true);
				}
			});
		}
		
		Button btnReject = (Button)findViewById(R.id.btnReject);
		if (btnReject != null)
		{
			btnReject.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dataHandler.acceptRejectJobs(AcceptRejectJobsUI.this, (StopListAdapter)AcceptRejectJobsUI.this.getListAdapter(), false);
				}
			});
		}
	}
	
	@Override
	protected void showUI(boolean bActive)
	{
		if (bActive) {
			// Three filtered stops give the title "3 New Jobs".
			Vector<EcListItem> filteredStopList = dataHandler.getStopList(true);
			setTitle(Integer.toString(filteredStopList.size()) + " New Jobs");
			StopListAdapter.ICheckboxListener checkboxListener = new StopListAdapter.ICheckboxListener() {

				@Override
				public void onCheckedStateChanged(boolean isChecked,
						IAssociatedObjectList linkedListItems, EcListItem clickedListItem) {
					dataHandler.setLinkedCheckboxes(clickedListItem, linkedListItems);
					((StopListAdapter)getListAdapter()).refreshCheckboxes();
				}
				
			};
			StopListAdapter listAdapter = new StopListAdapter(app, this, filteredStopList, true, checkboxListener);
			setListAdapter(listAdapter);
		}	
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg)
	{
		// Returning true consumes the back key, so the superclass never handles it.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		return super.onKeyUp(keyCode, msg);
	}	
}
