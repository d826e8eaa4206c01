package com.vallaria.mobile.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.SparseArray;

import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.ui.ButtonSpec;

/**
 * Dialog manager for the Android version of the PDA application. This is
 * the private interface to the supported alert dialogs. 
 */
public class DialogManager {
	/**
	 * Keyed by dialog ID. Each ID holds one parameter set, and a later setupAlert() for the same
	 * ID overwrites it.
	 */
	private SparseArray<DialogParams> dialogParams;
	private int iDisplayingDialog = 0;	// Number of alert dialogs currently displayed
	private IApplication app;

	/**
	 * Constructor
	 */
	public DialogManager(IApplication theApp, int numAlerts) {
		super();
		app = theApp;
		// numAlerts only sizes the initial capacity; more IDs can still be stored.
		dialogParams = new SparseArray<DialogParams>(numAlerts);
	}

	/**
	 * Wrap up setupAlert() for convenience when
	 * configurable buttons are not needed.
	 * @param dialogID
	 * @param title
	 * @param message
	 * @param listener
	 * @param data
	 */
	public void setupAlert(int dialogID, String title, String message, Object listener, Object data) {
		// No button specs are passed, so createAlert() shows the internal-error dialog for this ID
		// unless it is 48. A timeout of -1 means no beep timer.
		this.setupAlert(dialogID, title, message, null, null, null, listener, data, null, -1, -1, false);
	}

	/**
	 * Wrap up setupAlert() for convenience when
	 * no sound is to be played.
	 * @param dialogID
	 * @param title
	 * @param message
	 * @param buttonOne
	 * @param buttonTwo
	 * @param buttonThree
	 * @param data
	 */
	public void setupAlert(int dialogID, String title, String message, ButtonSpec buttonOne, ButtonSpec buttonTwo, ButtonSpec buttonThree, Object data) {
		// The listener is not passed on, so list selections on dialogs set up this way reach no
		// listener.
		setupAlert(dialogID, title, message, buttonOne, buttonTwo, buttonThree, data, null, -1, -1, false);
	}

	/**
	 * Wrap up setupAlert() for a dialog with buttons and a data item.
	 * The repeat flag is not passed on, and no button listener object is stored.
	 * @param dialogID The dialog ID
	 * @param title Dialog title
	 * @param message Dialog message contents
	 * @param buttonOne The button 1 spec
	 * @param buttonTwo The button 2 spec
	 * @param buttonThree The button 3 spec
	 * @param data Optional data item to store in the dialog being configured
	 * @param soundKey The key of the sound to play
	 * @param fallback The Android tone generator tone ID to play if the sound key is not found
	 * @param timeout The amount of time, in seconds, that the sound should play (0 for no timeout)
	 */
	public void setupAlert(int dialogID, String title, String message, ButtonSpec buttonOne, ButtonSpec buttonTwo, ButtonSpec buttonThree, Object data, String soundKey, int fallback, int timeout, boolean dummyRepeatValue) {
		this.setupAlert(dialogID, title, message, buttonOne, buttonTwo, buttonThree, null, data, soundKey, fallback, timeout, false);
	}

