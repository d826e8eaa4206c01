/*
 * Two-way binding for a MaterialCardView's checked state: the setters push a Boolean or
 * ObservableBoolean into the card, getStateChecked reads it back, and the listener adapter tells
 * binding whenever the checked state changes.
 */
package com.alvizo.widget

import androidx.databinding.BindingAdapter
import androidx.databinding.InverseBindingAdapter
import androidx.databinding.InverseBindingListener
import androidx.databinding.ObservableBoolean

import com.google.android.material.card.MaterialCardView

import kotlin.jvm.JvmStatic

object CardViewBindingConverters {

    @BindingAdapter("android:state_checked")
    @JvmStatic
    fun setStateChecked(view: MaterialCardView, value: ObservableBoolean?) {
        value?.let {
            // Writing only on a real difference keeps the check-change listener, and another
            // binding round, from firing for an unchanged value; null leaves the card as it is.
            if (view.isChecked != value.get()) {
                view.isChecked = value.get()
            }
        }
    }

    @BindingAdapter("android:state_checked")
    @JvmStatic
    fun setStateChecked(view: MaterialCardView, value: Boolean?) {
        value?.let {
            if (view.isChecked != value)
            view.isChecked = value
        }
    }

    @InverseBindingAdapter(attribute = "android:state_checked")
    @JvmStatic
    fun getStateChecked(view: MaterialCardView): Boolean =
        view.isChecked

    @BindingAdapter("android:state_checkedAttrChanged")
    @JvmStatic
    fun setCheckedAttrListener(view: MaterialCardView, attrChange: InverseBindingListener) {
        // A click only ever checks the card; nothing here unchecks it on click.
        view.setOnClickListener {
            view.isChecked = true
        }
        view.setOnCheckedChangeListener { card, _ ->
            if (card.isChecked && card != view) {
                card.isChecked = false
            }
            attrChange.onChange()
        }
    }
}
