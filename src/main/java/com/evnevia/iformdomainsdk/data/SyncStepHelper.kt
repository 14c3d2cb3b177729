/*
 * Builds and runs the SDK's sync steps, with one suspend entry point per operation: assigned
 * records, company info, lookup headers, option lists, pages and elements, the user header, users,
 * login, logout, removing record assignments and media upload. Each function first reads
 * Iform.context and throws if it is null. It then asks a UseCasesFactory for the use cases it
 * needs, passing the username, password and server plus the caller's databases or directories, and
 * hands them to the matching sync step. It returns whatever that step's perform() returns. No
 * state is kept between calls, so the SQLiteDatabase handles, files and factory all belong to the
 * caller.
 */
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
 * Has no fields, and every function constructs a new sync step object on each call, so nothing
 * built during one call is held for the next.
 */
object SyncStepHelper {

    /**
     * Downloads and processes the given record assignments. DownloadAndProcessRecordUseCase
     * receives the caller's callback, a RecordSqlRepository over userDatabase, and
     * SyncErrorLogger. assignedRecords reaches AssignedRecordSyncStep unchanged, even when it is
     * empty.
     */
    suspend fun downloadAssignedRecords(
        username: String,
        password: String,
        server: String,
        callback: AssignedRecordCallback,
        userDatabase: SQLiteDatabase,
        companyDatabase: SQLiteDatabase,
        mediaDir: File,
        assignedRecords: List<RecordAssignment>,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ): List<Long> {
        // Fails fast with IllegalArgumentException when Iform.context is null, before any use
        // case, repository or step is constructed. Every function in this object opens with the
        // same guard, so Iform.init(context) must run before any of them.
        val context = Iform.context ?: throw IllegalArgumentException(
            "SDK not initialized. You must call Iform.init(context) before using the SDK")

        // Processing and deletion share the same userDatabase and mediaDir, so records and their
        // media files are written to and removed from one place. Only the processing use case also
        // gets companyDatabase.
        val downloadAndProcessUseCase = DownloadAndProcessRecordUseCase(
            useCasesFactory.createDownloadRecordUseCase(context, username, password, server),
            useCasesFactory.createProcessRecordUseCase(
                context,
                username,
                password,
                server,
                userDatabase,
                companyDatabase,
                mediaDir
            ),
            useCasesFactory.createDeleteRecordUseCase(userDatabase, mediaDir),
            RecordSqlRepository(userDatabase),
            callback,
            SyncErrorLogger
        )

        // The prepare use case is built with the same userDatabase and mediaDir as the
        // download-and-process use case above. The result is the List<Long> from
        // AssignedRecordSyncStep.perform().
        return AssignedRecordSyncStep(
            useCasesFactory.createPrepareRecordAssignmentsUseCase(userDatabase, mediaDir),
            downloadAndProcessUseCase,
            assignedRecords
        ).perform()
    }

    /**
     * Only the download use case comes from the factory here. The CompanyInfoLocalRepository is
     * supplied by the caller rather than built from a database, and both go to
     * CompanyInfoSyncStep.
     */
    suspend fun downloadCompanyInfo(
        repo: CompanyInfoLocalRepository,
        username: String,
        password: String,
        server: String,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ): LocalResponse<CompanyInfo> {
        val context = Iform.context ?: throw IllegalArgumentException(
            "SDK not initialized. You must call Iform.init(context) before using the SDK")

        // Needs only the context and credentials. Nothing database-related is given to the
        // download use case.
        val downloadCompanyInfoUseCase = useCasesFactory.createDownloadCompanyInfoUseCase(
            context,
            username,
            password,
            server
        )

        // The LocalResponse<CompanyInfo> is returned as perform() produces it, without being
        // inspected here.
        return CompanyInfoSyncStep(
            downloadCompanyInfoUseCase, repo
        ).perform()
    }

    /**
     * Lookup headers are written through a LookupApiSqliteHelper wrapped around userDatabase.
     */
    suspend fun downloadLookupHeader(
        pageIds: List<Long>,
        username: String,
        password: String,
        server: String,
        userDatabase: SQLiteDatabase,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ): LookupHeaderSyncStepReturnData {
        val context = Iform.context ?: throw IllegalArgumentException(
            "SDK not initialized. You must call Iform.init(context) before using the SDK")

        // The download use case gets no database. userDatabase is used only for the helper passed
        // to the step below.
        val downloadLookupHeaderUseCase = useCasesFactory.createDownloadLookupHeaderUseCase(
            context,
            username,
            password,
            server
        )

        // A new LookupApiSqliteHelper is constructed on each call. pageIds goes to the step
        // unchanged, so an empty list reaches LookupHeaderSyncStep as empty.
        return LookupHeaderSyncStep(
            downloadLookupHeaderUseCase, LookupApiSqliteHelper(userDatabase), pageIds
        ).perform()
    }

