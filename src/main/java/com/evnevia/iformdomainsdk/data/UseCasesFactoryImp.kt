/*
 * Builds the SDK's use-case objects by wiring network, encrypted SQLite, shared-preferences and
 * file-system repositories into each use case's constructor. The network-backed factories create
 * an ApiEndpoints for the given server, build a GetAccessTokenUseCase over that same endpoints
 * object, and hand it to the target use case together with AccessTokenParams made from the
 * caller's username and password. The local factories take open SQLiteDatabase handles and
 * directories and build SQL or file repositories over them. Several factories call others:
 * createMediaPrepareAndUploadUseCase, createPrepareRecordAssignmentsUseCase,
 * createProcessRecordUseCase and createSearchBoxForFileUseCase all reuse sibling factories. Only
 * createDeleteLocalAccessTokenUseCase depends on Iform.context, which must be set before it is
 * called.
 */
package com.evnevia.iformdomainsdk.data

import android.content.Context

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.data.media.box.BoxApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.accesstoken.AccessTokenApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.accesstoken.AccessTokenSharedPrefsRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.companyinfo.CompanyInfoApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.datafield.DatafieldSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.element.AttachmentFileSystemRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.element.ElementApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.element.ElementDynamicAttributeSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.element.ElementLocalizationSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.element.ElementSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.elementdependency.ElementDependencyApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.elementdependency.ElementDependencySqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.lookupheader.LookupHeaderApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.media.MediaApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.media.MediaFileSystemRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.media.connectortoken.genericmedia.MediaConnectorTokenApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.media.connectortoken.genericmedia.MediaConnectorTokenSharedPrefsRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.media.connectortoken.privatecloud.PrivateCloudTokenApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.media.connectortoken.privatecloud.PrivateCloudTokenSharedPrefsRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.optionlist.OptionListApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.optionlist.OptionListSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.optionlistoption.OptionApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.optionlistoption.OptionLocalizationSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.optionlistoption.OptionSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.page.PageApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.page.PageAttributeUserPrefsSharedPrefRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.page.PageDynamicAttributeSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.page.PageLocalizationSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.page.PageSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.pagegroup.PageGroupSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.postprocessing.PostProcessingSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.RecordApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.RecordSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.recordassignment.RecordAssignmentApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.user.UserApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.user.UserSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.usergroup.UserGroupSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.userheader.UserHeaderApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.userlogin.UserLoginApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.userlogout.UserLogoutApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.userpage.UserPageSqlRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.data.retrofit.RetrofitClient
import com.evnevia.iformdomainsdk.domain.BaseParams
import com.evnevia.iformdomainsdk.domain.BoxParams
import com.evnevia.iformdomainsdk.domain.ElementParams
import com.evnevia.iformdomainsdk.domain.GetRecordParams
import com.evnevia.iformdomainsdk.domain.LoginParams
import com.evnevia.iformdomainsdk.domain.LogoutParams
import com.evnevia.iformdomainsdk.domain.LookupHeaderParams
import com.evnevia.iformdomainsdk.domain.MediaConnectorParams
import com.evnevia.iformdomainsdk.domain.MediaUploadParams
import com.evnevia.iformdomainsdk.domain.NewRecordUploadParams
import com.evnevia.iformdomainsdk.domain.OptionListParams
import com.evnevia.iformdomainsdk.domain.OptionParams
import com.evnevia.iformdomainsdk.domain.PageParams
import com.evnevia.iformdomainsdk.domain.PrivateCloudParams
import com.evnevia.iformdomainsdk.domain.RecordAssignmentParams
import com.evnevia.iformdomainsdk.domain.UpdateRecordUploadParams
import com.evnevia.iformdomainsdk.domain.UseCasesFactory
import com.evnevia.iformdomainsdk.domain.UserHeaderParams
import com.evnevia.iformdomainsdk.domain.UserParams
import com.evnevia.iformdomainsdk.domain.media.DownloadMediaUseCase
import com.evnevia.iformdomainsdk.domain.media.MediaType
import com.evnevia.iformdomainsdk.domain.media.ProcessMediaUseCase
import com.evnevia.iformdomainsdk.domain.media.box.SearchBoxForFileUseCase
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.ProcessingCallback
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.DeleteLocalAccessTokenUseCase
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.GetAccessTokenUseCase
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfo
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.DownloadCompanyInfoUseCase
import com.evnevia.iformdomainsdk.domain.repository.element.Element
import com.evnevia.iformdomainsdk.domain.repository.element.GetElementsUseCase
import com.evnevia.iformdomainsdk.domain.repository.element.ProcessElementsUseCase
import com.evnevia.iformdomainsdk.domain.repository.elementdependency.GetElementDependencyUseCase
import com.evnevia.iformdomainsdk.domain.repository.lookupheader.DownloadLookupHeaderUseCase
import com.evnevia.iformdomainsdk.domain.repository.lookupheader.LookupHeader
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.genericmedia.GetMediaConnectorTokenUseCase
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.genericmedia.MediaToken
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud.GetPrivateCloudTokenUseCase
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud.PrivateCloudToken
import com.evnevia.iformdomainsdk.domain.repository.media.upload.MediaPrepareAndUploadUseCase
import com.evnevia.iformdomainsdk.domain.repository.media.upload.MediaUploadUseCase
import com.evnevia.iformdomainsdk.domain.repository.media.upload.PrepareMediaForUploadUseCase
import com.evnevia.iformdomainsdk.domain.repository.media.upload.PrepareMediaParams
import com.evnevia.iformdomainsdk.domain.repository.media.upload.PreparedMedia
import com.evnevia.iformdomainsdk.domain.repository.optionlist.GetOptionListsUseCase
import com.evnevia.iformdomainsdk.domain.repository.optionlist.OptionList
import com.evnevia.iformdomainsdk.domain.repository.optionlist.ProcessOptionListsUseCase
import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.GetOptionsUseCase
import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.Option
import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.ProcessOptionsUseCase
import com.evnevia.iformdomainsdk.domain.repository.page.GetPagesUseCase
import com.evnevia.iformdomainsdk.domain.repository.page.Page
import com.evnevia.iformdomainsdk.domain.repository.page.ProcessPagesUseCase
import com.evnevia.iformdomainsdk.domain.repository.record.CreateRecordUseCase
import com.evnevia.iformdomainsdk.domain.repository.record.DeleteRecordUseCase
import com.evnevia.iformdomainsdk.domain.repository.record.DownloadAndProcessParams
import com.evnevia.iformdomainsdk.domain.repository.record.DownloadFieldFactory
import com.evnevia.iformdomainsdk.domain.repository.record.DownloadRecordUseCase
import com.evnevia.iformdomainsdk.domain.repository.record.PrepareRecordAssignmentsUseCase
import com.evnevia.iformdomainsdk.domain.repository.record.ProcessRecordParams
import com.evnevia.iformdomainsdk.domain.repository.record.ProcessRecordUseCase
import com.evnevia.iformdomainsdk.domain.repository.record.ProcessedChildRecord
import com.evnevia.iformdomainsdk.domain.repository.record.UpdateRecordUseCase
import com.evnevia.iformdomainsdk.domain.repository.recordassignment.RemoveRecordAssignmentsUseCase
import com.evnevia.iformdomainsdk.domain.repository.user.DownloadUsersUseCase
import com.evnevia.iformdomainsdk.domain.repository.user.SaveUsersUseCase
import com.evnevia.iformdomainsdk.domain.repository.user.User
import com.evnevia.iformdomainsdk.domain.repository.userheader.DownloadUserHeaderUseCase
import com.evnevia.iformdomainsdk.domain.repository.userheader.ProcessedHeaderData
import com.evnevia.iformdomainsdk.domain.repository.userheader.RecordAssignment
import com.evnevia.iformdomainsdk.domain.repository.userheader.UserHeader
import com.evnevia.iformdomainsdk.domain.repository.userheader.UserHeaderProcessingUseCase
import com.evnevia.iformdomainsdk.domain.repository.userlogin.UserLoginUseCase
import com.evnevia.iformdomainsdk.domain.repository.userlogout.UserLogoutUseCase
import com.evnevia.iformdomainsdk.domain.syncstep.UploadedMedia

