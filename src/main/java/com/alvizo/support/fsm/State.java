package com.alvizo.support.fsm;

/**
 * <p>
 * State class
 * <p>
 * A state of the FSM. Override onEvent to give the state its transitions.
 * 
 * @see FSM, SuperState
 * 
 */
public class State<STATES extends Enum<?>,EVENT> implements IState
{
    private final STATES state;

    /**
     * @param state the state this object stands for in the FSM
     */
    public State(STATES state)
    {
        this.state = state;
    }

    public STATES getState()
    {
        return state;
    }

    /**
     * Handle an event in this state
     * @param event the event
     * @return the state to go to, or null when this state does not handle the event
     */
    protected STATES onEvent(EVENT event)
    {
        return null;
    }

    @Override
    public String toString()
    {
        return String.valueOf(state);
    }
}
