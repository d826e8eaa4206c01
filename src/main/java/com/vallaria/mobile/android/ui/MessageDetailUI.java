/*
 * Shows one message, chosen by the Integer index passed on entry, and offers delete and reply.
 * Delete removes the message through the shared messageHandler and returns to state 23. Reply
 * hands the index on as stateOutput and moves to state 31. Back also returns to state 23.
 */
package com.vallaria.mobile.android.ui;

import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.vallaria.mobile.R;
import com.vallaria.mobile.data.ApplicationData;

public class MessageDetailUI extends UIActivityState
{
    private int messageIndex;
    private TextFieldWrapper tfwTimestamp, tfwMsgBody;
    
    @Override
    public void enterState(Object stateInput){
    	// The index is reset before validating, so a rejected input never leaves the previous
    	// message's index in place.
    	messageIndex = -1;
	    if (stateInput == null) {
            throw new IllegalArgumentException( "stateInput is null" );
        }
        if (!(stateInput instanceof Integer)) {
            throw new IllegalArgumentException( "stateInput is not a Integer" );
        }
        messageIndex = (Integer)stateInput;
	    super.enterState(stateInput);
	}
    
    @Override
	protected void createUI()
    {
    	setContentView(R.layout.messagedetailui);
        tfwTimestamp = new TextFieldWrapper((TextView)findViewById(R.id.lblTimestamp));
        tfwMsgBody = new TextFieldWrapper((TextView)findViewById(R.id.lblMessage));

        Button delete = (Button)findViewById(R.id.btnDelete);
        if (delete != null)
        {
        	delete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
            		ApplicationData data = app.getData();
            		// With no messageHandler the delete is skipped, but the screen still returns
            		// to state 23.
            		if (data.messageHandler != null){
            			data.messageHandler.deleteMessage(messageIndex);
            		}
            		app.transitionState( 23 );
                }
            });
        }
        	
        Button reply = (Button)findViewById(R.id.btnReply);
        if (reply != null)
        {
        	reply.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	// The index is stored before the transition so that state 31 can receive it as
                	// output.
                	stateOutput = new Integer(messageIndex);
            		app.transitionState( 31 );
                }
            });
        }
    }
	@Override
	protected void showUI(boolean bFirstShow){
		if (bFirstShow){
	    	ApplicationData data = app.getData();
	    	// A missing handler shows an error text in place of the message, and no links are
	    	// added.
	    	if (data.messageHandler == null){
				tfwTimestamp.setText("");
				tfwMsgBody.setText("ERROR: MessageHandler is null"); 
	    	}else{
	    		data.messageHandler.displayMessage( messageIndex, true, null, tfwTimestamp, tfwMsgBody );
	        	// Links are added after displayMessage so they apply to the text just written into
	        	// the message label.
	        	Linkify.addLinks((TextView)findViewById(R.id.lblMessage), Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
	    	}
	        } 
	}
	
	@Override
	public void onBackPressed()
	{
		app.transitionState( 23 );
	}
}
