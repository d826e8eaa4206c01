/*
 * Runs the login screen as a two-tab activity. The Login tab collects user name and password, and
 * the Setup tab collects website and server. Each tab wraps its widgets and stores them on one
 * shared LoginHandler, which carries out login, password reset and server checks. The public
 * username and website fields pass a pending choice from Setup to Login: Setup writes them when an
 * item is picked or when it pauses, and Login applies and clears them when it resumes. Entering
 * the state also checks Google Play services and clears queued messages.
 */
package com.vallaria.mobile.android.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.Factory;
import com.vallaria.mobile.IState;
import com.vallaria.mobile.R;
import com.vallaria.mobile.android.EcMobileAndroid;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.LoginHandler;
import com.vallaria.mobile.ui.IButton;
import com.vallaria.mobile.ui.ITextField;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

//====================================================================================================
public class LoginUI extends TabActivityState implements IState
{
	/**
	 * Request code handed to the Google Play services error dialog in checkGoogleApi.
	 */
	private static final int CHECK_GOOGLE_API	= 60061;
	/**
	 * The Login tab is added first and the Setup tab second, so they sit at index 0 and index 1,
	 * which the setCurrentTab calls below rely on.
	 */
	private static final String TAG_TAB1		= "LoginUITabLogin";
	private static final String TAG_TAB2		= "LoginUITabSetup";
	private LoginHandler dataHandler;

	/**
	 * Set by SetupTab when its view is first built, so it stays null until the Setup tab has been
	 * shown; login() allows for that.
	 */
	private CheckBox	chkProvision;
	/**
	 * Hand-off values written by SetupTab and read, then reset to empty, by LoginTab.onResume.
	 */
	public String 		username = "";
	public String 		website = "";

	//---------------------------------------------------------------------------------------------------------
	@Override
	protected void createDataHandler()
	{
		// Only one handler is made per activity instance, so later calls keep the widget wrappers
		// the tabs stored on it.
		if (dataHandler == null) {
			dataHandler = new LoginHandler(app);
		}
	}

	//---------------------------------------------------------------------------------------------------------
	@Override
	protected void createUI()
	{
		setTitle("ecMobile" + " " +"[Version: " + ApplicationData.getVersion() + "]");

		// Login tab
		tabManager.addTab(
				tabHost.newTabSpec(TAG_TAB1).setIndicator("Login"), LoginTab.class, null);

		// Setup tab
		tabManager.addTab(
				tabHost.newTabSpec(TAG_TAB2).setIndicator("Setup"), SetupTab.class, null);

		// other member vars
		dataHandler.tabController = this;
	}

	//---------------------------------------------------------------------------------------------------------
	@Override
	public void enterState(Object stateInput)
	{
		// Base handling runs first; the Play services check may then show an error dialog over the
		// screen.
		super.enterState(stateInput);

		this.checkGoogleApi();

		// Clears any queued messages and marks the next poll as the first, so entering login
		// starts with an empty message queue.
		ApplicationData data = app.getData();
		if (data.messageHandler != null) {
			data.messageHandler.zapAllMessages();
			data.messageHandler.bFirstPoll = true;
		}
	}

	//---------------------------------------------------------------------------------------------------------
	@Override
	protected void showUI(boolean bLoadInput)
	{
		// Only on a fresh load: if the handler does not force a logout for this state config, it
		// goes on to check the website server.
		if (bLoadInput) {
			if (dataHandler.checkForceLogout(stateConfig) == false) {
				dataHandler.checkWebsiteServer();
			}
		}
	}

	//---------------------------------------------------------------------------------------------------------
	@Override
	public void onBackPressed()
	{
        // Back leaves login through state 0, the same transition as the Exit button.
        app.transitionState(0);
	}

	//---------------------------------------------------------------------------------------------------------
	protected void login()
	{
        // The provision checkbox lives on the Setup tab; if that tab was never opened it is null
        // and login runs without a forced password reset.
        boolean forceResetPassword = false;
		if (chkProvision != null) {
			forceResetPassword = chkProvision.isChecked();
		}

		dataHandler.login(forceResetPassword);
	}

