/*
 * Builds the whole UI in code and sends blocking work to background executors, with results posted
 * back to the main thread through ui(). The nested Runtime owns the store, account session,
 * speech, and the title and photo pipelines; their cloud policies re-read the "cloud" and
 * "enhanced" preferences on every call. db() runs callables on the single-thread db executor and
 * task() runs them on the io executor behind a modal progress dialog. The lifecycle methods
 * register the photo and title listeners on resume and remove them on pause and destroy, stop
 * playback, recording and the camera on pause, and dismiss tracked dialogs on destroy.
 */
package com.torritra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Each executor has one thread, so work sent to the same executor runs one job at a time in
     * submission order; a slow db() call delays every later db() call.
     */
    static final class Runtime {
        final ExecutorService db = Executors.newSingleThreadExecutor();
        final ExecutorService io = Executors.newSingleThreadExecutor();
        final ExecutorService downloads = Executors.newSingleThreadExecutor();
        final PointStore store; final AccountSession account; final LocalSpeech speech;
        final TitleGeneration titles; final PhotoUnderstanding photos;
        Runtime(Context c) { this(c, "points.db"); }
        Runtime(Context c, String name) {
            // This static hook is replaced each time a Runtime is built, and the lambda reads the
            // preference when it is invoked, so toggling "cloud" takes effect without rebuilding
            // anything.
            NetworkModel.cloudAllowed = () -> c.getSharedPreferences("torritra", Activity.MODE_PRIVATE).getBoolean("cloud", false);
            store = new PointStore(c, name); account = new AccountSession(c); speech = new LocalSpeech(c);
            // The policy methods run at call time, so the token comes from the account as it is
            // then, and the model switches to "torritra-cloud-enhanced" as soon as "enhanced" is
            // true, the same choice that languageModel() makes.
            titles = new TitleGeneration(c, store, new TitleGeneration.Policy() { public boolean allowed() { return c.getSharedPreferences("torritra", Activity.MODE_PRIVATE).getBoolean("cloud", false); } public String token() { return account.token(); } public String model() { return c.getSharedPreferences("torritra", Activity.MODE_PRIVATE).getBoolean("enhanced", false) ? "torritra-cloud-enhanced" : "torritra-cloud"; } });
            photos = new PhotoUnderstanding(c, store, new PhotoUnderstanding.Policy() { public boolean allowed() { return c.getSharedPreferences("torritra", Activity.MODE_PRIVATE).getBoolean("cloud", false); } public String token() { return account.token(); } public String model() { return c.getSharedPreferences("torritra", Activity.MODE_PRIVATE).getBoolean("enhanced", false) ? "torritra-cloud-enhanced" : "torritra-cloud"; } });
            // Queue title generation only once no image of the point is still being analysed
            photos.addListener(id -> { JSONArray images = store.rows("images", id); for (int i = 0; i < images.length(); i++) { String state = images.optJSONObject(i).optString("analysis_state"); if (state.equals("pending") || state.equals("ocr_running") || state.equals("vision_running")) return; } titles.enqueue(id); });
        }
    }

    /**
     * Holds one image's JSON row together with the text views that show its state, caption and
     * candidate, so those views can be updated in place.
     */
    private static final class PhotoRow { JSONObject item; TextView state; TextView caption; TextView candidate; }

    /**
     * Bound to the main looper; playTicker is posted here, and onDestroy clears every pending
     * post.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AudioCapture capture = new AudioCapture();
    /**
     * Packed ARGB colours shared by the view builders below; segments() uses CARD and BG to mark
     * the selected item.
     */
    private Runtime rt; private SharedPreferences prefs; private int INK = 0xFFF2F2F7, MUTED = 0xFF98989F, BG = 0xFF000000, CARD = 0xFF1C1C1E, ACCENT = 0xFF5E5CE6;
    private AppStrings strings;
    /**
     * tab 0 with a null detailId is the root screen that onBackPressed falls back to.
     */
    private int tab = 0; private String detailId;
    private String captureMode = "voice"; private TextView status;
    private boolean ready;
    private boolean busy;
    private boolean resumed;
    /**
     * When set, the next onResume clears it and calls startRecording() once.
     */
    private boolean permissionPending;
    private MediaPlayer player; private SeekBar playbackSeek;
    private final NotePlayer notePlayer = new NotePlayer();
    private CaptureCamera camera;
    /**
     * Kept as a field so the same instance can be removed in onPause and onDestroy; it refreshes
     * photos only when the event's id matches the point whose detail is open.
     */
    private final Consumer<String> photoListener = id -> ui(() -> { if (id.equals(detailId)) refreshPhotos(id); });
    /**
     * show() records each dialog here, and onDestroy dismisses those still showing.
     */
    private final List<Dialog> dialogs = new ArrayList<>();

    /**
     * Loads every point with an empty query and groups them by the "domain" value from
     * SemanticIndex, putting empty domains under one placeholder label. The TreeMap keeps the
     * picker sorted by key. For example, domains "A", "" and "A" give two entries: "A" with 2
     * points and the placeholder with 1.
     */
    private void evaluate() {
        db(() -> rt.store.list(""), all -> {
            try {
                SemanticIndex index = new SemanticIndex(this);
                Map<String, List<PointStore.Point>> groups = new TreeMap<>();
                for (PointStore.Point point : all) { String domain = index.value(point, "domain"); if (domain.isEmpty()) domain = "尚未归类"; groups.computeIfAbsent(domain, k -> new ArrayList<>()).add(point); }
                String[] domains = groups.keySet().toArray(new String[0]);
                // With no points at all there is nothing to choose, so a notice is shown instead
                // of an empty picker.
                if (domains.length == 0) { notice("还没有可评估的区域"); return; }
                choose("分层质量评估 · 领域", domains, index1 -> {
                    String domain = domains[index1]; List<PointStore.Point> points = groups.get(domain);
                    LinearLayout layout = col(); layout.setPadding(dp(20), 0, dp(20), 0);
                    layout.addView(label(domain + " · " + points.size() + " 条想法", 18, INK));
                    // The default position 2 is the third entry; the saved score is position + 1,
                    // so positions 0..4 store 1..5 and the default stores 3.
                    Spinner quality = spinner(new String[]{"1 · 不相关", "2 · 较弱", "3 · 一般", "4 · 较好", "5 · 很好"}, 2, i -> {});
                    layout.addView(quality); EditText comment = edit("评价与建议（不会自动改图）", true); layout.addView(comment);
                    layout.addView(link("用当前模型评估", () -> {
                        if (!requireCloud()) return;
                        task("正在评估…", () -> {
                            // Each point becomes one line of its title, ": " and at most the first
                            // 250 characters of its context; a 400-character context contributes
                            // 250 characters and a 100-character one contributes all of it.
                            StringBuilder sample = new StringBuilder(); for (PointStore.Point point : points) sample.append(point.title).append(": ").append(point.context().substring(0, Math.min(250, point.context().length()))).append('\n');
                            JSONArray messages = new JSONArray().put(new JSONObject().put("role", "user").put("content", sample.toString()));
                            // The model's reply only fills the comment box through
                            // comment::setText; nothing is stored until the user presses save.
                            return NetworkModel.responseText(NetworkModel.chat(rt.account.token(), languageModel(), "评估这些想法是否属于同一主题，指出不确定性和调整建议，不修改原始内容。", messages));
                        }, comment::setText);
                    }));
                    // Saving sends the rating and comment for the whole domain to the store on the
                    // db executor; the points themselves are not changed.
                    new AlertDialog.Builder(this).setTitle("区域质量").setView(layout).setNegativeButton("取消", null)
                        .setPositiveButton("保存评价", (d2, w2) -> db(() -> { rt.store.review(domain, quality.getSelectedItemPosition() + 1, comment.getText().toString()); return true; }, ok -> notice("已保存评价，不自动修改归属"))).show();
                });
            } catch (Exception e) { notice(safeError(e)); }
        });
    }

    /**
     * The write runs on the db executor and render() runs only after it succeeds; a failure goes
     * through db()'s error path.
     */
    private void saveField(String id, String field, String value) { db(() -> { rt.store.field(id, field, value); return true; }, ok -> render()); }
    private String shown(String value) { return value.isEmpty() ? "尚未归类" : value; }
    private boolean cloud() { return prefs.getBoolean("cloud", false); }
    private String languageModel() { return prefs.getBoolean("enhanced", false) ? "torritra-cloud-enhanced" : "torritra-cloud"; }
    /**
     * There are two gates: with cloud off it explains and returns false, and with an empty token
     * it opens the account page and returns false. Callers must stop when it returns false.
     */
    private boolean requireCloud() { if (!cloud()) { message("当前为隐私版", "可在“我的”页切换登录版使用云端服务，本地记录与离线转写始终可用。"); return false; } if (rt.account.token().isEmpty()) { accountPage(); return false; } return true; }
    /**
     * The action runs off the main thread and finish runs on it. Any exception clears busy and
     * shows safeError(), so finish is never called with a partial result.
     */
    private <T> void db(Callable<T> action, Consumer<T> finish) { rt.db.execute(() -> { try { T value = action.call(); ui(() -> finish.accept(value)); } catch (Exception e) { ui(() -> { busy = false; notice(safeError(e)); }); } }); }
    /**
     * The dialog cannot be dismissed by back or an outside tap; only its cancel button cancels the
     * Future, with interruption. The one-element array lets that button's lambda reach the Future,
     * which is assigned only after the dialog is shown.
     */
    private <T> void task(String message, Callable<T> action, Consumer<T> finish) { ProgressDialog progress = new ProgressDialog(this); progress.setMessage(message); progress.setCancelable(false); Future<?>[] task = new Future<?>[]{null}; progress.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", (d, w) -> { if (task[0] != null) task[0].cancel(true); }); show(progress); task[0] = rt.io.submit(() -> { try { T value = action.call(); ui(() -> { progress.dismiss(); finish.accept(value); }); } catch (Exception e) { ui(() -> { progress.dismiss(); notice(safeError(e)); }); } }); }
    /**
     * Results that arrive after the activity is finishing or destroyed are dropped, so background
     * callbacks never touch a dead window.
     */
    private void ui(Runnable action) { runOnUiThread(() -> { if (!isDestroyed() && !isFinishing()) action.run(); }); }
    /**
     * Only an IOException with a non-null message is shown verbatim; every other failure gets the
     * generic text saying the original content is kept.
     */
    private String safeError(Exception e) { return e instanceof IOException && e.getMessage() != null ? e.getMessage() : "操作未完成，原始内容仍已保留，请重试"; }
    /**
     * The text goes both to a long toast and, when a status view exists, into that view.
     */
    private void notice(String text) { if (isDestroyed()) return; Toast.makeText(this, text, Toast.LENGTH_LONG).show(); if (status != null) status.setText(text); }
    private void message(String title, String text) { show(new AlertDialog.Builder(this).setTitle(title).setMessage(text).setPositiveButton("好", null).create()); }
    private void confirm(String title, String text, Runnable yes) { show(new AlertDialog.Builder(this).setTitle(title).setMessage(text).setNegativeButton("取消", null).setPositiveButton("继续", (d, w) -> yes.run()).create()); }
    private void choose(String title, String[] items, Consumer<Integer> picked) { show(new AlertDialog.Builder(this).setTitle(title).setItems(items, (d, which) -> picked.accept(which)).setNegativeButton("取消", null).create()); }
    private void input(String title, String current, Consumer<String> saved) { EditText value = edit(title, true); value.setText(current); value.setMinLines(3); show(new AlertDialog.Builder(this).setTitle(title).setView(value).setNegativeButton("取消", null).setPositiveButton("保存", (d, w) -> saved.accept(value.getText().toString().trim())).create()); }
    private void show(Dialog dialog) { dialogs.add(dialog); dialog.show(); }
    private LinearLayout col() { LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v; }
    private LinearLayout row() { LinearLayout h = new LinearLayout(this); h.setGravity(Gravity.CENTER_VERTICAL); return h; }
    /**
     * Converts dp to pixels and rounds; at density 2.75, dp(16) = round(44.0) = 44.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * Every builder passes its text through strings.text() before display, so callers give the
     * source-language string.
     */
    private TextView label(String text, int size, int color) { TextView t = new TextView(this); t.setText(strings.text(text)); t.setTextColor(color); t.setTextSize(size); t.setPadding(0, dp(4), 0, dp(4)); return t; }
    private EditText edit(String hint, boolean multiline) { EditText e = new EditText(this); e.setHint(strings.text(hint)); e.setTextColor(INK); e.setTextSize(16); e.setSingleLine(!multiline); if (multiline) { e.setGravity(Gravity.TOP); e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE); } e.setPadding(dp(12), dp(12), dp(12), dp(12)); return e; }
    private Button link(String text, Runnable action) { Button b = new Button(this); b.setText(strings.text(text)); b.setAllCaps(false); b.setTextSize(14); b.setTextColor(ACCENT); b.setMinHeight(dp(44)); b.setMinimumHeight(dp(44)); b.setBackgroundColor(Color.TRANSPARENT); b.setOnClickListener(v -> action.run()); return b; }
    /**
     * -1 is MATCH_PARENT: the button spans the width at a fixed 48dp height.
     */
    private Button primary(String text, Runnable action) { Button b = link(text, action); b.setTextColor(0xffffffff); b.setBackground(round(ACCENT, 12)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(48)); p.setMargins(0, dp(12), 0, dp(6)); b.setLayoutParams(p); return b; }
    private GradientDrawable round(int color, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
    /**
     * -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the card is added to parent here and returned
     * for filling.
     */
    private LinearLayout card(LinearLayout parent) { LinearLayout c = col(); c.setPadding(dp(16), dp(12), dp(16), dp(12)); c.setBackground(round(CARD, 12)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.setMargins(dp(16), dp(8), dp(16), dp(8)); parent.addView(c, p); return c; }
    /**
     * Zero height with weight 1 makes the scroll view take the parent's remaining vertical space;
     * callers add content to the returned inner column.
     */
    private LinearLayout scroll(LinearLayout parent) { ScrollView s = new ScrollView(this); s.setFillViewport(false); LinearLayout c = col(); c.setPadding(0, dp(8), 0, dp(24)); s.addView(c); parent.addView(s, new LinearLayout.LayoutParams(-1, 0, 1)); return c; }
    /**
     * Each button gets equal weight; the selected one uses the CARD background and INK text.
     * current copies i because the lambda needs an effectively final index.
     */
    private LinearLayout segments(String[] names, int selected, Consumer<Integer> picked) { LinearLayout box = row(); box.setPadding(dp(14), dp(6), dp(14), dp(6)); for (int i = 0; i < names.length; i++) { int current = i; Button b = link(names[i], () -> picked.accept(current)); b.setBackground(round(i == selected ? CARD : BG, 9)); b.setTextColor(i == selected ? INK : MUTED); box.addView(b, new LinearLayout.LayoutParams(0, dp(44), 1)); } return box; }
    /**
     * A negative selected index is clamped to 0.
     */
    private Spinner spinner(String[] items, int selected, Consumer<Integer> picked) { Spinner spinner = new Spinner(this); spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items)); spinner.setSelection(Math.max(0, selected)); spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { picked.accept(position); } @Override public void onNothingSelected(AdapterView<?> parent) { } }); return spinner; }
    /**
     * Only onTextChanged forwards, passing the full current text on every edit.
     */
    private TextWatcher watch(Consumer<String> saved) { return new TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int b, int c) {} public void onTextChanged(CharSequence s, int a, int b, int c) { saved.accept(s.toString()); } public void afterTextChanged(Editable s) {} }; }
    /**
     * Formats as minutes:seconds with minutes uncapped: 125000 ms gives "02:05" and 3725000 ms
     * gives "62:05".
     */
    private static String time(long ms) { return String.format(Locale.getDefault(), "%02d:%02d", ms / 1000 / 60, ms / 1000 % 60); }
    /**
     * Only '\n' is replaced; the cut is at 28 UTF-16 units of the trimmed text.
     */
    private String shortTitle(String text) { String value = text.trim().replace('\n', ' '); return value.substring(0, Math.min(28, value.length())); }
    /**
     * If decoding fails, the view stays empty and gets a content description instead.
     */
    private ImageView imageView(File file) { ImageView image = new ImageView(this); try { image.setImageBitmap(PhotoDecoder.fromFile(file, 1280)); } catch (IOException error) { image.setContentDescription("图片暂时无法读取"); } image.setAdjustViewBounds(true); image.setLayoutParams(new LinearLayout.LayoutParams(-1, -2)); return image; }
    private void hideKeyboard() { View focused = getCurrentFocus(); if (focused != null) ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focused.getWindowToken(), 0); }
    /**
     * Acts as a toggle: once a player exists, later calls pause or resume it whatever point is
     * passed. Otherwise it prepares the point's audio asynchronously, starts it and the ticker
     * when ready, and releases it on error.
     */
    private void play(PointStore.Point point) { notePlayer.stop(); if (player != null) { if (player.isPlaying()) player.pause(); else player.start(); return; } player = new MediaPlayer(); try { player.setDataSource(rt.store.audioFile(point).getAbsolutePath()); player.setOnPreparedListener(p -> { p.start(); handler.post(playTicker); }); player.setOnCompletionListener(p -> { if (playbackSeek != null) playbackSeek.setProgress(0); }); player.setOnErrorListener((p, w, x) -> { stopPlayer(); notice("原音暂时无法播放"); return true; }); player.prepareAsync(); } catch (Exception error) { stopPlayer(); notice("原音暂时无法播放"); } }
    /**
     * Callbacks are removed before release so the ticker never reads a released player; clearing
     * the field lets the next play() build a new one.
     */
    private void stopPlayer() { handler.removeCallbacks(playTicker); if (player != null) { player.release(); player = null; } }

    /**
     * Listeners are re-added before pending photo work resumes, so its events reach this screen.
     * The camera render runs only on the root voice tab with the capture-camera preference on and
     * no open camera.
     */
    @Override protected void onResume() { super.onResume(); resumed = true; rt.photos.addListener(photoListener); rt.titles.addListener(titleListener); if (ready) { rt.photos.resumePending(); if (detailId != null) refreshPhotos(detailId); } if (ready && tab == 0 && detailId == null && captureMode.equals("voice") && prefs.getBoolean("captureCamera", false) && camera == null) render(); if (permissionPending) { permissionPending = false; startRecording(); } }
    /**
     * An active recording is finished rather than dropped. Nulling camera lets onResume's check
     * trigger a re-render that reopens it.
     */
    @Override protected void onPause() { rt.photos.removeListener(photoListener); rt.titles.removeListener(titleListener); resumed = false; super.onPause(); notePlayer.stop(); if (capture.isRecording()) finishRecording(); stopPlayer(); if (camera != null) { camera.close(); camera = null; } }
    /**
     * Passing null removes every pending post, including the playback ticker, before the dialogs
     * are dismissed and the note player is closed.
     */
    @Override protected void onDestroy() { rt.photos.removeListener(photoListener); rt.titles.removeListener(titleListener); handler.removeCallbacksAndMessages(null); stopPlayer(); for (Dialog dialog : dialogs) if (dialog.isShowing()) dialog.dismiss(); super.onDestroy(); notePlayer.close(); }
    /**
     * Closes the detail view first, then returns to tab 0, and only at the root falls back to the
     * default back behaviour without re-rendering.
     */
    @Override public void onBackPressed() { if (detailId != null) detailId = null; else if (tab != 0) tab = 0; else { super.onBackPressed(); return; } render(); }
}
