package com.torritra.app;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torritra.stub.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Drives the running app as a user would: starts it against the stub server, taps, types and waits. */
final class AppDriver {
  private AppDriver() {}

  /** The controller of the activity that start() launched, to recreate it as a rotation would. */
  static ActivityController<MainActivity> controller;

  /** Starts MainActivity configured as 简体中文 and privacy mode, with a fresh shared runtime. */
  static MainActivity start() throws Exception {
    StubServer.start();
    for (String name : new String[] {"shared", "sharedTest"}) { var field = MainActivity.class.getDeclaredField(name); field.setAccessible(true); field.set(null, null); }
    RuntimeEnvironment.getApplication().getSharedPreferences("torritra", 0).edit().putInt("appLanguage", 1).putBoolean("configured", true).commit();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    idle();
    return activity;
  }

  static void idle() { ShadowLooper.idleMainLooper(); }

  /** Idles and lets 50 ms of main-looper time pass, so delayed posts such as the search debounce run. */
  static void tick() { ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS); }

  /** Idles the main looper until the condition holds, for up to 30 s of background work. */
  static void await(String what, BooleanSupplier condition) throws Exception {
    for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) { tick(); if (condition.getAsBoolean()) return; }
    throw new AssertionError("timed out waiting for " + what + "; shown: " + shown() + "; toast: " + ShadowToast.getTextOfLatestToast());
  }

  static View root() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
  }

  /** Taps the view with this text in the open dialog, else in the activity. */
  static void tap(Activity activity, String label) throws Exception {
    await("a view labelled " + label, () -> (root() != null && AppStart.find(root(), label) != null) || AppStart.find(activity.getWindow().getDecorView(), label) != null);
    View target = root() != null ? AppStart.find(root(), label) : null;
    if (target == null) target = AppStart.find(activity.getWindow().getDecorView(), label);
    assertNotNull(label, target);
    target.performClick(); idle();
  }

  /** The visible views of this type under view, in layout order. */
  static <T extends View> List<T> views(View view, Class<T> type) {
    List<T> out = new ArrayList<>();
    if (view.getVisibility() != View.VISIBLE) return out;
    if (type.isInstance(view)) out.add(type.cast(view));
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(views(((ViewGroup) view).getChildAt(i), type));
    return out;
  }

  static List<EditText> fields(View view) { return views(view, EditText.class); }

  static List<String> shown() {
    View dialog = root();
    return dialog == null ? List.of() : MainActivityTest.texts(dialog);
  }

  /** Whether the open dialog, the activity or the latest toast shows this text. */
  static boolean showing(Activity activity, String text) {
    return String.valueOf(ShadowToast.getTextOfLatestToast()).contains(text) || shown().stream().anyMatch(t -> t.contains(text)) || MainActivityTest.texts(activity.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text));
  }

  /** Taps the card of the list item whose text contains this. */
  static void tapCard(MainActivity activity, String text) throws Exception {
    await("a card with " + text, () -> showing(activity, text));
    View card = views(activity.getWindow().getDecorView(), TextView.class).stream().filter(view -> view.getText().toString().contains(text)).findFirst().get();
    while (!card.isClickable()) card = (View) card.getParent();
    card.performClick(); idle();
  }

  /** Signs in through 我的 › 登录点界账户 with the stub's stand-in account service. */
  static void signIn(MainActivity activity) throws Exception {
    tap(activity, "我的"); tap(activity, "登录点界账户");
    List<EditText> form = fields(root());
    form.get(0).setText("writer@example.org"); form.get(1).setText("secret");
    tap(activity, "登录");
    await("sign-in", () -> !new AccountSession(activity).token().isEmpty() && activity.getSharedPreferences("torritra", 0).getBoolean("cloud", false));
  }

  /** Types a note on 记录 › 文本 and saves it; the app opens its detail page. */
  static void typeNote(MainActivity activity, String text) throws Exception {
    tap(activity, "记录"); tap(activity, "文本");
    fields(activity.getWindow().getDecorView()).get(0).setText(text);
    tap(activity, "保存想法");
    await("the saved note", () -> showing(activity, "独立分类标注"));
  }
}
