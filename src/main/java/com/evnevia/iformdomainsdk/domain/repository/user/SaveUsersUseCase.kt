/*
 * Stamps each downloaded user with the configured profile id and a version, then saves the whole
 * batch locally and returns the repository's Int result.
 */
package com.evnevia.iformdomainsdk.domain.repository.user

import com.evnevia.iformdomainsdk.domain.repository.UseCase

class SaveUsersUseCase(private val userLocalRepository: UserLocalRepository,
                       private val profileId: Long,
                       private val currentUserId: Long,
                       private val currentUserVersion: Int) : UseCase<List<User>, Int> {

    override suspend fun execute(users: List<User>) : Int {
        users.forEach { user ->
            user.profileId = profileId
            // Every user gets -1 except the one whose id matches currentUserId. For example, ids 3
            // and 7 with currentUserId 7 get -1 and currentUserVersion.
            user.version = -1
            if (currentUserId == user.id) {
                user.version = currentUserVersion
            }
        }
        return userLocalRepository.save(users)
    }
}
