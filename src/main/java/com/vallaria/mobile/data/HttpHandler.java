/*
 * Runs one server request per handler instance on a background thread and turns the outcome into a
 * state change or a dialog; it also holds the shared code that uploads queued field data.
 * startHttp stores the input and starts a thread whose run method dispatches on the mode. Most
 * mode methods build a command of '|'-separated fields, send it through the device's sendHttp,
 * update appData, and then call app.transitionState or show a dialog whose button listener does.
 * sendData is the main upload path: it flushes queued events, photos and form answers, and sends
 * changed job stops, pieces and ad hoc items in one updatedataq request. It then uploads order
 * documents and polls transfer status until the server finishes or the user stops waiting. Static
 * locks, the declined-transfer list and the debug buffer are shared by every instance and thread.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.Device;
import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.GPSFix;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IDevice;
import com.vallaria.mobile.IFile;
import com.vallaria.mobile.IGPS;
import com.vallaria.mobile.IPersistenceStore;
import com.vallaria.mobile.IState;
import com.vallaria.mobile.Types;
import com.vallaria.mobile.ui.ButtonListener;
import com.vallaria.mobile.ui.ButtonSpec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Extends DataHandler; appData, app and state are inherited. An instance carries one mode and one
 * input at a time, and httpState tracks its single worker thread.
 */
public class HttpHandler extends DataHandler implements Runnable
{
	public static final int DEBUG_SENDDATA = 132;
	public static final int DEBUG_SENDEVENTS = 131;

	/**
	 * Mode values select the branch that run takes. A value with no case, including
	 * MODE_UNDEFINED, makes run throw IllegalThreadStateException after marking the request
	 * complete.
	 */
	public static final int MODE_CHANGE_PASSWORD = 46;
	public static final int MODE_CLOSE_MANIFEST = 8;
	public static final int MODE_CREATE_MANIFEST = 7;
	public static final int MODE_GET_DOCSCANNER_LICENSE = 1000008;
	public static final int MODE_GET_MANIFESTS = 6;
	public static final int MODE_GET_SCANDIT_LICENSE = 1000001;
	public static final int MODE_GET_STOPS = 11;
	public static final int MODE_GET_VALID_REFS_CREATE_EVENT = 1000002;
	public static final int MODE_GET_VALID_REFS_SELF_ASSIGN = 1000003;
	public static final int MODE_LOGIN = 2;
	public static final int MODE_LOGOUT = 1000009;
	public static final int MODE_OPTIMIZE_MANIFEST = 1000010;
	public static final int MODE_READY_TO_LEAVE = 1000004;
	public static final int MODE_REJECT_JOB = 1000005;
	public static final int MODE_RESET_PASSWORD = 1000011;
	public static final int MODE_SEND_DATA = 1000007;
	public static final int MODE_SEND_MAP_DATA = 1000006;
	public static final int MODE_SEND_TEXT_MESSAGE = 31;
	public static final int MODE_UNDEFINED = Integer.MIN_VALUE;

	/**
	 * Same text as the inline connection-failure messages in the request methods, which do not
	 * refer to this constant.
	 */
	public static final String MSG_CONNECT_FAILED = "Failed to connect to server. \nFor assistance, please contact the courier company you are using this app for.";
	public static final String MSG_EXCEPTION = "Internal Error: \n\n";

	/**
	 * processLogin(HttpResult) returns 1, 0 or -20, the values of RESULT_SUCCESS, RESULT_FAILURE
	 * and RESULT_LOGIN_INVALID, and processLogin(boolean) switches on those literals.
	 */
	public static final int RESULT_FAILURE = 0;
	public static final int RESULT_FAIL_CLOSE_MANIFEST = -80;
	public static final int RESULT_FAIL_CREATE_MANIFEST = -70;
	public static final int RESULT_FAIL_GET_MANIFESTS = -60;
	public static final int RESULT_FAIL_GET_STOPS = -110;
	public static final int RESULT_LOGIN_INVALID = -20;
	public static final int RESULT_SUCCESS = 1;

	/**
	 * startHttp creates a new worker thread for each request.
	 */
	private Thread httpThread;
	private int mode;
	/**
	 * Number of threads currently inside sendData, changed only under numThreadsInSendDataLock.
	 * The last thread to leave flushes the shared debug buffer.
	 */
	private static int numThreadsInSendData = 0;
	/**
	 * Allowed drift in minutes between the device and server clocks before the device time is
	 * reset from a server timestamp; 10 gives a limit of 600000 ms.
	 */
	private static int maxServerMinutesDelta = 10;
	/**
	 * Request argument handed to startHttp. Its expected type depends on mode (Integer, String,
	 * String[] or Object[]), and anything else falls back to that mode's default.
	 */
	private Object input;
	/**
	 * Lifecycle value from the HTTP_STATE_ constants, moved forward by startHttp and run and read
	 * by callers through getHttpState.
	 */
	private int httpState;
	/**
	 * Progress text set during longer steps such as the stop download and the message update, and
	 * reset to empty when run or sendData ends.
	 */
	public String uiMessage;
	/**
	 * Set when debug logging is on and a send step fails or another sendData call overlaps. The
	 * last sendData thread to exit writes the buffered debug log only when this is set, then
	 * clears it.
	 */
	private static boolean bSendDebug = false;
	/**
	 * Transfer IDs the user chose to stop waiting for, kept as ';id;id;' so each ID can be found
	 * by searching for it wrapped in semicolons. Login resets it to ';'.
	 */
	private static String sDeclinedTransfers = ";";
	/**
	 * Separate static locks let at most one thread at a time, across all handler instances, send
	 * events, photos or order docs.
	 */
	private static Object sendEventsLock = new Object();
	private static Object sendPhotosLock = new Object();
	private static Object sendOrderDocsLock = new Object();
	private static Object numThreadsInSendDataLock = new Object();
	/**
	 * Collects debug lines across concurrent sendData, sendEvents, sendPhotos, sendOrderDocs and
	 * pollTransferStatus calls; the last sendData thread to finish empties it.
	 */
	private static StringBuffer debugSendData = new StringBuffer();
	/**
	 * Shared OK-button listener used after most failures and finished actions. It goes to the
	 * state for a newly selected stop when one is flagged, otherwise to state 5.
	 */
	private ButtonListener transitionToMenuState;

	/**
	 * Lifecycle runs 0 to 3: startHttp moves 0 or 3 to 1, and run moves 1 to 2 and then to 3. A
	 * handler at 1 or 2 ignores further startHttp calls.
	 */
	public static final int HTTP_STATE_NOT_STARTED = 0;
	public static final int HTTP_STATE_STARTING = 1;
	public static final int HTTP_STATE_IN_PROGRESS = 2;
	public static final int HTTP_STATE_COMPLETE = 3;

	/**
	 * Leaves mode undefined, so run throws unless setMode is called first.
	 */
	public HttpHandler()
	{
		super();
		mode = MODE_UNDEFINED;
		input = null;
		httpState = HTTP_STATE_NOT_STARTED;
	}

	/**
	 * nextState is stored as the target that the mode methods fill through setStateOutput before
	 * they transition, for example with the manifest list or the downloaded reference file.
	 */
	public HttpHandler(IApplication app, int mode, IState nextState)
	{
		super(app);
		input = null;
		httpState = HTTP_STATE_NOT_STARTED;

		this.mode = mode;
		this.state = nextState;

		this.transitionToMenuState = new ButtonListener()
		{
			public void buttonPressed(Object data)
			{
				// The flag is read when the button is pressed, not at construction, so it reflects
				// whatever stop was selected while the dialog was open.
				int nextState = (appData.bNewStopSelected) ? appData.getStateForNewlySelectedStop() : 5;
				app.transitionState(nextState);
			}
		};
	}

