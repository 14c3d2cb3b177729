/*
 * Converts a downloaded assignee value into a text field value and blanks it when the assignee is
 * the current user. Anything that is not a JSON string becomes a null value.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields

import com.google.gson.JsonElement
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.datafield.Datafield
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue
import com.evnevia.iformdomainsdk.domain.repository.record.DownloadField

class AssignToDownloadField(private val currentUser: String) : DownloadField {
    override suspend fun getValue(element: JsonElement): LocalResponse<FieldValue> {
        return LocalResponse.Success(
            if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
                //if it is assigned to ourself, we will make this blank
            FieldValue.StringValue(if (!currentUser.equals(element.asJsonPrimitive.asString, true)) element.asJsonPrimitive.asString else "", Datafield.TYPE_TXT)
        } else {
            FieldValue.NullValue
        })
    }
}
