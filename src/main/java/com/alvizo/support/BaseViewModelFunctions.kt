/*
 * Fetches a view model scoped to a fragment or activity, using the default factory when no creator
 * is given and otherwise wrapping the creator in BaseViewModelFactory; Java callers see these as
 * BaseViewModelFactoryKt.
 */
@file:JvmName("BaseViewModelFactoryKt")

package com.alvizo.support

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

inline fun <reified T: ViewModel> Fragment.queryViewModel(noinline creator: (() -> T)? = null): T {
    if (creator == null) {
        // Default factory
        return ViewModelProvider(this).get(T::class.java)
    } else {
        // The creator only runs when the scope has no stored T yet, so a different lambda passed
        // on a later call is ignored.
        return ViewModelProvider(this, BaseViewModelFactory(creator)).get(T::class.java)
    }
}

inline fun <reified T: ViewModel> FragmentActivity.queryViewModel(noinline creator: (() -> T)? = null): T {
    if (creator == null) {
        // Default factory
        return ViewModelProvider(this).get(T::class.java)
    } else {
        // Same rule as the fragment version: an existing instance in the activity's scope wins
        // over the creator.
        return ViewModelProvider(this, BaseViewModelFactory(creator)).get(T::class.java)
    }
}
