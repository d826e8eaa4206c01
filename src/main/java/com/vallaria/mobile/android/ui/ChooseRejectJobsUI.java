/*
 * Lists the job stops with checkboxes so several can be picked for rejection. The Select button's
 * caption doubles as the selection state. showUI reads that caption when rebuilding the list, so a
 * refreshed list keeps the current all-checked or all-unchecked choice. Reject joins the checked
 * job IDs and passes them on as the screen's output.
 */
package com.vallaria.mobile.android.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.vallaria.mobile.R;
import com.vallaria.mobile.data.EcListItem;
import com.vallaria.mobile.data.JobStopListHandler;

import java.util.Vector;

public class ChooseRejectJobsUI extends ListUI
{
	private Button btnSelect;
	private JobStopListHandler dataHandler;

	@Override
	protected void createDataHandler()
	{
		if(dataHandler==null)
		{
			dataHandler = new JobStopListHandler(app);
		}
	}

	@Override
	protected void createUI()
	{
		super.createUI(R.layout.chooserejectjobsui);
		btnSelect = (Button)findViewById(R.id.btnSelect);
		if(btnSelect != null)
		{
			// Starting with Unselect All matches the list being built fully checked.
			btnSelect.setText("Unselect All");
			btnSelect.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					StopListAdapter adapter = (StopListAdapter)getListAdapter();
					// A caption of Unselect All means everything is checked, so a click clears all
					// checks and switches the caption to Select All; the next click does the
					// reverse.
					boolean b = btnSelect.getText().equals("Unselect All");
					
					adapter.setAllChecked(!b);
					btnSelect.setText( b ? "Select All" : "Unselect All");
				}
			});
		}
		Button btnReject = (Button)findViewById(R.id.btnReject);
		if(btnReject != null)
		{
			btnReject.setText("Reject Selected");
			btnReject.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					StopListAdapter adapter = (StopListAdapter)getListAdapter();
					String strJobIDs = "";
					
					for(int i=0;i<adapter.getCount();i++)
					{
						EcListItem item = adapter.getItem(i);
						if(item.bChecked)
						{
							// IDs are joined with '!' separators; for example, checked jobs 12 and
							// 40 give 12!40.
							if(strJobIDs.length()>0)
							{
								strJobIDs += "!";
							}
							strJobIDs += Integer.toString(item.intData);
						}
					}
					if(strJobIDs.length()>0)
					{
						// The joined IDs are stored in stateOutput before the transition; with
						// nothing checked a dialog is shown and the screen stays.
						stateOutput = strJobIDs;
						app.transitionState(3,new Integer(1000005));
					}
					else app.showOkDialog(6, null, "No jobs selected to reject");
				}
			});
		}
		ListView lv = getListView();
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// The divider is raised to at least 5 pixels but never reduced.
		lv.setDividerHeight(Math.max(lv.getDividerHeight(), 5));
	}
	@Override
	protected void showUI(boolean bShow)
	{
		if(bShow)
		{
			setTitle("Select Jobs to Reject");
			
			boolean bAllChecked = btnSelect.getText().equals("Unselect All");
			// The list is fetched anew each time the screen is shown, with its checks set from the
			// button caption.
			Vector<EcListItem> stopList = dataHandler.getStopList(true,bAllChecked);
			setListAdapter(new StopListAdapter(app,this,stopList,true));
		}
	}
	@Override
	public void onBackPressed()
	{
		app.transitionState(5);
	}
}
