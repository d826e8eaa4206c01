/*
 * Moves the app between states, where each state other than ID 0 is an Activity. transitionState
 * sets a flag to defer message alerts and posts doTransition on the calling Activity's UI thread.
 * doTransition clears configured alerts and calls exitState on the caller. For ID 0 it creates and
 * enters the state object directly, finishes the caller and clears the current state. For any
 * other ID it starts the state's Activity with stateID, stateConfig and stateInput extras and
 * finishes the caller.
 */
package com.vallaria.mobile.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IState;
import com.vallaria.mobile.StateMachine;
import com.vallaria.mobile.android.ui.DialogManager;
import com.vallaria.mobile.data.ApplicationData;

import java.net.URI;

public class StateMachineAndroid extends StateMachine {

	public StateMachineAndroid (IApplication app) {

		super (app);
	}

	public void setCurrentState (IState state) {

		currentState = state;
	}

	/**
	 * Matches the exact runtime class, so subclasses are rejected. A null value adds nothing. A
	 * Bundle is merged into the extras instead of being stored under the name. Any other type
	 * throws IllegalArgumentException.
	 */
	private void putExtra (Intent intent, Object obj, String name) {

		if (obj != null) {

			Class<?> cls = obj.getClass ();

			if (cls == Integer.class) {

				intent.putExtra (name, ((Integer)obj).intValue ());

			} else if (cls == int[].class) {

				intent.putExtra (name, (int[])obj);

			} else if (cls == String.class) {

				intent.putExtra (name, (String)obj);

			} else if (cls == String[].class) {

				intent.putExtra (name, (String[])obj);

			} else if (cls == Object[].class) {

				intent.putExtra (name, (Object[])obj);

			} else if (cls == Boolean.class) {

				intent.putExtra (name, ((Boolean)obj).booleanValue ());

			} else if (cls == URI.class) {

				intent.putExtra (name, (URI)obj);

			} else if (cls == Bundle.class) {

				intent.putExtras((Bundle)obj);

			} else {

				throw new IllegalArgumentException ("StateMachineAndroid: Support for type not implemented yet: " + obj.getClass ().getName ());
			}
		}
	}

	/**
	 * The caller must be a non-null Activity, because its runOnUiThread is used to run the
	 * transition.
	 */
	public synchronized void transitionState (final IState callingState, final int newStateID, final Object stateConfig) {

		if (callingState == null) {
			throw new RuntimeException ("callingState is null, not transitioning");
		}

		final ApplicationData appData = app.getData ();

		appData.bDeferMessageAlert = true;

		Runnable transition = new Runnable () {

			@Override
			public void run () {
				doTransition (callingState, newStateID, stateConfig);
			}
		};

		((Activity)callingState).runOnUiThread (transition);
	}

	// Should only be called from a UI thread
	private synchronized void doTransition (IState callingState, final int newStateID, final Object stateConfig) {

		final Class<?> newStateClass = getNewStateClass (newStateID);
		ApplicationData appData = app.getData ();

		appData.logHistory("doTransition(): callingState=" + (callingState != null ? callingState : "null") + ", newStateClass=" + (newStateClass != null ? newStateClass : "null") + ", stateConfig=" + (stateConfig != null ? stateConfig : "null"));

		// Fails fast when the ID maps to a class that is not a state.
		if (! EcUtil.classImplementsInterface (newStateClass, IState.class)) {

			// This is a bug
			throw new IllegalArgumentException ("newStateClass does not implement the IState interface");
		}

		if (newStateClass != null) {

 			// Remove previous alerts, except alert 34
			DialogManager dialogMgr = ((EcMobileAndroid)app).getDialogManager();

			// Deletes alerts 0 through 67 except 34, and stops early once none are configured.
			for (int i = 0; i < 68 && dialogMgr.numAlertsConfigured() > 0; i++) {
				if (i != 34) {
					dialogMgr.deleteAlert(i);
				}
			}

			// The caller exits before the next state is made, and whatever exitState returns
			// becomes the new state's input.
			final Object stateInput = (callingState != null) ? callingState.exitState () : null;

			if (newStateID == 0) {

				if (newStateClass != null) {

					IState state = null;

					try {

						// If creation fails, the error is printed and no state is entered, but the
						// caller is still finished below.
						state = (IState)newStateClass.newInstance ();

					} catch (Exception e) {

						e.printStackTrace ();
					}

					if (state != null) {

						state.initState (app, newStateID, stateConfig);
						state.enterState (stateInput);
					}

					lastTransitionTime = EcUtil.currentTimeMillis ();
				}

				if (callingState instanceof Activity) {

					((Activity)callingState).finish ();
				}

				// After ID 0 no Activity holds the current state, so it is cleared.
				currentState = null;

			} else {

				if (! (callingState instanceof Activity)) {

					// This is a bug
					throw new IllegalArgumentException ("callingState is not an instance of android.app.Activity");
				}

				// The new state's Activity gets its values as extras, which travel across the
				// activity start.
				Intent inten = new Intent (((Application)app).getApplicationContext (), newStateClass);

				putExtra (inten, newStateID, "stateID");
				putExtra (inten, stateConfig, "stateConfig");
				putExtra (inten, stateInput, "stateInput");

				lastTransitionTime = EcUtil.currentTimeMillis ();
				((Activity)callingState).startActivity (inten);
				((Activity)callingState).finish ();
			}
		}
	}
}
