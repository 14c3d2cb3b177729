/*
 * Requests a private cloud token from the server with the same PrivateCloudParams the local store
 * reads by, returning PrivateCloudTokenResponse.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud

import com.evnevia.iformdomainsdk.domain.PrivateCloudParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.Get

interface PrivateCloudTokenOnlineRepository : Get<PrivateCloudParams, ApiResponse<PrivateCloudTokenResponse>>
