/*
 * Composes a message. It is either new, when the Integer passed on entry is -1, or a reply to the
 * message at that index. A new message hides the timestamp and received-text labels. A reply shows
 * the original through the shared messageHandler. Send builds the outgoing text with
 * getSendMessageString, stores it as stateOutput and moves to state 3 with 31 as input. Back
 * returns to state 23.
 */
package com.vallaria.mobile.android.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.R;
import com.vallaria.mobile.data.ApplicationData;

public class MessageSendUI extends UIActivityState
{
    private EditText msgSend;
    private TextFieldWrapper tfwTimestamp, tfwMsgReceived;
    private int messageIndex;

    @Override
    public void enterState(Object stateInput){
    	// Reset first so a rejected input never keeps the previous index.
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
    	setContentView(R.layout.messagesendui);
        tfwTimestamp = new TextFieldWrapper((TextView)findViewById(R.id.lblTimestamp));
        tfwMsgReceived = new TextFieldWrapper((TextView)findViewById(R.id.lblMsgReceived));
        msgSend = (EditText)findViewById(R.id.lblMsgSend);
        
        Button sendButton = (Button)findViewById(R.id.btnSend);

        if (sendButton != null)
        {
        	sendButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	// Empty or null text does nothing, so the screen stays open and no transition
                	// happens.
                	if (!EcUtil.isNullEmpty(msgSend.getText().toString())){
                		stateOutput = app.getData().messageHandler.getSendMessageString(
                				msgSend.getText().toString(),
                				messageIndex);
                		// The built message string goes out through stateOutput, and the Integer
                		// 31 is passed as the next state's input.
                		app.transitionState( 3, new Integer(31) );
                	}
                }
            });
        }
        
    }
	@Override
	protected void showUI(boolean bFirstShow){
		if (bFirstShow){
	    	ApplicationData data = app.getData();
			// An index of -1 means a new message, so the reply-only labels are hidden and not
			// filled.
			if (messageIndex == -1){
				setTitle("Send New Message");
				findViewById(R.id.lblTimestamp).setVisibility(View.GONE);
				findViewById(R.id.lblMsgReceived).setVisibility(View.GONE);
			}else{
		    	if (data.messageHandler == null){
					tfwTimestamp.setText("");
					tfwMsgReceived.setText("ERROR: MessageHandler is null");
		    	}else{
					setTitle("Reply to Message");
		    		data.messageHandler.displayMessage( messageIndex, false, null, tfwTimestamp, tfwMsgReceived );
		    	}
			}
			// Focus moves to the input field on first show, both for new messages and for replies.
			msgSend.requestFocus();
	        } 
		// Unlike the detail screen, this one passes every show, first or not, on to the base
		// class.
		super.showUI(bFirstShow);
	}

    @Override
	public void onBackPressed()
	{
		app.transitionState( 23 );
	}
}
