/*
 * Sends a logout with LogoutParams through an Update call; the reply is a raw JsonObject inside
 * ApiResponse.
 */
package com.evnevia.iformdomainsdk.domain.repository.userlogout

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.LogoutParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.Update

interface UserLogoutOnlineRepository : Update<LogoutParams, ApiResponse<JsonObject>>
