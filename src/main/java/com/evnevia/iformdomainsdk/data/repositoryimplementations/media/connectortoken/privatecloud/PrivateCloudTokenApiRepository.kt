/*
 * Asks the server for a private cloud media token. get sends params.token together with the
 * parameters built by toRequestParams. The call runs inside safeCall from BaseApiRepository, which
 * produces the ApiResponse.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.media.connectortoken.privatecloud

import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.PrivateCloudParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud.PrivateCloudTokenOnlineRepository
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud.PrivateCloudTokenResponse

class PrivateCloudTokenApiRepository(private val endpoints: ApiEndpoints): BaseApiRepository(), PrivateCloudTokenOnlineRepository {

    override suspend fun get(params: PrivateCloudParams): ApiResponse<PrivateCloudTokenResponse> {
        return safeCall {
            // A null params.token makes !! throw before any request is made.
            endpoints.getPrivateMediaToken(params.token!!, params.toRequestParams())
        }
    }
}
