/*
 * Carries one field's value for a record upload; Gson writes each property under its
 * @SerializedName key, and extension and encoding default to null.
 */
package com.evnevia.iformdomainsdk.domain.repository.record

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UploadFieldBody(
        @Expose @SerializedName("element_id") val elementId: String,
        @Expose @SerializedName("value") val value: String,
        @Expose @SerializedName("extension") val extension: String? = null,
        @Expose @SerializedName("encoding") val encoding: String? = null
)
