/*
 * Exposes the results of support and troubleshooting actions as LiveData fields for a screen to
 * observe. Repository calls run on viewModelScope with Dispatchers.IO, and their results come back
 * through postValue. Each value is wrapped in Event.
 */
package com.dalledor.apps.iform.core.settings

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dalledor.apps.iform.core.Event
import com.dalledor.apps.iform.core.data.ZCCompanyInfo
import com.dalledor.apps.iform.core.repositories.RepositoriesHolder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class SupportTroubleshootingViewModel(private val holder: RepositoriesHolder) : ViewModel() {

    /**
     * Receives the Boolean that the database repository returns after it empties the database.
     */
    val emptyDbStatus: MutableLiveData<Event<Boolean>> by lazy { MutableLiveData<Event<Boolean>>() }
    val alertConfirmation: MutableLiveData<Event<Int>> by lazy { MutableLiveData<Event<Int>>() }
    val supportItemKey: MutableLiveData<Pair<ZCCompanyInfo, Event<String>>> by lazy { MutableLiveData<Pair<ZCCompanyInfo, Event<String>>>() }

    /**
     * The coroutine is tied to viewModelScope, so it is cancelled when the ViewModel is cleared.
     */
    fun emptyDatabase() {
        viewModelScope.launch(Dispatchers.IO) {
            val wasEmptyDbSuccessful = holder.databaseRepository.emptyDatabase()
            emptyDbStatus.postValue(Event(wasEmptyDbSuccessful))

        }
    }

    /**
     * postValue lets this be called from any thread.
     */
    fun handleAlertConfirmationEvent(event: Int) {
        alertConfirmation.postValue(Event(event))
    }

    fun handleItemClick(key: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // The await runs straight after the async call, so the repository call completes
            // before the pair is posted. The pair joins the company info with the clicked key.
            val companyInfo = async { holder.companyInfoRepository.getCompanyInfo() }
            //call to this function must be from a background thread so postVal and not setVal
            supportItemKey.postValue(Pair(companyInfo.await(), Event(key)))
        }
    }
}
