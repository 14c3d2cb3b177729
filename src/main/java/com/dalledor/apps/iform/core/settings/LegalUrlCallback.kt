/*
 * Receives the key of the legal link the user tapped.
 */
package com.dalledor.apps.iform.core.settings

interface LegalUrlCallback {
    fun onLegalUrlClick(key: String)
}
