/*
 * Measures a FrameLayout so that it comes out square for most pairs of measure modes. FrameLayout
 * first measures the children, then each pair of modes picks this view's own final size from the
 * spec sizes or the measured sizes. The children are not measured again.
 */
package com.alvizo.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import kotlin.math.max
import kotlin.math.min

class SquareLayout(context : Context, attrs: AttributeSet?, defStyleAttr : Int, defStyleRes: Int) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    constructor(context: Context) : this(context, null, 0, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr : Int): this(context, attrs, defStyleAttr, 0)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Runs first so that measuredWidth and measuredHeight below hold the size FrameLayout
        // worked out from its children.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val wMode = MeasureSpec.getMode(widthMeasureSpec)
        val wSize = MeasureSpec.getSize(widthMeasureSpec)
        val hMode = MeasureSpec.getMode(heightMeasureSpec)
        val hSize = MeasureSpec.getSize(heightMeasureSpec)
        when {
            wMode == MeasureSpec.UNSPECIFIED -> when {
                hMode == MeasureSpec.AT_MOST -> setMeasuredDimension(measuredHeight, measuredHeight)
                hMode == MeasureSpec.UNSPECIFIED -> max(measuredWidth, measuredHeight).let { size ->
                    setMeasuredDimension(size, size)
                }
                hMode == MeasureSpec.EXACTLY -> setMeasuredDimension(hSize, hSize)
            }
            wMode == MeasureSpec.EXACTLY -> when {
                // A width of exactly 300 with a height of at most 200 gives 300 by 200, so this
                // case and the exact-by-exact case are not forced square.
                hMode == MeasureSpec.AT_MOST -> setMeasuredDimension(wSize, min(wSize, hSize))
                hMode == MeasureSpec.UNSPECIFIED -> setMeasuredDimension(wSize, wSize)
                hMode == MeasureSpec.EXACTLY -> setMeasuredDimension(wSize, hSize)
            }
            wMode == MeasureSpec.AT_MOST -> when {
                // With limits of 400 by 300 and children measured at 120 by 250, each side is
                // capped at 300 and the larger one, 250, gives a 250 by 250 square.
                hMode == MeasureSpec.AT_MOST -> min(wSize, hSize).let { size ->
                    max(min(measuredWidth, size), min(measuredHeight, size)).let { dim ->
                        setMeasuredDimension(dim, dim)
                    }
                }
                hMode == MeasureSpec.UNSPECIFIED -> setMeasuredDimension(measuredWidth, measuredWidth)
                hMode == MeasureSpec.EXACTLY -> setMeasuredDimension(min(wSize, hSize), hSize)
            }
        }
    }
}
