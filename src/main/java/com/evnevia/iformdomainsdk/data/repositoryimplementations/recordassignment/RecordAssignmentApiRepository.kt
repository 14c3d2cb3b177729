/*
 * Deletes record assignments on the server. The assignment ids in RecordAssignmentParams become an
 * id filter string. That string goes with the token and user id to
 * ApiEndpoints.deleteRecordAssignments inside BaseApiRepository.safeCall, whose ApiResponse is
 * returned unchanged.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.recordassignment

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.RecordAssignmentParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.recordassignment.RecordAssignmentOnlineRepository

internal class RecordAssignmentApiRepository(
    private val endpoints: ApiEndpoints
) : BaseApiRepository(),
    RecordAssignmentOnlineRepository {

    override suspend fun delete(params: RecordAssignmentParams): ApiResponse<List<JsonObject>> {
        // Filter of the form id((="1")|(="2"))
        val where = StringBuilder("id(")
        // Empty for the first id so no leading "|" is written; ids [4, 8] give id((="4")|(="8")),
        // and an empty id list gives id().
        var separator = ""

        for (id in params.assignmentIds) {
            where.append(separator).append("(=\"$id\")")
            separator = "|"
        }

        where.append(")")

        return safeCall {
            endpoints.deleteRecordAssignments(
                token = params.token!!,
                userId = params.userId!!,
                fields = where.toString()
            )
        }
    }
}
