package com.evnevia.iformdomainsdk.domain.repository.userlogin

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.LoginParams
import com.evnevia.iformdomainsdk.domain.apicalls.SingleApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

class UserLoginUseCase(
        private val loginOnlineRepository: UserLoginOnlineRepository,
        accessTokenUseCase: ApiUseCase<in AccessTokenParams, StoredAccessToken>,
        accessTokenParams: AccessTokenParams
) : SingleApiCall<LoginParams, JsonObject>(accessTokenUseCase, accessTokenParams), ApiUseCase<LoginParams, JsonObject> {

    /**
     * The userId on the caller's params object is overwritten in place with userInfo.id
     * before the update. Any id the caller set is ignored, and the change is still visible on that
     * object afterwards.
     */
    override suspend fun apiCall(params: LoginParams): ApiResponse<JsonObject> {
        params.userId = userInfo.id
        return loginOnlineRepository.update(params)
    }

    /**
     * Callers go through execute, which returns a LocalResponse. apiCall returns the raw
     * ApiResponse and is handed to the inherited tokenAndApiCall.
     */
    override suspend fun execute(params: LoginParams): LocalResponse<JsonObject> {
        return tokenAndApiCall(params)
    }
}
