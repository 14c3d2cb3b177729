/*
 * Builds the device authentication key sent with logout requests. It reads an RSA public key from
 * a raw resource, encrypts a short device-and-time string with OAEP padding, and Base64-encodes
 * the ciphertext. Iform.init must have set the context first.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.userlogout

import android.util.Base64

import com.evnevia.iformdomainsdk.R
import com.evnevia.iformdomainsdk.data.Iform

import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher

import org.threeten.bp.Instant
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

object KeyGenerator {

    // Encrypts the first six characters of the device id plus the current GMT time
    // with the bundled licence public key; returns null if anything fails.
    fun generateDeviceAuthKey(deviceId: String): String? {
        // This check sits outside the try, so a missing context throws instead of returning null.
        val context = Iform.context
            ?: throw IllegalArgumentException(
                "SDK not initialized. You must call Iform.init(context) before using the SDK"
            )
        return try {
            val keyStream = context.resources.openRawResource(R.raw.exzact_license_public)
            val size = 1024
            val buffer = ByteArray(size)
            // A single read fills at most 1024 bytes, and the whole buffer is handed to the key
            // spec.
            keyStream.read(buffer)
            val keySpec = X509EncodedKeySpec(buffer)
            val keyFactory = KeyFactory.getInstance("RSA")
            val pubKey = keyFactory.generatePublic(keySpec)
            val cipher = Cipher.getInstance("RSA/NONE/OAEPPADDING")
            cipher.init(Cipher.ENCRYPT_MODE, pubKey)
            // The pattern uses a 12-hour clock with an AM/PM marker and no zero padding on the
            // hour.
            val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern("MM/dd/yyyy h:mm:ss a")
            val localTime = Instant.now()
            val gmtTime = localTime.atZone(ZoneId.of("GMT"))
            // For deviceId "abcdef123" the plain text is "abcdef-" followed by the formatted time;
            // ids shorter than six characters make substring throw, which the catch turns into
            // null.
            val plain = "${deviceId.substring(0, 6)}-${formatter.format(gmtTime)}"
            // Base64.DEFAULT wraps long output and ends it with a newline.
            Base64.encodeToString(cipher.doFinal(plain.toByteArray()), Base64.DEFAULT)
        } catch (e: Exception) {
            null
        }
    }
}
