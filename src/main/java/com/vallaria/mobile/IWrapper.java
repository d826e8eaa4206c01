package com.vallaria.mobile;

/**
 * Platform object that adapts a native object to a platform-neutral interface. Factory.wrap
 * creates the wrapper and hands it the native object.
 */
public interface IWrapper
{
	public Object getWrappedObject();
	public void setWrappedObject(Object objectToWrap);
}
