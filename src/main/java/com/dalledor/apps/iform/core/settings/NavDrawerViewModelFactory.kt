/*
 * Lets ViewModelProvider create NavDrawerViewModel with a repositories holder and username passed
 * into its constructor.
 */
package com.dalledor.apps.iform.core.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.dalledor.apps.iform.core.repositories.RepositoriesHolder

class NavDrawerViewModelFactory(
    private val holder: RepositoriesHolder,
    private val username: String
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is not consulted, and each call builds a new NavDrawerViewModel.
        return NavDrawerViewModel(holder, username) as T
    }
}
