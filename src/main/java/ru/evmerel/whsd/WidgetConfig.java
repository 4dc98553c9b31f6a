/*
 * Configuration activity shown when a widget is placed, binding it to one stored account. It reads
 * the same "data-accounts" array: with more than one account it shows a chooser, with exactly one
 * it picks that one, and with none it shows a message. The chosen login is stored under "widget" +
 * id, then Widget.reloadAll redraws the widgets.
 */
package ru.evmerel.whsd;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetConfig extends Activity {
  private SharedPreferences prefs;
  private JSONArray accounts;
  private Intent resultValue;
  private Integer appWidgetId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    configWidget();
  }

  private void configWidget() {
    Bundle extras = getIntent().getExtras();
    // Finishing here, before any setResult call, leaves the default cancelled result.
    if (extras == null) {
      finish();
      return;
    }

    appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      finish();
      return;
    }

    prefs = getSharedPreferences("whsd", MODE_PRIVATE);
    resultValue = new Intent();
    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    // Reporting cancelled up front means every exit before a successful selectAccount tells the
    // host to discard the widget.
    setResult(RESULT_CANCELED, resultValue);

    try {
      accounts = new JSONArray(prefs.getString("data-accounts", "[]"));
      if (accounts.length() > 1) {
        List<CharSequence> accountTitles = new ArrayList<>();

        for (int i = 0; i < accounts.length(); i++) {
          JSONObject account = accounts.getJSONObject(i);
          String alias = account.optString("alias");
          String title = account.optString("login");
          if (!alias.isEmpty()) {
            // For example, alias "Car" and login "123" give "Car (123)"; with an empty alias only
            // the login is shown.
            title = alias + " (" + title + ")";
          }
          accountTitles.add(title);
        }

        AlertDialog.Builder chooseDialogBuilder = new AlertDialog.Builder(this);
        chooseDialogBuilder.setTitle(R.string.widget_config_choose_account);
        // which is the list position, and it matches the index in accounts because titles were
        // added in array order.
        chooseDialogBuilder.setItems(accountTitles.toArray(new CharSequence[0]), (dialog, which) -> {
          selectAccount(which);
        });
        chooseDialogBuilder.setOnCancelListener(dialog -> finish());
        chooseDialogBuilder.create().show();
        return;
      }

      if (accounts.length() == 1) {
        selectAccount(0);
        return;
      }

      AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(this);
      errorDialogBuilder.setMessage(R.string.widget_config_no_accounts);
      errorDialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> finish());
      errorDialogBuilder.setOnCancelListener(dialog -> finish());
      errorDialogBuilder.create().show();
    } catch (Exception e) {
      Log.e("WHSD_WIDGET_CONFIG", "Widget config failed", e);
      finish();
    }
  }

  private void selectAccount(int accountIndex) {
    try {
      JSONObject account = accounts.getJSONObject(accountIndex);
      // getString throws when "login" is absent, so the result stays cancelled.
      String accountId = account.getString("login");

      prefs.edit().putString("widget" + appWidgetId, accountId).apply();

      // The login is saved before the reload so this widget's first draw already finds its
      // account.
      Widget.reloadAll(this);
      setResult(RESULT_OK, resultValue);
    } catch (Exception e) {
      Log.e("WHSD_WIDGET_CONFIG", "Can't configure widget", e);
    }
    // The activity finishes on both success and failure.
    finish();
  }
}
