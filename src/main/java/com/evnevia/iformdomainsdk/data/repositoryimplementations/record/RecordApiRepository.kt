/*
 * Sends record create, fetch and update requests through Retrofit endpoints. Each method forwards
 * the params' token and page ID, plus a record ID or body where the endpoint takes one. Each call
 * runs inside the inherited safeCall, which turns the endpoint call into an
 * ApiResponse<JsonObject>.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.GetRecordParams
import com.evnevia.iformdomainsdk.domain.NewRecordUploadParams
import com.evnevia.iformdomainsdk.domain.UpdateRecordUploadParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.record.RecordOnlineRepository

/**
 * A http implementation of [RecordOnlineRepository].
 *
 * @property endpoints The retrofit endpoints to use for requests.
 */
class RecordApiRepository(private val endpoints: ApiEndpoints) : BaseApiRepository(),
    RecordOnlineRepository {

    /**
     * token is asserted non-null with !!, so a null token throws NullPointerException inside the
     * block given to safeCall.
     */
    override suspend fun create(params: NewRecordUploadParams): ApiResponse<JsonObject> = safeCall {
        endpoints.createRecord(params.token!!, params.pageId, params.body)
    }

    override suspend fun get(params: GetRecordParams): ApiResponse<JsonObject> = safeCall {
        endpoints.getRecord(params.token!!, params.pageId, params.recordId)
    }

    /**
     * update combines the record ID used by get with the body used by create.
     */
    override suspend fun update(params: UpdateRecordUploadParams): ApiResponse<JsonObject> =
        safeCall {
            endpoints.updateRecord(params.token!!, params.pageId, params.recordId, params.body)
        }
}
