/*
 * Holds three lists of Long server IDs for local lookups.
 */
package com.evnevia.iformdomainsdk.domain.repository.lookupheader

data class LocalLookupClientIds(val lookupServerIdsEqualToMaxModifiedDate:List<Long>, val lookupServerIdsOlderThanMaxModifiedDate:List<Long>, val allServerIds:List<Long>)
