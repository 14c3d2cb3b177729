package com.evnevia.iformdomainsdk.domain.repository.media.upload;

import com.evnevia.iformdomainsdk.domain.repository.Get;
import com.evnevia.iformdomainsdk.domain.repository.Save;

import java.io.File;

import kotlin.Unit;

/**
 * Provides the interface to locally stored media.
 *
 */
public interface MediaLocalRepository
        extends Get<MediaLocalParams, File>, Save<SaveMediaParams, Unit> {
}
