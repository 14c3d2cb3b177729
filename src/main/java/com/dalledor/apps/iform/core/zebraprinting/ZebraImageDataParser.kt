/*
 * Turns a raw image-info argument into a list of ZebraImageInfo, working on the Default
 * dispatcher. A String contributes the ";"-separated entries found after "=" in its
 * space-separated token that starts with the key, and a NativeArray contributes each element's
 * toString(). Each entry is then split on "," into column name, file name, width and height.
 */
package com.dalledor.apps.iform.core.zebraprinting

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.mozilla.javascript.NativeArray

/**
 * Parses and converts an image info argument (a [String] or a [NativeArray]) to a list of
 * [ZebraImageInfo].
 */
class ZebraImageDataParser(
    private val imageInfoInput: Any?
) {

    suspend fun parse() = withContext(Dispatchers.Default) {
        val parsedStrings = mutableListOf<String>()
        val result = mutableListOf<ZebraImageInfo>()

        if (imageInfoInput is String) {
            // Example: "x ZEBRA_IMAGE_INFO=photo,p.png,200,100;sig,s,50,20" yields two entries. If
            // the key token or its "=" is missing, the result is empty, and so it is for any input
            // that is neither a String nor a NativeArray.
            if (imageInfoInput.contains(KEY, false)) {
                val substr = imageInfoInput.split(" ").find { it.startsWith(KEY) }
                substr?.let {
                    val index = it.indexOf("=")
                    if (index > -1) {
                        parsedStrings.addAll(
                            it.substring(index + 1).split(";")
                        )
                    }
                }
            }
        } else if (imageInfoInput is NativeArray) {
            imageInfoInput.forEach {
                parsedStrings.add(it.toString())
            }
        }

        parsedStrings.forEach { str ->
            val (columnName, fileName, width, height) = str.split(",")
            result.add(
                ZebraImageInfo(
                    columnName = columnName,
                    imageFileName = fileName,
                    width = width.toInt(),
                    height = height.toInt()
                )
            )
        }

        result
    }

    companion object {
        private const val KEY = "ZEBRA_IMAGE_INFO"
    }
}
