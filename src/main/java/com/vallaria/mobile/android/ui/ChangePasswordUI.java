/*
 * Screen for changing the password. createUI wraps the old-password field and both new-password
 * fields into ChangePasswordHandler, which receives this screen at construction, and routes the
 * buttons to it. Submit calls submitButtonPressed, while Cancel and the system back key both call
 * backButtonPressed.
 */
package com.vallaria.mobile.android.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.vallaria.mobile.Factory;
import com.vallaria.mobile.R;
import com.vallaria.mobile.data.ChangePasswordHandler;
import com.vallaria.mobile.ui.ITextField;

public class ChangePasswordUI extends UIActivityState
{
	private ChangePasswordHandler dataHandler;
	
	protected void createDataHandler()
	{
		// The handler is built only once; createUI dereferences it, so this must run first.
		if(dataHandler==null)
		{
			dataHandler = new ChangePasswordHandler(app,this);
		}
	}
	protected void createUI()
	{
		setContentView(R.layout.changepasswordui);
		setTitle("Change Password");

		int platform = app.getPlatform();
		// All three fields are wrapped for the current platform so the handler works with
		// ITextField rather than EditText.
		dataHandler.tfOldPassword = (ITextField)Factory.wrap(platform, ITextField.class, (EditText)findViewById(R.id.tfOldPassword));
		dataHandler.tfNewPassword1= (ITextField)Factory.wrap(platform, ITextField.class, (EditText)findViewById(R.id.tfNewPassword1));
		dataHandler.tfNewPassword2= (ITextField)Factory.wrap(platform, ITextField.class, (EditText)findViewById(R.id.tfNewPassword2));
		
		Button btnSubmit = (Button)findViewById(R.id.btnSubmit);
		if(btnSubmit!= null)
		{
			btnSubmit.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					dataHandler.submitButtonPressed();
				}
			});
		}
		Button btnCancel = (Button)findViewById(R.id.btnCancel);
		if(btnCancel!= null)
		{
			btnCancel.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					dataHandler.backButtonPressed();
				}
			});
		}
	}
	@Override
	public void onBackPressed()
	{
		dataHandler.backButtonPressed();
	}
}
