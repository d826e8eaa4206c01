/*
 * A FrameLayout wrapper that decides, per touch gesture, whether its ViewPager2 and
 * NestedScrollView ancestors may intercept events. A NestedScrollView ancestor makes it request
 * that ancestors do not intercept. For a ViewPager2 whose orientation the first child can scroll
 * along, it records the down point. Once movement passes the touch slop, it lets ancestors
 * intercept only for perpendicular gestures or when the child cannot scroll further. It returns
 * FrameLayout's own intercept result, so it only steers its ancestors.
 */
package com.alvizo.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

import androidx.core.widget.NestedScrollView
import androidx.viewpager2.widget.ViewPager2

import kotlin.math.sign

/**
 * Layout to wrap views from NestedScrollView and ViewPager2
 */
open class NestedScrollableHost : FrameLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Set in init from the scaled platform slop; moves below it leave the disallow state as it
     * was.
     */
    private var touchSlop = 0
    /**
     * Down coordinates, recorded only while a scrollable ViewPager2 ancestor is handled.
     */
    private var initialX = 0f
    private var initialY = 0f

    /**
     * Walks the whole parent chain to the root and returns matches nearest first.
     */
    private fun getAncestorViews(): List<View>{
        val result = ArrayList<View>()
        var parent = parent.let { if (it is View) it else null }
        while (parent!=null){
            if (parent is ViewPager2){
                result.add(parent)
            } else if(parent is NestedScrollView) {
                result.add(parent)
            }
            parent = parent.parent.let { if(it is View) it else null }
        }
        return result
    }

    private fun getChild(): View? = if(childCount>0) getChildAt(0) else null

    private fun canChildScroll(orientation: Int, delta: Float): Boolean {
        // The sign is negated: a finger moving right or down (positive delta) scrolls content
        // toward its start. Example: a delta of 30 checks direction -1.
        val direction = -delta.sign.toInt()
        return when (orientation) {
            // 0 is horizontal and 1 is vertical, matching ViewPager2 orientation values; with no
            // child the answer is false.
            0 -> getChild()?.canScrollHorizontally(direction) ?: false
            1 -> getChild()?.canScrollVertically(direction) ?: false
            else -> throw IllegalArgumentException()
        }
    }

    init {
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        handleInterceptTouchEvent(e)
        return super.onInterceptTouchEvent(e)
    }

    private fun handleInterceptTouchEvent(e: MotionEvent) {
        val ancestorViews = getAncestorViews()
        // Every ancestor is handled in turn, so a farther ancestor's request within the same event
        // overrides a nearer one's.
        for (parentView in ancestorViews){
            if(parentView is NestedScrollView){
                // requestDisallowInterceptTouchEvent passes up through every ancestor ViewGroup.
                parent.requestDisallowInterceptTouchEvent(true)

            }
            else if (parentView is ViewPager2) {
                val orientation = parentView.orientation

                // Skip if child can't scroll in same direction as parent
                if (!canChildScroll(orientation, -1f) && !canChildScroll(orientation, 1f)) {
                    continue
                }

                if (e.action == MotionEvent.ACTION_DOWN) {
                    initialX = e.x
                    initialY = e.y
                    parent.requestDisallowInterceptTouchEvent(true)
                } else if (e.action == MotionEvent.ACTION_MOVE) {
                    val dx = e.x - initialX
                    val dy = e.y - initialY
                    val isVpHorizontal = orientation == 0

                    // distance along the pager orientation is counted at half
                    val scaledDx = Math.abs(dx) * if (isVpHorizontal) .5f else 1f
                    // Example with a horizontal pager: dx 20 and dy 12 give 10 and 12. If the slop
                    // is 8, 12 exceeds 10, so the gesture counts as perpendicular.
                    val scaledDy = Math.abs(dy) * if (isVpHorizontal) 1f else .5f
                    if (scaledDx > touchSlop || scaledDy > touchSlop) {
                        // True when the dominant axis is across the pager's orientation.
                        if (isVpHorizontal == (scaledDy > scaledDx)) {
                            // Gesture is perpendicular, allow all parents to intercept
                            parent.requestDisallowInterceptTouchEvent(false)
                        // Query child if movement along the pager orientation is possible
                        } else if (canChildScroll(orientation, if (isVpHorizontal) dx else dy)) {
                            // Child can scroll, disallow all parents to intercept
                            parent.requestDisallowInterceptTouchEvent(true)
                        } else {
                            // Child cannot scroll, allow all parents to intercept
                            parent.requestDisallowInterceptTouchEvent(false)
                        }
                    }
                }
            }
        }
    }
}
