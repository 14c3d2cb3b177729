package com.evnevia.iformdomainsdk.domain.repository.media.upload

/** The stored media file of one datafield; assigned records keep their own copy. */
data class MediaLocalParams(val datafieldId: Long, val isAssigned: Boolean)
