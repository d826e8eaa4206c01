/*
 * Alert with a title, a message and two labelled buttons, set up through setters and then shown.
 */
package com.vallaria.mobile.ui;

public interface ITwoButtonAlert
{
	public void setTitle(String title);
	public void setMessage(String message);
	public void setButtonOneText(String buttonOneText);
	public void setButtonTwoText(String buttonTwoText);
	public void show();
}
