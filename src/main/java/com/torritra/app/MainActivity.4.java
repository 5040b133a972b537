/*
 * Wires the main screen's actions for stored ideas: retrying an unanswered chat question, per-idea
 * operations from a detail menu, cloud upload, an isolated test mode with sample data, the models
 * and settings page, choosing a usage mode, and account sign-in. Most actions pass slow work to
 * task or db as one lambda and a follow-up, usually a re-render or a notice, as a second lambda.
 * Fields such as detailId, tab, testMode, the two camera states and downloadFuture carry state
 * between these handlers and render. Most cloud actions first call requireCloud and stop when it
 * returns false.
 */
package com.torritra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import java.io.IOException;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private int INK = 0xfff2f2f7;
    private int MUTED = 0xff98989f;

    /**
     * Checked by switchTestMode, which refuses to switch while a recording is in progress.
     */
    private final AudioCapture capture = new AudioCapture();
    private Runtime rt;
    private SharedPreferences prefs;
    private LinearLayout content;
    private int tab = 0;
    /**
     * Id of the idea whose detail menu acts on it; trashing that idea resets it to null and sets
     * tab to 1, so the next render does not show the removed idea.
     */
    private String detailId = null;
    private boolean busy = false;
    /**
     * Read by workKey, upload, testData and the settings page; switchTestMode changes it only by
     * writing the "testMode" preference and recreating the activity.
     */
    private boolean testMode;
    /**
     * Holds the running speech-model download so the same button can cancel it; it is null until
     * the first download starts.
     */
    private Future<?> downloadFuture;

    /**
     * Both camera states are replaced with fresh ones after test data changes.
     */
    private UniverseScene.State universeCamera = new UniverseScene.State();
    private UniverseScene.State mindCamera = new UniverseScene.State();

    /**
     * Re-asks the model only when the stored conversation ends with a user message, sends at most
     * the last 12 messages, and stores the answer as an assistant message. On success the saved
     * reply draft for this idea is removed.
     */
    private void retryReply(PointStore.Point p) {
        if (!requireCloud()) return;
        task("正在重试…", () -> {
            JSONArray ms = rt.store.rows("conversation", p.id);
            // An empty conversation, or one whose last message is already from the assistant, has
            // nothing to retry, so the work fails with an IOException instead of calling the
            // network.
            if (ms.length() == 0 || !ms.getJSONObject(ms.length() - 1).optString("role").equals("user")) throw new IOException("没有等待重试的问题");
            JSONArray messages = new JSONArray();
            // The window starts at max(0, length − 12): with 20 stored messages it sends indices 8
            // to 19, and with 5 it sends all of them from index 0.
            for (int index = Math.max(0, ms.length() - 12); index < ms.length(); index++) messages.put(new JSONObject().put("role", ms.getJSONObject(index).getString("role")).put("content", ms.getJSONObject(index).getString("text")));
            // The idea is reloaded from the store so the prompt uses its current context, not the
            // possibly stale copy passed in.
            JSONObject chat = NetworkModel.chat(rt.account.token(), languageModel(), "基于想法与图片内容继续思考：" + rt.store.get(p.id).context(), messages);
            // The reply is tagged with the model named in the response, or with languageModel()
            // when the response has no "model" field.
            rt.store.message(p.id, "assistant", NetworkModel.responseText(chat), chat.optString("model", languageModel()));
            return true;
        }, ignored -> { prefs.edit().remove("replyDraft." + p.id).apply(); render(); });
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
        // exit button added next keeps its full width at the right. The -1 height is MATCH_PARENT.
        bar.addView(actions, new LinearLayout.LayoutParams(0, -1, 1));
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
        if (!rt.account.token().isEmpty()) { new AlertDialog.Builder(this).setTitle(rt.account.name()).setMessage("已登录点界账户。登录版在保留照片后自动调用云端图片理解。原音与想法支持手动上传与下载同步。").setNegativeButton("返回", null).setPositiveButton("退出登录", (dialog, which) -> {
            // The token is copied before the account is cleared, so the interface logs out at once
            // while the network logout still uses the old token on the io executor; any failure
            // there is ignored.
            String token = rt.account.token(); rt.account.clear(); render(); rt.io.execute(() -> { try { NetworkModel.logout(token); } catch (Exception ignored) {} });
        }).show(); return; }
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
            task("正在登录…", () -> { rt.account.save(NetworkModel.login(value, secret)); return true; }, ignored2 -> {
                prefs.edit().putBoolean("cloud", true).putBoolean("configured", true).apply(); dialog.dismiss(); render(); rt.photos.resumePending();
            });
        });
    }
}
