package com.dalledor.apps.apisdk.ResponseObjects

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * An element as the REST API answers it; only its id and dynamic attributes are read.
 */
data class Element(
    @SerializedName("id") val id: Long,
    @SerializedName("dynamic_attributes") val dynamicAttributes: List<DynamicAttribute>?
) {
    /**
     * The attributes as the JSON array that ZCElementAttribute stores.
     */
    val attributesAsJsonArray: String
        get() = Gson().toJson(dynamicAttributes)
}
