/*
 * Shared base for the API call wrappers: it holds the access-token use case and the parameters for
 * getting a token, and tokenCall lets subclasses get a token before each request.
 */
package com.evnevia.iformdomainsdk.domain.apicalls

import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.UserInfo

abstract class BaseApiCall(private val accessTokenUseCase: ApiUseCase<AccessTokenParams, StoredAccessToken>, protected val accessTokenParams: AccessTokenParams) {
    /**
     * Subclasses set this only after a successful token fetch, so reading it before that throws.
     */
    lateinit var userInfo: UserInfo

    suspend fun tokenCall(params: AccessTokenParams): LocalResponse<StoredAccessToken> {
        return accessTokenUseCase.execute(params)
    }
}
