package com.vallaria.mobile.ui;

/**
 * Called with the index and the item chosen in a list.
 */
public interface IListSelectionListener
{
	public void listItemSelected(int index, Object item);
}
