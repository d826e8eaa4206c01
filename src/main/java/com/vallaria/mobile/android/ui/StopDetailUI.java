/*
 * Shows the selected stop as a set of tabs and lets the driver open maps, dial phone numbers and
 * open order documents from them. The activity creates one StopDetailHandler, and every tab
 * fragment reads it from the host activity, stores wrapped views of its own layout into the
 * handler's fields, then calls handler methods that fill those views. The handler's jobStopIndex
 * is state shared by all job-specific tabs: a JobSelectedListener changes it when the user picks a
 * job in a tab's spinner and then refreshes that tab. createUI reads dataHandler, so
 * createDataHandler must run before it.
 */
package com.vallaria.mobile.android.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IFile;
import com.vallaria.mobile.R;
import com.vallaria.mobile.android.EcMobileAndroid;
import com.vallaria.mobile.data.Address;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.EcListItem;
import com.vallaria.mobile.data.JobInfo;
import com.vallaria.mobile.data.JobStopInfo;
import com.vallaria.mobile.data.JobStopItem;
import com.vallaria.mobile.data.OrderDocItem;
import com.vallaria.mobile.data.ParameterSet;
import com.vallaria.mobile.data.StopDetailHandler;
import com.vallaria.mobile.data.StopItem;
import com.vallaria.mobile.ui.ILabel;

import java.io.File;

//---------------------------------------------------------------------------
// StopDetailUI
//---------------------------------------------------------------------------

public class StopDetailUI extends TabActivityState
{	
	/**
	 * Tags passed to newTabSpec; each tab needs a tag distinct from the others so the tab host can
	 * tell them apart.
	 */
	private static final String TAG_TAB1 = "StopDetailUITabStop";
	private static final String TAG_TAB2 = "StopDetailUITabJobs";
	private static final String TAG_TAB3 = "StopDetailUITabMore";
	private static final String TAG_TAB4 = "StopDetailUITabNotes";
	private static final String TAG_TAB5 = "StopDetailUITabDocs";
	
	/**
	 * Shared by the activity and all tab fragments; fragments reach it through the enclosing
	 * activity and assign their view wrappers into it.
	 */
	private StopDetailHandler dataHandler;
	
	/**
	 * Creates the handler once; later calls keep the existing instance, so wrappers already stored
	 * by fragments are not lost.
	 */
	@Override protected void createDataHandler()
	{
		if (dataHandler == null)
			dataHandler = new StopDetailHandler(app);
	}
	
	/**
	 * Builds the tab set from current data: the title is the selected stop's address, or empty
	 * when no stop is selected.
	 */
	@Override public void createUI()
	{
		ApplicationData data = app.getData();
		StopItem selectedStop = data.getSelectedStop();
		String title = "";
		if (selectedStop != null)
			title = selectedStop.getAddress();
		
		setTitle(title);
		
		// When an on-demand job exists the first tab is labelled "Job" and no Jobs tab is added,
		// so tab positions after the first shift by one.
		boolean bOnDemandJob = (data.getOnDemandJob() != null);
		
		// Stop tab
		tabManager.addTab(tabHost.newTabSpec(TAG_TAB1).setIndicator((bOnDemandJob) ? "Job" : "Stop"), StopTab.class, null);
		
		if (!bOnDemandJob)
		{
			// Jobs tab
			title = "Jobs";
			// The label carries the job count, e.g. a stop with numJobStops 3 gives "Jobs (3)";
			// with no selected stop it stays plain "Jobs".
			if (selectedStop != null)
				title = title + " (" + selectedStop.numJobStops + ")";

			tabManager.addTab(tabHost.newTabSpec(TAG_TAB2).setIndicator(title), JobsTab.class, null);
		}
		
		tabManager.addTab(tabHost.newTabSpec(TAG_TAB3).setIndicator("More"), MoreTab.class, null);
		tabManager.addTab(tabHost.newTabSpec(TAG_TAB4).setIndicator("Notes"), NotesTab.class, null);
		
		// The Docs tab needs both parameter 195 above zero and at least one document;
		// getDocuments(false) is used here only for the count, e.g. 2 documents give "Docs (2)".
		if (ParameterSet.getInt(195) > 0)
		{
			int nDocuments = dataHandler.getDocuments(false).size();
			if (nDocuments > 0)
				tabManager.addTab(tabHost.newTabSpec(TAG_TAB5).setIndicator("Docs (" + EcUtil.valueOf(nDocuments) + ")"), DocumentsTab.class, null);
		}
		
		// Opens on the first tab whichever tabs were added.
		tabHost.setCurrentTab(0);
	}
	
	@Override protected void showUI(boolean bShow)
	{
		// The notes dialog check runs only when the UI becomes visible, after the base class has
		// shown it.
		super.showUI(bShow);
		if (bShow)
		{
			app.getData().checkShowNotesDialog();
		}
	}

	/**
	 * Parameter 51 picks the back target: value 1 goes to state 5, any other value to state 11.
	 */
	@Override public void onBackPressed()
	{
		int backButton = ParameterSet.getInt(51);	
		if (backButton == 1)
			app.transitionState(5);
		else 
			app.transitionState(11);
	}
	
