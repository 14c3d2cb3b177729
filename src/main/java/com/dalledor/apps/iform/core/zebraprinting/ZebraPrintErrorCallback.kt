package com.dalledor.apps.iform.core.zebraprinting

/**
 * Told why a print job did not go through.
 */
interface ZebraPrintErrorCallback {
    fun onError(error: ZebraPrintError)
}