import java.io.File

import kotlinx.coroutines.Dispatchers

import net.sqlcipher.database.SQLiteDatabase

import okio.BufferedSource

/**
 * Singleton implementation of UseCasesFactory. It declares no fields, so no state is carried from
 * one factory call to the next here; each call constructs new use-case and repository objects,
 * while names such as MediaHelperImpl, SyncErrorLogger and Base64FileEncoderImpl are passed as
 * they stand rather than constructed. The factory never opens or closes the SQLiteDatabase handles
 * it receives; their lifetime stays with the caller.
 */
object UseCasesFactoryImp : UseCasesFactory {
    /**
     * Network-backed factory pattern shared by most methods below: one ApiEndpoints per call, a
     * token use case built over it, and credentials fixed into AccessTokenParams. The returned use
     * case keeps those credentials for its whole life, so a changed password or server needs a
     * freshly created use case.
     */
    override fun createDownloadUserHeaderUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<UserHeaderParams, UserHeader> {
        // The same endpoints instance feeds both the user-header repository and the token use
        // case, so the header request and any token request it triggers are sent to the same
        // server string.
        val apiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        val accessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)
        // Username and password are captured here in plain form and passed on; the factory itself
        // does not check them, so empty strings reach the token use case unchanged.
        val accessTokenParams = AccessTokenParams(username, password)

