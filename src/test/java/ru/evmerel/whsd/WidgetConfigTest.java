package ru.evmerel.whsd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.evmerel.whsd.WidgetTest.prefs;
import static ru.evmerel.whsd.WidgetTest.store;
import static ru.evmerel.whsd.WidgetTest.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigTest {
  final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));

  /** Places a widget and opens its configuration as a launcher does. */
  WidgetConfig configure(int widgetId) {
    Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    return Robolectric.buildActivity(WidgetConfig.class, intent).setup().get();
  }

  @Test
  public void choiceBindsAndRedrawsEveryWidget() {
    store("[{\"login\":\"1001\",\"alias\":\"Car\",\"balance\":1},{\"login\":\"1002\",\"balance\":2}]", "{}");
    int other = widgets.createWidget(Widget.class, R.layout.widget);
    prefs().edit().putString("widget" + other, "1001").commit();
    int id = widgets.createWidget(Widget.class, R.layout.widget);
    WidgetConfig config = configure(id);

    ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals("Choose account", dialog.getTitle().toString());
    assertArrayEquals(new CharSequence[] {"Car (1001)", "1002"}, dialog.getItems());
    dialog.clickOnItem(1);
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals("1002", prefs().getString("widget" + id, null));
    assertEquals("1002", text(widgets.getViewFor(id), R.id.widgetAccount));
    assertEquals("Car", text(widgets.getViewFor(other), R.id.widgetAccount));
    assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
    assertTrue(config.isFinishing());
  }

  @Test
  public void leavingTheListCancels() {
    store("[{\"login\":\"1001\"},{\"login\":\"1002\"}]", "{}");
    WidgetConfig config = configure(widgets.createWidget(Widget.class, R.layout.widget));
    ShadowAlertDialog.getLatestAlertDialog().cancel();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
    assertTrue(config.isFinishing());
  }

  @Test
  public void singleAccountIsChosenSilently() {
    store("[{\"login\":\"1001\",\"balance\":1}]", "{}");
    int id = widgets.createWidget(Widget.class, R.layout.widget);
    WidgetConfig config = configure(id);

    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals("1001", prefs().getString("widget" + id, null));
    assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
  }

  @Test
  public void noAccountsShowsMessageAndCancels() {
    store("[]", "{}");
    WidgetConfig config = configure(widgets.createWidget(Widget.class, R.layout.widget));

    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(config.getString(R.string.widget_config_no_accounts), shadowOf(dialog).getMessage().toString());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(config.isFinishing());
  }

  @Test
  public void accountWithoutLoginCancels() {
    store("[{\"alias\":\"Car\"}]", "{}");
    int id = widgets.createWidget(Widget.class, R.layout.widget);
    WidgetConfig config = configure(id);

    assertNull(prefs().getString("widget" + id, null));
    assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
    assertTrue(config.isFinishing());
  }
}