	//---------------------------------------------------------------------------------------------------------
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Code 8 matches the request made from the Login button, so answering that prompt
		// continues the login whether access was granted or denied; grantResults is not read.
		switch(requestCode) {
			case 8: {
				// Phone state permission request answered; continue with login
				this.login();
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	//---------------------------------------------------------------------------------------------------------
	protected void checkGoogleApi()
	{
		// Any result other than SUCCESS shows the library's error dialog for that code; if the
		// library returns no dialog, nothing is shown.
		GoogleApiAvailability googleApiAvail = GoogleApiAvailability.getInstance();
		int result = googleApiAvail.isGooglePlayServicesAvailable(this);
		if (result != ConnectionResult.SUCCESS)
		{
			final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog) {
					app.transitionState(0);
				}
			};

			final Dialog gapiErrorDlg = googleApiAvail.getErrorDialog(this, result, CHECK_GOOGLE_API);
			if (gapiErrorDlg != null) {
				gapiErrorDlg.show();
			}
		}
	}

	//=========================================================================================================
	protected static class LoginValuesAdapter extends ArrayAdapter<LoginHandler.LoginValues>
	{
		/**
		 * The same array given to the superclass, kept so the filter can return the complete list.
		 */
		protected LoginHandler.LoginValues[] aLoginValues;
		//---------------------------------------------------------------------------------------------------------
		public LoginValuesAdapter(Activity context, LoginHandler.LoginValues[] values)
		{
			// The platform one-line dropdown layout shows each entry's toString() text.
			super(context, android.R.layout.simple_dropdown_item_1line, values);
			aLoginValues = values;
			}

		//---------------------------------------------------------------------------------------------------------
		@Override
		public Filter getFilter()
		{
			// Ignores the typed text, so every query returns the full array and the dropdown lists
			// all stored login sets even when the field already holds a value.
			Filter customFilter = new Filter()
			{
				@Override
				protected Filter.FilterResults performFiltering(CharSequence constraint) {
					// Ignore the constraint.  Always return all of the values for our adapter
					Filter.FilterResults results = new Filter.FilterResults();
					results.values = aLoginValues;
					results.count = aLoginValues.length;

					return results;
				}

				@Override
				protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
					// Similar to above, always publish our only set of values
					if (results != null && results.count > 0)
					{   // this will automatically trigger a refresh of our data
						// A non-empty result refreshes the list; an empty array (count 0)
						// invalidates it, so the dropdown shows nothing.
						notifyDataSetChanged();
					}
					else {
						notifyDataSetInvalidated();
					}
				}

				@Override
				public CharSequence convertResultToString(Object resultValue) {
					CharSequence result = null;
					// A picked entry puts its toString() text into the field; any other object
					// falls back to the default conversion.
					if (resultValue instanceof LoginHandler.LoginValues) {
						result = ((LoginHandler.LoginValues)resultValue).toString();
					}
					else {
						result = super.convertResultToString(resultValue);
					}
					return result;
				}
			};

