/*
 * MainActivity is the app's single screen. It rebuilds a header, a content area and a five-item
 * bottom bar from scratch on every render(), choosing the page from tab and detailId. One Runtime
 * per process is shared across activity instances, with a separate one backed by its own database
 * in test mode. Page state survives recreation through the saved-state bundle. Work that reads the
 * store goes through db(producer, callback), and main-thread runnables and listeners keep titles,
 * photos, the recording clock and playback position current. pageVersion lets late async results
 * detect that the page has since been rebuilt.
 */
package com.torritra.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Holds the caption, state and candidate views of one photo row together with its JSON item;
     * photoRows keeps these in insertion order and render() clears them.
     */
    private static final class PhotoRow {
        TextView caption, state, candidate; JSONObject item;
    }

    /**
     * Static, so every MainActivity instance in the process reuses the same Runtime; onCreate
     * creates each one lazily inside a class-level lock, and sharedTest opens "test-points.db"
     * instead of the default store.
     */
    private static Runtime shared, sharedTest;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AudioCapture capture = new AudioCapture();
    private UniverseCanvas activeUniverseCanvas;
    private Runtime rt;
    private AppStrings strings;
    private SharedPreferences prefs;
    private LinearLayout root, header, content, bar, photoBody;
    private TextView mode, title, status, elapsedLabel, cameraStatus, captureTitle, recordHint, playbackTime;
    private Button record, cancel;
    private Switch captureCameraToggle;
    private Spinner captureLanguageSpinner;
    private CaptureCamera camera;
    private TextureView cameraPreview;
    private SeekBar playbackSeek;
    private MediaPlayer player;
    private Bitmap generatedImage;
    private Future<?> downloadFuture, imageFuture;
    /**
     * Colors are packed ARGB ints; BG and CARD also tint the status and navigation bars in
     * onCreate.
     */
    private int INK = -855305, MUTED = -6776673, BG = -16777216, CARD = -14935010, ACCENT = -10593050;
    /**
     * tab indexes the five entries of the label arrays in render(). pageVersion rises by one on
     * every render() so that async callbacks can compare it against the value they captured.
     */
    private int tab = 0, pageVersion = 0;
    /**
     * captureMode is overwritten from the "captureInputMode" preference in onCreate; listQuery,
     * universeMode and detailId are restored from the saved bundle.
     */
    private String detailId = null, captureMode = "voice", listQuery = "", voiceFilter = "", speakerFilter = "", universeMode = "宇宙";
    private boolean ready = false, busy = false, resumed = false, permissionPending = false, pressRecording = false, longHeld = false, testMode, restoring = false, pendingTakePhoto;
    private long started;
    private String attachmentPoint = null;
    private String generatedModel = "", generatedPrompt = "", imagePrompt = "", imageJobId = "";
    private Uri pendingCamera;
    /**
     * Maps a point id to every title view currently showing it, so a title change updates all
     * copies; render() empties it.
     */
    private final Map<String, List<TextView>> pointTitleViews = new HashMap<>();
    /**
     * Ignores the event while paused or when the point is neither the open detail nor shown in a
     * list. It captures pageVersion before the lookup: if it captures 5 and a tab switch renders
     * again (making it 6) before the load returns, the result is dropped.
     */
    private final Consumer<String> titleListener = id -> ui(() -> {
        if (!resumed || (!id.equals(detailId) && !pointTitleViews.containsKey(id))) return;
        int version = pageVersion; db(() -> rt.store.get(id), point -> {
            if (version != pageVersion) return;
            if (id.equals(detailId) && title != null) title.setText(point.title);
            List<TextView> views = pointTitleViews.get(id);
            if (views != null) for (TextView view : views) view.setText(point.title);
        });
    });
    private final NotePlayer notePlayer = new NotePlayer();
    private UniverseScene.State universeCamera = new UniverseScene.State();
    private UniverseScene.State mindCamera = new UniverseScene.State();
    private final Map<String, PhotoRow> photoRows = new LinkedHashMap<>();
    /**
     * Only the open detail page reacts to photo changes; other ids are ignored.
     */
    private final Consumer<String> photoListener = id -> ui(() -> {
        if (id.equals(detailId)) refreshPhotos(id);
    });
    private final List<Dialog> dialogs = new ArrayList<>();
    // Updates the elapsed recording time while a recording is running.
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            // The loop ends by simply not reposting once capture stops, so no explicit
            // removeCallbacks is needed to stop it.
            if (!capture.isRecording()) return;
            if (elapsedLabel != null) elapsedLabel.setText(time(SystemClock.elapsedRealtime() - started));
            handler.postDelayed(this, 300);
        }
    };
    /**
     * Starts recording only when idle, not busy, and after recovery has set ready. It marks
     * longHeld and pressRecording before toggling so the recording is known to have started by
     * holding.
     */
    private final Runnable longPress = () -> {
        if (!capture.isRecording() && !busy && ready) {
            longHeld = true; pressRecording = true; toggleRecording();
        }
    };
    private final Map<String, String> facetFilters = new LinkedHashMap<>();
    private int dimension = 0, days = 0;
    // Updates the playback position until the player is released or fails.
    private final Runnable playTicker = new Runnable() {
        @Override public void run() {
            // A null player ends the loop, so stopPlayer() halts updates without removing this
            // runnable.
            if (player == null) return;
            try {
                if (playbackSeek != null) playbackSeek.setProgress(player.getCurrentPosition());
                if (playbackTime != null) playbackTime.setText(time(player.getCurrentPosition()) + " / " + time(player.getDuration()));
                // The repost sits inside the try, so an IllegalStateException from the player
                // skips it and ends the loop silently.
                handler.postDelayed(this, 300);
            } catch (IllegalStateException e) {}
        }
    };

    /**
     * Runs before onCreate, so preferences are read from the incoming base context. Setting 0
     * keeps the system's first locale; 1, 2 and 3 pick fixed locales; any other value, for example
     * 4, falls to Japanese.
     */
    @Override protected void attachBaseContext(Context base) {
        int language = base.getSharedPreferences("torritra", MODE_PRIVATE).getInt("appLanguage", 0);
        Locale locale = Resources.getSystem().getConfiguration().getLocales().get(0);
        if (language == 1) locale = Locale.SIMPLIFIED_CHINESE;
        else if (language == 2) locale = Locale.TRADITIONAL_CHINESE;
        else if (language == 3) locale = Locale.ENGLISH;
        else if (language != 0) locale = Locale.JAPANESE;
        Locale.setDefault(locale);
        // Wrapping base in a context built from this configuration makes this activity's resources
        // resolve in the chosen locale.
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        super.attachBaseContext(base.createConfigurationContext(configuration));
    }

    @Override public void onCreate(Bundle saved) {
        // prefs is assigned before super.onCreate so it is already set for anything that runs
        // during that call.
        prefs = getSharedPreferences("torritra", MODE_PRIVATE);
        super.onCreate(saved);
        strings = new AppStrings(this);
        testMode = prefs.getBoolean("testMode", false);
        // The check-then-create runs under the class lock, so two activity instances cannot each
        // build their own Runtime.
        synchronized (MainActivity.class) {
            rt = testMode ? (sharedTest == null ? (sharedTest = new Runtime(getApplicationContext(), "test-points.db")) : sharedTest)
                    : (shared == null ? (shared = new Runtime(getApplicationContext())) : shared);
        }
        // Only present on recreation. Missing camera entries parse from "{}", and cameraUri is
        // restored only when it was saved.
        if (saved != null) {
            universeCamera = UniverseScene.State.parse(saved.getString("universeCamera", "{}"));
            mindCamera = UniverseScene.State.parse(saved.getString("mindCamera", "{}"));
            tab = saved.getInt("tab");
            detailId = saved.getString("detail");
            listQuery = saved.getString("query", "");
            universeMode = saved.getString("universe", "宇宙");
            attachmentPoint = saved.getString("attachment");
            if (saved.getString("cameraUri") != null) pendingCamera = Uri.parse(saved.getString("cameraUri"));
        }
        // A one-shot flag that lands on the universe tab (index 2) with cleared page state.
        // commit() removes it synchronously so the next creation does not repeat the reset.
        if (prefs.getBoolean("switchTestPage", false)) {
            tab = 2; detailId = null; attachmentPoint = null;
            imagePrompt = ""; listQuery = ""; universeMode = "宇宙";
            universeCamera = new UniverseScene.State(); mindCamera = new UniverseScene.State();
            prefs.edit().remove("switchTestPage").commit();
        }
        captureMode = prefs.getString("captureInputMode", "voice");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(CARD);
        getWindow().getDecorView().setSystemUiVisibility(0);
        root = col(); root.setBackgroundColor(BG);
        // Pads the root by the system bar insets and consumes them so child views do not apply the
        // same insets again.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
        setContentView(root);
        // Fixed vertical stack: mode line, optional test toolbar, header, content with weight 1
        // filling the remaining height, then the tab bar; -1 and -2 are MATCH_PARENT and
        // WRAP_CONTENT.
        mode = label("", 11, MUTED); mode.setGravity(Gravity.CENTER); root.addView(mode, new LinearLayout.LayoutParams(-1, dp(28)));
        if (testMode) root.addView(testToolbar(), new LinearLayout.LayoutParams(-1, dp(46)));
        header = row(); header.setPadding(dp(16), 0, dp(12), 0); root.addView(header, new LinearLayout.LayoutParams(-1, dp(54)));
        content = col(); root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        bar = row(); bar.setBackgroundColor(CARD); root.addView(bar, new LinearLayout.LayoutParams(-1, dp(64)));
        render();
        // The first render happens before recovery, while ready is still false, so longPress
        // cannot start recording. Once recover() returns, the page is rendered again, pending
        // photo work resumes, and a positive recovered count shows a notice.
        db(() -> rt.store.recover(), rows -> {
            ready = true; render(); rt.photos.resumePending();
            if (rows > 0) notice("有未完成录音已保留待恢复");
        });
        // Posted so the first-run usage dialog opens after onCreate has finished building the
        // layout.
        if (!prefs.getBoolean("configured", false)) handler.post(this::usageMode);
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // Writes exactly the keys onCreate reads back; cameraUri is written only when a camera
        // capture is pending.
        state.putString("universeCamera", universeCamera.json());
        state.putString("mindCamera", mindCamera.json()); state.putInt("tab", tab);
        state.putString("detail", detailId); state.putString("query", listQuery); state.putString("universe", universeMode);
        state.putString("attachment", attachmentPoint); if (pendingCamera != null) state.putString("cameraUri", pendingCamera.toString());
        super.onSaveInstanceState(state);
    }

    private void render() {
        // Teardown before rebuilding: audio stops, the canvas reference and per-page view maps are
        // dropped, and the camera is closed. Incrementing pageVersion invalidates any callbacks
        // still in flight.
        notePlayer.stop(); if (isDestroyed()) return; activeUniverseCanvas = null; pageVersion++;
        pointTitleViews.clear(); photoBody = null; photoRows.clear(); stopPlayer();
        if (camera != null) { camera.close(); camera = null; }
        content.removeAllViews(); header.removeAllViews(); bar.removeAllViews();
        // Three cases: test mode shows the demo record count; cloud mode depends on whether the
        // account token is empty; otherwise the local-only label is shown.
        mode.setText(testMode ? "测试模式 · 独立资料库 · " + DemoData.count(rt.store) + " 条"
                : cloud() ? (rt.account.token().isEmpty() ? "登录版 · 登录后使用云端 AI" : "登录版 · 云端 AI 可用")
                : "隐私版 · 本机处理 · 内容不上传");
        // The title field is reassigned on every render, so titleListener always writes into the
        // view that is currently visible.
        if (detailId != null) {
            header.addView(link("‹ 返回", () -> { detailId = null; render(); }));
            title = label("想法", 20, INK); header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
            header.addView(link("•••", this::detailMenu));
        } else {
            // The title comes from tab's index; tab 0 gets a smaller size and centered text.
            title = label(new String[] { "点界", "想法", "语义宇宙", "图片生成", "我的" }[tab], tab == 0 ? 21 : 26, INK);
            title.setTypeface(null, Typeface.BOLD);
            if (tab == 0) title.setGravity(Gravity.CENTER);
            header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
            if (tab == 1) {
                header.addView(link("整理", this::organization)); header.addView(link("筛选", this::filter));
            }
            if (tab == 2) {
                header.addView(link("评估", this::evaluate));
                header.addView(link("搜索", () -> mapSearch(activeUniverseCanvas)));
                if (!testMode) header.addView(link("测试", () -> switchTestMode(true)));
            }
        }
        String[] labels = { "记录", "想法", "宇宙", "图片", "我的" };
        String[] glyphs = { "◉", "▦", "◎", "▧", "▣" };
        // Builds the five bar items, highlighting the current tab with ACCENT.
        for (int i = 0; i < 5; i++) {
            LinearLayout item = col(); item.setGravity(Gravity.CENTER);
            TabGlyph glyph = new TabGlyph(this, i, tab == i ? ACCENT : MUTED);
            TextView text = label(labels[i], 10, tab == i ? ACCENT : MUTED);
            text.setGravity(Gravity.CENTER); text.setPadding(0, dp(3), 0, 0);
            item.addView(glyph, new LinearLayout.LayoutParams(dp(26), dp(26))); item.addView(text); item.setContentDescription(labels[i]);
            final int index = i; item.setOnClickListener(v -> {
                // Switching tabs first finishes any running recording, hides the keyboard and
                // leaves the detail page before re-rendering.
                if (capture.isRecording()) finishRecording(); hideKeyboard(); tab = index; detailId = null; render();
            });
            bar.addView(item, new LinearLayout.LayoutParams(0, -1, 1));
        }
        // An open detail takes precedence over the selected tab; a tab outside 0 to 4 leaves the
        // content area empty.
        if (detailId != null) showDetail(); else switch (tab) { case 0 -> capturePage(); case 1 -> ideasPage(false); case 2 -> universePage(); case 3 -> imagesPage(); case 4 -> modelsPage(); default -> { } }
    }

}
