/*
 * Builds an AccountViewModel with the given repositories and username whatever class is requested,
 * so it is only correct when asked for AccountViewModel.
 */
package com.dalledor.apps.iform.core.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dalledor.apps.iform.core.repositories.RepositoriesHolder

@Suppress("UNCHECKED_CAST")
class AccountViewModelFactory(private val repositoryHolder: RepositoriesHolder,
                              private val username:String) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T = AccountViewModel(repositoryHolder, username) as T

}
