/*
 * React Native module that lets JavaScript redraw every placed widget through Widget.reloadAll.
 */
package ru.evmerel.whsd;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class WidgetReloadModule extends ReactContextBaseJavaModule {

  public WidgetReloadModule(ReactApplicationContext reactContext) {
      super(reactContext);
  }

  @Override
  public String getName() {
      // JavaScript looks the module up by this name.
      return "WidgetReload";
  }

  // No-op on Android; resolves immediately.
  @ReactMethod
  public void androidConfigure(String firstValue, String secondValue, Promise promise) {
    promise.resolve(null);
  }

  @ReactMethod
  public void reloadAllWidgets(Promise promise) {
      Widget.reloadAll(getReactApplicationContext());
      // The promise resolves once the broadcast is sent, not when the redraw or fetch finishes.
      promise.resolve(null);
  }
}
