/*
 * Requests a media connector token from the server with the same MediaConnectorParams the local
 * store reads by, returning MediaConnectorResponse.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.genericmedia

import com.evnevia.iformdomainsdk.domain.MediaConnectorParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.Get

interface MediaConnectorTokenOnlineRepository : Get<MediaConnectorParams, ApiResponse<MediaConnectorResponse>>
