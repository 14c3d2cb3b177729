package com.evnevia.iformdomainsdk.domain.repository.element

import com.evnevia.iformdomainsdk.domain.repository.Save
import okio.BufferedSource

/** Stores an attachment (its link and content) and returns the local path. */
interface AttachmentRepository : Save<Pair<String, BufferedSource>, String>
