/*
 * Runs the in-app update screen. On open, or after the activity is recreated, it asks AppUpdater
 * for a newer release, downloads it through the updater and hands the package to the system
 * installer. Background work goes through run(), which pairs a single-thread executor with a
 * generation counter so only the latest task's callbacks touch the UI. cancelTask and onDestroy
 * bump that counter to drop stale results. On Android 8 and later the unknown-sources permission
 * may be needed first, so waitingForPermission and the release are saved across recreation and the
 * flow resumes from onActivityResult or onResume.
 */
package com.torritra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class UpdateActivity extends Activity {
/**
 * Request codes that let onActivityResult tell a return from the permission settings apart from a
 * return from the installer.
 */
private static final int ALLOW_INSTALL = 40, INSTALL = 41;
/**
 * With one thread, a newly submitted task queues behind any running one; cancel(true) interrupts
 * the current task.
 */
private final ExecutorService worker = Executors.newSingleThreadExecutor();
private AppUpdater updater;
private AppUpdater.Release release;
private TextView status, notes;
private Button action, cancel;
private ProgressBar progress;
/**
 * busy is true while a run() task is outstanding; it blocks re-entry into downloadAndInstall and
 * gates progress updates.
 */
private boolean busy, waitingForPermission;
private Future<?> running;
private AlertDialog permissionDialog;
// Incremented to invalidate callbacks of earlier background tasks.
private int generation;

@Override public void onCreate(Bundle state) {
 super.onCreate(state); updater = new AppUpdater(this);
 LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xff000000);
 root.setOnApplyWindowInsetsListener((view, insets) -> {
  // The system bar insets are added to fixed margins, so content stays clear of the status and
  // navigation bars.
  view.setPadding(dp(20), insets.getSystemWindowInsetTop() + dp(12), dp(20), insets.getSystemWindowInsetBottom() + dp(16));
  return insets.consumeSystemWindowInsets();
 });
 setContentView(root); Button back = button("‹ 返回"); back.setOnClickListener(view -> finish()); root.addView(back);
 root.addView(text("应用更新", 26));
 root.addView(text("当前版本：" + BuildVersion.name(this) + "\n无需登录即可更新，原有记录与设置会保留。", 14));
 status = text("正在检查更新…", 18); root.addView(status);
 progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(100); progress.setVisibility(View.GONE); root.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(20)));
 action = button("检查更新"); action.setOnClickListener(view -> { if (release == null) check(); else downloadAndInstall(); }); root.addView(action);
 cancel = button("取消下载"); cancel.setVisibility(View.GONE); cancel.setOnClickListener(view -> cancelTask()); root.addView(cancel);
 Button site = button("打开下载网站"); site.setOnClickListener(view -> {
  try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-updates.example/downloads/android/"))); }
  catch (Exception ignored) { status.setText("未找到浏览器，请访问 app-updates.example/downloads/android/"); }
 }); root.addView(site);
 ScrollView scroll = new ScrollView(this); notes = text("", 15); scroll.addView(notes);
 root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
 // On a malformed saved release, both fields are cleared, so the screen falls back to a fresh
 // check instead of a half-restored state.
 if (state != null) {
  waitingForPermission = state.getBoolean("waitingForPermission");
  try { String json = state.getString("release"); if (json != null) release = new AppUpdater.Release(new JSONObject(json)); }
  catch (Exception ignored) { release = null; waitingForPermission = false; }
 }
 if (release == null) check(); else {
  // Whether the cached package file exists decides the status text, matching the label that
  // ready() picks.
  showRelease(); status.setText(updater.cached(release).isFile() ? "安装包已下载，可继续安装" : "发现新版本 " + release.version); ready();
 }
}
private void check() {
 // Clearing release makes ready() and the action button treat the screen as having nothing found
 // until the check succeeds.
 release = null; progress.setVisibility(View.GONE); notes.setText("");
 run("正在检查更新…", () -> updater.check(), found -> { release = found;
  if (found == null) status.setText("当前已是最新版本"); else { showRelease(); status.setText("发现新版本 " + found.version); } ready(); });
}
private void showRelease() {
 notes.setText("新版本：" + release.version + "\n安装包：" + String.format(Locale.getDefault(), "%.1f MB", release.size / 1048576.0) + "\n\n更新说明\n" + release.notes);
}
private void downloadAndInstall() {
 if (busy || release == null) return; AppUpdater.Release target = release;
 // owner predicts the id that run() will assign with ++generation, so progress callbacks apply
 // only while this download is the current task.
 progress.setProgress(0); progress.setVisibility(View.VISIBLE); final int[] lastPercent = {-1}; final int owner = generation + 1;
 run("正在准备下载…", () -> updater.download(target, (done, total) -> {
  // For example, 5,242,880 done of 10,485,760 total gives 50. A percent equal to the last one
  // returns early, so the UI thread gets at most about one post per percent. 100L keeps the
  // product in long range for large sizes.
  int percent = (int) (100L * done / total); if (percent == lastPercent[0]) return; lastPercent[0] = percent;
  runOnUiThread(() -> { if (!isDestroyed() && owner == generation && busy) { progress.setProgress(percent); status.setText(percent == 100 ? "下载完成，正在校验安装包…" : "正在下载 " + percent + "% · " + String.format(Locale.getDefault(), "%.1f / %.1f MB", done / 1048576.0, total / 1048576.0)); } });
 }), file -> prepareInstallation(file));
}
private void prepareInstallation(File file) {
 status.setText("安装包已校验，可继续安装"); ready();
 // ready() runs first so the button already offers installation if the user backs out of the
 // permission dialog.
 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
  permissionDialog = new AlertDialog.Builder(this).setTitle("允许点界安装更新").setMessage("请在接下来的 Android 设置中开启「允许来自此来源的应用」。返回点界后会继续打开系统安装确认页。")
    .setNegativeButton("稍后", null).setPositiveButton("前往设置", (dialog, which) -> {
     // The flag is set before launching so onResume can continue the install once the permission
     // is granted.
     try { waitingForPermission = true; startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())), ALLOW_INSTALL); }
     catch (Exception e) { waitingForPermission = false; status.setText("无法打开安装权限设置，请在系统设置中允许点界安装应用后重试"); }
    }).create(); permissionDialog.show(); return;
 }
 try { startActivityForResult(AppUpdater.installIntent(this, file), INSTALL); }
 catch (Exception e) { status.setText("无法打开系统安装界面，可使用下载网站安装"); }
}
@Override protected void onActivityResult(int request, int result, Intent data) {
 super.onActivityResult(request, result, data);
 // A granted permission re-enters downloadAndInstall; a refusal leaves the package in place and
 // restores the button.
 if (request == ALLOW_INSTALL) { waitingForPermission = false; if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) { status.setText("未开启安装权限，安装包已保留，可稍后继续安装"); ready(); } else downloadAndInstall(); }
 if (request == INSTALL) { status.setText(result == RESULT_OK ? "更新安装完成" : "安装未完成，安装包已保留，可再次安装"); ready(); }
}
/**
 * onActivityResult clears the flag before onResume runs, and busy guards downloadAndInstall, so
 * the two paths do not start duplicate tasks.
 */
