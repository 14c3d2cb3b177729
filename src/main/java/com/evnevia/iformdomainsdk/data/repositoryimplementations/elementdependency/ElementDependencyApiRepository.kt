/*
 * Fetches a page's element dependencies from the server through the Retrofit endpoints. The call
 * runs inside the base class's safeCall, so the result comes back as an ApiResponse holding a list
 * of ElementDependency.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.elementdependency

import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.ElementDependencyParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.elementdependency.ElementDependency
import com.evnevia.iformdomainsdk.domain.repository.elementdependency.ElementDependencyOnlineRepository

internal class ElementDependencyApiRepository(
    private val endpoints: ApiEndpoints
) : BaseApiRepository(),
    ElementDependencyOnlineRepository {

    override suspend fun get(elementDependencyParams: ElementDependencyParams): ApiResponse<List<ElementDependency>> {
        return safeCall {
            // The token must be set, because the !! throws NullPointerException for a null token.
            // Limit and offset pass through unchanged for paging.
            endpoints.getElementDependency(
                elementDependencyParams.token!!,
                elementDependencyParams.pageId,
                elementDependencyParams.limit,
                elementDependencyParams.offset
            )
        }
    }
}
