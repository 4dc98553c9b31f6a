/*
 * Robolectric tests of how the Widget provider draws and refreshes. The helpers write app data
 * into the "whsd" preferences as the JavaScript side does, bind a widget to a login, run
 * Widget.reloadAll, then read the texts of the widget's views. The tests cover the title (alias or
 * login), balance formatting, placeholders, the tap, dropping a binding on removal, and a
 * background refresh against the TollRoadApi stub.
 */
package ru.evmerel.whsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

import stubs.TollRoadApi;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
  /**
   * The tests expect the widget to render lastUpdate in this pattern and the default zone. So
   * CACHED_TIME is the text for a timestamp of 1767225600000 ms as this JVM formats it.
   */
  static final SimpleDateFormat TIME = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
  static final String CACHED_TIME = TIME.format(new Date(1767225600000L));

  final Application app = RuntimeEnvironment.getApplication();
  final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

  static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("whsd", Context.MODE_PRIVATE);
  }

  /** Stores the app data as the JavaScript side does. */
  static void store(String accounts, String settings) {
    // commit writes synchronously, so the widget sees both keys as soon as this returns.
    prefs().edit().putString("data-accounts", accounts).putString("data-settings", settings).commit();
  }

  static String text(int widgetId, int viewId) {
    AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
    // getViewFor gives the view inflated from the widget's latest RemoteViews.
    return ((TextView) shadowOf(manager).getViewFor(widgetId).findViewById(viewId)).getText().toString();
  }

  /** Places a widget, binds it as WidgetConfig does and redraws every widget. */
  int placeBound(String login) {
    int id = widgets.createWidget(Widget.class, R.layout.widget);
    prefs().edit().putString("widget" + id, login).commit();
    Widget.reloadAll(app);
    // The redraw reloadAll triggers only takes effect once the main looper is idle.
    shadowOf(Looper.getMainLooper()).idle();
    return id;
  }

  @Test
  public void showsItsAccount() {
    store("[{\"login\":\"1001\",\"alias\":\"Car\",\"balance\":12.5,\"lastUpdate\":1767225600000}]", "{}");
    int id = placeBound("1001");

    assertEquals("Car", text(id, R.id.widgetAccount));
    // A fractional balance of 12.5 is shown with two decimals and the ruble sign.
    assertEquals("12.50 \u20BD", text(id, R.id.widgetBalance));
    assertEquals(CACHED_TIME, text(id, R.id.widgetUpdated));
  }

  @Test
  public void balanceRules() {
    store("[{\"login\":\"1001\",\"alias\":\"\",\"balance\":15},{\"login\":\"1002\",\"balance\":12.99}]", "{}");
    int whole = placeBound("1001");
    // An empty alias falls back to the login; a whole 15 drops its decimals; no lastUpdate leaves
    // the time empty.
    assertEquals("1001", text(whole, R.id.widgetAccount));
    assertEquals("15 \u20BD", text(whole, R.id.widgetBalance));
    assertEquals("", text(whole, R.id.widgetUpdated));

    store("[{\"login\":\"1002\",\"balance\":12.99}]", "{\"roundedBalance\":true}");
    // With roundedBalance set, 12.99 shows as 12, so the fraction is cut off rather than rounded.
    assertEquals("12 \u20BD", text(placeBound("1002"), R.id.widgetBalance));
  }

  @Test
  public void withoutAccountOrDataShowsPlaceholder() {
    store("[{\"login\":\"1001\",\"balance\":1}]", "{}");
    // Both a never-drawn unbound widget and one bound to a login missing from the data get the
    // placeholder.
    for (int id : new int[] {widgets.createWidget(Widget.class, R.layout.widget), placeBound("1002")}) {
      assertEquals("mywhsd", text(id, R.id.widgetAccount));
      assertEquals("\u00AF\\_(\u30C4)_/\u00AF", text(id, R.id.widgetBalance));
    }

    store("not json", "{}");
    int id = placeBound("1001");
    // Unparsable account data gives the title "error" and still fills the updated field.
    assertEquals("error", text(id, R.id.widgetAccount));
    assertFalse(text(id, R.id.widgetUpdated).isEmpty());
  }

  @Test
  public void tapOpensTheApp() {
    widgets.getViewFor(placeBound("1001")).findViewById(R.id.widgetBody).performClick();

    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(new ComponentName(app, MainActivity.class), started.getComponent());
  }

  @Test
  public void removingDropsItsBinding() {
    int id = placeBound("1001");
    // This is the broadcast the system sends on removal, aimed at the Widget provider.
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
        .setComponent(new ComponentName(app, Widget.class))
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    shadowOf(Looper.getMainLooper()).idle();

    assertNull(prefs().getString("widget" + id, null));
  }

  @Test
  public void refreshShowsTheFetchedRemainder() throws Exception {
    HttpsServer api = TollRoadApi.start(new JSONObject("{\"tok-1001\":2345.5}"));
    try {
      // Truncated to whole seconds because the shown time has second precision, so a fetch in the
      // same second still compares as not earlier.
      long start = System.currentTimeMillis() / 1000 * 1000;
      // The stub knows only tok-1001 (remainder 2345.5); the token "unknown" gets an empty return.
      store("[{\"login\":\"1001\",\"token\":\"tok-1001\",\"balance\":1,\"lastUpdate\":1767225600000},"
          + "{\"login\":\"1002\",\"token\":\"unknown\",\"balance\":2,\"lastUpdate\":1767225600000}]", "{}");
      int fetched = placeBound("1001");
      int failed = placeBound("1002");
      // The refresh runs in the background. The loop polls up to 100 times at 100 ms, about 10 s,
      // until the fetched balance replaces the cached "1 ₽" and a WHSD_WIDGET log entry has
      // appeared.
      for (int i = 0; i < 100 && (text(fetched, R.id.widgetBalance).equals("1 \u20BD")
          || ShadowLog.getLogsForTag("WHSD_WIDGET").isEmpty()); i++) {
        Thread.sleep(100);
      }

      assertEquals("2345.50 \u20BD", text(fetched, R.id.widgetBalance));
      assertTrue(TIME.parse(text(fetched, R.id.widgetUpdated)).getTime() >= start);
      // The failed fetch for 1002 is logged with a throwable whose message is "no data".
      assertEquals("no data", ShadowLog.getLogsForTag("WHSD_WIDGET").get(0).throwable.getMessage());
      assertEquals("2 \u20BD", text(failed, R.id.widgetBalance));
      // A failed fetch leaves the cached balance and time on screen.
      assertEquals(CACHED_TIME, text(failed, R.id.widgetUpdated));
    } finally {
      // stop(0) closes the server at once, freeing port 443 for the next test.
      api.stop(0);
    }
  }
}
