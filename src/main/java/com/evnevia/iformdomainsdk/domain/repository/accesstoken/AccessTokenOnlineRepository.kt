/*
 * Requests an access token from the server for AccessTokenParams and returns an ApiAccessToken
 * inside an ApiResponse.
 */
package com.evnevia.iformdomainsdk.domain.repository.accesstoken

import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.Get

interface AccessTokenOnlineRepository : Get<AccessTokenParams, ApiResponse<ApiAccessToken>>