@Override protected void onResume() { super.onResume(); if (waitingForPermission && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls())) { waitingForPermission = false; downloadAndInstall(); } }
@Override protected void onSaveInstanceState(Bundle out) {
 super.onSaveInstanceState(out); out.putBoolean("waitingForPermission", waitingForPermission);
 // A serialization failure is ignored; restore then sees no release and starts a fresh check.
 if (release != null) try { out.putString("release", release.json().toString()); } catch (Exception ignored) { }
}
private <T> void run(String message, Callable<T> task, Consumer<T> success) {
 // ++generation gives this task its id; any later run, cancel or destroy makes the id stale.
 busy = true; action.setEnabled(false); cancel.setVisibility(View.VISIBLE); status.setText(message); int current = ++generation;
 // Success hides cancel but leaves the action button disabled, so every success callback must end
 // in ready(). IOExceptions that carry a message show it; other failures show a generic network
 // hint.
 running = worker.submit(() -> { try { T value = task.call(); runOnUiThread(() -> { if (!isDestroyed() && !isFinishing() && current == generation) { busy = false; cancel.setVisibility(View.GONE); success.accept(value); } }); }
  catch (Exception e) { runOnUiThread(() -> { if (!isDestroyed() && !isFinishing() && current == generation) { busy = false; progress.setVisibility(View.GONE); status.setText(e instanceof IOException && e.getMessage() != null ? e.getMessage() : "更新未完成，请检查网络后重试"); ready(); } }); } });
}
private void ready() {
 busy = false; cancel.setVisibility(View.GONE); action.setEnabled(true);
 // Labels follow state: no release means check, a cached file means install, otherwise download
 // and install.
 action.setText(release == null ? "检查更新" : updater.cached(release).isFile() ? "安装更新" : "下载并安装");
}
/**
 * Bumping generation first turns any in-flight callback into a no-op before the task and the
 * updater are stopped.
 */
private void cancelTask() { generation++; if (running != null) running.cancel(true); updater.cancel(); progress.setVisibility(View.GONE); status.setText("已取消，原有应用与记录未改变"); ready(); }
/**
 * shutdownNow interrupts the worker, and the generation bump stops late UI posts from touching a
 * destroyed activity.
 */
@Override protected void onDestroy() { if (permissionDialog != null) permissionDialog.dismiss(); generation++; if (running != null) running.cancel(true); if (updater != null) updater.cancel(); worker.shutdownNow(); super.onDestroy(); }
/**
 * For example, 20 dp at density 2.75 is 55 px after rounding.
 */
private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
private TextView text(String value, int size) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(0xfff2f2f7); view.setPadding(0, dp(10), 0, dp(10)); return view; }
private Button button(String label) { Button button = new Button(this); button.setText(label); button.setAllCaps(false); button.setTextColor(0xfff2f2f7); return button; }
}
