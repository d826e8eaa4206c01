package com.alvizo.support.fsm;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * MonitoredFSM class
 * <p>
 * An FSM that notifies registered monitors about FSM events.
 * 
 * @see FSM, State
 * 
 */
public class MonitoredFSM<STATES extends Enum<?>, EVENT> extends FSM<STATES,EVENT>
{
    /**
     * <p>
     * Interface Monitor
     * use it to handle callback when event happened.
     * Implement monitor respectively depending on what event 
     * you are going to handle  
     * 
     */
    public interface Monitor
    {
        /**
         * The state is the one passed to onFSMEvent for this event.
         */
        void callback(MonitoredFSM fsm, FsmEvents event, State state);
    }
    
    // Map of monitors to the events each of them is notified about
    private final Map<Monitor, EnumSet<FsmEvents>> monitors = 
            new HashMap<Monitor, EnumSet<FsmEvents>>(1);
    
    /**
     * <p>
     * constructor
     * 
     * @param states  default states introduce to FSM at creation
     * 
     */
    public MonitoredFSM(State<STATES, EVENT>... states)
    {
        super(states);
    }

    /**
     * Add a monitor of multiple events
     * @param monitor 
     * @param events events set that monitor has an eye on
     */
    public void addMonitor(Monitor monitor, EnumSet<FsmEvents> events)
    {
        // A second call for the same monitor replaces its event set rather than merging. The set
        // is stored as given, so later edits to it change what the monitor receives.
        monitors.put(monitor, events);
    }
    
    /** 
     * Add a monitor of multiple events
     * @param monitor
     * @param events events that monitor has an eye on
     */
    public void addMonitor(Monitor monitor, FsmEvents ... events)
    {
        // With no events, the monitor stays registered but is never called. Duplicates collapse.
        EnumSet<FsmEvents> monitoredEvents = EnumSet.noneOf(FsmEvents.class);
        for(FsmEvents event : events)
        {
            monitoredEvents.add(event);
        }
        addMonitor(monitor, monitoredEvents);
    }

    public void removeMonitor(Monitor monitor)
    {
        // Removing a monitor that was never added does nothing.
        monitors.remove(monitor);
    }
    
    /** 
     * method handle all the related monitors when event happened.
     * if there is corresponded monitor, then will do callback
     */
    @Override
    protected void onFSMEvent(FsmEvents event, State<STATES, EVENT> state)
    {
        if(monitors!=null)
        {
            // Callbacks run in HashMap order, not registration order. Adding or removing a monitor
            // inside a callback changes the map mid-iteration, and HashMap fails that with
            // ConcurrentModificationException.
            for(Monitor monitor: monitors.keySet())
            {
                if(monitors.get(monitor).contains(event))
                    monitor.callback(this, event, state);
            }
        }
    }
}
