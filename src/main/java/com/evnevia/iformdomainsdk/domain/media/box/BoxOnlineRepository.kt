/*
 * Fetches the response for BoxParams as a raw Gson JsonObject inside an ApiResponse, with no typed
 * model parsed.
 */
package com.evnevia.iformdomainsdk.domain.media.box

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.BoxParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.Get

interface BoxOnlineRepository : Get<BoxParams, ApiResponse<JsonObject>>
