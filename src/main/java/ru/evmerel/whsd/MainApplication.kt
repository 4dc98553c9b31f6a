package ru.evmerel.whsd

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

/**
 * Gives MainActivity its ReactNativeHost; the host's packages are the native modules the
 * JavaScript side can call, WidgetReload among them.
 */
class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), WidgetReloadPackage())

        override fun getJSMainModuleName(): String = "index"

        // With developer support off, the JavaScript bundle is loaded from the app package rather
        // than a development server.
        override fun getUseDeveloperSupport(): Boolean = false
      }

  override fun onCreate() {
    super.onCreate()
    // This runs once per process, before any activity starts, so native libraries can be loaded
    // when the React host first needs them.
    SoLoader.init(this, OpenSourceMergedSoMapping)
  }
}
