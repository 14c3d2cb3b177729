package com.dalledor.apps.apisdk

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.evnevia.iformdomainsdk.data.retrofit.RetrofitClient.API_LEVEL
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Url

/**
 * The app's own REST calls, relative to "<server>/exzact/api/" like the domain SDK's endpoints.
 */
interface ApiCallsKt {
    @POST
    suspend fun postFeedback(@Url url: String, @Body data: JsonElement): Response<String>

    /** The elements whose option counts depend on an option list: [{"element_path": "...|Page.Element"}]. */
    @GET("$API_LEVEL/profiles/self/optionlists/{optionlist_id}/dependencies")
    suspend fun getOptionListDependencies(
        @Header("Authorization") token: String,
        @Path("optionlist_id") optionListId: Long
    ): Response<JsonArray>

    @FormUrlEncoded
    @POST("oauth/token")
    suspend fun getAccessToken(
        @Field("grant_type") grantType: String,
        @Field("client_id") clientId: String,
        @Field("client_secret") clientSecret: String,
        @Field("username") username: String,
        @Field("password") password: String?
    ): Response<AccessToken>
}
