/*
 * Sends a login with LoginParams through an Update call; the reply is a raw JsonObject inside
 * ApiResponse.
 */
package com.evnevia.iformdomainsdk.domain.repository.userlogin

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.LoginParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.Update

interface UserLoginOnlineRepository : Update<LoginParams, ApiResponse<JsonObject>>