	/**
	 * Used when the server reports an expired session. It clears the local session with
	 * appData.logout and returns to state 2 without contacting the server.
	 */
	public ButtonListener getTransitionToLoginStateListener()
	{
		return new ButtonListener()
		{
			public void buttonPressed(Object data)
			{
				appData.logout();
				app.transitionState(2);
			}
		};
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public int getHttpState()
	{
		return httpState;
	}

	/**
	 * Starts only when the handler is idle (0) or finished (3). A call while a request is starting
	 * or running is dropped together with its input.
	 */
	public void startHttp(Object input)
	{
		if (this.httpState==0 || this.httpState==3)
		{
			httpState = HTTP_STATE_STARTING;
			this.input = input;
			httpThread = new Thread(this, "ecMobileHttpThread");
			httpThread.start();
		}
	}

	/**
	 * Runs on the worker thread and does nothing unless startHttp has just set the starting state,
	 * so calling run directly on an idle handler has no effect.
	 */
	public void run()
	{
		if (this.httpState==1)
		{
			//Set the HTTP state to in progress
			this.httpState = HTTP_STATE_IN_PROGRESS;
			uiMessage = "";
			// Default target for modes that pick their own next state; only the MODE_GET_STOPS and
			// MODE_REJECT_JOB branches change it.
			int nextState = 5;

			//Process the request based on the mode that the
			//httpHandler was created with
			switch (this.mode)
			{
				case MODE_LOGIN:
					processLogin();
					break;

				case MODE_SEND_DATA:
					// An Integer input is the next state for doUpdate, whose sign and value choose
					// extra steps, such as 2 or -2 for logout. Any other input means state 5.
					this.doUpdate(EcUtil.isInstanceOf(Types.Integer_t, input) ? ((Integer)input).intValue() : 5);
					break;

				case MODE_GET_MANIFESTS:
					// The lookup defaults to type 0 with the logged-in DriverID. An Object[]
					// holding at least [Integer type, String key] overrides both.
					int manifestFor = 0;
					String driverOrRoute = appData.DriverID;

					if (EcUtil.isInstanceOf(Types.ObjectArray_t, input))
					{
						Object[] args = (Object[])input;
						if (EcUtil.arrayLength(args) > 1 && EcUtil.isInstanceOf(Types.Integer_t, args[0]) && EcUtil.isInstanceOf(Types.String_t, args[1]))
						{
							manifestFor = ((Integer)args[0]).intValue();
							driverOrRoute = (String)args[1];
						}
					}

					getManifests(manifestFor, driverOrRoute);
					break;

				case MODE_GET_STOPS:
					// On success, new jobs divert to state 28 when parameter 65 is positive, or
					// else to state 38 when parameter 101 is 2; otherwise the next state is 5.
					boolean bSuccess = getStopsByManifest();
					if (bSuccess)
					{
						boolean bHaveNewJobs = appData.haveNewJobs();
						nextState = 5;
						if (bHaveNewJobs && ParameterSet.getInt(65) > 0)
						{
							nextState = 28;
						}
						else if (bHaveNewJobs && ParameterSet.getInt(101) == 2)
						{
							nextState = 38;
						}
						app.transitionState(nextState);
					}
					else
					{
						//Close the current manifest
						appData.ManifestID = "";
						// Along with the ID cleared above, drops the date, the optimization flags,
						// the pending transfers and the manifest-level parameter keys, so no
						// half-selected manifest remains.
						appData.ManifestDate = "";
						appData.bManifestOptimizationPending = false;
						appData.bOptimizedManifest = false;
						appData.hPendingTransfers.clear();
						ParameterSet.getGlobalConstraints().resetKeys(appData.aGlobalManifestParams);
						String sDialog = "Failed to connect to server. \nFor assistance, please contact the courier company you are using this app for.";
						app.showOkDialog(3, null, sDialog, transitionToMenuState);
					}
					break;

				case MODE_CREATE_MANIFEST:
					// Missing array elements become empty strings, so ["12"] creates a manifest
					// for driver 12 with no route, truck, route group or driver code.
					if (EcUtil.isInstanceOf(Types.StringArray_t, input))
					{
						String[] args = (String[])input;
						int len = EcUtil.arrayLength(args);
						String arg1 = (len>0) ? args[0] : "";
						String arg2 = (len>1) ? args[1] : "";
						String arg3 = (len>2) ? args[2] : "";
						String arg4 = (len>3) ? args[3] : "";
						String arg5 = (len>4) ? args[4] : "";
						processCreateManifest(arg1, arg2, arg3, arg4, arg5);
					}
					else
						processCreateManifest(appData.DriverID, "", "", "", "");
					break;

				case MODE_CLOSE_MANIFEST:
					processCloseManifest();
					break;

				case MODE_READY_TO_LEAVE:
					processReadyToLeave();
					break;

				case MODE_REJECT_JOB:
					String jobStopIDs = null;
					nextState = 5;
					// Input is either the '!'-separated job stop IDs as a String, or an Object[]
					// whose element 0 holds those IDs and whose element 1 is an Integer return
					// state. Null IDs make processRejectJob use the selected stop.
					if (EcUtil.isInstanceOf(Types.String_t, input))
					{
						jobStopIDs = (String)input;
					}
					else if (EcUtil.isInstanceOf(Types.ObjectArray_t, input))
					{
						Object[] args = (Object[])input;
						int len = EcUtil.arrayLength(args);
						if (len > 0 && EcUtil.isInstanceOf(Types.String_t, args[0]))
						{
							jobStopIDs = (String)args[0];
						}
						if (len > 1 && EcUtil.isInstanceOf(Types.Integer_t, args[1]))
						{
							nextState = ((Integer)args[1]).intValue();
						}
					}
					processRejectJob(jobStopIDs, nextState);
					break;

				case MODE_SEND_TEXT_MESSAGE:
					// A non-String input is passed on as null, which sends nothing and only moves
					// to state 23.
					sendTextMessage(EcUtil.isInstanceOf(Types.String_t, input) ? (String)input : null);
					break;

				case MODE_CHANGE_PASSWORD:
					// Needs at least [old, new]. With bad input, the dialog sends a user with no
					// session back to state 2 with the password cleared, and a logged-in user to
					// state 5.
					if (EcUtil.isInstanceOf(Types.StringArray_t, input) && EcUtil.arrayLength((String[])input) > 1)
					{
						String[] args = (String[])input;
						changePassword(args[0], args[1]);
					}
					else
					{
						ButtonListener okListener = new ButtonListener()
						{
							public void buttonPressed(Object data)
							{
								if (EcUtil.isNullEmpty(appData.UserGUID))
								{
									appData.Password = ""; //force the user back to the login screen
									app.transitionState(2);
								}
								else
								{
									app.transitionState(5);
								}
							}
						};
						app.showOkDialog(42, "Internal Error", "Invalid input", okListener);
					}
					break;

				case MODE_SEND_MAP_DATA:
				{
					// Map data is sent straight through the GPS object; this branch has no dialog
					// or state change of its own.
					IGPS gps = app.getDevice().getGPS();
					gps.sendMapData();
					break;
				}

				case MODE_GET_VALID_REFS_CREATE_EVENT:
				case MODE_GET_VALID_REFS_SELF_ASSIGN:
					String refIn = null;
					// Only the create-event mode with an Object[] input sends pending events first
					// and reads the search text from element 1; getValidEventRefs later reuses
					// that same array as the state output. A plain String input is the search text
					// for either mode.
					if (this.mode == MODE_GET_VALID_REFS_CREATE_EVENT && EcUtil.isInstanceOf(Types.ObjectArray_t, input))
					{
						//Send any pending events
						sendEvents(app);
						Object[] args = (Object[])input;
						if (EcUtil.arrayLength(args) > 1 && EcUtil.isInstanceOf(Types.String_t, args[1]))
							refIn = (String)args[1];
					}
					else if (EcUtil.isInstanceOf(Types.String_t, input))
					{
						refIn = (String)input;
					}
					// The return state, 26 for self-assign and 25 for create-event, also selects
					// the request name and the search parameter in getValidEventRefs.
					getValidEventRefs(refIn, (this.mode==MODE_GET_VALID_REFS_SELF_ASSIGN) ? 26 : 25);
					break;

				case MODE_GET_SCANDIT_LICENSE:
				case MODE_GET_DOCSCANNER_LICENSE:
					// A non-String input reaches getLicense as a null key, which it reports as a
					// missing activation key unless an earlier check fails first.
					getLicense(this.mode, EcUtil.isInstanceOf(Types.String_t, input) ? (String)input : null);
					break;

				case MODE_LOGOUT:
					// The default next state after logout is 2; -1 skips the transition.
					processLogout(EcUtil.isInstanceOf(Types.Integer_t, input) ? ((Integer)input).intValue() : 2);
					break;

				case MODE_OPTIMIZE_MANIFEST:
					// An Integer input holds option bits for the optimization request, and bit 1
					// is passed to the server.
					initiateManifestOptimization(EcUtil.isInstanceOf(Types.Integer_t, input) ? ((Integer)input).intValue() : 0);
					break;

				case MODE_RESET_PASSWORD:
					// Needs [driver code, website, server]; with fewer than three elements an
					// error is shown that leads back to state 2.
					if (EcUtil.isInstanceOf(Types.StringArray_t, input) && EcUtil.arrayLength((String[])input) > 2)
					{
						String[] args = (String[])input;
						resetPassword(args[0], args[1], args[2]);
					}
					else
					{
						ButtonListener okListener = new ButtonListener()
						{
							public void buttonPressed(Object data)
							{
								app.transitionState(2);
							}
						};
						app.showOkDialog(42, "Internal Error", "Invalid input", okListener);
					}
					break;

				// Marks the handler complete before throwing, so startHttp can be used again.
				case MODE_UNDEFINED:
				default:
					//Set the HTTP state to complete
					this.httpState = HTTP_STATE_COMPLETE;
					throw new IllegalThreadStateException("Undefined mode: "+this.mode);
			}
			// Reached after each case that returns normally, including failures that only showed a
			// dialog, so httpState reports 3 even when the request failed.
			uiMessage = "";
			this.httpState = HTTP_STATE_COMPLETE;
		}
	}

	/**
	 * Same as doUpdate(5).
	 */
	protected void doUpdate()
	{
		doUpdate(5);
	}

	/**
	 * Sends pending data, then moves on based on nextState: 2 or -2 also logs out, with -2 passing
	 * 41 to state 2, and -5 abandons the manifest. Any other value refreshes the stops when a
	 * manifest is open. A send error shows a dialog instead, which leads to login when the session
	 * expired.
	 */
	protected void doUpdate(int nextState)
	{
		// Both 2 and -2 send without the parameter 82 limit on events, so everything pending goes
		// out before logout.
		HttpResult makefile = sendData(Math.abs(nextState)==2);
		// A null result means sendData found nothing to send, which counts as success here.
		String sMessage = (makefile==null) ? null : makefile.getErrorMessage();
		Object obj = null;
		if (sMessage == null)
		{
			// processLogout(-1) logs out without a transition of its own, and the single
			// transition below then goes to state 2.
			if (Math.abs(nextState)==2)
			{
				if (nextState < 0)
					obj = new Integer(41);
				processLogout(-1);
				nextState = 2;
			}
			else if (nextState == -5)
			{
				//User requested abandonment of this manifest
				appData.abandonManifest();
				nextState = 5;
			}
			else if (!EcUtil.isNullEmpty(appData.ManifestID))
			{
				//Poll for stops
				getStopsByManifest();

				boolean bHaveNewJobs = appData.haveNewJobs();
				// Order matters: new jobs with parameter 65 positive win over a requested 38,
				// which in turn wins over parameter 101 and over a newly selected stop. Example:
				// nextState 5, new jobs, parameter 65 = 0 and parameter 101 = 2 give state 38 with
				// no argument.
				if (bHaveNewJobs && ParameterSet.getInt(65) > 0)
				{
					nextState = 28;
				}
				else if (nextState == 38)
				{
					// A requested state 38 keeps its target and is given TRUE as its argument.
					obj = EcUtil.TRUE;
				}
				else if (bHaveNewJobs && ParameterSet.getInt(101) == 2)
				{
					nextState = 38;
				}
				else if (appData.bNewStopSelected)
				{
					nextState = appData.getStateForNewlySelectedStop();
				}
			}

			// obj is null unless set above, so most paths transition with no argument. With no
			// open manifest, nextState is used unchanged.
			app.transitionState(nextState, obj);
		}
		else
		{
			// After an expired session the OK button leads to login; every other error returns
			// through the shared listener.
			ButtonListener listener = makefile.isSessionExpiredError() ? getTransitionToLoginStateListener() : transitionToMenuState;
			app.showOkDialog(3, null, sMessage, listener);
		}
	}

	/**
	 * Status 1 means connected; -2 shows a weak-signal message and any other value a not-connected
	 * message. Only platform 0 gets a listener on that dialog. Returns true only for status 1.
	 */
	public static boolean connectedToNetwork(IApplication app)
	{
		int connectStatus = app.getDevice().checkNetworkStatus();
		if (connectStatus != 1)
		{
			String sDialog = (connectStatus == -2) ? "Signal is weak, please try again later" : "You are not currently connected to the internet";
			app.showOkDialog(3, null, sDialog, (app.getPlatform()==0) ? MenuHandler.transitionToMenuState : null);
		}
		return (connectStatus == 1);
	}

	/**
	 * Splits the query on '&' and each pair on '='. A pair must have exactly two parts to match,
	 * so for the query 'a=1&b=2' and param 'b' the result is '2', while 'b=1=2' never matches.
	 * Returns null for a null URI, an empty param or no match.
	 */
	public static String getQueryParameter(URI uri, String param)
	{
		if (uri!=null && !EcUtil.isNullEmpty(param))
		{
			String query = uri.getQuery();
			String[] params = EcUtil.sSplit(query, "&");
			for (int i=0; i<EcUtil.arrayLength(params); i++)
			{
				String[] pv = EcUtil.sSplit(params[i], "=");
				if (EcUtil.arrayLength(pv) == 2 && param.equals(pv[0]))
					return pv[1];
			}
		}
		return null;
	}

	/**
	 * Builds a query string from the user GUID without its surrounding braces and from the first
	 * '|' field of the command. Example: '{ABC}' and 'getmanifest|x|y' give
	 * '?UserGUID=ABC&command=getmanifest'; with no GUID the string starts with '?command='.
	 */
	public static String createDiagnosticQueryString(String userGUID, Object errorInfo)
	{
		String s = "";
		boolean bNullUserGUID = EcUtil.isNullEmpty(userGUID);
		if (!bNullUserGUID)
		{
			// Each brace is stripped only if present, so a GUID without braces is used whole.
			int start = (userGUID.startsWith("{")) ? 1 : 0;
			int end = (userGUID.endsWith("}")) ? 1 : 0;
			s = "?UserGUID="+userGUID.substring(start, userGUID.length()-end);
		}

		String command = "";
		if (EcUtil.isInstanceOf(Types.String_t, errorInfo))
		{
			command = (String)errorInfo;
		}
		else if (EcUtil.isInstanceOf(Types.Vector_t, errorInfo))
		{
			Vector v = (Vector)errorInfo;
			if (v.size() > 0)
			{
				Object obj = v.elementAt(0);
				if (EcUtil.isInstanceOf(Types.String_t, obj))
					command = (String)obj;
			}
		}

		// For a Vector only a String first element is used as the command; any other input leaves
		// it empty.
		String[] parts = EcUtil.sSplit(command, "|");
		if (EcUtil.arrayLength(parts) > 0)
			s += (((s.length()==0) ? "?" : "&")+"command="+parts[0]);

		return s;
	}

	protected void processLogin()
	{
		processLogin(false);
	}

	/**
	 * Clears the manifest selection, transfer bookkeeping and selected stop, sends the login
	 * command and parses a good reply with processLogin(HttpResult). It then continues to the
	 * license form or the login transition, or shows a dialog chosen by the kind of error.
	 * killOtherSessions changes only the command name.
	 */
	protected void processLogin(boolean killOtherSessions)
	{
		int ret = 0;
		HttpResult result = null;
		boolean bMinVerError = false;
		boolean bPwdExpired = false;
		String s;
		String sGenericError = "Failed to connect to server. \nFor assistance, please contact the courier company you are using this app for.";
		IDevice connFact = app.getDevice();
		int alertType = -1;

		try
		{
			// Local manifest state is cleared before sending, so it stays cleared even when login
			// fails.
			appData.ManifestID = "";
			appData.bManifestOptimizationPending = false;
			appData.bOptimizedManifest = false;
			appData.hPendingTransfers.clear();
			sDeclinedTransfers = ";";
			ParameterSet.getGlobalConstraints().resetKeys(appData.aGlobalManifestParams);
			appData.setSelectedStop(-1);
			// Fields are '|'-separated and sub-fields '!'-separated: command, website, user,
			// password, platform!revision!maker!model, app version and IMEI!IMSI!push token!device
			// ID. Two empty fields follow, then an optional remote database!remote website pair.
			String request = ((killOtherSessions) ? "killothersessionsandlogin" : "login")+"|"+this.appData.WebSite+"|"+this.appData.UserName+"|"+this.appData.Password+"|"+this.appData.getPlatformName()+"!"+connFact.getRevision()+"!"+connFact.getManufacturer()+"!"+connFact.getModel()+"|"+ApplicationData.getVersion(true)+"|"+connFact.getIMEI()+"!"+connFact.getIMSI()+"!"+ EcUtil.MobileEncode(connFact.getPushMessagingDeviceToken())+"!"+ EcUtil.MobileEncode(connFact.getDeviceID())+"|||";
			if (!EcUtil.isNullEmpty(appData.RemoteDatabaseID) || !EcUtil.isNullEmpty(appData.RemoteWebsite))
			{
				request += (EcUtil.convertNull(appData.RemoteDatabaseID)+"!"+EcUtil.convertNull(appData.RemoteWebsite));
			}
			//Keep the password out of the log
			String sLoggedRequest = EcUtil.isNullEmpty(this.appData.Password) ? request : request.replace("|"+this.appData.Password+"|", "|********|");
			// Only the printed copy is masked; the request that is sent still carries the
			// password.
			EcUtil.println("HttpHandler.processLogin(): request="+sLoggedRequest);
			result = connFact.sendHttp(this.appData.getURL(), request);
			// A special-case error gets no fallback text, while other errors fall back to the
			// generic connection message. A null s after getErrorMessage means the reply is parsed
			// as a login.
			s = (result.isSpecialCaseError()) ? null : sGenericError;
			s = result.getErrorMessage(s, false, false);
			if (s == null)
			{
				ret = processLogin(result);
			}
			else
			{
				if (result.isMinimumVersionError())
				{
					bMinVerError = true;
				}
				else if (result.isPasswordExpiredError())
				{
					bPwdExpired = true;
				}
			}
		}
		catch (Exception e) { s = sGenericError + "\n\nGot Exception:\n" + e.toString(); e.printStackTrace(); }
		// ret is 0 whenever the request failed or threw, so only a reply parsed as a valid login
		// reaches the success path.
		if (ret == 1)
		{
			// When SupplementalFormHandler has a configuration for 5, login continues through
			// state 37 with that configuration instead of LoginHandler.transition.
			Object licenseHandler = SupplementalFormHandler.getConfig(5);
			if (licenseHandler != null)
			{
				app.transitionState(37, licenseHandler);
			}
			else
			{
				LoginHandler.transition(app);
			}
		}
		else
		{
			alertType = 3;
			// A minimum-version failure offers an upgrade. After upgradeVersion, the listener goes
			// to state 2 on platforms 2, 3, 4 and 6 and to state 0 elsewhere.
			if (bMinVerError)
			{
				ButtonListener noListener = new ButtonListener()
				{
					public void buttonPressed(Object data)
					{
						app.transitionState(2);
					}
				};
				ButtonListener yesListener = new ButtonListener()
				{
					public void buttonPressed(Object data)
					{
						int platform = app.getPlatform();
						if (platform == 2 || platform == 3 || platform == 4 || platform == 6)
						{
							app.upgradeVersion();
							app.transitionState(2);
						}
						else
						{
							app.upgradeVersion();
							app.transitionState(0);
						}
					}
				};
				String sMessage = (s != null) ? s : "The courier company you are using this app for requires a newer version to be used.  Please upgrade ecMobile to continue using it";
				int platform = app.getPlatform();
				// Platforms 3 and 6 get only an OK button back to state 2, with no upgrade offer.
				if (platform == 3 || platform == 6)
				{
					app.showOkDialog(alertType, "Upgrade Required", sMessage, noListener);
				}
				else
				{
					sMessage += "\n\nDo you want to upgrade ecMobile now?";
					app.showDialog(alertType, "Upgrade Required", sMessage, new ButtonSpec.Yes(yesListener), new ButtonSpec.No(noListener));
				}
			}
			else if (bPwdExpired)
			{
				ButtonListener okListener = new ButtonListener()
				{
					public void buttonPressed(Object data)
					{
						app.transitionState(46);
					}
				};
				String sMessage = (s != null) ? s : sGenericError;
				// With no stored driver code, the server text is replaced by a plain instruction;
				// either way, OK leads to state 46.
				if (EcUtil.isNullEmpty(this.appData.DriverCode))
				{
					sMessage = "You must change your password";
				}
				app.showOkDialog(alertType, "Login Failed", sMessage, okListener);
			}
			else
			{
				ButtonListener okListener = new ButtonListener()
				{
					public void buttonPressed(Object data)
					{
						app.transitionState(2);
					}
				};
				String sMessage = (s != null) ? s : sGenericError;
				boolean bConcurrentLoginsExceededError = false;
				// -20 gets its own alert type and fixed text. For 0, a concurrent-login error
				// offers a forced login only for status 499 with that exact message on platforms
				// 1, 3, 5 and 6, and otherwise adds a contact-dispatch line.
				switch (ret)
				{
					case -20:
						alertType = 11;
						sMessage = "Invalid Login";
						break;

					case 0:
						if (result != null && result.isConcurrentLoginsExceededError())
						{
							if (result.statusCode == 499 && "Too many other devices are logged in as this user".equals(result.statusMessage))
							{
								int platform = app.getPlatform();
								if (platform == 1 || platform == 3 || platform == 5 || platform == 6)
								{
									sMessage += "\n\nDo you want to force a logout on one or more of the other devices?";
									bConcurrentLoginsExceededError = true;
								}
							}
							else
							{
								sMessage += "\n\nPlease contact dispatch to resolve this issue";
							}
						}
						break;
				}

				if (bConcurrentLoginsExceededError)
				{
					ButtonListener yesListener = new ButtonListener()
					{
						public void buttonPressed(Object data)
						{
							// Retries with killOtherSessions set on a new thread, so the network
							// call and its dialogs do not run inside this button callback.
							Runnable retryLogin = new Runnable()
							{
								public void run()
								{
									processLogin(true);
								}
							};
							Thread thread = new Thread(retryLogin);
							thread.start();
						}
					};
					ButtonListener noListener = new ButtonListener()
					{
						public void buttonPressed(Object data)
						{
							app.transitionState(2);
						}
					};
					app.showDialog(alertType, "Login Failed", sMessage, new ButtonSpec.Yes(yesListener), new ButtonSpec.No(noListener));
				}
				else
				{
					app.showOkDialog(alertType, "Login Failed", sMessage, okListener);
				}
			}
		}
	}

	/**
	 * Sends a logout command only when a session GUID exists and ignores its outcome; in every
	 * case the local login data is cleared. nextState -1 means the caller makes the transition.
	 */
	protected void processLogout(int nextState)
	{
		try
		{
			if (!EcUtil.isNullEmpty(this.appData.UserGUID))
			{
				IDevice connFact = app.getDevice();
				String request = "logout|"+this.appData.UserGUID;
				EcUtil.println("HttpHandler.processLogout(): request="+request);
				HttpResult result = connFact.sendHttp(this.appData.getURL(), request);
				String s = (result.isSpecialCaseError()) ? null : "Failed to connect to server. \nFor assistance, please contact the courier company you are using this app for.";
				result.getErrorMessage(s, false, false);
			}
		}
		catch (Exception e)
		{
			String s = "Failed to connect to server. \nFor assistance, please contact the courier company you are using this app for.\n\nGot Exception:\n"+e.toString(); e.printStackTrace();
		}
		finally
		{
			// In finally, so a failed or throwing request still logs the user out locally.
			appData.logout();
			if (nextState!=-1)
				app.transitionState(nextState);
		}
	}

	/**
	 * Sends the old and new passwords encoded with MobileEncode; success is an HTTP OK with the
	 * body 'OK'. The next state depends on whether a session exists and whether the stored login
	 * details are complete.
	 */
	protected void changePassword(String oldPwd, String newPwd)
	{
		String errMsg = null;
		try
		{
			IDevice connFact = app.getDevice();
			String request = "changepassword|"+EcUtil.convertNull(this.appData.UserGUID)+"|"+this.appData.WebSite+"|"+this.appData.UserName+"|"+EcUtil.MobileEncode(oldPwd)+"|"+EcUtil.MobileEncode(newPwd);
			HttpResult result = connFact.sendHttp(this.appData.getURL(), request);
			// Any other outcome is an error, and when getErrorMessage yields nothing, the raw
			// response body is shown.
			if (!result.httpOK() || !result.response.equals("OK"))
			{
				errMsg = (result.isSpecialCaseError()) ? errMsg : "Failed to connect to server. \nFor assistance, please contact the courier company you are using this app for.";
				errMsg = result.getErrorMessage(errMsg, false, false);
				if (EcUtil.isNullEmpty(errMsg))
					errMsg = result.response;
			}
		}
		catch (Exception e)
		{
			errMsg = "Failed to connect to server. \nFor assistance, please contact the courier company you are using this app for.\n\nGot Exception:\n"+e.toString(); e.printStackTrace();
		}

		// An errMsg equal to 'OK' also counts as success.
		if (EcUtil.isNullEmpty(errMsg) || errMsg.equals("OK"))
		{
			if (!EcUtil.isNullEmpty(appData.UserGUID))
			{
				appData.Password = newPwd;
				app.transitionState(5);
			}
			else
			{
				if (EcUtil.isNullEmpty(appData.UserName) || EcUtil.isNullEmpty(appData.WebSite) || EcUtil.isNullEmpty(appData.Server))
				{
					appData.Password = "";
					app.transitionState(2);
				}
				else
				{
					appData.Password = newPwd;
					// With no session but full login details, the new password is stored and state
					// 3 is entered with 2, the value of MODE_LOGIN. ForceLogoutStart records the
					// current time.
					app.transitionState(3, new Integer(2));
					appData.ForceLogoutStart = EcUtil.currentTimeMillis();
				}
			}
		}
		else
		{
			// On failure, OK returns to state 46 to try again, first clearing the stored password
			// when there is no session.
			ButtonListener listener = new ButtonListener()
			{
				public void buttonPressed(Object data)
				{
					if (EcUtil.isNullEmpty(appData.UserGUID))
						appData.Password = "";
					app.transitionState(46);
				}
			};
			app.showOkDialog(8, "Password change failed", errMsg, listener);
		}
	}

	/**
	 * Target of EcUtil.fromJSON for the reset reply; type is the Class passed to it, and a status
	 * of '0' means accepted.
	 */
	private static class ResetPasswordResponse
	{
		public static final Class type = ResetPasswordResponse.class;

		public String status;
		public String statusdescription;
	}

	/**
	 * Posts JSON to the site's reset method instead of the usual command URL, and always ends with
	 * a dialog whose OK goes to state 2. Success needs HTTP OK together with either a JSON reply
	 * whose status is '0' or an empty body.
	 */
	protected void resetPassword(String driverCode, String website, String server)
	{
		String errMsg = null;
		try
		{
			// The driver code appears in both the query string and the JSON body, and website and
			// server choose the host and path.
			String url = "https://"+server+"/"+website+"/software/xml/ecJsonPost.asmx/ResetDriverPassword?DriverCode="+driverCode;
			String sPost = "{ \"DriverCode\": \""+driverCode+"\" }";
			IDevice connFact = app.getDevice();
			HttpResult result = connFact.sendHttp(url, "application/json", sPost, null);
			if (!result.httpOK())
			{
				errMsg = (result.isSpecialCaseError()) ? errMsg : "Failed to connect to server. \nFor assistance, please contact the courier company you are using this app for.";
				errMsg = result.getErrorMessage(errMsg, false, false);
			}

			if (EcUtil.isNullEmpty(errMsg))
			{
				//Try to de-serialize the response into a ResetPasswordResponse
				if (result.response.startsWith("{"))
				{
					// A JSON reply with a status other than '0' shows its description followed by
					// the status.
					ResetPasswordResponse status = (ResetPasswordResponse)EcUtil.fromJSON(ResetPasswordResponse.type, result.response);
					if (status != null && !status.status.equals("0"))
					{
						errMsg = status.statusdescription+"\n(status = "+status.status+")";
					}
					else
					{
						errMsg = null;
					}
				}
				else
				{
					// A non-JSON body is shown as the error text; an empty one leaves no error and
					// counts as success.
					errMsg = result.response;
				}
			}
		}
		catch (Exception e)
		{
			errMsg = "Failed to connect to server. \nFor assistance, please contact the courier company you are using this app for.\n\nGot Exception:\n"+e.toString(); e.printStackTrace();
		}

		ButtonListener okListener = new ButtonListener()
		{
			public void buttonPressed(Object data)
			{
				app.transitionState(2);
			}
		};
		if (!EcUtil.isNullEmpty(errMsg))
		{
			app.showOkDialog(8, "Password reset failed", errMsg, okListener);
		}
		else
		{
			String sMessage = "An email has been sent to the email address on file for driver "+driverCode+".\n\nPlease follow the instructions in that email to complete the password reset process.";
			app.showOkDialog(8, null, sMessage, okListener);
		}
	}

	/**
	 * Fetches the manifests for a driver, a route or a third key type. Depending on parameters 74
	 * and 6, it selects the only one, asks for creation when there are none, or lists them in
	 * state 6. The arguments are checked before any request, and bad ones throw.
	 */
	protected void getManifests(int manifestFor, String driverOrRoute)
	{
		if (EcUtil.isNullEmpty(this.appData.UserGUID))
			throw new IllegalStateException("UserGUID is not set");
		if (manifestFor != 0 && manifestFor != 1 && manifestFor != 2)
			throw new IllegalArgumentException("Unsupported manifestFor type: "+EcUtil.valueOf(manifestFor));
		if (EcUtil.isNullEmpty(driverOrRoute))
			throw new IllegalArgumentException("driverOrRoute is null or empty");

		String request = null;
		String errMsg = null;
		boolean bSessionExpired = false;
		try
		{
			String requestLead = "getmanifest|"+this.appData.UserGUID+"|";
			// The key goes in the third, fourth or fifth '|' field according to type: type 1 with
			// 'R7' gives 'getmanifest|GUID||R7'.
			switch (manifestFor)
			{
				case 0:
					requestLead += driverOrRoute;
					break;
				case 1:
					requestLead += "|"+driverOrRoute;
					break;
				case 2:
					requestLead += "||"+driverOrRoute;
					break;
				default:
					break;
			}
			request = requestLead;
			HttpResult result = app.getDevice().sendHttp(this.appData.getURL(), request);
			errMsg = result.getErrorMessage(true);
			if (errMsg == null)
			{
				// Manifests are '~'-separated records, each starting with 'ID|date'. The stop
				// delta flag is reset, so the next stop request sends 0.
				this.appData.aManifest = EcUtil.sSplit(result.response, "~");
				this.appData.GetStopsByManifestFlag = 0;
			}
			else
			{
				bSessionExpired = result.isSessionExpiredError();
			}
		}
		catch (Exception e) { errMsg = "Failed to connect to server. \nFor assistance, please contact the courier company you are using this app for.\n\nGot Exception:\n"+e.toString(); e.printStackTrace(); }

		if (errMsg == null)
		{
			int length = 0;
			// Auto-selection applies only when parameter 74 is 1. With no manifests, parameter 6
			// equal to 1 also sends the user to creation through state 3. Every other case lists
			// the manifests in state 6.
			if (ParameterSet.getInt(74) == 1)
			{
				length = (this.appData.aManifest == null) ? 0 : EcUtil.arrayLength(this.appData.aManifest);
				if (length == 0)
				{
					if (ParameterSet.getInt(6) == 1)
					{
						if (state != null)
						{
							switch (manifestFor)
							{
								case 0:
									state.setStateOutput(new String[] { driverOrRoute });
									break;
								case 1:
									// For type 1 the key fills the fifth slot of a five-string
									// array; types other than 0 and 1 set no output here.
									state.setStateOutput(new String[] { "", "", "", "", driverOrRoute } );
									break;
								default:
									break;
							}
						}
						app.transitionState(3, new Integer(MODE_CREATE_MANIFEST));
						return;
					}
				}
				else if (length == 1)
				{
					// A single record becomes the open manifest: field 0 is the ID, and field 1 is
					// the date, or empty when it is absent.
					String[] fields = EcUtil.sSplit(this.appData.aManifest[0], "|");
					this.appData.ManifestID = fields[0];
					this.appData.ManifestDate = (EcUtil.arrayLength(fields) > 1) ? fields[1] : "";
					this.appData.hPendingTransfers.clear();
					ParameterSet.getGlobalConstraints().resetKeys(appData.aGlobalManifestParams);
					app.transitionState(3, new Integer(MODE_GET_STOPS));
					return;
				}
			}

			if (state != null)
			{
				// The list state receives the lookup type and the key.
				state.setStateOutput(new Object[] { new Integer(manifestFor), driverOrRoute } );
			}
			app.transitionState(6);
		}
		else
		{
			ButtonListener listener = bSessionExpired ? getTransitionToLoginStateListener() : transitionToMenuState;
			app.showOkDialog(3, null, errMsg, listener);
		}
	}

	// Manage stops based on the manifest
	protected boolean getStopsByManifest()
	{
		// Downloads stop changes for the open manifest into appData. Geofences are removed first,
		// even when the call then refuses or fails. Returns false without a request while
		// transfers are pending, and false on HTTP failure or an exception.
		boolean result = false;

		IDevice connFact = app.getDevice();
		IGPS gps = connFact.getGPS();
		if (gps != null)
			gps.removeAllGeofences();

		if ((this.appData.UserGUID==null) || (this.appData.UserGUID.length()==0))
			throw new IllegalStateException("UserGUID is not set");
		if ((this.appData.ManifestID==null) || (this.appData.ManifestID.trim().length()==0))
			throw new IllegalStateException("ManifestID is not set");

		if (this.appData.hPendingTransfers.size() > 0)
		{
			//Don't allow stops refresh if we are waiting for the server to update mobile data.
			return false;
		}

		try
		{
			this.uiMessage = "Downloading stops";
			// The last field is the delta flag, which getManifests and processCreateManifest set
			// to 0 for a new manifest.
			String request = "getstopsbymanifestdelta|"+this.appData.UserGUID+"|"+this.appData.ManifestID+"|"+this.appData.GetStopsByManifestFlag;
			HttpResult httpResult = connFact.sendHttp(this.appData.getURL(), request); //send request to web service

			if (httpResult.httpOK())
			{
				this.uiMessage = "Processing stops";
				this.appData.getStopsByManifest(httpResult.response);
				result = true;
			}
			else
			{
				// After a failed request the flag goes back to 0, the value used for a newly
				// selected manifest.
				this.appData.GetStopsByManifestFlag = 0;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Requires a driver ID or a driver code. On success it stores the new manifest's ID and date,
	 * downloads its stops and goes to state 5.
	 */
	protected void processCreateManifest(String driverID, String routeID, String truckID, String routeGroupID, String driverCode)
	{
		if (EcUtil.isNullEmpty(this.appData.UserGUID))
			throw new IllegalStateException("UserGUID is not set");

		String errMsg = null;
		boolean bSessionExpired = false;
		if (EcUtil.isNullEmpty(driverID) && EcUtil.isNullEmpty(driverCode))
		{
			errMsg = "Internal Error: Either driverID or driverCode must be set";
		}
		else
		{
			try
			{
				String request = "createmanifest|"+this.appData.UserGUID+"|"+driverID+"|"+routeID+"|"+truckID+"|"+routeGroupID+"|"+driverCode;
				HttpResult result = app.getDevice().sendHttp(this.appData.getURL(), request);
				// A reply starting with 'Error' gets no fallback text, so getErrorMessage supplies
				// its own; anything else falls back to the generic message.
				errMsg = (result.response.startsWith("Error")) ? null : "Failed to connect to server. \nFor assistance, please contact the courier company you are using this app for.";
				errMsg = result.getErrorMessage(errMsg);
				if (errMsg == null)
				{
					// Reads 'ID|date' from the first '~' record. A record with fewer than two
					// fields leaves the stored manifest fields unchanged, and stops are then
					// downloaded only if a manifest ID was already set.
					String[] fields = EcUtil.sSplit(result.response, "~");
					if (EcUtil.arrayLength(fields) > 0)
					{
						fields = EcUtil.sSplit(fields[0], "|");
						if (EcUtil.arrayLength(fields) > 1)
						{
							this.appData.ManifestID = fields[0];
							this.appData.ManifestDate = fields[1];
							this.appData.GetStopsByManifestFlag = 0;
							this.appData.hPendingTransfers.clear();
							ParameterSet.getGlobalConstraints().resetKeys(appData.aGlobalManifestParams);
						}
					}
				}
				else
				{
					bSessionExpired = result.isSessionExpiredError();
				}
			}
			catch (Exception e)
			{
				errMsg = "Failed to connect to server. \nFor assistance, please contact the courier company you are using this app for.\n\nGot Exception:\n"+e.toString(); e.printStackTrace();
			}
		}

		if (errMsg == null)
		{
			if (this.appData.ManifestID != null && this.appData.ManifestID.length()>0)
				getStopsByManifest();
			app.transitionState(5);
		}
		else
		{
			ButtonListener listener = bSessionExpired ? getTransitionToLoginStateListener() : transitionToMenuState;
			app.showOkDialog(3, "Manifest NOT created", errMsg, listener);
		}
	}

	/**
	 * Sends pending data, then the close command with the stored out-of-service time and end
	 * mileage. A reply of 'OK' clears the manifest. Any other reply means more stops exist, so the
	 * stops are refreshed and the manifest stays open.
	 */
	protected void processCloseManifest()
	{
		if ((this.appData.UserGUID==null) || (this.appData.UserGUID.length()==0))
			throw new IllegalStateException("UserGUID is not set");
		if ((this.appData.ManifestID==null) || (this.appData.ManifestID.length()==0))
			throw new IllegalStateException("ManifestID is not set");

		String sMessage = null;
		boolean bSessionExpired = false;
		try
		{
			HttpResult result = null;
			// Each step sets sMessage before it runs, so an exception caught below leaves the text
			// for the step that failed.
			sMessage = "Manifest not closed, Error in updating data";
			//Send any changed stop data to the server first
			result = sendData();
			sMessage = (result==null) ? null : result.getErrorMessage("Manifest not closed, Error in updating data");
			if (sMessage == null)
			{
				sMessage = "Manifest not closed, Error in sending data";
				String request = "closemanifest|"+this.appData.UserGUID+"|"+this.appData.ManifestID+"|"+this.appData.ManifestOutServiceDateTime+"|"+this.appData.ManifestEndMileage;
				result = app.getDevice().sendHttp(this.appData.getURL(), request); // send request to web service
				sMessage = result.getErrorMessage("Manifest not closed, Error in sending data");
				//Close the current manifest in the client
				if (sMessage == null)
				{
					if (result.response.equals("OK"))
					{
						this.appData.ManifestID = "";
						this.appData.bManifestOptimizationPending = false;
						this.appData.bOptimizedManifest = false;
						this.appData.hPendingTransfers.clear();
						ParameterSet.getGlobalConstraints().resetKeys(appData.aGlobalManifestParams);
					}
					//There might be more stops
					else
					{
						// sMessage stays non-null here, so the user sees a dialog even though the
						// close request itself succeeded.
						sMessage = "Manifest not closed, there are more stops";
						getStopsByManifest();
					}
				}
				else
				{
					bSessionExpired = result.isSessionExpiredError();
				}
			}
			else
			{
				bSessionExpired = result.isSessionExpiredError();
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (sMessage == null)
		{
			app.transitionState(5);
		}
		else
		{
			ButtonListener listener = bSessionExpired ? getTransitionToLoginStateListener() : transitionToMenuState;
			app.showOkDialog(4, null, sMessage, listener);
		}
	}

	/**
	 * Notifies the server for the open manifest. Only HTTP OK with the body 'OK' reports success,
	 * and both outcomes return through the shared OK listener.
	 */
	protected void processReadyToLeave()
	{
		if ((this.appData.UserGUID==null) || (this.appData.UserGUID.length()==0))
			throw new IllegalStateException("UserGUID is not set");
		if ((this.appData.ManifestID==null) || (this.appData.ManifestID.length()==0))
			throw new IllegalStateException("ManifestID is not set");

		String sMessage;
		try
		{
			String request = "readytoleave|"+this.appData.UserGUID+"|"+this.appData.ManifestID;
			HttpResult result = app.getDevice().sendHttp(this.appData.getURL(), request); // send request to web service
			sMessage = (!result.httpOK() || !result.response.equals("OK")) ? "Failed to Send Message" : "Message Sent";
		}
		catch (Exception e)
		{
			sMessage = "Failed to Send Message";
			e.printStackTrace();
		}

		app.showOkDialog(5, "Alert Dispatch", sMessage, transitionToMenuState);
	}

	protected void processRejectJob(String jobStopIDs)
	{
		processRejectJob(jobStopIDs, 5);
	}

	/**
	 * Works out which job stops to reject, keeps only numeric IDs and sends them. It then runs
	 * doUpdate(returnState) and, when configured, queues one RejectJob message per job. Any
	 * failure shows a dialog whose OK still runs doUpdate, unless the session expired.
	 */
	protected void processRejectJob(String jobStopIDs, int returnState)
	{
		if ((this.appData.UserGUID==null) || (this.appData.UserGUID.length()==0))
			throw new IllegalStateException("UserGUID is not set");

		//Determine which job stop ID(s) to remove
		String sJobStopIDs = jobStopIDs;
		if (sJobStopIDs == null || sJobStopIDs.trim().length() == 0)
		{
			if (this.appData.getSelectedStop() == null)
			{
				app.showOkDialog(6, null, "No stop selected", transitionToMenuState);
				return;
			}
			else
			{
				// With no IDs given, the selected stop's job stops are counted. A single one is
				// rejected directly, more than one sends the user to state 29 to choose, and none
				// leads to the no-job message.
				int nCakes = 0;
				for (int i=0; i<this.appData.vJobStops.size(); ++i)
				{
					JobStopItem stop = (JobStopItem)this.appData.vJobStops.elementAt(i);
					if (stop.vStopIndex == this.appData.iStopIndex)
					{
						++nCakes;
						sJobStopIDs = stop.JobStopID;
					}
				}
				if (nCakes > 1)
				{
					app.transitionState(29);
					return;
				}
			}
		}

		//Queue a message for each rejected job only when this option is defined
		boolean bUseCondition = ParameterSet.getCurrent().shouldSendMessage("RejectJob");
		Hashtable htJobs = null;
		Vector vMessage = null;
		if (bUseCondition)
		{
			vMessage = new Vector();
			htJobs = new Hashtable();
		}

		String sDialog = null;
		boolean bSessionExpired = false;
		if ((sJobStopIDs != null) && sJobStopIDs.length()>0)
		{
			//Strip out any non-numeric items to ensure this request can execute properly on the server
			String sOut = "";
			// Each '!'-separated item is parsed, and non-numeric ones are logged and skipped.
			// Example: '12!ab!034' sends '12!34', since parsing drops leading zeros.
			String[] aJobStopIDs = EcUtil.sSplit(sJobStopIDs, "!");
			int len = EcUtil.arrayLength(aJobStopIDs);
			for (int i=0; i<len; ++i)
			{
				try
				{
					int k = Integer.parseInt(aJobStopIDs[i]);
					if (sOut.length()>0)
						sOut += "!";
					sOut += Integer.toString(k);

					if (bUseCondition)
					{
						for (int q=0; q<this.appData.vJobStops.size(); ++q)
						{
							JobStopItem item = (JobStopItem)this.appData.vJobStops.elementAt(q);
							if (item.JobStopID.equals(aJobStopIDs[i]))
							{
								// The message lookup compares against the unparsed item, and
								// htJobs keeps one message per JobID even when several of that
								// job's stops are rejected.
								if (!htJobs.containsKey(item.JobID))
								{
									htJobs.put(item.JobID, item.JobID);
									String sStop = "Driver: "+this.appData.DriverCode + " JobNumber: "+item.JobNumber + " Sequence: "+item.JobStopSequence;
									vMessage.addElement("RejectJob: "+sStop);
								}
								break;
							}
						}
					}
				}
				catch (NumberFormatException e)
				{
					EcUtil.println("processRejectJob("+sJobStopIDs+"): item '"+aJobStopIDs[i]+"' at index "+Integer.toString(i)+" is non-numeric; excluding it");
					e.getMessage();
				}
			}
			if (bUseCondition)
			{
				htJobs.clear();
			}

			//Only if we successfully found at least one numeric JobStopID do we contact the server
			if (sOut.length() > 0)
			{
				try
				{
					String request = "rejectjob|"+this.appData.UserGUID+"|"+sOut;
					HttpResult result = app.getDevice().sendHttp(this.appData.getURL(), request);
					sDialog = result.getErrorMessage();
					if (sDialog == null)
					{
						if (!result.response.equals("OK"))
							sDialog = "Reject job refused";
					}
					else
					{
						bSessionExpired = result.isSessionExpiredError();
					}
				}
				catch (Exception e)
				{
					sDialog = "Failed to connect to server. \nFor assistance, please contact the courier company you are using this app for.\n\nGot Exception:\n"+e.toString(); e.printStackTrace();
				}
			}
			else
				sDialog = "No job to reject";
		}
		else
			sDialog = "No job to reject";

		// The selection is cleared before either outcome, so the rejected stop is not left
		// selected.
		this.appData.setSelectedStop(-1);
		if (sDialog == null)
		{
			// Messages are queued only after doUpdate has sent and refreshed data.
			this.doUpdate(returnState);
			if (bUseCondition)
			{
				if (vMessage != null && vMessage.size() > 0)
				{
					if (appData.messageHandler == null)
						appData.messageHandler = new MessageHandler(app);
					for (int k=0; k<vMessage.size(); ++k)
					{
						appData.messageHandler.queueMessageToSend((String)vMessage.elementAt(k));
					}
					//Force a send of the messages if they haven't been sent yet
					appData.messageHandler.pollMessages();
				}
			}
		}
		else
		{
			ButtonListener listener = new ButtonListener()
			{
				public void buttonPressed(Object data)
				{
					doUpdate(returnState);
				}
			};
			app.showOkDialog(6, null, sDialog, bSessionExpired ? getTransitionToLoginStateListener() : listener);
		}
	}

	/**
	 * Downloads valid event references into validEventRefs.txt in the data directory and hands its
	 * URI and the search text to the state. The transition to ret happens even when the request
	 * fails.
	 */
	protected void getValidEventRefs(String partialEventRef, int ret)
	{
		try
		{
			int searchMode = 0;
			if (ret == 25)
				searchMode = ParameterSet.getInt(83);
			else if (ret == 26)
				searchMode = ParameterSet.getInt(189);

			// Parameter 83 for event creation and parameter 189 for self-assign give the search
			// mode; only mode 2 with non-empty text adds a search field.
			String request = (ret == 26) ? "getvalidselfassignrefs|" : "getvalideventrefs|";
			request += (this.appData.UserGUID);
			if (searchMode == 2)
			{
				if (!EcUtil.isNullEmpty(partialEventRef))
				{
					String s = EcUtil.MobileEncode(partialEventRef);
					// The search field is eight copies of the encoded text joined by '!'.
					request += ("|"+s+"!"+s+"!"+s+"!"+s+"!"+s+"!"+s+"!"+s+"!"+s);
				}
			}
			String fname = app.getDevice().getDataDir();
			char sep = app.getDevice().getDirectorySeparatorChar();
			fname += (sep+"validEventRefs.txt");
			// httpOK(true, true) decides success for this file download, and only then is the
			// state output set.
			HttpResult httpResult = app.getDevice().sendHttp(this.appData.getURL(), request, fname);
			if (httpResult.httpOK(true, true))
			{
				//Pass the downloaded refs file and the search text to the next state
				if (state != null)
				{
					Object[] args = null;
					// For create-event, the caller's input array is reused so its other elements
					// pass through; otherwise a fresh array of 8 is used. Elements 0 and 1 are
					// overwritten with the file URI and the search text.
					if (ret==25 && EcUtil.isInstanceOf(Types.ObjectArray_t, input))
						args = (Object[])input;
					else
						args = new Object[8];
					args[0] = new URI("file://"+fname);
					args[1] = partialEventRef;
					state.setStateOutput(args);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		app.transitionState(ret);
	}

	/**
	 * Sends a text message as an updatedata command. On failure it is appended to
	 * appData.sMessagesToSend with a '|' separator, so a queue holding 'a' becomes 'a|b'. State 23
	 * follows in every case, including an empty message.
	 */
	protected void sendTextMessage(String s)
	{
		boolean bSuccess = true;

		if (!EcUtil.isNullEmpty(s))
		{
			if ((this.appData.UserGUID==null) || (this.appData.UserGUID.length()==0))
				throw new IllegalStateException("UserGUID is not set");

			try
			{
				String request = "updatedata|"+this.appData.UserGUID+"|"+s;
				HttpResult result = app.getDevice().sendHttp(this.appData.getURL(), request);
				bSuccess = result.httpOK();
			}
			catch (Exception e)
			{
				e.printStackTrace();
		 		bSuccess = false;
			}

			if (!bSuccess)
			{
				synchronized (MessageHandler.sendQueueLock)
				{
					if (appData.sMessagesToSend.length() > 0)
						appData.sMessagesToSend += "|";
					appData.sMessagesToSend += s;
				}
			}
		}
		app.transitionState(23);
	}

	/**
	 * Sends the current GPS position and option bit 1 with the open manifest.
	 * bManifestOptimizationPending blocks a second request while one is pending; in that case no
	 * request is sent and the started message is shown again.
	 */
	protected void initiateManifestOptimization(int options)
	{
		if (EcUtil.isNullEmpty(this.appData.UserGUID))
			throw new IllegalStateException("UserGUID is not set");
		if (EcUtil.isNullEmpty(this.appData.ManifestID))
			throw new IllegalStateException("ManifestID is not set");

		String sError = null;
		try
		{
			//Get the current geolocation
			if (!this.appData.bManifestOptimizationPending)
			{
				IGPS gps = Device.getDevice().getGPS();
				GPSFix location = (gps==null) ? null : gps.getLastKnownLocation();
				if (location==null)
				{
					sError = "Cannot determine your location, so cannot do manifest optimization.\n\nPlease ensure location services are enabled on this device and try again.";
				}
				else
				{
					double lat = location.getLatitude();
					double lon = location.getLongitude();
					// A fix without a valid latitude or longitude is rejected before any flag is
					// set.
					if (Double.isNaN(lat) || Double.isNaN(lon))
					{
						sError = "Cannot determine your location, so cannot do manifest optimization.\n\nPlease try again later.";
					}
					else if (!this.appData.bManifestOptimizationPending)
					{
						this.appData.bManifestOptimizationPending = true;
						// The format is 'optimizemanifest|GUID|manifest|lat!lon!timestamp|flag',
						// with the flag '1' when bit 1 of options is set. The pending flag is set
						// before sending and cleared below on any error.
						String request = "optimizemanifest|"+this.appData.UserGUID+"|"+this.appData.ManifestID+"|"+EcUtil.valueOf(lat)+"!"+EcUtil.valueOf(lon)+"!"+location.TimeStampString+"|"+((EcUtil.isBitSetAtPosition(1, options)) ? "1" : "0");
						HttpResult result = app.getDevice().sendHttp(this.appData.getURL(), request);

						if (!result.httpOK())
						{
							sError = result.getErrorMessage();
						}
						else
						{
							//The manifest will be optimized on the server
							this.appData.bOptimizedManifest = true;
							// Only when parameter 171 is 2 is app state saved right after the
							// optimized flag is set.
							if (ParameterSet.getInt(171) == 2)
								this.appData.saveAppState();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			sError = e.getMessage();
			e.printStackTrace();
		}

		if (sError != null)
		{
			// Any error clears the pending flag, so the user can try again.
			this.appData.bManifestOptimizationPending = false;
			app.showOkDialog(3, null, sError, transitionToMenuState);
		}
		else
		{
			app.showOkDialog(62, null, "The manifest optimization process has been started on the server.  You will receive a notification when it has completed.", transitionToMenuState);
		}
	}

	/**
	 * Uploads queued photos of photoType, plus those of type 0, with one request each. The queue
	 * is taken under vPhotosLock so photos can be added while sending. Sent photos are removed and
	 * their files deleted, unsent ones go back ahead of newer ones, and the queue is saved. After
	 * an expired session every taken photo file is deleted and nothing is requeued. Returns false
	 * if any attempted photo failed.
	 */
	protected static boolean sendPhotos(int photoType)
	{
		boolean allSent = true;
		boolean atLeastOneSent = false;
		ApplicationData appData = (ApplicationData)ApplicationData.app.getData();

		synchronized (sendPhotosLock)
		{
			boolean bSessionExpired = false;

			boolean bDebug = appData.shouldLog(2, 6) > 0;
			if (bDebug) appData.log(2, 6, "Enter sendPhotos()", debugSendData);

			if (!EcUtil.isNullEmpty(appData.UserGUID))
			{
				//Take the queued photos, send them, and re-queue any that were not sent
				Vector vPhotos = null;
				synchronized (appData.vPhotosLock)
				{
					if (PhotoDataHandler.vPhotosToSend != null && PhotoDataHandler.vPhotosToSend.size() > 0)
					{
						vPhotos = PhotoDataHandler.vPhotosToSend;
						PhotoDataHandler.vPhotosToSend = new Vector();
					}
				}

				if (vPhotos != null)
				{
					IDevice connFact = Device.getDevice();
					for (int i=0; i<vPhotos.size(); ++i)
					{
						PhotoInfo photo = (PhotoInfo)vPhotos.elementAt(i);
						// Photos already sent or of another type are skipped but stay in the list,
						// so unsent ones are requeued for a later call with their type.
						if (photo.bOKSentData || (photo.photoType != photoType && photo.photoType != 0))
							continue;

						HttpResult result = null;
						try
						{
							Object data = photo.getUpdateData();

							if (bDebug)
							{
								String s = data.toString();
								if (EcUtil.isInstanceOf(Types.Vector_t, data))
								{
									s = "";
									Vector v = (Vector)data;
									for (int z=0; z<v.size(); ++z)
										s += v.elementAt(z).toString();
								}
								appData.log(2, 6, "sendPhotos(): Sending photos: request=\""+s+"\"", debugSendData);
							}

							result = connFact.sendHttp(appData.getURL(), data, null);
							// allSent and atLeastOneSent track only attempted photos, so with no
							// matching photos the method returns true.
							photo.bOKSentData = result.httpOK(true);
							allSent &= photo.bOKSentData;
							atLeastOneSent |= photo.bOKSentData;
							bSessionExpired = result.isSessionExpiredError();
							if (bDebug) appData.log(2, 6, "sendPhotos(): http status="+result.getStatusString()+", session duration="+result.sessionDuration+" ms, response=\""+result.response+"\"", debugSendData);
						}
						catch (Exception e)
						{
							photo.bOKSentData = false;
							allSent &= false;
							appData.sendHttpException = e.toString();
							appData.log(2, 2, "sendPhotos(): GOT EXCEPTION: "+e.toString(), (bDebug) ? debugSendData : null);
							if (bDebug) bSendDebug = true;
						}
						// Stops at the first expired-session reply, so no more uploads are tried
						// with that session.
						if (bSessionExpired) break;
					}

					//If the session expired, delete the photos instead of re-queuing them
					if (bSessionExpired)
					{
						// Deletes every taken photo file, including ones skipped for their type,
						// once the session has expired.
						for (int i=0; i<vPhotos.size(); ++i)
						{
							try
							{
								PhotoInfo photo = (PhotoInfo)vPhotos.elementAt(i);
								connFact.deleteFile(photo.photoURI);
							}
							catch (Exception e)
							{
								appData.log(2, 2, "sendPhotos(): GOT EXCEPTION: "+e.toString(), (bDebug) ? debugSendData : null);
							}
						}
						//Empty this list; note that we do NOT re-queue these deleted photos
						vPhotos.removeAllElements();
					}

					//Remove and delete the photos that were sent; the rest were not
					//sent successfully.
					for (int i=vPhotos.size()-1; i>=0; --i)
					{
						// Runs backwards so that removing an element does not shift the ones still
						// to be checked.
						try
						{
							PhotoInfo photo = (PhotoInfo)vPhotos.elementAt(i);
							if (photo.bOKSentData)
							{
								vPhotos.removeElementAt(i);
								connFact.deleteFile(photo.photoURI);
							}
						}
						catch (Exception e)
						{
							appData.log(2, 2, "sendPhotos(): GOT EXCEPTION: "+e.toString(), (bDebug) ? debugSendData : null);
						}
					}
					//Re-queue any photos that were not sent successfully
					if (vPhotos.size() > 0)
					{
						// Photos queued during the send are appended after the unsent ones,
						// keeping the oldest first.
						synchronized (appData.vPhotosLock)
						{
							if (PhotoDataHandler.vPhotosToSend != null && PhotoDataHandler.vPhotosToSend.size() > 0)
							{
								for (int i=0; i<PhotoDataHandler.vPhotosToSend.size(); ++i)
									vPhotos.addElement(PhotoDataHandler.vPhotosToSend.elementAt(i));
								PhotoDataHandler.vPhotosToSend.removeAllElements();
							}
							PhotoDataHandler.vPhotosToSend = vPhotos;
						}
					}
				}

				//Persist the queue to disk in case anything is not yet sent
				appData.savePhotos();
			}
			if (bDebug) appData.log(2, 6, "Exit sendPhotos()", debugSendData);
		}

		// After any type 6 or 7 photo is sent, the method waits one second before returning.
		if (atLeastOneSent)
		{
			switch (photoType)
			{
				case 6:
				case 7:
					EcUtil.sleep(1000);
					break;
			}
		}
		return allSent;
	}

	/**
	 * Uploads queued order documents: device scans are sent with their metadata, and edited copies
	 * only when their MD5 differs from the original. Docs with nothing to send are dropped and
	 * their local copy deleted, and sent docs are removed and their file deleted. The rest go back
	 * to the queue ahead of docs added in the meantime. Returns false if any upload failed or
	 * threw.
	 */
	static boolean sendOrderDocs()
	{
		final int LOG_CODE_SEND = 5;
		boolean allSent = true;
		synchronized (sendOrderDocsLock)
		{
			ApplicationData appData = (ApplicationData)ApplicationData.app.getData();

			boolean bDebug = appData.shouldLog(3, LOG_CODE_SEND) > 0;
			if (bDebug) appData.log(3, LOG_CODE_SEND, "Enter sendOrderDocs()", debugSendData);

			if (!EcUtil.isNullEmpty(appData.UserGUID))
			{
				//Take the queued docs, send them, and re-queue any that were not sent
				Vector vDocs = null;
				synchronized (appData.vDocsToSendLock)
				{
					if (appData.vDocsToSend != null && appData.vDocsToSend.size() > 0)
					{
						vDocs = appData.vDocsToSend;
						appData.vDocsToSend = new Vector();
					}
				}

				if (vDocs != null)
				{
					IDevice connFact = Device.getDevice();
					// Iterates backwards because entries are removed in place.
					for (int i=vDocs.size()-1; i>=0; --i)
					{
						OrderDocItem doc = (OrderDocItem)vDocs.elementAt(i);
						URI fileURI = null;
						FileInputStream fis = null;
						IFile file = null;
						if (doc.wasScannedFromDevice())
						{
							// A scan with no order ID has its file deleted here; its URI stays
							// null, so the doc is dropped below.
							if (EcUtil.isNullEmpty(doc.orderID))
							{
								//Don't upload a doc that has no order ID
								connFact.deleteFile(doc.getUri(null));
							}
							else
							{
								fileURI = doc.getUri(null);
							}
						}
						else
						{
							//Send the local copy only if it exists and its checksum differs
							//from the original; if it can't be checked, send it anyway
							file = doc.getCopyToEdit(null);
							if (file != null)
							{
								try
								{
									if (file.exists())
									{
										fis = file.getInputStream();
										String md5sum = EcUtil.md5sum(fis);
										// Only an existing local copy whose non-empty checksum
										// differs from doc.md5sum, ignoring case, is sent; a
										// missing or unchanged copy is dropped.
										if (!EcUtil.isNullEmpty(md5sum) && !md5sum.toLowerCase().equals(doc.md5sum.toLowerCase()))
										{
											fileURI = doc.getEditedUri(null);
										}
									}
								}
								catch (Exception e)
								{
									// If reading or hashing fails, the edited copy is sent anyway.
									fileURI = doc.getEditedUri(null);
									if (bDebug)
									{
										bSendDebug = true;
										appData.log(3, 2, "sendOrderDocs(): GOT EXCEPTION: "+e.toString());
									}
								}
								finally
								{
									if (fis != null)
									{
										try
										{
											fis.close();
										}
										catch (Exception ex)
										{
											ex.printStackTrace();
										}
									}
								}
							}
						}

						if (fileURI == null)
						{
							//Nothing to send for this doc
							vDocs.removeElementAt(i);
							if (file != null)
								file.delete();
						}
						else
						{
							HttpResult result = null;
							try
							{
								Vector vInput = new Vector();
								// The request is a Vector holding the command text, the file URI
								// and, for scans, a trailing metadata string, and it is passed
								// whole to sendHttp.
								String request1 = "putfile|"+appData.UserGUID+"|4"+"|"+doc.orderFileID+"|base64|";
								vInput.addElement(request1);
								vInput.addElement(fileURI);
								String request2 = "";
								if (doc.wasScannedFromDevice())
								{
									// The content type comes from the filename extension: .jpg
									// gives image/jpeg, .png gives image/png, and anything else
									// application/pdf. Image types also put '2' in the field after
									// the description.
									String contentType = "application/pdf";
									if (doc.filename.toLowerCase().endsWith(".jpg"))
										contentType = "image/jpeg";
									else if (doc.filename.toLowerCase().endsWith(".png"))
										contentType = "image/png";
									request2 = "|"+doc.md5sum+"|"+EcUtil.MobileEncode(doc.description)+"|"+((contentType.startsWith("image/")) ? "2" : "")+"|"+EcUtil.MobileEncode(doc.filename)+"|"+contentType+"|"+doc.orderID+"|"+((doc.bAttachInvoice) ? "1" : "0")+"||";
									vInput.addElement(request2);
								}
								if (bDebug) appData.log(3, LOG_CODE_SEND, "sendOrderDocs(): Sending order docs: request=\""+request1+fileURI.toString()+request2+"\"", debugSendData);

								result = connFact.sendHttp(appData.getURL(), vInput, null);
								// On success the doc is removed and its upload source deleted: the
								// edited copy, or else the scanned file.
								if (result.httpOK(true))
								{
									vDocs.removeElementAt(i);
									if (file != null)
										file.delete();
									else
										connFact.deleteFile(fileURI);
								}
								else
								{
									allSent = false;
								}
								if (bDebug) appData.log(3, LOG_CODE_SEND, "sendOrderDocs(): http status="+result.getStatusString()+", session duration="+result.sessionDuration+" ms, response=\""+result.response+"\"", debugSendData);
							}
							catch (Exception e)
							{
								allSent = false;
								appData.sendHttpException = e.toString();
								appData.log(3, 2, "sendOrderDocs(): GOT EXCEPTION: "+e.toString(), (bDebug) ? debugSendData : null);
								if (bDebug) bSendDebug = true;
							}
						}
					}

					//Re-queue any docs that were not sent successfully
					if (vDocs.size() > 0)
					{
						synchronized (appData.vDocsToSendLock)
						{
							if (appData.vDocsToSend != null && appData.vDocsToSend.size() > 0)
							{
								for (int i=0; i<appData.vDocsToSend.size(); ++i)
									vDocs.addElement(appData.vDocsToSend.elementAt(i));
								appData.vDocsToSend.removeAllElements();
							}
							appData.vDocsToSend = vDocs;
						}
					}

					//Persist the queue to disk in case anything is not yet sent
					appData.saveOrderDocsToSend();
				}
			}
			if (bDebug) appData.log(3, LOG_CODE_SEND, "Exit sendOrderDocs()", debugSendData);
		}
		return allSent;
	}

	/**
	 * Sends all queued supplemental form answers in one updatedata request, each as
	 * '|supformanswers|' followed by its data. Answers whose data is not a String add nothing to
	 * the request.
	 */
	private boolean sendSupFormAnswers()
	{
		boolean bDebug = appData.shouldLog(3, 5) > 0;
		boolean allSent = true;
		if (bDebug) appData.log(3, 5, "Enter sendSupFormAnswers()", debugSendData);

		if (!EcUtil.isNullEmpty(appData.UserGUID))
		{
			Vector vSupFormAnswers = null;
			synchronized (appData.vSupplementalFormsLock)
			{
				if (appData.vSupplementalFormAnswers != null && appData.vSupplementalFormAnswers.size() > 0)
				{
					vSupFormAnswers = appData.vSupplementalFormAnswers;
					appData.vSupplementalFormAnswers = new Vector();
				}
			}

			//Send an updatedata request
			StringBuffer sb = new StringBuffer();
			String request = "updatedata|"+appData.UserGUID;
			sb.append(request);
			if (vSupFormAnswers != null)
			{
				for (int i=0; i<vSupFormAnswers.size(); ++i)
				{
					SupplementalFormAnswers answers = (SupplementalFormAnswers)vSupFormAnswers.elementAt(i);
					Object data = answers.getUpdateData();
					if (EcUtil.isInstanceOf(Types.String_t, data))
					{
						sb.append("|supformanswers|");
						sb.append((String)data);
					}
				}
			}

			//Send only if any answers were added to the request
			String sRequest = (sb.length() > 0) ? sb.toString() : null;
			// When no answer added anything, the buffer equals the bare command, and nothing is
			// sent or saved.
			if (sRequest != null && sRequest.equals(request))
			{
				sRequest = null;
			}

			if (sRequest != null)
			{
				boolean bSessionExpired = false;
				HttpResult result = null;
				try
				{
					if (bDebug) appData.log(3, 5, "sendSupFormAnswers(): Sending events: request=\""+sRequest+"\"", debugSendData);
					result = app.getDevice().sendHttp(appData.getURL(), sRequest, null);
					allSent = result.httpOK();
					bSessionExpired = result.isSessionExpiredError();
					 if (bDebug) appData.log(3, 5, "sendSupFormAnswers(): http status="+result.getStatusString()+", session duration="+result.sessionDuration+" ms, response=\""+result.response+"\"", debugSendData);
				}
				catch (Exception e)
				{
					allSent = false;
					appData.sendHttpException = e.toString();
					appData.log(3, 2, "sendSupFormAnswers(): GOT EXCEPTION: "+e.toString(), (bDebug) ? debugSendData : null);
					if (bDebug) bSendDebug = true;
				}

				// An expired session drops the answers just as a success does. Otherwise they are
				// requeued ahead of answers added in the meantime.
				if (allSent || bSessionExpired)
				{
					if (vSupFormAnswers != null)
						vSupFormAnswers.removeAllElements();
				}
				else if (vSupFormAnswers != null)
				{
					synchronized (appData.vSupplementalFormsLock)
					{
						if (appData.vSupplementalFormAnswers != null && appData.vSupplementalFormAnswers.size() > 0)
						{
							for (int i=0; i<appData.vSupplementalFormAnswers.size(); ++i)
								vSupFormAnswers.addElement(appData.vSupplementalFormAnswers.elementAt(i));
							appData.vSupplementalFormAnswers.removeAllElements();
						}
						appData.vSupplementalFormAnswers = vSupFormAnswers;
					}
				}

				appData.saveSupFormAnswers();
			}
		}

		if (bDebug) appData.log(3, 5, "Exit sendSupFormAnswers()", debugSendData);
		return allSent;
	}

	/**
	 * Sends queued order events, self-assign events and supplemental form events together in one
	 * updatedataq request. Each queue is taken under its own lock. After success or an expired
	 * session, the queues are discarded along with the events' photo files; otherwise each goes
	 * back ahead of newer items. All three queues are saved whenever a request was made.
	 */
	static boolean sendEvents(IApplication app)
	{
		final int LOG_CODE_SEND = 5;
		boolean allSent = true;
		ApplicationData appData = (ApplicationData)app.getData();
		// The type 6 and 7 photo upload runs before sendEventsLock is taken, and only when
		// ServerVersion is at least 1801120000.
		if (appData.ServerVersion >= 1801120000L)
		{
			sendPhotos(6);
			sendPhotos(7);
		}
		synchronized (sendEventsLock)
		{
			boolean bDebug = appData.shouldLog(3, LOG_CODE_SEND) > 0;
			if (bDebug) appData.log(3, LOG_CODE_SEND, "Enter sendEvents()", debugSendData);

			if (!EcUtil.isNullEmpty(appData.UserGUID))
			{
				Vector vEvents = null;
				synchronized (appData.vEventsLock)
				{
					if (appData.vEvents != null && appData.vEvents.size() > 0)
					{
						vEvents = appData.vEvents;
						appData.vEvents = new Vector();
					}
				}

				Vector vSelfAssign = null;
				synchronized (appData.vSelfAssignLock)
				{
					if (appData.vSelfAssign != null && appData.vSelfAssign.size() > 0)
					{
						vSelfAssign = appData.vSelfAssign;
						appData.vSelfAssign = new Vector();
					}
				}

				Vector vSupFormEvents = null;
				synchronized (appData.vSupplementalFormsLock)
				{
					if (appData.vSupplementalFormEvents != null && appData.vSupplementalFormEvents.size() > 0)
					{
						vSupFormEvents = appData.vSupplementalFormEvents;
						appData.vSupplementalFormEvents = new Vector();
					}
				}

				if (vEvents != null || vSelfAssign != null || vSupFormEvents != null)
				{
					Vector vRet = null;
					StringBuffer sb = new StringBuffer();
					// The command is 'updatedataq|GUID', followed by '|addorderevent|data',
					// '|selfassign|data' and '|supform|data' segments in that order.
					String request = "updatedata";
					request += "q";
					request += "|";
					request += appData.UserGUID;
					sb.append(request);

					if (vEvents != null)
					{
						for (int i=0; i<vEvents.size(); ++i)
						{
							CreateEventItem event = (CreateEventItem)vEvents.elementAt(i);
							Object data = event.getUpdateData();
							if (EcUtil.isInstanceOf(Types.String_t, data))
							{
								sb.append("|addorderevent|");
								sb.append((String)data);
							}
							else if (EcUtil.isInstanceOf(Types.ObjectArray_t, data))
							{
								Object[] aData = (Object[])data;
								int len = EcUtil.arrayLength(aData);
								if (len > 0 && EcUtil.isInstanceOf(Types.String_t, aData[0]))
								{
									sb.append("|addorderevent|");
									sb.append((String)aData[0]);

									//Events with photos are sent as a mix of strings and photo URIs
									if (len > 1)
									{
										// An event with photos switches the request to a Vector.
										// The text so far becomes one element, each photo URI
										// becomes its own element with ':' elements between them,
										// and later text starts a new buffer. Example: data ['E',
										// u1, u2] adds '...|addorderevent|E', u1, ':', u2.
										if (vRet == null)
											vRet = new Vector();
										vRet.addElement(sb.toString());
										sb.setLength(0);

										// Here request only mirrors the Vector for the debug log,
										// so it is extended only when debugging.
										if (bDebug) request += vRet.lastElement();
										for (int k=1; k<len; ++k)
										{
											if (EcUtil.isInstanceOf(Types.URI_t, aData[k]))
											{
												vRet.addElement(aData[k]);
												if (bDebug) request += aData[k].toString();
												if (k < (len-1))
												{
													vRet.addElement(":");
													if (bDebug) request += ":";
												}
											}
										}
									}
								}
							}
						}
					}

					if (vSelfAssign != null)
					{
						for (int i=0; i<vSelfAssign.size(); ++i)
						{
							SelfAssignEventItem assign = (SelfAssignEventItem)vSelfAssign.elementAt(i);
							Object data = assign.getUpdateData();
							if (EcUtil.isInstanceOf(Types.String_t, data))
							{
								sb.append("|selfassign|");
								sb.append((String)data);
							}
						}
					}

					if (vSupFormEvents != null)
					{
						for (int i=0; i<vSupFormEvents.size(); ++i)
						{
							SupplementalFormEventItem item = (SupplementalFormEventItem)vSupFormEvents.elementAt(i);
							Object data = item.getUpdateData();
							if (EcUtil.isInstanceOf(Types.String_t, data))
							{
								sb.append("|supform|");
								sb.append((String)data);
							}
						}
					}

					if (vRet != null)
					{
						if (sb.length() > 0)
						{
							String s = sb.toString();
							vRet.addElement(s);
							if (bDebug) request += s;
						}
					}
					else
					{
						// Without photos, the text is sent only if something was appended to the
						// bare command; otherwise request becomes null and nothing is sent.
						String s = new String(sb);
						if (s != null && !s.equals(request))
						{
							request = s;
						}
						else
						{
							request = null;
						}
					}

					if (vRet != null || request != null)
					{
						boolean bSessionExpired = false;
						HttpResult result = null;
						try
						{
							if (bDebug) appData.log(3, LOG_CODE_SEND, "sendEvents(): Sending events: request=\""+request+"\"", debugSendData);

							// The Vector form is sent when any event had photos, and the plain
							// string otherwise.
							result = app.getDevice().sendHttp(appData.getURL(), (vRet != null) ? (Object)vRet : (Object)request, null);
							allSent = result.httpOK();
							bSessionExpired = result.isSessionExpiredError();
							if (bDebug) appData.log(3, LOG_CODE_SEND, "sendEvents(): http status="+result.getStatusString()+", session duration="+result.sessionDuration+" ms, response=\""+result.response+"\"", debugSendData);
						}
						catch (Exception e)
						{
							allSent = false;
							appData.sendHttpException = e.toString();
							appData.log(3, 2, "sendEvents(): GOT EXCEPTION: "+e.toString(), (bDebug) ? debugSendData : null);
							if (bDebug) bSendDebug = true;
						}

						if (allSent || bSessionExpired)
						{
							if (vEvents != null)
							{
								for (int i=0; i<vEvents.size(); ++i)
								{
									CreateEventItem event = (CreateEventItem)vEvents.elementAt(i);
									PhotoDataHandler.removeAllPhotos(event.photoURIs, true);
									event.photoURIs = null;
								}
								vEvents.removeAllElements();
							}
							if (vSelfAssign != null)
								vSelfAssign.removeAllElements();
							if (vSupFormEvents != null)
								vSupFormEvents.removeAllElements();

							//Poll for messages if any are waiting to be sent
							if (allSent && !EcUtil.isNullEmpty(appData.sMessagesToSend) && (ParameterSet.getInt(139) > 0 || ParameterSet.getInt(82) > 0 || ParameterSet.getInt(7) != 4))
							{
								// Creates the message handler on demand. Reached only after a full
								// success with messages waiting, and when parameter 139 or 82 is
								// positive or parameter 7 is not 4.
								if (appData.messageHandler == null)
									appData.messageHandler = new MessageHandler(app);
								appData.messageHandler.pollMessages();
							}
						}
						else
						{
							// Each queue is restored after a failure with any items queued during
							// the send appended after it, keeping the original order.
							if (vEvents != null)
							{
								synchronized (appData.vEventsLock)
								{
									if (appData.vEvents != null && appData.vEvents.size() > 0)
									{
										for (int i=0; i<appData.vEvents.size(); ++i)
											vEvents.addElement(appData.vEvents.elementAt(i));
										appData.vEvents.removeAllElements();
									}
									appData.vEvents = vEvents;
								}
							}
							if (vSelfAssign != null)
							{
								synchronized (appData.vSelfAssignLock)
								{
									if (appData.vSelfAssign != null && appData.vSelfAssign.size() > 0)
									{
										for (int i=0; i<appData.vSelfAssign.size(); ++i)
											vSelfAssign.addElement(appData.vSelfAssign.elementAt(i));
										appData.vSelfAssign.removeAllElements();
									}
									appData.vSelfAssign = vSelfAssign;
								}
							}
							if (vSupFormEvents != null)
							{
								synchronized (appData.vSupplementalFormsLock)
								{
									if (appData.vSupplementalFormEvents != null && appData.vSupplementalFormEvents.size() > 0)
									{
										for (int i=0; i<appData.vSupplementalFormEvents.size(); ++i)
											vSupFormEvents.addElement(appData.vSupplementalFormEvents.elementAt(i));
										appData.vSupplementalFormEvents.removeAllElements();
									}
									appData.vSupplementalFormEvents = vSupFormEvents;
								}
							}
						}

						appData.saveEvents();
						appData.saveSelfAssign();
						appData.saveSupFormEvents();
					}
				}
			}

			if (bDebug) appData.log(3, LOG_CODE_SEND, "Exit sendEvents()", debugSendData);
			return allSent;
		}
	}

	protected HttpResult sendData()
	{
		return sendData(false);
	}

	/**
	 * Uploads all pending field data and returns the HttpResult of the main update, or null when
	 * there was nothing to send. Events and form answers go first, then one updatedataq request
	 * with changed pieces, job stops, messages, added stops, ad hoc items, Scandit usage and
	 * resequencing. Order docs, map data, transfer polling and message polling follow.
	 * bIgnoreOfflineParam sends events even when parameter 82 limits them.
	 */
	protected HttpResult sendData(boolean bIgnoreOfflineParam)
	{
		StringBuffer sb;
		String request;
		String sBase;
		Vector vRequest;
		boolean bUpdateDataSuccessful;
		boolean bPollTransfers;
		int jsIdx, pcIdx, adhocIdx;
		boolean bDebug = false;

		// The count is raised before the try, so the finally below always balances it.
		synchronized (numThreadsInSendDataLock)
		{
			++numThreadsInSendData;
		}
		try
		{
		this.appData.sendHttpException = "";

		this.appData.logHistory("HttpHandler.sendData()");
		bDebug = this.appData.shouldLog(2, 5) > 0;
		if (bDebug)
		{
			// A second concurrent sendData marks the debug buffer to be written out.
			if (!bSendDebug)
				bSendDebug = (numThreadsInSendData > 1);
			String s = "Enter sendData(): numThreadsInSendData="+EcUtil.valueOf(numThreadsInSendData)+"\n\nStack trace for thread "+EcUtil.valueOf(EcUtil.getThreadID())+":\n"+EcUtil.getStackTrace()+"\n";
			this.appData.log(2, 5, s, debugSendData);
		}

		if ((this.appData.UserGUID==null) || (this.appData.UserGUID.length()==0))
			throw new IllegalStateException("UserGUID is not set");

		//Send pending events; when parameter 82 is set, only if there are supplemental form events
		if (!bIgnoreOfflineParam && ParameterSet.getInt(82) != 0)
		{
			// With parameter 82 set and not ignored, events are sent only when supplemental form
			// events are waiting, and then every queued event goes out with them.
			if (appData.vSupplementalFormEvents != null && appData.vSupplementalFormEvents.size() > 0)
				HttpHandler.sendEvents(app);
		}
		else
		{
			HttpHandler.sendEvents(app);
		}

		//Send supplemental form answers
		if (appData.vSupplementalFormAnswers != null && appData.vSupplementalFormAnswers.size() > 0)
		{
			sendSupFormAnswers();
		}

		sb = new StringBuffer();
		// sBase keeps the bare command, so an unchanged buffer can be recognised as nothing to
		// send.
		request = "updatedata"+"q"+"|"+this.appData.UserGUID;
		sb.append(request);
		sBase = request;
		bUpdateDataSuccessful = false;
		// The pending set is emptied before the build, and a transaction ID from this send's reply
		// is added after success.
		this.appData.hPendingTransfers.clear();

		vRequest = null;
		request = "";
		for (int i=0; i<this.appData.vJobStops.size(); ++i)
		{
			JobStopItem js = (JobStopItem)this.appData.vJobStops.elementAt(i);
			StopItem stop = (StopItem)this.appData.vStops.elementAt(js.vStopIndex);
			//Send piece-level data to the server
			for (int x=0; x<js.vPieces.size(); ++x)
			{
				PieceItem pc = (PieceItem)js.vPieces.elementAt(x);
				// Only pieces marked 'C' are sent, as '|jobstoppiece|' with '!'-separated fields:
				// IDs, encoded reference, scan time, types, links, action, status, format, source,
				// count and encoded container. Two empty fields follow, then the alias only when
				// edited, the stop's parameter set ID when not negative, and container levels 2
				// and 3 when parameter 196 is positive.
				if (pc.PieceSendStatus.equals("C"))
				{
					sb.append("|jobstoppiece|"+js.JobStopID+"!"+EcUtil.MobileEncode(pc.Reference)+"!"+pc.PieceScanDateTime+"!"+pc.PieceTypeID+"!"+pc.PackageTypeID+"!"+pc.linkedJobStopIDs+"!"+pc.PieceAction+"!"+pc.PieceActionStatus+"!"+pc.PieceFormatID+"!"+pc.PieceActionStatusSource+"!"+pc.Pieces+"!"+EcUtil.MobileEncode(pc.ContainerReference)+"!!!");

					//Only send an edited piece alias
					if (!EcUtil.isNullEmpty(pc.PieceAlias) && !pc.PieceAlias.trim().equals(pc.originalPieceAlias.trim()))
						sb.append(EcUtil.MobileEncode(pc.PieceAlias.trim()));
					sb.append("!");
					if (stop.paramSetID >= 0)
						sb.append(stop.paramSetID);
					if (ParameterSet.getInt(196) > 0)
					{
						sb.append("!"+EcUtil.MobileEncode(pc.ContainerLevel2));
						sb.append("!"+EcUtil.MobileEncode(pc.ContainerLevel3));
					}
					else
					{
						sb.append("!!");
					}
				}
				// Transfer IDs are registered for every piece that holds them, whether it is sent
				// or not.
				if (pc.transferIDs.length() > 0)
				{
					pc.registerTransferIDs(this.appData);
				}
			}

			//Then send job-stop-level data to the server
			if (js.SendStatus.equals("C"))
			{
				//Only send pieces and weight if they were changed
				String pieces = (js.Pieces.trim().equals(js.OriginalPieces.trim())) ? "" : js.Pieces.trim();
				// Pieces and weight are sent only when they differ from their originals; an
				// unchanged value sends an empty field.
				String weight = (js.Weight.trim().equals(js.OriginalWeight.trim())) ? "" : js.Weight.trim();
				sb.append("|clearjobstop|"+js.JobStopID+"!"+js.JobStopStatus+"!"+EcUtil.MobileEncode(js.PodName.trim())+"!"+js.PodDateTime+"!"+js.WaitTime.trim()+"!"+js.ArriveDateTime+"!"+js.DepartDateTime+"!"+js.ArriveDateTimeSource+"!");
				// A signature fills this field. Without one, the first POD photo URI takes its
				// place as a separate Vector element after the text so far.
				if (js.PodSign.length() > 0)
					sb.append(js.PodSign);
				else if (js.PodPhoto != null)
				{
					if (vRequest == null)
						vRequest = new Vector();
					vRequest.addElement(sb.toString());
					sb.setLength(0);
					if (bDebug) request += vRequest.lastElement();
					Vector vPodPhoto = null;
					if (EcUtil.isInstanceOf(Types.Vector_t, js.PodPhoto))
					{
						vPodPhoto = (Vector)js.PodPhoto;
						if (vPodPhoto.size() > 0 && EcUtil.isInstanceOf(Types.URI_t, vPodPhoto.elementAt(0)))
						{
							vRequest.addElement(vPodPhoto.elementAt(0));
							if (bDebug) request += vRequest.lastElement().toString();
						}
					}
					else if (EcUtil.isInstanceOf(Types.URI_t, js.PodPhoto))
					{
						vRequest.addElement(js.PodPhoto);
						if (bDebug) request += js.PodPhoto.toString();
					}
				}
				sb.append("!"+pieces+"!"+weight+"!"+js.LateEventType.trim()+"!"+EcUtil.MobileEncode(js.LateEventNote.trim())+"!"+js.DepartDateTimeSource+"!"+js.CodStatus+"!");
				if (js.PodPhoto != null)
				{
					Vector vPodPhoto = (EcUtil.isInstanceOf(Types.Vector_t, js.PodPhoto)) ? (Vector)js.PodPhoto : null;
					// Remaining photos follow the CodStatus field, with ':' elements between them:
					// all of them when there is a signature, otherwise from the second one on.
					// Example: no signature and photos [u1,u2,u3] put u1 in the signature slot and
					// u2, ':', u3 here; a signature with [u1,u2] puts u1, ':', u2 here.
					if (js.PodSign.length() > 0 || (vPodPhoto!=null && vPodPhoto.size()>1))
					{
						if (vRequest == null)
							vRequest = new Vector();
						vRequest.addElement(sb.toString());
						sb.setLength(0);
						if (bDebug) request += vRequest.lastElement();
						if (vPodPhoto != null)
						{
							int k = (js.PodSign.length() > 0) ? 0 : 1;
							for (; k<vPodPhoto.size(); ++k)
							{
								Object obj = vPodPhoto.elementAt(k);
								if (EcUtil.isInstanceOf(Types.URI_t, obj))
								{
									vRequest.addElement(obj);
									if (bDebug) request += obj.toString();
									if (k < (vPodPhoto.size()-1))
									{
										vRequest.addElement(":");
										if (bDebug) request += ":";
									}
								}
							}
						}
						else if (EcUtil.isInstanceOf(Types.URI_t, js.PodPhoto))
						{
							vRequest.addElement(js.PodPhoto);
							if (bDebug) request += js.PodPhoto.toString();
						}
					}
				}
				// The record ends with the stop's parameter set ID when it is not negative.
				sb.append("!");

				if (stop.paramSetID >= 0)
				{
					sb.append(stop.paramSetID);
				}
			}

			// As with pieces, a job stop's transfer IDs are registered whether or not it is sent.
			if (js.transferIDs.length() > 0)
			{
				js.registerTransferIDs(this.appData);
			}
		}

		//Send any messages to the server
		if (appData.messageHandler != null)
		{
			uiMessage = "Updating Messages";
			sb.append(appData.messageHandler.getUpdateString());
		}

		//Add any added stops to the data
		if (!EcUtil.isNullEmpty(this.appData.addStops))
		{
			sb.append("|");
			sb.append(this.appData.addStops);
		}

		//Assemble the adhocpd request string
		if (this.appData.vAdHoc.size() > 0)
		{
			// Each ad hoc item becomes '|adhocpd|action!time!scan!manifest!name!podtime!',
			// followed by a photo URI element or the signature, then '!'.
			for (adhocIdx=0; adhocIdx<this.appData.vAdHoc.size(); adhocIdx++)
			{
				AdHocItem adhoc = (AdHocItem)this.appData.vAdHoc.elementAt(adhocIdx);
				sb.append("|adhocpd|");
				sb.append(adhoc.action+"!"+adhoc.actionDateTime+"!"+EcUtil.MobileEncode(adhoc.scanValue)+"!"+adhoc.manifestID+"!"+EcUtil.MobileEncode(adhoc.podName)+"!"+adhoc.podDateTime+"!");
				if (adhoc.podPhoto != null)
				{
					if (vRequest == null)
						vRequest = new Vector();
					String s = sb.toString();
					sb.setLength(0);
					vRequest.addElement(s);
					vRequest.addElement(adhoc.podPhoto);
					if (bDebug) request += (s+adhoc.podPhoto.toString());
				}
				else if (!EcUtil.isNullEmpty(adhoc.podSign))
				{
					sb.append(adhoc.podSign);
				}
				sb.append("!");
			}
		}

		//If a Scandit scan was done on a later day than the last usage sent, send a Scandit usage message
		boolean bSendScanditUsage = false;
		String deviceID = app.getDevice().getDeviceID();
		final long msPerDay = 1000L * 60L * 60L * 24L;
		// Scandit use is reported at most once per day: the last-use time is floored to a whole
		// day in ms and compared with the last day sent. Example: a use 1.5 days after the epoch
		// floors to 86400000 and is sent when scanditLastSentDate is below that. Without a device
		// ID nothing is reported.
		if (!EcUtil.isNullEmpty(deviceID) && (((long)(this.appData.scanditLastUsedDate / msPerDay)) * msPerDay) > this.appData.scanditLastSentDate)
		{
			bSendScanditUsage = true;
			sb.append("|scanditusage|");
			sb.append(deviceID);
			sb.append("!");
			sb.append(EcUtil.getDateTimeStr(new Date(this.appData.scanditLastUsedDate), "UTC", false, true, true));
		}

		if (!EcUtil.isNullEmpty(this.appData.stopResequence))
		{
			sb.append("|");
			sb.append(this.appData.stopResequence);
		}

		Object ret = null;
		if (vRequest != null)
		{
			if (sb.length() > 0)
			{
				String s = sb.toString();
				vRequest.addElement(s);
				if (bDebug) request += s;
			}
			ret = vRequest;
		}
		else
		{
			String s = sb.toString();
			// Without photo elements, the text is sent only if it differs from the bare command;
			// otherwise ret is null and no update is made.
			if (s != null && !s.equals(sBase))
			{
				request = s;
				ret = request;
			}
			else
			{
				request = null;
				ret = null;
			}
		}
		HttpResult result = null;
		String sResponse = null;
		// Stays true when nothing was sent, so pending transfers are still polled.
		bPollTransfers = true;
		if (ret != null)
		{
			//Send any queued photos before the request that refers to them
			if (this.appData.ServerVersion >= 1802031425L)
			{
				// On servers at or above that version, type 5 photos are uploaded before the
				// update request.
				sendPhotos(5);
			}
			try
			{
				if (bDebug) this.appData.log(2, 5, "sendData(): Sending data: \""+request+"\"", debugSendData);
				result = this.app.getDevice().sendHttp(this.appData.getURL(), ret, null);
				bUpdateDataSuccessful = result.httpOK();
				sResponse = result.response;
				if (bDebug) this.appData.log(2, 5, "sendData(): http status="+result.getStatusString()+", session duration="+result.sessionDuration+" ms, response=\""+result.response+"\"", debugSendData);
			}
			catch (Exception e)
			{
				// A throw still yields an HttpResult carrying the exception, so callers see an
				// error and not the null that means nothing was sent.
				if (result == null)
					result = new HttpResult();
				if (result.httpException == null)
					result.httpException = e;
				bUpdateDataSuccessful = false;
				this.appData.sendHttpException = e.toString();
				this.appData.log(2, 2, "sendData(): GOT EXCEPTION: "+e.toString(), (bDebug) ? debugSendData : null);
				if (bDebug) bSendDebug = true;
			}
			bPollTransfers = bUpdateDataSuccessful;
		}

		if (bUpdateDataSuccessful)
		{
			if (bSendScanditUsage)
			{
				// The day is marked as sent only after a successful update, so a failed report is
				// tried again next time.
				this.appData.scanditLastSentDate = ((long)(this.appData.scanditLastUsedDate / msPerDay)) * msPerDay;
			}

			// The reply is '|'-separated: field 0 is a transaction ID, 3 the server time, 4 the
			// Scandit expiry, 5 the server version and 6 the document scanner expiry. Missing
			// fields are skipped.
			String[] fields = EcUtil.sSplit(sResponse, "|");
			int len = EcUtil.arrayLength(fields);

			//If enabled, resynchronize the device time with the server time
			if (len > 3 && EcUtil.isBitSetAtPosition(1, ParameterSet.getInt(180)))
			{
				long millisDev = EcUtil.actualTimeMillis();
				long millisServer = EcUtil.ISO_8601ToMillisecondsSinceUnixEpoch(fields[3]);
				long millisDelta = Math.abs(millisDev - millisServer);
				// The clock is reset only for a positive server time more than
				// maxServerMinutesDelta minutes away: with 10, a 601-second gap resets it and a
				// 599-second gap does not. The last argument is true for sessions longer than
				// 10000 ms.
				if (millisServer > 0 && millisDelta > (HttpHandler.maxServerMinutesDelta * 60000L))
					app.getDevice().setBoottimeFromCurrentTime(millisServer, 5, (result.sessionDuration > 10000L));
			}

			//Set the scandit expiration date in case the sendData response contains one
			if (len > 4)
			{
				this.appData.setScanditExpirationDate(fields[4]);
				this.appData.setUseScandit();
			}

			// ServerVersion is reset first, so a reply without field 5, or with a non-numeric one,
			// leaves it at 0.
			this.appData.ServerVersion = 0L;
			if (len > 5)
			{
				try
				{
					this.appData.ServerVersion = Long.parseLong(fields[5]);
				}
				catch (Exception e)
				{
					this.appData.ServerVersion = 0L;
					e.printStackTrace();
				}
			}

			if (len > 6)
			{
				this.appData.setDocScannerExpirationDate(fields[6]);
			}

			//Read the transfer ID returned by the server, if any
			long transactionID = -1L;
			if (len > 0)
			{
				try
				{
					transactionID = Long.parseLong(fields[0]);
				}
				catch (NumberFormatException e)
				{
					transactionID = -1L;
					e.printStackTrace();
				}
			}

			// A missing or non-numeric field 0 means there is no transfer to wait for, so sent
			// items are cleared outright instead of being tagged with an ID.
			boolean bRegisterTransferID = (transactionID != -1L);

			if (bRegisterTransferID)
			{
				//Put the pending transactionID into the hash
				String st = Long.toString(transactionID);
				this.appData.hPendingTransfers.put(st, st);
			}

			//The update succeeded, so clear out the items marked as having been sent
			IDevice connFact = app.getDevice();
			for (jsIdx=0; jsIdx<this.appData.vJobStops.size(); jsIdx++)
			{
				JobStopItem js = (JobStopItem)this.appData.vJobStops.elementAt(jsIdx);
				// A sent job stop keeps status 'C', tagged with the transaction ID, when one came
				// back; otherwise its status is cleared. Its POD photo files are deleted either
				// way.
				if (js.SendStatus.equals("C"))
				{
					if (bRegisterTransferID)
					{
						js.addTransferID(this.appData, transactionID);
					}
					else
					{
						js.SendStatus = "";
					}
					if (js.PodPhoto != null)
					{
						if (EcUtil.isInstanceOf(Types.Vector_t, js.PodPhoto))
						{
							Vector v = (Vector)js.PodPhoto;
							for (int k=0; k<v.size(); ++k)
							{
								Object o = v.elementAt(k);
								if (EcUtil.isInstanceOf(Types.URI_t, o))
									connFact.deleteFile((URI)o);
							}
							v.removeAllElements();
						}
						else if (EcUtil.isInstanceOf(Types.URI_t, js.PodPhoto))
						{
							connFact.deleteFile((URI)js.PodPhoto);
						}
						js.PodPhoto = null;
					}
				}
				for (pcIdx=0; pcIdx<js.vPieces.size(); pcIdx++)
				{
					PieceItem pc = (PieceItem)js.vPieces.elementAt(pcIdx);
					if (pc.PieceSendStatus.equals("C"))
					{
						if (bRegisterTransferID)
						{
							pc.addTransferID(this.appData, transactionID);
							Vector pJobStops = new Vector();

							//Find the job stops that are linked to this piece
							if (pc.PieceAction.equals("P"))
							{
								// For a pickup piece ('P'), the stops to tag are its ':'-separated
								// linked job stop IDs, or the job's last stop when there are none.
								// For any other action it is the job's first stop.
								if (pc.linkedJobStopIDs.trim().length() > 0)
								{
									String[] aLinks = EcUtil.sSplit(pc.linkedJobStopIDs, ":");
									int nLen = EcUtil.arrayLength(aLinks);
									for (int a=0; a<nLen; ++a)
									{
										for (int qdx=0; qdx<this.appData.vJobStops.size(); ++qdx)
										{
											JobStopItem jsa = (JobStopItem)this.appData.vJobStops.elementAt(qdx);
											if (jsa.JobStopID.equals(aLinks[a]))
											{
												pJobStops.addElement(jsa);
												break;
											}
										}
									}
								}
								else
								{
									JobInfo job = this.appData.getJob(js.JobID);
									if (job != null)
									{
										JobStopInfo lastStop = job.getLastJobStop(this.appData);
										if (EcUtil.isInstanceOf(JobStopItem.type, lastStop))
										{
											pJobStops.addElement(lastStop);
										}
									}
								}
							}
							else
							{
								JobInfo job = this.appData.getJob(js.JobID);
								if (job != null)
								{
									JobStopInfo firstStop = job.getFirstJobStop(this.appData);
									if (EcUtil.isInstanceOf(JobStopItem.type, firstStop))
									{
										pJobStops.addElement(firstStop);
									}
								}
							}

							for (int k=0; k<pJobStops.size(); ++k)
							{
								Object obj = pJobStops.elementAt(k);
								if (EcUtil.isInstanceOf(JobStopItem.type, obj))
								{
									JobStopItem jobStop = (JobStopItem)obj;
									int x=0;
									PieceItem item = null;
									for (; x<jobStop.vPieces.size(); ++x)
									{
										item = (PieceItem)jobStop.vPieces.elementAt(x);
										if (pc.correspondsTo(item))
											break;
										item = null;
									}
									//If there isn't a corresponding piece in an active job stop,
									//add the transfer ID to the job stop itself
									if (item == null && jobStop.isActiveJobStop())
									{
										// A linked active stop with no matching piece is tagged
										// with the transaction ID itself.
										jobStop.addTransferID(this.appData, transactionID);
									}
								}
							}
						}
						else
						{
							pc.PieceSendStatus = "";
						}
						pc.bMobileAdded = false;
					}
				}
			}

			// Stops are saved only when a transfer is pending.
			if (this.appData.hPendingTransfers.size() > 0)
			{
				this.appData.saveStops();
			}

			if (this.appData.messageHandler != null)
				this.appData.messageHandler.markMessagesUpdated();

			//Clear the sent ad hoc data
			for (adhocIdx=0; adhocIdx<this.appData.vAdHoc.size(); adhocIdx++)
			{
				AdHocItem adhoc = (AdHocItem)this.appData.vAdHoc.elementAt(adhocIdx);
				// Ad hoc photo files are deleted, and the ad hoc list, added stops and resequence
				// text are cleared, since all of them went into the sent request.
				if (adhoc.podPhoto != null)
					connFact.deleteFile(adhoc.podPhoto);
			}
			this.appData.vAdHoc.clear();
			this.appData.addStops = "";
			this.appData.stopResequence = "";

			if (bDebug)
			{
				logDebugFailedToUpdate("sendData()", "C");
			}
		}
		else if (bDebug && result != null)
		{
			bSendDebug = true;
		}

		//Send any doc scans
		sendOrderDocs();

		// Order docs are sent whether or not the update succeeded, and map data follows when
		// parameter 4 is 2.
		if (ParameterSet.getInt(4) == 2)
		{
			IGPS gps = app.getDevice().getGPS();
			gps.sendMapData();
		}

		// Transfer polling runs only if nothing was sent or the send succeeded, and bSendData
		// below is set true exactly when the send failed.
		if (bPollTransfers)
		{
			pollTransferStatus();
		}

		//If supported, poll for messages
		if (ParameterSet.getInt(7) == 4)
		{
			if (this.appData.messageHandler == null)
				this.appData.messageHandler = new MessageHandler(app);
			this.appData.messageHandler.pollMessages();
		}

		this.appData.bSendData = !bPollTransfers;

		this.uiMessage = "";
		// Clears the selected stop when its data is still being processed.
		if (this.appData.isStopDataBeingProcessed(this.appData.iStopIndex))
		{
			this.appData.setSelectedStop(-1);
		}

		if (bDebug) this.appData.log(2, 5, "Exit sendData()", debugSendData);
		return result;
		}
		finally
		{
			synchronized (numThreadsInSendDataLock)
			{
				--numThreadsInSendData;
				// Only the last thread out writes the shared debug buffer, as one log entry with
				// the call history, and only when debugging is on and some step flagged it. The
				// buffer is emptied either way.
				if (numThreadsInSendData == 0)
				{
					String s = debugSendData.toString();
					debugSendData.setLength(0);
					bDebug = bDebug && bSendDebug && s.length() > 0;
					bSendDebug = false;
					if (bDebug)
					{
						s += ("\nHistory:\n"+appData.printHistory());
						appData.log(2, 5, s);
					}
				}
			}
		}
	}

	/**
	 * Takes parameter 55 in seconds, clamps it to 30 s through 10 min and returns it in ms.
	 * Example: 10 gives 30000, 120 gives 120000 and 1000 gives 600000.
	 */
	private static int getDialogResponseTimeout()
	{
		int timeout = ParameterSet.getInt(55);
		long dialogResponseTimeout = (long)(timeout * 1000L);
		long min = 30L * 1000L;
		long max = 10L * 60L * 1000L;
		if (dialogResponseTimeout < min)
			dialogResponseTimeout = min;
		else if (dialogResponseTimeout > max)
			dialogResponseTimeout = max;
		return (int)dialogResponseTimeout;
	}

	/**
	 * True when every pending transfer ID is in sDeclinedTransfers, and also for an empty set.
	 * Wrapping the ID in semicolons keeps '1' from matching inside ';12;'.
	 */
	private boolean allPendingTransfersDeclined()
	{
		boolean bAllPendingTransfersDeclined = true;
		Enumeration e = this.appData.hPendingTransfers.keys();
		while (bAllPendingTransfersDeclined && e.hasMoreElements())
		{
			String nextTransfer = e.nextElement().toString();
			int idx = sDeclinedTransfers.indexOf(";"+nextTransfer+";");
			if (idx < 0)
				bAllPendingTransfersDeclined = false;
		}
		return bAllPendingTransfersDeclined;
	}

	/**
	 * Adds each pending ID not yet declined as 'id;', keeping the list's format: ';' plus 7 and
	 * then 9 gives ';7;9;'.
	 */
	private void declinePendingTransfers()
	{
		Enumeration e = this.appData.hPendingTransfers.keys();
		while (e.hasMoreElements())
		{
			String nextTransfer = e.nextElement().toString();
			int idx = sDeclinedTransfers.indexOf(";"+nextTransfer+";");
			if (idx < 0)
				sDeclinedTransfers += (nextTransfer+";");
		}
	}

	/**
	 * Does nothing when the transfer is not in the declined list.
	 */
	private void undeclineTransfer(String transfer)
	{
		int idx = sDeclinedTransfers.indexOf(";"+transfer+";");
		if (idx >= 0)
			sDeclinedTransfers = sDeclinedTransfers.substring(0, idx) + sDeclinedTransfers.substring(idx+transfer.length()+1);
	}

	/**
	 * Asks the server again and again for the status of every pending transfer and drops those it
	 * reports finished, waiting longer between polls as it goes. After parameter 55 seconds it
	 * asks the user whether to keep waiting, and No or no answer declines the remaining transfers.
	 * Returns true when none are pending.
	 */
	private boolean pollTransferStatus()
	{
		if (this.appData.hPendingTransfers.size() > 0)
		{
			boolean bDebug = this.appData.shouldLog(2, 5) > 0;
			if (bDebug) this.appData.log(2, 5, "Enter pollTransferStatus()", debugSendData);

			long timeEnd = EcUtil.currentTimeMillis() + ParameterSet.getInt(55) * 1000L;
			String transferIDStr = "";
			boolean bTransferTimeout = false;
			int iPoll = 0;

			for (;;)
			{
				try
				{
					// The IDs follow two empty fields, so pending transfers 7 and 9 give
					// 'gettransferstatus|GUID|||7|9'.
					transferIDStr = "gettransferstatus|"+this.appData.UserGUID+"||";
					Enumeration e = this.appData.hPendingTransfers.keys();
					while (e.hasMoreElements())
					{
						transferIDStr += "|"+e.nextElement().toString();
					}

					if (bDebug) this.appData.log(2, 5, "pollTransferStatus(): request=\""+transferIDStr+"\"", debugSendData);
					HttpResult result = this.app.getDevice().sendHttp(this.appData.getURL(), transferIDStr);
					if (bDebug) this.appData.log(2, 5, "pollTransferStatus(): http status="+result.getStatusString()+", session duration="+result.sessionDuration+" ms, response=\""+result.response+"\"", debugSendData);
					// Only the part before the first '^' is read. Each '~' record is 'id|status',
					// and records with fewer than two fields are ignored.
					if (result.httpOK())
					{
						//[TransferID]|Status~[TransferID]|Status~...
						String[] aResponse = EcUtil.sSplit(result.response, "^");
						String[] recordIn = EcUtil.sSplit(aResponse[0], "~");
						int numStops = EcUtil.arrayLength(recordIn);
						for (int stopIndex=0; stopIndex<numStops; ++stopIndex)
						{
							String[] transIdStatus = EcUtil.sSplit(recordIn[stopIndex], "|");
							if (EcUtil.arrayLength(transIdStatus) > 1)
							{
								//These statuses mean the server has finished with the transfer
								if (transIdStatus[1].equals("A") || transIdStatus[1].equals("X") || transIdStatus[1].equals("K") || transIdStatus[1].equals("U"))
								{
									// A finished transfer is removed from every job stop and
									// piece, from the pending set and from the declined list.
									for (int i=0; i<this.appData.vJobStops.size(); ++i)
									{
										JobStopItem js = (JobStopItem)this.appData.vJobStops.elementAt(i);

										js.removeTransferID(transIdStatus[0]);
										for (int x=0; x<js.vPieces.size(); ++x)
										{
											PieceItem pc = (PieceItem)js.vPieces.elementAt(x);
											pc.removeTransferID(transIdStatus[0]);
										}
									}
									this.appData.hPendingTransfers.remove(transIdStatus[0]);
									undeclineTransfer(transIdStatus[0]);
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					this.appData.log(2, 2, "pollTransferStatus(): GOT EXCEPTION: "+e.toString(), (bDebug) ? debugSendData : null);
					if (bDebug) bSendDebug = true;
				}

				// The loop ends when nothing is pending or every pending transfer has been
				// declined.
				bTransferTimeout = (this.appData.hPendingTransfers.size() == 0);
				if (!bTransferTimeout && allPendingTransfersDeclined())
					bTransferTimeout = true;

				if (!bTransferTimeout)
				{
					//Prompt the user to see whether they want to continue to wait for the update status
					if (EcUtil.currentTimeMillis() > timeEnd)
					{
						// The dialog is answered on another thread: each listener sets
						// buttonPressed and calls notify under dialogResult's monitor while this
						// thread waits.
						final DialogResult dialogResult = new DialogResult();
						ButtonListener yesListener = new ButtonListener()
						{
							public void buttonPressed(Object data)
							{
								synchronized (dialogResult)
								{
									dialogResult.buttonPressed = 1;
									dialogResult.notify();
								}
							}
						};
						final boolean bDebug1 = bDebug;
						ButtonListener noListener = new ButtonListener()
						{
							public void buttonPressed(Object data)
							{
								synchronized (dialogResult)
								{
									appData.log(2, 4, "pollTransferStatus(): User opted not to wait for completion of transfer processing", (bDebug1) ? debugSendData : null);
									dialogResult.buttonPressed = 2;
									dialogResult.notify();
								}
							}
						};
						app.showDialog(37, "Update Status", "The server has received your updated data, but has not finished processing it yet. \n\nDo you want to continue to wait?", new ButtonSpec.Yes(yesListener), new ButtonSpec.No(noListener));

						int pressed = 0;
						synchronized (dialogResult)
						{
							// Checked under the lock before waiting, so an answer given before the
							// wait begins is not missed.
							if (dialogResult.buttonPressed == 0)
							{
								try
								{
									dialogResult.wait(getDialogResponseTimeout());
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}
							}
							pressed = dialogResult.buttonPressed;
						}

						// Yes restarts the parameter 55 deadline; No (2), or a timeout with no
						// answer (0), ends the wait.
						if (pressed == 1)
						{
							timeEnd = EcUtil.currentTimeMillis() + ParameterSet.getInt(55) * 1000L;
						}
						else
						{
							bTransferTimeout = true;
							if (pressed == 0)
								this.appData.log(2, 4, "pollTransferStatus(): timed out waiting for a response to the Update Status dialog; no longer waiting for completion of transfer processing", (bDebug) ? debugSendData : null);
						}
						//Stop waiting for the remaining transfers
						if (bTransferTimeout)
						{
							// Declined transfers stay pending but no longer hold up later calls:
							// if only they remain, the next poll loop ends after one round.
							declinePendingTransfers();
						}
					}
					if (!bTransferTimeout)
					{
						iPoll = iPoll + 1;
						try
						{
							// Waits 1 s, then 2 s, then 5 s up to the tenth poll, then 10 s for
							// each poll after that.
							if (iPoll <= 2) //1 and 2 seconds for the first two polls
							{
								EcUtil.sleep(iPoll * 1000);
							}
							else if (iPoll <= 10) //5 seconds up to the tenth poll
							{
								EcUtil.sleep(5000);
							}
							else //10 seconds after that
							{
								EcUtil.sleep(10000);
							}
						}
						catch (Exception excep)
						{
							excep.printStackTrace();
						}
					}
				}

				if (bTransferTimeout)
					break;
			}

			if (bDebug)
			{
				logDebugFailedToUpdate("pollTransferStatus()", "T");
				this.appData.log(2, 5, "Exit pollTransferStatus(): "+EcUtil.valueOf(iPoll)+" poll attempts", debugSendData);
			}
		}
		return (this.appData.hPendingTransfers.size() == 0);
	}

	/**
	 * Markers that wrap a file path inside request text, used by containsEmbeddedFilepath,
	 * embedFilepath and parseForFilepath.
	 */
	public static final int BASE64_ENCODE_FILE = 1;
	public static final int EMBED_FILE_CONTENTS = 2;
	public static final String BASE64_ENCODE_FILE_START = "_base64EncodeFile(";
	public static final String EMBED_FILE_CONTENTS_START = "_embedFileContents(";
	public static final String EMBED_FILE_CONTENTS_END = ")";

	/**
	 * Returns the marker type that s starts with, or 0 for none.
	 */
	public static int containsEmbeddedFilepath(String s)
	{
		if (s.startsWith(BASE64_ENCODE_FILE_START))
			return BASE64_ENCODE_FILE;
		if (s.startsWith(EMBED_FILE_CONTENTS_START))
			return EMBED_FILE_CONTENTS;
		return 0;
	}

	/**
	 * Wraps the path in the chosen marker: type 1 and '/d/a.jpg' give
	 * '_base64EncodeFile(/d/a.jpg)'. Any other type returns the path unchanged.
	 */
	public static String embedFilepath(String filepath, int embedType)
	{
		String s = filepath;
		switch (embedType)
		{
			case BASE64_ENCODE_FILE:
				s = BASE64_ENCODE_FILE_START + filepath + EMBED_FILE_CONTENTS_END;
				break;

			case EMBED_FILE_CONTENTS:
				s = EMBED_FILE_CONTENTS_START + filepath + EMBED_FILE_CONTENTS_END;
				break;

			default:
				break;
		}
		return s;
	}

	/**
	 * Reverses embedFilepath by taking the text after the marker up to the first ')', or to the
	 * end when there is none. A string without a marker is returned as it is.
	 */
	public static String parseForFilepath(String s)
	{
		int i = 0;
		int k = s.length();
		if (s.startsWith(BASE64_ENCODE_FILE_START))
		{
			i = BASE64_ENCODE_FILE_START.length();
			k = s.indexOf(EMBED_FILE_CONTENTS_END);
		}
		else if (s.startsWith(EMBED_FILE_CONTENTS_START))
		{
			i = EMBED_FILE_CONTENTS_START.length();
			k = s.indexOf(EMBED_FILE_CONTENTS_END);
		}

		String dst = s;
		if (i > 0)
			dst = s.substring(i, (k<0) ? s.length() : k);

		return dst;
	}

	/**
	 * Returns defValue when the index is out of range, the entry is empty or it is not an integer.
	 */
	private int readIntValue(String[] data, int index, int defValue)
	{
		int ret = defValue;
		try
		{
			if (EcUtil.arrayLength(data) > index)
			{
				if (data[index].length() > 0)
				{
					ret = Integer.parseInt(data[index]);
				}
			}
		}
		catch (Exception e)
		{
			EcUtil.printlnErr("getIntValue(): Bad config value at index "+index+": "+data[index]);
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Parses a login reply of '^'-separated sections. The first section splits into '~' records,
	 * and the first record's '|' fields hold the braced user GUID and the driver ID. Stores the
	 * session, loads parameter sets, supplemental forms and server data, updates the remembered
	 * login values and saves app state. Returns 1, -20 for 'Invalid Login', or 0 for 'Error', an
	 * empty reply or a first field without braces.
	 */
	private int processLogin(HttpResult httpResult)
	{
		app.setWaitCursor(true);
		int ret = 1;
		if (httpResult.response.trim().equalsIgnoreCase("Invalid Login"))
		{
			ret = -20;
		}
		else if (httpResult.response.length() > 0 && !httpResult.response.trim().equalsIgnoreCase("Error"))
		{
			int maxServerMinutesDelta = HttpHandler.maxServerMinutesDelta;

			// When provisioning, every stored parameter set is deleted before new ones are saved.
			if (this.appData.bProvisionDevice)
				ParameterSet.deleteAll();

			int code = 0, startIdx;
			int namesIdx, pieceIdx;

			String[] response = EcUtil.sSplit(httpResult.response, "^");
			int len = EcUtil.arrayLength(response);
			String[] records = EcUtil.sSplit(response[0], "~");
			String[] data = EcUtil.sSplit(records[0], "|");

			if (data[0].startsWith("{") && data[0].endsWith("}"))
			{
				//Store what we have locally
				this.appData.UserGUID = data[0];
				this.appData.DriverID = data[1];
				this.appData.DriverCode = this.appData.UserName;

				// A single-section reply carries the driver parameters as the remaining records,
				// so records A and B become 'paramSet|0||~A~B'.
				if (len == 1)
				{
					//Build the driver parameter set from the remaining records
					int nLen = EcUtil.arrayLength(records);
					String sParamSet = "paramSet|0||";
					for (namesIdx=1; namesIdx<nLen; namesIdx++)
					{
						sParamSet += "~"+records[namesIdx];
					}

					code = ParameterSet.save(sParamSet, 3);
					ParameterSet.removeConstraintsFromCache();
				}
				else if (len > 1)
				{
					// Fields 4 to 8 of the first record are the server time, Scandit expiry,
					// server version, site name and document scanner expiry, and each is read only
					// when present.
					int dtLen = EcUtil.arrayLength(data);
					//If enabled, resynchronize the device time with the server time
					if (dtLen > 4 && EcUtil.isBitSetAtPosition(1, ParameterSet.getInt(180)))
					{
						long millisDev = EcUtil.actualTimeMillis();
						long millisServer = EcUtil.ISO_8601ToMillisecondsSinceUnixEpoch(data[4]);
						long millisDelta = Math.abs(millisDev - millisServer);
						if (millisServer > 0 && millisDelta > (maxServerMinutesDelta * 60000L))
							app.getDevice().setBoottimeFromCurrentTime(millisServer, 5, (httpResult.sessionDuration > 10000L));
					}
					if (dtLen > 5)
					{
						this.appData.setScanditExpirationDate(data[5]);
						this.appData.setUseScandit();
					}
					this.appData.ServerVersion = 0L;
					if (dtLen > 6)
					{
						try
						{
							this.appData.ServerVersion = Long.parseLong(data[6]);
						}
						catch (Exception e)
						{
							this.appData.ServerVersion = 0L;
							e.printStackTrace();
						}
					}
					if (dtLen > 7)
					{
						this.appData.SiteName = EcUtil.convertNull(data[7]);
					}
					if (dtLen > 8)
					{
						this.appData.setDocScannerExpirationDate(data[8]);
					}

					//Supplemental forms
					if (LoginHandler.vSupForms != null)
						LoginHandler.vSupForms.removeAllElements();
					// Servers at or above version 2003180000 send form definitions in section 1
					// and form elements in section 2, so parameter sets start at section 3; for
					// older servers they start at section 1.
					if (len > 2 && this.appData.ServerVersion >= 2003180000L)
					{
						if (!EcUtil.isNullEmpty(response[1].trim()))
						{
							String[] aForms = EcUtil.sSplit(response[1], "~");
							int nForms = EcUtil.arrayLength(aForms);
							if (LoginHandler.vSupForms == null)
								LoginHandler.vSupForms = new Vector(nForms);
							for (int q=0; q<nForms; ++q)
							{
								if (aForms[q].length() > 0)
								{
									SupplementalForm supForm = SupplementalForm.addOrReplace(aForms[q]);
									LoginHandler.vSupForms.addElement(supForm);
								}
							}
						}
						this.appData.parseSupplementalFormElements(response[2]);
					}

					startIdx = (this.appData.ServerVersion >= 2003180000L) ? 3 : 1;
					code = 0;
					// Every section starting with 'paramSet|' is saved. The code of the last one
					// becomes the current set, and 0 is used when there is none.
					for (pieceIdx = startIdx; pieceIdx<len; pieceIdx++)
					{
						if (response[pieceIdx].startsWith("paramSet|"))
						{
							//Create the driver-specific parameter set
							code = ParameterSet.save(response[pieceIdx], 3);
						}
					}
					ParameterSet.removeConstraintsFromCache();
				}
				ParameterSet.driverParamSetID = code;
				ParameterSet.setCurrent(code);

				//Update the stored driver code for the current site/server pair, or add the pair if it isn't stored yet
				String[] aLoginValues = EcUtil.sSplit(this.appData.LoginValues, "|");
				// LoginValues holds '|'-separated 'site!server!driver' entries, each encoded. The
				// entry whose site and server match, compared case-insensitively after decoding,
				// gets the new driver code, and a new entry is appended when none matched. Entries
				// with fewer than three parts are dropped.
				int n = EcUtil.arrayLength(aLoginValues);
				this.appData.LoginValues = "";
				boolean bPrependLoginValues = true;
				for (namesIdx=0; namesIdx<n; namesIdx++)
				{
					String[] aLogin = EcUtil.sSplit(aLoginValues[namesIdx], "!");
					if (EcUtil.arrayLength(aLogin) > 2)
					{
						if (namesIdx > 0) this.appData.LoginValues += "|";
						if (this.appData.WebSite.equalsIgnoreCase(EcUtil.MobileDecode(aLogin[0])) && this.appData.Server.equalsIgnoreCase(EcUtil.MobileDecode(aLogin[1])))
						{
							this.appData.LoginValues += aLogin[0]+"!"+aLogin[1]+"!"+EcUtil.MobileEncode(this.appData.DriverCode);
							bPrependLoginValues = false;
						}
						else
						{
							this.appData.LoginValues += aLogin[0]+"!"+aLogin[1]+"!"+aLogin[2];
						}
					}
				}
				if (bPrependLoginValues)
				{
					if (this.appData.LoginValues.length() > 0)
						this.appData.LoginValues += "|";
					this.appData.LoginValues += EcUtil.MobileEncode(this.appData.WebSite)+"!"+EcUtil.MobileEncode(this.appData.Server)+"!"+EcUtil.MobileEncode(this.appData.DriverCode);
				}

				//Save the ApplicationData values to the persistence store
				this.appData.saveAppState();
				// Provisioning runs after app state is saved and clears its own flag when done.
				if (this.appData.bProvisionDevice)
				{
					provisionDevice();
				}
				// Automatic event sending is started only when parameter 148 is 0.
				if (ParameterSet.getInt(148) == 0)
				{
					this.appData.checkStartAutoSendEvents();
				}
			}
			else
				ret = 0;
		}
		else
			ret = 0;
		app.setWaitCursor(false);
		return ret;
	}

	/**
	 * Asks the server for a '|' list of 'name!type' files and downloads each one. Type 2 is
	 * written as 'key!value' records into a persistence store named after the file, type 3 is
	 * saved to a directory chosen by extension, and other types are skipped. bProvisionDevice is
	 * cleared at the end whether or not this worked.
	 */
	private void provisionDevice()
	{
		if (this.appData.UserGUID != null && this.appData.UserGUID.length() > 0)
		{
			try
			{
				//Ask the server for the files to provision, then download each one
				String request = "provisiondevice|"+this.appData.UserGUID;
				HttpResult httpResult = this.app.getDevice().sendHttp(this.appData.getURL(), request);
				if (httpResult.httpOK())
				{
					String[] filesToLoad = EcUtil.sSplit(httpResult.response, "|");
					int k = EcUtil.arrayLength(filesToLoad);
					for (int i=0; i<k; ++i)
					{
						String[] aName = EcUtil.sSplit(filesToLoad[i], "!");
						String fileName = EcUtil.MobileDecode(aName[0]);
						int fileType = 0;
						if (EcUtil.arrayLength(aName) > 1)
						{
							try { fileType = Integer.parseInt(aName[1]); } catch (NumberFormatException e) { fileType = 0; e.printStackTrace(); }
						}
						request = "getfile|"+this.appData.UserGUID+"|"+fileName+"|"+Integer.toString(fileType);
						IPersistenceStore ps = null;
						IFile dir = null;
						String sTarget;
						switch (fileType)
						{
							case 2: //Config records written to a persistence store
								try
								{
									HttpResult fileResult = this.app.getDevice().sendHttp(this.appData.getURL(), request);
									if (fileResult.httpOK())
									{
										ps = app.openPersistenceStore(fileName, 1, true);
										String[] records = EcUtil.sSplit(fileResult.response, "|");
										int nRecords = EcUtil.arrayLength(records);
										for (int record=0; record<nRecords; ++record)
										{
											String[] aRecord = EcUtil.sSplit(records[record], "!");
											if (EcUtil.arrayLength(aRecord) > 1)
											{
												ps.writeStringRecord(aRecord[0], aRecord[1]);
											}
										}
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
									appData.log(0, e);
								}
								finally
								{
									// The store is closed in finally, so a failed download or
									// write does not leave it open.
									if (ps != null)
									{
										ps.close();
									}
								}
								break;

							case 3: //File saved to the directory matching its type
								try
								{
									IDevice connFact = this.app.getDevice();
									sTarget = connFact.getDataDir();
									String sLowerName = fileName.toLowerCase().trim();
									// Sound, image, and PDF or DOC files go to their own
									// directories; other files go to the data directory with a
									// separator added.
									if (sLowerName.endsWith(".mp3") || sLowerName.endsWith(".wav") || sLowerName.endsWith(".m4a"))
										dir = connFact.getSoundsDir();
									else if (sLowerName.endsWith(".jpg") || sLowerName.endsWith(".png") || sLowerName.endsWith(".gif") || sLowerName.endsWith(".tiff"))
										dir = connFact.getPhotoDir();
									else if (sLowerName.endsWith(".pdf") || sLowerName.endsWith(".doc"))
										dir = connFact.getDocsDir(false);
									if (dir != null)
										sTarget = dir.getAbsolutePath(true);
									else if (!EcUtil.isNullEmpty(sTarget))
										sTarget += connFact.getDirectorySeparatorChar();
									// The download happens only when the target path resolves
									// inside that directory, so a name such as '../x' is not
									// written.
									if (!EcUtil.isNullEmpty(sTarget) && isPathInsideDir(sTarget, sTarget+fileName))
										connFact.sendHttp(this.appData.getURL(), request, sTarget+fileName);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								break;

							default:
								break;
						}
					}
					appData.getNvConfig();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		this.appData.bProvisionDevice = false;
	}

	/**
	 * Resolves both paths canonically and compares them using a prefix that ends in the separator,
	 * so '/d/app2/f' is not inside '/d/app'. Any IOException counts as outside.
	 */
	private static boolean isPathInsideDir(String baseDir, String path)
	{
		try
		{
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Allocates a Scandit or document scanner license for this device using the activation key.
	 * Inputs are checked in order: known mode, session, device ID, then key. The result dialog's
	 * OK leads to state 40 for Scandit, 22 for document scanning, or to login after an expired
	 * session, and a failure clears any stored expiry for that license.
	 */
	private boolean getLicense(int mode, String activationKey)
	{
		boolean bSessionExpired = false;
		boolean bSuccess = false;
		String sLicenseType = null;
		String sLicenseTitle = null;
		String sDeviceID = null;
		String sIMEI = null;
		String sMacAddress = "";
		String sMessage = null;
		IDevice connFact = app.getDevice();

		sDeviceID = connFact.getDeviceID();
		sIMEI = connFact.getIMEI();

		switch (mode)
		{
			case MODE_GET_SCANDIT_LICENSE:
				sLicenseType = "Scandit";
				sLicenseTitle = sLicenseType;
				break;

			case MODE_GET_DOCSCANNER_LICENSE:
				sLicenseType = "CamScanner";
				sLicenseTitle = "DocumentScan";
				break;
		}

		if (EcUtil.isNullEmpty(sLicenseType))
			sMessage = "Unknown license type: "+mode;
		else if (EcUtil.isNullEmpty(this.appData.UserGUID))
			sMessage = "UserGUID is not set";
		else if (EcUtil.isNullEmpty(sDeviceID))
			sMessage = "DeviceID is not available";
		else if (EcUtil.isNullEmpty(activationKey))
			sMessage = "You must enter an activation key";
		else
		{
			try
			{
				// The format is 'allocatelicense|GUID|type|device!IMEI!MAC|key', with the type in
				// lower case.
				String request = "allocatelicense|"+appData.UserGUID+"|"+sLicenseType.toLowerCase()+"|"+EcUtil.MobileEncode(sDeviceID)+"!"+EcUtil.MobileEncode(sIMEI)+"!"+EcUtil.MobileEncode(sMacAddress)+"|"+EcUtil.MobileEncode(activationKey);
				HttpResult result = connFact.sendHttp(appData.getURL(), request); // send request to web service
				if (result.httpOK())
				{
					bSuccess = true;
					// A reply that setLicenseExpirationDate rejects is read as the numeric error
					// code 1, 2 or 3; a non-numeric reply throws and is shown as an exception.
					if (appData.setLicenseExpirationDate(mode, result.response))
					{
						if (mode == MODE_GET_SCANDIT_LICENSE)
						{
							appData.setUseScandit();
						}
						// Scandit reports 'available' instead of 'activated' when setUseScandit
						// left bUseScandit false.
						sMessage = sLicenseTitle+" is now "+((mode == MODE_GET_SCANDIT_LICENSE && !appData.bUseScandit) ? "available" : "activated")+" on your device";
					}
					else
					{
						//The response is an error code
						bSuccess = false;
						int err = Integer.parseInt(result.response);
						switch (err)
						{
							case 1: sMessage = "DeviceID not set"; break;
							case 2: sMessage = "Activation key not set"; break;
							case 3: sMessage = sLicenseTitle + " license not available for activation key \""+activationKey+"\""; break;
							default: sMessage = "Error code: "+err; break;
						}
					}
				}
				else
				{
					sMessage = result.getErrorMessage();
					bSessionExpired = result.isSessionExpiredError();
				}
			}
			catch (Exception e) { bSuccess = false; sMessage = "Got Exception:\n\n"+e.getMessage(); e.printStackTrace(); }
		}

		// The mode is copied to a final local so the listener can use it.
		final int nextState = mode;
		ButtonListener listener = new ButtonListener()
		{
			public void buttonPressed(Object data)
			{
				int newState = 5;
				switch (nextState)
				{
					case MODE_GET_DOCSCANNER_LICENSE: newState = 22; break;
					case MODE_GET_SCANDIT_LICENSE: newState = 40; break;
				}
				app.transitionState(newState);
			}
		};
		String sDialog = (bSuccess) ? sLicenseTitle + " Activation Successful" : sLicenseTitle + " Activation Failed";
		app.showOkDialog(56, sDialog, (!EcUtil.isNullEmpty(sMessage)) ? sMessage : "Unspecified Error", (bSessionExpired) ? getTransitionToLoginStateListener() : listener);

		if (!bSuccess)
		{
			//Clear any stored license info
			if (mode == MODE_GET_SCANDIT_LICENSE)
			{
				this.appData.scanditExpirationDate = 0L;
				this.appData.bUseScandit = false;
			}
			else if (mode == MODE_GET_DOCSCANNER_LICENSE)
			{
				this.appData.docScannerExpirationDate = 0L;
			}
		}
		return bSuccess;
	}

	/**
	 * Logs the job stops and pieces that still carry SendStatus, as lists of 'JobStopID' and
	 * 'JobStopID!Reference' joined by '; '. Called with 'C' after sendData and with 'T' after
	 * transfer polling.
	 */
	private void logDebugFailedToUpdate(String caller, String SendStatus)
	{
		String sFailedStops = "";
		String sFailedPieces = "";
		for (int i=0; i<appData.vJobStops.size(); ++i)
		{
			JobStopItem stop = (JobStopItem)appData.vJobStops.elementAt(i);
			if (stop.SendStatus.equals(SendStatus))
			{
				if (sFailedStops.length() > 0)
					sFailedStops += "; ";
				sFailedStops += stop.JobStopID;
			}
			for (int x=0; x<stop.vPieces.size(); ++x)
			{
				PieceItem piece = (PieceItem)stop.vPieces.elementAt(x);
				if (piece.PieceSendStatus.equals(SendStatus))
				{
					if (sFailedPieces.length() > 0)
						sFailedPieces += "; ";
					sFailedPieces += stop.JobStopID+"!"+piece.Reference;
				}
			}
		}

		String sSuffix = " still with SendStatus '"+SendStatus+"'";
		if (SendStatus.equals("C"))
			sSuffix += " (should have been cleared): ";
		else
			sSuffix += ": ";
		if (sFailedStops.length() > 0)
			appData.log(2, 5, caller+": JobStops"+sSuffix+sFailedStops, debugSendData);
		if (sFailedPieces.length() > 0)
			appData.log(2, 5, caller+": Pieces"+sSuffix+sFailedPieces, debugSendData);
	}

	/**
	 * Shared between pollTransferStatus and its dialog listeners. buttonPressed is 0 before an
	 * answer, 1 for Yes and 2 for No, and is read and written only under the object's own monitor.
	 */
	private class DialogResult
	{
		private int buttonPressed;
	}
}