        return DownloadUserHeaderUseCase(
            UserHeaderApiRepository(apiEndpoints),
            accessTokenUseCase,
            accessTokenParams
        )
    }

    /**
     * Same wiring as the user-header factory, with UserApiRepository as the online source and a
     * list of User as the result.
     */
    override fun createDownloadUsersUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<UserParams, List<User>> {
        val apiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        val accessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)
        val accessTokenParams = AccessTokenParams(username, password)

        return DownloadUsersUseCase(
            UserApiRepository(apiEndpoints),
            accessTokenUseCase,
            accessTokenParams
        )
    }

    /**
     * The one factory that takes no Context argument; it reads the context stored on Iform
     * instead, so it fails if called before that value has been set.
     */
    override fun createDeleteLocalAccessTokenUseCase(): UseCase<Nothing?, Unit> {
        // A null Iform.context throws IllegalArgumentException with the message below instead of
        // returning a use case, so callers see the failure at creation time rather than on first
        // execution.
        val context = Iform.context
            ?: throw IllegalArgumentException("SDK not initialized. You must call IformDomain.init(context) before using the SDK")
        // Only the shared-preferences token store is wired in; no network repository is involved,
        // so running this use case affects local state only.
        return DeleteLocalAccessTokenUseCase(
            AccessTokenSharedPrefsRepository(context)
        )
    }

    /**
     * Local-only: no server or credentials are involved. profileId, currentUserId and
     * currentUserVersion are fixed at construction and apply to every list saved by this instance.
     */
    override fun createSaveUsersUseCase(
        userDatabase: SQLiteDatabase,
        profileId: Long,
        currentUserId: Long,
        currentUserVersion: Int
    ): UseCase<List<User>, Int> {
        // UserSqlRepository wraps the caller's userDatabase handle directly; the same handle may
        // be shared with other use cases built from this factory.
        return SaveUsersUseCase(
            userLocalRepository = UserSqlRepository(userDatabase),
            profileId = profileId,
            currentUserId = currentUserId,
            currentUserVersion = currentUserVersion
        )
    }

    /**
     * Same credential and endpoints wiring as above, with LookupHeaderApiRepository as the online
     * source.
     */
    override fun createDownloadLookupHeaderUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<LookupHeaderParams, LookupHeader> {
        val apiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        val accessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)
        val accessTokenParams = AccessTokenParams(username, password)

        return DownloadLookupHeaderUseCase(
            LookupHeaderApiRepository(apiEndpoints),
            accessTokenUseCase,
            accessTokenParams
        )
    }

    /**
     * Same wiring; the parameter type is BaseParams rather than a dedicated params class.
     */
    override fun createDownloadCompanyInfoUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<BaseParams, CompanyInfo> {
        val apiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        val accessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)
        val accessTokenParams = AccessTokenParams(username, password)

        return DownloadCompanyInfoUseCase(
            CompanyInfoApiRepository(apiEndpoints),
            accessTokenUseCase,
            accessTokenParams
        )
    }

    /**
     * Same wiring for downloading pages; the downloaded List<Page> is the input type of the use
     * case built by createProcessPagesUseCase.
     */
    override fun createGetPagesUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<PageParams, List<Page>> {
        val apiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        val accessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)
        val accessTokenParams = AccessTokenParams(username, password)

        return GetPagesUseCase(
            PageApiRepository(apiEndpoints),
            accessTokenUseCase,
            accessTokenParams
        )
    }

    /**
     * Same wiring for elements; its List<Element> result, paired with a Page, is the input shape
     * taken by the createProcessElementsUseCase use case.
     */
    override fun createGetElementsUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<ElementParams, List<Element>> {
        val apiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        val accessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)
        val accessTokenParams = AccessTokenParams(username, password)

        return GetElementsUseCase(
            ElementApiRepository(apiEndpoints),
            accessTokenUseCase,
            accessTokenParams
        )
    }

    /**
     * Same wiring for option lists; the result type matches the input of the
     * createProcessOptionListsUseCase use case.
     */
    override fun createGetOptionListsUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<OptionListParams, List<OptionList>> {
        val apiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        val accessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)
        val accessTokenParams = AccessTokenParams(username, password)

        return GetOptionListsUseCase(
            OptionListApiRepository(apiEndpoints),
            accessTokenUseCase,
            accessTokenParams
        )
    }

    /**
     * Same wiring for options; the createProcessOptionsUseCase use case takes these options paired
     * with their OptionList.
     */
    override fun createGetOptionsUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<OptionParams, List<Option>> {
        val apiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        val accessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)
        val accessTokenParams = AccessTokenParams(username, password)

        return GetOptionsUseCase(
            OptionApiRepository(apiEndpoints),
            accessTokenUseCase,
            accessTokenParams
        )
    }

    /**
     * Returns the record as a raw JsonObject; the ProcessRecordParams taken by the
     * createProcessRecordUseCase use case is a separate type, so any conversion between the two
     * happens outside this factory.
     */
    override fun createDownloadRecordUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<GetRecordParams, JsonObject> {
        val apiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        val accessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)
        val accessTokenParams = AccessTokenParams(username, password)

        // Each record factory constructs its own RecordApiRepository over its own endpoints
        // object; no repository instance is shared between download, create and update.
        return DownloadRecordUseCase(
            RecordApiRepository(apiEndpoints),
            accessTokenUseCase,
            accessTokenParams
        )
    }

    /**
     * Same wiring for uploads; this factory is also called from
     * createMediaPrepareAndUploadUseCase, so both paths produce identically configured upload use
     * cases.
     */
    override fun createMediaUploadUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<MediaUploadParams, JsonObject> {
        val apiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        val accessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)
        val accessTokenParams = AccessTokenParams(username, password)

        return MediaUploadUseCase(
            MediaApiRepository(apiEndpoints),
            accessTokenUseCase,
            accessTokenParams
        )
    }

    /**
     * Same wiring as the download-record factory, but the result is the server's JsonObject
     * response to a new-record upload.
     */
    override fun createCreateRecordUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<NewRecordUploadParams, JsonObject> {
        val apiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        val accessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)
        val accessTokenParams = AccessTokenParams(username, password)

        return CreateRecordUseCase(
            RecordApiRepository(apiEndpoints),
            accessTokenUseCase,
            accessTokenParams
        )
    }

    /**
     * Update counterpart of the create-record factory; the method name is spelled as the
     * UseCasesFactory interface declares it, so renaming it here alone would break the override.
     */
    override fun createUdateRecordUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<UpdateRecordUploadParams, JsonObject> {
        val apiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        val accessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)
        val accessTokenParams = AccessTokenParams(username, password)

        return UpdateRecordUseCase(
            RecordApiRepository(apiEndpoints),
            accessTokenUseCase,
            accessTokenParams
        )
    }

    /**
     * Local-only factory: no server or credentials. DownloadDecisionMakerImpl is the only
     * collaborator that receives both databases; every repository here is built over userDatabase
     * alone.
     */
    override fun createUserHeaderProcessingUseCase(
        userDatabase: SQLiteDatabase,
        companyDatabase: SQLiteDatabase
    ): UseCase<UserHeader, ProcessedHeaderData> {
        // Dispatchers.IO and Dispatchers.Default are passed as constructor arguments, so code
        // constructing UserHeaderProcessingUseCase directly can supply other dispatchers.
        return UserHeaderProcessingUseCase(
            decisionMaker = DownloadDecisionMakerImpl(userDatabase, companyDatabase),
            userPageLocalRepository = UserPageSqlRepository(userDatabase),
            userGroupLocalRepository = UserGroupSqlRepository(userDatabase),
            pageGroupLocalRepository = PageGroupSqlRepository(userDatabase),
            pageLocalRepository = PageSqlRepository(userDatabase),
            userLocalRepository = UserSqlRepository(userDatabase),
            ioDispatcher = Dispatchers.IO,
            defaultDispatcher = Dispatchers.Default
        )
    }

    /**
     * Network-backed like the others, but the token use case and its params are created inline as
     * named arguments, and SyncErrorLogger is passed in as the error logger.
     */
    override fun createRemoveRecordAssignmentsUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<RecordAssignmentParams, List<JsonObject>> {
        // The result is a List<JsonObject>, one entry per server response as returned by
        // RemoveRecordAssignmentsUseCase.
        val apiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        return RemoveRecordAssignmentsUseCase(
            recordAssignmentOnlineRepository = RecordAssignmentApiRepository(apiEndpoints),
            errorLogger = SyncErrorLogger,
            accessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context),
            accessTokenParams = AccessTokenParams(username, password)
        )
    }

    /**
     * Local-only factory that composes createDeleteRecordUseCase with the same userDatabase and
     * mediaDir, so the nested delete works on the same database and media directory as the
     * preparation step.
     */
    override fun createPrepareRecordAssignmentsUseCase(
        userDatabase: SQLiteDatabase,
        mediaDir: File
    ): UseCase<List<RecordAssignment>, DownloadAndProcessParams> {
        return PrepareRecordAssignmentsUseCase(
            pageDynamicAttributeRepository = PageDynamicAttributeSqlRepository(userDatabase),
            recordLocalRepository = RecordSqlRepository(userDatabase),
            deleteRecordUseCase = createDeleteRecordUseCase(userDatabase, mediaDir)
        )
    }

    /**
     * Builds page processing plus a nested ProcessMediaUseCase. Credentials and server are needed
     * only by the nested DownloadMediaUseCase; the page repositories themselves are local.
     */
    override fun createProcessPagesUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
        packageName: String,
        attachmentDir: File,
        userDatabase: SQLiteDatabase,
        companyDatabase: SQLiteDatabase
    ): UseCase<List<Page>, Unit> {
        // This single PageSqlRepository instance is given both to ProcessPagesUseCase and to its
        // nested ProcessMediaUseCase; the options and elements factories below instead build a
        // separate PageSqlRepository for their media step.
        val pageSqlRepository = PageSqlRepository(userDatabase)
        // PageAttributeUserPrefsSharedPrefRepository receives packageName as well as context, the
        // only repository in this file constructed with a package name.
        return ProcessPagesUseCase(
            pageLocalRepository = pageSqlRepository,
            pageAttributeUserPrefsRepository = PageAttributeUserPrefsSharedPrefRepository(context, packageName),
            pageLocalizationRepository = PageLocalizationSqlRepository(userDatabase),
            pageDynamicAttributeRepository = PageDynamicAttributeSqlRepository(userDatabase),
            processMediaUseCase = ProcessMediaUseCase(
                downloadMediaUseCase = DownloadMediaUseCase(context, username, password, server, companyDatabase),
                pageLocalRepository = pageSqlRepository,
                elementLocalRepository = ElementSqlRepository(userDatabase),
                optionLocalRepository = OptionSqlRepository(userDatabase),
                attachmentRepository = AttachmentFileSystemRepository(attachmentDir),
                mediaHelper = MediaHelperImpl,
                ioDispatcher = Dispatchers.IO,
                defaultDispatcher = Dispatchers.Default
            )
        )
    }

    /**
     * Builds option processing with its own nested ProcessMediaUseCase wired the same way as in
     * the pages factory. Note the parameter order: processingCallback comes before attachmentDir
     * here but after it in createProcessElementsUseCase, so positional callers must follow each
     * signature exactly.
     */
    override fun createProcessOptionsUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
        processingCallback: ProcessingCallback,
        attachmentDir: File,
        userDatabase: SQLiteDatabase,
        companyDatabase: SQLiteDatabase
    ): UseCase<Pair<OptionList, List<Option>>, Unit> {
        // optionsLocalRepository and the OptionSqlRepository given to ProcessMediaUseCase are two
        // separate instances over the same userDatabase.
        return ProcessOptionsUseCase(
            optionsLocalRepository = OptionSqlRepository(userDatabase),
            optionsLocalizationLocalRepository = OptionLocalizationSqlRepository(userDatabase),
            processMediaUseCase = ProcessMediaUseCase(
                downloadMediaUseCase = DownloadMediaUseCase(context, username, password, server, companyDatabase),
                pageLocalRepository = PageSqlRepository(userDatabase),
                elementLocalRepository = ElementSqlRepository(userDatabase),
                optionLocalRepository = OptionSqlRepository(userDatabase),
                attachmentRepository = AttachmentFileSystemRepository(attachmentDir),
                mediaHelper = MediaHelperImpl,
                ioDispatcher = Dispatchers.IO,
                defaultDispatcher = Dispatchers.Default
            ),
            callback = processingCallback,
            ioDispatcher = Dispatchers.IO,
            defaultDispatcher = Dispatchers.Default
        )
    }

    /**
     * Local-only factory; ProcessOptionListsUseCase receives only the IO dispatcher, with no
     * default dispatcher, media step or callback.
     */
    override fun createProcessOptionListsUseCase(userDatabase: SQLiteDatabase): UseCase<List<OptionList>, Unit> {
        return ProcessOptionListsUseCase(
            optionListLocalRepository = OptionListSqlRepository(userDatabase),
            ioDispatcher = Dispatchers.IO
        )
    }

    /**
     * The only processing factory that also builds ApiEndpoints and a token use case for itself,
     * because element dependencies are fetched online by the nested GetElementDependencyUseCase
     * and then stored through ElementDependencySqlRepository.
     */
    override fun createProcessElementsUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
        attachmentDir: File,
        processingCallback: ProcessingCallback,
        userDatabase: SQLiteDatabase,
        companyDatabase: SQLiteDatabase
    ): UseCase<Pair<Page, List<Element>>, Unit> {
        // These endpoints serve only the dependency fetch; the nested DownloadMediaUseCase
        // receives the raw server and credentials and does its own setup.
        val apiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        val accessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)
        // Three ElementSqlRepository instances end up over userDatabase here: the direct one and
        // one inside ProcessMediaUseCase, none shared.
        return ProcessElementsUseCase(
            elementLocalRepository = ElementSqlRepository(userDatabase),
            elementLocalizationRepository = ElementLocalizationSqlRepository(userDatabase),
            elementDynamicAttributeRepository = ElementDynamicAttributeSqlRepository(userDatabase),
            elementDependencyUseCase = GetElementDependencyUseCase(
                elementDependencyOnlineRepository = ElementDependencyApiRepository(apiEndpoints),
                accessTokenUseCase = accessTokenUseCase,
                accessTokenParams = AccessTokenParams(username, password)
            ),
            elementDependencyLocalRepository = ElementDependencySqlRepository(userDatabase),
            processMediaUseCase = ProcessMediaUseCase(
                downloadMediaUseCase = DownloadMediaUseCase(context, username, password, server, companyDatabase),
                pageLocalRepository = PageSqlRepository(userDatabase),
                elementLocalRepository = ElementSqlRepository(userDatabase),
                optionLocalRepository = OptionSqlRepository(userDatabase),
                attachmentRepository = AttachmentFileSystemRepository(attachmentDir),
                mediaHelper = MediaHelperImpl,
                ioDispatcher = Dispatchers.IO,
                defaultDispatcher = Dispatchers.Default
            ),
            processingCallback = processingCallback,
            ioDispatcher = Dispatchers.IO,
            defaultDispatcher = Dispatchers.Default
        )
    }

    /**
     * Local-only factory with positional arguments: media files under mediaDir, datafields from
     * userDatabase, MediaHelperImpl and Base64FileEncoderImpl, in the order the
     * PrepareMediaForUploadUseCase constructor expects.
     */
    override fun createPrepareMediaForUploadUseCase(
        mediaDir: File,
        userDatabase: SQLiteDatabase
    ): UseCase<PrepareMediaParams, List<PreparedMedia>> {
        return PrepareMediaForUploadUseCase(
            MediaFileSystemRepository(mediaDir),
            DatafieldSqlRepository(userDatabase),
            MediaHelperImpl,
            Base64FileEncoderImpl
        )
    }

    /**
     * Composes two sibling factories, so the upload half gets its own endpoints and token use case
     * from createMediaUploadUseCase, while the preparation half is purely local over mediaDir and
     * userDatabase.
     */
    override fun createMediaPrepareAndUploadUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
        mediaDir: File,
        userDatabase: SQLiteDatabase
    ): UseCase<Triple<Long, Long, Boolean>, Pair<Int, List<UploadedMedia>>> {
        // The Triple input and Pair output types are passed through unchanged from
        // MediaPrepareAndUploadUseCase; this factory does not interpret them.
        return MediaPrepareAndUploadUseCase(
            mediaUploadUseCase = createMediaUploadUseCase(context, username, password, server),
            mediaPrepareUseCase = createPrepareMediaForUploadUseCase(mediaDir, userDatabase)
        )
    }

    /**
     * Local-only factory keyed by a Long input. It wires record, datafield and post-processing
     * repositories over userDatabase plus a file-system repository over mediaDir, so a delete can
     * reach both database rows and media files.
     */
    override fun createDeleteRecordUseCase(
        userDatabase: SQLiteDatabase,
        mediaDir: File
    ): UseCase<Long, Unit> {
        return DeleteRecordUseCase(
            recordLocalRepository = RecordSqlRepository(userDatabase),
            datafieldLocalRepository = DatafieldSqlRepository(userDatabase),
            postProcessingLocalRepository = PostProcessingSqlRepository(userDatabase),
            mediaLocalRepository = MediaFileSystemRepository(mediaDir)
        )
    }

    /**
     * Builds record processing over local repositories plus a DownloadFieldFactory that can fetch
     * media through createDownloadMediaUseCase. SyncErrorLogger is wired as the error logger, as
     * in the remove-assignments factory.
     */
    override fun createProcessRecordUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
        userDatabase: SQLiteDatabase,
        companyDatabase: SQLiteDatabase,
        mediaDir: File
    ): UseCase<ProcessRecordParams, Pair<ProcessedChildRecord?, Long?>> {
        return ProcessRecordUseCase(
            recordLocalRepository = RecordSqlRepository(userDatabase),
            elementLocalRepository = ElementSqlRepository(userDatabase),
            datafieldLocalRepository = DatafieldSqlRepository(userDatabase),
            mediaLocalRepository = MediaFileSystemRepository(mediaDir),
            downloadFieldFactory = DownloadFieldFactory(
                optionLocalRepository = OptionSqlRepository(userDatabase),
                downloadMediaUseCase = createDownloadMediaUseCase(context, username, password, server, companyDatabase),
                mediaHelper = MediaHelperImpl,
                currentUser = username
            ),
            errorLogger = SyncErrorLogger
        )
    }

    /**
     * Unlike the other network factories, this one builds no endpoints or token use case itself;
     * DownloadMediaUseCase receives context, credentials, server and companyDatabase directly and
     * is responsible for its own setup.
     */
    override fun createDownloadMediaUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
        companyDatabase: SQLiteDatabase
    ): UseCase<MediaType, LocalResponse<BufferedSource>> {
        return DownloadMediaUseCase(
            context = context,
            username = username,
            password = password,
            server = server,
            companyDatabase = companyDatabase
        )
    }

    /**
     * The shared token builder used by nearly every network factory. The online repository talks
     * to whichever server the given endpoints were built for, while the stored token lives in
     * shared preferences reached through context.
     */
    override fun createGetAccessTokenUseCase(
        apiEndpoints: ApiEndpoints,
        context: Context
    ): ApiUseCase<AccessTokenParams, StoredAccessToken> {
        val accessTokenApiRepository = AccessTokenApiRepository(apiEndpoints)
        // Every call creates a new AccessTokenSharedPrefsRepository over the same context, so
        // separate GetAccessTokenUseCase instances read from and write to shared preferences
        // through independent repository objects.
        val accessTokenSharedPrefsRepository = AccessTokenSharedPrefsRepository(context)
        return GetAccessTokenUseCase(
            accessTokenApiRepository,
            accessTokenSharedPrefsRepository
        )
    }

    /**
     * Besides the access-token wiring, this use case gets its own shared-preferences store for
     * media connector tokens next to the online repository.
     */
    override fun createGetMediaConnectorTokenUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<MediaConnectorParams, MediaToken> {
        val apiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        val accessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)
        val accessTokenParams = AccessTokenParams(username, password)

        return GetMediaConnectorTokenUseCase(
            MediaConnectorTokenApiRepository(apiEndpoints),
            MediaConnectorTokenSharedPrefsRepository(context),
            accessTokenUseCase,
            accessTokenParams
        )
    }

    /**
     * Same shape as the media connector factory, but for private-cloud tokens, using named
     * arguments.
     */
    override fun createGetPrivateCloudTokenUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<PrivateCloudParams, PrivateCloudToken> {
        val apiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        val accessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)
        val accessTokenParams = AccessTokenParams(username, password)
        return GetPrivateCloudTokenUseCase(
            privateCloudOnlineRepository = PrivateCloudTokenApiRepository(apiEndpoints),
            privateCloudTokenLocalRepository = PrivateCloudTokenSharedPrefsRepository(context),
            accessTokenUseCase = accessTokenUseCase,
            accessTokenParams = accessTokenParams
        )

    }

    /**
     * Builds its own endpoints and token use case, and also calls
     * createGetMediaConnectorTokenUseCase, which builds a second endpoints object and a second
     * token use case for the same server and credentials. The declared return type is UseCase
     * rather than ApiUseCase.
     */
    override fun createSearchBoxForFileUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): UseCase<BoxParams, LocalResponse<JsonObject>> {
        val apiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        val accessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)
        val accessTokenParams = AccessTokenParams(username, password)

        return SearchBoxForFileUseCase(
            BoxApiRepository(apiEndpoints),
            createGetMediaConnectorTokenUseCase(context, username, password, server),
            accessTokenUseCase,
            accessTokenParams
        )
    }

    /**
     * Same credential and endpoints wiring as above; the login use case itself also receives an
     * access-token use case and the credentials.
     */
    override fun createUserLoginUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<LoginParams, JsonObject> {
        val apiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        val accessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)
        val accessTokenParams = AccessTokenParams(username, password)

        return UserLoginUseCase(
            UserLoginApiRepository(apiEndpoints),
            accessTokenUseCase,
            accessTokenParams
        )
    }

    /**
     * Logout counterpart of the login factory, wired the same way with UserLogoutApiRepository and
     * returning the server's JsonObject response.
     */
    override fun createUserLogoutUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<LogoutParams, JsonObject> {
        val apiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        val accessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)
        val accessTokenParams = AccessTokenParams(username, password)

        return UserLogoutUseCase(
            UserLogoutApiRepository(apiEndpoints),
            accessTokenUseCase,
            accessTokenParams
        )
    }

}
