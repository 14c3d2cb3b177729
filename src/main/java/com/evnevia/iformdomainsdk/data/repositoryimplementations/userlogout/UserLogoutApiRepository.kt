/*
 * Sends a logout request. The token and user id from LogoutParams go to the logout endpoint inside
 * safeCall, and the body carries the device id plus the encrypted key produced by KeyGenerator.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.userlogout

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.LogoutParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.userlogout.UserLogoutOnlineRepository

class UserLogoutApiRepository(private val endpoints: ApiEndpoints)
    : UserLogoutOnlineRepository, BaseApiRepository() {

    override suspend fun update(
        params: LogoutParams
    ): ApiResponse<JsonObject> {
        return safeCall {
            endpoints.logout(
                params.token!!,
                params.userId!!,
                body = params.toLogoutRequestBody()
            )
        }
    }
}

/**
 * If key generation fails, the body holds a null key, but an uninitialized Iform still throws from
 * here.
 */
fun LogoutParams.toLogoutRequestBody() = UserLogoutRequestBody(
    deviceId,
    KeyGenerator.generateDeviceAuthKey(deviceId)
)
