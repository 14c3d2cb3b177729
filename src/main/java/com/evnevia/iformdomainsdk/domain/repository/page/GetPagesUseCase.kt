/*
 * Builds on SingleApiCall. execute hands params to the base class's tokenAndApiCall, and apiCall
 * is the request step it is given, a single PageOnlineRepository call whose ApiResponse returns
 * unchanged. Unlike GetOptionsUseCase, it runs no paging loop.
 */
package com.evnevia.iformdomainsdk.domain.repository.page

import com.evnevia.iformdomainsdk.domain.PageParams
import com.evnevia.iformdomainsdk.domain.apicalls.SingleApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

/**
 * Downloads the pages named in PageParams in one request.
 */
internal class GetPagesUseCase(
    private val pageOnlineRepository: PageOnlineRepository,
    accessTokenUseCase: ApiUseCase<AccessTokenParams, StoredAccessToken>,
    accessTokenParams: AccessTokenParams
) : SingleApiCall<PageParams, List<Page>>(accessTokenUseCase, accessTokenParams), ApiUseCase<PageParams, List<Page>> {

    /**
     * Forwards params as they are; the base class supplies any token handling.
     */
    override suspend fun apiCall(params: PageParams): ApiResponse<List<Page>> {
        return pageOnlineRepository.get(params)
    }

    /**
     * Returns LocalResponse, the ApiUseCase result type, rather than the repository's ApiResponse.
     */
    override suspend fun execute(params: PageParams): LocalResponse<List<Page>> {
        return tokenAndApiCall(params)
    }
}
