/*
 * Runs the paging machinery of PagingApiCall over OptionOnlineRepository. execute starts it
 * through pagingCall, and apiCall is the per-request step the base class is given. The
 * access-token use case and its params go straight to the base class and are not used here.
 */
package com.evnevia.iformdomainsdk.domain.repository.optionlistoptions

import com.evnevia.iformdomainsdk.domain.OptionParams
import com.evnevia.iformdomainsdk.domain.apicalls.PagingApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

/**
 * Downloads all options of one option list, page by page (like GetElementsUseCase).
 */
internal class GetOptionsUseCase(
    private val optionOnlineRepository: OptionOnlineRepository,
    accessTokenUseCase: ApiUseCase<AccessTokenParams, StoredAccessToken>,
    accessTokenParams: AccessTokenParams
) : PagingApiCall<OptionParams, Option>(accessTokenUseCase, accessTokenParams), ApiUseCase<OptionParams, List<Option>> {

    /**
     * Passes a new empty list on each call, so no list is shared between executions; the result
     * returns as a LocalResponse.
     */
    override suspend fun execute(params: OptionParams): LocalResponse<List<Option>> {
        return pagingCall(arrayListOf(), params)
    }

    /**
     * Forwards params to the repository unchanged and returns its ApiResponse as it is; it sets no
     * token or offset itself.
     */
    override suspend fun apiCall(params: OptionParams): ApiResponse<List<Option>> {
        return optionOnlineRepository.get(params)
    }
}
