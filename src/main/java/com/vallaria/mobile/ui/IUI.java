package com.vallaria.mobile.ui;

import com.vallaria.mobile.IState;

/**
 * A state that is shown as a screen.
 */
public interface IUI extends IState
{
}
