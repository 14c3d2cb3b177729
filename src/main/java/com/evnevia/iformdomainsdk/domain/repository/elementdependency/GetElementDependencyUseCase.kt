/*
 * Loads element dependencies for the given params the same way the element loader does. The paging
 * base class holds the access-token use case and its params, execute starts its pagingCall, and
 * apiCall fetches from the dependency repository.
 */
package com.evnevia.iformdomainsdk.domain.repository.elementdependency

import com.evnevia.iformdomainsdk.domain.ElementDependencyParams
import com.evnevia.iformdomainsdk.domain.apicalls.PagingApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

internal class GetElementDependencyUseCase(
    private val elementDependencyOnlineRepository: ElementDependencyOnlineRepository,
    accessTokenUseCase: ApiUseCase<AccessTokenParams, StoredAccessToken>,
    accessTokenParams: AccessTokenParams
) : PagingApiCall<ElementDependencyParams, ElementDependency>(accessTokenUseCase, accessTokenParams), ApiUseCase<ElementDependencyParams, List<ElementDependency>> {

    override suspend fun execute(params: ElementDependencyParams): LocalResponse<List<ElementDependency>> {
        // Starts from a fresh empty list on every execute, so earlier results are never mixed into
        // a new call.
        return pagingCall(arrayListOf(), params)
    }

    override suspend fun apiCall(params: ElementDependencyParams): ApiResponse<List<ElementDependency>> {
        // Hands the repository's response back unchanged.
        return elementDependencyOnlineRepository.get(params)
    }
}
