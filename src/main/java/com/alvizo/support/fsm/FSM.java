package com.alvizo.support.fsm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * FSM class
 * <p>
 * Finite state machine. An event goes to the current state; when the state does not handle it,
 * it goes to the SuperStates that include the current state, in the order they were given.
 * 
 * @see State, SuperState, FSMException
 * 
 */
public class FSM<STATES extends Enum<?>,EVENT>
{
    private final Map<STATES, State<STATES,EVENT>> states = new HashMap<STATES, State<STATES,EVENT>>();
    private final List<SuperState<STATES,EVENT>> superStates = new ArrayList<SuperState<STATES,EVENT>>();
    private State<STATES,EVENT> current;

    /**
     * <p>
     * constructor
     * 
     * @param states  default states introduce to FSM at creation
     * 
     */
    public FSM(State<STATES,EVENT>... states)
    {
        for(State<STATES,EVENT> state : states)
        {
            if(state instanceof SuperState)
                superStates.add((SuperState<STATES,EVENT>) state);
            else
                this.states.put(state.getState(), state);
        }
    }

    /**
     * Get the current state
     * @return current state, null before the first transition
     */
    public STATES getState()
    {
        return current == null ? null : current.getState();
    }

    /**
     * Go to a state
     * @param next state to go to
     * @throws FSMException if the FSM has no such state
     */
    public void setState(STATES next)
    {
        State<STATES,EVENT> target = states.get(next);
        if(target == null)
            throw new FSMException("Unknown state " + next);
        if(current != null)
            onFSMEvent(FsmEvents.STATE_EXITED, current);
        current = target;
        onFSMEvent(FsmEvents.STATE_ENTERED, current);
    }

    /**
     * Handle an event in the current state
     * @param event the event
     * @throws FSMException if the FSM has no current state
     */
    public void handleEvent(EVENT event)
    {
        if(current == null)
            throw new FSMException("No current state for event " + event);
        STATES next = current.onEvent(event);
        for(int i = 0; next == null && i < superStates.size(); i++)
        {
            SuperState<STATES,EVENT> superState = superStates.get(i);
            if(superState.getIncluded().contains(current.getState()))
                next = superState.onEvent(event);
        }
        if(next == null)
            onFSMEvent(FsmEvents.EVENT_UNHANDLED, current);
        else
            setState(next);
    }

    /**
     * Called on every FSM event
     * @param event what happened
     * @param state the state it happened to
     */
    protected void onFSMEvent(FsmEvents event, State<STATES,EVENT> state)
    {
    }
}
