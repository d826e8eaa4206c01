package com.alvizo.support.fsm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * SuperState class
 * <p>
 * A state that implements a common behavior for a set of states.
 * Use SuperState.getIncluded() to get the list of states the SuperState implies.
 * 
 * @see FSM, SuperState.getIncluded()
 * 
 */
public class SuperState<STATES extends Enum<?>,EVENT> extends State<STATES,EVENT> implements ISuperState
{
    /**
     * Set of states implied by the SuperState
     */
    private List<STATES> included;
    
    /**
     * This caches the toString result and stays null until the first call.
     */
    private String stateName;
    
    /**
     * <p>
     * SuperState constructor
     * <p>
     * 
     * @param states array of states the SuperState implies  
     */
    public SuperState(STATES ... states)
    {
        // A SuperState has no single state of its own, so State gets null. The group it stands for
        // is held in included.
        super(null);
        included = new ArrayList<STATES>(2);
        // The states are copied into a new list, keeping order and duplicates.
        included.addAll(Arrays.asList(states));
    }

    /**
     * Get set of states the SuperState implies
     * @return set of states
     */
    public List<STATES> getIncluded()
    {
        // This returns the live list, so caller edits change the group itself.
        return included;
    }

    protected void setIncluded(List<STATES> incl)
    {
        // The list is stored without copying, and an already cached stateName is not rebuilt.
        included = incl;
    }

    /**
     * Get a string describing the SuperState
     * @return description string
     */
    @Override
    public String toString()
    {
        // The name is built once, e.g. A and B give "SuperState for [A, B]", and an empty group
        // gives "SuperState for []".
        if(stateName == null)
        {
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            sb.append("SuperState for [");
            for(STATES state : included)
            {
                if(first)
                    first = false;
                else
                    sb.append(", ");
                sb.append(state.name());
            }
            sb.append("]");
            stateName = sb.toString();
        }
        
        return stateName;
    }
}
