/*
 * Alias for a list of Localization entries, the same shape as an option's localizations field.
 */
package com.evnevia.iformdomainsdk.domain.repository.optionlistoptions

import com.evnevia.iformdomainsdk.domain.repository.Localization

typealias LocalizationJSONList = List<Localization>
