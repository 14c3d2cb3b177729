package com.evnevia.iformdomainsdk.domain;

import android.content.Context;

import com.google.gson.JsonObject;
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints;
import com.evnevia.iformdomainsdk.domain.media.MediaType;
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase;
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse;
import com.evnevia.iformdomainsdk.domain.repository.ProcessingCallback;
import com.evnevia.iformdomainsdk.domain.repository.UseCase;
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams;
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken;
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfo;
import com.evnevia.iformdomainsdk.domain.repository.element.Element;
import com.evnevia.iformdomainsdk.domain.repository.lookupheader.LookupHeader;
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.genericmedia.MediaToken;
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud.PrivateCloudToken;
import com.evnevia.iformdomainsdk.domain.repository.media.upload.PrepareMediaParams;
import com.evnevia.iformdomainsdk.domain.repository.media.upload.PreparedMedia;
import com.evnevia.iformdomainsdk.domain.repository.optionlist.OptionList;
import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.Option;
import com.evnevia.iformdomainsdk.domain.repository.page.Page;
import com.evnevia.iformdomainsdk.domain.repository.record.DownloadAndProcessParams;
import com.evnevia.iformdomainsdk.domain.repository.record.ProcessRecordParams;
import com.evnevia.iformdomainsdk.domain.repository.record.ProcessedChildRecord;
import com.evnevia.iformdomainsdk.domain.repository.user.User;
import com.evnevia.iformdomainsdk.domain.repository.userheader.ProcessedHeaderData;
import com.evnevia.iformdomainsdk.domain.repository.userheader.RecordAssignment;
import com.evnevia.iformdomainsdk.domain.repository.userheader.UserHeader;
import com.evnevia.iformdomainsdk.domain.syncstep.UploadedMedia;

import java.io.File;
import java.util.List;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.Unit;

import net.sqlcipher.database.SQLiteDatabase;

import okio.BufferedSource;

/**
 * Base UseCases object declarations. It includes: Upload queue processing, data processing, data downloading, data deleting usecases
 */
public interface UseCasesFactory {

    /**
     * The result pairs an Integer with the list of uploaded media.
     */
    UseCase<Triple<Long, Long, Boolean>, Pair<Integer, List<UploadedMedia>>> createMediaPrepareAndUploadUseCase(Context ctx, String baseUrl, String companyId, String loginToken, File cacheDir, SQLiteDatabase database);

    ApiUseCase<UpdateRecordUploadParams, JsonObject> createUdateRecordUseCase(Context context, String baseUrl, String companyId, String token);

    ApiUseCase<NewRecordUploadParams, JsonObject> createCreateRecordUseCase(Context ctx, String baseUrl, String companyId, String token);

    ApiUseCase<RecordAssignmentParams, List<JsonObject>> createRemoveRecordAssignmentsUseCase(Context ctx, String baseUrl, String companyId, String token);

    /**
     * Factories that take two databases always expect the cache first, then the main database.
     * Both are SQLiteDatabase, so swapping them still compiles.
     */
    UseCase<ProcessRecordParams, Pair<ProcessedChildRecord, Long>> createProcessRecordUseCase(Context ctx, String baseUrl, String companyId, String token, SQLiteDatabase cache, SQLiteDatabase database, File cacheDir);

    /**
     * Runs offline: it takes no context, URL or token, only local storage.
     */
    UseCase<List<RecordAssignment>, DownloadAndProcessParams> createPrepareRecordAssignmentsUseCase(SQLiteDatabase database, File cacheDir);

    ApiUseCase<GetRecordParams, JsonObject> createDownloadRecordUseCase(Context ctx, String baseUrl, String companyId, String token);

    UseCase<Long, Unit> createDeleteRecordUseCase(SQLiteDatabase database, File cacheDir);

    ApiUseCase<LoginParams, JsonObject> createUserLoginUseCase(Context ctx, String baseUrl, String companyId, String token);

    /**
     * Returns a raw UseCase, so its input and output types are not checked at compile time.
     */
    UseCase createDeleteLocalAccessTokenUseCase();

    ApiUseCase<LogoutParams, JsonObject> createUserLogoutUseCase(Context ctx, String baseUrl, String companyId, String token);

