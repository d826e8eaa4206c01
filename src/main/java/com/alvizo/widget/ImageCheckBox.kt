/*
 * Keeps a checked flag that each click flips through toggle and setChecked; every real change
 * refreshes the drawable state, so a state-list drawable can draw the checked look, and then tells
 * the listener.
 */
package com.alvizo.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable

import androidx.appcompat.widget.AppCompatImageView

/**
 * Image view that toggles its checked state on click and shows it through android:state_checked
 * in its drawable state.
 */
class ImageCheckBox @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr), Checkable {

    private var checked = false
    /**
     * The in-projection lets a listener written for any supertype of ImageCheckBox be set here.
     */
    private var onCheckedChangeListener: OnCheckedChangeListener<in ImageCheckBox>? = null

    init {
        setOnClickListener { toggle() }
    }

    override fun isChecked(): Boolean = checked

    /**
     * Only an actual change refreshes the drawable and calls the listener, so setting the current
     * value again does nothing and notifies no one.
     */
    override fun setChecked(checked: Boolean) {
        if (this.checked != checked) {
            this.checked = checked
            refreshDrawableState()
            onCheckedChangeListener?.onCheckedChanged(this, checked)
        }
    }

    override fun toggle() {
        setChecked(!checked)
    }

    fun setOnCheckedChangedListener(listener: OnCheckedChangeListener<in ImageCheckBox>?) {
        onCheckedChangeListener = listener
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // One slot more is asked for so there is room to merge state_checked into the array that
        // super returns.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (checked) {
            mergeDrawableStates(drawableState, intArrayOf(android.R.attr.state_checked))
        }
        return drawableState
    }
}
