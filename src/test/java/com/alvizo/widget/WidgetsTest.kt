/*
 * Robolectric tests for the widget helpers. Each test builds real framework views, drives them
 * through measure, touch, adapter or dialog calls, and checks only what those calls produce. The
 * measure tests go through the measured helper, which turns a mode and size per axis into measure
 * specs and returns the measured size. The touch test reads what NestedScrollableHost asks of its
 * parent through the Parent class. The adapter test reads update events gathered by its own data
 * observer.
 */
package com.alvizo.widget

import android.app.Activity
import android.app.Application
import android.content.ContextWrapper
import android.graphics.Matrix
import android.graphics.drawable.ShapeDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec.AT_MOST
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.UNSPECIFIED
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.R as MaterialR
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WidgetsTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Mode comes before size for each axis here, the reverse of makeMeasureSpec's order.
     */
    private fun View.measured(wMode: Int, w: Int, hMode: Int, h: Int): Pair<Int, Int> {
        measure(View.MeasureSpec.makeMeasureSpec(w, wMode), View.MeasureSpec.makeMeasureSpec(h, hMode))
        return measuredWidth to measuredHeight
    }

    @Test
    fun imagePreViewKeepsTheDrawableAspectInsideThePadding() {
        val v = ImagePreView(context)
        // A 400 by 200 drawable has a 2:1 aspect, and the padding set next adds 20 to the width
        // and 10 to the height around it.
        v.setImageDrawable(ShapeDrawable().apply { intrinsicWidth = 400; intrinsicHeight = 200 })
        v.setPadding(10, 5, 10, 5)
        // Exact width 300 leaves 280 for the image, so its height is 140, and the 10 of padding
        // makes 150.
        assertEquals(300 to 150, v.measured(EXACTLY, 300, UNSPECIFIED, 0))
        // Exact height 110 leaves 100 for the image, so its width is 200, and the 20 of padding
        // makes 220.
        assertEquals(220 to 110, v.measured(UNSPECIFIED, 0, EXACTLY, 110))
        // The exact width is kept, while the at-most height cuts the 150 the aspect asks for down
        // to 100, so this result is not 2:1.
        assertEquals(300 to 100, v.measured(EXACTLY, 300, AT_MOST, 100))
        // Width 120 leaves 100, so the height is 50 + 10 = 60, well under the 220 allowed.
        assertEquals(120 to 60, v.measured(AT_MOST, 120, AT_MOST, 220))
        // With loose limits and adjustViewBounds off, the view stops at the drawable's own 400 by
        // 200 plus padding and does not grow to 1000.
        assertEquals(420 to 210, v.measured(AT_MOST, 1000, AT_MOST, 1000))
        v.adjustViewBounds = true
        // With adjustViewBounds on, the view grows past the drawable's own size: 980 of content
        // width gives 490 + 10 = 500.
        assertEquals(1000 to 500, v.measured(AT_MOST, 1000, UNSPECIFIED, 0))
        v.scaleType = ImageView.ScaleType.MATRIX
        v.layout(0, 0, 1, 1)
        // Under MATRIX, a 90 degree rotation turns the 400 by 200 image into 200 by 400. Width 120
        // leaves 100 of content, which gives a height of 200, and the padding makes 210.
        v.imageMatrix = Matrix().apply { setRotate(90f) }
        assertEquals(120 to 210, v.measured(EXACTLY, 120, UNSPECIFIED, 0))
    }

    @Test
    fun squareLayout() {
        val v = SquareLayout(context)
        v.addView(View(context), FrameLayout.LayoutParams(200, 400))
        // An exact width sets the side, and the unbounded height follows it.
        assertEquals(400 to 400, v.measured(EXACTLY, 400, UNSPECIFIED, 0))
        // An at-most height of 500 does not stretch the square; the side is the child's larger
        // dimension, 400.
        assertEquals(400 to 400, v.measured(UNSPECIFIED, 0, AT_MOST, 500))
        // The smaller at-most bound, 300, caps the side below the child's 400.
        assertEquals(300 to 300, v.measured(AT_MOST, 300, AT_MOST, 500))
        // An exact width of 400 stays exact while the at-most height caps at 300, so this result
        // is not square.
        assertEquals(400 to 300, v.measured(EXACTLY, 400, AT_MOST, 300))
        // An exact height of 300 sets the side, and the at-most width of 500 takes the same 300.
        assertEquals(300 to 300, v.measured(AT_MOST, 500, EXACTLY, 300))
        // With no limits at all, the side is the child's larger dimension.
        assertEquals(400 to 400, v.measured(UNSPECIFIED, 0, UNSPECIFIED, 0))
    }

    /**
     * Records the last requestDisallowInterceptTouchEvent value instead of passing it up; null
     * means there has been no call since the last reset.
     */
    private class Parent(context: Application) : FrameLayout(context) {
        var disallowed: Boolean? = null
        override fun requestDisallowInterceptTouchEvent(disallow: Boolean) {
            disallowed = disallow
        }
    }

    /**
     * Single-pointer event with y, down time and event time all 0; only x matters to the checks.
     */
    private fun event(action: Int, x: Float) = MotionEvent.obtain(0, 0, action, x, 0f, 0)

    @Test
    fun nestedScrollableHostLetsThePagerTakeOnlyWhatTheChildCannotScroll() {
        val pager = ViewPager2(context)
        val parent = Parent(context)
        (pager.getChildAt(0) as ViewGroup).addView(parent)
        val host = NestedScrollableHost(context)
        parent.addView(host)
        var scrollable = true
        // The child can scroll only in the positive direction, and only while scrollable is true.
        host.addView(object : View(context) {
            override fun canScrollHorizontally(direction: Int) = scrollable && direction > 0
        })
        // A down while the child can scroll makes the host ask its parent not to intercept.
        host.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 500f))
        assertEquals(true, parent.disallowed)
        // A move 40 to the right of the down needs the direction the child cannot scroll, so the
        // host lets the pager intercept again.
        host.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 540f))
        assertEquals(false, parent.disallowed)
        // Moving left of the down point needs the direction the child can scroll, so the host
        // takes the gesture back.
        host.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 460f))
        assertEquals(true, parent.disallowed)
        scrollable = false
        parent.disallowed = null
        // Once the child cannot scroll either way, a down makes no request at all.
        host.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 500f))
        assertNull(parent.disallowed)

        // Under a NestedScrollView with no pager above, and with no child added, even a lone move
        // without a down makes the host ask its parent not to intercept.
        val scroll = NestedScrollView(context)
        val inner = Parent(context)
        scroll.addView(inner)
        val host2 = NestedScrollableHost(context)
        inner.addView(host2)
        host2.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 0f))
        assertEquals(true, inner.disallowed)
    }

    private class Adapter : SyncListAdapter<String, RecyclerView.ViewHolder>(
        object : DiffUtil.ItemCallback<String>() {
            override fun areItemsTheSame(oldItem: String, newItem: String) = oldItem == newItem
            override fun areContentsTheSame(oldItem: String, newItem: String) = oldItem == newItem
        }) {
        // Each row is at least 10 tall, so the 100-pixel RecyclerView below lays out all three
        // rows and has holders for positions 0 and 1.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(View(parent.context).apply { minimumHeight = 10 }) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
        // The drag callback's performMove runs the test's lambda, so the test can see when the
        // drag is committed and with which list; swipes do nothing.
        fun callback(perform: () -> Unit) = object : MoveTouchCallback() {
            override fun performMove() = perform()
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
        }
    }

    @Test
    fun syncListAdapterAppliesListsAndHoldsThemOffDuringADrag() {
        val adapter = Adapter()
        val events = ArrayList<String>()
        // No looper runs between the submits and the check, so the four recorded events show that
        // each submitList is applied at once.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { events.add("+$positionStart,$itemCount") }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { events.add("-$positionStart,$itemCount") }
            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) { events.add("$fromPosition>$toPosition") }
        })
        adapter.submitList(arrayListOf("a", "b", "c"))
        adapter.submitList(arrayListOf("a", "c"))
        adapter.submitList(emptyList())
        adapter.submitList(arrayListOf("a", "b", "c"))
        // Dropping b removes one item at 1, emptying removes the remaining two at 0, and the full
        // list returns as one insert of three.
        assertEquals(listOf("+0,3", "-1,1", "-0,2", "+0,3"), events)

        val rv = RecyclerView(context)
        rv.layoutManager = LinearLayoutManager(context)
        rv.adapter = adapter
        rv.measure(View.MeasureSpec.makeMeasureSpec(100, EXACTLY), View.MeasureSpec.makeMeasureSpec(100, EXACTLY))
        rv.layout(0, 0, 100, 100)
        var performed: List<String>? = null
        // performMove records the list it sees and then submits another one, so the dragged order
        // can be told apart from what comes after.
        val callback = adapter.callback {
            performed = adapter.currentList.toList()
            adapter.submitList(arrayListOf("x"))
        }
        val first = rv.findViewHolderForAdapterPosition(0)!!
        // Moving the first holder onto the second swaps a and b in the current list at once and
        // locks the adapter.
        assertTrue(callback.onMove(rv, first, rv.findViewHolderForAdapterPosition(1)!!))
        assertTrue(adapter.isLocked)
        // A list submitted during the drag is held off: the current list stays the dragged b, a,
        // c.
        adapter.submitList(arrayListOf("z"))
        assertEquals(listOf("b", "a", "c"), adapter.currentList)
        // Ending the drag unlocks the adapter and runs performMove with the dragged order. The
        // list it submits, x, is the one left current, not the z submitted during the drag.
        callback.clearView(rv, first)
        assertFalse(adapter.isLocked)
        assertEquals(listOf("b", "a", "c"), performed)
        assertEquals(listOf("x"), adapter.currentList)
        adapter.submitList(arrayListOf("a", "b", "c"))
        // The item at 0 goes to index 2, and b and c shift forward.
        adapter.move(0, 2)
        assertEquals(listOf("b", "c", "a"), adapter.currentList)
    }

    @Test
    fun forceCollapsedKeepsTheSheetCollapsed() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dialog = BottomSheetDialog(activity, MaterialR.style.Theme_MaterialComponents_Light_BottomSheetDialog)
        // Content 5000 pixels tall is more than a collapsed sheet shows, so expanding would be a
        // real change of state.
        dialog.setContentView(View(activity).apply { minimumHeight = 5000 })
        dialog.forceCollapsed()
        dialog.show()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.behavior.isDraggable)
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, dialog.behavior.state)
        // Asking for expanded and then letting a second of main-looper time pass shows that the
        // sheet is put back to collapsed.
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, dialog.behavior.state)
    }

    @Test
    fun topActivityUnwrapsContexts() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        // Two wrappers deep still finds the Activity, even one that was only built and never
        // created.
        assertSame(activity, ContextWrapper(ContextWrapper(activity)).topActivity)
        // A chain that ends in the application has no Activity, so the result is null.
        assertNull(ContextWrapper(context).topActivity)
    }

    @Test
    fun findOuterCoordinatorReturnsTheOutermost() {
        val outer = CoordinatorLayout(context)
        val middle = FrameLayout(context)
        val inner = CoordinatorLayout(context)
        val leaf = View(context)
        outer.addView(middle)
        middle.addView(inner)
        inner.addView(leaf)
        // The walk passes the inner coordinator and the plain FrameLayout and returns the
        // outermost coordinator.
        assertSame(outer, leaf.findOuterCoordinator())
        val lone = View(context)
        // A view with no coordinator above it gets itself back, not null.
        assertSame(lone, lone.findOuterCoordinator())
    }
}
