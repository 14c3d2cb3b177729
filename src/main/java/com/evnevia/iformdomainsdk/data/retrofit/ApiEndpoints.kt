/*
 * Declares the Retrofit service for the SDK's server, where each suspend method maps to one HTTP
 * call. Relative paths resolve against the base URL that RetrofitClient builds. Every method
 * returns a retrofit2 Response, so HTTP errors come back as unsuccessful responses rather than
 * exceptions. That includes the local 500 "Network Error" response NetworkConnectionInterceptor
 * makes while offline. The option, element and dependency lists are paged with limit and offset,
 * and the caller advances offset between calls.
 */
package com.evnevia.iformdomainsdk.data.retrofit

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.data.media.box.BoxMedia
import com.evnevia.iformdomainsdk.data.repositoryimplementations.userlogout.UserLogoutRequestBody
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.ApiAccessToken
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfo
import com.evnevia.iformdomainsdk.domain.repository.element.Element
import com.evnevia.iformdomainsdk.domain.repository.elementdependency.ElementDependency
import com.evnevia.iformdomainsdk.domain.repository.lookupheader.LookupHeader
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.genericmedia.MediaConnectorResponse
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud.PrivateCloudRequestBody
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud.PrivateCloudTokenResponse
import com.evnevia.iformdomainsdk.domain.repository.optionlist.OptionList
import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.Option
import com.evnevia.iformdomainsdk.domain.repository.page.Page
import com.evnevia.iformdomainsdk.domain.repository.record.RecordUploadBody
import com.evnevia.iformdomainsdk.domain.repository.user.User
import com.evnevia.iformdomainsdk.domain.repository.userheader.UserHeader
import com.evnevia.iformdomainsdk.domain.repository.userlogin.UserLoginRequestBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface ApiEndpoints {
    @GET("${RetrofitClient.API_LEVEL}/profiles/self/company_info")
    suspend fun getCompanyInfo(
        @Header(AUTHORIZATION) token: String?
    ): Response<CompanyInfo>

    /**
     * {page_id} is replaced by pageId, so 12 gives v70/profiles/self/pages/12/lookup_header; a
     * null fields is left out of the query string.
     */
    @GET("${RetrofitClient.API_LEVEL}/profiles/self/pages/{page_id}/lookup_header")
    suspend fun getLookupHeaderForPage(
        @Header(AUTHORIZATION) token: String?,
        @Path("page_id") pageId: Long,
        @Query("fields") fields: String?
    ): Response<LookupHeader>

    @GET("${RetrofitClient.API_LEVEL}/profiles/self/optionlists")
    suspend fun getOptionLists(
        @Header(AUTHORIZATION) token: String?,
        @Query("fields") fields: String?
    ): Response<List<OptionList>>

    /**
     * The fields list is fixed in the path, and Retrofit appends limit and offset after it, e.g.
     * limit 100 and offset 200 give ...&limit=100&offset=200.
     */
    @GET("${RetrofitClient.API_LEVEL}/profiles/self/optionlists/{optionlist_id}/options?fields=label,sort_order,condition_value,jump_option_list_id,jump_option_list_index,localizations")
    suspend fun getOptions(
        @Header(AUTHORIZATION) token: String?,
        @Path("optionlist_id") optionListId: Long,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int
    ): Response<List<Option>>

    /**
     * A form-encoded POST with no API_LEVEL prefix, so it targets base + oauth/token; it carries
     * no Authorization header and returns the access token itself.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    suspend fun getAccessToken(
        @Field("grant_type") grantType: String?,
        @Field("client_id") clientId: String?,
        @Field("client_secret") clientSecret: String?,
        @Field("username") userName: String?,
        @Field("password") password: String?
    ): Response<ApiAccessToken>

    /**
     * Paged like getOptions, with the requested element columns fixed in the path and limit and
     * offset appended.
     */
    @GET("${RetrofitClient.API_LEVEL}/profiles/self/pages/{page_id}/elements?fields=version,label,description,data_type,data_size,created_date,created_by,modified_date,modified_by,widget_type,sort_order,optionlist_id,default_value,low_value,high_value,dynamic_value,is_required,condition_value,client_validation,is_disabled,reference_id_1,reference_id_2,reference_id_3,reference_id_4,reference_id_5,attachment_link,is_readonly,validation_message,is_action,smart_tbl_search,smart_tbl_search_col,is_encrypt,is_hide_typing,on_change,keyboard_type,dynamic_label,weighted_score,localizations,dynamic_attributes")
    suspend fun getElements(
        @Header(AUTHORIZATION) token: String?,
        @Path("page_id") pageId: Long,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int
    ): Response<List<Element>>

    /**
     * Returns the page's dependency map one slice at a time, with limit and offset chosen by the
     * caller.
     */
    @GET("${RetrofitClient.API_LEVEL}/profiles/self/pages/{page_id}/dependency_map")
    suspend fun getElementDependency(
        @Header(AUTHORIZATION) token: String?,
        @Path("page_id") pageId: Long,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int
    ): Response<List<ElementDependency>>

    /**
     * Here fields is non-null, so the query parameter is always sent.
     */
    @GET("${RetrofitClient.API_LEVEL}/profiles/self/pages")
    suspend fun getPages(
        @Header(AUTHORIZATION) token: String?,
        @Query("fields") fields: String
    ): Response<List<Page>>

    /**
     * Searches Box.com account for a match.
     */
    @GET
    suspend fun searchBoxForFile(@Url url: String? = "https://${BoxMedia.host}/2.0/search",
                                         @Header("Authorization") token: String?,
                                         @Query("fields") fields: String? = "name,path_collection",
                                         @Query("query") query: String?,
                                         @Query("limit") limit: Int,
                                         @Query("offset") offset: Int,
    ): Response<JsonObject>

    /**
     * The JsonObject payload is written by the Gson converter, since the scalars converter does
     * not handle that type.
     */
    @POST("${RetrofitClient.API_LEVEL}/media_connector_token")
    suspend fun getMediaConnectorToken(
        @Header("Authorization") token: String?,
        @Body payload: JsonObject
    ): Response<MediaConnectorResponse>

    /**
     * Sends record media as a JSON object for the page given by page_id.
     */
    @POST("${RetrofitClient.API_LEVEL}/profiles/self/pages/{page_id}/media_upload")
    suspend fun postRecordMedia(
        @Header("Authorization") token: String?,
        @Path("page_id") pageId: Long,
        @Body payload: JsonObject
    ): Response<JsonObject>

    /**
     * With no path in the annotation, url must be supplied; an absolute url replaces the base URL.
     * No Authorization header is sent, and the body is read as plain text by the scalars
     * converter.
     */
    @POST
    suspend fun postFeedback(
        @Url url: String?,
        @Body json: JsonElement
    ): Response<String>

    /**
     * The user ID goes in the path and the login details go in a JSON body; the raw JsonObject
     * reply is left to the caller to read.
     */
    @POST("${RetrofitClient.API_LEVEL}/profiles/self/users/{user_id}/login")
    suspend fun login(
        @Header(AUTHORIZATION) token: String?,
        @Path("user_id") userId: Long,
        @Body body: UserLoginRequestBody
    ): Response<JsonObject>

    @POST("${RetrofitClient.API_LEVEL}/profiles/self/users/{user_id}/logout")
    suspend fun logout(
        @Header(AUTHORIZATION) token: String?,
        @Path("user_id") userId: Long,
        @Body body: UserLogoutRequestBody
    ): Response<JsonObject>

    /**
     * Fetches one user's header, addressed by user_id.
     */
    @GET("${RetrofitClient.API_LEVEL}/profiles/self/users/{user_id}/user_header")
    suspend fun getHeaderForUser(
        @Header(AUTHORIZATION) token: String?,
        @Path("user_id") userId: Long
    ): Response<UserHeader>

    @GET("${RetrofitClient.API_LEVEL}/profiles/self/users")
    suspend fun getUsers(
        @Header(AUTHORIZATION) token: String?,
        @Query("fields") fields: String
    ): Response<List<User>>

    /**
     * Reads one record; the raw JsonObject is returned because record fields vary by page.
     */
    @GET("${RetrofitClient.API_LEVEL}/profiles/self/pages/{page_id}/records/{record_id}")
    suspend fun getRecord(
        @Header(AUTHORIZATION) token: String?,
        @Path("page_id") pageId: Long,
        @Path("record_id") recordId: Long
    ): Response<JsonObject>

    /**
     * PUT replaces the record named by record_id, while createRecord POSTs the same body type to
     * the collection path.
     */
    @PUT("${RetrofitClient.API_LEVEL}/profiles/self/pages/{page_id}/records/{record_id}")
    suspend fun updateRecord(
        @Header(AUTHORIZATION) token: String?,
        @Path("page_id") pageId: Long,
        @Path("record_id") recordId: Long,
        @Body payload: RecordUploadBody
    ): Response<JsonObject>

    @POST("${RetrofitClient.API_LEVEL}/profiles/self/pages/{page_id}/records")
    suspend fun createRecord(
        @Header(AUTHORIZATION) token: String?,
        @Path("page_id") pageId: Long,
        @Body payload: RecordUploadBody
    ): Response<JsonObject>

    /**
     * A DELETE that carries its selection in the fields query rather than a body and returns the
     * affected assignments as a list.
     */
    @DELETE("${RetrofitClient.API_LEVEL}/profiles/self/users/{user_id}/record_assignments")
    suspend fun deleteRecordAssignments(
        @Header(AUTHORIZATION) token: String?,
        @Path("user_id") userId: Long,
        @Query("fields") fields: String
    ): Response<List<JsonObject>>

    @POST("${RetrofitClient.API_LEVEL}/private_cloud_token")
    suspend fun getPrivateMediaToken(@Header("Authorization") token: String?, @Body tokenBody: PrivateCloudRequestBody): Response<PrivateCloudTokenResponse>
    /**
     * Must be a compile-time constant so that the annotations above can use it.
     */
    companion object {
        const val AUTHORIZATION = "Authorization"
    }
}
