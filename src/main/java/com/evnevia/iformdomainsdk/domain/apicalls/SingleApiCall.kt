/*
 * Runs one authorized request. tokenAndApiCall gets a token, records the user info, and stores a
 * Bearer value in params. It then passes params to the subclass's apiCall and converts the result
 * into a LocalResponse.
 */
package com.evnevia.iformdomainsdk.domain.apicalls

import com.evnevia.iformdomainsdk.domain.BaseParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

abstract class SingleApiCall<K: BaseParams, T>(accessTokenUseCase: ApiUseCase<AccessTokenParams, StoredAccessToken>,
                                               accessTokenParams: AccessTokenParams): BaseApiCall(accessTokenUseCase, accessTokenParams) {

    suspend fun tokenAndApiCall(params: K): LocalResponse<out T> {
        val response = tokenCall(accessTokenParams)
        return when(response) {
            is LocalResponse.Success -> {
                userInfo = response.data.userInfo
                params.token = "Bearer ${response.data.accessToken}"
                apiCall(params).toLocalResponse()
            }
            is LocalResponse.Failure -> response
        }
    }

    abstract suspend fun apiCall(params: K): ApiResponse<out T>
}
