/*
 * Runs a login through the SDK's sync helper and turns a success or failure result into a one-shot
 * event that carries a ZCLoginResponse for the UI.
 */
package com.dalledor.apps.iform.core.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dalledor.apps.iform.core.Event
import com.dalledor.apps.iform.core.data.ZCLoginResponse
import com.evnevia.iformdomainsdk.data.SyncStepHelper
import com.evnevia.iformdomainsdk.domain.LoginParams
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LoginViewModel : ViewModel() {

    val loginEvent: MutableLiveData<Event<ZCLoginResponse>> by lazy {
        initLoginEvent()
    }

    private fun initLoginEvent() = MutableLiveData<Event<ZCLoginResponse>>()

    /**
     * Runs on the IO dispatcher; the outcome arrives only through loginEvent, never as a return
     * value.
     */
    fun loginApi(username: String, password: String, server: String, params: LoginParams) {
        viewModelScope.launch(Dispatchers.IO) {
            val response = SyncStepHelper.login(params, username, password, server)
            // Success gets a fixed message and keeps whatever default response code
            // ZCLoginResponse has; a response of any other type posts nothing.
            if (response is LocalResponse.Success) {
                val zcLoginResponse = ZCLoginResponse()
                zcLoginResponse.responseMessage = "Login Successful"
                loginEvent.postValue(Event(zcLoginResponse))
            } else if(response is LocalResponse.Failure) {
                val zcLoginResponse = ZCLoginResponse()
                zcLoginResponse.responseMessage = response.message
                zcLoginResponse.responseCode = response.errorCode
                // If two logins finish before the main thread runs, only the later event is
                // delivered, because postValue keeps just the latest pending value.
                loginEvent.postValue(Event(zcLoginResponse))
            }
        }
    }

}
