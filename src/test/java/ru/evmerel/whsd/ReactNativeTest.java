/*
 * Robolectric tests of the React Native wiring. The first test finds WidgetReloadModule through
 * the package list of MainApplication's host, then checks that the module's two promise methods
 * redraw a bound widget and resolve in call order. The second checks which JavaScript component
 * MainActivity's delegate names.
 */
package ru.evmerel.whsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.evmerel.whsd.WidgetTest.prefs;
import static ru.evmerel.whsd.WidgetTest.store;
import static ru.evmerel.whsd.WidgetTest.text;

import android.appwidget.AppWidgetManager;
import android.os.Looper;

import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.defaults.DefaultReactActivityDelegate;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class ReactNativeTest {

  @Test
  @SuppressWarnings("unchecked")
  public void widgetReloadModuleRedrawsWidgets() throws Exception {
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    // getPackages is protected on ReactNativeHost, so reflection with setAccessible is used to
    // read the list the app's host really returns.
    Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
    getPackages.setAccessible(true);
    WidgetReloadModule module = null;
    for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(app.getReactNativeHost())) {
      if (reactPackage instanceof WidgetReloadPackage) {
        // The package gives a one-element list; the module gets a BridgeReactContext wrapping the
        // test application.
        module = (WidgetReloadModule) reactPackage.createNativeModules(new BridgeReactContext(app)).get(0);
      }
    }
    assertEquals("WidgetReload", module.getName());

    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    // One account, and a new widget bound to login 1001 under "widget" plus its id, as
    // WidgetConfig binds it.
    store("[{\"login\":\"1001\",\"balance\":1}]", "{}");
    int id = widgets.createWidget(Widget.class, R.layout.widget);
    prefs().edit().putString("widget" + id, "1001").commit();
    List<String> resolved = new ArrayList<>();
    // Each PromiseImpl appends its name on resolve or "rejected" on reject, so the list records
    // both outcome and order.
    module.reloadAllWidgets(new PromiseImpl(args -> resolved.add("reload"), args -> resolved.add("rejected")));
    module.androidConfigure("a", "b", new PromiseImpl(args -> resolved.add("configure"), args -> resolved.add("rejected")));
    // Lets the work queued on the main looper run, so the redraw has happened before the checks.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals("1001", text(id, R.id.widgetAccount));
    // Both promises resolved, reload first; any rejection would have added "rejected" to the list.
    assertEquals(List.of("reload", "configure"), resolved);
  }

  @Test
  public void mainActivityHostsTheMainComponent() {
    ReactActivityDelegate delegate = new MainActivity().createReactActivityDelegate();

    assertTrue(delegate instanceof DefaultReactActivityDelegate);
    assertEquals("mywhsd4", delegate.getMainComponentName());
  }
}
