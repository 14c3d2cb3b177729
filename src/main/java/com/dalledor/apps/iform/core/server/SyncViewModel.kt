/*
 * Bridges sync, logout and heartbeat work to the UI through LiveData event streams that screens
 * observe. Each stream is created lazily on first access, and every notifier posts its payload
 * wrapped in an Event with postValue, so callers on background threads can use them. The coroutine
 * methods run on Dispatchers.IO inside viewModelScope, so they stop when the ViewModel is cleared.
 * They read repositories or call the logout helper, then post their result to the matching stream.
 */
package com.dalledor.apps.iform.core.server

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalledor.apps.iform.core.Event
import com.dalledor.apps.iform.core.repositories.RepositoriesHolder
import com.dalledor.apps.iform.core.repositories.RepositoriesObject
import com.evnevia.heartbeatsdk.HeartbeatConfig
import com.evnevia.iformdomainsdk.data.SyncStepHelper
import com.evnevia.iformdomainsdk.data.UseCasesFactoryImp
import com.evnevia.iformdomainsdk.domain.LogoutParams
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SyncViewModel : ViewModel() {

    /**
     * Observers and posters share one instance, built by whichever side touches the property
     * first.
     */
    val ssoEvent : MutableLiveData<Event<Boolean>> by lazy { MutableLiveData() }
    val logoutSyncCompleteEvent : MutableLiveData<Event<ArrayList<String>>> by lazy {
        MutableLiveData<Event<ArrayList<String>>>()
    }
    val syncCompleteEvent : MutableLiveData<Event<Pair<ArrayList<String>, ArrayList<String>>>> by lazy {
        MutableLiveData<Event<Pair<ArrayList<String>, ArrayList<String>>>>()
    }
    val logoutSyncErrorEvent : MutableLiveData<Event<Pair<ArrayList<String>, ArrayList<String>>>> by lazy {
        MutableLiveData<Event<Pair<ArrayList<String>, ArrayList<String>>>>()
    }
    val logoutCompletedEvent : MutableLiveData<Event<Pair<ArrayList<String>, LocalResponse<Boolean>>>> by lazy {
        MutableLiveData<Event<Pair<ArrayList<String>, LocalResponse<Boolean>>>>()
    }
    val remoteWipeEvent : MutableLiveData<Event<String>> by lazy {
        MutableLiveData<Event<String>>()
    }
    val syncCancelledEvent : MutableLiveData<Event<ArrayList<String>>> by lazy {
        MutableLiveData<Event<ArrayList<String>>>()
    }
    val userIdLoadEvent : MutableLiveData<Event<Long>> by lazy {
        MutableLiveData<Event<Long>>()
    }
    val heartbeatConfigLoadedEvent : MutableLiveData<Event<HeartbeatConfig>> by lazy {
        MutableLiveData<Event<HeartbeatConfig>>()
    }
    val switchUserEvent : MutableLiveData<Event<Boolean>> by lazy {
        MutableLiveData<Event<Boolean>>()
    }

    fun ssoEvent(sso: Boolean) {
        ssoEvent.postValue(Event(sso))
    }

    /**
     * The pair keeps success messages first and error messages second; errorLogoutSyncEvent uses
     * the same order.
     */
    fun completedSyncEvent(successMessages : ArrayList<String>,
                           errorMessages : ArrayList<String>) {
        syncCompleteEvent.postValue(Event(
            Pair(successMessages, errorMessages)
        ))
    }

    fun completedLogoutSyncEvent(messages: ArrayList<String>) {
        logoutSyncCompleteEvent.postValue(Event(messages))
    }

    fun errorLogoutSyncEvent(successMessages: ArrayList<String>, errorMessages: ArrayList<String>) {
        logoutSyncErrorEvent.postValue(Event(
            Pair(successMessages, errorMessages)))
    }

    /**
     * The fault text is passed through unchanged as the remote wipe payload.
     */
    fun completedRemoteWipeEvent(fault : String) {
        remoteWipeEvent.postValue(Event(fault))
    }

    fun syncCancelled(messages: ArrayList<String>) {
        syncCancelledEvent.postValue(Event(messages))
    }

    /**
     * Looks the user up by name on the IO dispatcher and posts its primary key; the returned Job
     * lets callers wait or cancel.
     */
    fun getUserId(username: String) = viewModelScope.launch(Dispatchers.IO) {
        val user = RepositoriesObject.userRepository.getUser(username)
        userIdLoadEvent.postValue(Event(user.primaryKey))
    }

    /**
     * The holder parameter defaults to the shared RepositoriesObject, so another holder can be
     * passed in, for example in tests.
     */
    fun startHeartbeat(username: String, holder: RepositoriesHolder = RepositoriesObject) {
        viewModelScope.launch(Dispatchers.IO) {
            val user = holder.userRepository.getUser(username)
            // Users whose primary key is -1 or lower get no heartbeat, and nothing is posted.
            if (user.primaryKey > -1) {
                val companyInfo = holder.companyInfoRepository.getCompanyInfo()
                val dynamicAttributes = companyInfo.dynamicAttributes
                // Tracking is enabled only when the attribute is present and its string is exactly
                // "1"; a missing attribute yields false.
                val enabled = dynamicAttributes.firstOrNull { it.attributeName == "user_location_tracking_status" }?.value?.asString == "1"
                val heartbeatApiUrl = dynamicAttributes.firstOrNull { it.attributeName == "user_location_tracking_url" }?.value?.asString
                val heartbeatInterval = dynamicAttributes.firstOrNull { it.attributeName == "user_location_tracking_interval" }?.value?.asString
                // The config is posted even when tracking is disabled; the enabled flag travels inside it.
                if (!heartbeatApiUrl.isNullOrEmpty() && !heartbeatInterval.isNullOrEmpty()) {
                    // The interval attribute is taken as whole minutes and turned into
                    // milliseconds: "5" becomes 5 * 60 * 1000 = 300000.
                    val heartbeatConfig = HeartbeatConfig(enabled, heartbeatApiUrl, username, user.primaryKey, user.profileId, heartbeatInterval.toInt() * 60L * 1000L)
                    heartbeatConfigLoadedEvent.postValue(Event(heartbeatConfig))
                }
            }
        }
    }

    fun switchUser() {
        switchUserEvent.postValue(Event(true))
    }

    /**
     * Runs the delete-token use case with a null argument and posts no event when it finishes.
     */
    fun clearStoredAccessToken() {
        viewModelScope.launch(Dispatchers.IO) {
            val useCase = UseCasesFactoryImp.createDeleteLocalAccessTokenUseCase()
            useCase.execute(null)
        }
    }

    /**
     * The caller's success messages are echoed back beside the logout result, so the observer can
     * report both together.
     */
    fun logoutApi(username: String, password: String, server: String, params: LogoutParams, successMessages: ArrayList<String>) {
        viewModelScope.launch (Dispatchers.IO) {
            val result: LocalResponse<Boolean> = SyncStepHelper.logout(params, username, password, server)
            logoutCompletedEvent.postValue(Event(Pair(successMessages, result)))
        }
    }
}
