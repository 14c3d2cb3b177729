/*
 * Saves a bitmap as a PNG in the device's shared Pictures folder, named from a prefix and a
 * timestamp taken from the injected clock. On Android 10 (Q) and later it adds a MediaStore entry
 * and writes through the stream the resolver returns. On older versions it writes a file directly
 * into the public Pictures directory. The work runs on the IO dispatcher, and file errors are
 * logged with Timber instead of being passed to the caller.
 */
package com.dalledor.apps.iform.core.repositories.filerepository

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.threeten.bp.Clock
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter
import timber.log.Timber
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

class AndroidFileRepository(private val context:Context, private val clock: Clock):FileRepository {

    override suspend fun saveBitmap(bitmap: Bitmap, prefix: String) {
        withContext(Dispatchers.IO){
            var fos: OutputStream?=null
            try {
                val timeStampFormat =
                    DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")
                // The time comes from the injected clock, so a fixed clock gives a predictable
                // name, such as prefix "sig" giving sig_yyyyMMdd_HHmmss.png in that clock's local
                // time.
                val timeStamp=timeStampFormat.format(LocalDateTime.now(clock))
                val fileName = "${prefix}_$timeStamp.png"
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val contentValues = ContentValues(4).apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                        put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                        put(MediaStore.MediaColumns.RELATIVE_PATH,
                            Environment.DIRECTORY_PICTURES)
                    }
                    context.contentResolver.also { resolver ->
                        val imageUri:Uri? = resolver.insert(
                            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues)
                        // If insert returns null, fos stays null, so nothing is written and no
                        // error is logged.
                        fos = imageUri?.let { resolver.openOutputStream(it) }
                    }
                } else {
                    val imagesDir=Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES)
                    if(!imagesDir.exists()) {
                        // mkdir creates only the last directory level, and its result is not
                        // checked.
                        imagesDir.mkdir()
                    }
                    val image = File(imagesDir, fileName)
                    fos = FileOutputStream(image)
                }
                // use closes the stream after writing; for PNG, Android ignores the quality value
                // of 100 because the format is lossless.
                fos?.use { stream ->
                    bitmap.compress(
                        Bitmap.CompressFormat.PNG, 100, stream)
                    stream.flush()
                }
            } catch (e: FileNotFoundException) {
                Timber.e(e)
            } catch (e: IOException) {
                Timber.e(e)
            }
        }
    }
}
