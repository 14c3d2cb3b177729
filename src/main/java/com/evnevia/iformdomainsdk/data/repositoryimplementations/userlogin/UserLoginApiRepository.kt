/*
 * Sends a login request for a user. The token and user id from LoginParams go to the login
 * endpoint together with a body built by toLoginRequestBody. The call runs inside the inherited
 * safeCall and yields an ApiResponse holding raw JSON.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.userlogin

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.LoginParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.userlogin.UserLoginOnlineRepository

class UserLoginApiRepository(private val endpoints: ApiEndpoints)
    : UserLoginOnlineRepository, BaseApiRepository() {

    override suspend fun update(
        params: LoginParams
    ): ApiResponse<JsonObject> {
        return safeCall {
            // Token and userId must be non-null here, otherwise the !! assertions throw
            // NullPointerException.
            endpoints.login(
                params.token!!,
                params.userId!!,
                body = params.toLoginRequestBody()
            )
        }
    }
}
