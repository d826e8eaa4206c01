/*
 * Lists messages from MessageListHandler as a single-choice list. The adapter is rebuilt each time
 * the window gains focus, so the list reflects changes made while another screen was shown. A tap
 * records the item's intData as stateOutput and passes it to the handler. Back picks state 4 or 5
 * depending on whether any message status changed. The options menu can poll for new messages,
 * creating the shared MessageHandler if none exists yet.
 */
package com.vallaria.mobile.android.ui;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.vallaria.mobile.R;
import com.vallaria.mobile.android.EcMobileAndroid;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.EcListItem;
import com.vallaria.mobile.data.MessageHandler;
import com.vallaria.mobile.data.MessageListHandler;

import java.util.Vector;

public class MessageListUI extends ListUI
{
	private MessageListHandler dataHandler;

	@Override
	protected void createDataHandler() {
		if (dataHandler == null){
			dataHandler = new MessageListHandler(app);
		}
	}
	@Override
	protected void createUI(){
		super.createUI();
		ListView list = getListView();
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Keeps the divider at least 5 pixels tall.
		list.setDividerHeight( Math.max(list.getDividerHeight(), 5) );
	}
    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        // Only focus gain rebuilds the list; losing focus leaves the current adapter in place.
        if (hasFocus) {
            Vector vMessageList = dataHandler.getMessageList();
            setListAdapter(new AlternatingColorAdapter<EcMobileAndroid>(
                this, 
                R.layout.listitem,
                vMessageList));
        }
	}
	
    @Override
	public void onBackPressed()
	{
    	ApplicationData data = app.getData();
    	int state;
    	// State 4 is chosen only when a handler exists and reports a status change; otherwise the
    	// state is 5.
    	if (data.messageHandler != null && data.messageHandler.bMessageStatusChanged){
    		state = 4;
    	}else{
    		state = 5;
    	}
		app.transitionState(state);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
        EcListItem item = (EcListItem)l.getItemAtPosition(position);
        
		// For example, intData -1 or 3 becomes stateOutput, while -2 leaves stateOutput as it was
		// but is still passed to selectMessage.
		if (item.intData == -1 || item.intData >= 0){
			stateOutput = new Integer( item.intData );
		}
    	dataHandler.selectMessage(item.intData);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.check_messages, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b;
	    switch (item.getItemId()) {
	        case R.id.check_messages:
	        	ApplicationData data = app.getData();
	    		if (data.messageHandler == null){
	    			// The handler is created on first use, so polling works even when no message
	    			// screen has set one up.
	    			data.messageHandler = new MessageHandler(app);
	    		}
	    		data.messageHandler.poll();
	    		b = true;
	            break;
	        default:
	        	b = super.onOptionsItemSelected(item);
	            break;
	    }
	    return b;
	}
}
