/*
 * Turns a downloaded subform field into a field value. A JSON array becomes its entry count as a
 * TYPE_TXT string, so three entries give "3", and any other JSON element gives NullValue. Both
 * results come back directly as LocalResponse.Success, and the continuation is not used.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields;

import com.google.gson.JsonElement;
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse;
import com.evnevia.iformdomainsdk.domain.repository.datafield.Datafield;
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue;
import com.evnevia.iformdomainsdk.domain.repository.record.DownloadField;

import kotlin.coroutines.Continuation;

public final class SubformDownloadField implements DownloadField {

    @Override
    public Object getValue(JsonElement jsonElement, Continuation<? super LocalResponse<? extends FieldValue>> $completion) {
        if (jsonElement.isJsonArray()) return new LocalResponse.Success<FieldValue>(new FieldValue.StringValue(String.valueOf(jsonElement.getAsJsonArray().size()), Datafield.TYPE_TXT));
        return new LocalResponse.Success<FieldValue>(FieldValue.NullValue.INSTANCE);
    }
}
