/*
 * Control that reports whether it has focus and can request it.
 */
package com.vallaria.mobile.ui;

public interface IFocusable
{
	public boolean hasFocus();
	public boolean requestFocus();
}
