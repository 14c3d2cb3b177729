/*
 * Base for upload fields: toUploadFieldBody pairs elementId as text with the subclass's suspend
 * getValue result.
 */
package com.evnevia.iformdomainsdk.domain.repository.record.uploadfields

import com.evnevia.iformdomainsdk.domain.repository.record.UploadFieldBody

abstract class UploadField(val elementId: Long) {

    abstract suspend fun getValue(): String

    /**
     * Must run in a coroutine.
     */
    suspend fun toUploadFieldBody(): UploadFieldBody {
        return UploadFieldBody(
            elementId.toString(),
            this.getValue()
        )
    }

}
