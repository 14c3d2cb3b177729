/*
 * Wraps suspending sync operations in runBlocking so that callers can run them synchronously, and
 * every public method blocks the calling thread until its coroutine finishes. Most methods pass
 * the credentials and server straight to SyncStepHelper, adding databases and folders taken from
 * EMApplication. Sync errors collected by SyncErrorLogger are read with getFailures and reset with
 * clearSyncErrorLog. getTimeOutInterval reads company info through the injected holder.
 * getOptionCountDependencies builds its own Retrofit client and repositories on each call.
 */
package com.dalledor.apps.iform.core.server

import android.content.Context

import com.dalledor.apps.apisdk.ApiCallsKt
import com.dalledor.apps.apisdk.RetrofitClient
import com.dalledor.apps.iform.core.Constants
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.activities.LifeCycleComponent
import com.dalledor.apps.iform.core.repositories.ApiResponse
import com.dalledor.apps.iform.core.repositories.IFormApiRepository
import com.dalledor.apps.iform.core.repositories.IformAccessTokenRepository
import com.dalledor.apps.iform.core.repositories.RepositoriesHolder
import com.dalledor.apps.iform.core.repositories.RepositoriesObject
import com.dalledor.apps.iform.core.repositories.SqlElementDao
import com.dalledor.apps.iform.core.repositories.SqlElementDependencyDao
import com.dalledor.apps.iform.core.repositories.SqlElementDependencyRepository
import com.dalledor.apps.iform.core.repositories.SqlElementRepository
import com.dalledor.apps.iform.core.repositories.SqlPageDao
import com.dalledor.apps.iform.core.repositories.SqlPageRepository
import com.dalledor.apps.iform.core.repositories.elementattributes.SqlElementAttributeDao
import com.dalledor.apps.iform.core.repositories.user.UserRepository
import com.evnevia.iformdomainsdk.data.SyncErrorLogger
import com.evnevia.iformdomainsdk.data.SyncStepHelper
import com.evnevia.iformdomainsdk.domain.LoginParams
import com.evnevia.iformdomainsdk.domain.repository.AssignedRecordCallback
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.ProcessingCallback
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfo
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfoLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.user.User
import com.evnevia.iformdomainsdk.domain.repository.userheader.ProcessedHeaderData
import com.evnevia.iformdomainsdk.domain.repository.userheader.RecordAssignment
import com.evnevia.iformdomainsdk.domain.syncstep.LookupHeaderSyncStepReturnData
import com.evnevia.iformdomainsdk.domain.syncstep.UploadedMedia

import kotlin.Pair

import kotlinx.coroutines.runBlocking

/**
 * The holder defaults to the RepositoriesObject singleton, and only getTimeOutInterval reads from
 * it. A different holder can be passed in to change where company info comes from.
 */
