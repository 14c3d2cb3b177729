/*
 * Uploads an assignee as the user name found for its numeric id, or empty when unset.
 */
package com.evnevia.iformdomainsdk.domain.repository.record.uploadfields

import com.evnevia.iformdomainsdk.domain.repository.user.UserLocalRepository

class AssignToUploadField(elementId: Long,
                          private val valueNum: Double?,
                          private val userLocalRepository: UserLocalRepository): UploadField(elementId) {

    override suspend fun getValue(): String {
        return if (valueNum != null) {
            // The double is truncated to a Long, so 42.9 looks up id 42.
            userLocalRepository.getUserName(valueNum.toLong())
        } else {
            ""
        }
    }
}
