package ru.evmerel.whsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
  static final String SHRUG = "\u00AF\\_(\u30C4)_/\u00AF";
  static final long LAST_UPDATE = 1767225600000L;

  final Application app = RuntimeEnvironment.getApplication();
  final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

  static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("whsd", 0);
  }

  /** Stores the app data as the JavaScript side does. */
  static void store(String accounts, String settings) {
    prefs().edit().putString("data-accounts", accounts).putString("data-settings", settings).commit();
  }

  /** Redraws every placed widget as the JavaScript side's WidgetReload does. */
  static void reload() {
    Widget.reloadAll(RuntimeEnvironment.getApplication());
    shadowOf(Looper.getMainLooper()).idle();
  }

  static String text(View widget, int id) {
    return ((TextView) widget.findViewById(id)).getText().toString();
  }

  int placeBound(String login) {
    int id = widgets.createWidget(Widget.class, R.layout.widget);
    prefs().edit().putString("widget" + id, login).commit();
    reload();
    return id;
  }

  @Test
  public void showsItsAccount() {
    store("[{\"login\":\"1001\",\"alias\":\"Car\",\"balance\":12.5,\"lastUpdate\":" + LAST_UPDATE + "}]", "{}");
    View widget = widgets.getViewFor(placeBound("1001"));

    assertEquals("Car", text(widget, R.id.widgetAccount));
    assertEquals("12.50 \u20BD", text(widget, R.id.widgetBalance));
    String time = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(new Date(LAST_UPDATE));
    assertEquals(time, text(widget, R.id.widgetUpdated));
  }

  @Test
  public void balanceRules() {
    store("[{\"login\":\"1001\",\"alias\":\"\",\"balance\":15},{\"login\":\"1002\",\"balance\":12.99}]", "{}");
    View whole = widgets.getViewFor(placeBound("1001"));
    assertEquals("1001", text(whole, R.id.widgetAccount));
    assertEquals("15 \u20BD", text(whole, R.id.widgetBalance));
    assertEquals("", text(whole, R.id.widgetUpdated));

    int id = placeBound("1002");
    store("[{\"login\":\"1002\",\"balance\":12.99}]", "{\"roundedBalance\":true}");
    reload();
    assertEquals("12 \u20BD", text(widgets.getViewFor(id), R.id.widgetBalance));
  }

  @Test
  public void withoutAccountShowsShrug() {
    store("[{\"login\":\"1001\",\"balance\":1}]", "{}");
    int unbound = widgets.createWidget(Widget.class, R.layout.widget);
    int gone = placeBound("1002");

    for (int id : new int[] {unbound, gone}) {
      assertEquals("mywhsd", text(widgets.getViewFor(id), R.id.widgetAccount));
      assertEquals(SHRUG, text(widgets.getViewFor(id), R.id.widgetBalance));
    }
  }

  @Test
  public void dataThatIsNotJsonShowsError() {
    store("not json", "{}");
    View widget = widgets.getViewFor(placeBound("1001"));

    assertEquals("error", text(widget, R.id.widgetAccount));
    assertEquals("\u2267\u2609_\u2609\u2266", text(widget, R.id.widgetBalance));
    assertFalse(text(widget, R.id.widgetUpdated).isEmpty());
  }

  @Test
  public void tapOpensTheApp() {
    store("[{\"login\":\"1001\",\"balance\":1}]", "{}");
    widgets.getViewFor(placeBound("1001")).findViewById(R.id.widgetBody).performClick();

    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(new ComponentName(app, MainActivity.class), started.getComponent());
  }

  @Test
  public void removingDropsItsBinding() {
    int id = placeBound("1001");
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
        .setComponent(new ComponentName(app, Widget.class))
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    shadowOf(Looper.getMainLooper()).idle();

    assertNull(prefs().getString("widget" + id, null));
  }
}
