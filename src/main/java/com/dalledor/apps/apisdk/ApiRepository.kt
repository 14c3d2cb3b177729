package com.dalledor.apps.apisdk

import com.google.gson.JsonElement

interface ApiRepository {
    /** Posts JSON to a full URL (the feedback webhook) and returns the reply text. */
    suspend fun post(url: String, data: JsonElement): ApiResponse<String>
}
