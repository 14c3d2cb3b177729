/*
 * Creates a SupportTroubleshootingViewModel from the repositories holder for any requested class.
 * The unchecked cast makes a different class fail where the result is used.
 */
package com.dalledor.apps.iform.core.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dalledor.apps.iform.core.repositories.RepositoriesHolder

@Suppress("UNCHECKED_CAST")
class SupportTroubleShootingViewModelFactory(private val holder: RepositoriesHolder) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T = SupportTroubleshootingViewModel(holder) as T
}
