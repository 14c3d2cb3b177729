/*
 * Declares the single access point through which callers get each data repository. Most
 * repositories are exposed as properties, while the API and shared-preference repositories come
 * from functions that take a base URL or a preference file name.
 */
package com.dalledor.apps.iform.core.repositories

import com.dalledor.apps.apisdk.ApiRepository
import com.dalledor.apps.iform.core.Constants
import com.dalledor.apps.iform.core.repositories.LookupDataRepository.TempTableRepository
import com.dalledor.apps.iform.core.repositories.SharedPreferenceRepository.SharedPreferenceRepository
import com.dalledor.apps.iform.core.repositories.companyinfo.CompanyInfoRepository
import com.dalledor.apps.iform.core.repositories.filerepository.FileRepository
import com.dalledor.apps.iform.core.repositories.user.UserRepository

interface RepositoriesHolder {
    fun getApiRepository(baseUrl: String): ApiRepository

    val elementRepository: ElementRepository

    val dataFieldRepository: DataFieldRepository

    val recordRepository: RecordRepository

    val pageRepository: PageRepository

    val lookupDataRepository: TempTableRepository

    val userRepository: UserRepository

    val companyInfoRepository: CompanyInfoRepository

    /**
     * Implementations inherit this default, so a call without an argument targets
     * Constants.PREFERENCE_FILE_DEFAULT.
     */
    fun getSharedPreferenceRepository(file: String = Constants.PREFERENCE_FILE_DEFAULT): SharedPreferenceRepository

    val fileRepository: FileRepository

    val databaseRepository: DatabaseRepository
}
