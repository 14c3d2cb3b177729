/*
 * Fetches CompanyInfo with only the bearer token of BaseParams as input, wrapped in an
 * ApiResponse.
 */
package com.evnevia.iformdomainsdk.domain.repository.companyinfo

import com.evnevia.iformdomainsdk.domain.BaseParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.Get

interface CompanyInfoOnlineRepository : Get<BaseParams, ApiResponse<CompanyInfo>>
