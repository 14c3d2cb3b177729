/*
 * Fetches the dependencies of an option list for a dependency id through ApiCallsKt and wraps the
 * returned value with handleApiResponse.
 */
package com.dalledor.apps.iform.core.repositories

import com.google.gson.JsonArray
import com.dalledor.apps.apisdk.ApiCallsKt

class IFormApiRepository(private val apiCallsKt: ApiCallsKt) : BaseApiRepository(), ApiRepository {
    override suspend fun getOptionListDependencies(
        optionList: String,
        dependencyId: Long
    ): ApiResponse<JsonArray> {
        return handleApiResponse(
            apiCallsKt.getOptionListDependencies(
                optionList,
                dependencyId
            )
        )
    }
}
