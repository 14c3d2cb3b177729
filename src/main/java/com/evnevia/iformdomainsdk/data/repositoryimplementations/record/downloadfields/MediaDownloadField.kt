/*
 * Downloads the media that a record field points to, saves it to a temporary file and wraps it in
 * a media field value typed by element kind. The input must be a non-empty JSON string, which is
 * passed to the download use case. The returned stream is saved through MediaHelper, and for
 * images the EXIF tags are read from the file into metadata. Download failures are returned
 * unchanged, and unsupported element kinds fail after the download.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields

import androidx.exifinterface.media.ExifInterface

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.MediaHelper
import com.evnevia.iformdomainsdk.domain.media.MediaType
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.datafield.Datafield
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue
import com.evnevia.iformdomainsdk.domain.repository.element.ElementType
import com.evnevia.iformdomainsdk.domain.repository.record.DownloadField

import java.io.File

import okio.BufferedSource

/**
 * dataType is an ElementType constant. It picks both the stored field type and whether EXIF
 * metadata is read.
 */
class MediaDownloadField(
    private val downloadMediaUseCase: UseCase<MediaType, LocalResponse<BufferedSource>>,
    private val mediaHelper: MediaHelper,
    private val dataType: Int
) : DownloadField {
    override suspend fun getValue(element: JsonElement): LocalResponse<FieldValue> {
        if (!element.isJsonPrimitive) {
            return LocalResponse.Success(FieldValue.NullValue)
        }
        if (!element.asJsonPrimitive.isString) {
            return LocalResponse.Success(FieldValue.NullValue)
        }
        val serverUrl = element.asJsonPrimitive.asString
        if (serverUrl.isNotEmpty()){
            var imageMetaData: String? = null
            val response = downloadMediaUseCase.execute(MediaType.Datafield(serverUrl, 4))

            if(response is LocalResponse.Failure){
                // The failure is returned as it is, so the caller sees the download's own message.
                return response
            }

            var tempFile: File? = null
            when(response){
               is LocalResponse.Success -> {
                   // If no file comes back, EXIF reading is skipped, but a media value holding a
                   // null file is still returned.
                   tempFile = mediaHelper.saveToTempFile(response.data)
                   //images also carry their EXIF metadata
                   if(dataType == ElementType.IMAGE && tempFile != null) {
                       val exif = ExifInterface(tempFile)
                       // The metadata is wrapped as {"json": <tags>} and stored as text next to
                       // the file.
                       val jsonMetaData = JsonObject().apply { add("json", mediaHelper.getImageMetaData(exif)) }
                       imageMetaData = jsonMetaData.toString()
                   }
               }
               else -> {}
            }

            // Drawings and signatures share the plain image type. Only images get the tagged type
            // that carries metadata, and sounds are stored as a blob.
            val fieldType = when(dataType) {
                ElementType.DRAWING -> Datafield.TYPE_IMG
                ElementType.IMAGE -> Datafield.TYPE_TAGGED_IMG
                ElementType.SIGNATURE -> Datafield.TYPE_IMG
                ElementType.SOUND -> Datafield.TYPE_BLOB
                else -> {
                    return LocalResponse.Failure(message = "Invalid data type for media: $dataType")
                }
            }
                return LocalResponse.Success(FieldValue.MediaValue(tempFile, imageMetaData, dataType, fieldType))
        } else {
            return LocalResponse.Success(FieldValue.NullValue)
        }
    }

}
