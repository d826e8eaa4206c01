/*
 * Event entries expose display text, optionally per option code, and update data.
 */
package com.vallaria.mobile.data;

public interface IEventItem
{
    public String getDisplayString();
    public String getDisplayString(int optionCode);
    public Object getUpdateData();
}
