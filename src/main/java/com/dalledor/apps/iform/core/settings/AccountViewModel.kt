/*
 * Loads the user for a given username and the company info once, at creation, on the IO
 * dispatcher. Each result is published through LiveData that the account screen observes.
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

class AccountViewModel(private val repositoryHolder: RepositoriesHolder, private val username:String) : ViewModel() {

    val userData: MutableLiveData<ZCUser> by lazy { MutableLiveData<ZCUser>() }
    val companyInfoData: MutableLiveData<ZCCompanyInfo> by lazy { MutableLiveData<ZCCompanyInfo>() }

    init {
        loadData()
    }

    private fun loadData() {
        viewModelScope.launch(Dispatchers.IO) {
            // postValue is needed off the main thread. The company request starts only after the
            // user call returns.
            userData.postValue(repositoryHolder.userRepository.getUser(username))
            companyInfoData.postValue(repositoryHolder.companyInfoRepository.getCompanyInfo())

        }
    }
}
