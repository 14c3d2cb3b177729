/*
 * Carries one print job's inputs: copy count, stored format name, page elements, images and values
 * by id.
 */
package com.dalledor.apps.iform.core.zebraprinting

import com.dalledor.apps.iform.core.data.ZCElement

data class ZebraPrintSpecs(
    val quantity: Int,
    val zplFile: String,
    val elementsOnPage: List<ZCElement>,
    val imageInfoList: List<ZebraImageInfo>,
    val dataDict: Map<Long, Any>
)
