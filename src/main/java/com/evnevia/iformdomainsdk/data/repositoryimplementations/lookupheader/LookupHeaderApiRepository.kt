/*
 * Fetches a page's lookup header from the server. The local summary built by getLookupHeaderParams
 * goes in as a filter string, and safeCall wraps the endpoint call into an ApiResponse.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.lookupheader

import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.LookupHeaderParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.lookupheader.LookupHeader
import com.evnevia.iformdomainsdk.domain.repository.lookupheader.LookupHeaderOnlineRepository

class LookupHeaderApiRepository(
    private val apiEndpoints: ApiEndpoints
) : BaseApiRepository(), LookupHeaderOnlineRepository {

    override suspend fun get(params: LookupHeaderParams): ApiResponse<LookupHeader> {
        // With maxModifiedDate D and counts 3 and 8, the string becomes
        // modified_date(="D"),count_equal_mod_date(="3"),count_equal_less_mod_date(="8").
        val query: String = "modified_date(=\"${params.maxModifiedDate}\")"
            .plus(",count_equal_mod_date(=\"${params.countEqualMaxDate}\")")
            .plus(",count_equal_less_mod_date(=\"${params.countLessEqualMaxDate}\")")
        // params.token must be set before this call, since the !! throws when it is null.
        return safeCall {
            apiEndpoints.getLookupHeaderForPage(
                params.token!!,
                params.pageId,
                query
            )
        }
    }

}
