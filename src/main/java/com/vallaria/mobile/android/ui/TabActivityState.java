/*
 * Runs a tabbed screen that is also a state in the app's state machine, showing one fragment per
 * tab through TabManager. onCreate sets the theme, builds the tab host, registers the activity on
 * the app stack and calls initState, which builds the UI; onStart reads the intent input and calls
 * enterState, and onStop and onDestroy undo these through exitState and deinitState. initState
 * must run before onStart and the other callbacks because it sets the app field they read. Dialog
 * content comes from the app's dialog manager and can then be overridden through the getDialog
 * hooks.
 */
package com.vallaria.mobile.android.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.R;
import com.vallaria.mobile.android.ActivityState;
import com.vallaria.mobile.android.EcMobileAndroid;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.MessageHandler;
import com.vallaria.mobile.data.ParameterSet;
import com.vallaria.mobile.ui.ButtonSpec;
import com.vallaria.mobile.ui.ITabController;

import java.util.HashMap;

public abstract class TabActivityState extends FragmentActivity implements ITabController, com.vallaria.mobile.ui.IUI
{
    /**
     * Identifier of this state as passed in the "stateID" intent extra, or -1 when the extra is
     * absent.
     */
    protected int stateID;
    protected Object stateConfig;
    /**
     * Input handed to enterState; onStart replaces it from the "stateInput" extra whenever the
     * intent has extras.
     */
    protected Object stateInput;
    protected Object stateOutput;
    /**
     * True between enterState and exitState, as reported by isActive.
     */
    protected boolean bActive = false;
    protected IApplication app;
	protected TabHost tabHost;
	protected TabManager tabManager;


