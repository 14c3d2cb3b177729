/*
 * Passes user lookups, by login name or by id, straight to the injected UserDao and returns its
 * ZCUser unchanged.
 */
package com.dalledor.apps.iform.core.repositories.user

import com.dalledor.apps.iform.core.data.ZCUser

class SqlUserRepository(private val userDao: UserDao): UserRepository{
    override suspend fun getUser(loginName: String): ZCUser {
       return userDao.getUser(loginName)
    }

    override suspend fun getUser(userId: Long): ZCUser {
        return userDao.getUser(userId)
    }
}
