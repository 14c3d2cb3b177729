/*
 * Runs lookup auto-filtering off the main thread and publishes the results as LiveData keyed by
 * element primary key. Both overloads launch on viewModelScope with Dispatchers.IO, build one
 * AutoFilter per element, call filter() and post a list of (primaryKey, result) pairs. Each call
 * replaces the previous value instead of merging with it, so a single-element call overwrites a
 * whole-list result.
 */
package com.dalledor.apps.iform.core.lookup

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import com.dalledor.apps.iform.core.LookupHelper
import com.dalledor.apps.iform.core.data.ZCElement
import com.dalledor.apps.iform.core.repositories.RepositoriesHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AutoFilterViewModel : ViewModel() {

    /**
     * Created on first access; it holds only the most recently posted batch.
     */
    val autoFilterData: MutableLiveData<List<Pair<Long, JsonObject>>> by lazy{
        MutableLiveData<List<Pair<Long, JsonObject>>>()
    }

    fun autoFilter(
        lookupElementList: List<ZCElement>,
        lookupHelper: LookupHelper,
        repositoriesObject: RepositoriesHolder
    ){
        viewModelScope.launch(Dispatchers.IO) {
            // The whole list is built before posting, so observers get one value after every
            // element is filtered; an empty input posts an empty list.
            val list = ArrayList<Pair<Long, JsonObject>>()
            lookupElementList.forEach {
                val autoFilter = AutoFilter(it, lookupHelper, repositoriesObject)
                list.add(Pair(it.primaryKey, autoFilter.filter()))
            }
            autoFilterData.postValue(list)
        }
    }

    fun autoFilter(
        element: ZCElement,
        lookupHelper: LookupHelper,
        repositoriesObject: RepositoriesHolder
    ){
        viewModelScope.launch(Dispatchers.IO) {
            val autoFilter = AutoFilter(
                element,
                lookupHelper, repositoriesObject
            )
            // Posts a one-item list, which replaces any earlier batch.
            autoFilterData.postValue(
                listOf(
                    Pair(
                        element.primaryKey,
                        autoFilter.filter()
                    )
                )
            )
        }
    }
}
