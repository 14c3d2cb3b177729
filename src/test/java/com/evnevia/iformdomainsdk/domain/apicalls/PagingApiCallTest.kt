/*
 * Tests PagingApiCall through a Pager subclass. Its token use case returns a fixed response, and
 * its apiCall serves prepared pages in request order while recording each offset and token.
 * Together they show pagingCall fetching the token first, then requesting pages from the number of
 * items collected so far until the Total-Count header is met. The whole call fails when the token
 * or any page fails.
 */
package com.evnevia.iformdomainsdk.domain.apicalls

import com.evnevia.iformdomainsdk.domain.PagingParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.UserInfo
import kotlinx.coroutines.runBlocking
import okhttp3.Headers
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.Response

class PagingApiCallTest {
    private class Params : PagingParams(2, 0)

    private class Pager(
        private val token: LocalResponse<StoredAccessToken>,
        private val pages: List<ApiResponse<List<String>>>
    ) : PagingApiCall<Params, String>(object : ApiUseCase<AccessTokenParams, StoredAccessToken> {
        override suspend fun execute(params: AccessTokenParams) = token
    }, AccessTokenParams("bob", "pw")) {
        val requests = mutableListOf<Pair<Int, String?>>()

        override suspend fun apiCall(params: Params): ApiResponse<List<String>> {
            requests += params.offset to params.token
            // The nth request gets the nth prepared page; a request past the list throws
            // IndexOutOfBoundsException.
            return pages[requests.size - 1]
        }

        // Starts from an empty accumulator.
        suspend fun run() = pagingCall(mutableListOf(), Params())
    }

    private val token = LocalResponse.Success(StoredAccessToken("abc", 0L, UserInfo(7, 1, "bob")))

    /**
     * A successful Retrofit response whose Total-Count header holds the given total.
     */
    private fun page(total: Int, vararg items: String) =
        ApiResponse.Success(Response.success(items.toList(), Headers.of("Total-Count", "$total")))

    @Test
    fun `pages are requested from the collected size until Total-Count is reached`() = runBlocking {
        // Total 5 with pages of 2, 2 and 1: after the third page, 5 items are collected, so no
        // fourth request is made.
        val pager = Pager(token, listOf(page(5, "a", "b"), page(5, "c", "d"), page(5, "e")))
        assertEquals(LocalResponse.Success(listOf("a", "b", "c", "d", "e")), pager.run())
        // Offsets 0, 2 and 4 are the counts collected before each request; the token gains a
        // Bearer prefix.
        assertEquals(listOf(0 to "Bearer abc", 2 to "Bearer abc", 4 to "Bearer abc"), pager.requests)
        // userInfo comes from the stored token's UserInfo, id 7.
        assertEquals(7L, pager.userInfo.id)
    }

    @Test
    fun `a failing later page or token makes the whole call fail`() = runBlocking {
        // The first page succeeds, but its total of 4 forces a second request, which fails.
        val pageFails = Pager(token, listOf(page(4, "a", "b"), ApiResponse.Failure(Exception("timeout"))))
        // The exception's message becomes the failure message.
        assertEquals("timeout", (pageFails.run() as LocalResponse.Failure).message)

        // An empty page list: any page request would throw.
        val tokenFails = Pager(LocalResponse.Failure("No Stored Access Token"), emptyList())
        assertEquals("No Stored Access Token", (tokenFails.run() as LocalResponse.Failure).message)
        // No page is requested once the token fails.
        assertEquals(0, tokenFails.requests.size)
    }
}
