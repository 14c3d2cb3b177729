/*
 * Holds one pending post-processing entry, a data record id paired with an action string, plus
 * string constants for the two field names and the two action values.
 */
package com.evnevia.iformdomainsdk.domain.repository.postprocessing

data class PostProcessingRecord(
        val dataRecordId: Long,
        val action: String
)
{
    companion object{
        const val RECORD_ID = "RECORD_ID"
        const val ACTION = "ACTION"
        var ACTION_REMOVE = "REMOVE"
        var ACTION_REQUIRES_SERVER_POST_PROCESSING = "SERVER_POST_PROCESSING"
    }
}
