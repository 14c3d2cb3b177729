package com.dalledor.apps.iform.core.zebraprinting

/**
 * Class that contains Zebra image info
 * @param columnName the table's column name to fetch image info from
 * @param imageFileName name of the image file (with or without extension)
 * @param width width in dots of the intended printed image
 * @param height height in dots of the intended printed image.
 */
data class ZebraImageInfo(
    val columnName: String,
    val imageFileName: String,
    val width: Int,
    val height: Int
)
