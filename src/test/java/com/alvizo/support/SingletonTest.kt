/*
 * Checks lazily created single instances and lifecycle-bound helpers. Singleton is tested under
 * racing first calls, SingletonAsync with deferred creation, queryViewModel per ViewModelStore,
 * and ActivityViewBindingProperty for caching and release on destroy. Counters and identity checks
 * show that creation happens once and that parameters passed after the first call are ignored.
 */
package com.alvizo.support

import android.view.View
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.viewbinding.ViewBinding
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SingletonTest {
    /**
     * The default seed of 0 shows when a model was created without the caller's factory.
     */
    class Model(val seed: Int = 0) : ViewModel()

    class BoundActivity(needsWindow: Boolean = true) : ComponentActivity() {
        val destroyed = mutableListOf<ViewBinding>()
        /**
         * The first lambda receives the binding on release; needsWindow decides whether the
         * binding needs the activity set up first, as bindsBeforeAnyWindowWhenNoneIsNeeded shows.
         * The factory wraps a bare View as the binding's root.
         */
        val binding by ActivityViewBindingProperty<BoundActivity, ViewBinding>({ destroyed += it }, needsWindow) {
            val root = View(RuntimeEnvironment.getApplication()); ViewBinding { root }
        }
    }

    @Test
    fun firstParamsCreateOnceAndStarterRunsOnce() {
        val created = AtomicInteger()
        val started = AtomicInteger()
        // The first lambda builds the instance from the first parameters and the second is counted
        // as the starter; both must run exactly once.
        val single = Singleton<String, Int>({ created.incrementAndGet(); "v$it" }, { started.incrementAndGet() })
        val pool = Executors.newFixedThreadPool(8)
        // The latch holds all eight tasks until every one is submitted, so their first calls race.
        val gate = CountDownLatch(1)
        val results = (1..8).map { n -> pool.submit<String> { gate.await(); single.getInstance(n) } }
        gate.countDown()
        // The timeout turns a deadlock into a failure instead of a hang.
        val values = results.map { it.get(5, TimeUnit.SECONDS) }.toSet()
        pool.shutdown()
        assertEquals(1, values.size)
        // Parameters given after creation are ignored and the same instance comes back.
        assertSame(values.single(), single.getInstance(99))
        assertEquals(1, created.get())
        assertEquals(1, started.get())
    }

    @Test
    fun asyncCreatesLazilyOnceWithTheFirstParams() = runBlocking {
        val created = AtomicInteger()
        val single = SingletonAsync<String, Int> { created.incrementAndGet(); "v$it" }
        // Getting the Deferred does not create anything yet, and later calls return that same
        // Deferred.
        val deferred = single.getInstanceAsync(1)
        assertEquals(0, created.get())
        assertSame(deferred, single.getInstanceAsync(2))
        assertEquals("v1", deferred.await())
        // Parameter 3 is ignored too: the value still comes from the first parameters.
        assertEquals("v1", single.getInstanceAsync(3).await())
        assertEquals(1, created.get())
    }

    @Test
    fun queryViewModelCreatesOncePerStore() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val fragment = Fragment()
        controller.get().supportFragmentManager.beginTransaction().add(fragment, "f").commitNow()
        var calls = 0
        // The factory runs only when the store has no Model, so the second call's lambda is
        // skipped and calls stays 1.
        val model = controller.get().queryViewModel { calls++; Model(7) }
        assertSame(model, controller.get().queryViewModel { calls++; Model(8) })
        assertEquals(1, calls)
        // The fragment has its own store, giving a separate instance built without a factory (seed
        // 0); a later factory is then ignored.
        val fragmentModel = fragment.queryViewModel<Model>()
        assertNotSame(model, fragmentModel)
        assertEquals(0, fragmentModel.seed)
        assertSame(fragmentModel, fragment.queryViewModel { Model(9) })
        // After recreate, the activity's ViewModelStore carries over, so the first model is
        // returned again.
        controller.recreate()
        assertSame(model, controller.get().queryViewModel<Model>())
    }

    @Test
    fun activityBindingIsKeptUntilDestroy() {
        val controller = Robolectric.buildActivity(BoundActivity::class.java).setup()
        val activity = controller.get()
        val binding = activity.binding
        assertSame(binding, activity.binding)
        // The looper is idled before checking, so a release posted to the main thread has also
        // run.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(binding), activity.destroyed)
    }

    @Test
    fun bindsBeforeAnyWindowWhenNoneIsNeeded() {
        // Built directly with no lifecycle calls and no window, yet the binding is created and
        // cached.
        val activity = BoundActivity(needsWindow = false)
        assertSame(activity.binding, activity.binding)
    }
}
