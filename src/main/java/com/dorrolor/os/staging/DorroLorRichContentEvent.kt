/*
 * Defines the React Native event that carries one saved keyboard-content file from the native
 * input to its JS onRichContent handler.
 */
package com.dorrolor.os.staging

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

/**
 * Direct event fired when the soft keyboard commits rich content (stickers,
 * GIFs, images) to the focused DorroLor chat input.
 *
 * The committed content has been copied into app-owned storage; the event
 * carries its file URI, MIME type, file name and size.
 */
class DorroLorRichContentEvent(
    surfaceId: Int,
    viewId: Int,
    private val uri: String,
    private val mimeType: String,
    private val fileName: String?,
    private val size: Long
) : Event<DorroLorRichContentEvent>(surfaceId, viewId) {

    companion object {
        const val EVENT_NAME = "topRichContent"
    }

    override fun getEventName(): String = EVENT_NAME

    override fun getEventData(): WritableMap = Arguments.createMap().apply {
        putString("uri", uri)
        putString("mimeType", mimeType)
        // fileName is sent as an explicit null rather than omitted, so the key is always present
        // in the payload.
        if (fileName != null) {
            putString("fileName", fileName)
        } else {
            putNull("fileName")
        }
        // The Long size is sent as a double because bridge maps have no long type.
        putDouble("size", size.toDouble())
    }

    /**
     * Never merged with other pending events, so every committed item reaches JS separately.
     */
    override fun canCoalesce(): Boolean = false
}
