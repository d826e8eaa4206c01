/*
 * Tests FSM and MonitoredFSM over a three-value enum. Anonymous States answer events from a move
 * table, and SuperStates cover listed states with a single move. The tests check transitions,
 * monitor notifications per event kind, the order in which SuperStates are tried, and the
 * FSMException cases with the state left unchanged.
 */
package com.alvizo.support.fsm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class FsmTest {
    enum class S { IDLE, RUN, DONE }

    private fun state(s: S, vararg moves: Pair<String, S>) = object : State<S, String>(s) {
        // Events without an entry give null, which the machine treats as unhandled.
        override fun onEvent(event: String?): S? = moves.toMap()[event]
    }

    private fun superState(vararg included: S, move: Pair<String, S>) = object : SuperState<S, String>(*included) {
        override fun onEvent(event: String?): S? = if (event == move.first) move.second else null
    }

    @Test
    fun transitionsAndMonitor() {
        val fsm = MonitoredFSM(state(S.IDLE, "go" to S.RUN), state(S.RUN, "end" to S.DONE), state(S.DONE))
        val seen = mutableListOf<String>()
        val entered = mutableListOf<String>()
        // Only the event kind and state are recorded; the first argument is ignored.
        val all = MonitoredFSM.Monitor { _, e, s -> seen += "$e $s" }
        fsm.addMonitor(all, *FsmEvents.values())
        fsm.addMonitor({ _, e, s -> entered += "$e $s" }, FsmEvents.STATE_ENTERED)
        // No state is set until setState is called.
        assertNull(fsm.state)
        fsm.setState(S.IDLE)
        fsm.handleEvent("go")
        // RUN has no "go" move, so this is reported as EVENT_UNHANDLED and the state stays RUN.
        fsm.handleEvent("go")
        assertEquals(S.RUN, fsm.state)
        // After removal the all-events monitor sees nothing from "end", while the entry-only
        // monitor still records DONE.
        fsm.removeMonitor(all)
        fsm.handleEvent("end")
        assertEquals(S.DONE, fsm.state)
        // Leaving IDLE is reported before RUN is entered.
        assertEquals(listOf("STATE_ENTERED IDLE", "STATE_EXITED IDLE", "STATE_ENTERED RUN", "EVENT_UNHANDLED RUN"), seen)
        assertEquals(listOf("STATE_ENTERED IDLE", "STATE_ENTERED RUN", "STATE_ENTERED DONE"), entered)
    }

    @Test
    fun superStatesTakeWhatTheStateLeaves() {
        // Two SuperStates include RUN with different "stop" moves, so the order given decides
        // which one applies.
        val fsm = FSM(
            state(S.IDLE, "go" to S.RUN, "stop" to S.RUN),
            state(S.RUN),
            state(S.DONE),
            superState(S.DONE, move = "stop" to S.IDLE),
            superState(S.IDLE, S.RUN, move = "stop" to S.DONE),
            superState(S.RUN, move = "stop" to S.IDLE),
            superState(S.RUN, move = "reset" to S.IDLE),
        )
        fsm.setState(S.IDLE)
        fsm.handleEvent("stop") // the state's own move wins
        assertEquals(S.RUN, fsm.state)
        fsm.handleEvent("stop") // first SuperState that includes RUN, in the order given
        assertEquals(S.DONE, fsm.state)
        fsm.handleEvent("reset") // not for DONE: unhandled
        assertEquals(S.DONE, fsm.state)
        fsm.setState(S.RUN)
        fsm.handleEvent("reset") // a later SuperState when the earlier ones leave it
        assertEquals(S.IDLE, fsm.state)
    }

    @Test
    fun errors() {
        // DONE has a SuperState but no State of its own.
        val fsm = FSM(state(S.IDLE, "go" to S.DONE), superState(S.DONE, move = "x" to S.IDLE))
        // Handling an event before any state is set throws.
        assertThrows(FSMException::class.java) { fsm.handleEvent("go") }
        assertThrows(FSMException::class.java) { fsm.setState(S.DONE) }
        fsm.setState(S.IDLE)
        // A move into DONE throws as well, and the machine stays in IDLE.
        assertThrows(FSMException::class.java) { fsm.handleEvent("go") }
        assertEquals(S.IDLE, fsm.state)
    }
}
