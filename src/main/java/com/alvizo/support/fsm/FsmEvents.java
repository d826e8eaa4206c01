package com.alvizo.support.fsm;

/**
 * <p>
 * FsmEvents enum
 * <p>
 * Events the FSM reports through FSM.onFSMEvent.
 * 
 * @see FSM, MonitoredFSM
 * 
 */
public enum FsmEvents
{
    /** A state was entered */
    STATE_ENTERED,
    /** A state was left */
    STATE_EXITED,
    /** Neither the current state nor its SuperStates handled an event */
    EVENT_UNHANDLED
}
