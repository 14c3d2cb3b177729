/*
 * Fetches one page of options for a single option list, passing the token, list id, limit and
 * offset straight to the endpoint, with the call wrapped by safeCall from the base repository.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.optionlistoption

import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.OptionParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.Option
import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.OptionOnlineRepository

class OptionApiRepository(private val endpoints: ApiEndpoints) : BaseApiRepository(), OptionOnlineRepository {

    override suspend fun get(params: OptionParams): ApiResponse<List<Option>> {
        // params.token is asserted non-null, so a missing token throws a NullPointerException
        // before the request is made.
        return safeCall {
            endpoints.getOptions(
                params.token!!,
                params.optionListId,
                params.limit,
                params.offset
            )
        }
    }
}
