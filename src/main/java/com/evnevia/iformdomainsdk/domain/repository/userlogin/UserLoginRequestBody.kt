/*
 * Holds the device and application details sent with a user login, with Gson mapping each property
 * to the snake_case JSON key named in its annotation.
 */
package com.evnevia.iformdomainsdk.domain.repository.userlogin

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UserLoginRequestBody(
        @SerializedName("device_id")
        @Expose
        val deviceId: String,

        @SerializedName("device_model")
        @Expose
        val deviceModel: String,

        @SerializedName("device_system_version")
        @Expose
        val systemVersion: String,

        @SerializedName("application_name")
        @Expose
        val applicationName: String,

        @SerializedName("application_version")
        @Expose
        val appVersion: String,

        @SerializedName("device_notification_token")
        @Expose
        val notificationToken: String,

        @SerializedName("os_name")
        @Expose
        val osName: String
)
