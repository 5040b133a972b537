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

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.stream.Stream;
import org.json.JSONArray;
import org.json.JSONException;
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
    private int INK = 0xfff2f2f7, MUTED = 0xff98989f, BG = 0xff000000, CARD = 0xff1c1c1e, ACCENT = 0xff5e5ce6;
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
            rt = testMode ? (sharedTest == null ? (sharedTest = new Runtime(getApplicationContext(), DemoData.DATABASE)) : sharedTest)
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
        // filling the remaining height, then the tab bar.
        mode = label("", 11, MUTED); mode.setGravity(Gravity.CENTER); root.addView(mode, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(28)));
        if (testMode) root.addView(testToolbar(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));
        header = row(); header.setPadding(dp(16), 0, dp(12), 0); root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54)));
        content = col(); root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        bar = row(); bar.setBackgroundColor(CARD); root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64)));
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
            title = label("想法", 20, INK); header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            header.addView(link("•••", this::detailMenu));
        } else {
            // The title comes from tab's index; tab 0 gets a smaller size and centered text.
            title = label(new String[] { "点界", "想法", "语义宇宙", "图片生成", "我的" }[tab], tab == 0 ? 21 : 26, INK);
            title.setTypeface(null, Typeface.BOLD);
            if (tab == 0) title.setGravity(Gravity.CENTER);
            header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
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
            bar.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        // An open detail takes precedence over the selected tab; a tab outside 0 to 4 leaves the
        // content area empty.
        if (detailId != null) showDetail(); else switch (tab) { case 0 -> capturePage(); case 1 -> ideasPage(false); case 2 -> universePage(); case 3 -> imagesPage(); case 4 -> modelsPage(); default -> { } }
    }

    private void capturePage(){
        // Switching input mode is ignored while recording so the voice views stay in place. The
        // choice is stored and restored on the next build.
        content.addView(segments(new String[]{"语音","文本"},captureMode.equals("voice")?0:1,i->{ if(capture.isRecording())return; captureMode=i==0?"voice":"text"; prefs.edit().putString("captureInputMode",captureMode).apply(); render(); }));
        if(captureMode.equals("text")){
            LinearLayout card=card(content); card.addView(label("写下此刻的想法",22,INK));
            EditText text=edit("不需要标题，也不需要完整表达。",true); text.setMinLines(8); text.setText(prefs.getString("captureDraft","")); card.addView(text);
            // Every edit writes the draft to preferences, so typed text survives leaving the page
            // before saving.
            text.addTextChangedListener(watch(v->prefs.edit().putString("captureDraft",v).apply()));
            // Input that is empty after trimming shows an error and saves nothing. The draft is
            // cleared only in the success callback, after the store has created the entry.
            card.addView(primary("保存想法",()->{ String body=text.getText().toString().trim(); if(body.isEmpty()){text.setError("请先写下想法");return;}
                db(()->rt.store.createText(shortTitle(body),body),id->{ prefs.edit().remove("captureDraft").apply(); open(id); autoProcess(id,false); }); }));
            card.addView(label("直接保存原文，整理失败也不会丢失。",13,MUTED)); return;
        }

        // Layouts with a screen height under 700 dp use smaller padding, margins and a smaller
        // record button.
        boolean compact=getResources().getConfiguration().screenHeightDp<700;
        LinearLayout page=col(); page.setPadding(dp(compact?12:24),dp(compact?8:20),dp(compact?12:24),dp(compact?8:16)); page.setGravity(Gravity.CENTER_HORIZONTAL);
        // The stored wish alone is not enough. Camera capture is on only when the camera
        // permission is currently granted.
        boolean cameraWanted=prefs.getBoolean("captureCamera",false)&&checkSelfPermission(Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED;
        // Cleared on every build so a preview from an earlier build is never handed to a new
        // camera.
        cameraPreview=null;
        // The preview is layered under the page only while the activity is resumed and no save is
        // running. The page gets a translucent dark background so its text stays readable over the
        // video.
        if(cameraWanted&&resumed&&!busy){
            FrameLayout layers=new FrameLayout(this); cameraPreview=new TextureView(this); cameraPreview.setContentDescription("相机预览");
            layers.addView(cameraPreview,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            page.setBackgroundColor(0x66000000); layers.addView(page,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            content.addView(layers,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        } else content.addView(page,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        TextView meta=label(DateFormat.getDateInstance(DateFormat.LONG).format(new Date())+"\n"+DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date()),16,MUTED); meta.setGravity(Gravity.CENTER); page.addView(meta);
        page.addView(new Space(this),new LinearLayout.LayoutParams(1,0,1));
        captureTitle=label(capture.isRecording()?"正在录音":busy?"正在可靠保存":"留下此刻的想法",22,INK); captureTitle.setTypeface(null,Typeface.BOLD); captureTitle.setGravity(Gravity.CENTER); page.addView(captureTitle);
        // While recording, the label is seeded with the time since started. With no recording it
        // shows zero and stays hidden.
        elapsedLabel=label(time(capture.isRecording()?SystemClock.elapsedRealtime()-started:0),16,MUTED); elapsedLabel.setGravity(Gravity.CENTER); elapsedLabel.setVisibility(capture.isRecording()?View.VISIBLE:View.GONE); page.addView(elapsedLabel);
        status=label(busy?"正在写入原音和本地资料库…":"轻点开始，再次轻点结束",15,MUTED); status.setGravity(Gravity.CENTER); status.setVisibility(capture.isRecording()?View.GONE:View.VISIBLE); page.addView(status);
        captureCameraToggle=new Switch(this); captureCameraToggle.setText("同时拍摄"); captureCameraToggle.setTextColor(cameraWanted?0xFFFFFFFF:INK); captureCameraToggle.setChecked(cameraWanted); captureCameraToggle.setEnabled(!capture.isRecording()&&!busy);
        page.addView(captureCameraToggle);
        // Turning the switch on without camera permission requests it with code 12 and returns
        // without storing the preference. The permission result then decides the stored value.
        captureCameraToggle.setOnCheckedChangeListener((b,v)->{ if(v&&checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.CAMERA},12);return;} prefs.edit().putBoolean("captureCamera",v).apply(); render(); });
        cameraStatus=label(cameraWanted?"正在打开相机…":"",12,MUTED); cameraStatus.setGravity(Gravity.CENTER); cameraStatus.setVisibility(cameraWanted?View.VISIBLE:View.GONE); page.addView(cameraStatus);
        captureLanguageSpinner=spinner(new String[]{"自动 · 中文","简体中文","繁体中文","英文","日文"},prefs.getInt("captureLanguage",0),i->prefs.edit().putInt("captureLanguage",i).apply()); captureLanguageSpinner.setEnabled(!capture.isRecording()&&!busy); page.addView(captureLanguageSpinner);
        record=new RecordButton(this); record.setText(capture.isRecording()?"■":"◎"); record.setOnClickListener(v->toggleRecording());
        record.setTextSize(40); record.setContentDescription(capture.isRecording()?"完成录音":"开始录音"); record.setBackground(round(capture.isRecording()?0xFFFF453A:ACCENT,64));
        LinearLayout.LayoutParams recordParams=new LinearLayout.LayoutParams(dp(compact?88:112),dp(compact?88:112)); recordParams.setMargins(0,dp(compact?10:24),0,dp(compact?8:18)); page.addView(record,recordParams);
        // The button stays disabled until ready is set and during a save. The larger scale marks
        // an active recording, the same 1.08 that startRecording animates to.
        record.setEnabled(ready&&!busy); record.setScaleX(capture.isRecording()?1.08f:1); record.setScaleY(capture.isRecording()?1.08f:1);
        // A press held past 250 ms records until release; a plain tap toggles.
        record.setOnTouchListener((v,e)->{ if(e.getAction()==MotionEvent.ACTION_DOWN){longHeld=false;handler.postDelayed(longPress,250);} else if(e.getAction()==MotionEvent.ACTION_UP||e.getAction()==MotionEvent.ACTION_CANCEL){handler.removeCallbacks(longPress); if(longHeld){pressRecording=false;if(capture.isRecording())finishRecording();return true;}} return false; });
        recordHint=label(capture.isRecording()?"再次轻点结束":"轻点录音，或按住说话",15,capture.isRecording()?0xFFFF453A:MUTED); recordHint.setGravity(Gravity.CENTER); page.addView(recordHint);
        // Cancel stops the audio and any camera capture without saving, then removes the ticker
        // and the keep-screen-on flag before rebuilding the page.
        cancel=link("取消",()->{ capture.cancel(); if(camera!=null)camera.cancel(); recordingStopped(); render(); }); cancel.setVisibility(capture.isRecording()?View.VISIBLE:View.INVISIBLE); page.addView(cancel);
        page.addView(new Space(this),new LinearLayout.LayoutParams(1,0,1)); page.addView(label("原音先保存 · 转写不会影响录音安全",12,MUTED));
        // A camera object is built only when a preview surface exists. Its status callbacks check
        // cameraStatus for null before touching it.
        if(cameraPreview!=null) camera=new CaptureCamera(this,cameraPreview,v->{ if(cameraStatus!=null)cameraStatus.setText(v); notice(v); },state->{ if(cameraStatus==null)return; if(state==CaptureCamera.State.READY)cameraStatus.setText("相机已就绪"); else if(state==CaptureCamera.State.FAILED)cameraStatus.setText("相机未就绪，可关闭后重试"); });
    }
    /**
     * While recording, a tap always finishes. Otherwise a missing microphone permission is
     * requested with code 10, and recording starts later from the permission result.
     */
    private void toggleRecording(){ if(capture.isRecording()){finishRecording();return;} if(busy||!ready)return; if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},10);return;} startRecording(); }
    /**
     * When the camera is wanted on the voice capture page but no camera object exists yet, the
     * page is rebuilt first so a preview and camera exist before capture begins.
     */
    private void startRecording(){ if(!resumed||busy)return; if(camera==null&&prefs.getBoolean("captureCamera",false)&&checkSelfPermission(Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED&&tab==0&&detailId==null&&captureMode.equals("voice"))render();
        // capture.start gets a fresh recording target and a callback that finishes the recording
        // on the UI thread. started anchors the elapsed time, and the screen is kept on until
        // recordingStopped.
        try{ capture.start(rt.store.newRecording(),()->ui(this::finishRecording)); started=SystemClock.elapsedRealtime(); getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); if(camera!=null)camera.begin();
            // With the voice views built, they are restyled in place to the recording state.
            // Otherwise the page is rebuilt. The ticker is posted either way.
            if(record!=null){record.setText("■");record.setContentDescription("完成录音");record.setBackground(round(0xFFFF453A,64));cancel.setVisibility(View.VISIBLE);status.setVisibility(View.GONE);captureTitle.setText(strings.text("正在录音"));elapsedLabel.setVisibility(View.VISIBLE);recordHint.setText(strings.text("再次轻点结束"));recordHint.setTextColor(0xFFFF453A);captureCameraToggle.setEnabled(false);captureLanguageSpinner.setEnabled(false);record.animate().scaleX(1.08f).scaleY(1.08f).setDuration(120).start();}else render(); handler.post(ticker);
        }catch(Exception x){ notice("无法开始录音，请检查麦克风权限或设备占用"); }
    }
    /**
     * busy is set before saving so the page builds in its saving state and recording cannot
     * restart. The saved id is the clip's file name without ".m4a", so "x.m4a" becomes "x".
     */
    private void finishRecording(){ if(!capture.isRecording())return; try{ File clip=capture.finish(); busy=true; recordingStopped(); record.setEnabled(false); captureTitle.setText("正在可靠保存"); status.setText("正在写入原音和本地资料库…"); status.setVisibility(View.VISIBLE); elapsedLabel.setVisibility(View.GONE); cancel.setVisibility(View.INVISIBLE); Consumer<List<byte[]>> saveFrames=frameData->{render(); db(()->{rt.store.commitAudio(clip); String saved=clip.getName().replace(".m4a","");
            // The spinner position picks the locale. Positions 0 and 1 both give "zh-CN", and
            // position 3 gives "en-US". busy is cleared only after the store call returns.
            rt.store.field(saved,"locale",new String[]{"zh-CN","zh-CN","zh-TW","en-US","ja-JP"}[prefs.getInt("captureLanguage",0)]); return saved;},saved->{ busy=false; open(saved); autoProcess(saved,true); if(!frameData.isEmpty())reviewFrames(saved,frameData); });};
            // Without a camera the save runs at once with an empty frame list, so no frame review
            // is opened.
            if(camera!=null)camera.finish(saveFrames);else saveFrames.accept(Collections.emptyList());
        }catch(Exception x){ busy=false; recordingStopped(); render(); notice("录音过短或被中断，请重试"); }
    }
    /**
     * Undoes what startRecording set up: the elapsed-time ticker and the keep-screen-on window
     * flag.
     */
    private void recordingStopped(){ handler.removeCallbacks(ticker); getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
    @Override public void onRequestPermissionsResult(int code,String[] names,int[] results){ super.onRequestPermissionsResult(code,names,results);
        // Code 12 serves two callers. A pending photo request is answered first. Otherwise the
        // result becomes the stored camera preference, and a refusal offers a link to the app's
        // system settings.
        if(code==12){if(pendingTakePhoto){pendingTakePhoto=false;if(results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED)takePhoto();else notice("需要相机权限才能拍照");return;} boolean ok=results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED; prefs.edit().putBoolean("captureCamera",ok).apply(); render(); if(!ok)show(new AlertDialog.Builder(this).setTitle("需要相机权限").setMessage("同时拍摄需要允许点界访问相机；录音仍可单独使用。").setNegativeButton("继续录音",null).setPositiveButton("前往设置",(d,w)->startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+getPackageName())))).create());return;}
        // Code 11 continues a gallery save only when the permission was granted.
        if(code==11){if(results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED)saveGallery();else notice("需要相册保存权限");return;}
        // Code 10 is the microphone. If the grant arrives while the activity is not resumed,
        // permissionPending marks the start as deferred instead of recording now.
        if(code!=10)return; if(results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED){ if(resumed)startRecording();else permissionPending=true; } else notice("请在系统设置允许麦克风权限，文字记录仍可使用");
    }
    /**
     * The trash view adds a back link that clears detailId and rebuilds the page.
     */
    private void ideasPage(boolean trash){ LinearLayout sv=scroll(content);
        if(trash)sv.addView(link("‹ 全部想法",()->{detailId=null;render();}));
        EditText search=edit("搜索转写、标题或摘要",false); search.setText(listQuery); sv.addView(search);
        LinearLayout list=col(); sv.addView(list);
        // pageVersion discards results of searches superseded by newer input.
        Runnable run=()->{int v=++pageVersion; String q=search.getText().toString().trim(); listQuery=q; db(()->rt.store.list(q,trash),points->{ if(v!=pageVersion)return; list.removeAllViews(); if(!trash&&q.isEmpty()&&voiceFilter.isEmpty()&&speakerFilter.isEmpty())memories(list);
            // The active filters are shown with a link that clears both and rebuilds the page.
            if(!trash&&(!voiceFilter.isEmpty()||!speakerFilter.isEmpty())){list.addView(label("当前筛选："+speakerFilter+" "+voiceFilter,13,ACCENT));list.addView(link("清除筛选",()->{speakerFilter="";voiceFilter="";render();}));}
            // Speaker and voice filters are applied here, after the store query, and shown counts
            // only the cards that pass. That count drives the empty state below.
            list.addView(label(trash?"回收站":"全部想法",13,MUTED)); int shown=0; for(PointStore.Point p:points){if(!voiceFilter.isEmpty()&&!voiceFilter.equals(p.voice))continue;if(!speakerFilter.isEmpty()&&!speakerFilter.equals(p.speaker))continue;shown++; LinearLayout c=pointCard(list,p); c.setOnClickListener(x->{if(trash)trashMenu(p);else open(p.id);});
            // A long press in the trash opens the same menu as a tap. Elsewhere it confirms, moves
            // the item to the trash, and reloads the list.
            c.setOnLongClickListener(x->{ if(trash)trashMenu(p); else confirm("移入回收站？","可以在整理页的回收站恢复。",()->db(()->{rt.store.trash(p.id,true);return true;},r->loadIdeas(trash))); return true; }); }
            // The empty-state message separates an empty collection from a search or filter that
            // matched nothing.
            if(shown==0){LinearLayout empty=card(list);empty.addView(label(trash?"回收站为空":"还没有想法",22,INK));empty.addView(label(q.isEmpty()&&voiceFilter.isEmpty()&&speakerFilter.isEmpty()?"保存第一条语音后会出现在这里":"没有找到符合条件的想法",14,MUTED));}
        }); };
        // Each keystroke cancels any pending run posted with the "search" token and schedules a
        // new one 200 ms later, so only a pause in typing queries the store. The first run happens
        // at once.
        search.addTextChangedListener(watch(v->{handler.removeCallbacksAndMessages("search");handler.postAtTime(run,"search",SystemClock.uptimeMillis()+200);})); run.run(); }
    /**
     * Rebuilds the list page from scratch, as used after moving an item to the trash.
     */
    private void loadIdeas(boolean trash){content.removeAllViews(); ideasPage(trash);}

    /**
     * Builds one list card for a point and returns it. Its heading is stored under the point id,
     * so a point shown in several places keeps a list of several views.
     */
    private LinearLayout pointCard(LinearLayout box, PointStore.Point point) {
        LinearLayout row = card(box);
        TextView heading = label(point.title.isEmpty() ? "未命名想法" : point.title, 18, INK);
        heading.setTypeface(null, Typeface.BOLD);
        pointTitleViews.computeIfAbsent(point.id, key -> new ArrayList<>()).add(heading);
        row.addView(heading);
        row.addView(label(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(point.created)), 12, MUTED));
        // Joins speaker and voice with " · ", dropping voice when it is "未标注" and dropping any
        // empty part. Example: speaker "A", voice "平静" gives "A · 平静"; empty speaker with "未标注"
        // gives "", so no line is added.
        String labels = TextUtils.join(" · ", Stream.of(point.speaker, point.voice.equals("未标注") ? "" : point.voice).filter(s -> !s.isEmpty()).toArray(String[]::new));
        if (!labels.isEmpty()) row.addView(label(labels, 12, ACCENT));
        String excerpt = point.effective();
        if (!excerpt.isEmpty()) { TextView text = label(excerpt, 14, MUTED); text.setMaxLines(3); row.addView(text); }
        // Status line: a null path marks a text-only point; otherwise an empty machine transcript
        // means transcription is still pending.
        row.addView(label(point.path == null ? "文本 Point" : (point.machine.isEmpty() ? "等待转写 · 原音已保存" : "已有转写 · 原音已保存"), 12, MUTED));
        return row;
    }
    /**
     * Adds nothing when the store returns no memories. Otherwise it adds one card with a link per
     * memory that opens it, plus three feedback links that save the chosen word and then redraw.
     */
    private void memories(LinearLayout box) {
        db(() -> rt.store.memories(), memories -> {
            if (memories.isEmpty()) return;
            LinearLayout card = card(box);
            card.addView(label("思考回忆 · 今天", 20, INK));
            card.addView(label("看看以前留下的想法，今天能否再往前走一步。", 14, MUTED));
            for (PointStore.Point memory : memories) {
                card.addView(link(memory.title, () -> open(memory.id)));
                LinearLayout feedback = row();
                String[] choices = {"有用", "稍后", "不相关"};
                for (String choice : choices) feedback.addView(link(choice, () -> db(() -> { rt.store.feedback(memory.id, choice); return true; }, c -> render())));
                card.addView(feedback);
            }
        });
    }
    /**
     * detailId must be set before render() so the redraw shows this point. The viewed mark, photo
     * work and title work are then queued without waiting for the page.
     */
    private void open(String id) {
        hideKeyboard();
        detailId = id;
        render();
        db(() -> { rt.store.viewed(id); return true; }, c -> {});
        rt.photos.enqueuePoint(id, false);
        rt.titles.enqueue(id);
    }

    private void showDetail() {
        String id = detailId;
        int version = pageVersion;
        // The id and version are captured in locals, so later changes to the fields cannot mix
        // another point's data into this page.
        db(() -> rt.store.get(id), point -> {
            if (version != pageVersion) return;
            title.setText(point.title.isEmpty() ? "想法" : point.title);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);

            LinearLayout box = scroll(content);
            if (point.path != null) {
                LinearLayout original = card(box);
                original.addView(label("原音", 18, INK));
                original.addView(label(time(point.duration) + " · M4A / AAC", 13, MUTED));
                original.addView(primary("播放 / 暂停", () -> play(point)));
                playbackSeek = new SeekBar(this);
                // The seek range is the point's duration cast to int. Progress values are passed
                // straight to player.seekTo(), so both must use the same unit.
                playbackSeek.setMax((int) point.duration);
                original.addView(playbackSeek);
                playbackTime = label("00:00 / " + time(point.duration), 12, MUTED);
                original.addView(playbackTime);
                playbackSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags made by the user seek, and only while a player exists, so
                        // programmatic progress updates do not feed back into playback.
                        if (fromUser && player != null) player.seekTo(progress);
                    }
                    @Override public void onStartTrackingTouch(SeekBar bar) {}
                    @Override public void onStopTrackingTouch(SeekBar bar) {}
                });
                // Item 0 of the dialog picks local transcription (route == 0 gives local = true);
                // item 1 picks the cloud.
                original.addView(link("重新转写", () -> new AlertDialog.Builder(this)
                        .setTitle("选择转写方式")
                        .setItems(new String[]{"中文离线转写 · 原音不上传", "点界云端转写"}, (dialog, route) -> transcribe(point, route == 0))
                        .show()));
                LinearLayout classification = card(box);
                classification.addView(label("录音分类", 18, INK));
                classification.addView(link("说话人：" + (point.speaker.isEmpty() ? "未指定" : point.speaker),
                        () -> input("说话人", point.speaker, value -> saveField(point.id, "speaker", value))));
                // The chosen index is mapped through an array with the same five labels in the
                // same order, so index 4 saves "未标注".
                classification.addView(link("声音状态：" + point.voice,
                        () -> choose("声音状态", new String[]{"平静", "激动", "低落", "紧张", "未标注"},
                                index -> saveField(point.id, "voice", new String[]{"平静", "激动", "低落", "紧张", "未标注"}[index]))));
                soundCard(box, point);
                extraOriginals(box, point);
            }

            LinearLayout text = card(box);
            text.addView(label(point.path == null ? "原文" : "转写", 18, INK));
            TextView body = label(point.effective().isEmpty() ? "原音已保存，等待转写。" : point.effective(), 17, INK);
            body.setTextIsSelectable(true); text.addView(body);
            text.addView(link("编辑修正", () -> editPoint(point)));
            if (point.path != null) text.addView(link("转写候选与引擎原文", () -> candidates(point)));

            if (!point.summary.isEmpty()) {
                LinearLayout summary = card(box);
                summary.addView(label("摘要与整理", 18, INK));
                summary.addView(label(point.summary, 16, INK));
                summary.addView(label("来源：点界云端", 12, MUTED));
            }

            LinearLayout facets = card(box);
            facets.addView(label("独立分类标注", 18, INK));
            facets.addView(label("知识领域：" + shown(point.domain) + "\n主题：" + shown(point.topic) + "\n项目：" + shown(point.project) + "\n表达性质：" + shown(point.expression), 14, MUTED));
            facets.addView(link("修改分类", () -> editFacets(point)));
            facets.addView(link("生成标题与整理", () -> organize(point)));

            LinearLayout images = card(box);
            images.addView(label("图片", 18, INK));
            images.addView(link("相册 / 拍照 / 涂鸦", () -> photoChoices(point.id)));
            images.addView(label("登录版保留照片后自动进行云端文字识别和图片理解；隐私版仅保存照片。", 12, MUTED));
            images.addView(link("重新理解照片", () -> {
                if (!requireCloud()) return;
                rt.photos.enqueuePoint(point.id, true);
                notice("已开始理解照片，结果会显示在照片下方");
            }));
            // photoBody is replaced on every redraw and handed to refreshPhotos(), which fills the
            // container of the current page.
            photoBody = col(); images.addView(photoBody); refreshPhotos(point.id);

            LinearLayout related = card(box);
            related.addView(label("关联想法", 18, INK));
            related.addView(link("查找相关内容", () -> related(point, related)));
            related.addView(link("显影 · 让想法成为作品", () -> manifest(point)));
            manifestationCard(box, point);
            conversation(point, box);
        });
    }
    private void editPoint(PointStore.Point point) {
        LinearLayout form = col();
        EditText titleEditor = edit("标题", false);
        EditText bodyEditor = edit("写下想法，或修正转写", true);
        titleEditor.setText(point.title); bodyEditor.setText(point.effective()); bodyEditor.setMinLines(5);
        form.addView(titleEditor); form.addView(bodyEditor); form.setPadding(dp(20), 0, dp(20), 0);
        // The Save button gets a null listener here, and its real listener is attached after
        // show(). Because of this, a failed check can keep the dialog open, since the dialog is
        // then dismissed only by the explicit dismiss() call.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("编辑想法").setView(form).setNegativeButton("取消", null).setPositiveButton("保存", null).create();
        show(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String body = bodyEditor.getText().toString();
            // Only text points, which have no audio path, need a non-blank body; an audio point
            // may clear its text because the recording remains. The title is trimmed, but the body
            // is saved as typed.
            if (point.path == null && body.trim().isEmpty()) { bodyEditor.setError("请输入内容"); return; }
            db(() -> { rt.store.update(point.id, titleEditor.getText().toString().trim(), body); return true; }, done -> { dialog.dismiss(); rt.titles.enqueue(point.id); render(); });
        });
    }
    private void candidates(PointStore.Point point) {
        // Each row gives a label of engine name, newline, then text. The chosen index reads the
        // same row again to get the text to select.
        db(() -> rt.store.rows("candidates", point.id), rows -> {
            if (rows.length() == 0) { notice("还没有转写候选"); return; }
            String[] labels = new String[rows.length()];
            for (int i = 0; i < labels.length; i++) labels[i] = rows.optJSONObject(i).optString("engine") + "\n" + rows.optJSONObject(i).optString("text");
            choose("转写候选（人工修正优先保留）", labels, index -> db(() -> { rt.store.selectCandidate(point.id, rows.optJSONObject(index).optString("text")); return true; }, done -> { rt.titles.enqueue(point.id); render(); }));
        });
    }

    private void transcribe(PointStore.Point point, boolean local) {
        // Cloud work needs requireCloud(). Local work needs a locale starting with "zh" and an
        // available model. Each failed check shows a notice and stops.
        if (!local && !requireCloud()) return;
        if (local && !point.locale.startsWith("zh")) { notice("本机模型当前支持中文，此录音语言请选择云端转写"); return; }
        if (local && !rt.speech.available()) { notice("请先在“我的”页下载中文离线转写模型"); return; }
        Runnable work = () -> task(local ? "正在本机转写，原音不上传…" : "正在云端转写…", () -> {
            String text = local ? rt.speech.transcribe(rt.store.audioFile(point), value -> {}) : CloudTranscription.transcribe(rt.store.audioFile(point), rt.account.token());
            // An empty result throws inside the task, so no blank candidate is stored.
            if (text.trim().isEmpty()) throw new IOException("未识别到语音，原音仍在");
            rt.store.addCandidate(point.id, local ? LocalSpeech.ID : "torritra-cloud-speech", text);
            rt.titles.enqueue(point.id);
            return text;
        }, value -> { notice("转写已保存，人工修正保持优先"); render(); });
        // Local work starts at once; cloud work runs only after the user confirms the upload.
        if (local) work.run(); else confirm("云端转写", "此条原音将发送至点界云端。", work);
    }
    /**
     * Silent counterpart of transcribe(), run after a recording when process is true. The
     * autoTranscribe preference defaults to on, and speechRoute 0 means local. Unmet conditions
     * return without a notice.
     */
    private void autoProcess(String id, boolean process) {
        if (!process) return;
        if (!prefs.getBoolean("autoTranscribe", true)) return;
        boolean localRequested = prefs.getInt("speechRoute", 0) == 0;
        if (localRequested && !rt.speech.available()) return;
        if (!localRequested && (!cloud() || rt.account.token().isEmpty())) return;
        // The token is read on the calling thread and reused in the background job.
        String token = rt.account.token();
        rt.io.execute(() -> {
            try {
                PointStore.Point point = rt.store.get(id);
                // A non-Chinese recording on the local route ends quietly without a notice, unlike
                // the failure path below.
                if (localRequested && !point.locale.startsWith("zh")) return;
                String text = localRequested ? rt.speech.transcribe(rt.store.audioFile(point), value -> {}) : CloudTranscription.transcribe(rt.store.audioFile(point), token);
                if (text.trim().isEmpty()) throw new IOException("未识别到语音");
                rt.store.addCandidate(id, localRequested ? LocalSpeech.ID : "torritra-cloud-speech", text);
                rt.titles.enqueue(id);
                ui(() -> { if (id.equals(detailId)) render(); });
            } catch (Exception ignored) { ui(() -> notice("自动转写未完成，原音已保存，可在详情重试")); }
        });
    }
    private void organize(PointStore.Point point) {
        if (!requireCloud()) return;
        // The summary is built from the point's context as freshly loaded from the store. It is
        // saved before generateNow() runs, so title generation sees it.
        task("正在整理…", () -> { String summary = NetworkModel.organize(rt.account.token(), rt.store.get(point.id).context()); rt.store.field(point.id, "summary", summary); rt.titles.generateNow(point.id); return summary; }, summary -> render());
    }
    private void conversation(PointStore.Point point, LinearLayout parent) {
        LinearLayout card = card(parent); card.addView(label("继续思考", 20, INK));
        // The chosen reply style is kept in prefs and reused as the starting selection next time.
        Spinner role = spinner(new String[]{"简洁", "探索", "整理", "创意"}, prefs.getInt("conversationRole", 0), index -> prefs.edit().putInt("conversationRole", index).apply()); card.addView(role);
        LinearLayout records = col(); card.addView(records);
        // Each assistant message gets a link that creates a new text point from its text, links it
        // to this point as "延伸", and opens the new id.
        db(() -> rt.store.rows("conversation", point.id), rows -> { for (int i = 0; i < rows.length(); i++) { JSONObject message = rows.optJSONObject(i); LinearLayout box = col(); box.setPadding(dp(10), dp(8), dp(10), dp(8)); box.addView(label(message.optString("role").equals("user") ? "你" : "点界 · " + message.optString("model"), 12, MUTED)); TextView text = label(message.optString("text"), 16, INK); text.setTextIsSelectable(true); box.addView(text); if (message.optString("role").equals("assistant")) box.addView(link("沉淀为新想法", () -> db(() -> { String id = rt.store.createText(shortTitle(message.optString("text")), message.optString("text")); rt.store.relation(id, point.id, "延伸"); return id; }, this::open))); records.addView(box); } });
        // The unsent draft is saved on every change under a key per point, so it survives redraws
        // and is cleared only after a successful reply.
        EditText draft = edit("继续补充，或问一个问题…", true); draft.setText(prefs.getString("replyDraft." + point.id, "")); draft.addTextChangedListener(watch(value -> prefs.edit().putString("replyDraft." + point.id, value).apply())); card.addView(draft);
        // The user message is stored first, then the last 12 stored messages are sent as history
        // (20 stored gives indexes 8 to 19), including the new question. modes has four entries to
        // match the four spinner items. The model name comes from the reply, or from
        // languageModel() when the reply has none.
        card.addView(primary("发送", () -> { String question = draft.getText().toString().trim(); if (question.isEmpty()) return; if (!requireCloud()) return; String session = rt.account.token(); int selectedRole = role.getSelectedItemPosition(); task("正在回复…", () -> { rt.store.message(point.id, "user", question, ""); JSONArray all = rt.store.rows("conversation", point.id); JSONArray history = new JSONArray(); for (int i = Math.max(0, all.length() - 12); i < all.length(); i++) { JSONObject item = all.getJSONObject(i); history.put(new JSONObject().put("role", item.getString("role")).put("content", item.getString("text"))); } String[] modes = {"用1到3句话简洁回答。", "提出一个有用观察和一个值得思考的问题。", "用精简可执行的结构整理。", "在相关的前提下提出富有创意的方向。"}; JSONObject serverReply = NetworkModel.chat(session, languageModel(), "你是点界的思考伙伴。" + modes[selectedRole] + "基于这条想法与图片内容：\n" + rt.store.get(point.id).context(), history); String answer = NetworkModel.responseText(serverReply); rt.store.message(point.id, "assistant", answer, serverReply.optString("model", languageModel())); return answer; }, value -> { prefs.edit().remove("replyDraft." + point.id).apply(); render(); }); }));
        card.addView(link("重试上一条问题", () -> retryReply(point))); card.addView(label("回复失败时，已发送的文字仍保存在记录中。", 12, MUTED));
    }

    /**
     * Re-asks the model only when the stored conversation ends with a user message, sends at most
     * the last 12 messages, and stores the answer as an assistant message. On success the saved
     * reply draft for this idea is removed.
     */
    private void retryReply(PointStore.Point point) {
        if (!requireCloud()) return;
        task("正在重试…", () -> {
            JSONArray stored = rt.store.rows("conversation", point.id);
            // An empty conversation, or one whose last message is already from the assistant, has
            // nothing to retry, so the work fails with an IOException instead of calling the
            // network.
            if (stored.length() == 0 || !stored.getJSONObject(stored.length() - 1).optString("role").equals("user")) throw new IOException("没有等待重试的问题");
            JSONArray messages = new JSONArray();
            // The window starts at max(0, length − 12): with 20 stored messages it sends indices 8
            // to 19, and with 5 it sends all of them from index 0.
            for (int index = Math.max(0, stored.length() - 12); index < stored.length(); index++) messages.put(new JSONObject().put("role", stored.getJSONObject(index).getString("role")).put("content", stored.getJSONObject(index).getString("text")));
            // The idea is reloaded from the store so the prompt uses its current context, not the
            // possibly stale copy passed in.
            JSONObject chat = NetworkModel.chat(rt.account.token(), languageModel(), "基于想法与图片内容继续思考：" + rt.store.get(point.id).context(), messages);
            // The reply is tagged with the model named in the response, or with languageModel()
            // when the response has no "model" field.
            rt.store.message(point.id, "assistant", NetworkModel.responseText(chat), chat.optString("model", languageModel()));
            return true;
        }, ignored -> { prefs.edit().remove("replyDraft." + point.id).apply(); render(); });
    }

    /**
     * Each chosen index matches its position in the options array. The idea is reloaded by
     * detailId before acting, so every option works on the stored row. Options 3 and 6 also need
     * requireCloud to pass, and option 5 needs a recorded audio path.
     */
    private void detailMenu() {
        choose("想法操作", new String[]{"编辑标题与原文", "上传到云端", "移入回收站", "重新生成标题", "添加图片：相册 / 拍照 / 涂鸦", "理解音乐或现场声音", "重新理解照片", "显影"}, index ->
            db(() -> rt.store.get(detailId), point -> {
                if (index == 3 && requireCloud()) task("正在生成标题…", () -> { rt.titles.generateNow(point.id); return true; }, ignored -> render());
                if (index == 4) photoChoices(point.id);
                if (index == 5) { if (point.path == null) notice("这条想法没有原音"); else audioAnalysis(point); }
                if (index == 6 && requireCloud()) { rt.photos.enqueuePoint(point.id, true); notice("已开始理解照片"); }
                if (index == 7) manifest(point);
                if (index == 0) editPoint(point);
                if (index == 1) upload(point);
                // Trashing waits for confirmation; afterwards the view switches to tab 1 because
                // the detail being shown no longer applies.
                if (index == 2) confirm("移入回收站？", "原音和内容可以恢复。", () -> db(() -> { rt.store.trash(point.id, true); return true; }, ignored -> { detailId = null; tab = 1; render(); }));
            }));
    }

    private void upload(PointStore.Point point) {
        // Test mode is checked before cloud access, so ideas from the test library are never
        // uploaded.
        if (testMode) { notice("测试库不参与云端同步，请先退出测试模式"); return; }
        if (!requireCloud()) return;
        // Nothing is sent until the user confirms the dialog that lists what will be stored in the
        // account.
        confirm("上传此条想法？", "原文、转写、对话与附件将保存至你的点界账户。", () -> task("正在上传…", () -> { new CloudSync(rt.store).upload(point, rt.account.id(), rt.account.token()); return true; }, ignored -> notice("已上传，可在网页查看")));
    }

    // Test mode keeps its own keys apart from the regular ones.
    private String workKey(String key) { return testMode ? "test." + key : key; }

    /**
     * commit writes the preferences synchronously, so the new testMode and the switchTestPage flag
     * are stored before the activity is rebuilt. API 28 and later use recreate; older versions
     * start a fresh instance, finish this one and suppress the transition animation.
     */
    private void switchTestMode(boolean enabled) {
        if (capture.isRecording() || busy) { notice("请先完成当前录制或保存"); return; }
        prefs.edit().putBoolean("testMode", enabled).putBoolean("switchTestPage", true).commit();
        if (Build.VERSION.SDK_INT >= 28) recreate();
        else { startActivity(new Intent(this, MainActivity.class)); finish(); overridePendingTransition(0, 0); }
    }

    private LinearLayout testToolbar() {
        LinearLayout bar = row();
        bar.setBackgroundColor(0xff452469);
        HorizontalScrollView actions = new HorizontalScrollView(this);
        actions.setHorizontalScrollBarEnabled(false);
        LinearLayout buttons = row();
        buttons.addView(testButton("+100", () -> testData("append")));
        buttons.addView(testButton("球面样本", () -> testData("globe")));
        buttons.addView(testButton("回忆样本", () -> testData("memories")));
        buttons.addView(testButton("清空", () -> confirm("清空测试资料？", "只清除当前独立测试库，正式资料与已下载模型保持不变。", () -> testData("clear"))));
        actions.addView(buttons);
        // Width 0 with weight 1 lets the scrolling sample buttons take the leftover space, so the
        // exit button added next keeps its full width at the right.
        bar.addView(actions, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        bar.addView(testButton("退出", () -> switchTestMode(false)));
        return bar;
    }

    private Button testButton(String label, Runnable action) { Button button = link(label, action); button.setTextColor(Color.WHITE); return button; }

    /**
     * Does nothing outside test mode. "clear" yields 0, "globe" yields demo.globe(), "memories"
     * calls append(24, true), and any other kind calls append(100, false); for example, "append"
     * adds 100 samples and the notice reports the returned count.
     */
    private void testData(String kind) {
        if (!testMode) return;
        task(kind.equals("clear") ? "正在清空测试库…" : "正在准备测试样本…", () -> {
            DemoData demo = new DemoData(this, rt.store);
            if (kind.equals("clear")) { demo.clear(); return 0; }
            return kind.equals("globe") ? demo.globe() : demo.append(kind.equals("memories") ? 24 : 100, kind.equals("memories"));
        }, count -> {
            // The detail selection and both cameras are reset because the samples they pointed at
            // may have been cleared or replaced.
            detailId = null;
            universeCamera = new UniverseScene.State();
            mindCamera = new UniverseScene.State();
            render();
            notice(kind.equals("clear") ? "测试库已清空" : "已添加 " + count + " 条测试样本");
        });
    }

    private void modelsPage() {
        LinearLayout scroll = scroll(content);
        LinearLayout account = card(scroll); account.addView(label("点界账户", 20, INK));
        account.addView(link(rt.account.token().isEmpty() ? "登录点界账户" : rt.account.name() + " ›", this::accountPage));
        account.addView(label("与 iOS 使用同一账户与云端模型服务。", 13, MUTED));
        account.addView(link("云端同步 · 上传 / 下载", this::cloudPage));
        account.addView(link("特权 Codex · 连接我的 Mac", () -> { if (requireCloud()) startActivity(new Intent(this, PrivilegedCodexActivity.class)); }));
        LinearLayout update = card(scroll); update.addView(label("应用更新", 18, INK));
        update.addView(label("点界 Android " + BuildVersion.name(this), 14, MUTED)); update.addView(primary("检查更新", () -> startActivity(new Intent(this, UpdateActivity.class))));
        LinearLayout mode = card(scroll); mode.addView(label("使用方式", 18, INK));
        mode.addView(link(cloud() ? "登录版 · 使用云端模型" : "隐私版 · 仅本机处理", this::usageMode));
        mode.addView(label("隐私模式不会自动上传内容。除语音转写外，本地模型适配后续接入。", 13, MUTED));
        LinearLayout speech = card(scroll); speech.addView(label("语音转写", 18, INK));
        speech.addView(spinner(new String[]{"中文离线转写 · Vosk", "点界云端语音识别"}, prefs.getInt("speechRoute", 0), index -> prefs.edit().putInt("speechRoute", index).apply()));
        speech.addView(label(rt.speech.available() ? "中文离线模型已安装 · 原音不上传" : "中文离线模型未安装 · 下载约 42 MB", 14, MUTED));
        // The label reflects the download state at render time. A second press while the future is
        // still running cancels it with interruption rather than starting a second download.
        if (!rt.speech.available()) speech.addView(primary(downloadFuture != null && !downloadFuture.isDone() ? "暂停下载" : "下载中文离线模型", () -> {
            if (downloadFuture != null && !downloadFuture.isDone()) { downloadFuture.cancel(true); notice("下载已暂停，重新下载可继续"); return; }
            TextView progress = label("正在连接…", 13, MUTED); speech.addView(progress);
            downloadFuture = rt.downloads.submit(() -> {
                // Progress text and completion go through ui because this code runs on the
                // downloads executor, not the main thread.
                try { rt.speech.download(text -> ui(() -> progress.setText(text))); ui(() -> { notice("中文离线转写已就绪"); render(); }); }
                catch (Exception e) { ui(() -> { progress.setText(safeError(e)); notice(safeError(e)); }); }
            });
        }));
        else speech.addView(link("卸载语音模型", () -> confirm("卸载中文转写模型？", "原音和已保存的转写不会删除。", () -> task("正在卸载…", () -> { rt.speech.uninstall(); return true; }, ignored -> render()))));
        // Automatic transcription defaults to on when the preference has never been set.
        Switch autoTranscribe = new Switch(this); autoTranscribe.setText("保存后自动转写"); autoTranscribe.setChecked(prefs.getBoolean("autoTranscribe", true));
        autoTranscribe.setOnCheckedChangeListener((button, checked) -> prefs.edit().putBoolean("autoTranscribe", checked).apply());
        speech.addView(autoTranscribe); speech.addView(label("本机转写当前支持普通话；其他录音语言可选择云端。", 12, MUTED));
        LinearLayout intelligence = card(scroll); intelligence.addView(label("云端模型与能力", 18, INK));
        intelligence.addView(label("文本、图片理解、图片生成、语义向量与声音理解分别使用 iOS 的同一服务路由。", 13, MUTED));
        // The spinner index is stored as a boolean: index 1 means enhanced, and any other index
        // means fast.
        intelligence.addView(spinner(new String[]{"点界云端 · 快速", "点界云端 · 增强"}, prefs.getBoolean("enhanced", false) ? 1 : 0, index -> prefs.edit().putBoolean("enhanced", index == 1).apply()));
        intelligence.addView(link("检查云端能力", () -> { if (requireCloud()) task("正在检查…", () -> NetworkModel.api("/v1/ai/capabilities", "GET", rt.account.token(), null), body -> message("云端能力", body.toString())); }));
        intelligence.addView(label("图片生成 · Stable Diffusion 1.5 · 点界云端\n图片理解 · Qwen3.5 · 点界云端\nEmbedding · multilingual-e5-small · 点界云端", 14, MUTED));
        LinearLayout lab = card(scroll); lab.addView(label("实验工具", 18, INK));
        lab.addView(link(testMode ? "退出测试模式" : "进入独立测试模式", () -> switchTestMode(!testMode)));
        lab.addView(label("测试模式使用独立资料库；内置球面样本和回忆样本，不影响正式内容，也不参与云端同步。", 13, MUTED));
        LinearLayout about = card(scroll); about.addView(label("界面与资料", 18, INK));
        // The language index is saved first and the activity is then recreated so the new setting
        // takes effect.
        about.addView(link("界面语言", () -> choose("界面语言", new String[]{"跟随系统", "简体中文", "繁體中文", "English", "日本語"}, index -> { prefs.edit().putInt("appLanguage", index).apply(); recreate(); })));
        about.addView(link("全部重新整理与回收站", this::organization));
        about.addView(label("点界 · Android " + BuildVersion.name(this) + "\nAndroid 7.0 及以上", 12, MUTED));
    }

    private void usageMode() {
        choose("欢迎使用点界", new String[]{"隐私版 · 原音与转写在本机", "登录版 · 使用点界云端模型"}, index -> {
            // Either choice marks the app as configured; only index 1 turns cloud on. Pending
            // photo work is resumed after the new mode is saved.
            prefs.edit().putBoolean("cloud", index == 1).putBoolean("configured", true).apply(); render(); rt.photos.resumePending();
        });
    }

    private void accountPage() {
        if (!rt.account.token().isEmpty()) { show(new AlertDialog.Builder(this).setTitle(rt.account.name()).setMessage("已登录点界账户。登录版在保留照片后自动调用云端图片理解。原音与想法支持手动上传与下载同步。").setNegativeButton("返回", null).setPositiveButton("退出登录", (dialog, which) -> {
            // The token is copied before the account is cleared, so the interface logs out at once
            // while the network logout still uses the old token on the io executor; any failure
            // there is ignored.
            String token = rt.account.token(); rt.account.clear(); render(); rt.io.execute(() -> { try { NetworkModel.logout(token); } catch (Exception ignored) {} });
        }).create()); return; }
        LinearLayout form = col(); form.setPadding(dp(20), 0, dp(20), 0);
        EditText email = edit("邮箱地址", false), password = edit("密码", false); email.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); password.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(email); form.addView(password); form.addView(link("注册点界账户", () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-service.example/account/")))));
        form.addView(label("固定连接 app-service.example，密码不会保存在手机上。", 13, MUTED));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("登录点界").setView(form).setNegativeButton("取消", null).setPositiveButton("登录", null).create(); show(dialog);
        // The positive button gets its own listener after the dialog is shown, so failed
        // validation leaves the dialog open; the default button handler would otherwise close it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> {
            // Only the email is trimmed; the password is used exactly as typed.
            String value = email.getText().toString().trim(); String secret = password.getText().toString();
            if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) { email.setError("请输入有效邮箱"); return; }
            if (secret.isEmpty()) { password.setError("请输入密码"); return; }
            // Only after a successful login does the app switch to cloud mode, close the dialog
            // and resume pending photo work.
            task("正在登录…", () -> { rt.account.save(NetworkModel.login(value, secret)); return true; }, signedIn -> {
                prefs.edit().putBoolean("cloud", true).putBoolean("configured", true).apply(); dialog.dismiss(); render(); rt.photos.resumePending();
            });
        });
    }

    /**
     * The test-mode check runs before requireCloud, so test mode shows its own notice. Choice
     * indexes 0, 1 and 2 map to upload, download and browsing.
     */
    private void cloudPage() {
        if (testMode) { notice("测试库不参与云端同步，请先退出测试模式"); return; }
        if (!requireCloud()) return;
        choose("云端同步", new String[]{"↑ 上传到云端", "↓ 下载到本机", "查看云端想法与版本"}, i -> {
            if (i == 0) startSync(true); if (i == 1) startSync(false);
            if (i == 2) browseCloud();
        });
    }

    /**
     * The predicate compares against the id and token captured when sync started, so it turns
     * false if test mode turns on, cloud() fails, or the signed-in account or token changes later.
     */
    private CloudSync syncClient(String user, String token) {
        return new CloudSync(rt.store).guarded(() -> !testMode && cloud()
                && user.equals(rt.account.id()) && token.equals(rt.account.token()));
    }

    /**
     * The account is read before the confirm dialog, so the work is bound to the account that was
     * active when the user was asked.
     */
    private void startSync(boolean upload) {
        if (testMode) { notice("测试库不参与云端同步，请先退出测试模式"); return; }
        if (!requireCloud()) return;
        String user = rt.account.id(), token = rt.account.token();
        confirm(upload ? "上传到云端？" : "下载到本机？", upload
                ? "将本机想法、原音、图片和对话保存到当前点界账户。云端保留版本记录。"
                : "下载当前账户每条想法的最新版本。本机也有修改时保留云端副本，不自动覆盖或删除本机内容。", () -> {
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(upload ? "正在准备上传…" : "正在读取云端…");
            // The dialog cannot be dismissed by back or an outside tap, so the pause button is the
            // only way to stop it. The one-slot array lets that button's lambda, which exists
            // before submit returns, reach the Future; cancel(true) interrupts the worker.
            pd.setCancelable(false); Future<?>[] ref = new Future<?>[1];
            pd.setButton(DialogInterface.BUTTON_NEGATIVE, "暂停", (d, w) -> { if (ref[0] != null) ref[0].cancel(true); });
            show(pd);
            ref[0] = rt.io.submit(() -> {
                try {
                    CloudSync s = syncClient(user, token);
                    Consumer<String> progress = m -> ui(() -> pd.setMessage(m));
                    CloudSync.Report r = upload ? s.uploadAll(user, token, progress)
                            : s.downloadAll(user, token, progress);
                    // The dialog is dismissed before render and the report message, so the result
                    // dialog is not hidden behind it.
                    ui(() -> { pd.dismiss(); render(); message("同步完成", r.message()); });
                } catch(Exception e){
                    // 暂停状态需在工作线程上判断，界面线程不会被中断
                    boolean paused = Thread.currentThread().isInterrupted() || (ref[0] != null && ref[0].isCancelled());
                    // Errors that are not a pause are shown through safeError, not as raw
                    // exceptions.
                    ui(() -> { pd.dismiss();
                    notice(paused ? "同步已暂停，已完成的内容保留" : safeError(e)); }); }
            });
        });
    }

    private void browseCloud() {
        if (!requireCloud()) return;
        String user = rt.account.id(), token = rt.account.token();
        // Each element of the returned array is read as an object with title, revision and
        // preview; missing fields become empty strings or 0 through the opt getters.
        task("正在读取云端版本…", () -> syncClient(user, token).versions(token), arr -> {
            LinearLayout l = col();
            for(int i=0;i<arr.length();i++){
                JSONObject o=arr.optJSONObject(i); LinearLayout c=card(l);
                c.addView(label(o.optString("title")+" · 版本 "+o.optInt("revision"),17,INK));
                c.addView(label(o.optString("preview"),14,MUTED));
                // The result kind picks the notice: skipped, deleted, conflict or, for any other
                // kind, a plain success.
                c.addView(link("下载到本机", () -> task("正在下载完整想法…", () ->
                        syncClient(user, token).download(o, user, token), r -> { render(); notice(
                        r.kind.equals("skipped") ? "此版本已下载，本机内容保持不变" :
                        r.kind.equals("deleted") ? "本机已删除或移入回收站，未自动恢复" :
                        r.kind.equals("conflict") ? "已保留为云端副本，本机修改保持不变" : "已下载到想法页"); })));
                // This call passes an extra true, and its notice always reports that a new local
                // idea was saved.
                c.addView(link("另存为本机副本", () -> task("正在下载云端副本…", () ->
                        syncClient(user, token).download(o, user, token, true), r -> { render(); notice("已作为新想法保存在本机"); })));
            }
            // With an empty array the loop adds no cards, so a placeholder label stands in.
            if(arr.length()==0)l.addView(label("还没有上传的想法",18,MUTED));
            ScrollView s=new ScrollView(this);s.addView(l); show(new AlertDialog.Builder(this).setTitle("云端想法与版本").setView(s).setPositiveButton("完成",null).create());
        });
    }

    private void organization() {
        choose("全部重新整理与回收站", new String[]{"全部重新整理", "完全重复 / 空白候选", "回收站", "上传全部想法"}, i -> {
            // Index 2 clears the content and sets the title before ideasPage(true) fills the trash
            // view. Index 3 reuses startSync, so its test-mode and cloud checks still apply.
            if(i==0)reorganize(); if(i==1)cleanupCandidates(); if(i==2){content.removeAllViews();title.setText("回收站");ideasPage(true);} if(i==3)startSync(true);
        });
    }

    private void trashMenu(PointStore.Point p){
        // Restoring passes false to trash, while a permanent purge first needs a confirmation;
        // both reload the list with loadIdeas(true).
        choose("回收站 · "+p.title,new String[]{"恢复想法","永久删除"},i->{if(i==0)db(()->{rt.store.trash(p.id,false);return true;},b->loadIdeas(true)); else confirm("永久删除？","此记录的原音、图片和文字将从本机永久删除，无法恢复。",()->db(()->{rt.store.purge(p.id);return true;},b->loadIdeas(true)));});
    }

    private void cleanupCandidates(){
        // Only ideas without a path and with no image rows are considered. The list is reversed,
        // so the first text seen in that order stays out and later exact repeats become
        // candidates. With reversed texts "a", "a" and "  ", the second "a" and the blank one are
        // listed.
        db(()->{List<PointStore.Point>c=new ArrayList<>();Set<String>t=new HashSet<>();List<PointStore.Point>all=rt.store.list("");Collections.reverse(all);
            for(PointStore.Point p:all){String x=p.effective().trim();if(p.path==null&&rt.store.rows("images",p.id).length()==0&&(x.isEmpty()||!t.add(x)))c.add(p);}return c;},c->{
            if(c.isEmpty()){message("没有发现候选","只识别完全重复的文字或空白记录，不自动清理相似内容。");return;}
            // Every box starts unchecked; confirming with none checked trashes nothing but still
            // re-renders.
            String[]items=new String[c.size()];boolean[]checked=new boolean[c.size()];for(int j=0;j<c.size();j++)items[j]=c.get(j).title;
            show(new AlertDialog.Builder(this).setTitle("选择移入回收站的候选").setMultiChoiceItems(items,checked,(d,idx,v)->checked[idx]=v)
                    .setNegativeButton("取消",null).setPositiveButton("移入回收站",(d,w)->db(()->{for(int j=0;j<checked.length;j++)if(checked[j])rt.store.trash(c.get(j).id,true);return true;},b->render())).create());
        });
    }

    private void filter() {
        choose("筛选想法", new String[]{"全部录音与想法", "说话人"+(speakerFilter.isEmpty()?"":"："+speakerFilter), "声音状态"+(voiceFilter.isEmpty()?"":"："+voiceFilter)}, i -> {
            if(i==0){speakerFilter="";voiceFilter="";render();}
            // The TreeSet drops duplicate speakers and sorts them. The extra first entry maps to
            // an empty filter, so index j picks choices entry j.
            if(i==1)db(()->rt.store.list(""),all->{Set<String>names=new TreeSet<>();for(PointStore.Point p:all)if(!p.speaker.isEmpty())names.add(p.speaker);List<String>choices=new ArrayList<>();choices.add("不限说话人");choices.addAll(names);choose("说话人",choices.toArray(new String[0]),j->{speakerFilter=j==0?"":choices.get(j);render();});});
            if(i==2){String[]s={"不限声音状态","平静","激动","低落","紧张","未标注"};choose("声音状态",s,j->{voiceFilter=j==0?"":s[j];render();});}
        });
    }

    private void editFacets(PointStore.Point p) {
        String[] names={"domain","topic","project","expression"}, labels={"知识领域","主题","项目","表达性质"};
        // names and labels are parallel arrays, so index i picks both the field key and its
        // current value.
        choose("独立分类标注", labels, i -> input(labels[i], new String[]{p.domain, p.topic, p.project, p.expression}[i], v -> db(() -> {
            // The edited key is added to the comma list in manual, so reorganize later skips it;
            // LinkedHashSet keeps the existing order and ignores a repeated key.
            rt.store.field(p.id, names[i], v); Set<String> m=new LinkedHashSet<>(Arrays.asList(p.manual.split(","))); m.add(names[i]);
            rt.store.field(p.id, "manual", TextUtils.join(",", m)); return true;
        }, b -> render())));
    }

    private void reorganize() {
        if (!requireCloud()) return;
        confirm("全部重新整理？", "使用当前云端模型更新自动标题、知识领域与主题；保留手动标题和人工标注。已完成的条目会逐条保存，取消不会撤销已完成部分。", () -> task("正在逐条重新整理…", () -> {
            new SemanticIndex(this); int n=0; for(PointStore.Point p:rt.store.list("")){
                // Checked between ideas, so each idea already written stays saved when the task
                // stops.
                if(Thread.currentThread().isInterrupted())throw new InterruptedIOException("已停止整理，已完成的内容已保存");
                JSONArray m=new JSONArray().put(new JSONObject().put("role","user").put("content",p.context()));
                String raw=NetworkModel.responseText(NetworkModel.chat(rt.account.token(),languageModel(),
                    "为想法生成分类。只输出JSON对象，字段 domain（知识领域的名称）、topic（具体主题）、expression（问题/设想/计划/经验与观察/总结与方法/感受）。不要生成项目。人工标注不可覆盖。",m));
                // Takes the text from the first '{' to the last '}', so wording around the JSON is
                // tolerated; with no braces the whole run stops with an IOException.
                int a=raw.indexOf('{'),b=raw.lastIndexOf('}');if(a<0||b<a)throw new IOException("模型分类格式异常");
                JSONObject out=new JSONObject(raw.substring(a,b+1)); String[] f={"domain","topic","expression"};
                // Keys listed in manual are never overwritten; a key missing from the reply is
                // stored as an empty string.
                for(String k:f) if(!Arrays.asList(p.manual.split(",")).contains(k)) rt.store.field(p.id,k,out.optString(k));
                rt.titles.regenerateAutomaticNow(p.id); n++;
            } return n; }, n -> { notice("已整理 "+n+" 条想法"); render(); }));
    }

    private void reviewFrames(String id, List<byte[]> frames) {
        // Parallel to frames and all true at first, so every frame is saved unless the user
        // unchecks it.
        boolean[] keep = new boolean[frames.size()]; Arrays.fill(keep, true);
        ScrollView scroll = new ScrollView(this); LinearLayout l = col(); l.setPadding(dp(16),dp(8),dp(16),dp(8)); scroll.addView(l);
        for(int i=0;i<frames.size();i++) {
            final int n=i; LinearLayout c=col(); l.addView(c); CheckBox check=new CheckBox(this); check.setText("画面 "+(n+1)); check.setChecked(true);
            check.setOnCheckedChangeListener((v,k)->keep[n]=k); c.addView(check);
            // 预览图在后台线程解码。
            ImageView preview=new ImageView(this);preview.setContentDescription("录音画面 "+(n+1));
            preview.setAdjustViewBounds(true);preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            c.addView(preview,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(180)));
            // Tapping the preview toggles the checkbox, which updates keep through its listener.
            preview.setOnClickListener(v->check.setChecked(!check.isChecked()));
            rt.downloads.execute(()->{try{Bitmap b=PhotoDecoder.fromBytes(frames.get(n),512);ui(()->preview.setImageBitmap(b));}
                catch(IOException x){ui(()->check.setText("画面 "+(n+1)+" · 预览不可用"));}});
        }
        show(new AlertDialog.Builder(this).setTitle("保留录音画面").setView(scroll).setNegativeButton("不保留", null)
                .setPositiveButton("保存所选", (d,w)->task("正在保存画面…", () -> { for(int i=0;i<frames.size();i++) if(keep[i]) rt.store.addImage(id,frames.get(i),"录音相机");
                return id; }, this::open)).create());
    }

    private void manifest(PointStore.Point p){
        LinearLayout l=col();l.setPadding(dp(20),dp(12),dp(20),dp(12));l.addView(label("换一种方式，重遇这段回忆",18,INK));
        // indexOf gives -1 for a stored id that is not in IDS, and Math.max clamps that to the
        // first lens.
        int[]choice={Math.max(0,Arrays.asList(ManifestationLens.IDS).indexOf(prefs.getString("manifestationLens","original")))};
        l.addView(spinner(ManifestationLens.NAMES,choice[0],i->choice[0]=i));
        show(new AlertDialog.Builder(this).setTitle("显影").setView(l).setNegativeButton("取消", null)
            .setPositiveButton("开始显影",(d,w)->{String a=ManifestationLens.id(choice[0]);prefs.edit().putString("manifestationLens",a).apply();manifest(p,a);}).create());
    }

    /**
     * Reloads the point inside the background task so edits made after rendering are used, fails
     * when its context is blank, and generates artwork for the given lens. The token and model are
     * read on the calling thread before the task starts, and the result handler re-renders and
     * opens the saved image.
     */
    private void manifest(PointStore.Point point, String lens) {
        if (!requireCloud()) return;
        String token = rt.account.token(), model = languageModel();
        task("正在显影…", () -> {
                PointStore.Point current = rt.store.get(point.id);
                if (current.context().trim().isEmpty()) throw new IOException("请先写下想法或完成转写，再进行显影");
                // The pending callbacks use commit(), a synchronous write, so each job-id change
                // is on disk before the callback returns.
                ImageGeneration generator = new ImageGeneration((path, method, body) ->
                        NetworkModel.api(path, method, token, body),
                        new ImageGeneration.Pending() {
                            public String read() { return prefs.getString(workKey("manifestationJob"), ""); }
                            public void write(String value) {
                                if (value.isEmpty()) prefs.edit().remove(workKey("manifestationJob")).commit();
                                else prefs.edit().putString(workKey("manifestationJob"), value).commit();
                            }
                        }, rt.account.id(), model, lens, status -> {});
                JSONObject response = generator.generate(current.context());
                byte[] bytes = Base64.decode(response.getJSONArray("data").getJSONObject(0).getString("b64_json"),
                        Base64.DEFAULT);
                Bitmap artwork = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (artwork == null) throw new IOException("作品暂时无法读取，请重试");
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                artwork.compress(Bitmap.CompressFormat.JPEG, 95, output);
                // Only the quality-95 JPEG bytes are kept; the decoded bitmap is recycled right
                // after compressing.
                artwork.recycle();
                byte[] imageBytes = output.toByteArray();
                // The point is read again just before saving, so artwork is not attached to a
                // point moved to the trash during generation.
                if (rt.store.get(current.id).trashed != 0) throw new IOException("想法已移入回收站");
                File file = rt.store.addImage(current.id, imageBytes,
                        response.optString("model", "torritra-image"));
                // addImage returns only the File, so the new row's id is found by matching its
                // path against the file name; if several rows match, the last one wins.
                JSONArray images = rt.store.rows("images", current.id);
                String imageId = "";
                for (int index = 0; index < images.length(); index++)
                    if (file.getName().equals(images.getJSONObject(index).optString("path")))
                        imageId = images.getJSONObject(index).getString("id");
                if (imageId.isEmpty()) throw new IOException("作品保存未完成，请重试");
                rt.store.saveManifestation(current, "image", imageId,
                        response.optString("model", "torritra-image"), lens);
                // Cleared only after the manifestation row is written, so a failure before this
                // point leaves the job id stored.
                prefs.edit().remove(workKey("manifestationJob")).commit();
                return imageId;
        }, imageId -> {
            render();
            showManifestationImage(point.id, imageId, lens);
        });
    }

    /**
     * Walks the rows from the end so the newest record is listed first. Image records become links
     * that open the stored file; any other kind is shown as selectable text. Nothing is drawn when
     * the point has no records.
     */
    private void manifestationCard(LinearLayout page, PointStore.Point point) {
        JSONArray records = rt.store.rows("manifestations", point.id);
        if (records.length() == 0) return;
        LinearLayout card = card(page);
        card.addView(label("显影作品", 18, INK));
        for (int index = records.length() - 1; index >= 0; index--) {
            JSONObject record = records.optJSONObject(index);
            String value = record.optString("content"), lens = record.optString("lens", "original");
            TextView item = record.optString("kind").equals("image")
                    ? link("查看作品 · " + ManifestationLens.name(lens),
                            () -> showManifestationImage(point.id, value, lens))
                    : label(value, 16, INK);
            if (!record.optString("kind").equals("image")) item.setTextIsSelectable(true);
            card.addView(item);
        }
        card.addView(link("再次显影", () -> manifest(point)));
    }

    /**
     * Looks up the image row, decodes its file relative to the store's image directory and shows
     * it in a scrollable dialog. Any exception, from a missing row or an unreadable file, becomes
     * a single generic notice. The positive button reloads the point and runs manifest on it
     * again.
     */
    private void showManifestationImage(String pointId, String imageId, String lens) {
        try {
            JSONObject image = rt.store.image(imageId);
            Bitmap bitmap = BitmapFactory.decodeFile(new File(rt.store.imageDirectory(), image.getString("path")).getAbsolutePath());
            if (bitmap == null) throw new IOException("作品文件无法读取");
            ImageView view = new ImageView(this);
            view.setImageBitmap(bitmap);
            view.setAdjustViewBounds(true);
            ScrollView scroll = new ScrollView(this);
            scroll.addView(view);
            show(new AlertDialog.Builder(this).setTitle("显影 · " + ManifestationLens.name(lens)).setView(scroll)
                    .setNegativeButton("完成", null)
                    .setPositiveButton("再显影一次", (dialog, which) -> db(() -> rt.store.get(pointId),
                            this::manifest)).create());
        } catch (Exception error) {
            notice("作品暂时无法读取，请重试");
        }
    }

    private void imagesPage() {
        LinearLayout body = scroll(content);
        EditText prompt = edit("描述想生成的图片", true); prompt.setMinLines(3);
        // The in-memory prompt wins; the saved one is used only when it is empty, such as after
        // the activity is recreated.
        prompt.setText(imagePrompt.isEmpty() ? prefs.getString(workKey("imagePrompt"), "") : imagePrompt);
        body.addView(prompt);
        // Every edit updates both the field and the preference; apply() writes in the background.
        prompt.addTextChangedListener(watch(value -> { imagePrompt = value; prefs.edit().putString(workKey("imagePrompt"), value).apply(); }));
        body.addView(primary("生成图片", () -> generateImage(prompt.getText().toString().trim(), body)));
        body.addView(link("取消生成", this::cancelImage));
        body.addView(label("Stable Diffusion 1.5 · 点界云端\n先由云端文本模型提炼视觉描述，再交给生图模型；原始想法保持完整。相同描述再次生成可继续查询未完成任务。", 13, MUTED));
        if (generatedImage != null) {
            ImageView preview = new ImageView(this); preview.setImageBitmap(generatedImage); preview.setAdjustViewBounds(true);
            body.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            body.addView(label("实际生成模型：" + generatedModel, 12, MUTED));
            body.addView(link("保存到相册", this::saveGallery));
            // attachmentPoint is copied into id when tapped, so a later change to the field does
            // not redirect this save.
            if (attachmentPoint != null && !"__ocr".equals(attachmentPoint)) body.addView(link("保存到想法", () -> {
                String id = attachmentPoint; task("正在保存图片…", () -> {
                    ByteArrayOutputStream out = new ByteArrayOutputStream(); generatedImage.compress(Bitmap.CompressFormat.JPEG, 95, out);
                    rt.store.addImage(id, out.toByteArray(), generatedModel); return id; }, this::open); }));
        }
        LinearLayout extract = card(body); extract.addView(label("图片提取文字", 20, INK));
        // The "__ocr" marker makes loadPhoto hand the picked image to recognition instead of
        // cropping.
        extract.addView(link("选择图片", () -> { if (!requireCloud()) return; attachmentPoint = "__ocr"; pickPhoto(); }));
        extract.addView(label("文字识别使用点界云端模型，需要登录；所选图片会上传进行识别。", 13, MUTED));
    }

    /**
     * Starts at most one generation at a time on rt.io; an empty prompt, no cloud access, or an
     * unfinished earlier future stops it before any work. On success the bitmap and model are
     * stored in fields and the page re-renders only if tab 3 is showing; errors go to both the
     * status line and a notice.
     */
    private void generateImage(String prompt, LinearLayout body) {
        if (prompt.isEmpty()) { notice("请描述想生成的图片"); return; }
        if (!requireCloud()) return;
        if (imageFuture != null && !imageFuture.isDone()) { notice("图片正在生成中"); return; }
        String token = rt.account.token();
        // The status line is added before submitting so the callback can update it from the first
        // report.
        TextView status = label("云端排队或生成中…", 14, MUTED); body.addView(status);
        imageFuture = rt.io.submit(() -> {
            try {
                ImageGeneration generator = new ImageGeneration((path, method, request) ->
                        NetworkModel.api(path, method, token, request),
                        new ImageGeneration.Pending() {
                            public String read() { return prefs.getString(workKey("imageJob"), ""); }
                            public void write(String value) {
                                if (value.isEmpty()) prefs.edit().remove(workKey("imageJob")).commit();
                                else prefs.edit().putString(workKey("imageJob"), value).commit();
                            }
                        }, rt.account.id(), languageModel(), job -> {
                            if (job.has("id"))
                                imageJobId = job.optString("id");
                            if (job.has("prompt"))
                                generatedPrompt = job.optString("prompt");
                            // A job whose status is "summarizing" shows the refining message,
                            // "prepared" shows the refined prompt, and anything else shows the raw
                            // status after a prefix.
                            ui(() -> status.setText(
                                    job.optString("status").equals("summarizing") ? "正在用云端文本模型提炼视觉描述…"
                                    : job.optString("status").equals("prepared")
                                    ? "生图描述：\n" + job.optString("prompt") : "生成状态：" + job.optString("status")));
                        });
                JSONObject response = generator.generate(prompt);
                byte[] bytes = Base64.decode(response.getJSONArray("data").getJSONObject(0)
                        .getString("b64_json"), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap == null) throw new IOException("图片内容无法读取");
                generatedImage = bitmap;
                generatedModel = response.optString("model", "torritra-image");
                prefs.edit().remove(workKey("imageJob")).apply();
                imageJobId = "";
                ui(() -> { if (tab == 3) render(); });
            } catch (Exception error) {
                ui(() -> { status.setText(safeError(error)); notice(safeError(error)); });
            }
        });
    }

    /**
     * Interrupts the local future, then, if a job id is known, asks the server to cancel it on
     * rt.downloads. The saved job key is removed only after the cancel request returns; any
     * failure, including UUID.fromString rejecting a malformed id, shows an unconfirmed-cancel
     * notice.
     */
    private void cancelImage() {
        if (imageFuture != null) imageFuture.cancel(true);
        // imageJobId is cleared before the request, so a second tap does not send another cancel;
        // a failed request puts it back for the retry that the notice offers.
        String job = imageJobId, token = rt.account.token(); imageJobId = "";
        if (!job.isEmpty()) rt.downloads.execute(() -> {
            try { NetworkModel.api("/v1/ai/jobs/" + UUID.fromString(job) + "/cancel", "POST", token, new JSONObject());
                prefs.edit().remove(workKey("imageJob")).apply();
            } catch (Exception error) { ui(() -> { if (imageJobId.isEmpty()) imageJobId = job; notice("取消尚未确认，可稍后重试"); }); }
        });
    }

    private void photoChoices(String pointId) {
        // Records the target point first, then maps chooser index 0, 1 and 2 to gallery, camera
        // and doodle.
        attachmentPoint = pointId; choose("添加图片", new String[]{"相册", "拍照", "涂鸦"}, option -> {
            if (option == 0) pickPhoto(); if (option == 1) takePhoto(); if (option == 2) doodle(pointId); });
    }
    /**
     * Request code 20 is matched in onActivityResult.
     */
    private void pickPhoto() { startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE), 20); }
    private void takePhoto() {
        // Without camera permission, it only flags the pending photo and asks, using request code
        // 12; no photo is taken in this call.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingTakePhoto = true;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 12); return;
        }
        try {
            // A random file name under the app's ".capture" authority; the write and read grants
            // plus ClipData let the camera app write to this URI.
            pendingCamera = Uri.parse("content://" + getPackageName() + ".capture/" + UUID.randomUUID() + ".jpg");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, pendingCamera)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("点界拍照", pendingCamera));
            startActivityForResult(intent, 21);
        } catch (Exception error) { notice("此设备没有可用的相机应用"); }
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        // Cancelled or failed results are ignored; code 20 uses the picked document's URI, code 21
        // the URI set in takePhoto.
        super.onActivityResult(request, result, data); if (result != RESULT_OK) return;
        if (request == 20 && data != null) loadPhoto(data.getData());
        if (request == 21 && pendingCamera != null) loadPhoto(pendingCamera);
    }
    private void loadPhoto(Uri uri) {
        // Captured before the task runs, so a change to attachmentPoint during decoding does not
        // change where the image goes.
        String target = attachmentPoint;
        task("正在读取图片…", () -> {
            // First pass reads only the dimensions; a width of zero or less means the stream is
            // not a decodable image.
            BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
            try (InputStream input = getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(input, null, bounds); }
            if (bounds.outWidth <= 0) throw new IOException("无法读取图片");
            // For a 4000×3000 photo, 4000/1 and 4000/2 = 2000 both exceed 1600, so inSampleSize ends at
            // 4 (1000 px). The stream is reopened below because the bounds pass consumed the first
            // one.
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
            // Halve the decode size until the longer side is at most 1600 px.
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1600) options.inSampleSize *= 2;
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                Bitmap image = BitmapFactory.decodeStream(input, null, options);
                if (image == null) throw new IOException("无法读取图片"); return image;
            }
        }, bitmap -> { if ("__ocr".equals(target)) recognizeImage(bitmap, null, null, true); else crop(bitmap, target); });
    }
    /**
     * Save reads canvas.result() on the UI thread, then compresses it at quality 94 and stores it
     * in the background under a user-photo label, opening the point afterwards.
     */
    private void crop(Bitmap bitmap, String pointId) {
        CropCanvas canvas = new CropCanvas(this, bitmap);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("调整图片 · 拖动 / 双指缩放").setView(canvas)
                .setNegativeButton("取消", null).setPositiveButton("保存", (dialogInterface, which) -> {
                Bitmap cropped = canvas.result(); task("正在保存…", () -> {
                    ByteArrayOutputStream out = new ByteArrayOutputStream(); cropped.compress(Bitmap.CompressFormat.JPEG, 94, out);
                    rt.store.addImage(pointId, out.toByteArray(), "用户照片"); return pointId; }, this::open); }).create();
        // The window size is set after show(), once the dialog window exists: full width and 550
        // dp tall.
        show(dialog); dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, dp(550));
    }
    /**
     * Save compresses the canvas at quality 95 in the background, stores it under a doodle label
     * and then opens the point.
     */
    private void doodle(String pointId) {
        DoodleCanvas canvas = new DoodleCanvas(this);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("涂鸦").setView(canvas).setNeutralButton("清空", null)
                .setNegativeButton("取消", null).setPositiveButton("保存", (dialogInterface, which) ->
                    task("正在保存…", () -> { ByteArrayOutputStream out = new ByteArrayOutputStream();
                canvas.result().compress(Bitmap.CompressFormat.JPEG, 95, out); rt.store.addImage(pointId, out.toByteArray(), "用户涂鸦");
                return pointId; }, this::open)).create();
        // The neutral listener is replaced after show() so Clear wipes the canvas without
        // dismissing the dialog, which the builder's own listener would do.
        show(dialog); dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> canvas.clear());
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, dp(550));
    }

    private void refreshPhotos(String id) {
        // Nothing is loaded when no photo section exists or the request is for a point other than the
        // open detail page.
        if (photoBody == null || !id.equals(detailId)) return;
        int version = pageVersion;
        LinearLayout target = photoBody;
        db(() -> rt.store.rows("images", id), images -> {
            // Skip results that arrive after the detail page has changed.
            if (version != pageVersion || target != photoBody || !id.equals(detailId)) return;
            for (int i = 0; i < images.length(); i++) {
                JSONObject item = images.optJSONObject(i);
                String imageId = item.optString("id");
                PhotoRow row = photoRows.get(imageId);
                // First time this image is seen: preview, caption, candidate and state views are appended
                // to the captured container in that order.
                if (row == null) {
                    row = new PhotoRow();
                    row.item = item;
                    photoRows.put(imageId, row);
                    File file = new File(rt.store.imageDirectory(), item.optString("path"));
                    ImageView preview = imageView(file);
                    target.addView(preview);
                    // The listener reads rowRef.item when clicked, so later refreshes that replace row.item
                    // make the click act on the newest JSON.
                    PhotoRow rowRef = row;
                    preview.setOnClickListener(ignored -> photoActions(id, rowRef.item, file));
                    row.caption = label("", 15, INK);
                    row.caption.setTextIsSelectable(true);
                    target.addView(row.caption);
                    row.candidate = label("", 14, MUTED);
                    row.candidate.setTextIsSelectable(true);
                    target.addView(row.candidate);
                    row.state = label("", 12, MUTED);
                    target.addView(row.state);
                }
                row.item = item;
                String caption = item.optString("caption");
                // An edited, non-empty caption gets a heading line above it; an empty caption stays empty
                // and its view is hidden on the next line.
                row.caption.setText(item.optInt("caption_edited") != 0 && !caption.isEmpty()
                                ? "我的图片说明：\n" + caption
                                : caption);
                row.caption.setVisibility(caption.isEmpty() ? View.GONE : View.VISIBLE);
                String candidate = "";
                // Machine results appear as candidates only when caption_edited is set; otherwise
                // candidate stays empty and its view is hidden. Vision text comes first, then OCR after a
                // blank line, headed by whether ocr_model is set.
                if (item.optInt("caption_edited") != 0) {
                    String vision = item.optString("visual_text");
                    String ocr = item.optString("ocr_text");
                    if (!vision.isEmpty()) candidate = "最新图片理解：\n" + vision;
                    if (!ocr.isEmpty()) {
                        if (!candidate.isEmpty()) candidate += "\n\n";
                        String prefix = item.optString("ocr_model").isEmpty()
                                        ? "旧版识别文字："
                                        : "云端识别文字：";
                        candidate += prefix + "\n" + ocr;
                    }
                }
                row.candidate.setText(candidate);
                row.candidate.setVisibility(candidate.isEmpty() ? View.GONE : View.VISIBLE);
                row.state.setText(photoStatus(item));
            }
        });
    }

    /**
      * Starts from a message chosen by analysis_state, then appends lines for the vision model, OCR
      * source, edited-caption preference and finally analysis_error. Empty or unknown states fall to
      * the completed message. Example: state "failed", visual_model "m", no OCR and no error yields
      * the failed message plus one source line naming m.
      */
    private String photoStatus(JSONObject item) {
        String status;
        switch (item.optString("analysis_state")) {
            // Three outcomes: the non-cloud edition, cloud with an empty account token, and a logged-in
            // user still waiting.
            case "waiting_cloud" -> status = !cloud()
                            ? "隐私版仅保存照片；切换登录版后可识字和理解图片"
                            : rt.account.token().isEmpty()
                            ? "请先登录点界账户，照片与已识别文字已保存"
                            : "照片已保存，等待云端识别";
            case "ocr_running" -> status = "正在云端提取图片文字…";
            case "vision_running" -> status = "正在理解图片…";
            case "pending" -> status = "照片已保存，等待云端识别…";
            case "partial" -> status = "图片理解已完成，文字识别可点图片重试";
            case "text_complete" -> status = "云端文字识别完成";
            case "failed" -> status = "图片处理未完成，点图片可选择重试方式";
            case "manual" -> status = "已保留原有图片说明，可重新理解";
            default -> status = "图片理解完成";
        }
        String model = item.optString("visual_model");
        if (!model.isEmpty()) status += "\n理解来源：" + model;
        String ocr = item.optString("ocr_text");
        if (!ocr.isEmpty()) {
            // OCR text with no ocr_model is labelled as an older result awaiting cloud re-recognition.
            status += "\n文字识别来源：" + (item.optString("ocr_model").isEmpty()
                            ? "旧版结果，待云端重识别"
                            : item.optString("ocr_model"));
        }
        if (item.optInt("caption_edited") != 0) {
            status += "\n思考时优先采用你编辑的说明";
        }
        String error = item.optString("analysis_error");
        return error.isEmpty() ? status : status + "\n" + error;
    }

    /**
      * Choice 2 edits the caption locally and needs no cloud; choices 0 and 1 queue cloud work,
      * passing true as the third argument only for text extraction (choice 1).
      */
    private void photoActions(String pointId, JSONObject item, File file) {
        choose("图片操作", new String[] {"重新理解图片", "云端提取文字", "编辑图片文字"}, action -> {
            if (action == 2) {
                // Once the caption is stored, refreshPhotos reloads the point's rows, which updates the
                // existing row's views in place.
                input("图片文字", item.optString("caption"), caption -> db(() -> {
                    rt.store.imageCaption(item.optString("id"), caption);
                    return true;
                }, ignored -> refreshPhotos(pointId)));
            } else if (requireCloud()) {
                rt.photos.enqueueImage(pointId, item.optString("id"), action == 1);
                notice(action == 1 ? "正在云端识字，原图保留" : "正在理解图片，原图保留");
            }
        });
    }

    /**
      * Sends the bitmap with the device's language tag for cloud text extraction, lets the user edit
      * the returned text, then opens a share chooser with the edited text.
      */
    private void recognizeImage(
            Bitmap bitmap,
            String identifier,
            String path,
            boolean generated) {
        if (!requireCloud()) return;
        task(
                        "正在云端识别图片文字…",
                        () -> rt.photos.extractText(
                                        bitmap,
                                        Locale.getDefault().toLanguageTag()),
                        text -> input("识别文字", text, recognized -> startActivity(Intent.createChooser(
                                        new Intent(Intent.ACTION_SEND)
                                                        .setType("text/plain")
                                                        .putExtra(Intent.EXTRA_TEXT, recognized),
                                        "分享文字"))));
    }

    private void saveGallery() {
        if (generatedImage == null) return;
        // On Android 9 and older, writing to shared storage needs this permission; without it the
        // method requests it and returns, so saving has to be started again after the grant.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                        && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            11);
            return;
        }
        // Captured before the task starts so a later change to generatedImage does not affect this
        // save.
        Bitmap bitmap = generatedImage;
        task("正在保存到相册…", () -> {
            ContentValues values = new ContentValues();
            values.put(
                            MediaStore.Images.Media.DISPLAY_NAME,
                            "点界-" + System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // On Android 10 and later the entry goes under Pictures/点界 and stays pending, hidden from
            // other apps, until the bytes are written and the flag is cleared below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/点界");
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
            }
            Uri uri = getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            values);
            if (uri == null) throw new IOException("无法创建相册图片");
            try {
                try (OutputStream stream = getContentResolver().openOutputStream(uri)) {
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 96, stream)) {
                        throw new IOException("图片写入失败");
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues done = new ContentValues();
                    done.put(MediaStore.Images.Media.IS_PENDING, 0);
                    getContentResolver().update(uri, done, null, null);
                }
                return true;
            } catch (Exception error) {
                getContentResolver().delete(uri, null, null);
                throw error;
            }
        }, ignored -> notice("已保存到相册"));
    }

    /**
      * Adds a card of extra recordings; the link at index 0 is numbered 2. Each link plays a
      * temporary Point that copies only id, path and duration. Any exception stops building silently,
      * keeping the views already added.
      */
    private void extraOriginals(LinearLayout parent, PointStore.Point point) {
        try {
            JSONArray extras = CloudSync.extraAudio(rt.store, point.id);
            if (extras.length() == 0) return;
            LinearLayout area = card(parent);
            area.addView(label("更多原音与转写", 18, INK));
            for (int i = 0; i < extras.length(); i++) {
                JSONObject extra = extras.getJSONObject(i);
                PointStore.Point item = new PointStore.Point();
                item.id = point.id;
                item.path = extra.getString("path");
                item.duration = extra.optLong("duration");
                // Stops current playback and sets the seek bar maximum to this clip's duration, cast to
                // int, before playing.
                area.addView(link("播放原音 " + (i + 2), () -> {
                    stopPlayer();
                    if (playbackSeek != null) playbackSeek.setMax((int) item.duration);
                    play(item);
                }));
                if (!extra.optString("text").isEmpty()) {
                    TextView transcript = label(extra.optString("text"), 15, INK);
                    transcript.setTextIsSelectable(true);
                    area.addView(transcript);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
      * Analysis that is not JSON or lacks loudness_db (treated as legacy) lands in the catch and
      * shows a description instead. A JSONException thrown midway keeps views already added and still
      * appends the description; the transcription link and disclaimer are always added.
      */
    private void soundCard(LinearLayout parent, PointStore.Point point) {
        LinearLayout area = card(parent);
        area.addView(label("音乐与现场声音", 18, INK));
        area.addView(link(point.analysis.isEmpty() ? "开始理解" : "重新理解", () -> audioAnalysis(point)));
        try {
            JSONObject result = new JSONObject(point.analysis);
            if (!result.has("loudness_db")) throw new JSONException("legacy");
            area.addView(label(AudioUnderstanding.join(
                            result.optJSONArray("tags") == null
                                            ? new JSONArray()
                                            : result.optJSONArray("tags"),
                            " · "), 15, INK));
            // Locale.ROOT keeps '.' as the decimal point; e.g. loudness -12.34, bpm 119.6 and pitch
            // 440.2 give "-12.3 dBFS  ·  120 BPM  ·  440 Hz".
            String details = String.format(
                            Locale.ROOT,
                            "%.1f dBFS",
                            result.getDouble("loudness_db"));
            if (result.has("bpm")) {
                details += "  ·  " + Math.round(
                                result.getDouble("bpm")) + " BPM";
            }
            if (result.has("dominant_pitch_hz")) {
                details += "  ·  " + Math.round(
                                result.getDouble("dominant_pitch_hz")) + " Hz";
            }
            area.addView(label(details, 14, MUTED));
            JSONArray notes = result.optJSONArray("notes");
            JSONArray noteTimeline = result.optJSONArray("note_sequence");
            if (notes != null && notes.length() > 0) {
                area.addView(label(
                                "估计音符：" + AudioUnderstanding.join(
                                                notes,
                                                "  "), 15, INK));
            }
            if (noteTimeline != null && noteTimeline.length() > 0) {
                // Toggle: a tap while notes play stops them; starting notes pauses the MediaPlayer so both
                // do not sound together.
                area.addView(link("播放音符 / 停止", () -> {
                    if (notePlayer.isPlaying()) {
                        notePlayer.stop();
                        return;
                    }
                    if (player != null && player.isPlaying()) player.pause();
                    notePlayer.play(noteTimeline, () -> {
                    });
                }));
            }
            if (result.has("key")) {
                area.addView(label(
                                "估计调性：" + result.getString("key"),
                                14,
                                MUTED));
            }
            JSONArray labels = result.optJSONArray("labels");
            if (labels != null) {
                List<String> candidates = new ArrayList<>();
                // At most the first three labels are shown, each score as a rounded percent, e.g. 0.873
                // becomes 87%.
                for (int i = 0; i < Math.min(3, labels.length()); i++) {
                    JSONObject candidate = labels.getJSONObject(i);
                    candidates.add(AudioUnderstanding.label(
                                    candidate.getString("label")) + " " + Math.round(
                                    candidate.getDouble("score") * 100.0) + "%");
                }
                area.addView(label(
                                "声音候选：" + TextUtils.join(" · ", candidates) + "\n分数仅用于候选间比较，不代表识别准确率。",
                                12,
                                MUTED));
            }
            if (!result.optString("cloud_error").isEmpty()) {
                area.addView(label(
                                result.optString("cloud_error"),
                                13,
                                0xFFFF9F0A));
            }
            // The cloud suffix appears only when cloud_model is set; a missing sample_seconds gives NaN
            // from optDouble, which Math.round turns into 0.
            area.addView(label(
                            "来源：基础声学测量"
                                            + (result.optString("cloud_model").isEmpty()
                                            ? ""
                                            : " + 点界云端 CLAP · 前 "
                                            + Math.round(result.optDouble("sample_seconds")) + " 秒"),
                            12,
                            MUTED));
        } catch (JSONException ignored) {
            area.addView(label("提取响度、BPM、音高、音符和估计调性，并识别音乐、人声或环境声。", 14, MUTED));
        }
        area.addView(link("识别人声 / 歌词候选", () -> transcribe(point, false)));
        area.addView(label(
                        "音符与调性为估计结果，适合清晰单旋律；多人、多乐器可能不准。当前不提供曲库查歌名。",
                        12,
                        MUTED));
    }

    /**
      * After confirmation, a task passes the audio file, the stored point's effective() value and a
      * callback to AudioUnderstanding; the callback posts the given bytes as Base64 with the account
      * token to the classification endpoint. On success the result is stored in the analysis field,
      * titles are queued for the point, the page re-renders and any cloud_error is shown as a notice.
      */
    private void audioAnalysis(PointStore.Point point) {
        if (!requireCloud()) return;
        confirm(
                        "理解音乐与现场声音",
                        "前 30 秒原音将发送到点界云端分类；基础声学特征在设备上测量，不需要下载模型。",
                        () -> task(
                        "正在提取声音特征与音乐信息…",
                        () -> {
                            JSONObject value = AudioUnderstanding.analyze(
                                            rt.store.audioFile(point),
                                            rt.store.get(point.id).effective(),
                                            bytes -> NetworkModel.api(
                                                            "/v1/ai/audio/classifications",
                                                            "POST",
                                                            rt.account.token(),
                                                            new JSONObject()
                                                                            .put(
                                                                                            "model",
                                                                                            "torritra-sound")
                                                                            .put(
                                                                                            "audio",
                                                                                            Base64.encodeToString(
                                                                                                            bytes,
                                                                                                            Base64.NO_WRAP))));
                            // The point is read again after the slow analysis; if it was trashed meanwhile, the
                            // result is not saved.
                            if (rt.store.get(point.id).trashed != 0L) {
                                throw new IOException("想法已移入回收站");
                            }
                            rt.store.field(
                                            point.id,
                                            "analysis",
                                            value.toString());
                            rt.titles.enqueue(point.id);
                            return value;
                        },
                        value -> {
                            render();
                            if (!value.optString("cloud_error").isEmpty()) {
                                notice(value.optString("cloud_error"));
                            }
                        }));
    }

    private void universePage() {
        // The selected index comes from the current mode string, and picking a segment stores the
        // new mode and rebuilds the page.
        content.addView(segments(new String[]{"宇宙", "脑图", "分类"}, Arrays.asList("宇宙", "脑图", "分类").indexOf(universeMode), i -> {
            universeMode = new String[]{"宇宙", "脑图", "分类"}[i];
            render();
        }));
        int version = pageVersion;
        db(() -> rt.store.list(""), points -> {
            // The list loads asynchronously, so if pageVersion moved on meanwhile, drawing now
            // would add views to a page that is no longer shown.
            if (version != pageVersion) return;
            try {
                SemanticIndex index = new SemanticIndex(this);
                if (universeMode.equals("分类")) {
                    facetPage(points, index);
                    return;
                }
                if (points.isEmpty()) {
                    LinearLayout card = card(content);
                    card.addView(label("宇宙尚未形成", 23, INK));
                    card.addView(label(testMode ? "点击上方 +100、球面样本或回忆样本开始测试。" : "记录更多想法后，相关 Point 会逐渐形成星球与星系。", 15, MUTED));
                    return;
                }
                boolean brain = universeMode.equals("脑图");
                // Both cameras take the test flag, so switching modes later sees the same demo
                // setting.
                universeCamera.demo = testMode;
                mindCamera.demo = testMode;
                UniverseScene.State activeCamera = brain ? mindCamera : universeCamera;
                UniverseCanvas canvas = new UniverseCanvas(this, points, index, brain, activeCamera, this::open);
                activeUniverseCanvas = canvas;

                LinearLayout actions = row();
                actions.addView(link("恒星", canvas::showStars));
                actions.addView(link("省市区", canvas::showRegions));
                actions.addView(link("AI 命名", () -> choose("区域 AI 命名", new String[]{"补全恒星和区域名称", "重新命名（保留手动名称）"}, selected -> nameUniverseRegions(canvas, selected == 1))));
                content.addView(actions);
                // Full width, height 0 and weight 1 make the canvas fill whatever vertical space the
                // other rows leave.
                content.addView(canvas, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                if (!brain) {
                    HorizontalScrollView planetStrip = new HorizontalScrollView(this);
                    planetStrip.setHorizontalScrollBarEnabled(false);
                    LinearLayout planets = row();
                    for (UniverseScene.Planet planet : canvas.scene.planets) {
                        Button button = link(planet.name + " · " + planet.nodes.size() + "条", () -> canvas.navigatePlanet(planet));
                        // The planet matching the universe camera's target gets the accent
                        // background; all others get the card colour.
                        button.setBackground(round(planet.id.equals(universeCamera.target) ? ACCENT : CARD, 10));
                        button.setTextColor(INK);
                        button.setPadding(dp(12), 0, dp(12), 0);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44));
                        params.setMargins(dp(4), dp(4), dp(4), dp(4));
                        planets.addView(button, params);
                    }
                    planetStrip.addView(planets);
                    content.addView(planetStrip);
                }
                LinearLayout controls = row();
                controls.addView(link("目录", canvas::showNavigator));
                controls.addView(link("−", () -> canvas.zoomBy(0.8)));
                controls.addView(link("+", () -> canvas.zoomBy(1.25)));
                controls.addView(link("全景", canvas::reset));
                controls.addView(link("回忆", this::universeMemories));
                // Every control gets zero width, weight 1 and minimal padding, so the five buttons
                // share the row equally however long their labels are.
                for (int i = 0; i < controls.getChildCount(); i++) {
                    Button button = (Button)controls.getChildAt(i);
                    button.setMinWidth(0);
                    button.setMinimumWidth(0);
                    button.setPadding(dp(2), 0, dp(2), 0);
                    button.setLayoutParams(new LinearLayout.LayoutParams(0, dp(44), 1));
                }
                content.addView(controls);
            } catch (Exception e) { notice(safeError(e)); }
        });
    }

    /**
     * Runs only with cloud access. Stars are named first, then regions, and the count of saved
     * names goes to the completion notice.
     */
    private void nameUniverseRegions(UniverseCanvas canvas, boolean includeManual) {
        if (!requireCloud()) return;
        task("正在为区域生成名称…", () -> {
            int named = 0;
            for (int index = 0; index < canvas.scene.systemCount(); index++) {
                // Manually named entries are always skipped; otherwise an entry is renamed if
                // includeManual is set or it has no name yet.
                if (!canvas.stars.manual(index) && (includeManual || canvas.stars.missing(index))) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("已停止，完成的名称已保留");
                    // Remembered before the slow network call, so the name is saved only if the
                    // same index still has the same key when the reply arrives.
                    String expectedKey = canvas.stars.key(index);
                    StringBuilder context = new StringBuilder();
                    // The prompt uses at most the first 12 members, each as its title plus up to
                    // 180 characters of context.
                    for (UniverseScene.Node node : canvas.stars.members(index).subList(0, Math.min(12, canvas.stars.members(index).size()))) {
                        PointStore.Point point = node.point;
                        context.append(point.title).append(": ").append(point.context().substring(0, Math.min(180, point.context().length()))).append('\n');
                    }
                    String generated = NetworkModel.responseText(NetworkModel.chat(rt.account.token(), languageModel(), "根据这些想法，为恒星系生成一个简短、诗意且贴切的中文名称。只输出JSON对象，格式 {\"name\":\"时光之光\"}。名称不超过12字。", new JSONArray().put(new JSONObject().put("role", "user").put("content", context.toString()))));
                    // The reply is cut from the first '{' to the last '}'. For example, text
                    // before and after {"name":"…"} is discarded, and a reply with no braces
                    // throws.
                    int begin = generated.indexOf('{'), finish = generated.lastIndexOf('}');
                    if (begin < 0 || finish < begin) throw new IOException("恒星命名格式异常");
                    String name = new JSONObject(generated.substring(begin, finish + 1)).getString("name");
                    if (!canvas.stars.manual(index) && expectedKey.equals(canvas.stars.key(index))) { canvas.stars.save(index, name, false); named++; }
                }
            }
            // The region pass repeats the same filter and skips a region whose manual flag is
            // stored in names under id + ".manual".
            for (UniverseRegions.Region region : canvas.regions.all) {
                if (!canvas.regions.names.getBoolean(region.id + ".manual", false) && (includeManual || canvas.regions.missing(region))) {
                    // Checked before each region request, so stopping the task ends the loop while
                    // names already saved stay saved.
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("已停止，完成的名称已保留");
                    StringBuilder context = new StringBuilder();
                    // Regions get a longer excerpt than stars: up to 12 members with 240
                    // characters each.
                    for (int i = 0; i < Math.min(12, region.members.size()); i++) {
                        PointStore.Point point = region.members.get(i).point;
                        String pointContext = point.context();
                        context.append(point.title).append(": ").append(pointContext.substring(0, Math.min(240, pointContext.length()))).append('\n');
                    }
                    String generated = NetworkModel.responseText(NetworkModel.chat(rt.account.token(), languageModel(),
                        "根据这些想法，为语义地图的" + region.level + "级区域生成一个贴切、简短、有辨识度的中文名称。只输出JSON对象，格式 {\"name\":\"四季餐桌\"}。名称不超过12字，不带省市区后缀。",
                        new JSONArray().put(new JSONObject().put("role", "user").put("content", context.toString()))));
                    int begin = generated.indexOf('{'), finish = generated.lastIndexOf('}');
                    if (begin < 0 || finish < begin) throw new IOException("区域命名格式异常，已完成的名称已保留");
                    String name = new JSONObject(generated.substring(begin, finish + 1)).getString("name");
                    // The filter is tested again after the reply, so a region marked manual or
                    // given a name during the request is not overwritten.
                    if (!canvas.regions.names.getBoolean(region.id + ".manual", false) && (includeManual || canvas.regions.missing(region))) { canvas.regions.save(region, name, false); named++; }
                }
            }
            return named;
        }, named -> { notice("已命名 " + named + " 个区域；长按区域可改名"); render(); });
    }

    private void universeMemories() {
        db(() -> rt.store.memories(), memories -> {
            if (memories.isEmpty()) { notice("暂时没有需要回看的旧想法"); return; }
            LinearLayout list = col();
            ScrollView scroll = new ScrollView(this); scroll.addView(list);
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle("思考回忆 · 今天").setView(scroll).setNegativeButton("关闭", null).create();
            for (PointStore.Point point : memories) {
                list.addView(link(point.title, () -> { dialog.dismiss(); open(point.id); }));
                // Each memory adds two links. The second focuses the map only if a canvas exists;
                // the dialog is dismissed first either way.
                list.addView(link("地图定位", () -> { dialog.dismiss(); if (activeUniverseCanvas != null) activeUniverseCanvas.focus(point.id); }));
            }
            show(dialog);
        });
    }

    /**
     * Maps a facet key such as "topic" to the chosen value; a missing key means no filter on that
     * facet.
     */
    private final Map<String, String> facetFilters = new LinkedHashMap<>();
    /**
     * Both are spinner indexes: dimension picks the grouping facet in values, and days picks an
     * entry of {0, 7, 30, 90}.
     */
    private int dimension = 0, days = 0;
    private void facetPage(List<PointStore.Point> points, SemanticIndex index) {
        LinearLayout panel = scroll(content);
        String[] names = {"知识领域", "主题", "项目", "表达性质"};
        String[] values = {"domain", "topic", "project", "expression"};
        panel.addView(label("分类浏览", 20, INK));
        panel.addView(label("人工分类优先；未分析条目使用与 iOS 相同的关键词候选。", 13, MUTED));
        panel.addView(spinner(names, dimension, selected -> { if (dimension != selected) { dimension = selected; render(); } }));
        panel.addView(spinner(new String[]{"全部时间", "最近 7 天", "最近 30 天", "最近 90 天"}, days, selected -> { if (days != selected) { days = selected; render(); } }));
        for (int facet = 0; facet < values.length; facet++) {
            String key = values[facet];
            // A TreeSet drops duplicate values and sorts them, and empty values are left out, so
            // index 0 can be the "no limit" entry.
            Set<String> observed = new TreeSet<>();
            for (PointStore.Point point : points) { String value = index.value(point, key); if (!value.isEmpty()) observed.add(value); }
            List<String> options = new ArrayList<>(); options.add(names[facet] + " · 不限"); options.addAll(observed);
            // If the saved value is no longer among the options, indexOf gives -1, and Math.max
            // below shows "no limit" instead.
            int selected = facetFilters.containsKey(key) ? options.indexOf(facetFilters.get(key)) : 0;
            panel.addView(spinner(options.toArray(new String[0]), Math.max(0, selected), choice -> {
                String previous = facetFilters.get(key);
                if (choice == 0) facetFilters.remove(key); else facetFilters.put(key, options.get(choice));
                // Re-renders only when the stored filter actually changed, so picking the current
                // value does nothing.
                if (!Objects.equals(previous, facetFilters.get(key))) render();
            }));
        }
        panel.addView(link("清除全部筛选", () -> { facetFilters.clear(); days = 0; listQuery = ""; render(); }));
        Map<String, List<PointStore.Point>> buckets = new TreeMap<>();
        // With days = 2 the cutoff is now minus 30 × 86_400_000 = 2_592_000_000 ms. The long
        // literal keeps 90 days (7_776_000_000) from overflowing int. Zero admits every point.
        long cutoff = days == 0 ? 0 : System.currentTimeMillis() - new int[]{0, 7, 30, 90}[days] * 86_400_000L;
        for (PointStore.Point point : points) {
            if (point.created < cutoff) continue;
            boolean matched = true;
            // A point must equal the value of every active filter; one mismatch excludes it.
            for (Map.Entry<String, String> filter : facetFilters.entrySet()) if (!filter.getValue().equals(index.value(point, filter.getKey()))) { matched = false; break; }
            if (!matched) continue;
            String bucket = index.value(point, values[dimension]);
            // Points with no value for the chosen dimension are gathered in one fallback bucket
            // instead of being dropped.
            if (bucket.isEmpty()) bucket = "尚未归类";
            // The TreeMap keeps bucket cards sorted by name, and each bucket keeps the points in
            // list order.
            buckets.computeIfAbsent(bucket, ignored -> new ArrayList<>()).add(point);
        }
        for (Map.Entry<String, List<PointStore.Point>> bucket : buckets.entrySet()) {
            LinearLayout card = card(panel);
            card.addView(label(bucket.getKey() + " · " + bucket.getValue().size(), 19, INK));
            for (PointStore.Point point : bucket.getValue()) card.addView(link(point.title, () -> open(point.id)));
        }
        panel.addView(link("全部重新整理与回收站", this::organization));
    }

    /**
     * Without a canvas, choosing a result opens the point instead of focusing it on the map.
     */
    private void mapSearch() { mapSearch(null); }

    private void mapSearch(UniverseCanvas canvas) {
        // The dialog starts with the current list query, and the search runs through the db helper
        // before the matches are offered as choices.
        input("搜索想法", listQuery, search -> db(() -> rt.store.list(search), matches -> {
            if (matches.isEmpty()) { notice("没有找到相关想法"); return; }
            String[] labels = new String[matches.size()];
            for (int index = 0; index < labels.length; index++) labels[index] = matches.get(index).title;
            choose("搜索定位", labels, selected -> {
                if (canvas != null) canvas.focus(matches.get(selected).id);
                else open(matches.get(selected).id);
            });
        }));
    }

    private void related(PointStore.Point point, LinearLayout panel) {
        if (!requireCloud()) return;
        // Nothing is sent until the user confirms the dialog that explains the text upload.
        confirm("查找关联想法", "为比较语义，会将本机想法文字发送到点界向量服务。候选不代表已确认关系。", () -> task("正在计算关联候选…", () -> {
            // Embeddings are fetched only for points that have none and non-blank context. Each
            // input is capped at 2000 characters and saved with the point's revision.
            for (PointStore.Point candidate : rt.store.list("")) if (candidate.embedding.isEmpty() && !candidate.context().trim().isEmpty()) {
                String input = candidate.context().substring(0, Math.min(2000, candidate.context().length()));
                JSONObject response = NetworkModel.api("/v1/ai/embeddings", "POST", rt.account.token(), new JSONObject().put("model", "torritra-embedding").put("input", new JSONArray().put(input)).put("input_type", "passage")); rt.store.saveEmbedding(candidate.id, candidate.revision, response.getJSONArray("data").getJSONObject(0).getJSONArray("embedding").toString()); }
            // The point and list are re-read after the embeddings are saved, so the ranking sees
            // the new vectors.
            return new SemanticIndex(this).related(rt.store.get(point.id), rt.store.list(""));
        }, related -> {
            // Each candidate gets an open link and a confirm link; the chosen relation type is
            // stored by its label string, then a notice follows.
            for (PointStore.Point candidate : related) { LinearLayout item = col(); item.addView(link(candidate.title, () -> open(candidate.id))); item.addView(link("确认关系", () -> choose("关系类型", new String[]{"相关", "支持", "反驳", "延伸"}, relation -> db(() -> { rt.store.relation(point.id, candidate.id, new String[]{"相关", "支持", "反驳", "延伸"}[relation]); return true; }, ignored -> notice("已记录关系"))))); panel.addView(item); }
        }));
    }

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
                choose("分层质量评估 · 领域", domains, chosen -> {
                    String domain = domains[chosen]; List<PointStore.Point> points = groups.get(domain);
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
                    show(new AlertDialog.Builder(this).setTitle("区域质量").setView(layout).setNegativeButton("取消", null)
                        .setPositiveButton("保存评价", (dialog, which) -> db(() -> { rt.store.review(domain, quality.getSelectedItemPosition() + 1, comment.getText().toString()); return true; }, ok -> notice("已保存评价，不自动修改归属"))).create());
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
     * The button spans the width at a fixed 48dp height.
     */
    private Button primary(String text, Runnable action) { Button b = link(text, action); b.setTextColor(0xffffffff); b.setBackground(round(ACCENT, 12)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)); p.setMargins(0, dp(12), 0, dp(6)); b.setLayoutParams(p); return b; }
    private GradientDrawable round(int color, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
    /**
     * The card is added to parent here and returned for filling.
     */
    private LinearLayout card(LinearLayout parent) { LinearLayout c = col(); c.setPadding(dp(16), dp(12), dp(16), dp(12)); c.setBackground(round(CARD, 12)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.setMargins(dp(16), dp(8), dp(16), dp(8)); parent.addView(c, p); return c; }
    /**
     * Zero height with weight 1 makes the scroll view take the parent's remaining vertical space;
     * callers add content to the returned inner column.
     */
    private LinearLayout scroll(LinearLayout parent) { ScrollView s = new ScrollView(this); s.setFillViewport(false); LinearLayout c = col(); c.setPadding(0, dp(8), 0, dp(24)); s.addView(c); parent.addView(s, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)); return c; }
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
