/*
 * Splits a semicolon-separated ID string once, at construction, and reports whether a given ID is
 * in it. Parts are not trimmed, so "a; b" contains " b" but not "b".
 */
package com.dalledor.apps.iform.core

import timber.log.Timber

class ReferenceIdParser(referenceId: String) {
    private val mReferenceIdList: List<String>

    init {
        Timber.d("ids: %s", referenceId)
        mReferenceIdList = parse(referenceId)
        Timber.d("list: %s", mReferenceIdList)
    }

    private fun parse(rawReferenceIdValue: String): List<String> {
        return rawReferenceIdValue.split(";")
    }

    fun isActive(id: String): Boolean {
        return mReferenceIdList.contains(id)
    }
}
