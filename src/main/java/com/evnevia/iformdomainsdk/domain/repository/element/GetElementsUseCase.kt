/*
 * Loads elements for the given ElementParams through PagingApiCall, which is built with the
 * access-token use case and its params. execute starts the inherited pagingCall, and apiCall is
 * the override that requests elements from the online repository.
 */
package com.evnevia.iformdomainsdk.domain.repository.element

import com.evnevia.iformdomainsdk.domain.ElementParams
import com.evnevia.iformdomainsdk.domain.apicalls.PagingApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

internal class GetElementsUseCase(
    private val elementOnlineRepository: ElementOnlineRepository,
    accessTokenUseCase: ApiUseCase<AccessTokenParams, StoredAccessToken>,
    accessTokenParams: AccessTokenParams
) : PagingApiCall<ElementParams, Element>(accessTokenUseCase, accessTokenParams), ApiUseCase<ElementParams, List<Element>> {

    override suspend fun execute(params: ElementParams): LocalResponse<List<Element>> {
        // A new empty list is passed on each execute, so results from earlier calls never carry
        // over.
        return pagingCall(arrayListOf(), params)
    }

    override suspend fun apiCall(params: ElementParams): ApiResponse<List<Element>> {
        return elementOnlineRepository.get(params)
    }
}
