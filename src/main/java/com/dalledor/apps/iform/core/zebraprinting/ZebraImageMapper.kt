/*
 * Builds print-ready bitmaps paired with file names. For each image info, map takes the first page
 * element whose name equals the info's column name and reads the value stored under that element's
 * primary key. A Bitmap, ZCBitmap or encoded ByteArray is then flattened onto white and scaled to
 * the info's size in dots. Infos with no matching element or no value are skipped, and any other
 * value type throws.
 */
package com.dalledor.apps.iform.core.zebraprinting

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import com.zebra.sdk.graphics.internal.ZebraImageAndroid
import com.dalledor.apps.iform.core.data.ZCBitmap
import com.dalledor.apps.iform.core.data.ZCElement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Maps column data ([elementsOnPage] and [data]) and [ZebraImageInfo] to a list of image file
 * names and [ZebraImageAndroid]. See [map] to get such list as example:
 *
 * ```
 * listOf("file_name" to ZebraImageAndroid(bitmap))
 * ```
 *
 */
class ZebraImageMapper(
    private val elementsOnPage: List<ZCElement>,
    private val data: Map<Long, Any?>,
    private val imageInfoList: List<ZebraImageInfo>
) {
    /**
     * Decodes the whole array as an encoded image, then goes through scaleImage, so decoded bytes
     * get the same white background as in-memory bitmaps.
     */
    private fun createBitmap(bytes: ByteArray, imageInfo: ZebraImageInfo): Bitmap {
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        return scaleImage(bitmap, imageInfo.width, imageInfo.height)
    }

    private fun scaleImage(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        // The copy keeps the source size and config, so the white fill is applied before scaling
        // rather than after.
        val opaqueBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config)
        val canvas = Canvas(opaqueBitmap)
        // Paint a white background behind any transparent pixels
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        // With filter false no bilinear smoothing is done. For example, a 400x200 source with an
        // info of 200x100 is halved by pixel sampling.
        return Bitmap.createScaledBitmap(opaqueBitmap, width, height, false)
    }

    suspend fun map() = withContext(Dispatchers.Default) {
        val result = mutableListOf<Pair<String, ZebraImageAndroid>>()
        // Results keep the order of imageInfoList, and an info whose column appears twice in that
        // list yields two entries.
        imageInfoList.forEach { imageInfo ->
            elementsOnPage.find { it.name == imageInfo.columnName }?.also { element ->
                data[element.primaryKey]?.also { value ->
                    when (value) {
                        is Bitmap -> result.add(imageInfo.imageFileName to ZebraImageAndroid(
                            scaleImage(value, imageInfo.width, imageInfo.height)
                        ))
                        is ZCBitmap -> result.add(imageInfo.imageFileName to ZebraImageAndroid(
                            scaleImage(value.imageBitmap, imageInfo.width, imageInfo.height)
                        ))
                        is ByteArray -> result.add(imageInfo.imageFileName to ZebraImageAndroid(
                            createBitmap(value, imageInfo)
                        ))
                        else -> throw UnsupportedOperationException("Not valid format")
                    }
                }
            }
        }
        result
    }
}
