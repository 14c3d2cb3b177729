/*
 * Declares the remote media upload: an Update that takes MediaUploadParams and answers with an
 * ApiResponse holding a Gson JsonObject.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.upload;

import com.google.gson.JsonObject;
import com.evnevia.iformdomainsdk.domain.MediaUploadParams;
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse;
import com.evnevia.iformdomainsdk.domain.repository.Update;

public interface MediaOnlineRepository
        extends Update<MediaUploadParams, ApiResponse<? extends JsonObject>> {
}
