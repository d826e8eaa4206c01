/*
 * Partial IState implementation that holds the owning application, state id, config, input, active
 * flag and output for subclasses. initState must run first, since getApp returns null until it
 * does. enterState marks the state active and stores its input; exitState clears the flag and
 * returns whatever was last set through setStateOutput.
 */
package com.vallaria.mobile;

/**
 * Partially implements IState, e.g. keeps track of the active flag and the state input.
 */
public abstract class AbstractState implements IState {
	
	protected IApplication app = null;
	protected int stateID;
	protected Object stateConfig;
	protected Object stateInput;
	protected boolean bActive = false;
	protected Object stateOutput;
	
	public IApplication getApp() {
		return app;
	}
	
	public int getStateID() {
		return stateID;
	}

	/**
	 * Rejects a null app before storing anything, so a failed call leaves earlier values in place.
	 */
	public void initState(IApplication app, int stateID, Object stateConfig) {
		if (null == app) {
			throw new IllegalArgumentException("app is null");
		}
		this.app = app;
		this.stateID = stateID;
		this.stateConfig = stateConfig;
	}

	/**
	 * No-op by default; subclasses override it when they hold resources.
	 */
	public void deinitState() {
	}

	public void enterState(Object stateInput) {
		bActive = true;
		this.stateInput = stateInput;
	}
	
	public Object exitState() {
		bActive = false;
		return getStateOutput();
	}
	
	public boolean isActive() {
		return bActive;
	}

	public Object getStateConfig() {
		return stateConfig;
	}

	public Object getStateInput() {
		return stateInput;
	}
	
	public Object getStateOutput() {
		return stateOutput;
	}
	
	public void setStateOutput(Object stateOutput) {
		this.stateOutput = stateOutput;
	}
}
