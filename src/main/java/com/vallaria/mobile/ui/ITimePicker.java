/*
 * Time field that can be read and set as a Date or string.
 */
package com.vallaria.mobile.ui;

import java.util.Date;

public interface ITimePicker
{
	public String getTimeString();
	public Date getTime();
	public void setTime(String timeStr);
	public void setTime(Date time);
}
