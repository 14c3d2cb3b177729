/*
 * Fetches company info from the repository on a background thread and publishes it through a
 * LiveData that the UI observes.
 */
package com.dalledor.apps.iform.core.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dalledor.apps.iform.core.data.ZCCompanyInfo
import com.dalledor.apps.iform.core.repositories.RepositoriesHolder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class IdleTimeoutViewModel(private val holder: RepositoriesHolder) : ViewModel() {

    /**
     * Created on first access, either by an observer or by the post in loadCompanyInfo; it holds
     * no value until a load finishes.
     */
    val companyData: MutableLiveData<ZCCompanyInfo> by lazy { initCompanyData() }

    private fun initCompanyData(): MutableLiveData<ZCCompanyInfo> {
        return MutableLiveData<ZCCompanyInfo>()
    }

    fun loadCompanyInfo() {
        viewModelScope.launch(Dispatchers.IO) {
            // Each call fetches again; postValue hands the value to the main thread, so observers
            // receive it asynchronously.
            val companyInfo = holder.companyInfoRepository.getCompanyInfo()
            companyData.postValue(companyInfo)
        }

    }

}