public class SyncLifeCycleComponent(private val holder: RepositoriesHolder = RepositoriesObject) :
LifeCycleComponent() {

    /**
     * Empties the SyncErrorLogger store that getFailures reads, so failures from an earlier run
     * are not reported again.
     */
    fun clearSyncErrorLog() {
        runBlocking {
            SyncErrorLogger.clear()
        }
    }

    /**
     * The records are written through the writeable database, with media files going to the media
     * folder. The helper's list of ids is returned unchanged.
     */
    fun downloadAssignedRecords(
        username: String,
        password: String,
        server: String,
        callback: AssignedRecordCallback,
        assignedRecords: List<RecordAssignment>
    ): List<Long> = runBlocking {
        SyncStepHelper.downloadAssignedRecords(
            username,
            password,
            server,
            callback,
            EMApplication.getWriteableDatabase(),
            EMApplication.getCompanyInfoReadableDatabase(),
            EMApplication.getMediaFolder(),
            assignedRecords
        )
    }

    fun downloadCompanyInfo(
        localRepo: CompanyInfoLocalRepository,
        username: String,
        password: String,
        server: String
    ): LocalResponse<CompanyInfo> = runBlocking {
        SyncStepHelper.downloadCompanyInfo(localRepo, username, password, server)
    }

    /**
     * Unlike the other download steps, this one is given EMApplication.getDatabase() rather than
     * the writeable database.
     */
    fun downloadLookupHeader(
        pageIds: List<Long>,
        username: String,
        password: String,
        server: String
    ): LookupHeaderSyncStepReturnData = runBlocking {
        SyncStepHelper.downloadLookupHeader(
            pageIds,
            username,
            password,
            server,
            EMApplication.getDatabase()
        )
    }

    /**
     * Returns nothing itself; progress is reported only through the callback.
     */
    fun downloadOptionLists(
        username: String, password: String, server: String,
        optionListIds: List<Long>, callback: ProcessingCallback
    ): Unit = runBlocking {
        SyncStepHelper.downloadOptionLists(
            username,
            password,
            server,
            optionListIds,
            callback,
            EMApplication.getAttachmentFolder(),
            EMApplication.getWriteableDatabase(),
            EMApplication.getCompanyInfoReadableDatabase()
        )
    }

    fun downloadPagesElements(
        username: String, password: String, server: String,
        pageIds: List<Long>, lookupPageIds: List<Long>, isSub: Boolean,
        callback: ProcessingCallback
    ): List<String> {
        // Passes the package name from Constants and the isSub flag through to the helper, along
        // with both page id lists.
        runBlocking {
            SyncStepHelper.downloadPagesAndElements(
                username,
                password,
                server,
                Constants.PACKAGE_NAME,
                pageIds,
                lookupPageIds,
                isSub,
                callback,
                EMApplication.getAttachmentFolder(),
                EMApplication.getWriteableDatabase(),
                EMApplication.getCompanyInfoReadableDatabase()
            )
        }
        return emptyList<String>()
    }

    /**
     * Returns whatever SyncErrorLogger has gathered since the last clearSyncErrorLog call.
     */
    fun getFailures(): List<LocalResponse.Failure> = runBlocking {
        SyncErrorLogger.getErrors()
    }

    fun getOptionCountDependencies(
        context: Context,
        username: String,
        password: String,
        serverName: String,
        data: Map<Long, Set<OptionCountData>>
    ): List<ApiResponse<*>> = runBlocking {
        val apiCalls: ApiCallsKt =
            RetrofitClient.getRetrofitClient("https://$serverName").create(ApiCallsKt::class.java)
        // Every repository here is newly constructed on each call and none is taken from holder.
        // The SQL DAOs are built without arguments.
        val sqlAttributeDao = SqlElementAttributeDao()
        val elementRepository = SqlElementRepository(SqlElementDao(sqlAttributeDao))
        val elementDependencyDao = SqlElementDependencyDao()
        val elementDependencyRepository = SqlElementDependencyRepository(elementDependencyDao)
        val apiRepository = IFormApiRepository(apiCalls)
        // The token repository is the only dependency that needs the Android context.
        val tokenRepository = IformAccessTokenRepository(apiCalls, context)
        val pageRepository = SqlPageRepository(SqlPageDao())
        val optionCountDependencyHelper =
            OptionCountDependencyHelper(
                elementRepository,
                elementDependencyRepository,
                apiRepository,
                tokenRepository,
                pageRepository,
                username,
                password
            )

        // The helper's list of API responses is the block's value and becomes the method's return
        // value.
        optionCountDependencyHelper.createOptionCountDependencies(data)
    }

    fun getTimeOutInterval(): Long = runBlocking {
        // Looks for a dynamic attribute named exactly "user_mobile_timeout_interval" and reads its
        // value as a string. A missing attribute or a null value leaves timeoutInterval null.
        val companyInfo = holder.companyInfoRepository.getCompanyInfo()
        val timeoutInterval =
            companyInfo.dynamicAttributes.find { it.attributeName == "user_mobile_timeout_interval" }
                ?.value
                ?.asString
        // Both a null and an empty string yield -1. A non-numeric string makes toInt throw a
        // NumberFormatException.
        if (timeoutInterval.isNullOrEmpty()) {
            -1L
        } else {
            // The attribute is given in hours; convert to milliseconds
            timeoutInterval.toInt() * 60L * 60L * 1000L
        }
    }

    fun getUserHeader(
        username: String,
        password: String,
        server: String
    ): LocalResponse<ProcessedHeaderData> = runBlocking {
        // The processed header is built from the writeable database together with the company info
        // database.
        SyncStepHelper.downloadUserHeader(
            username,
            password,
            server,
            EMApplication.getWriteableDatabase(),
            EMApplication.getCompanyInfoReadableDatabase()
        )
    }

    fun getUsers(
        username: String, password: String, server: String,
        profileId: Long, currentUserId: Long, currentUserVersion: Int,
        userIds: List<Long>, userGroupsAsUsers: List<User>
    ): Int = runBlocking {
        // The helper receives the current user's id and version alongside the requested user ids
        // and the groups represented as users. Its Int result is returned as is.
        SyncStepHelper.downloadUsers(
            username,
            password,
            server,
            profileId,
            currentUserId,
            currentUserVersion,
            userIds,
            userGroupsAsUsers,
            EMApplication.getWriteableDatabase()
        )
    }

    fun removeAssignments(
        username: String,
        password: String,
        server: String,
        assignmentIds: List<Long>
    ): Unit = runBlocking {
        // No database or folder is passed, so this step works only with the server.
        SyncStepHelper.removeRecordAssignments(username, password, server, assignmentIds)
    }

    /**
     * Returns true only when the offered version is strictly newer than the stored one. For
     * example, with stored version 3, version 4 gives true while version 3 gives false.
     */
    fun shouldDownloadUser(id: Long, version: Int, userRepository: UserRepository): Boolean =
        runBlocking {
            val user = userRepository.getUser(id)
            version > user.version
        }

    fun uploadMedia(
        username: String, password: String, server: String, pageId: Long, recordId: Long,
        recordIsAssigned: Boolean
    ): Pair<Int, List<UploadedMedia>> = runBlocking {
        // The media folder and the default database are passed. The Pair is the kotlin.Pair
        // imported above.
        SyncStepHelper.uploadMedia(
            username,
            password,
            server,
            pageId,
            recordId,
            recordIsAssigned,
            EMApplication.getMediaFolder(),
            EMApplication.getDatabase()
        )
    }

    fun userLogin(
        username: String, password: String, server: String,
        params: LoginParams
    ): LocalResponse<Boolean> = runBlocking {
        // Note that the helper takes the login params first and the credentials after them, in a
        // different order from this method's signature.
        SyncStepHelper.login(params, username, password, server)
    }
}
