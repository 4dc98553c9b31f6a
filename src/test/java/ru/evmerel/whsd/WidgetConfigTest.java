/*
 * Robolectric tests of WidgetConfig, the activity a launcher opens for a newly placed widget. With
 * several accounts, it lists them, binds the chosen login under "widget" plus the id, redraws
 * every widget and returns RESULT_OK. With one account, it binds without a dialog. Cancelling the
 * list, having no accounts, or having only accounts without a login all end in RESULT_CANCELED.
 * The helpers build the activity through its lifecycle and read its result once the main looper is
 * idle.
 */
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
  /**
   * Creates widget ids bound to the Widget provider and reads back what each widget draws.
   */
  final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));

  /** Opens the configuration of a newly placed widget as a launcher does. */
  WidgetConfig configure(int widgetId) {
    Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    // setup() runs create, start and resume, so any dialog is already showing when this returns.
    return Robolectric.buildActivity(WidgetConfig.class, intent).setup().get();
  }

  /** Lets the dialogs' clicks and reloadAll's broadcast run, then gives the activity's result. */
  static int result(WidgetConfig config) {
    shadowOf(Looper.getMainLooper()).idle();
    // The activity must have called finish by now, or the result code read next would mean
    // nothing.
    assertTrue(config.isFinishing());
    return shadowOf(config).getResultCode();
  }

  @Test
  public void choiceBindsAndRedrawsEveryWidget() {
    store("[{\"login\":\"1001\",\"alias\":\"Car\",\"balance\":1},{\"login\":\"1002\",\"balance\":2}]", "{}");
    int other = widgets.createWidget(Widget.class, R.layout.widget);
    // A second widget bound to 1001 shows that a choice redraws every widget, not only the one
    // being configured.
    prefs().edit().putString("widget" + other, "1001").commit();
    int id = widgets.createWidget(Widget.class, R.layout.widget);
    WidgetConfig config = configure(id);

    ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals("Choose account", list.getTitle().toString());
    // An account with an alias is listed as "alias (login)"; one without is listed by its bare
    // login.
    assertArrayEquals(new CharSequence[] {"Car (1001)", "1002"}, list.getItems());
    list.clickOnItem(1);

    assertEquals(Activity.RESULT_OK, result(config));
    assertEquals("1002", prefs().getString("widget" + id, null));
    assertEquals("1002", text(id, R.id.widgetAccount));
    // The other widget shows its alias "Car" only because the choice redrew it too.
    assertEquals("Car", text(other, R.id.widgetAccount));
  }

  @Test
  public void singleAccountIsChosenSilently() {
    store("[{\"login\":\"1001\"}]", "{}");
    int id = widgets.createWidget(Widget.class, R.layout.widget);

    assertEquals(Activity.RESULT_OK, result(configure(id)));
    // With exactly one account no dialog is shown at all, yet the login is still bound.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals("1001", prefs().getString("widget" + id, null));
  }

  @Test
  public void cancelsWhenLeftOrNothingToBind() {
    store("[{\"login\":\"1001\"},{\"login\":\"1002\"}]", "{}");
    WidgetConfig left = configure(widgets.createWidget(Widget.class, R.layout.widget));
    // Cancelling the list, as a back press does, leaves the widget unbound.
    ShadowAlertDialog.getLatestAlertDialog().cancel();
    assertEquals(Activity.RESULT_CANCELED, result(left));

    store("[]", "{}");
    WidgetConfig none = configure(widgets.createWidget(Widget.class, R.layout.widget));
    AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(none.getString(R.string.widget_config_no_accounts), shadowOf(message).getMessage().toString());
    // Even the OK button of the no-accounts message ends in RESULT_CANCELED.
    message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertEquals(Activity.RESULT_CANCELED, result(none));

    // An account with only an alias has no login to bind, so the activity cancels and writes
    // nothing for the widget.
    store("[{\"alias\":\"Car\"}]", "{}");
    int id = widgets.createWidget(Widget.class, R.layout.widget);
    assertEquals(Activity.RESULT_CANCELED, result(configure(id)));
    assertNull(prefs().getString("widget" + id, null));
  }
}