	@Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);

        // Insets are applied only on API level 35 and above; on older levels the layout is left as
        // inflated.
        if (android.os.Build.VERSION.SDK_INT >= 35)
        {
            // Apply the system bar and display cutout insets as margins of the root layout
            View rootLayout = findViewById(R.id.root_layout);
            // Without a view with id root_layout, the first child of the content frame is used; if
            // none is found, setInsets gets null and adds no listener.
            if (rootLayout == null)
            {
                View content = findViewById(android.R.id.content);
                if (content instanceof android.widget.FrameLayout)
                {
                    android.widget.FrameLayout frameLayout = (android.widget.FrameLayout) content;
                    if (frameLayout.getChildCount() > 0)
                        rootLayout = frameLayout.getChildAt(0);
                }
            }
            UIActivityState.setInsets(rootLayout);
        }
    }


    /**
     * Variant for callers that already know which view should take the inset margins, skipping the
     * lookup.
     */
    public void setContentView(int layoutResID, View rootLayout)
    {
        super.setContentView(layoutResID);

        if (android.os.Build.VERSION.SDK_INT >= 35)
        {
            UIActivityState.setInsets(rootLayout);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Application application = this.getApplication();
        // The local app shadows the field, which is still null here until initState sets it below.
        EcMobileAndroid app = (EcMobileAndroid)application;
        ApplicationData data = app.getData();

        // The light theme has to be set before setContentView so that the inflated views use it.
        if ("Light".equals(data.UserPrefTheme) == true)
            setTheme(R.style.AppThemeLight);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Goes through the override above, so the tab layout also gets the inset margins on API
        // level 35 and above.
        setContentView(R.layout.tabfragmentactivity);
        tabHost = (TabHost)findViewById(android.R.id.tabhost);
        tabHost.setup();
        // TabManager registers itself as the tab change listener, so it must exist before createUI
        // adds any tabs.
        tabManager = new TabManager(this, tabHost, R.id.realtabcontent);

        data.logHistory("onCreate(): state=" + this);
        app.pushStack(this);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        Object stateConfig = (extras != null) ? extras.get("stateConfig") : null;

        // Restore the UI data, unless this is the LoginUI.
        if (!(this instanceof LoginUI))
            app.restoreData();

        this.initState((IApplication)application,
                       intent.getIntExtra("stateID", -1),
                       stateConfig);

        // The saved tab tag is applied only after initState, because the tabs are added in
        // createUI and must exist for the tag to match.
        if (savedInstanceState != null)
        {
            tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the tag of the current tab so that onCreate can select it again after the activity
        // is recreated.
        outState.putString("tab", tabHost.getCurrentTabTag());
    }


    @Override
	protected void onStart()
	{
        super.onStart();

        ApplicationData data = app.getData();
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // Without extras, stateInput keeps whatever value it already held and that value goes to
        // enterState.
        if (extras != null)
        {
            stateInput = extras.get("stateInput");

            Object messageData = extras.get("message_data");
            if (messageData != null)
            {
                // A killed session abandons any open manifest, logs out and moves the machine to
                // state 2, then returns early, so this activity never becomes the current state
                // and enterState is not called.
                if ("session_killed".equals(messageData))
                {
                    // 1. Clean up UI application data.
                    // 2. Log out.
                    // 3. Transition to state 2.

                    if (EcUtil.isNullEmpty(data.ManifestID) == false)
                        data.abandonManifest();

                    data.logout();
                    app.transitionState(2, new Integer(64));

                    return;
                }

                // Messages are polled only when both parameter values meet their thresholds; the
                // handler is created once and kept in the shared ApplicationData so later states
                // reuse it.
                if (ParameterSet.getInt(139) > 0 &&
                    ParameterSet.getInt(7) >= 3)
                {
                    if (data.messageHandler == null)
                        data.messageHandler = new MessageHandler(app);
                    data.messageHandler.poll();
                }
            }
        }

        ((EcMobileAndroid)app).getStateMachine().setCurrentState(this);
        // Runs after the state machine has recorded this activity as its current state.
        this.enterState(stateInput);
	}


    @Override
    protected void onRestart()
    {
        super.onRestart();
        ActivityState.processPushMessageOnRestart();
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // showUI(true) on resume and showUI(false) on pause let subclasses start and stop screen
        // work with visibility.
        this.showUI(true);

        app.getData().checkShowMessageAlert();
    }


    @Override
    protected void onPause()
    {
        this.showUI(false);
        super.onPause();
    }


    @Override
    protected void onStop()
	{
        // Leaves the state on every stop; subclasses can call onStop(false) to stop the activity
        // without calling exitState.
        this.onStop(true);
	}


    protected void onStop(boolean exitStateOnStop)
    {
        if (exitStateOnStop)
            this.exitState();

        super.onStop();
    }


    @Override
    protected void onDestroy()
    {
        EcMobileAndroid app = (EcMobileAndroid)this.app;

        // The activity is taken off the app stack before its UI is torn down in deinitState.
        app.removeFromStack(this);
        this.deinitState();
        app.getData().logHistory("onDestroy(): state=" + this);
        super.onDestroy();
    }


	@Override
	public int getStateID()
	{
	    return stateID;
	}


    @Override
    public void initState(IApplication app, int stateID, Object stateConfig)
    {
        // Callers must pass a non-null app, since all later lifecycle callbacks read it through
        // the field.
        if (app == null)
            throw new IllegalArgumentException("app is null");

        this.app = app;
        this.stateID = stateID;
        this.stateConfig = stateConfig;

        // The data handler is created before the UI so createUI can already use it.
        this.createDataHandler();
        this.createUI();
    }


    @Override
    public void enterState(Object stateInput)
    {
        this.stateInput = stateInput;

        ApplicationData data = app.getData();
        // Tells the shared data which state is now shown; onResume then asks it to check for a
        // pending message alert.
        data.setDeferMessageAlert(this.stateID);

        this.bActive = true;
    }


    @Override
    public Object exitState()
    {
        this.bActive = false;
        // Whatever the last setStateOutput call stored is returned, or null if none was made.
        return this.getStateOutput();
    }


    @Override
    public void deinitState()
    {
        this.destroyUI();
    }


    protected void createDataHandler() {}
    protected abstract void createUI();
    protected void destroyUI() {}


    @Override
    public boolean isActive()
    {
        return this.bActive;
    }


    @Override
    public Object getStateOutput()
    {
        return stateOutput;
    }


    @Override
    public void setStateOutput(Object stateOutput)
    {
        this.stateOutput = stateOutput;
    }


    @Override
    public void selectTab(int tabNumber)
	{
		// Indexes outside the range are ignored; with three tabs, selectTab(3) or selectTab(-1)
		// leaves the current tab unchanged.
		int nTabCount = tabHost.getTabWidget().getTabCount();

		if (tabNumber >= 0 && tabNumber < nTabCount)
		    tabHost.setCurrentTab(tabNumber);
	}


    protected void notImplementedYet()
	{
		Toast.makeText(this, "This feature is not implemented yet", Toast.LENGTH_SHORT).show();
	}


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Returning false here means the key event is not reported as handled.
        if (keyCode == 129)
        {
        	// Key code 129 toggles the virtual keyboard
    	    InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    	    mgr.toggleSoftInput(0, 0);
        	return (false);
        }
        return super.onKeyUp(keyCode, event);
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog creation is left to the app's shared dialog manager, keyed by the same id.
        return ((EcMobileAndroid)app).getDialogManager().createAlert(id, this);
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        ((EcMobileAndroid)app).getDialogManager().prepareAlert(id, dialog);
        String sTitle = this.getDialogTitle(id);

        if (sTitle != null)
            dialog.setTitle(sTitle);

        if (dialog instanceof AlertDialog)
        {
            AlertDialog alert = (AlertDialog)dialog;
            String sMessage = this.getDialogMessage(id);

            if (sMessage != null)
                alert.setMessage(sMessage);

            ButtonSpec buttonOneSpec = this.getDialogButtonOneSpec(id);

            // Buttons are replaced only when the first button spec is non-null; the second and
            // third specs are then passed on even if null, and the dialog is cast to EcAlertDialog
            // at that point.
            if (buttonOneSpec != null)
            {
                ((EcAlertDialog)dialog).setButtons(buttonOneSpec,
                								   	   this.getDialogButtonTwoSpec(id),
                    						   this.getDialogButtonThreeSpec(id));
            }
        }

        super.onPrepareDialog(id, dialog);
    }


    /**
     * Hook for subclasses: a non-null result replaces the dialog title for that id.
     */
    protected String getDialogTitle(int id)
    {
        return null;
    }


    protected String getDialogMessage(int id)
    {
        return null;
    }


    /**
     * Hook for subclasses: a non-null first button spec makes onPrepareDialog set all three
     * buttons.
     */
    protected ButtonSpec getDialogButtonOneSpec(int id)
    {
        return null;
    }


    protected ButtonSpec getDialogButtonTwoSpec(int id)
    {
        return null;
    }


    protected ButtonSpec getDialogButtonThreeSpec(int id)
    {
        return null;
    }


    protected void showUI(boolean bShow) {}


	/**
	 * This is a helper class that associates fragments with the tabs of a
	 * {@link TabHost} inside the Activity, attaching the fragment of the
	 * selected tab and detaching the previous one.
	 */

	public static class TabManager implements TabHost.OnTabChangeListener
	{
		/**
		 * The activity whose support fragment manager runs every tab transaction.
		 */
		private final FragmentActivity mActivity;
		private final TabHost mTabHost;
		private final int mContainerId;
		/**
		 * Maps each tab tag to its TabInfo; onTabChanged looks up the selected tab here.
		 */
		protected final HashMap<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
        /**
         * Tab whose fragment is attached at present, or null before the first selection.
         */
        TabInfo mPreviousTab;

        /**
         * @param activity The FragmentActivity hosting the TabHost.
         * @param tabHost The TabHost whose tabs show the fragments.
         * @param containerId The resource ID of the container to add the
         *                    fragments to.
         */
        
        public TabManager(FragmentActivity activity, TabHost tabHost, int containerId)
		{
			mActivity = activity;
			mTabHost = tabHost;
			mContainerId = containerId;
			mTabHost.setOnTabChangedListener(this);
		}


        /**
         * Holds the fragment class and arguments of a tab, plus the fragment once it has been
         * found or created.
         */
        static final class TabInfo
        {
            protected final String tag;
            protected final Class<?> clss;
            protected final Bundle args;
            protected Fragment fragment;

            TabInfo(String _tag, Class<?> _class, Bundle _args)
            {
                tag = _tag;
                clss = _class;
                args = _args;
            }
        }


        /**
         * Gives each tab an empty placeholder view, since the real content is a fragment placed in
         * the container.
         */
        static class DummyTabFactory implements TabHost.TabContentFactory
        {
            private final Context mContext;

            public DummyTabFactory(Context context)
            {
                mContext = context;
            }

            @Override
            public View createTabContent(String tag)
            {
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }


		public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args)
        {
			tabSpec.setContent(new DummyTabFactory(mActivity));
            String tag = tabSpec.getTag();

            TabInfo info = new TabInfo(tag, clss, args);
            // After a recreation the fragment manager may still hold a fragment under this tag,
            // which is then reused rather than built again.
            info.fragment = mActivity.getSupportFragmentManager().findFragmentByTag(tag);

            // Check to see if we already have a fragment for this tab, probably
            // from a previously saved state. If it is still attached, detach it.

            if (info.fragment != null && !info.fragment.isDetached())
            {
                FragmentTransaction ft = mActivity.getSupportFragmentManager()
                                                  .beginTransaction();

                ft.detach(info.fragment);
                ft.commit();
            }

            // The TabInfo is stored before the tab is added to the host, so the change listener
            // can find it if adding the tab selects it.
            mTabs.put(tag, info);
			mTabHost.addTab(tabSpec);
		}


		@Override
		public void onTabChanged(String tabId)
		{
			TabInfo newTab = this.mTabs.get(tabId);

			// Selecting the tab that is already shown causes no transaction.
			if (mPreviousTab != newTab)
			{
				FragmentTransaction ft = mActivity.getSupportFragmentManager()
						                          .beginTransaction();

				// The previous fragment is detached rather than removed, which keeps its instance
				// for the next time its tab is selected.
				if (mPreviousTab != null && mPreviousTab.fragment != null)
				{
					ft.detach(mPreviousTab.fragment);
				}

				// An unknown tag gives a null newTab, so the previous fragment is detached and
				// nothing is attached.
				if (newTab != null)
				{
					// The fragment of a tab is built on its first selection only, from its class
					// name and arguments, and added under the tab tag so addTab can find it after
					// recreation.
					if (newTab.fragment == null)
					{
						newTab.fragment = Fragment.instantiate(mActivity, newTab.clss.getName(), newTab.args);
						ft.add(mContainerId, newTab.fragment, newTab.tag);
					}
					else
					{
						ft.attach(newTab.fragment);
					}
				}

				mPreviousTab = newTab;
				ft.commit();
				// Runs the transaction at once so the new fragment is in place when the tab change
				// returns.
				mActivity.getSupportFragmentManager().executePendingTransactions();
			}
		}
	}
}
