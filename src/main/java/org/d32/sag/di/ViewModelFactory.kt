package org.d32.sag.di

import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Obtains a ViewModel through a factory that builds it with [creator].
 */
@Composable
inline fun <reified VM : ViewModel> rememberViewModel(noinline creator: () -> VM): VM {
    val factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = creator() as T
    }
    // A new factory on each call is harmless; creator runs only when no VM is stored yet.
    return viewModel(factory = factory)
}
