/*
 * Checks KeyGenerator.generateDeviceAuthKey against the RSA public key in the SDK's raw resources,
 * read as X.509 DER. The Base64 result must decode to one RSA block, and two calls with the same
 * device id must differ. A device id too short gives null.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.userlogout

import android.util.Base64
import com.evnevia.iformdomainsdk.R
import com.evnevia.iformdomainsdk.data.Iform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec

@RunWith(RobolectricTestRunner::class)
class KeyGeneratorTest {
    @Test
    fun `device auth key is encrypted with the bundled public key, never twice the same`() {
        val context = RuntimeEnvironment.getApplication()
        Iform.init(context)
        val der = context.resources.openRawResource(R.raw.exzact_license_public).use { it.readBytes() }
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der)) as RSAPublicKey

        val first = KeyGenerator.generateDeviceAuthKey("A1B2C3D4E5")!!
        val second = KeyGenerator.generateDeviceAuthKey("A1B2C3D4E5")!!
        // one RSA block: as long as the key's modulus
        assertEquals((publicKey.modulus.bitLength() + 7) / 8, Base64.decode(first, Base64.DEFAULT).size)
        // Equal inputs give different outputs, so a result can't be matched against an earlier
        // one.
        assertNotEquals(first, second)
        // the key is built from the first six characters of the device id
        assertNull(KeyGenerator.generateDeviceAuthKey("A1B2C"))
    }
}
