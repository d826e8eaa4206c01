/*
 * Sizes an image view so its height or width follows the drawable's aspect ratio whenever only one
 * side is fixed or bounded by the parent. After the default measure it reads both spec modes and
 * sizes, gets the drawable's size from computeSize, and picks a branch by mode pair. Each branch
 * scales the content area (spec size minus padding) by the drawable's ratio and adds the padding
 * back. If both modes are EXACTLY or both UNSPECIFIED, if the drawable has a zero side, or if
 * padding takes the whole fixed side, the default measurement is kept. In the AT_MOST branches,
 * adjustViewBounds decides whether content may grow past the drawable's intrinsic size.
 */
package com.alvizo.widget

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

class ImagePreView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Runs first so that every early return below leaves the base class's measured dimensions
        // in place.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val mode_widthMeasureSpec = MeasureSpec.getMode(widthMeasureSpec)
        val mode_heightMeasureSpec = MeasureSpec.getMode(heightMeasureSpec)
        val width_widthMeasureSpec = MeasureSpec.getSize(widthMeasureSpec)
        val width_heightMeasureSpec = MeasureSpec.getSize(heightMeasureSpec)
        // The image matrix is applied only under ScaleType.MATRIX; every other scale type measures
        // the drawable's intrinsic size.
        val drawableSize = computeSize(
            drawable, matrix = if (scaleType == ScaleType.MATRIX) imageMatrix else null)
        val drawableWidth = drawableSize.width
        val drawableHeight = drawableSize.height
        val horizontalPadding: Int= this.paddingLeft +this.paddingRight
        val verticalPadding: Int= this.paddingTop +this.paddingBottom
        // With both sides exact or both free, no side can be derived from the other.
        if ((mode_widthMeasureSpec== MeasureSpec.UNSPECIFIED &&
            mode_heightMeasureSpec== MeasureSpec.UNSPECIFIED
            )|| (mode_widthMeasureSpec == MeasureSpec.EXACTLY &&
            mode_heightMeasureSpec == MeasureSpec.EXACTLY)
        ) {
            return
        }

        // ensureNoZero
        if (drawableWidth == 0 || drawableHeight == 0) return;
        if (mode_widthMeasureSpec == MeasureSpec.EXACTLY && mode_heightMeasureSpec == MeasureSpec.UNSPECIFIED) {
            // Width dependency exactly
            if (width_widthMeasureSpec <= horizontalPadding) {
                // При отсутствии ширины, принять все, как есть
                return;
            }
            // Example: width 500, horizontal padding 40, vertical padding 0, drawable 200x100
            // gives a height of (500-40)*100/200 = 230; integer division truncates.
            setMeasuredDimension(
                width_widthMeasureSpec,
                (width_widthMeasureSpec - horizontalPadding) * drawableHeight / drawableWidth + verticalPadding)

        } else if (mode_widthMeasureSpec == MeasureSpec.UNSPECIFIED && mode_heightMeasureSpec == MeasureSpec.EXACTLY) {
            // Heigh dependency exactly
            if (width_heightMeasureSpec <= verticalPadding) {
                // При отсутствии высоты, принять все, как есть
                return;
            }
            // Mirror of the width case: for a drawable of 200x100 and an exact height of 100 with
            // no padding, the width becomes 100*200/100 = 200.
            setMeasuredDimension(
                horizontalPadding + (width_heightMeasureSpec - verticalPadding) * drawableWidth / drawableHeight,
                width_heightMeasureSpec)

        } else if (mode_widthMeasureSpec == MeasureSpec.EXACTLY && mode_heightMeasureSpec == MeasureSpec.AT_MOST) {
            // Width priority
            if(width_widthMeasureSpec <= horizontalPadding) {
                // При отсутствии ширины, принять все, как есть
                return
            }
            // The derived height is capped at the AT_MOST bound, while the width stays exact.
            setMeasuredDimension(
                    width_widthMeasureSpec,
                    minOf((width_widthMeasureSpec - horizontalPadding) * drawableHeight / drawableWidth + verticalPadding,
                    width_heightMeasureSpec))

        } else if (mode_widthMeasureSpec == MeasureSpec.AT_MOST && mode_heightMeasureSpec == MeasureSpec.EXACTLY) {
            // Height priority
            if (width_heightMeasureSpec <= verticalPadding) {
                // При отсутствии высоты, принять все, как есть
                return;
            }

            val h = (width_heightMeasureSpec - verticalPadding)
            // The derived width is capped at the AT_MOST bound, while the height stays exact.
            setMeasuredDimension(
                minOf(
                    h * drawableWidth / drawableHeight + horizontalPadding,
                    width_widthMeasureSpec
                ),
                width_heightMeasureSpec
            )

        } else if (mode_widthMeasureSpec == MeasureSpec.UNSPECIFIED  && mode_heightMeasureSpec == MeasureSpec.AT_MOST) {
                if (width_heightMeasureSpec <= verticalPadding) {
                    return
                }
                // Without adjustViewBounds the content height is the intrinsic height capped at
                // the bound, so small drawables are not enlarged. Example: bound 300, no padding,
                // drawable 100x50 gives 100x50, but with adjustViewBounds it gives 600x300.
                val dstHeight =
                    if (adjustViewBounds) width_heightMeasureSpec - verticalPadding else drawableHeight.coerceAtMost(width_heightMeasureSpec - verticalPadding)
                setMeasuredDimension(dstHeight * drawableWidth / drawableHeight + horizontalPadding, dstHeight + verticalPadding)
        } else if(mode_widthMeasureSpec == MeasureSpec.AT_MOST && mode_heightMeasureSpec == MeasureSpec.UNSPECIFIED){
            if (width_widthMeasureSpec <= horizontalPadding){
                return
            }
            // Same rule on the width: the whole bound with adjustViewBounds, otherwise the
            // intrinsic width capped at the bound.
            val dstWidth = if(adjustViewBounds) width_widthMeasureSpec-horizontalPadding
            else drawableWidth.coerceAtMost(width_widthMeasureSpec-horizontalPadding)
            setMeasuredDimension(dstWidth + horizontalPadding,
                dstWidth*drawableHeight/drawableWidth+ verticalPadding)
        }
        else if(mode_widthMeasureSpec == MeasureSpec.AT_MOST && mode_heightMeasureSpec == MeasureSpec.AT_MOST){
            if (width_widthMeasureSpec <= horizontalPadding ||
                    width_heightMeasureSpec <= verticalPadding){
                return
            }
            var dstWidth  = width_widthMeasureSpec-horizontalPadding
            var dstHeight = width_heightMeasureSpec-verticalPadding
            // Compares aspect ratios by cross-multiplying, which avoids division. The test is true
            // when the drawable is relatively wider than the box, so width limits. Example: box
            // 400x400, drawable 200x100 gives 40000 < 80000.
            if (dstWidth*drawableHeight<dstHeight*drawableWidth){
                // картинка пошире вьюхи
                // по ширине
                dstWidth = if (adjustViewBounds) dstWidth else dstWidth.coerceAtMost(
                    drawableWidth
                )
                // Continuing that example, the result is 400x200 with adjustViewBounds, or 200x100
                // without it.
                setMeasuredDimension(dstWidth+horizontalPadding,
                        dstWidth*drawableHeight/drawableWidth+verticalPadding)

            } else {
                // по высоте
                dstHeight = if (adjustViewBounds) dstHeight else dstHeight.coerceAtMost(
                    drawableHeight
                )
                // Height is the limiting side, and the width follows from it.
                setMeasuredDimension(dstHeight* drawableWidth / drawableHeight + horizontalPadding,
                    dstHeight + verticalPadding
                )
            }
        }
    }
}
