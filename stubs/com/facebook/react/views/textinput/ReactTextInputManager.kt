/*
 * Stand-ins for React Native's ReactEditText and ReactTextInputManager: a plain EditText and the
 * manager that makes it, exporting React Native's standard text-input events.
 */
package com.facebook.react.views.textinput

import android.content.Context
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager

open class ReactEditText(context: Context) : EditText(context) {
  fun setReturnKeyType(returnKeyType: String?) {
    // "previous" and "none" become IME_ACTION_UNSPECIFIED here, while React Native maps them to
    // IME_ACTION_PREVIOUS and IME_ACTION_NONE.
    imeOptions = when (returnKeyType) {
      "done" -> EditorInfo.IME_ACTION_DONE
      "go" -> EditorInfo.IME_ACTION_GO
      "next" -> EditorInfo.IME_ACTION_NEXT
      "search" -> EditorInfo.IME_ACTION_SEARCH
      "send" -> EditorInfo.IME_ACTION_SEND
      else -> EditorInfo.IME_ACTION_UNSPECIFIED
    }
  }
}

open class ReactTextInputManager : ViewManager<ReactEditText, Any>() {
  override fun getName(): String = "AndroidTextInput"

  override fun createViewInstance(reactContext: ThemedReactContext): ReactEditText = ReactEditText(reactContext)

  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any>? =
    mutableMapOf(
      "topSubmitEditing" to mapOf("registrationName" to "onSubmitEditing"),
      "topEndEditing" to mapOf("registrationName" to "onEndEditing"),
    )
}
