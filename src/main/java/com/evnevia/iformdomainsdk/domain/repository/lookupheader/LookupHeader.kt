/*
 * Gson model of a lookup header page, read from snake_case JSON keys.
 */
package com.evnevia.iformdomainsdk.domain.repository.lookupheader

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class LookupHeader(
    @Expose @SerializedName("page_id")
    val pageId: Long,

    @Expose @SerializedName("greater_than_mod_date")
    val greaterThanModDate: List<Long>,

    @Expose @SerializedName("equal_to_mod_date")
    val equalToModDate: List<Long>,

    @Expose @SerializedName("less_equal_mod_date")
    val lessEqualModDate: List<Long>,

    @Expose @SerializedName("total_record_count_server")
    val totalRecordCountServer: Int
)
