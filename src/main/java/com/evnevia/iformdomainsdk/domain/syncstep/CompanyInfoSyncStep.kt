/*
 * Downloads the company info and saves it locally on success, returning the save result. On
 * failure, the download's failure is returned unchanged and nothing is saved.
 */
package com.evnevia.iformdomainsdk.domain.syncstep

import com.evnevia.iformdomainsdk.domain.BaseParams
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfo
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfoLocalRepository

class CompanyInfoSyncStep(
        private val downloadCompanyInfoUseCase: ApiUseCase<BaseParams, CompanyInfo>,
        private val companyInfoLocalRepository: CompanyInfoLocalRepository
) : SyncStep<LocalResponse<CompanyInfo>> {

    override suspend fun perform(): LocalResponse<CompanyInfo> {
        val companyInfoResponse = downloadCompanyInfoUseCase.execute(BaseParams(null))
        // The when needs no else branch only because Success and Failure are the only cases of
        // LocalResponse, so adding another case would stop this from compiling.
        return when (companyInfoResponse) {
            is LocalResponse.Success -> companyInfoLocalRepository.save(companyInfoResponse.data)
            is LocalResponse.Failure -> companyInfoResponse
        }
    }
}
