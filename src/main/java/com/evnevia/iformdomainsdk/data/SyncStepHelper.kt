package com.evnevia.iformdomainsdk.data

import com.evnevia.iformdomainsdk.data.repositoryimplementations.lookupheader.LookupApiSqliteHelper
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.RecordSqlRepository
import com.evnevia.iformdomainsdk.domain.LoginParams
import com.evnevia.iformdomainsdk.domain.LogoutParams
import com.evnevia.iformdomainsdk.domain.UseCasesFactory
import com.evnevia.iformdomainsdk.domain.repository.AssignedRecordCallback
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.ProcessingCallback
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfo
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfoLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.record.DownloadAndProcessRecordUseCase
import com.evnevia.iformdomainsdk.domain.repository.user.User
import com.evnevia.iformdomainsdk.domain.repository.userheader.ProcessedHeaderData
import com.evnevia.iformdomainsdk.domain.repository.userheader.RecordAssignment
import com.evnevia.iformdomainsdk.domain.syncstep.AssignedRecordSyncStep
import com.evnevia.iformdomainsdk.domain.syncstep.CompanyInfoSyncStep
import com.evnevia.iformdomainsdk.domain.syncstep.LookupHeaderSyncStep
import com.evnevia.iformdomainsdk.domain.syncstep.LookupHeaderSyncStepReturnData
import com.evnevia.iformdomainsdk.domain.syncstep.MediaUploadSyncStep
import com.evnevia.iformdomainsdk.domain.syncstep.OptionListSyncStep
import com.evnevia.iformdomainsdk.domain.syncstep.PagesElementsSyncStep
import com.evnevia.iformdomainsdk.domain.syncstep.RemoveAssignedRecordsSyncStep
import com.evnevia.iformdomainsdk.domain.syncstep.UploadedMedia
import com.evnevia.iformdomainsdk.domain.syncstep.UserHeaderSyncStep
import com.evnevia.iformdomainsdk.domain.syncstep.UserLoginSyncStep
import com.evnevia.iformdomainsdk.domain.syncstep.UserLogoutSyncStep
import com.evnevia.iformdomainsdk.domain.syncstep.UsersSyncStep
import java.io.File
import kotlinx.coroutines.Dispatchers
import net.sqlcipher.database.SQLiteDatabase

/**
 * Entry points for each sync step. Every function checks SDK initialization, builds its use cases
 * through the given factory, and returns whatever the step's perform() gives back. Nothing here
 * catches exceptions, so failures from the factory or the step reach the caller. The factory
 * defaults to UseCasesFactoryImp and can be replaced with another UseCasesFactory, for example in
 * tests.
 */
object SyncStepHelper {

    suspend fun downloadAssignedRecords(
        baseUrl: String,
        appId: String,
        sessionKey: String,
        callback: AssignedRecordCallback,
        recordDb: SQLiteDatabase,
        lookupDb: SQLiteDatabase,
        mediaDir: File,
        assignedRecords: List<RecordAssignment>,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ): List<Long> {
        // This check runs before any use case is built, so nothing is created or touched unless
        // Iform.init(context) has been called. The same guard is repeated in every function.
        val context = Iform.context ?: throw IllegalArgumentException(
            "SDK not initialized. You must call Iform.init(context) before using the SDK")

        // Processing and deletion share the same recordDb and mediaDir, so records and their media
        // files are written to and removed from one place. Only the processing use case also gets
        // lookupDb.
        val downloadAndProcessUseCase = DownloadAndProcessRecordUseCase(
            useCasesFactory.createDownloadRecordUseCase(context, baseUrl, appId, sessionKey),
            useCasesFactory.createProcessRecordUseCase(
                context,
                baseUrl,
                appId,
                sessionKey,
                recordDb,
                lookupDb,
                mediaDir
            ),
            useCasesFactory.createDeleteRecordUseCase(recordDb, mediaDir),
            RecordSqlRepository(recordDb),
            callback,
            SyncErrorLogger
        )

        // The prepare use case is built with the same recordDb and mediaDir as the
        // download-and-process use case above. The result is the List<Long> from
        // AssignedRecordSyncStep.perform().
        return AssignedRecordSyncStep(
            useCasesFactory.createPrepareRecordAssignmentsUseCase(recordDb, mediaDir),
            downloadAndProcessUseCase,
            assignedRecords
        ).perform()
    }

