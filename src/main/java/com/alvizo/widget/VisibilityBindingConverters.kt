/*
 * Data binding adapters that set view visibility, apply theme attributes, and rotate a view in
 * quarter turns. They also keep a ProgressBar's animation in step with its visibility and bind a
 * Bitmap to an ImageView. The rotation and progress adapters keep state on the view itself: its
 * running animation, its tag and a tracked layout listener.
 */
package com.alvizo.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.core.widget.TextViewCompat
import androidx.databinding.BindingAdapter
import androidx.databinding.adapters.ListenerUtil
import com.alvizo.support.R

object VisibilityBindingConverters {

    @JvmStatic
    @BindingAdapter("goneUnless")
    fun View.goneUnless(visible: Boolean) {
        // The gone adapters use GONE, which frees the layout space; the hide adapters use
        // INVISIBLE, which keeps it.
        visibility = if (visible) View.VISIBLE else View.GONE
    }

    @JvmStatic
    @BindingAdapter("goneIf")
    fun View.goneIf(collapse: Boolean) {
        visibility = if (collapse) View.GONE else View.VISIBLE
    }

    @JvmStatic
    @BindingAdapter("hideUnless")
    fun View.hideUnless(visible: Boolean) {
        visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    @JvmStatic
    @BindingAdapter("hideIf")
    fun View.hideIf(hide: Boolean) {
        visibility = if (hide) View.INVISIBLE else View.VISIBLE
    }

    @JvmStatic
    @BindingAdapter("resolveTextAppearanceAttr")
    fun TextView.resolveTextAppearanceAttr(attr: Int) {
        context.obtainStyledAttributes(IntArray(1) { attr }).apply {
            // The attribute is resolved against the theme to a style resource; if it is not set,
            // getResourceId yields 0.
            TextViewCompat.setTextAppearance(this@resolveTextAppearanceAttr, this.getResourceId(0, 0))
            recycle()
        }
    }

    @JvmStatic
    fun resolveColorAttribute(context: Context, @AttrRes attr: Int): Int {
        return context.theme.obtainStyledAttributes(IntArray(1) { attr }).run {
            // Falls back to red when the attribute is not defined in the theme.
            val color = this.getColor(0, Color.RED)
            this.recycle()
            return color
        }
    }

    @SuppressLint("NewApi")
    @JvmStatic
    @BindingAdapter(
        value = [
            "widgetRotation",
            "rotationDuration"
        ], requireAll = false
    )
    fun View.animateRotation(value: Int?, duration: Int?) {
        value?.apply {
            // A value outside 0 to 3 throws IllegalStateException; null leaves the rotation
            // unchanged.
            check(setOf(0, 1, 2, 3).contains(this)) { "Invalid rotation value $this" }
            // ROTATION_0 -> 0
            // ROTATION_90 -> 1
            // ROTATION_180 -> 2
            // ROTATION_270 -> 3
            val newAngle = this * 90f
            // With no duration, or while the view is not visible, the view jumps straight to the
            // final angle.
            if (duration == null || duration == 0 || visibility != View.VISIBLE) {
                rotation = newAngle
            } else {
                // Turn the shorter way round
                var deltaAngle = newAngle - rotation
                // Going from 270 to 0 gives a delta of -270, which becomes -(180 + (-270)) = 90.
                // Going from 0 to 270 gives 270, which becomes 180 - 270 = -90.
                if (deltaAngle > 180f) {
                    deltaAngle = 180f - deltaAngle
                } else if (deltaAngle < -180f) {
                    deltaAngle = -(180f + deltaAngle)
                }
                val anim = RotateAnimation(
                    0f,
                    deltaAngle,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
                )
                anim.duration = duration.toLong()
                anim.repeatCount = 0
                anim.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {

                    }

                    override fun onAnimationEnd(animation: Animation) {
                        // A later startAnimation replaces this animation, so a stale end does not
                        // override the newer angle. Clearing first removes the animation transform
                        // before the rotation property takes over.
                        if (this@animateRotation.animation == animation) {
                            this@animateRotation.clearAnimation()
                            this@animateRotation.rotation = newAngle
                        }
                    }

                    override fun onAnimationRepeat(animation: Animation) {

                    }
                })
                this@animateRotation.startAnimation(anim)
            }
        }
    }

    @JvmStatic
    @BindingAdapter("animateWhenVisible")
    fun ProgressBar.setAnimateWhenVisible(anim: Animation?) {
        if (visibility == View.VISIBLE && anim != null) {
            this.startAnimation(anim)
        } else {
            this.clearAnimation()
        }

        val onGlobalLayoutListener = if (anim != null) {
            ViewTreeObserver.OnGlobalLayoutListener {
                // The listener fires on every layout pass. The tag holds the last seen visibility,
                // so the animation restarts or clears only when visibility changes, and this
                // view's tag is not free for other uses.
                if (tag != visibility) {
                    tag = visibility
                    if (visibility == View.VISIBLE) {
                        startAnimation(anim)
                    } else {
                        this.clearAnimation()
                    }
                }
            }
        } else null

        val oldListener = ListenerUtil.trackListener(this, onGlobalLayoutListener, R.id.animationChangedListener)
        // Rebinding removes the listener from the last bind; a null anim leaves no listener at
        // all.
        if (oldListener != null) {
            viewTreeObserver.removeOnGlobalLayoutListener(oldListener)
            tag = null
        }
        if (onGlobalLayoutListener != null) {
            tag = visibility
            viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
        }
    }

    /**
     * Passes the bitmap to setImageBitmap so a layout can bind a Bitmap object through srcBitmap.
     */
    @JvmStatic
    @BindingAdapter("srcBitmap")
    fun ImageView.setSrcBitmap(bitmap: Bitmap?) {
        setImageBitmap(bitmap)
    }
}
