/*
 * Stores user lists, returning an Int, prunes unassigned users and looks up names by id.
 */
package com.evnevia.iformdomainsdk.domain.repository.user

import com.evnevia.iformdomainsdk.domain.repository.Save

interface UserLocalRepository : Save<List<User>, Int> {
    suspend fun deleteUsersNotAssigned(assignedIds: List<Long>)
    suspend fun getUserName(id: Long): String
}
