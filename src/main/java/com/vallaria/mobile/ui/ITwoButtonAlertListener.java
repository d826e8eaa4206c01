/*
 * Receives a press of an alert's first or second button, with data.
 */
package com.vallaria.mobile.ui;

public interface ITwoButtonAlertListener
{
	public void buttonOnePressed(Object data);
	public void buttonTwoPressed(Object data);
}
