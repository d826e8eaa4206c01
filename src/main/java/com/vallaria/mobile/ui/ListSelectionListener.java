package com.vallaria.mobile.ui;

/**
 * The list selection listener type that handlers create; it is an IListSelectionListener.
 */
public interface ListSelectionListener extends IListSelectionListener
{
}
