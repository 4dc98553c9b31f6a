/*
 * Unlike a real launcher, which leaves the choice to a user, this one needs no input: it picks the
 * list item whose title equals -Daccount or ends in " (account)". If no item matches, it cancels
 * the list. It waits up to about 10 s for the refresh to change the texts.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import ru.evmerel.whsd.R;
import ru.evmerel.whsd.Widget;
import ru.evmerel.whsd.WidgetConfig;

/**
 * Stand-in for the home screen, run under Robolectric by the README's command (plain `mvn test`
 * does not run it): starts the toll-road API stand-in with -Dcontracts, stores the app data of
 * -Ddata as the JavaScript side does, places one widget and configures it as a launcher does,
 * picking -Daccount (a login) from the list, then prints what the widget shows and what a tap starts.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {
  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    HttpsServer api = TollRoadApi.start(read("contracts", "stubs/contracts.json"));

    JSONObject data = read("data", "stubs/sample-data.json");
    SharedPreferences.Editor prefs = app.getSharedPreferences("whsd", Context.MODE_PRIVATE).edit();
    for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
      String key = keys.next();
      prefs.putString(key, data.get(key).toString());
    }
    prefs.commit();

    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    int id = widgets.createWidget(Widget.class, R.layout.widget);
    Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    Robolectric.buildActivity(WidgetConfig.class, configure).setup();
    AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
    if (list != null) {
      String account = System.getProperty("account", "");
      int chosen = -1;
      CharSequence[] titles = shadowOf(list).getItems();
      System.out.println("Choose account:");
      for (int i = 0; i < titles.length; i++) {
        System.out.println("  " + titles[i]);
        if (titles[i].toString().equals(account) || titles[i].toString().endsWith(" (" + account + ")")) {
          chosen = i;
        }
      }
      if (chosen >= 0) {
        shadowOf(list).clickOnItem(chosen);
      } else {
        list.cancel();
      }
    }
    shadowOf(Looper.getMainLooper()).idle();

    String drawn = texts(widgets.getViewFor(id));
    System.out.println("Widget: " + drawn);
    for (int i = 0; i < 100 && texts(widgets.getViewFor(id)).equals(drawn); i++) {
      Thread.sleep(100);
    }
    System.out.println("Widget after refresh: " + texts(widgets.getViewFor(id)));
    api.stop(0);

    widgets.getViewFor(id).findViewById(R.id.widgetBody).performClick();
    Intent started = shadowOf(app).getNextStartedActivity();
    System.out.println("A tap starts: " + (started == null ? "nothing" : started.getComponent().getClassName()));
  }

  private static JSONObject read(String property, String path) throws Exception {
    return new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty(property, path))), "UTF-8"));
  }

  private static String texts(View widget) {
    return ((TextView) widget.findViewById(R.id.widgetAccount)).getText() + " | "
        + ((TextView) widget.findViewById(R.id.widgetBalance)).getText() + " | "
        + ((TextView) widget.findViewById(R.id.widgetUpdated)).getText();
  }
}
