/*
 * Posts JSON data to the given URL through ApiCallsKt.postFeedback and returns the ApiResponse
 * that safeCall builds.
 */
package com.dalledor.apps.apisdk

import com.google.gson.JsonElement

class IformApiRepository(private val apiCallsKt: ApiCallsKt
): BaseApiRepository(), ApiRepository {

    override suspend fun post(url: String, data: JsonElement) = safeCall {
        apiCallsKt.postFeedback(url, data)
    }

}