	/**
	 * The D-pad center key always goes to state 5 and reports the event as handled; other keys
	 * fall through to the base class.
	 */
	@Override public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_DPAD_CENTER:
			app.transitionState(5);
			return true;
		default:
			return super.onKeyUp(keyCode, event);
		}
	}
	
	/**
	 * Turns an address label into a link that addrLinkListener can open on a map. Nothing happens
	 * for a null view or address, or when mapAddressOK rejects the parts. The address parts are
	 * stored as view tags keyed by the label ids so the single shared listener can read them back
	 * from whichever view was tapped.
	 */
	protected void makeAddressClickable(TextView v, Address a)
	{
		if ((v == null) || (a == null))
			return;

		ApplicationData data = app.getData();
		
		if (data.mapAddressOK(a.getAddress(), a.getCity(), a.getState(), a.getZip()))
		{	
			// The spans run from 0 to the full length, so the whole label text is underlined and
			// recoloured, not just part of it.
			SpannableString spannable = new SpannableString(v.getText());
			spannable.setSpan(new UnderlineSpan(), 0, spannable.length(), 0);
			spannable.setSpan(new ForegroundColorSpan(0xFF8888FF), 0, spannable.length(), 0);
			v.setText(spannable);
			
			v.setTag(R.id.lblAddr, a.getAddress());
			v.setTag(R.id.lblCity, a.getCity());
			v.setTag(R.id.lblState, a.getState());
			v.setTag(R.id.lblZip, a.getZip());
			
			// Coordinates are stored only for JobStopItem and StopItem; for any other Address type
			// the latitude and longitude tags stay unset and the click listener passes NaN
			// instead.
			if (a instanceof JobStopItem)
			{
				JobStopItem jobStop = (JobStopItem) a;
				v.setTag(R.id.latitude, Double.valueOf(jobStop.latitude));
				v.setTag(R.id.longitude, Double.valueOf(jobStop.longitude));
			}
			else if (a instanceof StopItem)
			{
				StopItem stop = (StopItem) a;
				v.setTag(R.id.latitude, Double.valueOf(stop.getLatitude()));
				v.setTag(R.id.longitude, Double.valueOf(stop.getLongitude()));
			}
			v.setOnClickListener(addrLinkListener);
		}
	}
	
	/**
	 * Styles a phone label like an address link and routes taps to phoneLinkListener; a null view
	 * or empty text leaves the label untouched, so it must be called after the number has been
	 * set.
	 */
	protected void makePhoneClickable(TextView v)
	{
		if ((v != null) && !EcUtil.isNullEmpty(v.getText().toString()))
		{	
			SpannableString spannable = new SpannableString(v.getText());
			spannable.setSpan(new UnderlineSpan(), 0, spannable.length(), 0);
			spannable.setSpan(new ForegroundColorSpan(0xFF8888FF), 0, spannable.length(), 0);
			v.setText(spannable);
			v.setOnClickListener(phoneLinkListener);
		}
	}
	
	/**
	 * Shared by the Enter buttons of the Stop, More and Notes tabs; a tap selects the current stop
	 * through the handler.
	 */
	private View.OnClickListener enterButtonListener = new View.OnClickListener()
	{			
		public void onClick(View v)
		{
			dataHandler.selectStop();
		}
	};
	
	/**
	 * Reads the tags set by makeAddressClickable and opens the map dialog. It acts only when
	 * parameter 73 is above zero and the address, city and zip tags are Strings; the state tag may
	 * be null.
	 */
	private View.OnClickListener addrLinkListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (ParameterSet.getInt(73) > 0)
			{
				Object addr = v.getTag(R.id.lblAddr);
				Object city = v.getTag(R.id.lblCity);
				Object state = v.getTag(R.id.lblState);
				Object zip = v.getTag(R.id.lblZip);
				Object latitude = v.getTag(R.id.latitude);
				Object longitude = v.getTag(R.id.longitude);

				if ((addr instanceof String) && (city instanceof String) && ((state == null) || state instanceof String) && (zip instanceof String))
				{
					// Both coordinates must be Double to be passed; if either is missing, NaN goes
					// in for both and the dialog works from the address text alone.
					if ((latitude instanceof Double) && (longitude instanceof Double))	// includes null check
					{
						((EcMobileAndroid) app).showMapDialog(StopDetailUI.this,
								(String)addr, (String)city, (String)state, (String)zip, 
								((Double) latitude).doubleValue(), ((Double) longitude).doubleValue(), 13);
						// Notes dialog redisplay is requested only when parameter 64 equals 2;
						// both branches set it the same way.
						app.getData().bRedisplayNotesDialog = (ParameterSet.getInt(64) == 2);
					}
					else
					{
						((EcMobileAndroid) app).showMapDialog(StopDetailUI.this, 
								(String)addr, (String)city, (String)state, (String)zip, Double.NaN, Double.NaN, 13);
						app.getData().bRedisplayNotesDialog = (ParameterSet.getInt(64) == 2); 
					}
				}
			}
		}
	};
	
	/**
	 * Dials the number shown in the tapped label. A non-TextView or text that parses to an empty
	 * number does nothing, and the call event is logged before the dialer opens.
	 */
	private View.OnClickListener phoneLinkListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (!(v instanceof TextView))
				return;
			
			String phoneFormat = ((TextView) v).getText().toString();
			String phoneNumber = EcUtil.parsePhoneNumber(phoneFormat);
			if (EcUtil.isNullEmpty(phoneNumber))
				return;
			
			ApplicationData data = app.getData();
			// The event carries the formatted text as displayed, not the parsed digits.
			data.sendPhoneCallEvent(data.getSelectedStop(), phoneFormat);
			
			// The preference is compared case-insensitively, so "no" or "NO" also add the "*67"
			// prefix.
			if ("No".equalsIgnoreCase(data.UserPrefSendCallerID))
				phoneNumber = "*67" + phoneNumber;
			
			// ACTION_DIAL opens the dialer with the number filled in rather than placing the call
			// directly; when no dialer exists the exception is only printed.
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:" + phoneNumber));
			try
			{
				startActivity(callIntent);
			}
			catch (ActivityNotFoundException e)
			{
				e.printStackTrace();
			}
		}
	};
	
    //-----------------------------------------------------------------------
    // StopTab
    //-----------------------------------------------------------------------
    
    public static class StopTab extends Fragment
    {
        /**
         * Builds the Stop tab from one of two layouts. With an on-demand job it fills pickup
         * fields and a second set of DL fields, then makes the first and last job stop addresses
         * tappable. Otherwise parameter 92 decides which optional rows appear; a hidden row gets
         * no wrapper assigned in the handler here.
         */
        @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            StopDetailUI activity = (StopDetailUI) getActivity();
            ApplicationData data = activity.app.getData();
            StopDetailHandler handler = activity.dataHandler;
            View view;
            
            JobInfo jobInfo = data.getOnDemandJob();
            if (jobInfo != null)
            {
            	view = inflater.inflate(R.layout.stopdetailuiondemandtabinfo, container, false);

    			handler.stopName = new TextFieldWrapper((TextView) view.findViewById(R.id.lblName));
    			handler.stopAddress = new TextFieldWrapper((TextView) view.findViewById(R.id.lblAddr));
    			handler.stopCity = new TextFieldWrapper((TextView) view.findViewById(R.id.lblCity));
    			handler.stopZip = new TextFieldWrapper((TextView) view.findViewById(R.id.lblZip));
    			handler.stopRoom = new TextFieldWrapper((TextView) view.findViewById(R.id.lblRoom));
    			handler.stopScheduledDate = new TextFieldWrapper((TextView) view.findViewById(R.id.lblDateTime));
    			
    			handler.stopNameDL = new TextFieldWrapper((TextView) view.findViewById(R.id.lblName2));
    			handler.stopAddressDL = new TextFieldWrapper((TextView) view.findViewById(R.id.lblAddr2));
    			handler.stopCityDL = new TextFieldWrapper((TextView) view.findViewById(R.id.lblCity2));
    			handler.stopZipDL = new TextFieldWrapper((TextView) view.findViewById(R.id.lblZip2));
    			handler.stopRoomDL = new TextFieldWrapper((TextView) view.findViewById(R.id.lblRoom2));
    			handler.stopScheduledDateDL = new TextFieldWrapper((TextView) view.findViewById(R.id.lblDateTime2));
    			
    			// The on-demand variant passes the pickup label wrapper to setTabInfoValues; the
    			// regular layout uses the no-argument overload.
    			handler.setTabInfoValues(new TextFieldWrapper((TextView) view.findViewById(R.id.lblPickup)));
    			
    			if (ParameterSet.getInt(73) > 0)
    			{
    				JobStopInfo firstJobStop = jobInfo.getFirstJobStop(data);
    				activity.makeAddressClickable((TextView) view.findViewById(R.id.lblAddr), firstJobStop);
    				JobStopInfo lastJobStop = jobInfo.getLastJobStop(data);
    				activity.makeAddressClickable((TextView) view.findViewById(R.id.lblAddr2), lastJobStop);
    			}
            }
            else
            {
            	view = inflater.inflate(R.layout.stopdetailuitabinfo, container, false);
            
            	// Fill-viewport lets the scroll view stretch to the screen height so the buttons
            	// can sit at the bottom when content is short.
            	if (view instanceof ScrollView)
            		((ScrollView) view).setFillViewport(true); // let buttons move to bottom if space

            	handler.stopName = new TextFieldWrapper((TextView) view.findViewById(R.id.lblName));
            	handler.stopAddress = new TextFieldWrapper((TextView) view.findViewById(R.id.lblAddr));
            	handler.stopCity = new TextFieldWrapper((TextView) view.findViewById(R.id.lblCity));
            	handler.stopZip = new TextFieldWrapper((TextView) view.findViewById(R.id.lblZip));
            	handler.stopRoom = new TextFieldWrapper((TextView) view.findViewById(R.id.lblRoom));
            	handler.stopScheduledDate = new TextFieldWrapper((TextView) view.findViewById(R.id.lblDateTime));

            	// A value of exactly 1 on its own turns on the See, Early, Late, Pieces, Weight
            	// and Site rows whatever isBitSetAtPosition reports; Service, Package, Priority
            	// and Phone depend only on their bit.
            	int activeParams = ParameterSet.getInt(92);
            	if (EcUtil.isBitSetAtPosition(2, activeParams) || (activeParams == 1))
            		handler.stopSee = new TextFieldWrapper((TextView) view.findViewById(R.id.lblSee));
            	else
            		view.findViewById(R.id.rowSee).setVisibility(View.GONE);

            	if (EcUtil.isBitSetAtPosition(3, activeParams) || (activeParams == 1))
            		handler.stopEarly = new TextFieldWrapper((TextView) view.findViewById(R.id.lblEarlyDateTime));
            	else
            		view.findViewById(R.id.rowEarly).setVisibility(View.GONE);
            	
            	if (EcUtil.isBitSetAtPosition(4, activeParams) || (activeParams == 1))
            		handler.stopLate = new TextFieldWrapper((TextView) view.findViewById(R.id.lblLateDateTime));
            	else
            		view.findViewById(R.id.rowLate).setVisibility(View.GONE);
            	
            	if (EcUtil.isBitSetAtPosition(5, activeParams) || (activeParams == 1))
            		handler.stopPieces = new TextFieldWrapper((TextView) view.findViewById(R.id.lblPieces));
            	else
            		view.findViewById(R.id.rowPieces).setVisibility(View.GONE);
            	
            	if (EcUtil.isBitSetAtPosition(6, activeParams) || (activeParams == 1))
            		handler.stopWeight = new TextFieldWrapper((TextView) view.findViewById(R.id.lblWeight));
            	else
            		view.findViewById(R.id.rowWeight).setVisibility(View.GONE);

            	if (EcUtil.isBitSetAtPosition(7, activeParams))
            		handler.stopService = new TextFieldWrapper((TextView) view.findViewById(R.id.lblService));
            	else
            		view.findViewById(R.id.rowService).setVisibility(View.GONE);

            	if (EcUtil.isBitSetAtPosition(8, activeParams))
            		handler.stopPackage = new TextFieldWrapper((TextView) view.findViewById(R.id.lblPackage));
            	else
            		view.findViewById(R.id.rowPackage).setVisibility(View.GONE);
            	
            	if (EcUtil.isBitSetAtPosition(9, activeParams) || (activeParams == 1))
            		handler.stopSite = new TextFieldWrapper((TextView) view.findViewById(R.id.lblSite));
            	else
            		view.findViewById(R.id.rowSite).setVisibility(View.GONE);
            	
            	if (EcUtil.isBitSetAtPosition(10, activeParams))
            		handler.stopPriority = new TextFieldWrapper((TextView) view.findViewById(R.id.lblPriority));
            	else
            		view.findViewById(R.id.rowPriority).setVisibility(View.GONE);
            	
            	// Stays null when the phone row is hidden, which skips the link setup below.
            	TextView lblStopPhone = null;
            	if (EcUtil.isBitSetAtPosition(11, activeParams))
            	{
            		lblStopPhone = (TextView) view.findViewById(R.id.lblStopPhone);
            		handler.stopPhone = new TextFieldWrapper(lblStopPhone);
            	}
            	else
            		view.findViewById(R.id.rowPhone).setVisibility(View.GONE);

            	// Values are filled before link styling because makePhoneClickable and the address
            	// spannable both copy the current label text; styling an empty label would leave
            	// it unlinked.
            	handler.setTabInfoValues();

            	if (lblStopPhone != null)
            	{
            		// Parameter 172 above zero routes taps through phoneLinkListener, which logs a
            		// call event and may add a prefix; otherwise Linkify creates plain phone
            		// links.
            		if (ParameterSet.getInt(172) > 0)
            			activity.makePhoneClickable(lblStopPhone);
            		else
            			Linkify.addLinks(lblStopPhone, Linkify.PHONE_NUMBERS);
            	}

            	if (ParameterSet.getInt(73) > 0)
            	{
            		StopItem selectedStop = data.getSelectedStop();
            		activity.makeAddressClickable((TextView) view.findViewById(R.id.lblAddr), selectedStop);
            	}
            }
            
            // Both layouts carry the acknowledge and complete buttons; initButtons runs after the
            // wrappers are stored since it works through them.
            Button ack_button = (Button) view.findViewById(R.id.btnAck);
            Button btnComplete = (Button) view.findViewById(R.id.btnStopComplete);
            handler.ackButton = new ButtonWrapper(ack_button);
            handler.stopCompleteButton = new ButtonWrapper(btnComplete);
            handler.initButtons();
            
            // The Enter button may be absent from the layout; it is hidden when parameter 51 is 1,
            // the same setting that sends the back key to state 5.
            Button button = (Button) view.findViewById(R.id.btnEnter);
			if (button != null)
			{
				if (ParameterSet.getInt(51) == 1)
					button.setVisibility(View.GONE);
				else
					button.setOnClickListener(activity.enterButtonListener);
			}
            
            return view;
        }
    }
	
	//-----------------------------------------------------------------------
    // JobSpecificTab nested class
    //-----------------------------------------------------------------------
        
    public static abstract class JobSpecificTab extends Fragment
    {
    	protected abstract void setTabValues();    	
    	    	
    	/**
    	 * Tells user picks from programmatic selections: onTouch raises a flag, and only a
    	 * selection that follows a touch changes jobStopIndex. Being an inner class, it refreshes
    	 * the fragment that created it through setTabValues.
    	 */
    	protected class JobSelectedListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener
    	{
    		private boolean bUserSelected = false;
    		private StopDetailUI activity;
    		private StopDetailHandler dataHandler;
    		
    		private JobSelectedListener(StopDetailUI activity) 
    		{
    			this.activity = activity;
    			this.dataHandler = activity.dataHandler;
    		}
    		
    		public void onItemSelected(AdapterView<?> parent,
				View view, int position, long id)
    		{
    			// Entries that are not EcListItem are ignored, and selecting the entry whose
    			// intData already equals jobStopIndex does nothing, which also ends the loop
    			// started by setSelection below.
    			Object o = parent.getItemAtPosition(position);
    			if (o instanceof EcListItem)
    			{
    				EcListItem item = (EcListItem) o;
    				if (dataHandler.jobStopIndex == item.intData)
    					return;

    				// The flag is cleared before updating so the next programmatic selection is
    				// not taken as a user pick.
    				if (bUserSelected)
    				{
    					bUserSelected = false;
    					dataHandler.jobStopIndex = item.intData;
    					setTabValues();
    				}
    				else
    				{
    					// Select the correct entry
    					for (int ii = 0; ii < parent.getCount(); ++ii)
    					{
    						o = parent.getItemAtPosition(ii);
    						if (o instanceof EcListItem)
    							if (dataHandler.jobStopIndex == ((EcListItem) o).intData)
    							{
    								parent.setSelection(ii);
    								return;
    							}
    					}
    				}
    			}
    		}

    		public void onNothingSelected(AdapterView<?> parent) 
    		{
    			// Do nothing
    		}

    		/**
    		 * Returning false leaves the touch unconsumed so the spinner still opens normally.
    		 */
    		public boolean onTouch(View v, MotionEvent event) 
    		{
    			bUserSelected = true;
    			return false;
    		}
    	}
    }

    //-----------------------------------------------------------------------
    // JobsTab
    //-----------------------------------------------------------------------
    
    public static class JobsTab extends JobSpecificTab
    {
    	/**
    	 * Holds the job stops of the selected job; null until onCreateView runs, which
    	 * setTabValues checks for.
    	 */
    	private ArrayAdapter<JobStopInfo> adapter;
    	
        @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            StopDetailUI activity = (StopDetailUI) getActivity();
            ApplicationData data = activity.app.getData();
            StopDetailHandler handler = activity.dataHandler;
            View view = inflater.inflate(R.layout.stopdetailuitabjobs, container, false);

            Spinner cbJob = (Spinner) view.findViewById(R.id.spStopDetailJobsJob);
            handler.jobsHeader = new TextFieldWrapper((TextView) view.findViewById(R.id.lblStopDetailJobsHeader));
            handler.jobsCbJob = new ChoiceBoxWrapper(cbJob);
            
            ListView listView = (ListView) view.findViewById(R.id.listJobs);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Keeps the divider at least 5 pixels high, using the theme value when it is larger.
            listView.setDividerHeight(Math.max(listView.getDividerHeight(), 5));
            
            adapter = new ArrayAdapter<JobStopInfo>(listView.getContext(), R.layout.stopdetailuitabjobsitem) 
            {
            	private LayoutInflater inflater;
            	
            	public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent)
            	{
            		if (inflater == null)
            			inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            		
            		// A recycled view is reused only when its id is the item layout's root id; any
            		// other view gets a fresh inflation.
            		if ((convertView == null) || (convertView.getId() != R.id.stopdetailuitabjobsitem))
            		{
            			convertView = inflater.inflate(R.layout.stopdetailuitabjobsitem, null);
            		}
            			
            		// Make sure we got an entry
            		JobStopInfo item = getItem(position);
            		// A null entry shows a placeholder message and skips all other fields.
            		if (item == null)
            		{
            			((TextView) convertView.findViewById(R.id.lblThisStop)).setText("Stop info not available");
            			return convertView;
            		}
            		
            		// Set the stop type
            		String actionValue = "";
            		// 0x80000000 marks "no colour chosen": stop types other than P, D and B get an
            		// empty label and keep their existing text colour.
            		int actionColor = 0x80000000;
            		if (item.StopType.equals("P"))
            		{
            			actionValue = "Pickup";
            			actionColor = 0xFF22DD22;	// green
            		}
            		else if (item.StopType.equals("D"))
            		{
            			actionValue = "Deliver";
            			actionColor = 0xFFFF5555;	// light red
            		}
            		else if (item.StopType.equals("B"))
            		{
            			actionValue = "Deliver and Pickup";
            			actionColor = 0xFFDDDD22;	// yellow
            		}
            		
            		TextView lblAction = (TextView) convertView.findViewById(R.id.lblAction);
            		lblAction.setText(actionValue);
            		if (actionColor != 0x80000000)
            			lblAction.setTextColor(actionColor);
            		
            		// Set the stop status
            		String statusValue = (item.JobStopStatus.equals("C")) ? "Completed" : "Not Completed";
            		((TextView) convertView.findViewById(R.id.lblStatus)).setText(statusValue);

            		// Set the rest of the values
            		((TextView) convertView.findViewById(R.id.lblName)).setText(item.getName());
            		((TextView) convertView.findViewById(R.id.lblAddr)).setText(item.getAddress());
            		((TextView) convertView.findViewById(R.id.lblCity)).setText(item.getCity());
            		((TextView) convertView.findViewById(R.id.lblZip)).setText(item.getZip());
            		((TextView) convertView.findViewById(R.id.lblDateTime)).setText(item.ScheduledDate + " " + item.ScheduledTime);
            		((TextView) convertView.findViewById(R.id.lblRoom)).setText(item.Room);
            		((TextView) convertView.findViewById(R.id.lblSee)).setText(item.See);
            		
            		// Activate the phone number according to the flag
            		((TextView) convertView.findViewById(R.id.lblPhone)).setText("");
            		// Parameter 97 above zero shows the phone row; the link style then follows
            		// parameter 172 as on the Stop tab, and mask 4 is the value of
            		// Linkify.PHONE_NUMBERS.
            		if (ParameterSet.getInt(97) > 0)
            		{
            			TextView phoneView = (TextView) convertView.findViewById(R.id.lblPhone);
            			phoneView.setText(item.Phone);
            			if (ParameterSet.getInt(172) > 0)
            				activity.makePhoneClickable(phoneView);
            			else
            				Linkify.addLinks(phoneView, 4);	// TODO: Constant for phone number?
            		}
            		else
            			convertView.findViewById(R.id.rowPhone).setVisibility(View.GONE);

            		// Show "This Stop" if necessary
            		JobStopItem jobStop = (JobStopItem) data.vJobStops.elementAt(handler.jobStopIndex);
            		if (item.JobStopID.equals(jobStop.JobStopID))
            		{
            			((TextView) convertView.findViewById(R.id.lblThisStop)).setText("This Stop");
            			convertView.setBackgroundColor(("Light".equals(data.UserPrefTheme)) ? 0xffeeeeee : 0xff444444);
            		}
            		else
            		{
            			((TextView) convertView.findViewById(R.id.lblThisStop)).setText("Stop " + item.JobStopSequence);
            			convertView.setBackgroundColor(0x00000000);            			
            		}
            		
            		return convertView;
            	}
            };
            
            listView.setAdapter(adapter);
            
            // loadJobs fills the spinner before setTabValues loads the list; the header then
            // counts spinner entries, e.g. 1 gives "There is 1 job at this stop" and 3 gives
            // "There are 3 jobs at this stop".
            handler.loadJobs(handler.jobsCbJob);
            setTabValues();
            
            int nJobs = handler.jobsCbJob.size();
            String lblText = (nJobs == 1) ? "There is 1 job at this stop" : "There are " + nJobs + " jobs at this stop";
            ((TextView) view.findViewById(R.id.lblStopDetailJobsHeader)).setText(lblText);
            
            // One listener serves both roles: touch sets its flag, selection acts on it.
            JobSelectedListener jobSelectedListener = new JobSelectedListener(activity);
            cbJob.setOnTouchListener(jobSelectedListener);
            cbJob.setOnItemSelectedListener(jobSelectedListener);
            
            return view;
        }
        
        /**
         * Replaces all list rows with the job stops of the job now chosen in the handler.
         */
        protected void setTabValues()
        {
        	if (adapter != null)
        	{
	        	StopDetailUI activity = (StopDetailUI) getActivity();
	        	StopDetailHandler dataHandler = activity.dataHandler;
	        	adapter.clear();
	        	adapter.addAll(dataHandler.getJobStopsForSelectedJob());
        	}
        }        
    }

    //-----------------------------------------------------------------------
    // MoreTab
    //-----------------------------------------------------------------------
    
    public static class MoreTab extends JobSpecificTab
    {
        /**
         * Builds the More tab. The job spinner and fields are set up only when jobStopIndex is
         * above -1; otherwise the layout is shown without filled values, though the Enter button
         * is still handled.
         */
        @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.stopdetailuitabmore, container, false);
            StopDetailUI activity = (StopDetailUI) getActivity();
            StopDetailHandler handler = activity.dataHandler;
            
            if (handler.jobStopIndex > -1)
            {
            	Spinner spinner = (Spinner) view.findViewById(R.id.spStopDetailMoreJob);
            	handler.moreCbJob = new ChoiceBoxWrapper(spinner);
            	handler.moreAction = new TextFieldWrapper((TextView) view.findViewById(R.id.lblAction));
            	handler.moreSee = new TextFieldWrapper((TextView) view.findViewById(R.id.lblSee));
            	handler.morePhone = new TextFieldWrapper((TextView) view.findViewById(R.id.lblPhone));
            	handler.morePieces = new TextFieldWrapper((TextView) view.findViewById(R.id.lblPieces));
            	handler.moreWeight = new TextFieldWrapper((TextView) view.findViewById(R.id.lblWeight));
            	handler.moreService = new TextFieldWrapper((TextView) view.findViewById(R.id.lblService));
            	handler.morePriority = new TextFieldWrapper((TextView) view.findViewById(R.id.lblPriority));
            	handler.moreDescription = new TextFieldWrapper((TextView) view.findViewById(R.id.lblDesc));
            	handler.morePackageType = new TextFieldWrapper((TextView) view.findViewById(R.id.lblPackageType));

            	// Parameter 11 above zero shows the driver pay row; bit 12 of parameter 92
            	// controls the mileage row.
            	if (ParameterSet.getInt(11) > 0)
            		handler.moreDriverPay = new TextFieldWrapper((TextView) view.findViewById(R.id.lblPay));
            	else
            		view.findViewById(R.id.rowPay).setVisibility(View.GONE);

            	int activeParams = ParameterSet.getInt(92);
            	if (EcUtil.isBitSetAtPosition(12, activeParams))
            		handler.moreMileage = new TextFieldWrapper((TextView) view.findViewById(R.id.lblMileage));
            	else
            		view.findViewById(R.id.rowMileage).setVisibility(View.GONE);
            	
				// Loading the spinner before setTabValues and before attaching the listener keeps
				// the initial fill from being taken as a user pick.
				handler.loadJobs(handler.moreCbJob);
				setTabValues();
            	
				JobSelectedListener jobSelectedListener = new JobSelectedListener(activity);
				spinner.setOnTouchListener(jobSelectedListener);
				spinner.setOnItemSelectedListener(jobSelectedListener);
            }

            Button button = (Button) view.findViewById(R.id.btnEnter);
			if (button != null)
			{
				if (ParameterSet.getInt(51) == 1)
 					button.setVisibility(View.GONE);
				else
					button.setOnClickListener(activity.enterButtonListener);
			}
            
			return view;
        }

        /**
         * Fills the More fields from the job stop at jobStopIndex, then links the phone label;
         * linking must follow the fill because it reads the label text.
         */
        protected void setTabValues()
        {
        	StopDetailUI activity = (StopDetailUI) getActivity();
        	StopDetailHandler dataHandler = activity.dataHandler;
        	ApplicationData data = activity.app.getData();
        	JobStopItem jobStop = (JobStopItem) data.vJobStops.elementAt(dataHandler.jobStopIndex);
        	dataHandler.setTabMoreValues(jobStop);
        	
        	TextFieldWrapper phoneWrapper = (TextFieldWrapper) dataHandler.morePhone;
        	if (phoneWrapper != null)
        	{
            	TextView phoneView = (TextView) phoneWrapper.getWrappedObject();
            	if (ParameterSet.getInt(172) > 0)
            		activity.makePhoneClickable(phoneView);
            	else
            		Linkify.addLinks(phoneView, 4);	// TODO: Constant for phone number?
        	}
        }        
    }

    //-----------------------------------------------------------------------
    // NotesTab
    //-----------------------------------------------------------------------

    public static class NotesTab extends JobSpecificTab
    {
        /**
         * Builds the Notes tab; like MoreTab, its fields are set up only when jobStopIndex is
         * above -1. Parameter 12 gates the authorisation row and bits 1 and 2 of parameter 131
         * gate the order alias and other-reference rows.
         */
        @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.stopdetailuitabnotes, container, false);
            StopDetailUI activity = (StopDetailUI) getActivity();
            
            if (activity.dataHandler.jobStopIndex > -1)
            {
            	StopDetailHandler handler = activity.dataHandler;
            	
            	Spinner spinner = (Spinner) view.findViewById(R.id.spStopDetailNotesJob);
            	handler.notesCbJob = new ChoiceBoxWrapper(spinner);

            	if (ParameterSet.getInt(12) > 0)
            	{
            		handler.notesAuthLabel = new TextFieldWrapper((TextView) view.findViewById(R.id.lblAuth));
            		handler.notesAuth = new TextFieldWrapper((TextView) view.findViewById(R.id.auth));
            	}
            	else
            		view.findViewById(R.id.rowAuth).setVisibility(View.GONE);
            		
            	handler.notesCustomer = new TextFieldWrapper((TextView) view.findViewById(R.id.lblCustomerName));
            	handler.notesCaller = new TextFieldWrapper((TextView) view.findViewById(R.id.lblCaller));
            	handler.notesCallerPhone = new TextFieldWrapper((TextView) view.findViewById(R.id.lblCallerPhone));

            	int activeParams = ParameterSet.getInt(131);
            	if (EcUtil.isBitSetAtPosition(1, activeParams))
            	{
            		handler.notesOrderAliasLabel = new TextFieldWrapper((TextView) view.findViewById(R.id.lblOrderAlias));
            		handler.notesOrderAlias = new TextFieldWrapper((TextView) view.findViewById(R.id.orderAlias));
            	}
            	else
            		view.findViewById(R.id.rowAlias).setVisibility(View.GONE);

            	if (EcUtil.isBitSetAtPosition(2, activeParams))
            	{
            		handler.notesOtherRefLabel = new TextFieldWrapper((TextView) view.findViewById(R.id.lblOtherRef));
            		handler.notesOtherRef = new TextFieldWrapper((TextView) view.findViewById(R.id.otherRef));
            	}
            	else
            		view.findViewById(R.id.rowOtherRef).setVisibility(View.GONE);

            	// Pairs each note label with its text view so setTabValues can hide or show the
            	// two together.
            	TextView[][] lblNotes = { // 1st dimension rows, 2nd dimension 0 is lbl, 1 is note
            			{ (TextView) view.findViewById(R.id.lblNotesA), (TextView) view.findViewById(R.id.notesA) },
            			{ (TextView) view.findViewById(R.id.lblNotesB), (TextView) view.findViewById(R.id.notesB) },
            			{ (TextView) view.findViewById(R.id.lblNotesC), (TextView) view.findViewById(R.id.notesC) },
            			{ (TextView) view.findViewById(R.id.lblNotesD), (TextView) view.findViewById(R.id.notesD) },
            			{ (TextView) view.findViewById(R.id.lblNotesE), (TextView) view.findViewById(R.id.notesE) }
            	};

            	// Wrapper creation is guarded so a failure is logged rather than stopping the tab
            	// from building.
            	try
            	{
            		handler.notesALabel = new TextFieldWrapper(lblNotes[0][0]);
            		handler.notesA = new TextFieldWrapper(lblNotes[0][1]);
            		handler.notesBLabel = new TextFieldWrapper(lblNotes[1][0]);
            		handler.notesB = new TextFieldWrapper(lblNotes[1][1]);
            		handler.notesCLabel = new TextFieldWrapper(lblNotes[2][0]);
            		handler.notesC = new TextFieldWrapper(lblNotes[2][1]);
            		handler.notesDLabel = new TextFieldWrapper(lblNotes[3][0]);
            		handler.notesD = new TextFieldWrapper(lblNotes[3][1]);
            		handler.notesELabel = new TextFieldWrapper(lblNotes[4][0]);
            		handler.notesE = new TextFieldWrapper(lblNotes[4][1]);
            	}
            	catch (Exception e)
            	{
            		EcUtil.printStackTrace(e);
            	}
            	
            	handler.loadJobs(handler.notesCbJob);
            	// The fresh view table is passed straight in so the first fill does not rebuild it
            	// from the handler wrappers.
            	setTabValues(lblNotes);
            	
				JobSelectedListener jobSelectedListener = new JobSelectedListener(activity);
				spinner.setOnTouchListener(jobSelectedListener);
				spinner.setOnItemSelectedListener(jobSelectedListener);
            }

            Button button = (Button) view.findViewById(R.id.btnEnter);
			if (button != null)
			{
				if (ParameterSet.getInt(51) == 1)
 					button.setVisibility(View.GONE);
				else					
					button.setOnClickListener(activity.enterButtonListener);
			}
            
			return view;
        }
        
        /**
         * Called by JobSelectedListener after a job change; it passes null so the view table is
         * rebuilt from the handler's stored wrappers.
         */
        protected void setTabValues()
        {
        	setTabValues(null);
        }
        
        /**
         * Fills notes for the job stop at jobStopIndex, links the caller phone, then shows or
         * hides each of the five note rows by its content.
         */
        protected void setTabValues(TextView[][] lblNotes)
        {
        	StopDetailUI activity = (StopDetailUI) getActivity();
        	StopDetailHandler dataHandler = activity.dataHandler;
        	ApplicationData data = activity.app.getData();
        	JobStopItem jobStop = (JobStopItem) data.vJobStops.elementAt(dataHandler.jobStopIndex);
        	dataHandler.setTabNotesValues(jobStop);
        	
        	TextFieldWrapper callerPhoneWrapper = (TextFieldWrapper) dataHandler.notesCallerPhone;
        	if (callerPhoneWrapper != null)
        	{
            	TextView callerPhoneView = (TextView) callerPhoneWrapper.getWrappedObject();
            	if (ParameterSet.getInt(172) > 0)
            		activity.makePhoneClickable(callerPhoneView);
            	else
            		Linkify.addLinks(callerPhoneView, 4);	// TODO: Constant for phone number?
        	}
        	
        	// A missing wrapper leaves a null entry in the table, which the loop below treats as
        	// an empty note.
        	if (lblNotes == null)
        	{
	        	lblNotes = new TextView[5][2];
	        	for (int ii = 0; ii < lblNotes.length; ++ii)
	        	{
	        		try
	        		{
		        		ILabel lblObject = null;
		        		ILabel txtObject = null;
		        		switch (ii)
		        		{
		        		case 0:
		        			lblObject = dataHandler.notesALabel;
		        			txtObject = dataHandler.notesA;
		        			break;
		        		case 1:
		        			lblObject = dataHandler.notesBLabel;
		        			txtObject = dataHandler.notesB;
		        			break;
		        		case 2:
		        			lblObject = dataHandler.notesCLabel;
		        			txtObject = dataHandler.notesC;
		        			break;
		        		case 3:
		        			lblObject = dataHandler.notesDLabel;
		        			txtObject = dataHandler.notesD;
		        			break;
		        		case 4:
		        			lblObject = dataHandler.notesELabel;
		        			txtObject = dataHandler.notesE;
		        			break;
		        		}
		        		
		        		lblNotes[ii][0] = (lblObject == null) ? null : (TextView) ((TextFieldWrapper) lblObject).getWrappedObject();
		        		lblNotes[ii][1] = (txtObject == null) ? null : (TextView) ((TextFieldWrapper) txtObject).getWrappedObject();
	        		}
	        		catch (Exception e)
	        		{
	        			e.printStackTrace();
	        		}
	        	}
        	}
        	
    		// Each row is handled in its own try so one failing row does not stop the remaining
    		// rows.
    		if (lblNotes != null)
    		{
				for (int ii = 0; ii < lblNotes.length; ++ii)
				{
					try
					{
		    			TextView notesView = (lblNotes[ii][1] != null) ? lblNotes[ii][1] : null;
		    			// A row is shown only when its note has text; an empty note hides both its
		    			// label and text. Mask 1 is the value of Linkify.WEB_URLS.
		    			if ((notesView != null) && (notesView.getText().length() > 0))
		    			{
		    				if (lblNotes[ii][0] != null)
		    					lblNotes[ii][0].setVisibility(View.VISIBLE);
		    				notesView.setVisibility(View.VISIBLE);
		    				Linkify.addLinks(lblNotes[ii][1], 1); // TODO: Constant for WEB_URLS?
		    			}
		    			else
		    			{
		    				if (lblNotes[ii][0] != null)
		    					lblNotes[ii][0].setVisibility(View.GONE);
		    				if (lblNotes[ii][1] != null)
		    					lblNotes[ii][1].setVisibility(View.GONE);
		    			}
					}
					catch (Exception e)
					{
						EcUtil.printStackTrace(e);
					}
				}
    		}
        }    	
    }
    
    //-----------------------------------------------------------------------
    // DocumentsTab
    //-----------------------------------------------------------------------

    public static class DocumentsTab extends JobSpecificTab
    {
    	/**
    	 * Kept so setTabValues can reach the adapter later; it is set in onCreateView before
    	 * setTabValues first runs.
    	 */
    	private ListView listView;
    	
        @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            StopDetailUI activity = (StopDetailUI) getActivity();
            ApplicationData data = activity.app.getData(); 
            
            // inflate the layout
            View view = inflater.inflate(R.layout.documentlistui, container, false);
            // Keeps the screen on while this tab's view is showing.
            view.setKeepScreenOn(true);
            
            // now we'll play with the list and the adapter
            this.listView = (ListView) view.findViewById(android.R.id.list);
            
            AlternatingColorAdapter adapter = new AlternatingColorAdapter(view.getContext(), R.layout.listitem, 
            		activity.dataHandler.getDocuments(true));
            // Opens a tapped document in an external PDF editor. Only EcListItem rows holding an
            // OrderDocItem respond; scanned documents come from local storage, others through
            // getEditPDF, and only files whose basename ends in ".pdf" in any case go further.
            AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
            {
            	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            	{
            		Object o = parent.getAdapter().getItem(position);
            		if (o instanceof EcListItem)
            		{
            			EcListItem item = (EcListItem) o;
            			if (item.objData instanceof OrderDocItem)
            			{
            				OrderDocItem doc = (OrderDocItem) item.objData;
            				IFile docFile = null;
            				if (doc.wasScannedFromDevice())
            					docFile = OrderDocItem.getDocFile(doc.filename);
            				else
            					docFile = activity.dataHandler.getEditPDF(doc);
            				
            				if ((docFile != null) && docFile.getBasename().toLowerCase().endsWith(".pdf"))
            				{
	                			File file = new File(docFile.getAbsolutePath());
	                			
	                			try
	                			{
		    	        			// The intent is restricted to one viewer package and uses a
		    	        			// FileProvider content URI with read permission granted, so
		    	        			// the viewer can open the file without direct file access.
		    	        			Intent intent = new Intent(Intent.ACTION_EDIT);

		    	        			// NON-GENERIC (xodo-specific info here)
	        	        			intent.setPackage("com.xodo.pdf.reader");
		    	        			
		    	        			// share the file through the FileProvider instead of a file:// URI
		    	        			intent.setDataAndType(FileProvider.getUriForFile((Context) ApplicationData.app,
		    	        					"com.vallaria.mobile.fileprovider", file), "application/pdf");
		    	        			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		    	        			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    	        	        // resolveActivity returns null when the viewer is not
		    	        	        // installed; the item is then left unviewed and the install
		    	        	        // dialog is shown.
		    	        	        if (intent.resolveActivity(activity.getPackageManager()) != null)
		    	        			{
		    	        				startActivity(intent);
		    	        				// mark the document as viewed
		    	        				item.bChecked = true;
		    	        				
		    	        			    // A document counts as viewed only after startActivity
		    	        			    // returns, and is recorded on the selected stop when one
		    	        			    // exists.
		    	        			    StopItem selectedStop = data.getSelectedStop();
		    	        			    if (selectedStop != null)
		    	        			    	selectedStop.addViewedDocument(doc);
		    	        			}
		    	        	        else
		    	        	        {
		    	        	        	item.bChecked = false;
		    	        	        	SignatureCaptureUI.DocumentsTab.showInstallXodoDialog(activity.app, activity);
		    	        	        }
		    	        		}
	    	        			catch (ActivityNotFoundException noFileException)
	    	        			{
	                   				// leave the document as not viewed
	                   				item.bChecked = false;
	                   				SignatureCaptureUI.DocumentsTab.showInstallXodoDialog(activity.app, activity);
	    	        			}
	    	        	        catch (IllegalArgumentException e)
	    	        	        {
	                   				EcUtil.println("StopDetailUI.DocumentsTab.onCreateView(): File cannot be shared: " + file.toString());
	    	        	        }
	    	        	        finally
	    	        	        {
	                				// The view here is the tapped row, not the tab layout, so its
	                				// checkbox is synced with the item's flag after every outcome.
	                				CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
	                				if (checkbox != null)
	                					checkbox.setChecked(item.bChecked);
	    	        	        }
            				}
            			}
            		}
            	}
            };
			listView.setOnItemClickListener(onItemClickListener);
			
            listView.setAdapter(adapter);
            
            // Allow the user to change the job
            Spinner cbJob = (Spinner) view.findViewById(R.id.spStopDetailDocsJob);
			// The job spinner and its label are forced visible because the shared document layout
			// may hide them.
			cbJob.setVisibility(View.VISIBLE);
			view.findViewById(R.id.lblStopDetailDocsJob).setVisibility(View.VISIBLE);
            
            StopDetailHandler handler = activity.dataHandler;
            // The wrapper is assigned even with no selected job stop, because setTabValues reads
            // docsCbJob for its empty message.
            handler.docsCbJob = new ChoiceBoxWrapper(cbJob);
            if (handler.jobStopIndex > -1)
            {
            	// The adapter is already attached, so setTabValues can find it through listView
            	// and replace its rows.
            	handler.loadJobs(handler.docsCbJob);
				setTabValues();
            	
				JobSelectedListener jobSelectedListener = new JobSelectedListener(activity);
				cbJob.setOnTouchListener(jobSelectedListener);
				cbJob.setOnItemSelectedListener(jobSelectedListener);
            }
            
            // mark all of the viewed items as checked
            StopItem selectedStop = data.getSelectedStop();
            if (selectedStop != null)
            {
				// Marks rows the selected stop has already recorded as viewed, so their checkboxes
				// show as checked.
				for (int ii = 0; ii < adapter.getCount(); ++ii)
				{
					Object o = adapter.getItem(ii);
					if (o instanceof EcListItem)
					{
						EcListItem listItem = (EcListItem) o;
						if (listItem.objData instanceof OrderDocItem)
						{
							if (selectedStop.documentHasBeenViewed((OrderDocItem) listItem.objData))
								listItem.bChecked = true;
						}
					}
				}
            }
            
            // Hide the scan button
            Button button = (Button) view.findViewById(R.id.btnScan);
			// Scanning is not offered from this screen, so the button is both hidden and disabled.
			if (button != null)
			{
				button.setVisibility(View.GONE);
				button.setEnabled(false);
			}
			
			return view;
        }
        
        /**
         * Refills the list for the job chosen in docsCbJob; with no documents a plain String row
         * "No documents for job" plus the selected job is added, which the click listener ignores
         * because it is not an EcListItem.
         */
        protected void setTabValues()
        {
			AlternatingColorAdapter adapter = (AlternatingColorAdapter) listView.getAdapter();
			if (adapter != null)
			{
				adapter.clear();
				adapter.addAll(((StopDetailUI) getActivity()).dataHandler.getDocuments(true));
                if (adapter.getCount() == 0)
                	adapter.add("No documents for job " + ((StopDetailUI) getActivity()).dataHandler.docsCbJob.getSelectedString());
			}
        }
        
        /**
         * Package-level accessor for the list used by this tab.
         */
        ListView getListView()
        {
        	return listView;
        }
    }
}
