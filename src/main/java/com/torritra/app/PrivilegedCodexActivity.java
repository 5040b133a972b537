/*
 * An Android screen that lets the phone drive a Codex session on a chosen Mac through a shared
 * client object, building its whole view tree in code. The activity registers one observer with
 * the client on resume and removes it on pause, and every JSON snapshot the client pushes goes
 * through render, which sets the status line and button states, clears an accepted draft, and
 * rebuilds the message list and approval buttons when their JSON text changes. The device, session
 * and model pickers read lists from the last stored snapshot and pass the chosen id back to the
 * client. Pending requests open either a question form or an allow/deny dialog, and each reply
 * goes back through client.answer.
 */
package com.torritra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PrivilegedCodexActivity extends Activity {
    private static final int INK = 0xffeeeeee, MUTED = 0xffaaaaaa;
    /**
     * Kept as one field so attach and detach get the same object; writing this::render at each
     * call could create a different instance, and detach would then not match it.
     */
    private final Consumer<JSONObject> observer = this::render;
    private PrivilegedCodexClient client;
    private ScrollView scroll;
    private LinearLayout messages, approvals;
    private EditText draft;
    private Button select, model, send, stop, disconnect, newThread;
    private TextView status;
    /**
     * Holds the last snapshot for the pickers; before the first render it is an empty object, so
     * every list lookup returns null and the pickers show no entries.
     */
    private JSONObject state = new JSONObject();
    /**
     * The JSON text of the last drawn items and approvals; equal text skips rebuilding the views,
     * and an empty start matches a missing array so nothing is drawn for it.
     */
    private String itemSignature = "", approvalSignature = "";
    /**
     * -1 marks that no snapshot has arrived yet, so the first render only records the counter and
     * never clears the draft.
     */
    private int acceptance = -1;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        client = PrivilegedCodexClient.get(this);
        getWindow().setStatusBarColor(Color.BLACK); getWindow().setNavigationBarColor(Color.BLACK);
        LinearLayout root = column(); root.setPadding(dp(14), dp(12), dp(14), dp(8)); root.setBackgroundColor(Color.BLACK);
        setContentView(root);
        root.addView(text("特权 Codex", 24));
        status = text("正在检查账号和设备…", 13); status.setTextColor(MUTED); root.addView(status);
        LinearLayout bar = row(); root.addView(bar);
        bar.addView(button("选择 Mac", this::chooseDevices));
        select = button("选择会话", this::chooseThreads); bar.addView(select);
        newThread = button("新建", client::newThread); bar.addView(newThread);
        LinearLayout second = row(); root.addView(second);
        model = button("模型", this::chooseModels); second.addView(model);
        stop = button("停止", client::interrupt); second.addView(stop);
        disconnect = button("断开", client::disconnect); second.addView(disconnect);
        scroll = new ScrollView(this); messages = column(); scroll.addView(messages);
        // Height 0 with weight 1 makes the message area take whatever height the fixed rows leave.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        approvals = column(); root.addView(approvals);
        draft = new EditText(this); draft.setTextColor(INK); draft.setHintTextColor(MUTED);
        draft.setHint("说话或输入，确认后发送给 Codex");
        draft.setMinLines(1); draft.setMaxLines(5); draft.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        root.addView(draft, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout actions = row(); root.addView(actions);
        actions.addView(button("语音输入", this::dictate));
        // The text is read at click time and not cleared here; the draft is cleared only in
        // render, once the host reports it as accepted.
        send = button("发送", () -> client.submit(draft.getText().toString())); actions.addView(send);
        root.addView(text("手机后台只暂停刷新。指令不会自动重发；Mac 需开启特权 Codex 权限。", 11));
        // Restores the text stored under the same key in onSaveInstanceState.
        if (saved != null) draft.setText(saved.getString("codexDraft", ""));
    }
    @Override protected void onResume() { super.onResume(); client.attach(observer); client.loadDevices(); }
    @Override protected void onPause() { client.detach(observer); super.onPause(); }
    @Override protected void onSaveInstanceState(Bundle saved) { saved.putString("codexDraft", draft.getText().toString()); super.onSaveInstanceState(saved); }

    private void render(JSONObject next) {
        // Snapshots arriving while the activity is closing are dropped so its views are not
        // touched.
        if (isFinishing() || isDestroyed()) return;
        state = next; status.setText(next.optString("status"));
        // One flag gates session choice, new session and model choice together.
        boolean idle = next.optBoolean("canSelect"); select.setEnabled(idle); newThread.setEnabled(idle); model.setEnabled(idle);
        send.setEnabled(next.optBoolean("canSend")); stop.setEnabled(next.optBoolean("ready") && next.optBoolean("running"));
        disconnect.setEnabled(next.optBoolean("connected"));
        int nextAcceptance = next.optInt("acceptance");
        // Clear the draft once the host has accepted exactly this text.
        if (acceptance != -1 && nextAcceptance != acceptance && draft.getText().toString().trim().equals(next.optString("accepted"))) draft.setText("");
        // Example: the counter goes from 3 to 4 and the trimmed draft equals the accepted text, so
        // the draft is emptied; if the user edited the draft in between, the texts differ and it
        // is kept.
        acceptance = nextAcceptance;
        JSONArray items = next.optJSONArray("items"); String signature = items == null ? "" : items.toString();
        if (!signature.equals(itemSignature)) {
            // Only follow new messages if the user was already near the bottom.
            itemSignature = signature; boolean nearBottom = scroll.getChildAt(0).getHeight() - scroll.getScrollY() - scroll.getHeight() < dp(120);
            // Example at density 1: content 2000 px, scrollY 1100 and viewport 800 leave 100 px
            // below, under the 120 px threshold, so the list follows new messages.
            messages.removeAllViews();
            if (items != null) for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i); if (item == null) continue;
                String type = item.optString("type");
                // Any type not named here falls back to the generic record label.
                String label = type.equals("userMessage") ? "你" : type.equals("agentMessage") ? "Codex" : type.equals("commandExecution") ? "执行命令" : type.equals("fileChange") ? "文件变更" : "任务记录";
                String body = item.optString("text"); TextView view = text(label + "\n" + body, 15); view.setTextIsSelectable(true);
                view.setPadding(0, dp(10), 0, dp(10)); messages.addView(view);
            }
            // Posting defers the scroll until the new children have been laid out, so it reaches
            // the real bottom.
            if (nearBottom) scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
        }
        JSONArray pending = next.optJSONArray("approvals"); signature = pending == null ? "" : pending.toString();
        if (!signature.equals(approvalSignature)) {
            approvalSignature = signature; approvals.removeAllViews();
            // Each button captures its own request object, so tapping it opens the dialog for that
            // request.
            if (pending != null) for (int i = 0; i < pending.length(); i++) { JSONObject req = pending.optJSONObject(i); if (req != null) approvals.addView(button("需要确认 · 查看详情", () -> approval(req))); }
        }
    }

    /**
     * Only entries of kind "mac" are listed; offline ones are still listed with a suffix. titles
     * and ids stay parallel so the dialog index w picks the matching id, and an empty list shows a
     * message with a refresh button instead.
     */
    private void chooseDevices() {
        JSONArray devices = state.optJSONArray("devices"); List<String> titles = new ArrayList<>(), ids = new ArrayList<>();
        if (devices != null) for (int i = 0; i < devices.length(); i++) { JSONObject d = devices.optJSONObject(i); if (d != null && d.optString("kind").equals("mac")) { titles.add(d.optString("name") + (d.optBoolean("online") ? "" : " · 离线")); ids.add(d.optString("id")); } }
        (ids.isEmpty() ? new AlertDialog.Builder(this).setMessage("暂无已绑定的 Mac。请先在 Mac 绑定同一账号并开启特权 Codex 权限，然后刷新。 ").setPositiveButton("刷新", (d,w) -> client.loadDevices())
                : new AlertDialog.Builder(this).setTitle("选择 Mac").setItems(titles.toArray(new String[0]), (d,w) -> client.connect(ids.get(w))).setNeutralButton("刷新", (d,w) -> client.loadDevices())).show();
    }

    /**
     * Titles fall back from name to preview to a default label; with no sessions the dialog shows
     * only its title and the refresh button.
     */
    private void chooseThreads() {
        JSONArray threads = state.optJSONArray("threads"); List<String> titles = new ArrayList<>(), ids = new ArrayList<>();
        if (threads != null) for (int i = 0; i < threads.length(); i++) { JSONObject t = threads.optJSONObject(i); if (t == null) continue; String name = t.isNull("name") ? "" : t.optString("name"), preview = t.isNull("preview") ? "" : t.optString("preview"); titles.add((!name.isEmpty() ? name : !preview.isEmpty() ? preview : "Codex 会话") + "\n" + t.optString("cwd")); ids.add(t.optString("id")); }
        new AlertDialog.Builder(this).setTitle("选择同一个会话即可与 iPhone / Watch 接续").setItems(titles.toArray(new String[0]), (d,w) -> client.selectThread(ids.get(w))).setNeutralButton("刷新", (d,w) -> client.listThreads()).show();
    }
    /**
     * Position 0 is the default row with an empty id, and hidden models are skipped, so index w
     * lines up with ids including that first row.
     */
    private void chooseModels() {
        JSONArray models = state.optJSONArray("models"); List<String> titles = new ArrayList<>(), ids = new ArrayList<>(); titles.add("沿用会话 / 主机默认"); ids.add("");
        if (models != null) for (int i = 0; i < models.length(); i++) { JSONObject m = models.optJSONObject(i); if (m != null && !m.optBoolean("hidden")) { titles.add(m.optString("displayName", m.optString("model"))); ids.add(m.optString("model")); } }
        new AlertDialog.Builder(this).setTitle("下一条指令使用的模型").setItems(titles.toArray(new String[0]), (d,w) -> client.selectModel(ids.get(w))).show();
    }

    private void approval(JSONObject request) {
        try {
            // get throws when there is no id, which lands in the catch and shows the toast;
            // toString lets numeric and string ids both become text.
            String id = request.get("id").toString(); JSONObject p = request.optJSONObject("params"); if (p == null) p = new JSONObject();
            LinearLayout box = column(); box.setPadding(dp(16), 0, dp(16), 0); ScrollView view = new ScrollView(this); view.addView(box);
            // Builds one field per question, keyed by question id in insertion order; option
            // buttons copy their label into the field, and secret questions get a masked input
            // type.
            if (request.optString("method").equals("item/tool/requestUserInput")) {
                JSONArray questions = p.optJSONArray("questions"); Map<String,EditText> fields = new LinkedHashMap<>();
                if (questions != null) for (int i=0;i<questions.length();i++) { JSONObject q=questions.getJSONObject(i); box.addView(text(q.optString("question"),16)); EditText f=new EditText(this); f.setTextColor(INK); if(q.optBoolean("isSecret")) f.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); JSONArray opts=q.optJSONArray("options"); if(opts!=null) for(int j=0;j<opts.length();j++){JSONObject o=opts.getJSONObject(j); String label=o.optString("label"); box.addView(button(label+" "+o.optString("description"), () -> f.setText(label)));} box.addView(f); fields.put(q.getString("id"), f); }
                AlertDialog d = new AlertDialog.Builder(this).setTitle("Codex 需要回答").setView(view).setNegativeButton("稍后", null).setPositiveButton("提交", null).create();
                // The submit listener is replaced once the dialog is shown so an empty field keeps
                // the dialog open with an error; the default handler would dismiss it. The reply
                // has the shape answers → question id → answers array.
                d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> {
                    try { JSONObject answers=new JSONObject(); for(Map.Entry<String,EditText> e:fields.entrySet()){String a=e.getValue().getText().toString().trim(); if(a.isEmpty()){e.getValue().setError("请填写回答");return;}
                        // Any failure while building the reply is ignored and the dialog stays
                        // open.
                        answers.put(e.getKey(), new JSONObject().put("answers", new JSONArray().put(a)));} client.answer(id, new JSONObject().put("answers",answers)); d.dismiss(); } catch(Exception failure){}
                })); d.show();
            } else {
                // Any other method shows its params as JSON indented by two spaces.
                TextView detail = text(p.toString(2), 14); detail.setTextIsSelectable(true); box.addView(detail);
                // The later button closes without answering, so the request and its button remain.
                new AlertDialog.Builder(this).setTitle("Codex 请求执行操作").setView(view).setNegativeButton("拒绝", (d,w) -> decision(id,false)).setPositiveButton("允许这一次", (d,w) -> decision(id,true)).setNeutralButton("稍后", null).show();
            }
        } catch (Exception ignored) { Toast.makeText(this, "无法读取审批内容", Toast.LENGTH_LONG).show(); }
    }
    private void decision(String id, boolean accept) { try { client.answer(id, new JSONObject().put("decision", accept ? "accept" : "decline")); } catch (Exception ignored) {} }
    private void dictate() {
        // The request code must match the check in onActivityResult.
        try { startActivityForResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM).putExtra(RecognizerIntent.EXTRA_PROMPT, "说出给 Codex 的指令，确认后发送"), 81); }
        catch (ActivityNotFoundException e) { Toast.makeText(this, "设备未提供语音输入，请使用键盘麦克风或文字输入", Toast.LENGTH_LONG).show(); }
    }
    /**
     * Only the top recognition result is appended, on a new line when the draft already has text;
     * nothing is sent until the user presses send.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data); if (request == 81 && result == RESULT_OK && data != null) { ArrayList<String> r = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS); if (r != null && !r.isEmpty()) draft.append((draft.length()==0?"":"\n") + r.get(0)); } }
    private LinearLayout column(){LinearLayout v=new LinearLayout(this);v.setOrientation(LinearLayout.VERTICAL);return v;} private LinearLayout row(){LinearLayout v=column();v.setOrientation(LinearLayout.HORIZONTAL);return v;}
    private TextView text(String value,int sp){TextView v=new TextView(this);v.setText(value);v.setTextColor(INK);v.setTextSize(sp);return v;} private Button button(String value,Runnable action){Button b=new Button(this);b.setText(value);b.setTextColor(INK);b.setOnClickListener(ignored->action.run());return b;}
    /**
     * Rounds to the nearest pixel: 14 dp at density 2.625 gives 36.75 + 0.5, truncated to 37.
     */
    private int dp(int value){return (int)(value*getResources().getDisplayMetrics().density+0.5f);}
}
