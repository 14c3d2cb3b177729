/*
 * Holds one form element's definition as parsed from JSON by Gson, with each constructor property
 * bound to a snake_case key through @SerializedName. @Expose marks every property for Gson
 * instances set to serialize only exposed fields. Two derived getters turn JSON-shaped fields back
 * into strings: one flattens the search-column value, whatever JSON kind it arrived as, and the
 * other re-serializes the dynamic attributes list. Neither caches anything, so each read
 * recomputes from the current properties.
 */
package com.evnevia.iformdomainsdk.domain.repository.element

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.evnevia.iformdomainsdk.domain.repository.DynamicAttribute
import com.evnevia.iformdomainsdk.domain.repository.Localization

/**
 * Only dataType is a var, so it is the one field a holder can change in place. Equality, hashCode
 * and copy cover only the constructor properties, never the derived getters below.
 */
data class Element(
    @SerializedName("id")
    @Expose
    val id: Long,

    @SerializedName("name")
    @Expose
    val name: String,

    @SerializedName("version")
    @Expose
    val version: Int,

    @SerializedName("label")
    @Expose
    val label: String,

    @SerializedName("description")
    @Expose
    val description: String?,

    @SerializedName("data_type")
    @Expose
    var dataType: Int,

    @SerializedName("data_size")
    @Expose
    val dataSize: Int,

    @SerializedName("created_date")
    @Expose
    val createdDate: String,

    @SerializedName("created_by")
    @Expose
    val createdBy: String,

    @SerializedName("modified_date")
    @Expose
    val modifiedDate: String,

    @SerializedName("modified_by")
    @Expose
    val modifiedBy: String,

    @SerializedName("widget_type")
    @Expose
    val widgetType: String?,

    @SerializedName("sort_order")
    @Expose
    val sortOrder: Int,

    @SerializedName("optionlist_id")
    @Expose
    val optionListId: Long?,

    @SerializedName("default_value")
    @Expose
    val defaultValue: String?,

    @SerializedName("low_value")
    @Expose
    val lowValue: Int,

    @SerializedName("high_value")
    @Expose
    val highValue: Int,

    @SerializedName("dynamic_value")
    @Expose
    val dynamicValue: String?,

    @SerializedName("is_required")
    @Expose
    val isRequired: Boolean?,

    @SerializedName("condition_value")
    @Expose
    val conditionValue: String?,

    @SerializedName("client_validation")
    @Expose
    val clientValidation: String?,

    @SerializedName("is_disabled")
    @Expose
    val isDisabled: Boolean?,

    @SerializedName("reference_id_1")
    @Expose
    val referenceId1: String?,

    @SerializedName("reference_id_2")
    @Expose
    val referenceId2: String?,

    @SerializedName("reference_id_3")
    @Expose
    val referenceId3: String?,

    @SerializedName("reference_id_4")
    @Expose
    val referenceId4: String?,

    @SerializedName("reference_id_5")
    @Expose
    val referenceId5: String?,

    @SerializedName("attachment_link")
    @Expose
    val attachmentLink: String?,

    @SerializedName("is_readonly")
    @Expose
    val isReadOnly: Boolean?,

    @SerializedName("validation_message")
    @Expose
    val validationMessage: String?,

    @SerializedName("is_action")
    @Expose
    val isAction: Boolean?,

    @SerializedName("smart_tbl_search")
    @Expose
    val smartTableSearch: String?,

    @SerializedName("smart_tbl_search_col")
    @Expose
    val smartTableSearchColumn: JsonElement?,

    @SerializedName("is_encrypt")
    @Expose
    val isEncrypt: Boolean?,

    @SerializedName("is_hide_typing")
    @Expose
    val hideTyping: Boolean?,

    @SerializedName("on_change")
    @Expose
    val onChange: String?,

    @SerializedName("keyboard_type")
    @Expose
    val keyboardType: Int,

    @SerializedName("dynamic_label")
    @Expose
    val dynamicLabel: String?,

    @SerializedName("weighted_score")
    @Expose
    val weightedScore: Int,

    @SerializedName("localizations")
    @Expose
    val localizations: List<Localization>,

    @SerializedName("dynamic_attributes")
    @Expose
    val dynamicAttributes: List<DynamicAttribute>,
) {
    // Primitives are returned as their plain value, arrays and objects as their JSON text
    val smartTableSearchValue: String?
        get() = smartTableSearchColumn?.let {
            // A JSON null can reach this point as a JsonNull element rather than Kotlin null, and
            // both cases return null.
            if (!it.isJsonNull) {
                // Primitives are strings, numbers and booleans.
                if (it.isJsonPrimitive) {
                    // asString gives the raw value without JSON quoting, so "abc" yields abc, 5
                    // yields "5" and true yields "true".
                    smartTableSearchColumn.asString
                } else if (it.isJsonArray || it.isJsonObject) {
                    // toString writes compact JSON, so an array of "a" and "b" yields ["a","b"] as
                    // text, brackets and quotes included.
                    smartTableSearchColumn.toString()
                } else
                    null
            } else
                null
        }

    // A new default Gson is built on every read, so it does not filter by @Expose and leaves out
    // null fields. An empty list yields "[]".
    val attributesAsJsonString: String
        get() = Gson().toJson(dynamicAttributes)
}
