package com.dalledor.apps.iform.core.util

import com.dalledor.apps.apisdk.ResponseObjects.DynamicAttribute

/**
 * Turns stored dynamic attributes into a name-to-value map, dropping those without a name or
 * value. Plain values keep their text; arrays and objects become JSON text.
 */
class AttributeValidator(private val attributes: List<DynamicAttribute>?) {
    fun validateAttributes(): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        attributes.orEmpty().forEach {
            // Gson leaves missing JSON keys null, whatever the declared types say.
            val name: String? = it.attributeName
            val value = it.value as com.google.gson.JsonElement?
            if (!name.isNullOrEmpty() && value != null && !value.isJsonNull) {
                map[name] = if (value.isJsonPrimitive) value.asString else value.toString()
            }
        }
        return map
    }
}
