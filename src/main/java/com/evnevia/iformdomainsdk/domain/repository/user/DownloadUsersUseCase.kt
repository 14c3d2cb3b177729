/*
 * Downloads the user list from the online repository using the inherited SingleApiCall flow.
 * execute hands params to tokenAndApiCall. apiCall is the hook for that flow and forwards params
 * unchanged to userOnlineRepository.get. Unlike the record-assignment removal, it defines no retry
 * policy and does no error logging.
 */
package com.evnevia.iformdomainsdk.domain.repository.user

import com.evnevia.iformdomainsdk.domain.UserParams
import com.evnevia.iformdomainsdk.domain.apicalls.SingleApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

class DownloadUsersUseCase(private val userOnlineRepository: UserOnlineRepository,
                           accessTokenUseCase: ApiUseCase<AccessTokenParams, StoredAccessToken>,
                           accessTokenParams: AccessTokenParams)
    : SingleApiCall<UserParams, List<User>>(accessTokenUseCase, accessTokenParams),
    ApiUseCase<UserParams, List<User>> {

    override suspend fun apiCall(params: UserParams) : ApiResponse<List<User>> {
        return userOnlineRepository.get(params)
    }

    override suspend fun execute(params: UserParams) : LocalResponse<List<User>> {
        // The base result, success or failure, is returned as is.
        return super.tokenAndApiCall(params)
    }
}