    /**
     * Fetches and processes option lists for optionListIds and returns nothing. Two fetch use
     * cases are built from credentials alone. The option-list processor gets only userDatabase,
     * while the options processor also gets the callback, attachmentDir and companyDatabase.
     */
    suspend fun downloadOptionLists(
        username: String,
        password: String,
        server: String,
        optionListIds: List<Long>,
        callback: ProcessingCallback,
        attachmentDir: File,
        userDatabase: SQLiteDatabase,
        companyDatabase: SQLiteDatabase,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ) {
        val context = Iform.context ?: throw IllegalArgumentException(
            "SDK not initialized. You must call Iform.init(context) before using the SDK")

        // Every constructor argument is positional, in this order: ids, then get and process
        // option lists, then get and process options, then Dispatchers.IO followed by
        // Dispatchers.Default. Reordering two same-typed arguments would still compile.
        val optionListSyncStep = OptionListSyncStep(
            optionListIds,
            useCasesFactory.createGetOptionListsUseCase(
                context,
                username,
                password,
                server
            ),
            useCasesFactory.createProcessOptionListsUseCase(
                userDatabase
            ),
            useCasesFactory.createGetOptionsUseCase(
                context,
                username,
                password,
                server
            ),
            useCasesFactory.createProcessOptionsUseCase(
                context,
                username,
                password,
                server,
                callback,
                attachmentDir,
                userDatabase,
                companyDatabase
            ),
            Dispatchers.IO,
            Dispatchers.Default
        )

        // Suspends until the step completes. Nothing here catches exceptions, so any failure from
        // perform() reaches the caller.
        optionListSyncStep.perform()
    }

    /**
     * Only the elements processing use case gets the callback. packageName is passed only to the
     * pages processing use case.
     */
    suspend fun downloadPagesAndElements(
        username: String,
        password: String,
        server: String,
        packageName: String,
        pageIds: List<Long>,
        lookupPageIds: List<Long>,
        isSub: Boolean,
        callback: ProcessingCallback,
        attachmentDir: File,
        userDatabase: SQLiteDatabase,
        companyDatabase: SQLiteDatabase,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ) {
        // Checked before pageIds or lookupPageIds are read, so an uninitialized SDK fails here
        // even when both lists are empty.
        val context = Iform.context ?: throw IllegalArgumentException(
            "SDK not initialized. You must call Iform.init(context) before using the SDK")

        // pageIds and lookupPageIds are both List<Long> and are passed by position. If they were
        // swapped, the code would still compile. The same applies to the IO and Default
        // dispatchers at the end.
        val pagesElementsSyncStep = PagesElementsSyncStep(
            pageIds,
            lookupPageIds,
            isSub,
            useCasesFactory.createGetPagesUseCase(
                context,
                username,
                password,
                server
            ),
            useCasesFactory.createProcessPagesUseCase(
                context,
                username,
                password,
                server,
                packageName,
                attachmentDir,
                userDatabase,
                companyDatabase
            ),
            useCasesFactory.createGetElementsUseCase(
                context,
                username,
                password,
                server
            ),
            useCasesFactory.createProcessElementsUseCase(
                context,
                username,
                password,
                server,
                attachmentDir,
                callback,
                userDatabase,
                companyDatabase
            ),
            Dispatchers.IO,
            Dispatchers.Default
        )

        // The function returns Unit. Any value produced by perform() is discarded, and its
        // exceptions propagate uncaught.
        pagesElementsSyncStep.perform()
    }

    /**
     * Header processing writes through both userDatabase and companyDatabase. The result is wrapped
     * in a LocalResponse instead of being thrown.
     */
    suspend fun downloadUserHeader(
        username: String,
        password: String,
        server: String,
        userDatabase: SQLiteDatabase,
        companyDatabase: SQLiteDatabase,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ): LocalResponse<ProcessedHeaderData> {
        val context = Iform.context ?: throw IllegalArgumentException(
            "SDK not initialized. You must call Iform.init(context) before using the SDK")

        // Only the context and credentials go to the download use case. Both databases are
        // reserved for the processing use case built below.
        val downloadUserHeaderUseCase = useCasesFactory.createDownloadUserHeaderUseCase(
            context,
            username,
            password,
            server
        )

        // The download use case is the first argument and the processing use case the second. The
        // processing use case is built from the two databases alone, without credentials or
        // context.
        return UserHeaderSyncStep(
            downloadUserHeaderUseCase,
            useCasesFactory.createUserHeaderProcessingUseCase(userDatabase, companyDatabase)
        ).perform()
    }

