/*
 * Stand-ins for react-native-webview's RNCWebView (a real WebView), RNCWebViewWrapper,
 * RNCWebViewManagerImpl and RNCWebViewManager.
 */
package com.reactnativecommunity.webview

import android.content.Context
import android.webkit.WebView
import android.widget.FrameLayout
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager

open class RNCWebView(reactContext: ThemedReactContext) : WebView(reactContext)

class RNCWebViewWrapper(context: Context, val webView: RNCWebView) : FrameLayout(context) {
  init {
    addView(webView)
  }
}

class RNCWebViewManagerImpl(val newArch: Boolean = false) {
  fun createViewInstance(context: ThemedReactContext, webView: RNCWebView): RNCWebViewWrapper =
    RNCWebViewWrapper(context, webView)
}

open class RNCWebViewManager : ViewManager<RNCWebViewWrapper, Any>() {
  override fun getName(): String = "RNCWebView"

  /**
   * The web view gets no client and no settings here, while react-native-webview's manager
   * configures both.
   */
  override fun createViewInstance(reactContext: ThemedReactContext): RNCWebViewWrapper =
    RNCWebViewManagerImpl().createViewInstance(reactContext, RNCWebView(reactContext))
}
