/*
 * Fetches company info from the online repository behind an access-token step. The constructor
 * passes the access-token use case and its params up to SingleApiCall. execute hands its params to
 * the inherited tokenAndApiCall, and apiCall is the override that makes the single repository
 * request.
 */
package com.evnevia.iformdomainsdk.domain.repository.companyinfo

import com.evnevia.iformdomainsdk.domain.BaseParams
import com.evnevia.iformdomainsdk.domain.apicalls.SingleApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

internal class DownloadCompanyInfoUseCase(
    private val companyInfoOnlineRepository: CompanyInfoOnlineRepository,
    accessTokenUseCase: ApiUseCase<AccessTokenParams, StoredAccessToken>,
    accessTokenParams: AccessTokenParams
) : SingleApiCall<BaseParams, CompanyInfo>(accessTokenUseCase, accessTokenParams),
    ApiUseCase<BaseParams, CompanyInfo> {


    override suspend fun execute(params: BaseParams): LocalResponse<CompanyInfo> {
        return tokenAndApiCall(params)
    }

    override suspend fun apiCall(params: BaseParams): ApiResponse<CompanyInfo> {
        // Returns the repository's ApiResponse unchanged. No mapping or error handling happens
        // here.
        return companyInfoOnlineRepository.get(params)
    }
}