	/**
	 * Store the parameters used to configure a particular alert. Use this before
	 * creating or showing a new alert.
	 * @param dialogID The dialog ID
	 * @param title Dialog title
	 * @param message Dialog message contents
	 * @param buttonOne The button 1 spec
	 * @param buttonTwo The button 2 spec
	 * @param buttonThree The button 3 spec
	 * @param listener The listener for the dialog
	 * @param data Optional data item to store in the dialog being configured
	 * @param soundKey The key of the sound to play
	 * @param fallback The Android tone generator tone ID to play if the sound key is not found
	 * @param timeout The amount of time, in seconds, that the sound should play (0 for no timeout)
	 * @param trackBeepTimer true to start the beep timer right away instead of when the dialog is shown
	 */
	public void setupAlert(int dialogID, String title, String message, ButtonSpec buttonOne, ButtonSpec buttonTwo, ButtonSpec buttonThree, Object listener, Object data, String soundKey, int fallback, int timeout, boolean trackBeepTimer) {
		// The existing entry is reused so that a started or running beep timer survives
		// reconfiguration.
		DialogParams params = (DialogParams) dialogParams.get(dialogID);
		if(params == null) {
			params = new DialogParams();	// Not configured yet; create a set of parameters
		}

		// Store parameters
		params.title = title;
		params.message = message;
		params.buttonOneSpec = buttonOne;
		params.buttonTwoSpec = buttonTwo;
		params.buttonThreeSpec = buttonThree;
		params.listener = listener;
		params.data = data;
		params.soundKey = soundKey;
		params.fallback = fallback;
		params.timeout = timeout;
		// A negative timeout means one sound when the dialog starts, so no timer is kept. Zero or
		// more gets a repeating timer. A timer that has not started is replaced so that it takes the
		// new sound and timeout, and a finished one because a cancelled java.util.Timer cannot
		// schedule again.
		if(timeout >= 0) {
			if(params.beepTimer == null || params.beepTimer.getStatus() == EcAlertBeepTimer.STATUS_NOT_STARTED || params.beepTimer.getStatus() == EcAlertBeepTimer.STATUS_FINISHED) {
				params.beepTimer = new EcAlertBeepTimer(app, soundKey, fallback, timeout);	// Create a repeating timer for the alert sound
			}
			// Starts beeping before the dialog is shown. start() only acts from
			// STATUS_NOT_STARTED, so a started timer is left alone.
			if(trackBeepTimer && params.beepTimer.getStatus() != EcAlertBeepTimer.STATUS_RUNNING) {
				params.beepTimer.start();
			}
		}
		
		dialogParams.put(dialogID, params);
	}
	
	/**
	 * Get number of alerts configured in the dialog manager.
	 * @return
	 */
	public int numAlertsConfigured() {
		// Counts the IDs with stored parameters, not the dialogs on screen.
		return dialogParams.size();
	}
	
	/**
	 * Create an alert dialog that can be shown 1 time using all stored parameters
	 * for the specified dialog ID. If a configuration was not stored using
	 * setupAlert(), the user is shown a dialog that explains this condition.
	 * @param dialogID The ID of the dialog that needs to be created
	 * @param mainActivityContext The Android activity used by the dialog
	 */
	public EcAlertDialog createAlert(int dialogID, Context mainActivityContext) {
		// Missing parameters, or a missing first button except on dialog 48, yield a one-button
		// error dialog rather than null, so callers always get a dialog.
		DialogParams params = (DialogParams) dialogParams.get(dialogID);
		if(params == null) {
			return new EcAlertDialog(app, dialogID, mainActivityContext, "Internal Error", "createAlert(): No parameters were configured for this dialog. \nPlease report this error to Acme Dispatch.", ButtonSpec.Ok.NoOp, null, null, null, null);	// Error configuring dialog
		}
		if(params.buttonOneSpec == null && dialogID != 48) {	// Dialog 48 is the list selection dialog, which needs no buttons
			return new EcAlertDialog(app, dialogID, mainActivityContext, "Internal Error", "createAlert(): No buttons were configured for this dialog. \nPlease report this error to Acme Dispatch.", ButtonSpec.Ok.NoOp, null, null, null, null);	// Error configuring dialog
		}
		return new EcAlertDialog(app, dialogID, mainActivityContext, params.title, params.message, params.buttonOneSpec, params.buttonTwoSpec, params.buttonThreeSpec, params.listener, params.data, params.soundKey, params.fallback, params.timeout, params.beepTimer);
	}

