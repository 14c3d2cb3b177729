/*
 * Holds one option list as Gson reads it from JSON, with snake_case keys mapped onto Kotlin
 * properties.
 */
package com.evnevia.iformdomainsdk.domain.repository.optionlist

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class OptionList(@Expose @SerializedName("id") val id: Long,
                      @Expose @SerializedName("name") val name: String,
                      @Expose @SerializedName("version") val version: Int,
                      @Expose @SerializedName("created_date") val createdDate: String,
                      @Expose @SerializedName("created_by") val createdBy: String,
                      @Expose @SerializedName("modified_date") val modifiedDate: String,
                      @Expose @SerializedName("modified_by") val modifiedBy: String,
                      @Expose @SerializedName("reference_id") val referenceId: String,
                      @Expose @SerializedName("option_icons") val optionIcons: String,
                      var structureStatus: Int = -2) {
}
