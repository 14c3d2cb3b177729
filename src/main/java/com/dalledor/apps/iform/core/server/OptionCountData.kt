/*
 * Holds a notify element id together with the name and id of its page.
 */
package com.dalledor.apps.iform.core.server

data class OptionCountData(
    val notifyElementId:Long,
    val pageName:String,
    val pageId:Long
)
