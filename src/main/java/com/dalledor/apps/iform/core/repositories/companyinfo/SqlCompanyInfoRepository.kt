/*
 * Serves company info by delegating directly to the injected CompanyInfoDao, with no caching or
 * transformation.
 */
package com.dalledor.apps.iform.core.repositories.companyinfo

import com.dalledor.apps.iform.core.data.ZCCompanyInfo

class SqlCompanyInfoRepository(private val dao: CompanyInfoDao) : CompanyInfoRepository {
    override suspend fun getCompanyInfo() = dao.getCompanyInfo()
}