    suspend fun downloadCompanyInfo(
        repo: CompanyInfoLocalRepository,
        baseUrl: String,
        appId: String,
        sessionKey: String,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ): LocalResponse<CompanyInfo> {
        val context = Iform.context ?: throw IllegalArgumentException(
            "SDK not initialized. You must call Iform.init(context) before using the SDK")

        val repository = useCasesFactory.createDownloadCompanyInfoUseCase(
            context,
            baseUrl,
            appId,
            sessionKey
        )

        return CompanyInfoSyncStep(
            repository, repo
        ).perform()
    }

    /**
     * Lookup headers are written through a LookupApiSqliteHelper wrapped around lookupDb.
     */
    suspend fun downloadLookupHeader(
        lookupHeaderIds: List<Long>,
        baseUrl: String,
        appId: String,
        sessionKey: String,
        lookupDb: SQLiteDatabase,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ): LookupHeaderSyncStepReturnData {
        val context = Iform.context ?: throw IllegalArgumentException(
            "SDK not initialized. You must call Iform.init(context) before using the SDK")

        val repository = useCasesFactory.createDownloadLookupHeaderUseCase(
            context,
            baseUrl,
            appId,
            sessionKey
        )

        return LookupHeaderSyncStep(
            repository, LookupApiSqliteHelper(lookupDb), lookupHeaderIds
        ).perform()
    }

    /**
     * This function returns nothing. Progress reaches the caller only through the callback, which
     * is given to the options processing use case.
     */
    suspend fun downloadOptionLists(
        baseUrl: String,
        appId: String,
        sessionKey: String,
        optionListIds: List<Long>,
        callback: ProcessingCallback,
        mediaDir: File,
        lookupDb: SQLiteDatabase,
        recordDb: SQLiteDatabase,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ) {
        val context = Iform.context ?: throw IllegalArgumentException(
            "SDK not initialized. You must call Iform.init(context) before using the SDK")

        // OptionListSyncStep takes its arguments by position. Dispatchers.IO and
        // Dispatchers.Default have the same type, so swapping them would still compile but would
        // run each part on the other dispatcher.
        val optionListSyncStep = OptionListSyncStep(
            optionListIds,
            useCasesFactory.createGetOptionListsUseCase(
                context,
                baseUrl,
                appId,
                sessionKey
            ),
            useCasesFactory.createProcessOptionListsUseCase(
                lookupDb
            ),
            useCasesFactory.createGetOptionsUseCase(
                context,
                baseUrl,
                appId,
                sessionKey
            ),
            useCasesFactory.createProcessOptionsUseCase(
                context,
                baseUrl,
                appId,
                sessionKey,
                callback,
                mediaDir,
                lookupDb,
                recordDb
            ),
            Dispatchers.IO,
            Dispatchers.Default
        )

        optionListSyncStep.perform()
    }

    /**
     * Only the elements processing use case gets the callback. formName is passed only to the
     * pages processing use case.
     */
    suspend fun downloadPagesAndElements(
        baseUrl: String,
        appId: String,
        sessionKey: String,
        formName: String,
        pageIds: List<Long>,
        elementIds: List<Long>,
        includeHidden: Boolean,
        callback: ProcessingCallback,
        mediaDir: File,
        lookupDb: SQLiteDatabase,
        recordDb: SQLiteDatabase,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ) {
        val context = Iform.context ?: throw IllegalArgumentException(
            "SDK not initialized. You must call Iform.init(context) before using the SDK")

        // pageIds and elementIds are both List<Long> and are passed by position. If they were
        // swapped, the code would still compile. The same applies to the IO and Default
        // dispatchers at the end.
        val pagesElementsSyncStep = PagesElementsSyncStep(
            pageIds,
            elementIds,
            includeHidden,
            useCasesFactory.createGetPagesUseCase(
                context,
                baseUrl,
                appId,
                sessionKey
            ),
            useCasesFactory.createProcessPagesUseCase(
                context,
                baseUrl,
                appId,
                sessionKey,
                formName,
                mediaDir,
                lookupDb,
                recordDb
            ),
            useCasesFactory.createGetElementsUseCase(
                context,
                baseUrl,
                appId,
                sessionKey
            ),
            useCasesFactory.createProcessElementsUseCase(
                context,
                baseUrl,
                appId,
                sessionKey,
                mediaDir,
                callback,
                lookupDb,
                recordDb
            ),
            Dispatchers.IO,
            Dispatchers.Default
        )

        pagesElementsSyncStep.perform()
    }

