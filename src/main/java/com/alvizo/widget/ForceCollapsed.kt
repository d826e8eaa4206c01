/*
 * Keeps a BottomSheetDialog collapsed: once shown, its sheet cannot be dragged, and any move to
 * dragging or expanded is pushed back to collapsed.
 */
package com.alvizo.widget

import android.view.View
import android.widget.FrameLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Replaces any show listener already set on the dialog; a missing sheet view throws
 * IllegalStateException.
 */
fun BottomSheetDialog.forceCollapsed() =
    setOnShowListener { dialog ->
        val layout = (dialog as BottomSheetDialog)
            .findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet) ?: throw IllegalStateException("Cannot find proper BottomSheet layout")
        val behavior = BottomSheetBehavior.from(layout)
        behavior.isDraggable = false
        behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Dragging is switched off, but a change to dragging or expanded is still reverted
                // here.
                if (newState == BottomSheetBehavior.STATE_DRAGGING ||
                    newState == BottomSheetBehavior.STATE_EXPANDED) {
                    behavior.state = BottomSheetBehavior.STATE_COLLAPSED
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })

    }
