package com.dalledor.apps.apisdk.ResponseObjects

import com.google.gson.annotations.SerializedName

/**
 * The server's answer for one lookup page: the record ids modified at or before the date asked
 * about, and how many records it has up to that date.
 */
data class LookupHeader(
    @SerializedName("less_equal_mod_date") val lessEqualModDate: List<Int>,
    @SerializedName("total_record_count_server") val totalRecordCountServer: Int
)
