package com.alvizo.support.fsm;

/**
 * <p>
 * IProgressState interface
 * <p>
 * An IProgressState interface is a FSM state that has 
 * a description for progress of activity that is done in this state. 
 * 
 * @see FSM, IState
 * 
 */
public interface IProgressState extends IState
{
    /**
     * Get state progress description
     * @return progress description
     */
    String getDescription();
    
    /**
     * Set state progress description
     * @param description progress description
     */
    void setDescription(String description);
}
