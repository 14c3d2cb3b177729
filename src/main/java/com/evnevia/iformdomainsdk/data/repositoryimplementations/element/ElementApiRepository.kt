/*
 * Fetches one page of elements for a page id from the API, using limit and offset for paging. The
 * call runs through the base class's safeCall, which yields an ApiResponse.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.element

import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.ElementParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.element.Element
import com.evnevia.iformdomainsdk.domain.repository.element.ElementOnlineRepository

class ElementApiRepository(private val endpoints: ApiEndpoints) : BaseApiRepository(),
    ElementOnlineRepository {
    /**
     * params.token must be non-null, or the !! throws a NullPointerException before any request is
     * made.
     */
    override suspend fun get(params: ElementParams): ApiResponse<List<Element>> =
        safeCall { endpoints.getElements(params.token!!, params.pageId, params.limit, params.offset) }
}