    /**
     * Header processing writes through both controlDb and lookupDb. The result is wrapped in a
     * LocalResponse instead of being thrown.
     */
    suspend fun downloadUserHeader(
        baseUrl: String,
        appId: String,
        sessionKey: String,
        controlDb: SQLiteDatabase,
        lookupDb: SQLiteDatabase,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ): LocalResponse<ProcessedHeaderData> {
        val context = Iform.context ?: throw IllegalArgumentException(
            "SDK not initialized. You must call Iform.init(context) before using the SDK")

        val repository = useCasesFactory.createDownloadUserHeaderUseCase(
            context,
            baseUrl,
            appId,
            sessionKey
        )

        return UserHeaderSyncStep(
            repository,
            useCasesFactory.createUserHeaderProcessingUseCase(controlDb, lookupDb)
        ).perform()
    }

    /**
     * fromId is a Long but toId is an Int. Both values, together with perPage, go to the save use
     * case, not to UsersSyncStep itself. The Int result comes straight from
     * UsersSyncStep.perform().
     */
    suspend fun downloadUsers(
        baseUrl: String,
        appId: String,
        sessionKey: String,
        perPage: Long,
        fromId: Long,
        toId: Int,
        userIds: List<Long>,
        previousUsers: List<User>,
        mainDb: SQLiteDatabase,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ): Int {
        val context = Iform.context ?: throw IllegalArgumentException(
            "SDK not initialized. You must call Iform.init(context) before using the SDK")

        val repository = useCasesFactory.createDownloadUsersUseCase(
            context,
            baseUrl,
            appId,
            sessionKey
        )

        // Both userIds and previousUsers are passed to the step unchanged.
        return UsersSyncStep(
            repository,
            useCasesFactory.createSaveUsersUseCase(
                mainDb,
                perPage,
                fromId,
                toId
            ),
            userIds,
            previousUsers
        ).perform()
    }

    /**
     * The outcome comes back as a LocalResponse<Boolean> from UserLoginSyncStep.
     */
    suspend fun login(
        loginParams: LoginParams,
        baseUrl: String,
        appId: String,
        sessionKey: String,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ): LocalResponse<Boolean> {
        val context = Iform.context ?: throw IllegalArgumentException(
            "SDK not initialized. You must call Iform.init(context) before using the SDK")

        val repository = useCasesFactory.createUserLoginUseCase(
            context,
            baseUrl,
            appId,
            sessionKey
        )

        return UserLoginSyncStep(
            repository, loginParams
        ).perform()
    }

    /**
     * Mirrors login. The outcome comes back as a LocalResponse<Boolean> from UserLogoutSyncStep.
     */
    suspend fun logout(
        logoutParams: LogoutParams,
        baseUrl: String,
        appId: String,
        sessionKey: String,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ): LocalResponse<Boolean> {
        val context = Iform.context ?: throw IllegalArgumentException(
            "SDK not initialized. You must call Iform.init(context) before using the SDK")

        val repository = useCasesFactory.createUserLogoutUseCase(
            context,
            baseUrl,
            appId,
            sessionKey
        )

        return UserLogoutSyncStep(
            repository, logoutParams
        ).perform()
    }

    /**
     * This function returns nothing, so callers cannot tell from the return value which
     * assignments were removed.
     */
    suspend fun removeRecordAssignments(
        baseUrl: String,
        appId: String,
        sessionKey: String,
        recordAssignmentIds: List<Long>,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ) {
        val context = Iform.context ?: throw IllegalArgumentException(
            "SDK not initialized. You must call Iform.init(context) before using the SDK")

        val removeStep = RemoveAssignedRecordsSyncStep(
            useCasesFactory.createRemoveRecordAssignmentsUseCase(
                context,
                baseUrl,
                appId,
                sessionKey
            ),
            recordAssignmentIds
        )

        removeStep.perform()
    }

    /**
     * recordId, limit and skipImages go to MediaUploadSyncStep, not to the use case. The use case
     * only gets mediaDir and recordDb. The Pair is returned exactly as perform() produces it.
     */
    suspend fun uploadMedia(
        baseUrl: String,
        appId: String,
        sessionKey: String,
        recordId: Long,
        limit: Long,
        skipImages: Boolean,
        mediaDir: File,
        recordDb: SQLiteDatabase,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ): Pair<Int, List<UploadedMedia>> {
        val context = Iform.context ?: throw IllegalArgumentException(
            "SDK not initialized. You must call Iform.init(context) before using the SDK")

        return MediaUploadSyncStep(
            useCasesFactory.createMediaPrepareAndUploadUseCase(
                context,
                baseUrl,
                appId,
                sessionKey,
                mediaDir,
                recordDb
            ),
            recordId,
            limit,
            skipImages
        ).perform()
    }
}
