/*
 * Names the record whose media is to be prepared; isAssigned selects the assigned records' own
 * copy.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.upload

data class PrepareMediaParams(val recordId: Long, val isAssigned: Boolean)
