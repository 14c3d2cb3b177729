/*
 * Builds a field selector for the page endpoint and fetches the requested pages through safeCall.
 * The id section holds one equality filter per requested id, and the fixed column list follows it.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.page

import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.PageParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.page.Page
import com.evnevia.iformdomainsdk.domain.repository.page.PageOnlineRepository

internal class PageApiRepository(private val apiEndpoints: ApiEndpoints) : BaseApiRepository(),
    PageOnlineRepository {
    override suspend fun get(pageParams: PageParams): ApiResponse<List<Page>> {
        // Field selector: ids filtered to the requested pages, followed by the page columns
        val fieldsBuilder = StringBuilder()
            .append("id(")
        // The delimiter is empty for the first id and "|" after it, so ids 5 and 7 give
        // id((="5")|(="7")), and an empty id list gives id().
        var delimiter = ""
        pageParams.pageIds.forEach { pageId ->
            fieldsBuilder.append(delimiter)
            delimiter = ("|")
            fieldsBuilder.append(
                "(=\"$pageId\")"
            )
        }
        fieldsBuilder.append("),label,description,version,created_date,created_by,modified_date,modified_by,is_disabled,reference_id_1,reference_id_2,reference_id_3,reference_id_4,reference_id_5,icon,sort_order,page_javascript,label_icons,localizations,dynamic_attributes")
        // The token must be set before this call, because it is force-unwrapped.
        return safeCall { apiEndpoints.getPages(pageParams.token!!, fieldsBuilder.toString()) }
    }
}
