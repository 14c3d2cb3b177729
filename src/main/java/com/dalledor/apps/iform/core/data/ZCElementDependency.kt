package com.dalledor.apps.iform.core.data

/**
 * A ZCElementDependency row: changes of the parent element notify the other element.
 */
class ZCElementDependency(val parentId: Long, val notifyId: Long)
