/*
 * Adapts an Android Button to the platform-neutral IButton, ILabel and IFocusable interfaces so
 * handler code can drive it without Android types. Clicks are forwarded to an IButtonListener
 * together with an arbitrary data object. With no button wrapped, queries return false or an empty
 * string and setters do nothing.
 */
package com.vallaria.mobile.android.ui;

import android.view.View;
import android.widget.Button;

import com.vallaria.mobile.IWrapper;
import com.vallaria.mobile.ui.ButtonListener;
import com.vallaria.mobile.ui.IButton;
import com.vallaria.mobile.ui.IButtonListener;
import com.vallaria.mobile.ui.IFocusable;
import com.vallaria.mobile.ui.ILabel;

public class ButtonWrapper implements IButton, ILabel, IWrapper, IFocusable
{
	private Button button;
	/**
	 * Both listener and data are read when a click happens, so calling setListener or setData
	 * after wrapping takes effect on the next click.
	 */
	private IButtonListener listener;	
	private Object data;

	public ButtonWrapper()
	{
	}
	public ButtonWrapper(Button btn)
	{
		this(btn,null);
	}
	public ButtonWrapper(Button btn, ButtonListener handler)
	{
		this.listener = handler;
		setButton(btn);
	}
	private void setButton(Button btn)
	{
		this.button = btn;
		if(button!=null)
		{
			// Clearing the transformation method shows the text exactly as set, without a theme's
			// text transformation such as all caps.
			button.setTransformationMethod(null);
			View.OnClickListener clickListener = new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if(listener!=null)
					{
						listener.buttonPressed(data);
					}
				}
			};
			button.setOnClickListener(clickListener);
		}
	}

	// Implements IWrapper:
	@Override
	public Object getWrappedObject()
	{
		return button;
	}
	@Override
	public void setWrappedObject(Object objectToWrap)
	{
		// Only Button instances are accepted; rewrapping attaches click forwarding to the new
		// button and leaves the old button's listener in place.
		if(!(objectToWrap instanceof Button))
		{
			throw new IllegalArgumentException("objectToWrap argument is not a Button");
		}
		setButton((Button)objectToWrap);
	}

	// Implements IButton:
	@Override
	public boolean isEnabled()
	{
		return((button==null) ? false : button.isEnabled());
	}
	@Override
	public void setEnabled(boolean bEnable)
	{
		if(button!=null) button.setEnabled(bEnable);
	}
	@Override
	public Object getData()
	{
		return(data);
	}
	@Override
	public void setData(Object data)
	{
		this.data = data;
	}
	@Override
	public IButtonListener getListener()
	{
		return(listener);
	}
	@Override
	public void setListener(IButtonListener listener)
	{
		this.listener = listener;
	}
	
	// Implements ILabel:
	@Override
	public String getText()
	{
		return( (button==null) ? "" : button.getText().toString() );
	}
	@Override
	public void setText(String text)
	{
		if(button!=null) button.setText(text);
	}
	@Override
	public void setTextColor(int color)
	{
		// Integer.MIN_VALUE means restore the default colour from TextFieldWrapper.
		if(button!=null) button.setTextColor(color==Integer.MIN_VALUE ? TextFieldWrapper.DEFAULT_COLOR : color);
	}
	
	// Implements IFocusable:
	@Override
	public boolean hasFocus()
	{
		return (button==null) ? false : button.hasFocus();
	}
	@Override
	public boolean requestFocus()
	{
		return (button==null) ? false : button.requestFocus();
	}	
	
	@Override
	public boolean isVisible()
	{
		return(button==null ? false : button.getVisibility()==View.VISIBLE);
	}
	@Override
	public void setVisible(boolean bVisible)
	{		
		// Hidden buttons use GONE, so they take no layout space.
		if(button!=null) button.setVisibility(bVisible ? View.VISIBLE : View.GONE);
	}
}
