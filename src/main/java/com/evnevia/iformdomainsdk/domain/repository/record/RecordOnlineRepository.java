/*
 * Declares the remote record API. The Update call with UpdateRecordUploadParams and the Get call
 * with GetRecordParams each answer with an ApiResponse of a Gson JsonObject, and create sends
 * NewRecordUploadParams.
 */
package com.evnevia.iformdomainsdk.domain.repository.record;

import com.google.gson.JsonObject;
import com.evnevia.iformdomainsdk.domain.GetRecordParams;
import com.evnevia.iformdomainsdk.domain.NewRecordUploadParams;
import com.evnevia.iformdomainsdk.domain.UpdateRecordUploadParams;
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse;
import com.evnevia.iformdomainsdk.domain.repository.Get;
import com.evnevia.iformdomainsdk.domain.repository.Update;

import kotlin.coroutines.Continuation;

public interface RecordOnlineRepository
        extends Update<UpdateRecordUploadParams, ApiResponse<? extends JsonObject>>,
        Get<GetRecordParams, ApiResponse<? extends JsonObject>> {
    /**
     * Unlike the inherited calls, its response type is exactly ApiResponse<JsonObject> rather than
     * a wildcard subtype.
     */
    Object create(NewRecordUploadParams params,
                                     Continuation<? super ApiResponse<JsonObject>> $completion);
}
