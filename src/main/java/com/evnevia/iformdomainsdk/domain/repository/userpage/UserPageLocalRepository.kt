/*
 * Saves the user's page-rights rows, returning an Int, and deletes the rows for pages outside the
 * given ids.
 */
package com.evnevia.iformdomainsdk.domain.repository.userpage

import com.evnevia.iformdomainsdk.domain.repository.Save
import com.evnevia.iformdomainsdk.domain.repository.userheader.UserPageDetail

interface UserPageLocalRepository : Save<List<UserPageDetail>, Int> {
    suspend fun deleteUserPagesNotAssigned(pageIds: List<Long>)
}
