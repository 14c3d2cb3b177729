/*
 * Backs a feedback dialog by loading a user's email and sending feedback JSON. Repository and
 * network work runs on the IO dispatcher inside viewModelScope, and results reach observers
 * through two lazily created LiveData fields. postFeedback adds the user's profile ID to the
 * caller's JSON, picks an API repository from its serverName, and posts it to FEEDBACK_URL.
 */
package com.dalledor.apps.iform.core.settings

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.gson.JsonObject
import com.dalledor.apps.apisdk.ApiResponse
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.Event
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.repositories.RepositoriesHolder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FeedbackDialogViewModel(private val holder: RepositoriesHolder) : ViewModel() {

    private val feedbackPostStatusInit: () -> MutableLiveData<Event<ApiResponse<String>>> = {
        MutableLiveData()
    }
    val feedbackPostStatus: MutableLiveData<Event<ApiResponse<String>>> by lazy(
        feedbackPostStatusInit
    )

    private val feedbackEmailLiveDataInit: () -> MutableLiveData<String> = {
        MutableLiveData()
    }
    val feedbackEmailLiveData: MutableLiveData<String> by lazy(feedbackEmailLiveDataInit)

    // Configured in R.string.feedback_url (a path resolves against the signed-in server)
    private val FEEDBACK_URL =
        EMApplication.getInstance().getString(R.string.feedback_url)

    fun loadUserEmail(username: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val user = holder.userRepository.getUser(username)
            // postValue hands the value to the main thread, so observers see it later, and rapid
            // posts may collapse to the last one.
            feedbackEmailLiveData.postValue(user.email)
        }
    }

    fun postFeedback(json: JsonObject) {
        viewModelScope.launch(Dispatchers.IO) {
            // The JSON must carry string members username and serverName; Gson returns null for a
            // missing member, so asString throws inside the coroutine.
            val profileId =
                holder.userRepository.getUser(json["username"].asString).profileId
            // This changes the caller's JsonObject in place, and the ID is stored as a string, so
            // 42 becomes "42".
            json.addProperty("profileID", profileId.toString())

            val repo = holder.getApiRepository("https://${json["serverName"].asString}")
            val response = repo.post(FEEDBACK_URL, json)
            feedbackPostStatus.postValue(Event(response))
        }
    }
}
