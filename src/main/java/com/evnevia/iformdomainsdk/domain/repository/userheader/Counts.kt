package com.evnevia.iformdomainsdk.domain.repository.userheader

/** How many user pages, user groups and page groups the header processing saved. */
data class Counts(val userPageCount: Int, val userGroupCount: Int, val pageGroupCount: Int)
