package com.torritra.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The signed-in account, kept in the app's "account" preferences. save() takes the answer of
 * NetworkModel.login ({"token", "user": {"id", "name"}}); a signed-out session has an empty token.
 */
final class AccountSession {
  private final SharedPreferences prefs;

  AccountSession(Context context) { prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE); }

  String token() { return prefs.getString("token", ""); }
  String id() { return prefs.getString("id", ""); }
  String name() { return prefs.getString("name", ""); }

  void save(JSONObject login) throws Exception {
    JSONObject user = login.getJSONObject("user");
    prefs.edit().putString("token", login.getString("token")).putString("id", user.getString("id")).putString("name", user.optString("name")).commit();
  }

  void clear() { prefs.edit().clear().commit(); }
}
