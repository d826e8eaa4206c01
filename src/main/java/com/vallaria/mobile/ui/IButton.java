package com.vallaria.mobile.ui;

/**
 * Button whose listener receives the button's data when it is pressed.
 */
public interface IButton
{
	public String getText();
	public void setText(String text);
	public Object getData();
	public void setData(Object data);
	public boolean isEnabled();
	public void setEnabled(boolean bEnable);
	public IButtonListener getListener();
	public void setListener(IButtonListener listener);
}
