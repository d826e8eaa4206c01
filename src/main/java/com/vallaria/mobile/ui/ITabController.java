/*
 * Switches the shown tab to the one with the given number.
 */
package com.vallaria.mobile.ui;

public interface ITabController
{
	public void selectTab(int tabNumber);
}
