/*
 * Fetches a user's header from the remote API by passing the token and user id from the params to
 * the header endpoint, wrapped in the inherited safeCall so the result comes back as an
 * ApiResponse.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.userheader

import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.UserHeaderParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.userheader.UserHeader
import com.evnevia.iformdomainsdk.domain.repository.userheader.UserHeaderOnlineRepository

class UserHeaderApiRepository(private val endpoints: ApiEndpoints)
    : UserHeaderOnlineRepository, BaseApiRepository() {

    override suspend fun get(params: UserHeaderParams): ApiResponse<UserHeader> {
        return safeCall {
            // Both token and userId must be set, since the !! assertions throw
            // NullPointerException if either is null.
            endpoints.getHeaderForUser(
                params.token!!,
                params.userId!!)
        }
    }
}
