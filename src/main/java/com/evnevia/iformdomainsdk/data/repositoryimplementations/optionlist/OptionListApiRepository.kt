/*
 * Builds a field-selection query for the requested option list ids and fetches the matching option
 * lists through the API endpoints, with the call wrapped by safeCall from the base repository.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.optionlist

import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.OptionListParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.optionlist.OptionList
import com.evnevia.iformdomainsdk.domain.repository.optionlist.OptionListOnlineRepository

class OptionListApiRepository(private val endpoints: ApiEndpoints) : BaseApiRepository(), OptionListOnlineRepository {
    override suspend fun get(params: OptionListParams): ApiResponse<List<OptionList>> {
        val query = StringBuilder()
        query.append("id(")
        var idSeparator = ""
        // Each id is quoted and joined with a pipe, so ids 5 and 9 give id((="5")|(="9")). An
        // empty id list leaves id() with nothing inside. A null token throws on the !! below,
        // before any request is made.
        for (id in params.optionListIds) {
            query.append(idSeparator)
            query.append("(=\"" + id + "\")")
            idSeparator = "|"
        }
        query.append("),version,created_date,created_by,modified_date,modified_by,reference_id,option_icons")
        return safeCall {
            endpoints.getOptionLists(
                params.token!!,
                query.toString()
            )
        }
    }
}
