package com.vallaria.mobile.ui;

/**
 * The listener type that handlers create; it is an IButtonListener.
 */
public interface ButtonListener extends IButtonListener
{
}
