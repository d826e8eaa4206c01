package com.vallaria.mobile.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.R;
import com.vallaria.mobile.android.EcMobileAndroid;
import com.vallaria.mobile.ui.ButtonSpec;
import com.vallaria.mobile.ui.IButtonListener;
import com.vallaria.mobile.ui.IListSelectionListener;

import java.util.Vector;

/**
 * Base class for all Android versions of the application's alert dialogs. This encapsulates
 * the functionality required to create alert dialogs on the PDA.
 */
public class EcAlertDialog extends AlertDialog {
	private IApplication app;
	private int dialogID;	// This field identifies a dialog box to the app
	private String soundKey;
	private int fallback;
	private int timeout;
	private boolean bPlaySound;
	private Object data;
	private EcAlertBeepTimer beepTimer;	// The timer object, if one was initialized for this dialog
	private View layout;
	
	/**
	 * Constructor that shows content based on the dialog ID.
	 * @param theApp The parent application object
	 * @param dialogID The dialog ID
	 * @param context The application context in which this is launched
	 * @param title The alert dialog's title
	 * @param message The alert dialog's message
	 * @param buttonOne The alert dialog's first button spec
	 * @param buttonTwo The alert dialog's second button spec
	 * @param buttonThree The alert dialog's third button spec
	 * @param listener The listener for list item selection
	 * @param data Optional data item
	 * @param soundKey The key of the sound to play
	 * @param fallback The Android tone generator tone ID to play if the sound key is not found
	 * @param timeout The amount of time, in seconds, that the sound should play (0 for no timeout)
	 * @param timer An optional beep timer instance
	 */
	EcAlertDialog(IApplication theApp, int dialogID, Context context, String title, String message, ButtonSpec buttonOne, ButtonSpec buttonTwo, ButtonSpec buttonThree, Object listener, Object data, String soundKey, int fallback, int timeout, EcAlertBeepTimer timer) {
		// The dialog ID picks the body: 29 and 54 get an edit box, 48 a list, and any other ID a
		// message that swallows keys.
		super(context);
		this.app = theApp;

		// Create view (only needed for edit or list selection dialogs)
		this.dialogID = dialogID;
		layout = null;
		String messageUC;
		if(dialogID == 29 || dialogID == 54) {	// Input box dialogs
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = inflater.inflate(R.layout.editdialog, null);
			TextView label = (TextView) layout.findViewById(R.id.lblEditValue);
			if(message != null) {
				label.setText(message);
			}
			// Data pre-fills the box through toString(). Each edit writes the text back as a
			// String, so getData() returns a String after any typing.
			EditText tfData = (EditText) layout.findViewById(R.id.tfEditValue);
			if(data != null) {
				tfData.setText(data.toString());
			}
			tfData.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					EcAlertDialog.this.setData(s.toString());	// Update this dialog's data as text is input
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
				public void onTextChanged(CharSequence s, int start, int before, int count) { }
			});
			setView(layout);
		} else if(dialogID == 48) {	// List selection dialog
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = inflater.inflate(R.layout.listdialog, null);
			ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(context, R.layout.listitem);
			// Only a Vector's elements are listed; any other data leaves the list empty.
			if(data instanceof Vector) {
				Vector<?> list = (Vector<?>) data;
				for(int i=0; i<list.size(); i++) {
					adapter.add(list.elementAt(i));
				}
			}
			ListView listView = (ListView) layout.findViewById(R.id.listview);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// The divider is at least 5 pixels high.
			listView.setDividerHeight(Math.max(listView.getDividerHeight(), 5));
			listView.setAdapter(adapter);
			setListener(listener);
			setView(layout);
		} else {
			/* If the message contains URLs, show it in a TextView
			 * whose links can be clicked.
			 */
			if(message != null) {
				messageUC = message.toUpperCase();
			} else {
				messageUC = "";
			}
			if(messageUC.contains("HTTP://") || messageUC.contains("HTTPS://")) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				layout = inflater.inflate(R.layout.alertdialog, null);
				TextView tvMessage = (TextView) layout.findViewById(R.id.messageText);
				tvMessage.setText(message);
				// Only a theme of exactly "Light" gets black text; any other value gets white.
				tvMessage.setTextColor(
					EcMobileAndroid.app.getData().UserPrefTheme.equals("Light") ? Color.BLACK : Color.WHITE);
				Linkify.addLinks(tvMessage, Linkify.WEB_URLS);
				setView(layout);
			} else {
				setMessage(message);
			}
			
			// Reject all barcodes
			setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Enter key-up, as sent by a barcode scanner, plays the scanner error sound.
					// Returning true consumes every key, so message dialogs close only through
					// their buttons. Edit and list dialogs do not get this listener.
					if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
						String nvcfgKey = "MobileNvcfgSoundBarcodeScannerError";
						String soundName = (String) theApp.getData().hNvConfig.get(nvcfgKey);
						theApp.getDevice().playSound(soundName, 3);
					}
					return true;	// Don't process any keys
				}
			});
		}

		setTitle(title);
		// Neither the Back key nor a touch outside dismisses the dialog.
		setCancelable(false);
		setCanceledOnTouchOutside(false);

		/* Configure buttons. */
		setButtons(buttonOne, buttonTwo, buttonThree);
		
		this.data = data;
		this.soundKey = soundKey;
		// Only fallback tone IDs 0 to 4 are accepted; anything else means no fallback tone
		this.fallback = (fallback == -1 || fallback == 0 || fallback == 1
		|| fallback == 2 || fallback == 3 || fallback == 4) ? fallback : -1;
		this.timeout = timeout;
		// Sound plays only with a key or a kept fallback. With a null key and fallback 9, fallback
		// becomes -1 and there is no sound.
		bPlaySound = (soundKey != null) || (this.fallback != -1);
		this.beepTimer = timer;
	}
	
	/**
	 * Shortcut constructor for use when sound support is not required.
	 */
	EcAlertDialog(IApplication theApp, int dialogID, Context context, String title, String message, ButtonSpec buttonOne, ButtonSpec buttonTwo, ButtonSpec buttonThree, Object listener, Object data) {
		// With no sound key and fallback -1, dialogs built here never play a sound.
		this(theApp, dialogID, context, title, message, buttonOne, buttonTwo, buttonThree, listener, data, null, -1, -1, null);
	}
	
	/**
	 * Get the data stored in the alert dialog.
	 * @return The data for this alert dialog.
	 */
	public Object getData() {
		return data;
	}
	
	/**
	 * Set an anonymous interface callback to notify the parent
	 * activity when the user selected an item in this dialog's list.
	 * @param listener The listener with an anonymous map of callback functions
	 */
	void setListener(final Object listener) {
		ListView lv;
		// Only the list layout has R.id.listview, so on other dialogs the listener is ignored.
		if(layout != null && (lv = (ListView) layout.findViewById(R.id.listview)) != null) {
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The dialog is dismissed before the listener runs. deleteAlert() is not
					// called on this path, so the stored parameters stay.
					EcAlertDialog.this.dismiss();
					if(listener instanceof IListSelectionListener) {
						((IListSelectionListener)listener).listItemSelected(position, parent.getItemAtPosition(position));
					}
				}
			});
		}
	}

	/**
	 * Set the data stored in the alert dialog. This data can be initialized
	 * for an edit dialog and is always updated with the user input.
	 * @param dataParm The new data for this alert dialog
	 */
	void setData(Object dataParm) {
		data = dataParm;
		EditText tfData;
		// Only edit dialogs sync the text field; null data leaves the field as it is.
		if((data != null)
			&& (dialogID == 29 || dialogID == 54)
			&& layout != null
			&& (tfData = (EditText) layout.findViewById(R.id.tfEditValue)) != null) {
			// Keep UI and internal data item in sync
			String uiData = tfData.getText().toString();
			// Without this check, setText() would fire afterTextChanged(), which calls setData()
			// again and loops.
			if(!data.toString().equals(uiData)) {
				tfData.setText(data.toString());
			}
		}
	}

	/**
	 * Assign buttons to a given alert dialog.
	 * @param buttonOne The first default button spec
	 * @param buttonTwo The second default button spec
	 * @param buttonThree The third default button spec
	 */
	public void setButtons(final ButtonSpec buttonOne, final ButtonSpec buttonTwo, final ButtonSpec buttonThree) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ButtonSpec buttonSpec = null;
				switch(which) {
				case AlertDialog.BUTTON_POSITIVE:
					buttonSpec = buttonOne;		// Android has buttons 1-3
					break;
				case AlertDialog.BUTTON_NEGATIVE:
					buttonSpec = buttonTwo;
					break;
				case AlertDialog.BUTTON_NEUTRAL:
					buttonSpec = buttonThree;
					break;
				default:
					break;
				}
				if(buttonSpec != null) {
					IButtonListener listener = buttonSpec.getListener();
					if(listener != null) {
						// The listener gets the current data, such as the text typed into an edit
						// dialog.
						listener.buttonPressed(data);
					}
				}

				/* When a button of this dialog was pressed, remove its configuration. */
				((EcMobileAndroid) app).getDialogManager().deleteAlert(dialogID);
			}
		};

		/* Creates and adds the Button UI components to the dialog */
		if(buttonOne != null) {
			this.setButton(AlertDialog.BUTTON_POSITIVE, buttonOne.getText(), listener);
		}
		if(buttonTwo != null) {
			this.setButton(AlertDialog.BUTTON_NEGATIVE, buttonTwo.getText(), listener);
		}
		if(buttonThree != null) {
			this.setButton(AlertDialog.BUTTON_NEUTRAL, buttonThree.getText(), listener);
		}

		/* Handle case where Android BACK button is touched for dismissing the dialog. This
		 * will always remove the dialog.
		 */
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				/* When this dialog was canceled by the user, remove it. */
				((EcMobileAndroid) app).getDialogManager().deleteAlert(dialogID);
			}
		});
	}

	/**
	 * Assign a NVCONFIG sound key for the sound to play.
	 * @param soundKeyParm The key of the sound to play
	 */
	void setSoundKey(final String soundKeyParm) {
		soundKey = soundKeyParm;
	}

	/**
	 * Assign an Android tone generator tone ID
	 * @param fallbackParm The Android tone generator tone ID to play if the sound key is not found
	 */
	void setFallback(final int fallbackParm) {
		fallback = fallbackParm;
	}

	/**
	 * Assign the beep timer that repeats this dialog's sound.
	 * @param timer The timer object
	 */
	void setBeepTimer(EcAlertBeepTimer timer) {
		beepTimer = timer;
	}

	/**
	 * Assign a timeout to the alert dialog.
	 * @param timeoutParm The amount of time, in seconds, that the sound should play 
	 * (0 for no timeout, will use a beep timer if one was set)
	 */
	void setTimeout(final int timeoutParm) {
		timeout = timeoutParm;
	}

	/**
	 * Tell the dialog manager that this dialog is now displayed.
	 */
	@Override
	public void onAttachedToWindow() {
		((EcMobileAndroid) app).getDialogManager().setDisplayingDialog(true);
	}
	
	/**
	 * Tell the dialog manager that this dialog is no longer displayed.
	 */
	@Override
	public void onDetachedFromWindow() {
		((EcMobileAndroid) app).getDialogManager().setDisplayingDialog(false);
	}
	
	/**
	 * Override onStart() in the alert dialog to play the sound.
	 */
	@Override
	public void onStart() {
		// Opening the pending messages dialog clears the new-item marker.
		if(dialogID == 34) {	// Pending messages dialog
			app.getData().messageHandler.clearNewItems();
		}
		if(bPlaySound) {	// The dialog is configured to play a sound
			// A negative timeout plays one sound each time the dialog starts. With no key, null is
			// passed as the resource along with the fallback tone.
			if(timeout < 0) {	// No timeout, just play before showing
				String resource = (soundKey != null) ? (String) app.getData().hNvConfig.get(soundKey) : null;
				app.getDevice().playSound(resource, fallback);
			} else if((beepTimer != null) && (beepTimer.getStatus() == EcAlertBeepTimer.STATUS_NOT_STARTED)) {
				beepTimer.start();
			}
		}
	}
	
	/**
	 * Override onStop() in the alert dialog to stop the beep timer before dismissing the dialog.
	 */
	@Override
	public void onStop() {
		if(beepTimer != null) {
			// The stopped timer cannot be reused; DialogManager replaces it on the next
			// setupAlert() because its status is finished.
			beepTimer.stop();
			beepTimer = null;
		}
	}
}
