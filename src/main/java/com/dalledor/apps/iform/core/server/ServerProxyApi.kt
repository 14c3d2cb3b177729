/*
 * Blocking OkHttp calls to the server's REST API, so they must run off the main thread.
 * getAccessToken exchanges the user's credentials for an AccessToken and caches it. Callers then
 * pass the token string into the page, element and lookup-header reads, which all go through the
 * generic get helper and are decoded by Gson. postProcessDataRecord is the one POST after the
 * token call. clearAccessToken drops the cache, so the next getAccessToken asks the server again.
 */
package com.dalledor.apps.iform.core.server

import android.preference.PreferenceManager
import com.dalledor.apps.apisdk.AccessToken
import com.dalledor.apps.apisdk.ResponseObjects.Element
import com.dalledor.apps.apisdk.ResponseObjects.LookupHeader
import com.dalledor.apps.apisdk.ResponseObjects.Page
import com.dalledor.apps.iform.core.EMApplication
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.IOException
import java.lang.reflect.Type

/**
 * The REST calls the sync makes beside XML-RPC, blocking, on https://serverName/exzact/api/.
 * The access token is cached as JSON in the default preferences under "access_token", the same
 * cache the option-list dependency calls read, until it expires or clearAccessToken removes it.
 * Every call except getAccessToken returns null (or -1) when the server refuses or cannot be
 * reached.
 */
class ServerProxyApi {

    /**
     * One OkHttpClient is shared by every instance, so all calls reuse its connection pool.
     */
    companion object {
        private const val API_KEY = "YOUR_API_KEY"
        private const val API_SECRET = "YOUR_API_SECRET"
        private const val GRANT_TYPE = "password"
        private val client = OkHttpClient()
    }

    /**
     * The application context's default preferences hold the token, so every instance reads the
     * same cache.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(EMApplication.getInstance().applicationContext)

    /**
     * Throws IOException with the server's answer when no token can be had.
     */
    fun getAccessToken(serverName: String, username: String, password: String): AccessToken {
        // A cached token is returned while it is not expired. An expired one stays stored until
        // the write below replaces it.
        prefs.getString("access_token", null)?.let {
            val cached = Gson().fromJson(it, AccessToken::class.java)
            if (!cached.isExpired(System.currentTimeMillis())) {
                return cached
            }
        }
        // OAuth password grant: the username is trimmed of surrounding spaces, and the password is
        // sent unchanged.
        val form = FormBody.Builder()
            .add("grant_type", GRANT_TYPE)
            .add("client_id", API_KEY)
            .add("client_secret", API_SECRET)
            .add("username", username.trim())
            .add("password", password)
            .build()
        val request = Request.Builder().url("https://$serverName/exzact/api/oauth/token").post(form).build()
        // use closes the response even when the block throws.
        client.newCall(request).execute().use { response ->
            val body = response.body()?.string()
            // A non-2xx answer or a missing body caches nothing and throws with the body text, or
            // with the HTTP status message when there is no body.
            if (!response.isSuccessful || body == null) {
                throw IOException(body ?: response.message())
            }
            val token = Gson().fromJson(body, AccessToken::class.java)
            // The local receipt time is set before serializing, so the cached JSON carries it too.
            token.timeReceived = System.currentTimeMillis()
            // apply updates the in-memory preferences at once and writes to disk later, so the
            // next call already sees this token.
            prefs.edit().putString("access_token", Gson().toJson(token)).apply()
            return token
        }
    }

    fun getPage(accessToken: String, serverName: String, profileId: Long, pageId: Long): Page? =
        get(accessToken, "https://$serverName/exzact/api/v70/profiles/$profileId/pages/$pageId?fields=dynamic_attributes",
            Page::class.java)

    /**
     * The anonymous TypeToken keeps the List<Element> element type at runtime, which a plain Class
     * cannot carry for Gson.
     */
    fun getElementDynamicAttributesForPage(accessToken: String, serverName: String, profileId: Long, pageId: Long): List<Element>? =
        get(accessToken, "https://$serverName/exzact/api/v70/profiles/$profileId/pages/$pageId/elements?fields=dynamic_attributes",
            object : TypeToken<List<Element>>() {}.type)

    /**
     * modifiedSince is "yyyy-MM-dd HH:mm:ss" in UTC; the two counts are the client's records at
     * that date and up to it.
     */
    fun getLookupHeader(accessToken: String, serverName: String, profileId: Long, pageId: Long,
                        modifiedSince: String, countAtModifiedDate: String, countUpToModifiedDate: String): LookupHeader? =
        get(accessToken, "https://$serverName/exzact/api/v70/profiles/$profileId/pages/$pageId/lookup_header?fields=" +
                "modified_date(=\"$modifiedSince\"),count_equal_mod_date(=\"$countAtModifiedDate\")," +
                "count_equal_less_mod_date(=\"$countUpToModifiedDate\")",
            LookupHeader::class.java)

    /**
     * Returns the id of the record the server post-processed, or -1.
     */
    fun postProcessDataRecord(accessToken: String, serverName: String, pageId: Long, serverRecordId: Long): Long {
        // The POST carries an empty JSON object "{}" as its body.
        val request = Request.Builder()
            .url("https://$serverName/exzact/api/v70/profiles/self/pages/$pageId/records/$serverRecordId/post_process")
            .header("Authorization", accessToken)
            .post(RequestBody.create(MediaType.parse("application/json"), "{}"))
            .build()
        // Only IOException is turned into -1 here.
        return try {
            client.newCall(request).execute().use { response ->
                val body = response.body()?.string()
                if (response.isSuccessful && body != null) {
                    // The result is the "id" member of the response object, read as a Long.
                    Gson().fromJson(body, JsonObject::class.java).get("id").asLong
                } else -1
            }
        } catch (e: IOException) {
            -1
        }
    }

    fun clearAccessToken() {
        prefs.edit().remove("access_token").apply()
    }

    /**
     * Plain GET with the token string used verbatim as the Authorization header. Returns null on a
     * non-2xx answer, a missing body or an IOException. Gson parse errors are not IOException and
     * propagate.
     */
    private fun <T> get(accessToken: String, url: String, type: Type): T? {
        val request = Request.Builder().url(url).header("Authorization", accessToken).build()
        return try {
            client.newCall(request).execute().use { response ->
                val body = response.body()?.string()
                // The Type-based fromJson is unchecked, so the caller's T must match the Type
                // passed in.
                if (response.isSuccessful && body != null) Gson().fromJson<T>(body, type) else null
            }
        } catch (e: IOException) {
            null
        }
    }
}
