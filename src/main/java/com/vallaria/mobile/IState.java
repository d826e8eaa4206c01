package com.vallaria.mobile;

/**
 * Application state. Factory.getClassForState loads state classes by stateID and platform.
 */
public interface IState 
{
	// See if this class needs to update ui components at this time
	public boolean isActive();	
	
	public int getStateID();
	/**
	 * Receives the application, platform code and input on initialization.
	 */
	public void initState(IApplication refToApp, int platform, Object input);
	public void deinitState();
	public Object getStateOutput();
	public void setStateOutput(Object output);
	
	/**
	 * This method should be used for doing any lazy loading.
	 * 
	 * @param screenInput
	 */
	public void enterState(Object screenInput);
	public Object exitState();
}
