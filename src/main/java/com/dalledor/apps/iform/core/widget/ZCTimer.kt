/*
 * Keeps a timer field's elapsed seconds, running flags and start time, and round-trips them
 * through JSON. toJson nests the four values under the element id, and the JSON constructor reads
 * back that same nesting.
 */
package com.dalledor.apps.iform.core.widget

import org.json.JSONObject

/**
 * A timer field's state, stored as {"<elementId>": {"timeInSeconds", "isActive", "startOnOpen",
 * "startTime"}} (startTime -1 when stopped).
 */
class ZCTimer(val elementId: Long) {
    var timeInSeconds = 0.0
    var isActive = false
    var startOnOpen = false
    var startTime = -1L

    constructor(elementId: Long, json: JSONObject) : this(elementId) {
        // With no object under this element id, every field keeps its default: 0.0 seconds,
        // inactive, no start on open, and startTime -1.
        json.optJSONObject(elementId.toString())?.let {
            timeInSeconds = it.optDouble("timeInSeconds", 0.0)
            isActive = it.optBoolean("isActive")
            startOnOpen = it.optBoolean("startOnOpen")
            startTime = it.optLong("startTime", -1)
        }
    }

    fun toJson(): JSONObject = JSONObject().put(elementId.toString(), JSONObject()
        .put("timeInSeconds", timeInSeconds)
        .put("isActive", isActive)
        .put("startOnOpen", startOnOpen)
        .put("startTime", startTime))
}
