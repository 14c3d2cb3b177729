/*
 * Looks up the Box id of the file at params.fullPath by paging through search results from
 * boxOnlineRepository. Each page first fetches a media connector token, stores it on params as a
 * bearer header and runs the search. It then checks each entry's parent chain against the path.
 * The caller's BoxParams is changed along the way: token is overwritten and offset advances by
 * limit on every page. Token, API and transport failures end the search as LocalResponse failures;
 * otherwise the result is a success whose "id" is the match, or null.
 */
package com.evnevia.iformdomainsdk.domain.media.box

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.BoxParams
import com.evnevia.iformdomainsdk.domain.MediaConnectorParams
import com.evnevia.iformdomainsdk.domain.apicalls.BaseApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.genericmedia.MediaToken

class SearchBoxForFileUseCase(
    private val boxOnlineRepository: BoxOnlineRepository,
    private val mediaConnectorTokenUseCase: ApiUseCase<in MediaConnectorParams, MediaToken>,
    accessTokenUseCase: ApiUseCase<in AccessTokenParams, StoredAccessToken>,
    accessTokenParams: AccessTokenParams
) : BaseApiCall(accessTokenUseCase, accessTokenParams), UseCase<BoxParams, LocalResponse<JsonObject>> {

    private suspend fun apiCall(params: BoxParams): ApiResponse<JsonObject> {
        return boxOnlineRepository.get(params)
    }

    private suspend fun callBox(params: BoxParams): LocalResponse<JsonObject> {
        // Stays null until an entry's rebuilt path equals fullPath, and it also ends the paging
        // loop.
        var folderId: String? = null
        // The segment count is compared with each entry's parent count; "Forms/Photos/a.jpg" gives
        // 3.
        val list = params.fullPath.split("/")
        var totalCount = 0
        do {
            // A new token is requested on every page, not once per search.
            val mediaConnectorParams =
                MediaConnectorParams(
                    accessTokenParams.username,
                    3
                )
            // A token failure ends the search and is returned to the caller.
            when (val boxToken = mediaConnectorTokenUseCase.execute(mediaConnectorParams)) {
                is LocalResponse.Success -> {
                    params.token = "Bearer ${boxToken.data.token}"
                    val searchBoxResponse = apiCall(params)
                    when (searchBoxResponse) {
                        is ApiResponse.Success -> {
                            // Number of hits across all pages; the loop goes on only while it
                            // exceeds the next offset.
                            totalCount = searchBoxResponse.data.body()!!.get("total_count").asInt
                            val entries = searchBoxResponse.data.body()!!.getAsJsonArray("entries")
                            val sb = StringBuilder()
                            for (entry in entries) {
                                sb.clear()
                                val pathCollection =
                                    entry.asJsonObject.get("path_collection").asJsonObject
                                val size = pathCollection.get("total_count").asInt
                                // The root parent stands in for the file-name segment in the
                                // count, so only entries at the same depth as fullPath are
                                // rebuilt.
                                if (list.size == size) {
                                    val pathEntries =
                                        pathCollection.get("entries").asJsonArray
                                    var separator = ""
                                    for (parent in pathEntries) {
                                        val parentID = parent.asJsonObject["id"].asString
                                        // Parent id "0" is left out, so the rebuilt path has no
                                        // leading root name, as fullPath has none.
                                        if (parentID != "0") {
                                            sb.append(separator)
                                            sb.append(parent.asJsonObject["name"].asString)
                                            separator = "/"
                                        }
                                    }
                                    // No separator before a file in the root folder.
                                    sb.append("$separator${params.query}")
                                    // Example: parents root, Forms and Photos with query "a.jpg"
                                    // rebuild to "Forms/Photos/a.jpg". A match needs query to be
                                    // the last segment of fullPath.
                                    if (sb.toString() == params.fullPath) {
                                        folderId = entry.asJsonObject["id"].asString
                                        break
                                    }
                                }
                            }
                        }
                        is ApiResponse.ApiError -> return searchBoxResponse.toLocalResponse()
                        is ApiResponse.Failure -> return searchBoxResponse.toLocalResponse()
                    }
                }
                is LocalResponse.Failure -> return boxToken
            }
            // Advances even after a match. With offset 0, limit 100 and total_count 250, pages 0,
            // 100 and 200 are read, then 250 > 300 fails and the loop ends.
            params.offset += params.limit
        } while (folderId == null && totalCount > params.offset)
        val data = JsonObject()
        // Gson stores a null folderId as JSON null, so "id" is present but null when nothing
        // matched.
        data.addProperty("id", folderId)
        return LocalResponse.Success(data)
    }

    override suspend fun execute(params: BoxParams): LocalResponse<JsonObject> {
        return callBox(params)
    }
}
