/*
 * Declares factory methods that each build one use case, typed by its input and output. Every
 * factory that returns ApiUseCase, except the access token one, takes a Context plus username,
 * password and server. Factories returning UseCase vary: some take only databases and directories,
 * some add those same credentials, and one takes nothing. Several download outputs have the same
 * types as later processing inputs, so results can be handed from one use case to the next.
 */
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
     * Needs both the server credentials and the user database with the media directory. Its input
     * is a Triple of two Longs and a Boolean, and its output pairs an Integer with a list of
     * UploadedMedia.
     */
    UseCase<Triple<Long, Long, Boolean>, Pair<Integer, List<UploadedMedia>>> createMediaPrepareAndUploadUseCase(Context ctx, String username, String password, String server, File mediaDir, SQLiteDatabase userDatabase);

    ApiUseCase<UpdateRecordUploadParams, JsonObject> createUdateRecordUseCase(Context context, String username, String password, String server);

    ApiUseCase<NewRecordUploadParams, JsonObject> createCreateRecordUseCase(Context ctx, String username, String password, String server);

    /**
     * Unlike the other record factories, its output is a list of JsonObject rather than a single
     * one.
     */
    ApiUseCase<RecordAssignmentParams, List<JsonObject>> createRemoveRecordAssignmentsUseCase(Context ctx, String username, String password, String server);

    /**
     * Factories that take two databases always expect the user database first, then the company
     * database. Both are SQLiteDatabase, so swapping them still compiles.
     */
    UseCase<ProcessRecordParams, Pair<ProcessedChildRecord, Long>> createProcessRecordUseCase(Context ctx, String username, String password, String server, SQLiteDatabase userDatabase, SQLiteDatabase companyDatabase, File mediaDir);

    /**
     * Takes no credentials: it turns a list of RecordAssignment into DownloadAndProcessParams
     * using only the user database and the media directory.
     */
    UseCase<List<RecordAssignment>, DownloadAndProcessParams> createPrepareRecordAssignmentsUseCase(SQLiteDatabase userDatabase, File mediaDir);

    ApiUseCase<GetRecordParams, JsonObject> createDownloadRecordUseCase(Context ctx, String username, String password, String server);

    /**
     * Takes a Long and returns Unit, and is given only the user database and media directory, with
     * no server.
     */
    UseCase<Long, Unit> createDeleteRecordUseCase(SQLiteDatabase userDatabase, File mediaDir);

    ApiUseCase<LoginParams, JsonObject> createUserLoginUseCase(Context ctx, String username, String password, String server);

    /**
     * Declared with a raw UseCase type, so the compiler does not check callers' input and output
     * types.
     */
    UseCase createDeleteLocalAccessTokenUseCase();

    ApiUseCase<LogoutParams, JsonObject> createUserLogoutUseCase(Context ctx, String username, String password, String server);

    /**
     * Its List<Page> output is the input type of createProcessPagesUseCase.
     */
    ApiUseCase<PageParams, List<Page>> createGetPagesUseCase(Context ctx, String username, String password, String server);

    ApiUseCase<ElementParams, List<Element>> createGetElementsUseCase(Context ctx, String username, String password, String server);

    /**
     * Unlike the other API factories, it takes ApiEndpoints instead of a username, password and
     * server.
     */
    ApiUseCase<AccessTokenParams, StoredAccessToken> createGetAccessTokenUseCase(ApiEndpoints apiEndpoints, Context ctx);

    ApiUseCase<LookupHeaderParams, LookupHeader> createDownloadLookupHeaderUseCase(Context ctx, String username, String password, String server);

    ApiUseCase<UserHeaderParams, UserHeader> createDownloadUserHeaderUseCase(Context ctx, String username, String password, String server);

    /**
     * Its List<OptionList> output is the input type of createProcessOptionListsUseCase.
     */
    ApiUseCase<OptionListParams, List<OptionList>> createGetOptionListsUseCase(Context ctx, String username, String password, String server);

    ApiUseCase<OptionParams, List<Option>> createGetOptionsUseCase(Context ctx, String username, String password, String server);

    ApiUseCase<PrivateCloudParams, PrivateCloudToken> createGetPrivateCloudTokenUseCase(Context ctx, String username, String password, String server);

    ApiUseCase<MediaConnectorParams, MediaToken> createGetMediaConnectorTokenUseCase(Context ctx, String username, String password, String server);

    ApiUseCase<BaseParams, CompanyInfo> createDownloadCompanyInfoUseCase(Context ctx, String username, String password, String server);

    /**
     * Receives only the company database, not the user one, and its output is a LocalResponse
     * wrapping a BufferedSource.
     */
    UseCase<MediaType, LocalResponse<BufferedSource>> createDownloadMediaUseCase(Context ctx, String username, String password, String server, SQLiteDatabase companyDatabase);

    /**
     * Returns a UseCase with a LocalResponse output even though it takes server credentials,
     * unlike the ApiUseCase factories around it.
     */
    UseCase<BoxParams, LocalResponse<JsonObject>> createSearchBoxForFileUseCase(Context ctx, String username, String password, String server);

    /**
     * Runs offline, reading only the media directory and the user database.
     */
    UseCase<PrepareMediaParams, List<PreparedMedia>> createPrepareMediaForUploadUseCase(File mediaDir, SQLiteDatabase userDatabase);

    ApiUseCase<MediaUploadParams, JsonObject> createMediaUploadUseCase(Context ctx, String username, String password, String server);

    /**
     * Its List<User> output is the input type of createSaveUsersUseCase.
     */
    ApiUseCase<UserParams, List<User>> createDownloadUsersUseCase(Context ctx, String username, String password, String server);

    /**
     * Here attachmentDir comes before the callback. createProcessOptionsUseCase takes them the
     * other way round.
     */
    UseCase<Pair<Page, ? extends List<Element>>, Unit> createProcessElementsUseCase(Context ctx, String username, String password, String server, File attachmentDir, ProcessingCallback callback, SQLiteDatabase userDatabase, SQLiteDatabase companyDatabase);

    /**
     * packageName is a String that comes after the server.
     */
    UseCase<List<Page>, Unit> createProcessPagesUseCase(Context ctx, String username, String password, String server, String packageName, File attachmentDir, SQLiteDatabase userDatabase, SQLiteDatabase companyDatabase);

    /**
     * Takes a single database parameter, with no split into user and company databases.
     */
    UseCase<List<OptionList>, Unit> createProcessOptionListsUseCase(SQLiteDatabase database);

    /**
     * Its Pair input holds an OptionList with its list of Option, the same shape as the Page and
     * Element pair of createProcessElementsUseCase.
     */
    UseCase<Pair<OptionList, ? extends List<Option>>, Unit> createProcessOptionsUseCase(Context ctx, String username, String password, String server, ProcessingCallback callback, File attachmentDir, SQLiteDatabase userDatabase, SQLiteDatabase companyDatabase);

    /**
     * Turns a UserHeader, the output type of createDownloadUserHeaderUseCase, into
     * ProcessedHeaderData without any server credentials.
     */
    UseCase<UserHeader, ProcessedHeaderData> createUserHeaderProcessingUseCase(SQLiteDatabase userDatabase, SQLiteDatabase companyDatabase);

    /**
     * profileId and currentUserId are both long, so swapping them still compiles;
     * currentUserVersion is an int, and the output is an Integer.
     */
    UseCase<List<User>, Integer> createSaveUsersUseCase(SQLiteDatabase userDatabase, long profileId, long currentUserId, int currentUserVersion);
}
