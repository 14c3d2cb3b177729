/*
 * Declares local storage for options, saved as a list paired with a Long. It also stores an
 * option's icon bytes and checks an option id against an option list id, answering with a Boolean.
 */
package com.evnevia.iformdomainsdk.domain.repository.optionlistoptions;

import com.evnevia.iformdomainsdk.domain.repository.Save;

import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface OptionLocalRepository extends Save<Pair<? extends Long,? extends List<? extends Option>>, Unit> {
    Object saveOptionIcon(long id, byte[] imageBytes, Continuation<? super Unit> $completion);
    Object isValidOption(String optionListId, long optionId, Continuation<? super Boolean> $completion);
}
