package com.dalledor.apps.iform.core.data

/**
 * A map field's value, kept as the text stored in VALUE_TXT.
 */
class ZCMap(val value: String?) {
    override fun toString(): String = value ?: ""
}
