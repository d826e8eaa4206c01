/*
 * Checks an old password and a repeated new password from three fields, then hands both to the
 * current state and moves to state 3 with 46. The back action chooses the next state by whether a
 * user GUID is known.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IState;
import com.vallaria.mobile.ui.ButtonListener;
import com.vallaria.mobile.ui.ITextField;

public class ChangePasswordHandler extends DataHandler
{
	public ITextField tfOldPassword;
	public ITextField tfNewPassword1;
	public ITextField tfNewPassword2;

	public ChangePasswordHandler()
	{
		this(ApplicationData.app, ApplicationData.app.getCurrentState());
	}

	public ChangePasswordHandler(IApplication app, IState state)
	{
		super(app);
		this.state = state;
	}

	/**
	 * Builds the dialog callback that moves focus back to the field at fault; a null field gives
	 * null.
	 */
	private ButtonListener getRequestFocusListener(final ITextField tf)
	{
		if(tf != null)
		{
			return(new ButtonListener()
			{
				public void buttonPressed(Object userData)
				{
					if(tf != null)
					{
						tf.requestFocus();
					}
				}
			});
		}
		return(null);
	}

	public void submitButtonPressed()
	{
		// The old password is required only while its field is visible. When it is hidden, the
		// stored appData.Password is sent instead, passed through convertNull.
		if(tfOldPassword.isVisible() && EcUtil.isNullEmpty(tfOldPassword.getText()))
		{
			app.showOkDialog(8, null, "Please enter the old password", getRequestFocusListener(tfOldPassword));
			return;
		}
		if(EcUtil.isNullEmpty(tfNewPassword1.getText()))
		{
			app.showOkDialog(8, null, "Please enter the new password", getRequestFocusListener(tfNewPassword1));
			return;
		}
		if(EcUtil.isNullEmpty(tfNewPassword2.getText()))
		{
			app.showOkDialog(8, null, "Please enter the new password again", getRequestFocusListener(tfNewPassword2));
			return;
		}
		if(!tfNewPassword1.getText().equals(tfNewPassword2.getText()))
		{
			// On a mismatch the repeat field is emptied, and the dialog's callback refocuses it.
			app.showOkDialog(8, null, "New passwords differ", getRequestFocusListener(tfNewPassword2));
			tfNewPassword2.setText("");
			return;
		}

		String oldPassword = tfOldPassword.isVisible() ? tfOldPassword.getText() : appData.Password;
		// The output holds the old password first, then the new one.
		state.setStateOutput(new String [] { EcUtil.convertNull(oldPassword), tfNewPassword1.getText() });
		app.transitionState(3, new Integer(46));
	}

	public void backButtonPressed()
	{
		// Without a user GUID, the stored password is wiped before going to state 2; otherwise the
		// handler goes to state 5.
		if(EcUtil.isNullEmpty(appData.UserGUID))
		{
			appData.Password = "";
			app.transitionState(2);
		}
		else
		{
			app.transitionState(5);
		}
	}
}
