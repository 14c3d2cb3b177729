/*
 * Holds one named attribute as Gson reads or writes it. Its value is kept as a raw JsonElement, so
 * it can be any JSON type, alongside a type label and a modification date.
 */
package com.evnevia.iformdomainsdk.domain.repository

import com.google.gson.JsonElement
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DynamicAttribute(
    @Expose
    @SerializedName("attribute_name")
    val attributeName: String,
    @Expose
    @SerializedName("value")
    val value: JsonElement,
    @Expose
    @SerializedName("type")
    val type: String,
    @Expose
    @SerializedName("last_modified_date")
    val lastModifiedDate: String
) {
    /**
     * Known attribute names that can appear in attributeName.
     */
    companion object {
        const val UPDATE_ASSIGNED_COMPLETED_RECORDS = "update_assigned_completed_records"
        const val MAP_TOP_LOCATION_DISABLE = "map_top_location_disable"
        const val MAP_PRIORITY = "map_priority"
        const val DISABLE_DELETE_RECORDS = "delete_records_button_disable"
    }
}
