package com.vallaria.mobile.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.vallaria.mobile.ui.ITwoButtonAlert;
import com.vallaria.mobile.ui.ITwoButtonAlertListener;

import java.util.Vector;

/**
 * Adapts a two-button Android alert to the app's ITwoButtonAlert interface. One click listener is
 * shared by both buttons and tells every registered listener which button was pressed. Text and
 * buttons must be set before show, because show builds the dialog from the builder's current
 * settings.
 */
public class TwoButtonAlertWrapper implements ITwoButtonAlert
{
	protected DialogInterface.OnClickListener onClickListener;
	protected AlertDialog.Builder dialog;
	/**
	 * Listeners are called in the order they were added, each time a button is clicked.
	 */
	protected Vector<ITwoButtonAlertListener> listeners = new Vector<ITwoButtonAlertListener>();

	public TwoButtonAlertWrapper(Context context)
	{
		dialog = new AlertDialog.Builder(context);

		onClickListener = new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int whichButton)
		    {
					for (int i = 0; i < listeners.size(); i++)
					{
						ITwoButtonAlertListener listener = listeners.elementAt(i);

						// The positive button maps to button one; any other button, including the
						// negative one, counts as button two.
						if (whichButton == DialogInterface.BUTTON_POSITIVE)
							listener.buttonOnePressed(null);
						else
							listener.buttonTwoPressed(null);
					}
		    }
		};
	}
	
	public void addListener(ITwoButtonAlertListener listener)
	{
		listeners.add(listener);
	}
	
	@Override
	public void setTitle(String title)
	{
		// Not implemented.
	}

	@Override
	public void setMessage(String message)
	{
		dialog.setMessage(message);
	}

	@Override
	public void setButtonOneText(String buttonOneText)
	{
		dialog.setPositiveButton(buttonOneText, onClickListener);
	}
	
	@Override
	public void setButtonTwoText(String buttonTwoText)
	{
		dialog.setNegativeButton(buttonTwoText, onClickListener);
	}

	@Override
	public void show()
	{
		// Builder.show creates a new dialog and shows it, so each call opens a fresh dialog.
		this.dialog.show();
	}
}
