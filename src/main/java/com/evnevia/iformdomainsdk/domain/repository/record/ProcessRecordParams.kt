/*
 * Bundles a page id, a JSON record and a coroutine scope for processing one record.
 */
package com.evnevia.iformdomainsdk.domain.repository.record

import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

data class ProcessRecordParams(
    val pageId: Long,
    val jsonRecord: JsonObject,
    val scope: CoroutineScope
)
