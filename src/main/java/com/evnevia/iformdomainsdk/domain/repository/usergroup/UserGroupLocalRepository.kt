/*
 * Saves the user-group membership rows of the user header, returning an Int, and removes groups
 * outside the assigned ids.
 */
package com.evnevia.iformdomainsdk.domain.repository.usergroup

import com.evnevia.iformdomainsdk.domain.repository.Save
import com.evnevia.iformdomainsdk.domain.repository.userheader.UserGroupDetail

interface UserGroupLocalRepository : Save<List<UserGroupDetail>, Int> {
    suspend fun deleteUserGroupsNotAssigned(assignedUserGroupIds: List<Long>)
}
