package com.dalledor.apps.iform.core.data

/**
 * A record's location as stored in ZCDataRecord (CREATED_LOCATION, MODIFIED_LOCATION).
 */
class ZCLocation(val location: String?)
