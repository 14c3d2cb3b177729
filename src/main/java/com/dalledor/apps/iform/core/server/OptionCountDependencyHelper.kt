/*
 * For each option list id in the map, fetches a fresh access token, requests that list's
 * dependency data with it as a bearer token, and parses it with OptionListDependencyParser against
 * the caller's OptionCountData set. The parsed dependencies are then saved through
 * ElementDependencyRepository. If the token request, the fetch or the save fails, every page in
 * that list's data set is marked failed. Only the token and fetch error responses are added to the
 * returned list, so an empty result does not mean every save succeeded.
 */
package com.dalledor.apps.iform.core.server

import com.google.gson.JsonArray
import com.dalledor.apps.apisdk.AccessToken
import com.dalledor.apps.iform.core.repositories.AccessTokenRepository
import com.dalledor.apps.iform.core.repositories.ApiRepository
import com.dalledor.apps.iform.core.repositories.ApiResponse
import com.dalledor.apps.iform.core.repositories.ElementDependencyRepository
import com.dalledor.apps.iform.core.repositories.ElementRepository
import com.dalledor.apps.iform.core.repositories.PageRepository

class OptionCountDependencyHelper(
    private val elementRepo: ElementRepository,
    private val elementDependencyRepository: ElementDependencyRepository,
    private val apiRepo: ApiRepository,
    private val accessTokenRepo: AccessTokenRepository,
    private val pageRepo: PageRepository,
    private val username: String,
    private val password: String
) {
    suspend fun createOptionCountDependencies(optionCountDependencyDataByOptionListId: Map<Long, Set<OptionCountData>>): List<ApiResponse<*>> {
        var apiRsp: ApiResponse<*>
        val results = mutableListOf<ApiResponse<*>>()
        if (optionCountDependencyDataByOptionListId.size > 0) {
            for (entry in optionCountDependencyDataByOptionListId.entries) {
                var optionListId = entry.key
                // The token is requested inside the loop, so a token failure affects only this
                // entry's pages and the loop still moves on to the next list.
                val accessTokenRsp = accessTokenRepo.getAccessToken(username, password)
                if (accessTokenRsp is ApiResponse.Success) {
                    val token = accessTokenRsp.data as AccessToken
                    val bearerToken = "Bearer " + token.accessToken

                    // Get the option list dependency data from the server
                    apiRsp = apiRepo.getOptionListDependencies(bearerToken, optionListId)

                    if (apiRsp is ApiResponse.Success) {
                        val responseDataJson = apiRsp.data as JsonArray
                        val dataSet = entry.value
                        val parser = OptionListDependencyParser(elementRepo)
                        val dependencies = parser.parse(responseDataJson, dataSet)
                        // A successful list adds its dependencies but nothing to the returned
                        // results; dependencies that could not be saved mark its pages failed.
                        if (!elementDependencyRepository.createDependencies(dependencies)) {
                            resetForApiError(pageRepo, entry.value)
                        }
                    } else if (apiRsp is ApiResponse.ApiError || apiRsp is ApiResponse.Failure) {
                        resetForApiError(pageRepo, entry.value)
                        results.add(apiRsp)
                    }
                } else if (accessTokenRsp is ApiResponse.ApiError || accessTokenRsp is ApiResponse.Failure) {
                    resetForApiError(pageRepo, entry.value)
                    results.add(accessTokenRsp)
                }
            }
        }
        return results
    }

    /**
     * Calls updateForFailedApiResponse once per OptionCountData, so two entries with the same
     * pageId update that page twice. An empty set changes nothing.
     */
    private suspend fun resetForApiError(repository: PageRepository, dataSet: Set<OptionCountData>) {
        for (data in dataSet) {
            repository.updateForFailedApiResponse(data.pageId)
        }
    }
}
