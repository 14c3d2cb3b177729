package com.evnevia.iformdomainsdk.domain.repository.optionlistoptions

import com.evnevia.iformdomainsdk.domain.repository.Localization
import com.evnevia.iformdomainsdk.domain.repository.Save

/** Saves the labels of one option: (option list id, option id, labels). */
interface OptionLocalizationLocalRepository : Save<Triple<Long, Long, List<Localization>>, Unit>
