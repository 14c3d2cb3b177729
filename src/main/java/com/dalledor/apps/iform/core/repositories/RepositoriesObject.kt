/*
 * Implements the repository holder as a process-wide singleton backed by lazily built SQL and
 * Android repositories. Each exposed property forwards to a private lazy field, so a repository
 * and its DAO are built on first read and then reused for every later read. The element DAO comes
 * from the application instance and is shared by the element and data-field repositories. API and
 * shared-preference repositories are instead created anew on each call. Because the lazy
 * initializers call EMApplication.getInstance(), the application must exist before any repository
 * is first read.
 */
package com.dalledor.apps.iform.core.repositories

import com.dalledor.apps.apisdk.ApiCallsKt
import com.dalledor.apps.apisdk.ApiRepository
import com.dalledor.apps.apisdk.IformApiRepository
import com.dalledor.apps.apisdk.RetrofitClient
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.repositories.LookupDataRepository.SqlTempTableRepository
import com.dalledor.apps.iform.core.repositories.LookupDataRepository.TempTableRepository
import com.dalledor.apps.iform.core.repositories.SharedPreferenceRepository.AndroidSharedPreferenceRepository
import com.dalledor.apps.iform.core.repositories.SharedPreferenceRepository.SharedPreferenceRepository
import com.dalledor.apps.iform.core.repositories.companyinfo.CompanyInfoRepository
import com.dalledor.apps.iform.core.repositories.companyinfo.SqlCompanyInfoDao
import com.dalledor.apps.iform.core.repositories.companyinfo.SqlCompanyInfoRepository
import com.dalledor.apps.iform.core.repositories.elementattributes.ElementAttributeDao
import com.dalledor.apps.iform.core.repositories.elementattributes.SqlElementAttributeRepository
import com.dalledor.apps.iform.core.repositories.filerepository.AndroidFileRepository
import com.dalledor.apps.iform.core.repositories.filerepository.FileRepository
import com.dalledor.apps.iform.core.repositories.user.SqlUserDao
import com.dalledor.apps.iform.core.repositories.user.SqlUserRepository
import com.dalledor.apps.iform.core.repositories.user.UserRepository

import org.threeten.bp.Clock

object RepositoriesObject : RepositoriesHolder {

    /**
     * Builds a fresh IformApiRepository per call, wrapping a Retrofit proxy for the ApiCallsKt
     * interface made by the client for the given base URL.
     */
    override fun getApiRepository(baseUrl: String): ApiRepository =
        IformApiRepository(RetrofitClient.getRetrofitClient(baseUrl).create(ApiCallsKt::class.java))

    /**
     * The attribute repository and, through elementDao, the element repository share this DAO instance.
     */
    internal val elementAttributeDao: ElementAttributeDao by lazy { EMApplication.getInstance().elementAttributeDao() }
    /**
     * Kotlin's default lazy is synchronized, so concurrent first reads still yield one DAO
     * instance, which elementRepo and dataFieldRepo both receive.
     */
    internal val elementDao: ElementDao by lazy { EMApplication.getInstance().elementDao() }
    private val elementAttributeRepo: SqlElementAttributeRepository by lazy {
        SqlElementAttributeRepository(
            elementAttributeDao
        )
    }
    private val elementDependencyRepo: ElementDependencyRepository by lazy {
        SqlElementDependencyRepository(
            SqlElementDependencyDao()
        )
    }
    private val elementRepo: ElementRepository by lazy {
        SqlElementRepository(
            elementDao
        )
    }
    /**
     * The getter returns the lazy field rather than building a new repository, so every caller
     * gets the same instance.
     */
    override val elementRepository: ElementRepository
        get() = elementRepo

    private val dataFieldRepo: DataFieldRepository by lazy {
        SqlDataFieldRepository(
            SqlDataFieldDao(elementDao)
        )
    }
    override val dataFieldRepository: DataFieldRepository
        get() = dataFieldRepo

    private val recordRepo: RecordRepository by lazy {
        SqlRecordRepository(
            SqlRecordDao()
        )
    }
    override val recordRepository: RecordRepository
        get() = recordRepo

    private val pageRepo: PageRepository by lazy { SqlPageRepository(SqlPageDao()) }
    override val pageRepository: PageRepository
        get() = pageRepo

    private val tempTableRepo: TempTableRepository by lazy {
        SqlTempTableRepository(
            EMApplication.getInstance().tempTableDao()
        )
    }
    override val lookupDataRepository: TempTableRepository
        get() = tempTableRepo

    private val userRepo: UserRepository by lazy { SqlUserRepository(SqlUserDao()) }
    override val userRepository: UserRepository
        get() = userRepo

    private val companyInfoRepo: CompanyInfoRepository by lazy {
        SqlCompanyInfoRepository(
            SqlCompanyInfoDao()
        )
    }
    override val companyInfoRepository: CompanyInfoRepository
        get() = companyInfoRepo

    /**
     * Not cached: each call wraps the application context and the named file in a new
     * AndroidSharedPreferenceRepository, and the default file name comes from the interface
     * declaration.
     */
    override fun getSharedPreferenceRepository(file: String): SharedPreferenceRepository =
        AndroidSharedPreferenceRepository(
            EMApplication.getInstance().applicationContext,
            file
        )

    private val fileRepo: FileRepository by lazy {
        // Clock.systemDefaultZone() reads the default time zone when this lazy runs, so the file
        // repository keeps that zone even if the device zone changes later.
        AndroidFileRepository(EMApplication.getInstance().applicationContext, Clock.systemDefaultZone())
    }
    override val fileRepository: FileRepository
        get() = fileRepo

    private val databaseRepo: DatabaseRepository by lazy {
        SqlDatabaseRepository()
    }
    override val databaseRepository: DatabaseRepository
        get() = databaseRepo
}
