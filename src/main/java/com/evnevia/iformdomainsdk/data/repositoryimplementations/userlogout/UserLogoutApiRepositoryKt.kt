@file:JvmName("UserLogoutApiRepositoryKt")

package com.evnevia.iformdomainsdk.data.repositoryimplementations.userlogout

import com.evnevia.iformdomainsdk.domain.LogoutParams

/**
 * deviceAuthKey is null whenever key generation fails, but the body is still built.
 */
fun LogoutParams.toLogoutRequestBody() = UserLogoutRequestBody(
    deviceId,
    KeyGenerator.generateDeviceAuthKey(deviceId)
)
