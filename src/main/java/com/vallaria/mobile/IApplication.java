package com.vallaria.mobile;

import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.ui.ButtonListener;
import com.vallaria.mobile.ui.ButtonSpec;
import com.vallaria.mobile.ui.ListSelectionListener;

import java.util.Vector;

/**
 * Application-wide services used by states and UI: platform, state transitions, persistence
 * stores, dialogs and lifecycle.
 */
public interface IApplication 
{	
	/**
	 * Gets the ID of this application, this string representation of the interface IApplication implementor.
	 * 
	 * @return the ID for this application
	 */
	String getAppID();
	
	/**
	 * Gets the IDevice implementation for the current platform
	 * 
	 * @return the IDevice for this platform
	 */
	IDevice getDevice();
	
	/**
	 * Gets the platform that we are running on
	 * 
	 * @return the current platform
	 */
	int getPlatform();
	
	/**
	 * Log a debugging message
	 * 
	 * @param logLevel the logging level
	 * @param message the log message
	 */
	void log(int logLevel, String message);

	/**
	 * Returns the state most recently entered through transitionState.
	 */
	public IState getCurrentState();

	public void transitionState(int stateID, Object stateInput);

	public void transitionState(int stateID);

	public void resumeApp();

	/**
	 * Store methods address stores by name. Opening takes a mode and whether to create the store.
	 */
	public boolean persistenceStoreExists(String storeName);
	
	public boolean deletePersistenceStore(String storeName);
	
	public String[] listPersistenceStoreNames(String pattern);

	public IPersistenceStore openPersistenceStore(String dbName,
	                                              int mode,
	                                              boolean bCreate);
	
	public void showOkDialog(int dialogType, String title, String message);

	public void showOkDialog(int dialogType,
							 String title,
							 String message,
							 ButtonListener buttonListener);

	/**
	 * These overloads add a dialog tag and explicit width and height to the basic dialog.
	 */
	public void showOkDialog(int dialogType,
			 				 String title,
			 				 String message,
							 String dialogTag,
			 				 int width,
			 				 int height);

	public void showDialog(int dialogType,
	 		 		 	   String title,
	 		 		 	   String message,
	 		 		 	   ButtonSpec button1,
	 		 		 	   ButtonSpec button2);

	public void showDialog(int dialogType,
	 		 		 	   String title,
	 		 		 	   String message,
	 		 		 	   ButtonSpec button1,
	 		 		 	   ButtonSpec button2,
	 		 		 	   Object dialogData);

	/**
	 * Three-button variant, carrying caller data plus tag and size.
	 */
	public void showDialog(int dialogType,
	 		 		 	   String title,
	 		 		 	   String message,
	 		 		 	   ButtonSpec button1,
	 		 		 	   ButtonSpec button2,
	 		 		 	   ButtonSpec button3,
	 		 		 	   Object dialogData,
						   String dialogTag,
	 		 		 	   int width,
	 		 		 	   int height);

	public void showListDialog(String title,
							   Vector listItems,
							   int selectedIndex,
							   ListSelectionListener listener);

	/**
	 * Display a short "toast" message.
	 */
	public void showToast(Object context, String message);
	
	public boolean upgradeVersion();
	
	public void setBadgeValue(int newValue);
	
	/**
	 * Shows/hides "wait cursor" type icons,  might not have any effect on some platform, 
	 * and some or all of the waits may be implemented in the UI rather than here.
	 * 
	 * @param wait true to show the wait cursor, false to hide it
	 */
	public void setWaitCursor(boolean wait);

	/**
	 * Calling this function will cause cleanup to happen and the application to exit
	 */
	public abstract void exit();

	public abstract void initSounds();

	/**
	 * These overloads also pass the state that asks for the transition.
	 */
	public void transitionState(IState stateToTransition, int stateID);

	public void transitionState(IState stateToTransition,
	                            int stateID,
	                            Object stateInput);

	public ApplicationData getData();
}