    ApiUseCase<PageParams, List<Page>> createGetPagesUseCase(Context ctx, String baseUrl, String companyId, String token);

    ApiUseCase<ElementParams, List<Element>> createGetElementsUseCase(Context ctx, String baseUrl, String companyId, String token);

    /**
     * Unlike the other API factories, it takes ApiEndpoints instead of a base URL, company id and
     * token.
     */
    ApiUseCase<AccessTokenParams, StoredAccessToken> createGetAccessTokenUseCase(ApiEndpoints apiEndpoints, Context ctx);

    ApiUseCase<LookupHeaderParams, LookupHeader> createDownloadLookupHeaderUseCase(Context ctx, String baseUrl, String companyId, String token);

    ApiUseCase<UserHeaderParams, UserHeader> createDownloadUserHeaderUseCase(Context ctx, String baseUrl, String companyId, String token);

    ApiUseCase<OptionListParams, List<OptionList>> createGetOptionListsUseCase(Context ctx, String baseUrl, String companyId, String token);

    ApiUseCase<OptionParams, List<Option>> createGetOptionsUseCase(Context ctx, String baseUrl, String companyId, String token);

    /**
     * Takes cloudUrl in the position where the other factories take baseUrl.
     */
    ApiUseCase<PrivateCloudParams, PrivateCloudToken> createGetPrivateCloudTokenUseCase(Context ctx, String cloudUrl, String companyId, String token);

    /**
     * Argument order differs from the other factories: companyId comes before the endpoint. All
     * three are Strings, so swapped arguments still compile.
     */
    ApiUseCase<MediaConnectorParams, MediaToken> createGetMediaConnectorTokenUseCase(Context ctx, String companyId, String apiEndpoint, String loginToken);

    ApiUseCase<BaseParams, CompanyInfo> createDownloadCompanyInfoUseCase(Context ctx, String baseUrl, String companyId, String token);

    /**
     * Failures come back inside LocalResponse instead of being thrown.
     */
    UseCase<MediaType, LocalResponse<BufferedSource>> createDownloadMediaUseCase(Context ctx, String baseUrl, String companyId, String token, SQLiteDatabase database);

    UseCase<BoxParams, LocalResponse<JsonObject>> createSearchBoxForFileUseCase(Context ctx, String baseUrl, String companyId, String token);

    /**
     * Runs offline, reading only the cache directory and the database.
     */
    UseCase<PrepareMediaParams, List<PreparedMedia>> createPrepareMediaForUploadUseCase(File cacheDir, SQLiteDatabase database);

    ApiUseCase<MediaUploadParams, JsonObject> createMediaUploadUseCase(Context ctx, String baseUrl, String companyId, String token);

    ApiUseCase<UserParams, List<User>> createDownloadUsersUseCase(Context ctx, String baseUrl, String companyId, String token);

    /**
     * Here cacheDir comes before the callback. createProcessOptionsUseCase takes them the other
     * way round.
     */
    UseCase<Pair<Page, ? extends List<Element>>, Unit> createProcessElementsUseCase(Context ctx, String baseUrl, String companyId, String token, File cacheDir, ProcessingCallback callback, SQLiteDatabase cache, SQLiteDatabase database);

    /**
     * recordId is a String that comes after the token.
     */
    UseCase<List<Page>, Unit> createProcessPagesUseCase(Context ctx, String baseUrl, String companyId, String token, String recordId, File cacheDir, SQLiteDatabase cache, SQLiteDatabase database);

    UseCase<List<OptionList>, Unit> createProcessOptionListsUseCase(SQLiteDatabase database);

    UseCase<Pair<OptionList, ? extends List<Option>>, Unit> createProcessOptionsUseCase(Context ctx, String baseUrl, String companyId, String loginToken, ProcessingCallback callback, File cacheDir, SQLiteDatabase cache, SQLiteDatabase database);

    UseCase<UserHeader, ProcessedHeaderData> createUserHeaderProcessingUseCase(SQLiteDatabase cache, SQLiteDatabase database);

    /**
     * companyId is a long here, while the other factories take it as a String.
     */
    UseCase<List<User>, Integer> createSaveUsersUseCase(SQLiteDatabase database, long companyId, long clientId, int userId);
}
