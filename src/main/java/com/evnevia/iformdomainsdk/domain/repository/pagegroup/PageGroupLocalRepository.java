/*
 * Declares local storage for page group details, where saving a list answers with an Integer.
 * deletePageGroupsNotAssigned is given the list of assigned page group ids.
 */
package com.evnevia.iformdomainsdk.domain.repository.pagegroup;

import com.evnevia.iformdomainsdk.domain.repository.Save;
import com.evnevia.iformdomainsdk.domain.repository.userheader.PageGroupDetail;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface PageGroupLocalRepository extends Save<List<? extends PageGroupDetail>, Integer> {
    Object deletePageGroupsNotAssigned(List<Long> assignedPageGroupIds,
                                       Continuation<? super Unit> $completion);
}
