/*
 * Stand-ins for Expo's ApplicationLifecycleDispatcher, ReactNativeHostWrapper and
 * ReactActivityDelegateWrapper. The dispatcher keeps the application and configuration it passed
 * on, as no Expo module listens here; the wrappers pass everything to the host or delegate they
 * wrap, and createReactHost gives one ReactHost per host.
 */
package expo.modules

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

object ApplicationLifecycleDispatcher {
  var createdApplication: Application? = null
    private set
  var lastConfiguration: Configuration? = null
    private set

  @JvmStatic
  fun onApplicationCreate(application: Application) {
    createdApplication = application
  }

  /**
   * This stub ignores the application argument and keeps only the newest configuration, while
   * Expo's dispatcher passes each change on to every registered lifecycle listener.
   */
  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    lastConfiguration = newConfig
  }
}

class ReactNativeHostWrapper(application: Application, val host: ReactNativeHost) :
  ReactNativeHost(application) {
  override fun getPackages(): List<ReactPackage> = host.getPackages()

  override fun getUseDeveloperSupport(): Boolean = host.getUseDeveloperSupport()

  override fun getJSMainModuleName(): String = host.getJSMainModuleName()

  override fun getBundleAssetName(): String? = host.getBundleAssetName()

  companion object {
    private val reactHosts = HashMap<ReactNativeHost, ReactHost>()

    @JvmStatic
    @Synchronized
    fun createReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost =
      reactHosts.getOrPut(reactNativeHost) { ReactHost(context, reactNativeHost) }
  }
}

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun getReactNativeHost(): ReactNativeHost = delegate.getReactNativeHost()

  override fun getReactHost(): ReactHost? = delegate.getReactHost()

  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() = delegate.onResume()

  override fun onPause() = delegate.onPause()

  override fun onDestroy() = delegate.onDestroy()

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    delegate.onActivityResult(requestCode, resultCode, data)
}
