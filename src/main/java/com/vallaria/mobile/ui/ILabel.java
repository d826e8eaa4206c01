package com.vallaria.mobile.ui;

/**
 * Text display. A text color of Integer.MIN_VALUE stands for the default color.
 */
public interface ILabel extends IVisibility
{
	public String getText();
	public void setText(String text);
	public void setTextColor(int color);
}
