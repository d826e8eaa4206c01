/*
 * Component whose visibility can be read and switched on or off.
 */
package com.vallaria.mobile.ui;

public interface IVisibility
{
	public boolean isVisible();
	public void setVisible(boolean bVisible);
}
