/*
 * Pairs a language code with its display label, mapped by Gson to language_code and label.
 */
package com.evnevia.iformdomainsdk.domain.repository

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Localization (
    @Expose @SerializedName("language_code")
    val languageCode: String,
    @Expose @SerializedName("label")
    val label: String
)
