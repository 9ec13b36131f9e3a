/*
 * Registers a multi-line rich-content text input with React Native. Each instance is a
 * DorroLorRichEditText set to wrap lines and size to its content. The component exposes the
 * rich-content event to JS alongside the standard text-input events.
 */
package com.dorrolor.os.staging

import android.text.InputType
import android.view.ViewGroup
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.views.textinput.ReactEditText
import com.facebook.react.views.textinput.ReactTextInputManager

/**
 * View manager for the `DorroLorRichTextInput` component: a text input
 * whose `onRichContent` prop receives content committed by the soft
 * keyboard (stickers, GIFs, images).
 */
class DorroLorRichTextInputManager : ReactTextInputManager() {
    override fun getName(): String = REACT_CLASS

    override fun createViewInstance(context: ThemedReactContext): ReactEditText {
        return DorroLorRichEditText(context).apply {
            inputType = inputType or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            isSingleLine = false
            setHorizontallyScrolling(false)
            isVerticalScrollBarEnabled = false
            setReturnKeyType("done")
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
        val export = mutableMapOf<String, Any>()
        // Parent constants are copied first so the standard text-input events still reach JS; the
        // added entry maps the native event name topRichContent to the onRichContent prop.
        super.getExportedCustomDirectEventTypeConstants()?.let { export.putAll(it) }
        export[DorroLorRichContentEvent.EVENT_NAME] = mapOf("registrationName" to "onRichContent")
        return export
    }

    companion object {
        const val REACT_CLASS = "DorroLorRichTextInput"
    }
}
