/*
 * Deletes record assignments described by RecordAssignmentParams online; the server's reply comes
 * back as raw Gson JsonObjects inside ApiResponse.
 */
package com.evnevia.iformdomainsdk.domain.repository.recordassignment

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.RecordAssignmentParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.Delete

interface RecordAssignmentOnlineRepository : Delete<RecordAssignmentParams, ApiResponse<List<JsonObject>>>
