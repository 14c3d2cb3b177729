/*
 * Receives the key of the external-hardware setting the user tapped.
 */
package com.dalledor.apps.iform.core.settings

interface ExternalHardwareItemClickListener {
    fun onExternalHardwareItemClick(key: String)
}
