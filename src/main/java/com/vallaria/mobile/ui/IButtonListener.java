package com.vallaria.mobile.ui;

/**
 * Called when a button is pressed, with the data that the button or dialog holds.
 */
public interface IButtonListener
{
	public void buttonPressed(Object data);
}
