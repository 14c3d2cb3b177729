package com.dalledor.apps.iform.core.data

import com.dalledor.apps.iform.core.EMApplication

/**
 * A user (a ZCUser row). A user that is not stored has primaryKey -1 and version -1.
 */
class ZCUser(var primaryKey: Long) {
    var username: String? = null
    var profileId = 0L
    var firstName: String? = null
    var lastName: String? = null
    var email: String? = null
    var version = -1

    fun load() {
        load("ID=?", primaryKey.toString())
    }

    internal fun load(selection: String, argument: String): ZCUser {
        EMApplication.getDatabase().query("ZCUser", null, selection, arrayOf(argument), null, null, null).use {
            if (!it.moveToFirst()) {
                primaryKey = -1
                return this
            }
            primaryKey = it.getLong(it.getColumnIndex("ID"))
            username = it.getString(it.getColumnIndex("USERNAME"))
            profileId = it.getLong(it.getColumnIndex("PROFILE_ID"))
            firstName = it.getString(it.getColumnIndex("FIRSTNAME"))
            lastName = it.getString(it.getColumnIndex("LASTNAME"))
            email = it.getString(it.getColumnIndex("EMAIL"))
            version = it.getInt(it.getColumnIndex("VERSION"))
        }
        return this
    }

    companion object {
        /** The id of the user with this name, ignoring case, or 0. */
        @JvmStatic
        fun getUserIdByUserName(username: String): Long = ZCDaoImpl().getUserIdByUserName(username)

        @JvmStatic
        fun shouldDownloadUser(id: Long): Boolean = isMissing("ZCUser", id)

        @JvmStatic
        fun deleteUsersNotAssigned(assignedIds: Array<Any>) = deleteNotAssigned("ZCUser", assignedIds)
    }
}

/** True when the table has no row with this ID. */
internal fun isMissing(table: String, id: Long): Boolean =
    EMApplication.getDatabase().rawQuery("SELECT ID FROM $table WHERE ID=?", arrayOf(id.toString())).use { !it.moveToFirst() }

/** Deletes every row of the table whose ID is not among the assigned ids (all rows when none are). */
internal fun deleteNotAssigned(table: String, assignedIds: Array<Any>) {
    val database = EMApplication.getWriteableDatabase()
    val assigned = assignedIds.map { it.toString() }
    val ids = database.rawQuery("SELECT ID FROM $table", arrayOf<String>())
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
    ids.filterNot { assigned.contains(it) }.forEach { database.delete(table, "ID=?", arrayOf(it)) }
}
