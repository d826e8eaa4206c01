/*
 * Connects the message list screen to the shared MessageHandler: it supplies rows, routes a
 * selected index to a screen state or a poll, and marks checked rows deleted.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IAssociatedObjectList;

import java.util.Vector;

public class MessageListHandler extends DataHandler {
	public static final int MESSAGE_INDEX_NEW = -1;
	public static final int MESSAGE_INDEX_POLL = -2;
	
	public MessageListHandler() { this(ApplicationData.app); }
	public MessageListHandler(IApplication pAppIF) { super(pAppIF); }
	
	public Vector getMessageList()
	{
		return (appData.messageHandler != null) ? appData.messageHandler.getMessageList() : new Vector();
	}
	
	public void selectMessage(int nIndex)
	{
		// -1 opens compose (state 31), -2 polls and creates the handler if absent, and an index of
		// 0 or more opens the viewer (state 24).
		switch(nIndex) {
			case MESSAGE_INDEX_NEW:		// new text message
				app.transitionState(31);
				break;
			case MESSAGE_INDEX_POLL:	// poll
				if(appData.messageHandler == null) {
					appData.messageHandler = new MessageHandler(app);
				}
				appData.messageHandler.poll();
				break;
			default:	// any message ID (>=0)
				if(nIndex >= 0) {
					// transition to view message
					app.transitionState(24);
				}
		}
	}
	
	public void deleteCheckedMessages(IAssociatedObjectList paList)
	{
		if(appData.messageHandler != null) {
			EcListItem tmpLI;
			Object oTmp;
			
			// Record messages to be deleted (in list display; skip 0=title)
			for(int i=1; i < paList.size(); i++) {
				if(EcUtil.isInstanceOf(EcListItem.type, oTmp = paList.getObject(i))) {
					tmpLI = (EcListItem)oTmp;
					if(tmpLI.bChecked) {
						appData.messageHandler.deleteMessage(tmpLI.intData);
					}
				}
			}
			// Moves to state 4 only when a deletion or earlier change is waiting to be reported.
			if(appData.messageHandler.bMessageStatusChanged) {
				// Update server; -> show message list
				app.transitionState(4);
			}
		}
	}
}
