/*
 * Gson model of a dependency between a parent element and an element to notify. It is mapped from
 * upper-case JSON keys.
 */
package com.evnevia.iformdomainsdk.domain.repository.elementdependency

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ElementDependency(@SerializedName("PARENT_ELEMENT_ID") @Expose val parentElementId: Long,
                             @SerializedName("NOTIFY_ELEMENT_ID") @Expose val notifyElementId: Long,
                             @SerializedName("TYPE") @Expose val type: String)
