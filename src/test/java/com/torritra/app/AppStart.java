/*
 * Starts the stub server, sets the language preference and launches MainActivity from the
 * package's launcher intent, then prints the visible view tree. Each label in the taps property is
 * looked up with find(), clicked, the main looper idled and the tree printed again. Other tests
 * reuse print() and find() to read and press views.
 */
package com.torritra.app;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: launches the app's launcher activity under Robolectric and prints
 * each screen as an indented view tree. -Dtaps=想法,我的 taps the views with those texts in turn;
 * -Dlanguage=N sets 界面语言 first. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  /**
   * An invisible view hides its whole subtree; views without text or description are not printed
   * but their children still are, two spaces deeper per level.
   */
  static void print(View view, String indent) {
    if (view.getVisibility() != View.VISIBLE) return;
    String text = view instanceof TextView ? ((TextView) view).getText().toString().replace('\n', ' ') : "";
    CharSequence description = view.getContentDescription();
    if (!text.isEmpty() || description != null) System.out.println(indent + view.getClass().getSimpleName() + ": " + (text.isEmpty() ? description : text));
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
  }

  static View find(View view, String label) {
    if (view.getVisibility() != View.VISIBLE) return null;
    // Depth-first, so the first clickable match in child order wins; a null description becomes
    // "null" through String.valueOf.
    if (view.isClickable() && (view instanceof TextView && label.equals(((TextView) view).getText().toString()) || label.contentEquals(String.valueOf(view.getContentDescription())))) return view;
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { View found = find(((ViewGroup) view).getChildAt(i), label); if (found != null) return found; }
    return null;
  }

  @Test public void start() throws Exception {
    System.out.println("== stub server " + com.torritra.stub.StubServer.start());
    // Without -Dlanguage the preference is 1.
    RuntimeEnvironment.getApplication().getSharedPreferences("torritra", 0).edit().putInt("appLanguage", Integer.getInteger("language", 1)).commit();
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.torritra.app");
    var activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    System.out.println("== " + launch.getComponent().getClassName()); print(activity.getWindow().getDecorView(), "");
    for (String label : System.getProperty("taps", "").split(",")) {
      // The empty default and doubled commas yield empty labels, which are skipped.
      if (label.isEmpty()) continue;
      View target = find(activity.getWindow().getDecorView(), label);
      System.out.println("== tap " + label + (target == null ? " (not shown)" : ""));
      if (target != null) { target.performClick(); ShadowLooper.idleMainLooper(); }
      print(activity.getWindow().getDecorView(), "");
    }
  }
}
