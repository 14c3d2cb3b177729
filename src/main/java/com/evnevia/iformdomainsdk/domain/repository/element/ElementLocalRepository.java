/*
 * Declares local storage for form elements, saved as a list paired with a Long, then looked up by
 * name within a page and extended with a label icon's bytes or an attachment's file link.
 */
package com.evnevia.iformdomainsdk.domain.repository.element;

import com.evnevia.iformdomainsdk.domain.repository.Save;

import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface ElementLocalRepository extends Save<Pair<? extends Long, ? extends List<? extends Element>>, Unit> {

    Object getIdDataTypeFromNamePageId(String name, long pageId,
                                       Continuation<? super Pair<Long, Integer>> $completion);

    Object saveLabelIcon(long id, byte[] byteArray, Continuation<? super Unit> $completion);

    Object saveAttachmentLocalLink(long elementId, String fileLink, Continuation<? super Unit> $completion);
}
