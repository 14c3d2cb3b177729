package com.dalledor.apps.iform.core.data

/**
 * The ZCUserPage table: assignments downloaded with the user header.
 */
object ZCUserPage {
    /** True when the assignment is not stored yet. */
    @JvmStatic
    fun shouldDownloadUserPage(id: Long): Boolean = isMissing("ZCUserPage", id)

    @JvmStatic
    fun deleteUserPagesNotAssigned(assignedIds: Array<Any>) = deleteNotAssigned("ZCUserPage", assignedIds)
}
