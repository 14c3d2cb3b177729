/*
 * Fetches a LookupHeader online; the access-token use case and its params are handed to the
 * SingleApiCall base at construction. execute runs the inherited request flow, and apiCall
 * supplies the repository call.
 */
package com.evnevia.iformdomainsdk.domain.repository.lookupheader

import com.evnevia.iformdomainsdk.domain.BaseParams
import com.evnevia.iformdomainsdk.domain.LookupHeaderParams
import com.evnevia.iformdomainsdk.domain.apicalls.SingleApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

class DownloadLookupHeaderUseCase(private val lookupHeaderOnlineRepository: LookupHeaderOnlineRepository,
                                  accessTokenUseCase: ApiUseCase<AccessTokenParams, StoredAccessToken>,
                                  accessTokenParams: AccessTokenParams) :
    SingleApiCall<LookupHeaderParams, LookupHeader>(accessTokenUseCase, accessTokenParams),
    ApiUseCase<LookupHeaderParams, LookupHeader> {


    /**
     * Overrides the SingleApiCall hook: the params go unchanged to the repository, and its
     * ApiResponse is returned as is.
     */
    override suspend fun apiCall(params: LookupHeaderParams): ApiResponse<LookupHeader> {
        return lookupHeaderOnlineRepository.get(params)
    }


    /**
     * Returns the inherited tokenAndApiCall result directly; this class does no mapping from
     * ApiResponse to LocalResponse itself.
     */
    override suspend fun execute(param: LookupHeaderParams): LocalResponse<LookupHeader> {
        return tokenAndApiCall(param)
    }

}
