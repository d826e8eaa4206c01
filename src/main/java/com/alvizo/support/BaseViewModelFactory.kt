/*
 * Builds view models from a caller-supplied lambda and ignores modelClass, so callers must request
 * the type that the lambda returns.
 */
package com.alvizo.support

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class BaseViewModelFactory<U: ViewModel>(
    val creator: ()->U
): ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return creator.invoke() as T
    }
}
