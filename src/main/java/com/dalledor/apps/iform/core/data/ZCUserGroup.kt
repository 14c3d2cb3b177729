package com.dalledor.apps.iform.core.data

/**
 * The ZCUserGroup table: assignments downloaded with the user header.
 */
object ZCUserGroup {
    /** True when the assignment is not stored yet. */
    @JvmStatic
    fun shouldDownloadUserGroup(id: Long): Boolean = isMissing("ZCUserGroup", id)

    @JvmStatic
    fun deleteUserGroupsNotAssigned(assignedIds: Array<Any>) = deleteNotAssigned("ZCUserGroup", assignedIds)
}
