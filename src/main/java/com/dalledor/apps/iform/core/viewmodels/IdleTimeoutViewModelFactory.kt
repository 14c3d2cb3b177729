/*
 * Each create call builds a new IdleTimeoutViewModel over the same holder and ignores modelClass;
 * the class-wide annotation covers the unchecked cast to T.
 */
package com.dalledor.apps.iform.core.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dalledor.apps.iform.core.repositories.RepositoriesHolder

@Suppress("UNCHECKED_CAST")
class IdleTimeoutViewModelFactory(private val holder: RepositoriesHolder) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T = IdleTimeoutViewModel(holder) as T
}