    /**
     * currentUserId is a Long but currentUserVersion is an Int. Both values, together with
     * profileId, go to the save use case, not to UsersSyncStep itself. The Int result comes
     * straight from UsersSyncStep.perform().
     */
    suspend fun downloadUsers(
        username: String,
        password: String,
        server: String,
        profileId: Long,
        currentUserId: Long,
        currentUserVersion: Int,
        userIds: List<Long>,
        userGroupsAsUsers: List<User>,
        userDatabase: SQLiteDatabase,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ): Int {
        val context = Iform.context ?: throw IllegalArgumentException(
            "SDK not initialized. You must call Iform.init(context) before using the SDK")

        // The download use case receives no profileId or current-user values. Those go only to the
        // save use case in the step below.
        val downloadUsersUseCase = useCasesFactory.createDownloadUsersUseCase(
            context,
            username,
            password,
            server
        )

        // Both userIds and userGroupsAsUsers are passed to the step unchanged.
        return UsersSyncStep(
            downloadUsersUseCase,
            useCasesFactory.createSaveUsersUseCase(
                userDatabase,
                profileId,
                currentUserId,
                currentUserVersion
            ),
            userIds,
            userGroupsAsUsers
        ).perform()
    }

    /**
     * Runs UserLoginSyncStep with loginParams and returns its LocalResponse<Boolean> unchanged.
     * Unlike the sync functions above, it involves no database, directory or callback.
     */
    suspend fun login(
        loginParams: LoginParams,
        username: String,
        password: String,
        server: String,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ): LocalResponse<Boolean> {
        val context = Iform.context ?: throw IllegalArgumentException(
            "SDK not initialized. You must call Iform.init(context) before using the SDK")

        val userLoginUseCase = useCasesFactory.createUserLoginUseCase(
            context,
            username,
            password,
            server
        )

        // The use case is the first argument and loginParams the second. The credentials reach
        // only the use case, never the step directly.
        return UserLoginSyncStep(
            userLoginUseCase, loginParams
        ).perform()
    }

    /**
     * Mirrors login. A logout use case built from context and credentials goes with logoutParams
     * to UserLogoutSyncStep, and its LocalResponse<Boolean> is returned unchanged.
     */
    suspend fun logout(
        logoutParams: LogoutParams,
        username: String,
        password: String,
        server: String,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ): LocalResponse<Boolean> {
        val context = Iform.context ?: throw IllegalArgumentException(
            "SDK not initialized. You must call Iform.init(context) before using the SDK")

        val userLogoutUseCase = useCasesFactory.createUserLogoutUseCase(
            context,
            username,
            password,
            server
        )

        return UserLogoutSyncStep(
            userLogoutUseCase, logoutParams
        ).perform()
    }

    /**
     * Runs RemoveAssignedRecordsSyncStep for recordAssignmentIds. Only the context and credentials
     * go to the use case, and no database or media directory is passed in from this function.
     */
    suspend fun removeRecordAssignments(
        username: String,
        password: String,
        server: String,
        recordAssignmentIds: List<Long>,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ) {
        val context = Iform.context ?: throw IllegalArgumentException(
            "SDK not initialized. You must call Iform.init(context) before using the SDK")

        // The ids go to the step, not to the use case. That leaves the use case independent of
        // which assignments are removed in a given call.
        val removeStep = RemoveAssignedRecordsSyncStep(
            useCasesFactory.createRemoveRecordAssignmentsUseCase(
                context,
                username,
                password,
                server
            ),
            recordAssignmentIds
        )

        // Any value perform() returns is dropped, since this function returns Unit. Exceptions
        // from the step are not caught.
        removeStep.perform()
    }

    /**
     * pageId, recordId and isRecordAssigned go to MediaUploadSyncStep, not to the use case. The use
     * case only gets mediaDir and userDatabase. The Pair is returned exactly as perform() produces
     * it.
     */
    suspend fun uploadMedia(
        username: String,
        password: String,
        server: String,
        pageId: Long,
        recordId: Long,
        isRecordAssigned: Boolean,
        mediaDir: File,
        userDatabase: SQLiteDatabase,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ): Pair<Int, List<UploadedMedia>> {
        // The guard runs before mediaDir or userDatabase is handed to the factory. An
        // uninitialized SDK therefore fails without either being used.
        val context = Iform.context ?: throw IllegalArgumentException(
            "SDK not initialized. You must call Iform.init(context) before using the SDK")

        // This is the only use case built here. It receives the credentials together with mediaDir
        // and userDatabase, and the per-record arguments follow it in the step's constructor.
        return MediaUploadSyncStep(
            useCasesFactory.createMediaPrepareAndUploadUseCase(
                context,
                username,
                password,
                server,
                mediaDir,
                userDatabase
            ),
            pageId,
            recordId,
            isRecordAssigned
        ).perform()
    }
}
