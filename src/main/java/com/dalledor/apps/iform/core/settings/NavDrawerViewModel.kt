/*
 * Gives the navigation drawer the user and company info, fetched one after the other on the IO
 * dispatcher and published together as one Pair through navData. Loading starts in init, so
 * fetching begins when the ViewModel is created.
 */
package com.dalledor.apps.iform.core.settings

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dalledor.apps.iform.core.data.ZCCompanyInfo
import com.dalledor.apps.iform.core.data.ZCUser
import com.dalledor.apps.iform.core.repositories.RepositoriesHolder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NavDrawerViewModel(
    private val repositoriesHolder: RepositoriesHolder,
    private val username: String
) :
    ViewModel() {
    private val navDataInit: () -> MutableLiveData<Pair<ZCUser, ZCCompanyInfo>> = {
        MutableLiveData()
    }
    val navData: MutableLiveData<Pair<ZCUser, ZCCompanyInfo>> by lazy(navDataInit)

    init {
        load()
    }

    fun load() {
        viewModelScope.launch(Dispatchers.IO) {
            val user = repositoriesHolder.userRepository.getUser(username)
            val companyInfo = repositoriesHolder.companyInfoRepository.getCompanyInfo()
            // Posting both values in one Pair means observers never see a user without company
            // info.
            navData.postValue(user to companyInfo)
        }
    }
}
