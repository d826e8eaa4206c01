/*
 * Data-binding glue for ImageCheckBox: setChecked pushes the checked value, and the listener
 * adapters attach a check-change callback, wrapping it when two-way binding supplies an
 * InverseBindingListener so the binding hears of every change after the user callback runs.
 */
package com.alvizo.widget

import androidx.databinding.BindingAdapter
import androidx.databinding.BindingMethod
import androidx.databinding.BindingMethods
import androidx.databinding.InverseBindingListener
import androidx.databinding.InverseBindingMethod
import androidx.databinding.InverseBindingMethods

import kotlin.jvm.JvmStatic

@InverseBindingMethods(InverseBindingMethod(type = ImageCheckBox::class, attribute = "android:checked"))
@BindingMethods(BindingMethod(type = ImageCheckBox::class, attribute = "android:onCheckedChanged", method = "setOnCheckedChangeListener"))
object ImageCheckBoxBindingAdapter {
    @JvmStatic
    @BindingAdapter("android:checked")
    fun setChecked(view: ImageCheckBox, checked: Boolean) {
        // Skipping equal values keeps the check-change listener, and with it the inverse binding,
        // from firing on an unchanged value.
        if (view.isChecked != checked) {
            view.isChecked = checked
        }
    }

    @JvmStatic
    @BindingAdapter("android:onCheckedChanged")
    fun setListener(view: ImageCheckBox, listener: OnCheckedChangeListener<in ImageCheckBox>?) {
        view.setOnCheckedChangedListener(listener)
    }

    @JvmStatic
    @BindingAdapter(
        value = ["android:onCheckedChanged", "android:checkedAttrChanged"],
        requireAll = false)
    fun setListeners(view: ImageCheckBox, listener: OnCheckedChangeListener<in ImageCheckBox>?, attrChange: InverseBindingListener?) {
        // Without two-way binding the user listener, possibly null, is installed as is.
        if (attrChange == null) {
            view.setOnCheckedChangedListener(listener)
        } else {
            view.setOnCheckedChangedListener(object : OnCheckedChangeListener<ImageCheckBox> {
                override fun onCheckedChanged(owner: ImageCheckBox, isChecked: Boolean) {
                    // The user callback runs before the binding is told to re-read the checked
                    // value.
                    listener?.onCheckedChanged(owner, isChecked)
                    attrChange.onChange()
                }
            })
        }
    }
}
