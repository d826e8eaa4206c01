/*
 * Adapts an Android TextView to the app's ITextField and IWrapper interfaces, passing each call to
 * the wrapped view. The text colour default is read once, when the class loads, and is shared with
 * TextFieldWithLabelAbove.
 */
package com.vallaria.mobile.android.ui;

import android.view.View;
import android.widget.TextView;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IWrapper;
import com.vallaria.mobile.android.EcMobileAndroid;
import com.vallaria.mobile.ui.ITextField;

public class TextFieldWrapper implements ITextField, IWrapper
{
	/**
	 * Colour that a new TextView shows by default; setTextColor uses it when given
	 * Integer.MIN_VALUE.
	 */
	public static int DEFAULT_COLOR;
	private TextView textView;


	static
	{
		try {
			// Needs the application context at class load; if this throws, the default colour
			// falls back to 0.
			DEFAULT_COLOR = new TextView(EcMobileAndroid.app.getApplicationContext()).getCurrentTextColor();
		} catch (Exception e) {
			EcUtil.printStackTrace(e);
			DEFAULT_COLOR = 0;
		}
	}


	/**
	 * Leaves the wrapped view null, so setWrappedObject must be called before any other method.
	 */
	public TextFieldWrapper()
	{
	}


	public TextFieldWrapper(TextView textView)
	{
		this.setWrappedObject(textView);
	}


	@Override
	public Object getWrappedObject()
	{
		return this.textView;
	}


	@Override
	public void setWrappedObject(Object objectToWrap)
	{
        // Null also fails the instanceof check, so null is rejected as well.
        if (!(objectToWrap instanceof TextView))
        	throw new IllegalArgumentException("objectToWrap is not a TextView");
        this.textView = (TextView)objectToWrap;
	}


	@Override
	public String getText()
	{
		return this.textView.getText().toString();
	}


	@Override
	public void setText(String text)
	{
		this.textView.setText(text);
	}


	@Override
	public void setTextColor(int textColor)
	{
		textColor = (textColor == Integer.MIN_VALUE) ? DEFAULT_COLOR : textColor;
		this.textView.setTextColor(textColor);
	}


	@Override
	public boolean hasFocus()
	{
		return this.textView.hasFocus();
	}


	@Override
	public boolean requestFocus()
	{
		return this.textView.requestFocus();
	}


	@Override
	public void setEnabled(boolean bEnabled)
	{
		this.textView.setEnabled(bEnabled);
	}


	@Override
	public boolean isVisible()
	{
		return ((this.textView.getVisibility() == View.VISIBLE) ? true : false);
	}


	@Override
	public void setVisible(boolean bVisible)
	{
		this.textView.setVisibility((bVisible == true) ? View.VISIBLE : View.GONE);
	}
}
