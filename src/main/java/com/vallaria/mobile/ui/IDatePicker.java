/*
 * Date field that can be read and set as a Date or string.
 */
package com.vallaria.mobile.ui;

import java.util.Date;

public interface IDatePicker
{
	public String getDateString();
	public Date getDate();
	public void setDate(String datetimeStr);
	public void setDate(Date date);
}
