/*
 * Fetches an access token from the server through ApiEndpoints by sending an OAuth password grant
 * with fixed client credentials and the caller's username and password. The call runs inside
 * safeCall from BaseApiRepository, which yields the ApiResponse.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.accesstoken

import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenOnlineRepository
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.ApiAccessToken

class AccessTokenApiRepository(private val apiEndpoints: ApiEndpoints) : BaseApiRepository(), AccessTokenOnlineRepository {

    /**
     * Only the username and password are taken from params; the grant type and client credentials
     * never change.
     */
    override suspend fun get(params: AccessTokenParams): ApiResponse<ApiAccessToken> {
        return safeCall {
            // OAuth password grant with the app's client credentials
            apiEndpoints.getAccessToken("password", "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", params.username, params.password)
        }
    }
}
