/*
 * Keeps an in-memory list of messages, each a pipe-separated record, and fetches new ones from a
 * web service on a repeating timer or on demand. pollMessages sends the ID of the first stored
 * message along with any queued outgoing texts. It then removes the sent part of the queue under
 * sendQueueLock and rebuilds the list with the server's texts first and the older entries after
 * them. The same pass tallies new jobs, texts and optimization notes for alerts and the badge. The
 * other methods display entries and mark them read or deleted with lowercase letters, which
 * getUpdateString reports and markMessagesUpdated turns into uppercase final states.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IDevice;
import com.vallaria.mobile.Mutex;
import com.vallaria.mobile.ui.ILabel;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

// Uses: timer thread; synchronize calls to pollMessages().
public class MessageHandler {
	/**
	 * Lower bound for the repeating poll period; start() raises a smaller parameter value to 30 s.
	 */
	final static long POLL_TIMER_INTERVAL_MIN		= 30 * 1000;
	final static long POLL_TIMER_INITIAL_DELAY		= 5 * 1000;
	/**
	 * When the Wi-Fi parameter is off, a poll within 2 s of the previous one is skipped.
	 */
	final static long TIME_BETWEEN_POLLS			= 2 * 1000;
	
	/**
	 * Status letters in use: N new, U unread, lowercase r and x for local read and delete not yet
	 * reported, uppercase R and X once reported; rewritten entries keep only four fields.
	 */
	private String[] aMessages;		// each entry: "ID|status|date time|text|type"
	/**
	 * Taken with tryAcquire(0), so a poll that overlaps a running one is dropped rather than
	 * queued.
	 */
	private Mutex pollMutex = new Mutex();
	/**
	 * Static, so every handler instance shares one lock for the outgoing queue.
	 */
	static final Object sendQueueLock = new Object();	// guards appData.sMessagesToSend
	private Timer pollTimer;
	private IApplication app;
  
	private int nNewJobs = 0;				// number of new jobs received since new items were last cleared
	private int nNewText = 0;				// number of new texts received since new items were last cleared
	private int nUnreadText = 0;			// number of new unread texts
	private String sOptimizeMessage = "";	// not empty if have received an optimization message
	public boolean bCanReOptimize = false;	// true=received optimization message that allows re-optimizing
	public boolean bNewItems = false;		// true when have details or text or optimize message that user has not ack'd
	public boolean bFirstPoll = true;		// true=doing poll for the first time since app start
	public boolean bMessageStatusChanged = false;
	public long lastPoll = 0;

	// --- Constructor
	public MessageHandler(IApplication pAppIF)
	{
		app = pAppIF;
	}
	
	// ------------------------------------------------------------------------------------------
	public void start()
	{
		// Parameter 34 is read as seconds; for example 20 becomes 20000 ms, which Math.max then
		// raises to 30000.
		long pollInterval = ParameterSet.getInt(34) * 1000;
		// Skipping when a timer exists keeps repeated start() calls from creating a second polling
		// thread.
		if(pollTimer == null) {
			pollTimer = new Timer();
			TimerTask pollTask = new TimerTask() {
				@Override public void run () { pollMessages(); }
			};
			pollTimer.schedule(pollTask, POLL_TIMER_INITIAL_DELAY, Math.max(POLL_TIMER_INTERVAL_MIN, pollInterval));
		}
	}
	
	public void stop()
	{
		// A cancelled Timer cannot be rescheduled, so the field is nulled and a later start()
		// builds a new one.
		if(pollTimer != null)
			pollTimer.cancel();
		pollTimer = null;
	}
	
	public boolean isRunning()
	{
		return(pollTimer != null);
	}

	// ------------------------------------------------------------------------------------------
	// Trigger a poll. The poll is done by the timer task after a 10 msec delay (to allow method to return).
	public void poll()
	{
		// Each call gets its own one-shot Timer, and the task cancels it after polling so its
		// thread ends; pollMutex resolves any overlap with the periodic timer.
		final Timer t = new Timer();
		t.schedule(
			new TimerTask() { public void run () { pollMessages(); t.cancel(); } },
			10);
	}

	/**
	 * Call webservice to request messages.
	 * Request includes text messages to send to server (if any).
	 */
	void pollMessages()
	{
		ApplicationData appData = app.getData();
		
		// Poll only if parameter 7 is at least 3 or there are messages to send
		if(ParameterSet.getInt(7) < 3 && EcUtil.isNullEmpty(appData.sMessagesToSend)) {
			return;
		}
			
		// Grab flags once at beginning of method in case they change in middle of polling
		int nPlatform = app.getPlatform();
		// Platforms 3 and 6 take part in the badge counting below.
		boolean bUnixPlatform = (nPlatform == 3 || nPlatform == 6) ? true : false;
		boolean bWifi = (ParameterSet.getInt(139) > 0);
		
		// On first poll, wait for network connection to become available
		if(bFirstPoll && bWifi) {
			IDevice device = app.getDevice();
			// Waits at most 12 × 5 s = 60 s while checkNetworkStatus reports -1, and only on the
			// first poll with the Wi-Fi parameter set.
			for(int t=0; device.checkNetworkStatus() == -1 && t < 12; t++) {
				EcUtil.sleep(5000);
			}
		}
		
		// Do polling
		if((bWifi || EcUtil.currentTimeMillis() - lastPoll > TIME_BETWEEN_POLLS) && pollMutex.tryAcquire(0))
		{
			// lastPoll is updated only after the mutex is held, so a dropped poll does not reset
			// the 2 s gap.
			lastPoll = EcUtil.currentTimeMillis();
			EcUtil.println("MessageHandler.pollMessages(): Polling for new messages; Thread=" + EcUtil.getThreadIdAndName());
			try {
				String sUpdate = "";
				int nByte = 0;
				int nNewV = 0;		// number of new messages that this user can view
				int nUnreadV = 0;	// number of unread messages that this user can view
				int nNewTexts = 0;
				appData.checkSuspend("MessageHandler.pollMessages()");
				// Without a user GUID, or while suspended, nothing changes and the finally block
				// still releases the mutex.
				if(appData.InSuspend == 0 && appData.UserGUID.length() > 0) {
					int nMaxMessageID = 0;
					if(aMessages != null) {
						String[] aMsg;
						int nMsgLen = EcUtil.arrayLength(aMessages);
						// The first entry's ID becomes the value sent to the server, and a
						// non-numeric ID gives 0. On the first poll stored N entries count as new
						// texts and U entries as unread. Later, only platforms 3 and 6 go on to
						// count N entries for the badge, and the others stop after reading the
						// first ID.
						for(int i=0; i < nMsgLen; i++) {
							aMsg = EcUtil.sSplit(aMessages[i], "|");
							if(i == 0 && aMsg[0].length() > 0) {
								try {
									nMaxMessageID = Integer.parseInt(aMsg[0]);
								} catch(NumberFormatException e) {
									nMaxMessageID = 0;
								}
							}
							if(!bFirstPoll) {
								if(bUnixPlatform) {
									if(aMsg[1].equals("N")) { nNewV++; }
								} else {
									break;
								}
							}
							else if(!aMsg[1].equals("N")) {
								if(aMsg[1].equals("U")) { nUnreadV++; }
							} else {
								nNewTexts++;
								nNewV++;
							}
						}
					}
					
	                try {
	                    String sMessagesToSend = "";
	                    if(appData.UserGUID.length() > 0) {
	                		// Request format is getmessagesq|GUID|DriverID|maxID, with the queued
	                		// texts appended after one more pipe.
	                		String sRequest = "getmessagesq|" + appData.UserGUID + "|" + appData.DriverID + "|" + nMaxMessageID;
	                		// Snapshot of the queue, compared after the call to tell sent texts
	                		// from ones queued while the request was running.
	                		sMessagesToSend = new String(appData.sMessagesToSend);
	                		if(sMessagesToSend.trim().length() > 0) {
	                			sRequest += "|" + sMessagesToSend.trim();
	                		}
	                        HttpResult hcResult = app.getDevice().sendHttp(appData.getURL(), sRequest);
	                        if(hcResult.httpOK(true)) {
	                            sUpdate = hcResult.response;
	                            
	                            // Acknowledged updates were sent; remove them from "sMessagesToSend" string
	                            if(sMessagesToSend.length() > 0) {
	                            	synchronized(sendQueueLock) {
		                            	// First case: nothing else happened to sMessagesToSend -> clear it
		                            	if(sMessagesToSend.equals(appData.sMessagesToSend)) {
		                            		appData.sMessagesToSend = "";
		                            	}
		                            	
		                                // Second case: message(s) appended to sMessagesToSend -> remove them
		                            	else {
		                            		// If the snapshot is the start of the queue, its
		                            		// length is cut off the front and later texts stay.
		                            		// For example, a 15-character snapshot followed by
		                            		// "|mobilemessage|y" leaves "|mobilemessage|y".
		                            		int n = appData.sMessagesToSend.indexOf(sMessagesToSend);
		                            		if(n == 0) {
		                            			// New message(s) appended to end of "sMessagesToSend" string: keep newly added message(s).
		                            			n = Math.min(sMessagesToSend.length(), appData.sMessagesToSend.length());
		                            			appData.sMessagesToSend = appData.sMessagesToSend.substring(n);
		                            		} else if(n > 0) {
		                            			// Something changed in "sMessagesToSend" string that is not limited to adding message(s) at end
		                            			int nKeep = Math.min(n, appData.sMessagesToSend.length());
		                            			String sKeep = appData.sMessagesToSend.substring(0, nKeep);
		                            			appData.sMessagesToSend = ((n + sMessagesToSend.length()) < appData.sMessagesToSend.length()) ?
		                            				(sKeep + appData.sMessagesToSend.substring(n + sMessagesToSend.length())) :
		                            				sKeep;
		                            		}
		                            	}		
	                            	}
	                            }
	                        } else if(hcResult.isSessionExpiredError()) {
	                        	// On an expired session the list is emptied and the periodic timer
	                        	// stopped, and the ID of 0 keeps old entries out of the rebuild.
	                        	nMaxMessageID = 0;
	                        	sUpdate = "";
	                            zapAllMessages();
	                            stop();
	                        }
	                    }
	                } catch(Exception e) {
	                    // A failed request leaves sUpdate empty, so the rebuild below still runs
	                    // with no new messages.
	                    e.printStackTrace();
	                }
					
					// From here on, the counting loop above uses its later-poll rules.
					bFirstPoll = false;
		
					// --- Parse update string
					String  sTmp = "";
					boolean bJobUpdate = false;
					if(sUpdate.length() > 0) {
						// The response holds "~"-separated records whose field 4 is the type. Type
						// 2 texts are kept for the list, and type 5 is counted as a new job. Types
						// 6 and 7 add field 3 to sOptimizeMessage, separated by a blank line.
						// Records with under five fields or a non-numeric type get -1 and are
						// ignored.
						String[] asToken = EcUtil.sSplit(sUpdate, "~");
						for(int i=0, nTokenLen=EcUtil.arrayLength(asToken); i < nTokenLen; i++) {
							if(asToken[i].length() > 0) {
								String[] asMessage = EcUtil.sSplit(asToken[i], "|");
								int nTypeID = -1;
								if(EcUtil.arrayLength(asMessage) > 4) {
									try {
										nTypeID = Integer.parseInt(asMessage[4]);
									} catch(NumberFormatException e) {
										nTypeID = -1;
									}
								}
								switch(nTypeID) {
								case 2:		// text message
									if(asMessage[1].equals("N")) {
										nNewTexts++;		// count of new texts
										
										// On supported platforms, increment count of new texts that user can view
										if(bUnixPlatform) { nNewV++; }
									} else if(asMessage[1].equals("U")) {
										nUnreadV++;
									}
									
									// Add to message string
									if(sTmp.length() > 0) { sTmp += "~"; }
									sTmp += asToken[i];
									break;
								case 5:		// new job
									nByte++;
									break;
								case 6:		// manifest optimization
									bJobUpdate = true;
									sOptimizeMessage = EcUtil.isNullEmpty(sOptimizeMessage) ? asMessage[3] : (sOptimizeMessage + "\n\n" + asMessage[3]);
									break;
								case 7:		// manifest optimization with re-optimize allowed
									bJobUpdate = true;
									bCanReOptimize = true;
									sOptimizeMessage = EcUtil.isNullEmpty(sOptimizeMessage) ? asMessage[3] : (sOptimizeMessage + "\n\n" + asMessage[3]);
									break;
								}
							}
						}
					}
					// From here sUpdate holds only the kept text records.
					sUpdate = sTmp;
					sTmp = "";
		
					// Add existing messages to end of list
					if(nMaxMessageID > 0) {
						// Older entries are carried over only when a positive ID was sent; with 0,
						// the server's reply alone becomes the list.
						int nMsgLen = EcUtil.arrayLength(aMessages);
						for(int i=0; i < nMsgLen; i++) {
							if(aMessages[i].length() > 0) {
								if(sTmp.length() > 0) {
									sTmp += "~";
								}
								sTmp += aMessages[i];
							}
						}
					}
					if(sTmp.length() > 0) {
						if(sUpdate.length() > 0) {
							sUpdate += "~";
						}
						sUpdate += sTmp;
					}
					
					aMessages = null;
					// Create message list
					if(sUpdate.length() >= 0) {
						// Newest server texts come first, so the next poll reads its ID from them.
						aMessages = EcUtil.sSplit(sUpdate, "~");
					}
					
					// The totals build up across polls until clearNewItems resets them.
					this.nNewJobs += nByte;
					this.nNewText += nNewTexts;
					this.nUnreadText += nUnreadV;
					bNewItems = (bNewItems || nNewTexts > 0 || nByte > 0 || bJobUpdate);
					// New jobs, or an optimization note containing "UPDATE" in any case, mark jobs
					// pending when a manifest is loaded. Sync policy 0, or bit 3 set in it, also
					// requests a data send.
					if(this.nNewJobs > 0 || (!EcUtil.isNullEmpty(sOptimizeMessage) && sOptimizeMessage.toUpperCase().contains("UPDATE"))) {
						if(!EcUtil.isNullEmpty(appData.ManifestID)) {
							appData.bNewJobsPending = true;
							int nSyncPolicy = ParameterSet.getInt(5);
							if(nSyncPolicy == 0 || EcUtil.isBitSetAtPosition(3, nSyncPolicy)) {
								appData.bSendData = true;
							}
						}
					}
					if(bJobUpdate) {
						appData.bManifestOptimizationPending = false;
						appData.bOptimizedManifest = true;
						// Parameter 171 set to 2 saves the optimized state at once.
						if(ParameterSet.getInt(171) == 2) {
							appData.saveAppState();
						}
					}
					if(bUnixPlatform) {
						app.setBadgeValue(nNewV);
					}
					if(bNewItems) {
						// Runs while any item is still unacknowledged, including ones carried over
						// from earlier polls.
						appData.checkShowMessageAlert();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Released in finally so an exception cannot block every later poll.
				pollMutex.release();
			}
		}
	}
	
	// ------------------------------------------------------------------------------------------
	// Add message at start of message list
	public void addTextMessage(String sText)
	{
		int nMsgSize = EcUtil.arrayLength(aMessages);
		// The new entry takes index 0 with ID -1, status N, the current date and time, and type 2;
		// existing entries shift up by one.
		String[] newList = new String[nMsgSize + 1];
		int i = 0;
		newList[i++] = "-1|N|" + EcUtil.getDateTimeStr(new Date(), "", true, true, true) + "|" + sText + "|2";
		for(; i < newList.length; i++) {
			newList[i] = aMessages[i - 1];
		}
		aMessages = newList;
	}

	// ------------------------------------------------------------------------------------------
	// Generate list of messages
	public Vector getMessageList()
	{
		Vector messageList = new Vector();
		String[] aTmp = new String[2];
		aTmp[0] = "";
		aTmp[1] = " -- New Message -- ";
		// The first row is the compose entry (index -1). Each message row carries its array index,
		// which getMessage and deleteMessage expect.
		messageList.addElement(new EcListItem(aTmp, MessageListHandler.MESSAGE_INDEX_NEW, null));
		int nNewCount = 0;
		int nMsgListLen = EcUtil.arrayLength(aMessages);
		int nMaxLen;
		String sDisplay;
		for(int i=0; i < nMsgListLen; i++) {
			if(aMessages[i].length() > 0) {
				String[] aMsg = EcUtil.sSplit(aMessages[i], "|");
				// Entries marked X or x are hidden from the list.
				if(!aMsg[1].equalsIgnoreCase("X")) {
					switch(app.getPlatform())
					{
						case 1:
						case 5:
							nMaxLen = 40;
							break;
						default:
							nMaxLen = 20;
							break;
					}
					sDisplay = aMsg[3];
					// Long texts are shortened to the limit with "..." at the end; for example, 25
					// characters on platform 2 become 17 characters plus "...", 20 in all.
					if(sDisplay.length() > nMaxLen) {
						sDisplay = sDisplay.substring(0, nMaxLen - 3) + "...";
					}
					aTmp = new String[]{ aMsg[1].toUpperCase(), aMsg[2], sDisplay };
					messageList.addElement(new EcListItem(aTmp, i, null));
					if(aMsg[1].equals("N")) {
						nNewCount++;
					}
				}
			}
		}
		// The badge shows the number of N entries in the displayed list.
		app.setBadgeValue(nNewCount);
		
		return messageList;
	}
	
	public String getMenuText()
	{
		String sMenuText = "";
		int nNewCount = 0, nUnreadCount = 0, nReadCount = 0;
		
		if(aMessages != null) {
			int nMsgListLen = EcUtil.arrayLength(aMessages);
			for(int i=0; i < nMsgListLen; i++) {
				if(aMessages[i].length() > 0) {
					String[] asMsg = EcUtil.sSplit(aMessages[i], "|");
					if(asMsg[1].equals("N")) {
						nNewCount++;
					} else if(asMsg[1].equals("U")) {
						nUnreadCount++;
					} else if (asMsg[1].equalsIgnoreCase("R")) {
						nReadCount++;
					}
				}
			}
			if(MenuHandler.showMenuItemDetails(app.getPlatform(), app.getData().UserPrefMenuItemFormat)) {
				sMenuText = nNewCount + " New, " + nUnreadCount + " Unread, " + nReadCount + " Read";
			} else {
				sMenuText = "(" + nNewCount + "N/" + nUnreadCount + "U/" + nReadCount + "R)";
			}
		}
		// With no list the menu text stays empty and the badge is set to 0.
		app.setBadgeValue(nNewCount);
		
		return sMenuText;
	}
	
	public String getAlertText()
	{
		String sAlert = "";
		if(nNewJobs > 0) {
			// Singular or plural, for example "1 New Job" or "3 New Texts", each on its own line.
			sAlert += nNewJobs + " New " + ((nNewJobs == 1) ? "Job" : "Jobs") + "\n";
		}
		if(nNewText > 0) {
			sAlert += nNewText + " New " + ((nNewText == 1) ? "Text" : "Texts") + "\n";
		}
		if(!EcUtil.isNullEmpty(sOptimizeMessage)) {
			sAlert += (sOptimizeMessage);
		}
		
		return sAlert;
	}
	
	public void ackNewItems()
	{
		// Only hides the alert flag, and the counters keep growing; clearNewItems resets them all.
		bNewItems = false;
	}
	
	public void clearNewItems()
	{
		bNewItems = false;
		nNewJobs = 0;
		nNewText = 0;
		nUnreadText = 0;
		sOptimizeMessage = "";
		bCanReOptimize = false;
	}
	
	public boolean haveNewJobs()
	{
		return (nNewJobs > 0);
	}
	
	public boolean haveNewTexts()
	{
		return (nNewText > 0);
	}
	
	public boolean haveNewItems()
	{
		return(nNewJobs > 0 || nNewText > 0 || !EcUtil.isNullEmpty(sOptimizeMessage));
	}

	public String getUpdateString()
	{
		String sUpdate = "";
		if(aMessages != null) {
			StringBuffer sbUpdate = new StringBuffer();
			int nMsgListLen = EcUtil.arrayLength(aMessages);
			for(int i=0; i < nMsgListLen; i++) {
				if(aMessages[i].length() > 0) {
					String[] aTmp = EcUtil.sSplit(aMessages[i], "|");
					// For example, ID 42 read and ID 43 deleted give
					// "|readmessage|42!|clearmessage|43!". Call markMessagesUpdated after sending
					// so they are not reported again.
					if(aTmp[1].equals("r")) {
						sbUpdate.append("|readmessage|" + aTmp[0] + "!");
					} else if(aTmp[1].equals("x")) {
						sbUpdate.append("|clearmessage|" + aTmp[0] + "!");
					}
				}
			}
			sUpdate = sbUpdate.toString();
		}
		return(sUpdate);
	}

	public void markMessagesUpdated()
	{
		if(aMessages != null) {
			int nMsgListLen = EcUtil.arrayLength(aMessages);
			for(int i=0; i < nMsgListLen; i++) {
				if(aMessages[i].length() > 0) {
					String[] aTmp = EcUtil.sSplit(aMessages[i], "|");
					if(aTmp[1].equals("r")) {
						// r becomes R with four fields, dropping the type, and x becomes X with
						// empty date and text.
						aMessages[i] = aTmp[0] + "|R|" + aTmp[2] + "|" + aTmp[3];
					} else if(aTmp[1].equals("x")) {
						aMessages[i] = aTmp[0] + "|X||";
					}
				}
			}
		}
		bMessageStatusChanged = false;
	}

	/**
	 * nID is an array index, not a message ID.
	 */
	public String[] getMessage(int nID, boolean bAck)
	{
		String[] aTmp = null;
		if(aMessages != null && nID >= 0 && nID < EcUtil.arrayLength(aMessages)) {
			aTmp = EcUtil.sSplit(aMessages[nID], "|");
			// Update read flag if requested
			if(bAck && EcUtil.arrayLength(aTmp) > 3 && (aTmp[1].equals("N") || aTmp[1].equals("U"))) {
				aTmp[1] = "r";
				aMessages[nID] = aTmp[0] + "|" + aTmp[1] + "|" + aTmp[2] + "|" + aTmp[3];
				bMessageStatusChanged = true;
			}
		}
		return(aTmp);
	}

	public void displayMessage(int nID, boolean bAck, ILabel lblMessageID, ILabel lblSubject, ILabel lblDetail)
	{
		// Labels are cleared first so a failed lookup leaves no text from a previous message.
		if(lblMessageID != null) { lblMessageID.setText(""); }
		if(lblSubject != null) { lblSubject.setText(""); }
		if(lblDetail != null) { lblDetail.setText(""); }
		
		String[] aTmp;
		if((aTmp = getMessage(nID, bAck)) != null) {
			int nTmpLen = EcUtil.arrayLength(aTmp);
			if(lblMessageID != null && nTmpLen > 0) {
				lblMessageID.setText("Msg " + aTmp[0]);
			}
			if(lblSubject != null && nTmpLen > 2) {
				lblSubject.setText(aTmp[2]);
			}
			if(lblDetail != null && nTmpLen > 3) {
				lblDetail.setText(aTmp[3]);
			}
		} else if(lblDetail != null) {
			lblDetail.setText("ERROR: Invalid Message; index=" + nID);
		}
	}

	public void zapAllMessages()
	{
		// An empty array, not null, so getMenuText still builds "0 New…" text.
		aMessages = new String[0];
	}
	
	public void deleteMessage(int index)
	{
		app.getData();
		// An index out of range is ignored; a marked entry disappears from getMessageList.
		if(aMessages != null && index >= 0 && index < EcUtil.arrayLength(aMessages)) {
			String[] aTmp = EcUtil.sSplit(aMessages[index], "|");
			aTmp[1] = "x";
			aMessages[index] = aTmp[0] + "|" + aTmp[1] + "|" + aTmp[2] + "|" + aTmp[3];
			bMessageStatusChanged = true;
		}
	}
	
	public void queueMessageToSend(String sMessage)
	{
		queueMessageToSend(sMessage, -1);
	}

	public void queueMessageToSend(String sMessage, int index)
	{
		if(!EcUtil.isNullEmpty(sMessage)) {
			ApplicationData appData = app.getData();
			sMessage = getSendMessageString(sMessage, index);
			// Appended under the lock shared with pollMessages, pipe-separated, and sent on the
			// next poll.
			synchronized(sendQueueLock) {
				if(appData.sMessagesToSend.length() > 0) { appData.sMessagesToSend += "|"; }
				appData.sMessagesToSend += sMessage;
			}
		}
	}
	
	public String getSendMessageString(String sMessage)
	{
		return getSendMessageString(sMessage, -1);
	}
	
	public String getSendMessageString(String sMessage, int index)
	{
		String sToSend = null;
		
		if(sMessage != null && sMessage.trim().length() > 0) {
			app.getData();
			sToSend = "mobilemessage|" + EcUtil.MobileEncode(sMessage);
			// A valid index adds "!" and the ID of the message being answered, when that entry has
			// at least four fields.
			if(index >= 0 && index < EcUtil.arrayLength(aMessages)) {
				String[] aTmp = EcUtil.sSplit(aMessages[index], "|");
				if(EcUtil.arrayLength(aTmp) > 3) {
					sToSend += "!" + aTmp[0];
				}
			}
		}
		return(sToSend);
	}
}
