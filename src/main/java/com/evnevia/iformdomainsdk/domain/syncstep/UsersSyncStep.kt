/*
 * Downloads users by id in batches of 100 concurrently on the IO dispatcher, appends them after
 * the supplied group users, and saves the combined list, returning the save use case's Int.
 * perform launches getUsers once per batch, and a failed batch contributes nothing instead of
 * aborting the step.
 */
package com.evnevia.iformdomainsdk.domain.syncstep

import com.evnevia.iformdomainsdk.domain.UserParams
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.user.User
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class UsersSyncStep(
    private val downloadUsersUseCase: ApiUseCase<UserParams, List<User>>,
    private val saveUsersUseCase: UseCase<List<User>, Int>,
    private val userIds: List<Long>,
    private val userGroupsAsUsers: List<User>
) : SyncStep<Int> {

    /**
     * A failed download becomes an empty list, so that chunk's users are silently missing from the
     * save.
     */
    private suspend fun getUsers(userIds: List<Long>): List<User> {
        return when (val response = downloadUsersUseCase.execute(UserParams(userIds))) {
            is LocalResponse.Failure -> emptyList()
            is LocalResponse.Success -> response.data
        }
    }

    override suspend fun perform(): Int {
        val users = mutableListOf<User>()
        // For example, 250 ids give chunks of 100, 100 and 50, so three requests; no ids means no
        // requests.
        val userIdsChunks = userIds.chunked(100)
        // Group users go in first, so they precede all downloaded users.
        users.addAll(userGroupsAsUsers)
        // Download the chunks in parallel, then collect the results in order
        withContext(Dispatchers.IO) {
            val downloadUsersJobs = mutableListOf<Deferred<List<User>>>()
            for (chunk in userIdsChunks) {
                downloadUsersJobs.add(async { getUsers(chunk) })
            }

            // The async blocks never touch users; only this loop appends, one batch at a time.
            for (job in downloadUsersJobs) {
                users.addAll(job.await())
            }
        }
        // Runs only after withContext returns, when every chunk has been awaited.
        return saveUsersUseCase.execute(users)
    }
}
