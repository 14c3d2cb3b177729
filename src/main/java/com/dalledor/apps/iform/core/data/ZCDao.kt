/*
 * Declares the reads of the user database that the ZC model classes use: id lookups by user name,
 * page name or server id, field and element queries, and load methods that fill the given object
 * and return it.
 */
package com.dalledor.apps.iform.core.data

/**
 * Direct reads of the user database for the ZC model objects.
 */
interface ZCDao {
    fun getAllGroupsForUserId(userId: Long): List<Long>
    fun getDataFieldForRecord(recordId: Long, elementId: Long): ZCDataField?
    fun getDataFieldsForRecord(recordId: Long): Array<ZCDataField>
    fun getElementForPageByDataType(pageId: Long, dataType: Int): Array<ZCElement>
    fun getPageIdFromPageName(pageName: String): Long
    fun getRecordIdWithServerId(serverId: Long, pageId: Long): Long
    fun getUserIdByUserName(username: String): Long
    fun loadDataField(dataField: ZCDataField): ZCDataField
    fun loadDataRecord(dataRecord: ZCDataRecord): ZCDataRecord
    fun loadElement(element: ZCElement): ZCElement
}
