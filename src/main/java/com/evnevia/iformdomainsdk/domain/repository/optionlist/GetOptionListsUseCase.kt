/*
 * Fetches option lists from the online repository through the shared access-token flow. The
 * constructor hands the access-token use case and its params to SingleApiCall, and the class fills
 * in the two halves of that contract: apiCall performs the request, and execute starts the flow.
 */
package com.evnevia.iformdomainsdk.domain.repository.optionlist

import com.evnevia.iformdomainsdk.domain.OptionListParams
import com.evnevia.iformdomainsdk.domain.apicalls.SingleApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

internal class GetOptionListsUseCase(private val optionListOnlineRepository: OptionListOnlineRepository,
                                     accessTokenUseCase: ApiUseCase<AccessTokenParams, StoredAccessToken>, accessTokenParams: AccessTokenParams)
    : SingleApiCall<OptionListParams, List<OptionList>>(accessTokenUseCase, accessTokenParams),
        ApiUseCase<OptionListParams, List<OptionList>> {

    /**
     * Supplies the raw request for SingleApiCall to run, passing the option-list params to the
     * online repository unchanged.
     */
    override suspend fun apiCall(params: OptionListParams): ApiResponse<List<OptionList>> {
        return optionListOnlineRepository.get(params)
    }

    /**
     * Goes through tokenAndApiCall instead of calling apiCall directly, so the request runs inside
     * the base class's token handling.
     */
    override suspend fun execute(params: OptionListParams): LocalResponse<List<OptionList>> {
        return tokenAndApiCall(params)
    }

}
