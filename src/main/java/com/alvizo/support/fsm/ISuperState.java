package com.alvizo.support.fsm;

/**
 * <p>
 * ISuperState interface
 * <p>
 * Marker interface for states that group a set of other states.
 * 
 * @see SuperState
 * 
 */

public interface ISuperState extends IState
{
   
}
