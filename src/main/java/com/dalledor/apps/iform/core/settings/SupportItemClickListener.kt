/*
 * Receives the key of the support item the user tapped.
 */
package com.dalledor.apps.iform.core.settings

interface SupportItemClickListener {
    fun onSupportItemClick(key: String)
}
