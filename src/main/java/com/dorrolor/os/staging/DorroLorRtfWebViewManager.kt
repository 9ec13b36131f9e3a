/*
 * Registers a React Native WebView component named DorroLorRtfWebView, which builds each view
 * around a DorroLorRtfWebView through the community WebView library's shared manager
 * implementation.
 */
package com.dorrolor.os.staging

import com.facebook.react.uimanager.ThemedReactContext
import com.reactnativecommunity.webview.RNCWebViewManager
import com.reactnativecommunity.webview.RNCWebViewManagerImpl
import com.reactnativecommunity.webview.RNCWebViewWrapper

class DorroLorRtfWebViewManager : RNCWebViewManager() {
    private val rtfManagerImpl = RNCWebViewManagerImpl(true)

    override fun getName(): String = "DorroLorRtfWebView"

    override fun createViewInstance(context: ThemedReactContext): RNCWebViewWrapper {
        return rtfManagerImpl.createViewInstance(context, DorroLorRtfWebView(context))
    }

    companion object {
        /**
         * Same string as getName().
         */
        const val REACT_CLASS = "DorroLorRtfWebView"
    }
}
