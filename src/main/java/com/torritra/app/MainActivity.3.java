/*
 * The detail screen of a note-taking app for text and voice "points", plus the card builders used
 * to list them. open() records the chosen id in detailId and redraws; showDetail() then loads that
 * point and builds its cards (audio playback, classification, text, summary, facets, photos,
 * related items and a follow-up conversation). Edits, transcriptions, organizing and chat replies
 * write through rt.store and then call render() to rebuild. Slow store or network work goes
 * through db(), task() or rt.io. pageVersion lets a late load see that the page has changed since
 * it started.
 */
package com.torritra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private LinearLayout content;
    private SharedPreferences prefs;

    private TextView title;
    private Runtime rt;
    private MediaPlayer player;
    private SeekBar playbackSeek;
    private TextView playbackTime;
    private LinearLayout photoBody;
    /**
     * ARGB text colours: INK for headings and body text, MUTED for secondary lines, ACCENT for the
     * speaker/voice line.
     */
    private int INK = 0xfff2f2f7, MUTED = 0xff98989f, ACCENT = 0xff5e5ce6;
    /**
     * showDetail() takes a copy of this before its async load and drops the result if the value
     * has changed by the time it arrives.
     */
    private int pageVersion = 0;
    /**
     * Id of the point whose detail page is wanted; autoProcess() redraws only while this still
     * matches the point it worked on.
     */
    private String detailId = null;
    // Title views of each point currently on screen, keyed by point id.
    private final Map<String, List<TextView>> pointTitleViews = new HashMap<>();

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
            rt.store.addCandidate(point.id, local ? "vosk-model-small-cn-0.22" : "torritra-cloud-speech", text);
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
                rt.store.addCandidate(id, localRequested ? "vosk-model-small-cn-0.22" : "torritra-cloud-speech", text);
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
}
