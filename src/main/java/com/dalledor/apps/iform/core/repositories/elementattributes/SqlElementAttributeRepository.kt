/*
 * Declares a repository built from an ElementAttributeDao; the constructor parameter is not
 * stored.
 */
package com.dalledor.apps.iform.core.repositories.elementattributes

class SqlElementAttributeRepository(dao: ElementAttributeDao)
