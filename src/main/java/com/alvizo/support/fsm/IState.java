package com.alvizo.support.fsm;

/**
 * <p>
 * IState interface
 * <p>
 * Marker interface for states of the finite state machine (FSM).
 * 
 * @see FSM, SuperState
 * 
 */

public interface IState
{
    
}
