/*
 * Builds a DrawingViewModel over the repositories holder it was given, whatever ViewModel class
 * the provider asks for.
 */
package com.dalledor.apps.iform.core.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.dalledor.apps.iform.core.repositories.RepositoriesHolder

class DrawingViewModelFactory(private val repositoriesHolder: RepositoriesHolder) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is not read, and the cast to T is unchecked.
        @Suppress("UNCHECKED_CAST")
        return DrawingViewModel(repositoriesHolder) as T
    }
}
