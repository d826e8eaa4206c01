/*
 * Drives the login screen: it checks the user name, password, web site and server, stores them in
 * the application data and starts the login state, and it also handles forced-logout notices and
 * password resets. The text fields and buttons are assigned by the screen, and most methods fall
 * back to appData values when a field is null. LoginValues holds saved login sets, each persisted
 * as three encoded fields joined by "!", with sets joined by "|" in appData.LoginValues. The
 * static transition picks the state that follows login from parameter values and device
 * capabilities.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.Device;
import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IDevice;
import com.vallaria.mobile.IState;
import com.vallaria.mobile.Types;
import com.vallaria.mobile.ui.ButtonListener;
import com.vallaria.mobile.ui.ButtonSpec;
import com.vallaria.mobile.ui.IButton;
import com.vallaria.mobile.ui.IFocusable;
import com.vallaria.mobile.ui.ITabController;
import com.vallaria.mobile.ui.ITextField;

import java.util.Vector;

public class LoginHandler
	extends DataHandler
{

	/**
	 * One saved set of web site, server and driver code.
	 */
	public static class LoginValues
	{
		public String WebSite = "";
		public String Server = "";
		public String DriverCode = "";

		/**
		 * Parses the persisted form; fewer than three "!"-separated parts leaves all three fields
		 * empty, and any parts beyond the third are ignored.
		 */
		public LoginValues(String s)
		{
			if (!EcUtil.isNullEmpty(s))
			{
				String[] parts = EcUtil.sSplit(s, "!");
				if (EcUtil.arrayLength(parts) > 2)
				{
					this.WebSite = EcUtil.MobileDecode(parts[0]);
					this.Server = EcUtil.MobileDecode(parts[1]);
					this.DriverCode = EcUtil.MobileDecode(parts[2]);
				}
			}
		}

		public LoginValues(String webSite, String server, String driverCode)
		{
			this.WebSite = webSite;
			this.Server = server;
			this.DriverCode = driverCode;
		}

		/**
		 * Only the web site is returned, so two sets sharing a web site render alike.
		 */
		public String toString()
		{
			return this.WebSite;
		}

		/**
		 * Produces the form the string constructor parses: three encoded fields joined by "!".
		 */
		public String getPersistenceString()
		{
			return EcUtil.MobileEncode(this.WebSite, true) + "!"
				+ EcUtil.MobileEncode(this.Server, true) + "!"
				+ EcUtil.MobileEncode(this.DriverCode, true);
		}
	}
	public ITabController tabController;
	public IButton btnResetPassword;
	public ITextField tfUserName;
	public ITextField tfPassword;
	public ITextField tfWebSite;
	public ITextField tfServer;
	public ITextField tfRemoteDatabaseID;
	public ITextField tfRemoteWebsite;
	public static Vector vSupForms;
	public static final String MESSAGE_IDLE_TIMEOUT = "Logout enforced by courier company idle time rules.\n\nPlease log in again.";
	public static final String MESSAGE_SESSION_KILLED = "You have been logged out because another device is using this driver number";

	public LoginHandler()
	{
		this(ApplicationData.app);
	}

	public LoginHandler(IApplication app)
	{
		super(app);
	}

	/**
	 * Returns true only for Integer details 41 and 64, after showing a dialog; the sound plays
	 * only for 64, and any other value returns false so the caller handles it.
	 */
	public boolean checkForceLogout(Object detail)
	{
		if (EcUtil.isInstanceOf(Types.Integer_t, detail))
		{
			Integer reason = (Integer)detail;
			String message = null;
			if (reason.intValue() == 41)
			{
				message = MESSAGE_IDLE_TIMEOUT;
				app.showOkDialog(41, "Idle Timeout", message);
				return true;
			}
			else if (reason.intValue() == 64)
			{
				message = MESSAGE_SESSION_KILLED;
				app.getDevice().playSound(null, 3);
				app.showOkDialog(41, "Session Killed", message);
				return true;
			}
		}
		return false;
	}

	/**
	 * Both values must be non-empty. On platform 1 a stored previous version that parses below the
	 * threshold also shows a compatibility note on every call, while an unparseable one is only
	 * logged; the result depends on the two values alone.
	 */
	public boolean checkWebsiteServer()
	{
		String webSite = (tfWebSite != null) ? tfWebSite.getText() : appData.WebSite;
		String server = (tfServer != null) ? tfServer.getText() : appData.Server;
		boolean bGood = !EcUtil.isNullEmpty(webSite) && !EcUtil.isNullEmpty(server);

		if (!bGood)
		{
			app.showOkDialog(45, null, "Please contact the courier company you are using this app for to get the setup information needed to log in, and for all other support and training issues.");
		}
		else if (app.getPlatform() == 1)
		{
			String prevVersion = appData.getPreviousVersion();
			if (!EcUtil.isNullEmpty(prevVersion))
			{
				try
				{
					long lPrevVersion = Long.parseLong(prevVersion);
					if (lPrevVersion < 1607121700)
					{
						app.showOkDialog(45, "Compatibility Note", "Please note that the dialog buttons may be reversed compared to older versions.  This is due to upgrading ecMobile to a newer version of the Android SDK");
					}
				}
				catch (Exception pe)
				{
					pe.printStackTrace();
				}
			}
		}
		return bGood;
	}

	public void setDefaults()
	{
		// This app ID prefix forces a fixed web site and server and disables editing of both
		// fields; the fields are then filled from appData in either case.
		if (EcUtil.convertNull(app.getAppID()).startsWith("com.virtuescript"))
		{
			appData.WebSite = "virtuescript";
			appData.Server = "tenant.dispatch.example";
			if (tfWebSite != null)
			{
				tfWebSite.setEnabled(false);
			}
			if (tfServer != null)
			{
				tfServer.setEnabled(false);
			}
		}
		if (tfWebSite != null)
		{
			tfWebSite.setText(appData.WebSite);
		}
		if (tfServer != null)
		{
			tfServer.setText(appData.Server);
		}
		if (tfUserName != null)
		{
			tfUserName.setText(appData.DriverCode);
		}
	}

	public void autoFillServer()
	{
		if (tfServer != null && tfWebSite != null)
		{
			// Suggests a server only when the server is empty and a web site is entered; for
			// example "acme" yields "acme" followed by the fixed domain suffix.
			if (tfServer.getText().length() == 0 && tfWebSite.getText().length() > 0)
			{
				tfServer.setText(tfWebSite.getText() + ".dispatch.example");
			}
		}
	}

	public LoginValues[] getLoginValues()
	{
		return getLoginValues(appData);
	}

	/**
	 * Static so it works without a handler; returns null when nothing is saved, otherwise one
	 * LoginValues per "|" part.
	 */
	public static LoginValues[] getLoginValues(ApplicationData appData)
	{
		LoginValues[] values = null;
		if (appData != null && !EcUtil.isNullEmpty(appData.LoginValues))
		{
			String[] parts = EcUtil.sSplit(appData.LoginValues, "|");
			int count = EcUtil.arrayLength(parts);
			values = new LoginValues[count];
			for (int i = 0; i < count; i++)
				values[i] = new LoginValues(parts[i]);
		}
		return values;
	}

	/**
	 * A null set is ignored. Otherwise the fields are filled, the stored identity and site values
	 * are cleared, and every persistence store listed under "paramSet" is deleted.
	 */
	public void setLoginValues(LoginValues vals)
	{
		if (vals != null)
		{
			if (tfWebSite != null)
				tfWebSite.setText(vals.WebSite);
			if (tfServer != null)
				tfServer.setText(vals.Server);
			if (tfUserName != null)
				tfUserName.setText(vals.DriverCode);

			ApplicationData data = app.getData();

			data.DriverCode = "";
			data.DriverID = "";
			data.WebSite = "";
			data.Server = "";
			data.SiteName = "";

			String[] aParamNames = app.listPersistenceStoreNames("paramSet");
			for (int i = 0, count = EcUtil.arrayLength(aParamNames); i < count; i++)
				app.deletePersistenceStore(aParamNames[i]);
		}
	}

	/**
	 * Error IDs 7 and 8 map to tab 0 and IDs 9 and 10 to tab 1; -1 means no tab to select.
	 */
	protected int getTabIndex(int errorID)
	{
		switch(errorID)
		{
		case 7:
		case 8:
			return 0;
		case 9:
		case 10:
			return 1;
		}
		return -1;
	}

	protected IFocusable getFocusable(int errorID)
	{
		IFocusable f = null;
		switch(errorID)
		{
		case 7:
			f = tfUserName;
			break;
		case 8:
			f = tfPassword;
			break;
		case 9:
			f = tfWebSite;
			break;
		case 10:
			f = tfServer;
			break;
		}
		return f;
	}

	/**
	 * Needs both web site and server. It prompts for a driver ID prefilled from the user name; on
	 * confirmation it disables the button and stores the trimmed ID, web site and server as state
	 * output before the transition, so the next state can read them.
	 */
	public void resetPassword(final IState state)
	{
		if (!EcUtil.isNullEmpty(tfWebSite.getText()))
		{
			if (!EcUtil.isNullEmpty(tfServer.getText()))
			{
				ButtonListener resetHandler = new ButtonListener()
					{
						public void buttonPressed(Object obj)
						{
							String userName = EcUtil.isInstanceOf(Types.String_t, obj) ? (String)obj : null;
							if (!EcUtil.isNullEmpty(userName))
							{
								if (btnResetPassword != null)
									btnResetPassword.setEnabled(false);
								state.setStateOutput(new String[]{userName.trim(), tfWebSite.getText(), tfServer.getText()});
								app.transitionState(3, new Integer(1000011));
							}
						}
					};
				app.showDialog(29, "Reset Password", "Enter Driver ID to reset:",
					new ButtonSpec("Reset", resetHandler), ButtonSpec.Cancel.NoOp, tfUserName.getText());
			}
			else
				app.showOkDialog(10, null, "Please enter a Server");
		}
		else
			app.showOkDialog(9, null, "Please enter a WebSite");
	}

	public int login(boolean bProvisionDevice)
	{
		String sUserName = (tfUserName != null) ? tfUserName.getText() : appData.DriverCode;
		String sPassword = (tfPassword != null) ? tfPassword.getText() : "";
		String sWebSite = (tfWebSite != null) ? tfWebSite.getText() : appData.WebSite;
		String sServer = (tfServer != null) ? tfServer.getText() : appData.Server;

		return login(sUserName, sPassword, sWebSite, sServer, bProvisionDevice);
	}

	/**
	 * Returns -1 once the login transition is requested, 7 to 10 for the first missing value in
	 * user name, password, web site, server order, or -2 if an exception is thrown.
	 */
	public int login(String sUserName, String sPassword, String sWebSite, String sServer,
		boolean bProvisionDevice)
	{
		int errorID = -1;

		try
		{
			sUserName = (sUserName != null) ? sUserName.trim() : null;
			sPassword = (sPassword != null) ? sPassword.trim() : null;
			sWebSite = EcUtil.stripAll(sWebSite, ' ');
			sServer = EcUtil.stripAll(sServer, ' ');
			// Cleared on every attempt, so only a debug login below can set them.
			appData.RemoteDatabaseID = "";
			appData.RemoteWebsite = "";

			// The same app ID prefix as setDefaults overrides whatever web site and server were
			// entered.
			if (EcUtil.convertNull(app.getAppID()).startsWith("com.virtuescript"))
			{
				sWebSite = "virtuescript";
				sServer = "tenant.dispatch.example";
			}

			String errorMsg = "Internal Error";

			if (EcUtil.isNullEmpty(sUserName))
			{
				errorID = 7;
				errorMsg = "Please enter a UserName";
			}
			else if (EcUtil.isNullEmpty(sPassword))
			{
				errorID = 8;
				errorMsg = "Please enter a Password";
			}
			else if (EcUtil.isNullEmpty(sWebSite))
			{
				errorID = 9;
				errorMsg = "Please enter a WebSite";
			}
			else if (EcUtil.isNullEmpty(sServer))
			{
				errorID = 10;
				errorMsg = "Please enter a Server";
			}

			if (errorID != -1)
			{
				final int tabIndex = getTabIndex(errorID);
				final IFocusable focusable = getFocusable(errorID);
				// Dismissing the error dialog switches to the tab holding the offending field and
				// focuses it.
				ButtonListener btnOkListener = new ButtonListener()
				{
					public void buttonPressed(Object obj)
					{
						if (tabController != null && tabIndex != -1)
						{
							tabController.selectTab(tabIndex);
						}
						if (focusable != null)
						{
							focusable.requestFocus();
						}
					}
				};
				app.showOkDialog(errorID, null, errorMsg, btnOkListener);
			}
			else
			{
				appData.bDebug = sUserName.endsWith("-debug");
				if (appData.bDebug)
				{
					// Strips the six-character "-debug" suffix, so "drv12-debug" logs in as
					// "drv12".
					sUserName = sUserName.substring(0, sUserName.length() - 6);
					// Debug logins may also set RemoteDatabaseID and RemoteWebsite
					// from their fields, when those fields are visible.
					appData.RemoteDatabaseID = (tfRemoteDatabaseID != null
						&& tfRemoteDatabaseID.isVisible()) ? tfRemoteDatabaseID.getText() : "";
					appData.RemoteWebsite = (tfRemoteWebsite != null
						&& tfRemoteWebsite.isVisible()) ? tfRemoteWebsite.getText() : "";
				}

				appData.UserName = sUserName;
				appData.Password = sPassword;
				appData.WebSite = sWebSite;
				appData.Server = sServer;
				appData.bProvisionDevice = bProvisionDevice;
				// Provisioning is forced when no previous version is recorded or when it parses
				// below the threshold; an unparseable version keeps the caller's choice.
				String prevVersion = appData.getPreviousVersion();
				if (EcUtil.isNullEmpty(prevVersion))
				{
					appData.bProvisionDevice = true;
				}
				else
				{
					try
					{
						long lPrevVersion = Long.parseLong(prevVersion);
						if (lPrevVersion < 1609260000)
						{
							appData.bProvisionDevice = true;
						}
					}
					catch (Exception pe)
					{
						pe.printStackTrace();
					}
				}

				app.transitionState(3, new Integer(2));
				// The force-logout timer starts once the login state has been requested.
				appData.ForceLogoutStart = EcUtil.currentTimeMillis();
			}
		}
		catch (Exception e)
		{
			errorID = -2;
			e.printStackTrace();
		}
		return errorID;
	}

	public static void transition(IApplication appToTransition)
	{
		IDevice device = Device.getDevice();
		// A positive parameter 148 with a barcode reader or camera goes to state 42; otherwise
		// parameter 74 equal to 1 goes to state 3 with detail 6, and anything else to state 5.
		if ((ParameterSet.getInt(148) > 0)
		&& (device.hasBarcodeReader() || device.hasCamera()))
		{
			appToTransition.transitionState(42);
		}
		else if (ParameterSet.getInt(74) == 1)
		{
			appToTransition.transitionState(3, new Integer(6));
		}
		else
		{
			appToTransition.transitionState(5);
		}
	}
}
