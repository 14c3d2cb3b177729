package com.evnevia.iformdomainsdk.domain.repository.record;

import com.google.gson.JsonElement;
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse;
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue;

import kotlin.coroutines.Continuation;

/**
 * Interface for classes that encapsulate the formatting of field values
 * that are downloaded from the online database.
 *
 */
public interface DownloadField {
    /**
     * Gets the formatted value
     *
     * @return The value
     */
    Object getValue(JsonElement fieldValue, Continuation<? super LocalResponse<? extends FieldValue>> continuation);

    /**
     * Factory interface for the creation of DownloadField objects
     */
    interface Factory {
        /**
         * Creates a single DownloadField object of the specified datatype
         *
         * @param fieldId the field id
         * @param fieldDataTypeId the data type value
         * @return the DownloadField object
         */
        DownloadField createDownloadField(long fieldId, int fieldDataTypeId);
    }
}
