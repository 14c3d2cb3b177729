/*
 * IntentService runs each request on its worker thread, one at a time. It announces "preparing",
 * closes the live database, copies its file into the cache folder and reopens it with the last
 * good password. It then names the object, announces "uploading" and sends the copy to
 * supportBucket through supportStore, deleting the copy only after success. Any exception becomes
 * the result text. Either way, exactly one RETURN_CALLBACK broadcast ends the run.
 */
package com.dalledor.apps.iform.core.services

import android.app.IntentService
import android.content.Context
import android.content.Intent

import androidx.preference.PreferenceManager

import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.S3ClientOptions
import com.amazonaws.services.s3.model.ObjectMetadata
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.R

import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter

import timber.log.Timber

import java.io.File

/**
 * Uploads the local database for support to the support bucket, as "<username>/<yyyyMMdd_HHmmss>_<file>"
 * with the reason as metadata. Progress and the result go out as broadcasts to the Support screen.
 */
@Suppress("DEPRECATION")
class DbUploadIntentService : IntentService("DbUploadIntentService") {

    /**
     * setPackage limits delivery to this app's own receivers.
     */
    private fun broadcast(action: String, extra: String, message: String) {
        sendBroadcast(Intent(action).setPackage(packageName).putExtra(extra, message))
    }

    override fun onHandleIntent(intent: Intent?) {
        val result = try {
            broadcast(MESSAGE_CALLBACK, EXTRA_MESSAGE, getString(R.string.db_upload_preparing))
            val database = File(EMApplication.getDatabase().path)
            val copy = File(cacheDir, database.name)
            // Closed, the file holds every change; it is copied and the database opened again at once.
            val application = EMApplication.getInstance()
            // Closing first makes the file complete before copying. The finally block reopens the
            // database even when the copy fails.
            application.closeDatabase()
            try {
                database.copyTo(copy, overwrite = true)
            } finally {
                application.openDatabase(application.lastGoodPassword)
            }
            // With no stored username, the key starts with "/".
            val username = PreferenceManager.getDefaultSharedPreferences(this).getString("username", "")
            // Local wall-clock time in the device's zone, to the second.
            val stamp = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss").format(LocalDateTime.now())
            val key = "$username/${stamp}_${database.name}"
            val metadata = ObjectMetadata().apply {
                // A known length lets the S3 client stream the file instead of buffering it in
                // memory.
                contentLength = copy.length()
                intent?.getStringExtra("extra_reason")?.let { addUserMetadata("reason", it) }
            }
            broadcast(MESSAGE_CALLBACK, EXTRA_MESSAGE, getString(R.string.db_upload_uploading))
            copy.inputStream().use { supportStore(this).putObject(supportBucket(this), key, it, metadata) }
            // After a failure the copy stays in the cache folder, and the next run overwrites it.
            copy.delete()
            getString(R.string.db_upload_done, key)
        } catch (e: Exception) {
            Timber.e(e)
            // Falls back to toString when the exception has no message.
            e.message ?: e.toString()
        }
        broadcast(RETURN_CALLBACK, EXTRA_RESULT, result)
    }

    companion object {
        const val MESSAGE_CALLBACK = "com.dalledor.app.iform.core.DbUploadIntentService.MESSAGE_CALLBACK"
        const val RETURN_CALLBACK = "com.dalledor.app.iform.core.DbUploadIntentService.RETURN_CALLBACK"
        private const val EXTRA_MESSAGE = "extra_message_from_upload_service"
        private const val EXTRA_RESULT = "extra_exception_message_from_upload_service"

        /**
         * The bucket name comes from a string resource.
         */
        fun supportBucket(context: Context): String = context.getString(R.string.support_s3_bucket)

        /**
         * The support store is the S3 service of the app's server (path-style requests), with the
         * support bucket's keys from the app's settings.
         */
        fun supportStore(context: Context): AmazonS3Client {
            val credentials = BasicAWSCredentials(
                context.getString(R.string.support_s3_access_key),
                context.getString(R.string.support_s3_secret_key)
            )
            val serverName = PreferenceManager.getDefaultSharedPreferences(context).getString("serverName", "")
            // The region only sets request signing. setEndpoint then points requests at the app's
            // server.
            return AmazonS3Client(credentials, Region.getRegion(Regions.US_EAST_1)).apply {
                setEndpoint("https://$serverName")
                // Path-style puts the bucket in the URL path rather than the host name.
                setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build())
            }
        }
    }
}
