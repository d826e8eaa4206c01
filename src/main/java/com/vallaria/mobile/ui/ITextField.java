package com.vallaria.mobile.ui;

/**
 * Text field; it can also serve wherever a label is expected.
 */
public interface ITextField extends ILabel, IFocusable
{
	public void setEnabled(boolean bEnabled);
}
