/*
 * Fetches company info from the server with the token carried in BaseParams, and safeCall turns
 * the call into an ApiResponse.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.companyinfo

import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.BaseParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfo
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfoOnlineRepository

class CompanyInfoApiRepository(private val endpoints: ApiEndpoints) : BaseApiRepository(), CompanyInfoOnlineRepository {
    override suspend fun get(params: BaseParams): ApiResponse<CompanyInfo> {
        // params.token must be set; a null token throws from !! inside the safeCall block.
        return safeCall { endpoints.getCompanyInfo(params.token!!) }
    }
}