			return customFilter;
		}

	}

	//=========================================================================================================
	public static class LoginTab extends Fragment
	{
		/**
		 * Inflated once and reused when the fragment view is recreated; null means this is the
		 * first creation.
		 */
		private View	tabView = null;
		private EditText	tfUserName;
		private EditText	tfPassword;

		//---------------------------------------------------------------------------------------------------------
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			// On first creation the view is built and wired; on later calls the cached view is
			// only detached from its old parent before it is returned.
			if (tabView == null) {
				final LoginUI activity = (LoginUI)getActivity();
				tabView = inflater.inflate(R.layout.loginuitablogin, container, false);

				tfUserName = tabView.findViewById(R.id.tfUserName);
				tfPassword = tabView.findViewById(R.id.tfPassword);

				int platform = activity.app.getPlatform();
				// The handler receives platform-wrapped views of both fields and works with them
				// through ITextField.
				activity.dataHandler.tfUserName = (ITextField) Factory.wrap(platform, ITextField.class, tfUserName);
				activity.dataHandler.tfPassword = (ITextField) Factory.wrap(platform, ITextField.class, tfPassword);

				// The text class combined with the password variation masks the typed characters.
				final int CONTENT_TYPE_PW	= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
				tfPassword.setInputType(CONTENT_TYPE_PW);

				// turn off text selection so we don't get Cut|Copy|Paste popup for password
				tfPassword.setLongClickable(false);
				// The callback lets the mode start but empties its menu, so selecting text never
				// offers cut, copy or paste.
				tfPassword.setCustomSelectionActionModeCallback(new ActionMode.Callback()
				{
					@Override
					public boolean onPrepareActionMode(ActionMode mode, Menu menu) { menu.clear(); return false; }
					@Override
					public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
					@Override
					public boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }
					@Override
					public void onDestroyActionMode(ActionMode mode) { }
				});

				// Prefill the Username field with the saved driver code
				if (tfUserName.getText().length() == 0) {
					// Fills in the field only when it is empty, so text entered earlier is not
					// overwritten.
					tfUserName.setText(activity.app.getData().DriverCode);
				}

				// should the 'Website' field be hidden?
				LoginHandler.LoginValues[] loginValues = activity.dataHandler.getLoginValues();
				// More than one stored login set means a website must be chosen, so the button
				// shows the current website and jumps to Setup; with zero or one set, the label
				// and button are hidden.
				if (loginValues != null && loginValues.length > 1) {
					Button btnWebSite = tabView.findViewById(R.id.btnWebSite);
					if (activity.dataHandler.tfWebSite != null) {
						// Uses the Setup tab's wrapper when it exists; before the Setup tab is
						// built that wrapper is null, so the saved website is shown instead.
						btnWebSite.setText(activity.dataHandler.tfWebSite.getText());
					}
					else {
						btnWebSite.setText(activity.app.getData().WebSite);
					}
					btnWebSite.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Index 1 is the Setup tab, the second tab added in createUI.
							activity.tabHost.setCurrentTab(1);
							activity.dataHandler.tfWebSite.requestFocus();
						}
					});
				}
				else {
					// hide the Webite label and button - we already know them
					tabView.findViewById(R.id.lblWebSite).setVisibility(View.GONE);
					tabView.findViewById(R.id.btnWebSite).setVisibility(View.GONE);
				}

				TextView lblVersion = tabView.findViewById(R.id.lblVersion);
				lblVersion.setText("Version: " + ApplicationData.getVersion());

				Button btnExit = tabView.findViewById(R.id.btnExit);
				if (btnExit != null) {
					btnExit.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view) {
							// Exit leaves login through state 0, the same transition as the back
							// key.
							activity.app.transitionState(0);
						}
					});
				}

				Button btnLogin = tabView.findViewById(R.id.btnLogin);
				if (btnLogin != null) {
					btnLogin.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view) {
							// For the named scanner preference, phone-state permission is
							// requested first with an explanation. Login runs at once only if
							// access is already granted; otherwise onRequestPermissionsResult with
							// code 8 continues it.
							String scanner = activity.app.getData().UserPrefScannerApp;
							if ("Scandit".equals(scanner)) {
								String msg = "ecMobile needs to read the IMEI to validate the Scandit license for this device.  Scandit will be disabled if access to the IMEI is denied. \n\nThe next dialog is a default Android permissions request, which asks if ecMobile can make and manage phone calls.  ecMobile will not make or manage phone calls, it will only read the IMEI. \n\nPlease select Allow in the next dialog.";
								boolean hasPermission = EcMobileAndroid.checkPermission(activity, Manifest.permission.READ_PHONE_STATE, 8, msg);
								if (hasPermission) {
									activity.login();
								}
							}
							else {
								activity.login();
							}
						}
					});
				}
			}
			else {
				// destroy from last use to avoid 'The specified child already has a parent' error
				ViewGroup parent = (ViewGroup)tabView.getParent();
				// Detaching lets the cached view go into the new container; adding a view that
				// still has a parent throws.
				if (parent != null) {
					parent.removeView(tabView);
				}
			}

			return tabView;
		}

		//---------------------------------------------------------------------------------------------------------
		@Override
		public void onResume()
		{
			super.onResume();
			LoginUI activity = (LoginUI)getActivity();
			// Switches the tab host back to the Login tab, index 0, whenever this fragment
			// resumes.
			activity.tabHost.setCurrentTab(0);

			// Applies a user name passed over from the Setup tab, then clears it so it is applied
			// only once.
			if (! EcUtil.isNullEmpty(activity.username))
				tfUserName.setText(activity.username);
			activity.username = "";

			// refresh website button text
			if (! EcUtil.isNullEmpty(activity.website)) {
				// Shows the website last typed or picked on the Setup tab on the button; the
				// hand-off value is cleared afterwards.
				Button btnWebSite = tabView.findViewById(R.id.btnWebSite);
				btnWebSite.setText(activity.website);
			}
			activity.website = "";

			// Focus goes to the first empty field: the user name if it is blank, otherwise the
			// password.
			if (tfUserName.getText().length() == 0)
				tfUserName.requestFocus();
			else
				tfPassword.requestFocus();
		}
	};

	//=========================================================================================================
	public static class SetupTab extends Fragment
	{
		/**
		 * Cached like LoginTab's view: inflated once, then detached from its old parent on later
		 * calls.
		 */
		private View		tabView = null;
		private EditText	tfWebSite;
		private EditText	tfServer;
		private EditText	tfRemoteDatabaseID;
		private EditText	tfRemoteWebsite;

		//---------------------------------------------------------------------------------------------------------
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			if (tabView == null) {
				final LoginUI activity = (LoginUI)getActivity();

				tabView = inflater.inflate(R.layout.loginuitabsetup, container, false);

				// should the 'Website' field be hidden?
				LoginHandler.LoginValues[] loginValues = activity.dataHandler.getLoginValues();
				// With more than one login set, the autocomplete field serves as the website field
				// and the plain text field is hidden; otherwise the reverse.
				if (loginValues != null && loginValues.length > 1) {
					final AutoCompleteTextView cbWebSite = (AutoCompleteTextView) tabView.findViewById(R.id.cbWebSite);
					LoginValuesAdapter adapter = new LoginValuesAdapter(activity, loginValues);
					cbWebSite.setAdapter(adapter);
					cbWebSite.setThreshold(0);

					// Each tap toggles the dropdown, so the list opens without typing; returning
					// false still lets the field handle the touch itself.
					cbWebSite.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View view, MotionEvent event)
						{
							if (event.getAction() == MotionEvent.ACTION_UP) {
								// The user has clicked on the autocomplete control
								if (cbWebSite.isPopupShowing()) {
									cbWebSite.dismissDropDown();
								}
								else {
									cbWebSite.showDropDown();
								}
							}
							return false;
						}
					});

					cbWebSite.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
						{
							// Picking a set loads it into the handler and queues its driver code
							// and website for the Login tab to apply on its next resume.
							Object selectedItem = adapterView.getItemAtPosition(i);
							if (selectedItem instanceof LoginHandler.LoginValues) {
								activity.dataHandler.setLoginValues((LoginHandler.LoginValues)selectedItem);
								activity.username = ((LoginHandler.LoginValues)selectedItem).DriverCode;
								activity.website = ((LoginHandler.LoginValues)selectedItem).WebSite;
							}
						}
					});

					// Both branches leave tfWebSite pointing at whichever field is visible, so
					// later code treats the two alike.
					tfWebSite = cbWebSite;					// set 'tf' to the 'Website' field

					// hide the (dummy) 'Website' field
					tabView.findViewById(R.id.tfWebSite).setVisibility(View.GONE);
				}
				else {
					tfWebSite = tabView.findViewById(R.id.tfWebSite);

					// hide the Autocomplete 'Website' field
					tabView.findViewById(R.id.cbWebSite).setVisibility(View.GONE);
				}

				tfServer = tabView.findViewById(R.id.tfServer);
				Button btnResetPassword = tabView.findViewById(R.id.btnResetPassword);
				// Shares the provision checkbox with the activity, where login() reads it.
				activity.chkProvision = tabView.findViewById(R.id.chkProvision);

				tfRemoteDatabaseID = tabView.findViewById(R.id.tfRemoteDatabaseID);
				tfRemoteWebsite = tabView.findViewById(R.id.tfRemoteWebsite);
				// The debug-only fields start hidden; onResume shows them when the user name ends
				// in -debug.
				tfRemoteDatabaseID.setVisibility(View.GONE);
				tfRemoteWebsite.setVisibility(View.GONE);

				int platform = activity.app.getPlatform();
				// wrap Website ITextField
				activity.dataHandler.tfWebSite      = new TextFieldWrapper(tfWebSite);
				activity.dataHandler.tfServer       = (ITextField) Factory.wrap(platform, ITextField.class, tfServer);
				activity.dataHandler.btnResetPassword   = (IButton) Factory.wrap(platform, IButton.class, btnResetPassword);
				activity.dataHandler.tfRemoteDatabaseID = new TextFieldWrapper(tfRemoteDatabaseID);
				activity.dataHandler.tfRemoteWebsite    = new TextFieldWrapper(tfRemoteWebsite);

				ApplicationData data = activity.app.getData();
				if (tfWebSite != null) {
					// For app IDs with the fixed prefix, the website is forced to a fixed value,
					// written into the app data and locked; otherwise the saved website fills an
					// empty field.
					String app = EcUtil.convertNull(EcMobileAndroid.app.getAppID());
					if (app.startsWith("com.partnersite")) {
						data.WebSite = "partnersite";
						tfWebSite.setText(data.WebSite);
						tfWebSite.setEnabled(false);		// disable user editing
					}
					else {
						if (tfWebSite.getText().length() == 0) {
							tfWebSite.setText(data.WebSite);
						}
					}
					// Leaving the website field while the server field is empty asks the handler
					// to fill in the server automatically.
					tfWebSite.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View view, boolean hasFocus) {
							if (hasFocus == false && tfServer.getText().length() == 0) {
								activity.dataHandler.autoFillServer();
							}
						}
					});
				}

				// The same prefix rule applies to the server: a fixed, locked value for matching
				// apps, otherwise the saved server fills an empty field.
				if (tfServer != null) {
					String app = EcUtil.convertNull(EcMobileAndroid.app.getAppID());
					if (app.startsWith("com.partnersite")) {
						data.Server = "partnersite.example";
						tfServer.setText(data.Server);
						tfServer.setEnabled(false);			// disable user editing
					}
					else {
						if (tfServer.getText().length() == 0) {
							tfServer.setText(data.Server);
						}
					}
				}

				if (btnResetPassword != null) {
					btnResetPassword.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view) {
							activity.dataHandler.resetPassword(activity);
						}
					});
				}
			}
			else {
				// destroy from last use to avoid 'The specified child already has a parent' error
				ViewGroup parent = (ViewGroup)tabView.getParent();
				if (parent != null) {
					parent.removeView(tabView);
				}
			}

			return tabView;
		}

		//---------------------------------------------------------------------------------------------------------
		@Override
		public void onPause()
		{
			LoginUI activity = (LoginUI)getActivity();
			// Saves the website text before pausing so LoginTab.onResume can show it on the
			// website button.
			activity.website = tfWebSite.getText().toString();

			super.onPause();
		}

		//---------------------------------------------------------------------------------------------------------
		@Override
		public void onResume()
		{
			super.onResume();
			LoginUI activity = (LoginUI)getActivity();
			// Keeps the tab host on index 1, the Setup tab.
			activity.tabHost.setCurrentTab(1);

			// set default focus
			if (tfWebSite.getText().length() == 0)
				tfWebSite.requestFocus();
			else if (tfServer.getText().length() == 0)
				tfServer.requestFocus();

			// The debug fields show only while the user name ends with -debug. The check reruns on
			// each resume, so editing the name and coming back updates them. A null wrapper keeps
			// them hidden.
			if (activity.dataHandler.tfUserName != null && activity.dataHandler.tfUserName.getText().endsWith("-debug")) {
				// show debug only fields
				tfRemoteDatabaseID.setVisibility(View.VISIBLE);
				tfRemoteWebsite.setVisibility(View.VISIBLE);
			}
			else {
				// hide debug only fields
				tfRemoteDatabaseID.setVisibility(View.GONE);
				tfRemoteWebsite.setVisibility(View.GONE);
			}

		}
	};
};
