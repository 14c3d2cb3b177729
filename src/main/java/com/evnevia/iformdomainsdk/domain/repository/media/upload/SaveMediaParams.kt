/*
 * Groups a datafield id with a temporary file and a modified-assigned-media flag.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.upload

import java.io.File

data class SaveMediaParams(
    val datafieldId: Long,
    val tempFile: File,
    val modifiedAssignedMedia: Boolean
)
