package com.dalledor.apps.iform.core.data

/**
 * The ZCPageGroup table: assignments downloaded with the user header.
 */
object ZCPageGroup {
    /** True when the assignment is not stored yet. */
    @JvmStatic
    fun shouldDownloadPageGroup(id: Long): Boolean = isMissing("ZCPageGroup", id)

    @JvmStatic
    fun deletePageGroupsNotAssigned(assignedIds: Array<Any>) = deleteNotAssigned("ZCPageGroup", assignedIds)
}
