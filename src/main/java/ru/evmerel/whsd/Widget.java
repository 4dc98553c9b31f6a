/*
 * Home-screen widget provider that shows one account's balance and last-update time, reading the
 * account list, settings and each widget's chosen login from the private preferences file "whsd".
 * Each update first draws the cached balance stored in the account JSON. If the account has a
 * token, it then fetches contract info on a background thread and redraws with the fetched
 * remainder and the current time. reloadAll broadcasts an update carrying the widget ids in
 * IDS_EXTRA, and onReceive sends that broadcast straight to onUpdate. Deleting a widget removes
 * its stored login choice.
 */
package ru.evmerel.whsd;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Widget extends AppWidgetProvider {
  /**
   * WidgetConfig writes the "widget" + id keys into this same file under the same literal names,
   * so these strings must stay in step with it.
   */
  private static final String PREFS_NAME = "whsd";
  private static final String PREFS_ACCOUNTS = "data-accounts";
  private static final String PREFS_SETTINGS = "data-settings";
  private static final String PREFS_WIDGET_PREFIX = "widget";
  private static final String LOG_TAG = "WHSD_WIDGET";
  /**
   * widgetUpdate appends the account token, unencoded, directly after the final "=".
   */
  private static final String API_URL = "https://account.tollroad.example/onyma/system/api/json?function=onm_api_toll_api_contract_info&auth_token=";
  /**
   * SimpleDateFormat is not thread-safe and dates are formatted both on the caller's thread and on
   * the fetch threads started in widgetUpdate, so each thread gets its own.
   */
  private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
    @Override
    protected SimpleDateFormat initialValue() {
      return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
    }
  };

  /**
   * reloadAll puts this extra on its broadcast, and onReceive checks for it before the default
   * dispatch.
   */
  public static final String IDS_EXTRA = "reactNativeWidgetIds";

  @Override
  public void onReceive(Context context, Intent intent) {
    // When the extra holds a non-null array, the ids are handled here and super is skipped, so the
    // broadcast is not dispatched a second time; any other intent falls through to the normal
    // AppWidgetProvider handling.
    if (intent != null && intent.hasExtra(IDS_EXTRA)) {
      int[] widgetIds = intent.getIntArrayExtra(IDS_EXTRA);
      if (widgetIds != null) {
        onUpdate(context, AppWidgetManager.getInstance(context), widgetIds);
        return;
      }
    }
    super.onReceive(context, intent);
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    super.onUpdate(context, appWidgetManager, appWidgetIds);

    // Each id is rendered on its own; an id with no stored login gets the placeholder text.
    for (int widgetId : appWidgetIds) {
      widgetUpdate(context, widgetId);
    }
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    // Dropping the per-widget key means a later widget that gets the same id does not inherit the
    // old account; apply() writes asynchronously.
    SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
    for (int widgetId : appWidgetIds) {
      editor.remove(PREFS_WIDGET_PREFIX + widgetId);
    }
    editor.apply();
    super.onDeleted(context, appWidgetIds);
  }

  public static void reloadAll(Context context) {
    int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, Widget.class));
    // With no placed widgets there is nothing to redraw, so no broadcast is sent.
    if (ids.length == 0) {
      return;
    }

    Intent intent = new Intent(context, Widget.class);
    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    intent.putExtra(IDS_EXTRA, ids);
    context.sendBroadcast(intent);
  }

  private String getBalanceString(double balance, boolean roundedBalance) {
    // Rounded mode truncates toward zero through the int cast: 1234.99 gives "1234" and -5.7 gives
    // "-5". Otherwise the value is formatted with a dot and two decimals: 1234.5 gives "1234.50",
    // and 1234.0 gives "1234.00", which the next step trims to "1234".
    String value = roundedBalance ? String.valueOf((int) balance) : String.format(Locale.US, "%.2f", balance);
    if (value.endsWith(".00")) {
      value = value.substring(0, value.length() - 3);
    }
    // A space and the currency sign are appended in both modes.
    return value + " \u20BD";
  }

  private void widgetUpdate(Context context, int widgetId) {
    RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget);
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

    try {
      String selectedAccountId = prefs.getString(PREFS_WIDGET_PREFIX + widgetId, "");
      JSONArray accounts = new JSONArray(prefs.getString(PREFS_ACCOUNTS, "[]"));
      JSONObject settings = new JSONObject(prefs.getString(PREFS_SETTINGS, "{}"));
      boolean roundedBalance = settings.optBoolean("roundedBalance", false);

      Intent launchIntent = new Intent(context, MainActivity.class);
      // Using widgetId as the request code keeps a separate PendingIntent for each widget, so
      // FLAG_UPDATE_CURRENT does not overwrite another widget's intent.
      PendingIntent launchPendingIntent = PendingIntent.getActivity(
        context,
        widgetId,
        launchIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );
      widget.setOnClickPendingIntent(R.id.widgetBody, launchPendingIntent);

      JSONObject selectedAccount = null;
      // The first account whose login matches wins; later duplicates are ignored.
      for (int i = 0; i < accounts.length(); i++) {
        JSONObject account = accounts.getJSONObject(i);
        if (selectedAccountId.equals(account.optString("login"))) {
          selectedAccount = account;
          break;
        }
      }

      // This covers a widget that was never configured or whose account is no longer in the list;
      // it is drawn with placeholder text and no fetch is started.
      if (selectedAccount == null) {
        widget.setTextViewText(R.id.widgetAccount, "mywhsd");
        widget.setTextViewText(R.id.widgetBalance, "\u00AF\\_(\u30C4)_/\u00AF");
        widget.setTextViewText(R.id.widgetUpdated, "");
        appWidgetManager.updateAppWidget(widgetId, widget);
        return;
      }

      final String accountId = selectedAccount.optString("login");
      final String accountAlias = selectedAccount.optString("alias");
      final String apiToken = selectedAccount.optString("token");
      final double balance = selectedAccount.optDouble("balance", 0);
      final long lastUpdate = selectedAccount.optLong("lastUpdate", 0);

      // A non-empty alias is shown in place of the login.
      widget.setTextViewText(R.id.widgetAccount, accountAlias.isEmpty() ? accountId : accountAlias);
      widget.setTextViewText(R.id.widgetBalance, getBalanceString(balance, roundedBalance));
      // lastUpdate is epoch milliseconds, as Date(long) expects; a missing or zero value leaves
      // the line blank.
      widget.setTextViewText(R.id.widgetUpdated, lastUpdate > 0 ? DATE_FORMAT.get().format(new Date(lastUpdate)) : "");
      // The cached values are pushed before any network work, so the widget shows data even if the
      // fetch fails.
      appWidgetManager.updateAppWidget(widgetId, widget);

      if (apiToken == null || apiToken.isEmpty()) {
        return;
      }

      // The request runs off the calling thread because Android forbids network I/O on the main
      // thread. The fetched balance only updates the widget and is not written back to
      // preferences.
      new Thread(() -> {
        try {
          JSONObject response = fetchJson(API_URL + apiToken);
          JSONArray returnData = response.optJSONArray("return");
          JSONObject contractInfo = null;

          // Only the first element of the "return" array is used.
          if (returnData != null && returnData.length() > 0) {
            contractInfo = returnData.optJSONObject(0);
          }

          if (contractInfo == null) {
            throw new IllegalStateException("no data");
          }

          // If "remainder" is missing, the cached balance is kept, but the updated time still
          // changes to now.
          double fetchedBalance = contractInfo.optDouble("remainder", balance);
          widget.setTextViewText(R.id.widgetAccount, accountAlias.isEmpty() ? accountId : accountAlias);
          widget.setTextViewText(R.id.widgetBalance, getBalanceString(fetchedBalance, roundedBalance));
          widget.setTextViewText(R.id.widgetUpdated, DATE_FORMAT.get().format(new Date()));
          appWidgetManager.updateAppWidget(widgetId, widget);
        } catch (Exception e) {
          // A failed fetch leaves the cached rendering in place and is only logged.
          Log.e(LOG_TAG, "Widget update failed", e);
        }
      }).start();
    } catch (Exception e) {
      // This is reached mainly when the stored JSON cannot be parsed; the exception message is
      // shown in the updated field.
      Log.e(LOG_TAG, "Widget render failed", e);
      widget.setTextViewText(R.id.widgetAccount, "error");
      widget.setTextViewText(R.id.widgetBalance, "\u2267\u2609_\u2609\u2266");
      widget.setTextViewText(R.id.widgetUpdated, e.getMessage());
      appWidgetManager.updateAppWidget(widgetId, widget);
    }
  }

  /**
   * Performs a GET with 10-second connect and read timeouts, and throws on any status outside
   * 200–299. Body lines are joined without newlines and decoded with the platform default charset.
   */
  private JSONObject fetchJson(String urlString) throws Exception {
    HttpURLConnection connection = null;
    BufferedReader reader = null;

    try {
      URL url = new URL(urlString);
      connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("GET");
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      connection.setDoInput(true);

      int responseCode = connection.getResponseCode();
      if (responseCode < 200 || responseCode >= 300) {
        throw new IllegalStateException("HTTP " + responseCode);
      }

      reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
      StringBuilder response = new StringBuilder();
      String line;

      while ((line = reader.readLine()) != null) {
        response.append(line);
      }

      return new JSONObject(response.toString());
    } finally {
      if (reader != null) {
        reader.close();
      }

      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
