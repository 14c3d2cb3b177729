package com.dalledor.apps.iform.core

/**
 * Names shared across the app: the package and the SharedPreferences files.
 */
object Constants {
    const val PACKAGE_NAME = "com.dalledor.apps.iform.core"

    /** The default SharedPreferences file ("<package>_preferences"), which SyncHandler reads and writes too. */
    const val PREFERENCE_FILE_DEFAULT = PACKAGE_NAME + "_preferences"
    const val PREFERENCE_FILE_LAST_SYNC_TIME = "$PACKAGE_NAME.preference_last_sync_time"
    const val PREFERENCE_FILE_TIMERS = "$PACKAGE_NAME.preference_timers"
    const val PREFERENCE_FILE_DEFAULT_PRINTERS = "$PACKAGE_NAME.preference_default_printers"
    const val PROVIDER_AUTHORITY = "$PACKAGE_NAME.fileprovider"
}
