/*
 * Binds the Android activity lifecycle to the application's state machine. onCreate sets the
 * theme, pushes the activity onto the app's stack, restores saved data and calls initState with
 * the stateID and stateConfig from the intent. onStart takes stateInput from the intent, handles a
 * "message_data" extra, marks this activity as the machine's current state and calls enterState.
 * onStop and onDestroy leave the state and remove it from the stack. Dialogs are built and
 * prepared by the application's dialog manager.
 */
package com.vallaria.mobile.android;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IState;
import com.vallaria.mobile.R;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.MessageHandler;
import com.vallaria.mobile.data.ParameterSet;

/**
 * Activity that is also a state of the application's state machine. onCreate maps to initState,
 * onStart to enterState, onStop to exitState and onDestroy to deinitState.
 */
public abstract class ActivityState extends FragmentActivity implements IState
{
    /**
     * Set only by initState, so onStart, onStop and onDestroy need initState to have run in
     * onCreate first.
     */
    protected IApplication app;
    protected int stateID;
    protected Object stateConfig;
    protected Object stateInput;
    protected Object stateOutput;
    /**
     * True from enterState until exitState, so a stopped activity reports itself inactive.
     */
    protected boolean bActive = false;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Application application = this.getApplication();
        // This local shadows the field app, which is not assigned until initState runs below.
        EcMobileAndroid app = (EcMobileAndroid)application;
        ApplicationData data = app.getData();

        // The theme is set before initState, so the layout inflated by createUI picks it up.
        if ("Light".equals(data.UserPrefTheme))
            setTheme(R.style.AppThemeLight);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        data.logHistory("onCreate(): state=" + this);
        app.pushStack(this);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // With no extras at all, stateConfig stays null.
        Object stateConfig = (extras != null) ? extras.get("stateConfig") : null;

        // InitialState reads the saved data itself when it is entered.
        if (!(this instanceof InitialState))
            app.restoreData();

        // A missing "stateID" extra gives the state ID -1.
        this.initState((IApplication)application, intent.getIntExtra("stateID", -1), stateConfig);
    }


    @Override
    protected void onStart()
    {
        super.onStart();

        ApplicationData data = app.getData();
        Bundle extras = getIntent().getExtras();

        if (extras != null)
        {
            // enterState receives this same value and stores it again.
            stateInput = extras.get("stateInput");

            Object messageData = extras.get("message_data");
            if (messageData != null)
            {
                // A killed session skips entering this state: any open manifest is abandoned, the
                // user is logged out, and the app moves to state 2.
                if ("session_killed".equals(messageData))
                {
                    if (EcUtil.isNullEmpty(data.ManifestID) == false)
                        data.abandonManifest();

                    data.logout();
                    app.transitionState(2, new Integer(64));

                    // Returning here leaves the state machine's current state and bActive
                    // unchanged.
                    return;
                }

                // The message handler is created on first use and then polled once.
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
        this.enterState(stateInput);
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();
        processPushMessageOnRestart();
    }


    /**
     * With push messaging (parameter 139) there is no poll timer, so messages pushed while the app
     * was stopped are fetched by one poll when it comes back.
     */
    public static void processPushMessageOnRestart()
    {
        ApplicationData data = EcMobileAndroid.app.getData();

        if (ParameterSet.getInt(139) > 0 &&
            ParameterSet.getInt(7) >= 3 &&
            !EcUtil.isNullEmpty(data.UserGUID) &&
            data.messageHandler != null)
        {
            data.messageHandler.poll();
        }
    }


    @Override
    protected void onStop()
    {
        // The default stop always leaves the state; a subclass can call onStop(false) to stay
        // active while stopped.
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

        // The activity leaves the app's stack before deinitState, and the history entry is written
        // afterwards.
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
        // The app must be non-null, since the other lifecycle methods dereference it.
        if (app == null)
            throw new IllegalArgumentException("app is null");

        this.app = app;
        this.stateID = stateID;
        this.stateConfig = stateConfig;
    }


    @Override
    public void enterState(Object stateInput)
    {
        this.stateInput = stateInput;

        app.getData().setDeferMessageAlert(this.stateID);

        this.bActive = true;
    }


    @Override
    public Object exitState()
    {
        this.bActive = false;
        // Returns whatever setStateOutput last stored, or null if nothing was stored.
        return this.getStateOutput();
    }


    @Override
    public void deinitState()
    {
    }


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
    protected Dialog onCreateDialog(int id)
    {
        // Each dialog id and this activity are passed to the application's dialog manager, which
        // builds the alert.
        return ((EcMobileAndroid)app).getDialogManager().createAlert(id, this);
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        ((EcMobileAndroid)app).getDialogManager().prepareAlert(id, dialog);
        super.onPrepareDialog(id, dialog);
    }
}
