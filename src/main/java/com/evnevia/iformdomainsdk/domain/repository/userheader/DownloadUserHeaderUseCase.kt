/*
 * Fetches a UserHeader through UserHeaderOnlineRepository for the current user. The class is a
 * SingleApiCall, built from an access-token use case and its params, and also serves as an
 * ApiUseCase, whose execute entry hands off to tokenAndApiCall.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

import com.evnevia.iformdomainsdk.domain.UserHeaderParams
import com.evnevia.iformdomainsdk.domain.apicalls.SingleApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

class DownloadUserHeaderUseCase(private val userHeaderOnlineRepository: UserHeaderOnlineRepository,
                                accessTokenUseCase: ApiUseCase<in AccessTokenParams, StoredAccessToken>,
                                accessTokenParams: AccessTokenParams)
    : SingleApiCall<UserHeaderParams, UserHeader>(accessTokenUseCase, accessTokenParams),
        ApiUseCase<UserHeaderParams, UserHeader> {

    /**
     * This mutates the caller's params object, so the userId set here stays on it after the call.
     */
    override suspend fun apiCall(params: UserHeaderParams): ApiResponse<UserHeader> {
        // The request always carries the id of the current user.
        params.userId = userInfo.id
        // The repository's ApiResponse is returned unchanged, so success and error reporting come
        // from it.
        return userHeaderOnlineRepository.get(params)
    }

    /**
     * The params type is non-null, so a null can never reach this method from Kotlin callers.
     */
    override suspend fun execute(params: UserHeaderParams): LocalResponse<UserHeader> {
        return tokenAndApiCall(params!!)
    }
}
