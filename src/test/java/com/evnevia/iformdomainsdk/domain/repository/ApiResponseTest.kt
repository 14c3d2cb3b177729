/*
 * Checks how an error or failed ApiResponse becomes a LocalResponse.Failure. Known
 * error_description texts give fixed negative codes. A three-part error_message gives its trailing
 * number, a network error body gives -3000, and any other body gives -2000 with its text as the
 * message. Each case wraps a JSON or plain body in a Retrofit error response, then reads
 * errorCode, message, httpCode and url from the result.
 */
package com.evnevia.iformdomainsdk.domain.repository

import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.Response

class ApiResponseTest {
    private fun failureFor(body: String, httpCode: Int = 400) =
        ApiResponse.ApiError(Response.error<Any>(httpCode, ResponseBody.create(MediaType.parse("application/json"), body)))
            .toLocalResponse() as LocalResponse.Failure

    @Test
    fun `error_description texts map to their codes`() {
        assertEquals(-1000, failureFor("""{"error_description":"SSO Authentication required"}""").errorCode)
        assertEquals(-1001, failureFor("""{"error_description":"Account is locked"}""").errorCode)
        assertEquals(-1002, failureFor("""{"error_description":"Login: Invalid username/password combination."}""").errorCode)
        // One added character makes the text unknown, so the match is on the whole text.
        val other = failureFor("""{"error_description":"Account is locked!"}""", 403)
        assertEquals(-2000, other.errorCode)
        assertEquals("Account is locked!", other.message)
        assertEquals(403, other.httpCode)
        assertEquals("http://localhost/", other.url)
    }

    @Test
    fun `error_message gives the code of its third part only`() {
        val coded = failureFor("""{"error_message":"Record invalid. Not saved. Code: 42"}""")
        assertEquals(42, coded.errorCode)
        assertEquals("Record invalid. Not saved. Code: 42", coded.message)
        assertEquals(-2000, failureFor("""{"error_message":"Not saved. Code: 42"}""").errorCode)
        assertEquals(-2000, failureFor("""{"error_message":"A. B. Code: x"}""").errorCode)
    }

    @Test
    fun `network error, plain and unknown JSON bodies`() {
        assertEquals(-3000, failureFor("Network Error", 500).errorCode)
        val plain = failureFor("Service down", 503)
        assertEquals("Service down", plain.message)
        assertEquals(-2000, plain.errorCode)
        assertEquals(503, plain.httpCode)
        // A JSON body without any of the known keys gives all its values, joined by line breaks.
        assertEquals("Bad id\nRetry", failureFor("""{"a":"Bad id","b":"Retry"}""").message)
        assertEquals("Unknown Error", (ApiResponse.Failure(Exception()).toLocalResponse() as LocalResponse.Failure).message)
    }
}
