/*
 * Gathers device and app details, plus an optional user id and token, for logging in.
 */
package com.evnevia.iformdomainsdk.domain

import com.evnevia.iformdomainsdk.domain.repository.userlogin.UserLoginRequestBody

data class LoginParams(
    val deviceId: String,
    val deviceModel: String,
    val systemVersion: String,
    val applicationName: String,
    val appVersion: String,
    val notificationToken: String,
    var userId: Long? = null,
    override var token: String? = null
) : BaseParams(token) {

    /**
     * Copies the six device and app fields into the request body and fixes the OS name as Android;
     * userId and token are not carried over.
     */
    fun toLoginRequestBody(): UserLoginRequestBody {
        return UserLoginRequestBody(
            deviceId = deviceId,
            deviceModel = deviceModel,
            systemVersion = systemVersion,
            applicationName = applicationName,
            appVersion = appVersion,
            notificationToken = notificationToken,
            osName = "Android"
        )
    }
}
