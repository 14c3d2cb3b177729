package com.dalledor.apps.apisdk.ResponseObjects

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * A page as the REST API answers it; only its dynamic attributes are read.
 */
data class Page(
    @SerializedName("dynamic_attributes") val dynamicAttributes: List<DynamicAttribute>?
) {
    /**
     * The attributes as the JSON array that ZCPageAttribute stores.
     */
    val attributesAsJsonArray: String
        get() = Gson().toJson(dynamicAttributes)
}
