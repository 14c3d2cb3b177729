/*
 * Drives the account sync steps against the StubServer over HTTPS under Robolectric. A wrong
 * password must come back as a failure carrying the invalid-credentials code. A good login must
 * store the access token in shared preferences, where it stays until the delete-token use case
 * removes it. The login helper fixes every device field, so only the password varies between
 * tests.
 */
package com.evnevia.iformdomainsdk.data

import com.evnevia.iformdomainsdk.data.repositoryimplementations.accesstoken.AccessTokenSharedPrefsRepository
import com.evnevia.iformdomainsdk.domain.LoginParams
import com.evnevia.iformdomainsdk.domain.LogoutParams
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    companion object {
        /**
         * Set once for the class before any test runs; every SyncStepHelper call here takes it as
         * the base URL, and reading it earlier would throw.
         */
        private lateinit var server: String

        @BeforeClass @JvmStatic
        fun startServer() {
            server = "https://" + StubServer.start()
        }
    }

    private fun login(password: String) = runBlocking {
        SyncStepHelper.login(LoginParams("A1B2C3D4E5", "Pixel", "15", "Forms", "1.0", "fcm"), "alice", password, server)
    }

    @Test
    fun `a wrong password is refused with its error code`() {
        // The cast throws ClassCastException, failing the test, if the server accepted the
        // password.
        val failure = login("wrong") as LocalResponse.Failure
        assertEquals(LocalResponse.Failure.INVALID_USERNAME_PASSWORD, failure.errorCode)
    }

    @Test
    fun `log in, log out with a device key, then forget the stored token`() = runBlocking {
        assertEquals(LocalResponse.Success(true), login("secret1"))
        val prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences(AccessTokenSharedPrefsRepository.FILE_NAME, 0)
        assertTrue(prefs.contains(AccessTokenSharedPrefsRepository.IFORM_ACCESS_TOKEN))

        // Logout carries the same device id the login sent.
        assertEquals(LocalResponse.Success(true), SyncStepHelper.logout(LogoutParams("A1B2C3D4E5"), "alice", "secret1", server))

        // Called with null params; the check below looks for the key itself, not just its value.
        UseCasesFactoryImp.createDeleteLocalAccessTokenUseCase().execute(null)
        assertFalse(prefs.contains(AccessTokenSharedPrefsRepository.IFORM_ACCESS_TOKEN))
    }
}
