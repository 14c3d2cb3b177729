/*
 * Models a field's value as a closed set of variants, each carrying an integer type code.
 * NullValue fixes that code at -1.
 */
package com.evnevia.iformdomainsdk.domain.repository.datafield

import java.io.File

sealed class FieldValue(
    val fieldType: Int
) {

    class StringValue(val value: String, fieldType: Int): FieldValue(fieldType)
    class NumberValue(val value: Double, fieldType: Int): FieldValue(fieldType)
    class MediaValue(
        val tempFile: File?,
        val exifData: String?,
        val dataType: Int,
        fieldType: Int
    ): FieldValue(fieldType)
    object NullValue : FieldValue(-1)
}