	/**
	 * Set a dialog's parameters as configured via setupAlert(). If a configuration
	 * was not stored using setupAlert(), the user is shown this condition and no other
	 * changes to the dialog are made.
	 * @param dialogID The ID of the dialog that needs to be configured
	 * @param dialog The dialog that needs to be configured
	 */
	public void prepareAlert(int dialogID, Dialog dialog) {
		// Only an EcAlertDialog receives buttons, listener, data and sound. A plain AlertDialog
		// gets title and message, and any other Dialog only the title.
		DialogParams params = (DialogParams) dialogParams.get(dialogID);
		if(params != null) {
			dialog.setTitle(params.title);
			if(dialog instanceof AlertDialog) {
				((AlertDialog)dialog).setMessage(params.message);
				if(dialog instanceof EcAlertDialog) {
					EcAlertDialog ecDialog = (EcAlertDialog)dialog;
					ecDialog.setButtons(params.buttonOneSpec, params.buttonTwoSpec, params.buttonThreeSpec);
					ecDialog.setListener(params.listener);
					ecDialog.setData(params.data);
					ecDialog.setSoundKey(params.soundKey);
					ecDialog.setFallback(params.fallback);
					ecDialog.setTimeout(params.timeout);
					ecDialog.setBeepTimer(params.beepTimer);
				}
			}
		} else {	// Error configuring dialog
			dialog.setTitle("Internal Error");
			if(dialog instanceof AlertDialog) {
				((AlertDialog)dialog).setMessage("prepareAlert(): No parameters were configured for this dialog. \nPlease report this error to Acme Dispatch.");
			}
		}
	}
	
	/**
	 * Convenience function to wipe out the stored configuration for a dialog.
	 * @param dialogID The ID of the dialog to delete
	 */
	public void deleteAlert(int dialogID) {
		// clear() stops the beep timer, which beeps on if its dialog was never shown (its onStop()
		// stops it otherwise).
		DialogParams e = (DialogParams) dialogParams.get(dialogID);
		if(e != null) {
			e.clear();
			dialogParams.delete(dialogID);
		}
	}

	/**
	 * Wipe out all stored configurations for all dialogs.
	 */
	public void deleteAllAlerts() {
		DialogParams e;
		
		// Only IDs 0 to 67 have their fields nulled; any other ID is removed by the clear() below
		// with its fields intact.
		for(int i=0; i < 68; i++) {
			e = (DialogParams) dialogParams.get(i);
			if(e != null) {
				e.clear();
				dialogParams.delete(i);
			}
		}
		
		dialogParams.clear();
	}

	/**
	 * Keep count of the displayed alert dialogs, based on whether an alert
	 * dialog was displayed (true) or dismissed (false).
	 * @param displaying
	 */
	void setDisplayingDialog(boolean displaying) {
		// The count goes up on window attach and down on detach, so nested or stacked dialogs
		// count one each.
		if(displaying) {
			iDisplayingDialog++;
		} else {
			iDisplayingDialog--;
			// Keeps an extra detach from leaving a negative count that a later attach would not
			// bring above zero.
			if(iDisplayingDialog < 0) {
				iDisplayingDialog = 0;
			}
		}
	}

	/**
	 * Is an alert dialog or child dialog being displayed right now?
	 * @return true if an alert dialog or child dialog is being displayed, false if not
	 */
	public boolean displayingDialog() {
		return (iDisplayingDialog > 0);
	}

	/**
	 * Implementation-specific keyed dialog data store in the dialog manager structure.
	 */
	private class DialogParams {
		private String title, message;
		private ButtonSpec buttonOneSpec;
		private ButtonSpec buttonTwoSpec;
		private ButtonSpec buttonThreeSpec;
		private Object listener;		// The anonymous listener for the dialog
		private Object data;			// A data item stored in the dialog
		private String soundKey;		// A NVCONFIG sound key to use for the sound
		private int fallback;			// An Android tone generator tone, in case the key is not found
		private int timeout;			// The amount of time, in seconds, that the sound should play
		private EcAlertBeepTimer beepTimer;	// If not null, this is the timer that iterates the playing of the alert dialog's sound resource
		
		private void clear() {
			title = null;
			message = null;
			buttonOneSpec = null;
			buttonTwoSpec = null;
			buttonThreeSpec = null;
			listener = null;
			data = null;
			soundKey = null;
			// -1 is the value read elsewhere as "no fallback tone" and "no timeout".
			fallback = -1;
			timeout = -1;
			if(beepTimer != null) {
				beepTimer.stop();
			}
			beepTimer = null;
		}
	}
}
