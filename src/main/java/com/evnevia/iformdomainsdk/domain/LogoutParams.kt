/*
 * Names the device, and optionally the user and token, for logging out.
 */
package com.evnevia.iformdomainsdk.domain

data class LogoutParams(
    val deviceId: String,
    var userId: Long? = null,
    override var token: String? = null
) : BaseParams(token)
