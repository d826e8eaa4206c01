/*
 * Exercises the coroutine flow helpers. These are position flows that keep an index and an item in
 * step over an array, an id list or a cursor, plus a ticker, runLatest, distinct-list operators,
 * and collectors tied to an activity or a fragment view lifecycle. Position-flow tests run in a
 * scope from inScope that is cancelled at the end, so coroutines started by the flows stop with
 * the test. settle yields repeatedly so those coroutines can carry a change across before the
 * asserts run. Lifecycle tests move Robolectric controllers through states and idle the main
 * looper so that dispatched collection actually runs.
 */
package com.alvizo.support

import android.app.Application
import android.database.MatrixCursor
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PositionFlowTest {
    class ViewFragment : Fragment() {
        override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: Bundle?) = View(requireContext())
    }

    private fun inScope(block: suspend (CoroutineScope) -> Unit) = runBlocking {
        // A fresh Job makes the scope independent of runBlocking's job, and cancelling it in
        // finally stops every coroutine launched in it even when an assertion throws.
        val scope = CoroutineScope(coroutineContext + Job())
        try { block(scope) } finally { scope.cancel() }
    }

    /**
     * Gives the coroutines queued on runBlocking's single thread turns to run; it is a fixed
     * number of passes, not a wait for any condition.
     */
    private suspend fun settle() = repeat(20) { yield() }

    /**
     * Runs the tasks already queued on the main looper, where lifecycle-bound collection is
     * dispatched.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun positionAndItemFollowEachOther() = inScope { scope ->
        val flow = ArrayPositionFlow(scope, arrayOf("a", "b", "c"), "b")
        // The initial item "b" sets the position to its index 1 before any settle.
        assertEquals(1, flow.value)
        assertEquals("b", flow.items.value)
        flow.value = 2
        settle()
        assertEquals("c", flow.items.value)
        flow.items.value = "a"
        settle()
        assertEquals(0, flow.value)
        flow.value = 7 // out of range: the default item, whose position the flow then takes
        settle()
        assertEquals("b", flow.items.value)
        assertEquals(1, flow.value)
        // An item missing from the array gives position -1 while the item keeps the given value.
        val missing = ArrayPositionFlow(scope, arrayOf("a"), "z")
        assertEquals(-1, missing.value)
        assertEquals("z", missing.items.value)
    }

    @Test
    fun idResFlowItemFollowsNewIds() = inScope { scope ->
        val flow = IdResFlow(scope, intArrayOf(10, 20, 30))
        // Setting the position updates the item at once here, with no settle needed.
        flow.value = 1
        assertEquals(20, flow.items.value)
        // New ids keep position 1, so the item becomes the new id there, 25; a single-id array
        // puts 1 out of range and both sides fall to -1.
        flow.ids = intArrayOf(5, 25)
        settle()
        assertEquals(25, flow.items.value)
        assertEquals(1, flow.value)
        flow.ids = intArrayOf(7)
        settle()
        assertEquals(-1, flow.items.value)
        assertEquals(-1, flow.value)
    }

    @Test
    fun cursorFlowFollowsIds() = inScope { scope ->
        val cursor = MatrixCursor(arrayOf("name", "_id")).apply {
            addRow(arrayOf<Any>("x", 5L)); addRow(arrayOf<Any>("y", 7L)); addRow(arrayOf<Any>("z", 9L))
        }
        // Initial id 7 sits in row 1, which becomes the position.
        val flow = CursorFlow(scope, cursor, 7L)
        assertEquals(1, flow.value)
        assertEquals(7L, flow.items.value)
        flow.value = 2
        settle()
        assertEquals(9L, flow.items.value)
        flow.items.value = 5L
        settle()
        assertEquals(0, flow.value)
        // Without an initial id, the position is -1 and the item is -1L.
        val none = CursorFlow(scope, cursor)
        assertEquals(-1, none.value)
        assertEquals(-1L, none.items.value)
        assertThrows(IllegalArgumentException::class.java) { CursorFlow(scope, MatrixCursor(arrayOf("name"))) }
    }

    @Test
    fun tickerFlowKeepsItsPhase() = runBlocking<Unit> {
        // Period 20 with phase 5: the values strictly increase and each leaves remainder 5 when
        // divided by 20.
        val ticks = tickerFlow(20, 5).take(3).toList()
        assertTrue("$ticks", ticks.zipWithNext().all { (a, b) -> b > a } && ticks.all { it % 20 == 5L })
        assertEquals(0L, tickerFlow(1000, 0).first())
        // Period 0 emits 0 every time, while a negative period fails with IllegalArgumentException
        // once collected.
        assertEquals(listOf(0L, 0L, 0L), tickerFlow(0).take(3).toList())
        assertThrows(IllegalArgumentException::class.java) { runBlocking { tickerFlow(-1).first() } }
    }

    @Test
    fun runLatestCancelsStaleWorkAndStopsOnFailure() = runBlocking<Unit> {
        // A CancellationException from the block drops only that item, so 1 and 3 still map to 10
        // and 30.
        val out = flowOf(1, 2, 3).onEach { delay(20) }.runLatest { if (it == 2) throw CancellationException("drop"); it * 10 }.toList()
        assertEquals(listOf(10, 30), out)
        // Item 1's block is still delaying when 2 arrives 20 ms later, so it is cancelled and only
        // 2's result comes out.
        assertEquals(listOf(2), flowOf(1, 2).onEach { delay(20) }.runLatest { if (it == 1) delay(5000); it }.toList())
        // Any other exception ends the flow and reaches the collector.
        assertThrows(IllegalStateException::class.java) {
            runBlocking { flowOf(1, 2).runLatest { error("bad $it") }.toList() }
        }
    }

    @Test
    fun distinctListsEmitOnlyNewItems() = runBlocking<Unit> {
        // Each list is cut to the items not in the list just before it: [2,3] against [1,2] leaves
        // [3], and [1,3] against [2,3] leaves [1], so items come back after one gap.
        assertEquals(listOf(listOf(1, 2), listOf(3), listOf(1)),
            flowOf(listOf(1, 2), listOf(2, 3), listOf(1, 3)).distinctList().toList())
        assertEquals(listOf(listOf("a", "bb"), listOf("eee")),
            flowOf(listOf("a", "bb"), listOf("c", "dd", "eee")).distinctListBy { it.length }.toList())
        assertEquals(listOf(listOf(11, 25), listOf(31)),
            flowOf(listOf(11, 25), listOf(12, 31)).distinctList { old, new -> old / 10 == new / 10 }.toList())
    }

    @Test
    fun collectOnLifecyclePausesBelowStarted() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val flow = MutableStateFlow(1)
        val got = mutableListOf<Int>()
        val job = flow.collectOnLifecycle(controller.get()) { got += it }
        idle()
        // Pausing and stopping drops below STARTED, so the value 2 set now is not collected yet.
        controller.pause().stop()
        flow.value = 2
        idle()
        assertEquals(listOf(1), got)
        // Starting again resumes collection, which picks up the StateFlow's current value 2.
        controller.start()
        idle()
        assertEquals(listOf(1, 2), got)
        // Destroy ends collection for good, completing the returned job.
        controller.pause().stop().destroy()
        idle()
        assertTrue(job.isCompleted)
    }

    @Test
    fun viewLifecycleHelpersRunPerView() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = ViewFragment()
        val flow = MutableStateFlow(1)
        val got = mutableListOf<Int>()
        var destroyed = 0
        // All three helpers are registered before the fragment is added, when no view exists yet.
        flow.collectOnViewLifecycle(fragment) { got += it }
        fragment.runOnViewDestroy { destroyed++ }
        val view = fragment.whenViewCreatedAsync { fragment.requireView() }
        val fm = activity.supportFragmentManager
        fm.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()
        assertEquals(listOf(1), got)
        // The deferred has already completed with the created view, so getCompleted does not
        // throw.
        assertEquals(fragment.view, view.getCompleted())
        // Detaching destroys the view: collection stops and the destroy callback runs once.
        fm.beginTransaction().detach(fragment).commitNow()
        flow.value = 2
        idle()
        assertEquals(listOf(1), got)
        assertEquals(1, destroyed)
        // Reattaching creates a new view; collection restarts with the latest value, and the
        // destroy callback is armed again, so the next detach counts 2.
        fm.beginTransaction().attach(fragment).commitNow()
        idle()
        assertEquals(listOf(1, 2), got)
        fm.beginTransaction().detach(fragment).commitNow()
        assertEquals(2, destroyed)
    }
}
