/*
 * Keeps one app-wide session that drives a remote Codex process on a chosen Mac over HTTPS. It
 * gets a grant token for a device, polls an events endpoint every two seconds, and sends
 * newline-terminated JSON-RPC messages as base64 chunks to an input endpoint. Output bytes are
 * split into JSON lines, then either matched to a waiting callback by id or applied as
 * notifications that update thread, turn, item and approval state. Work is queued on one
 * single-threaded executor, and after each task publish() posts a copied snapshot to the attached
 * listener on the main thread. A grant only becomes usable after a "ready" frame leads to
 * initialize and the initialized notification.
 */
package com.torritra.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class PrivilegedCodexClient {
    private static PrivilegedCodexClient instance;
    /**
     * The single scheduler thread runs polling and every execute() task in sequence, so the
     * session fields below are changed on that thread one task at a time.
     */
    private final Context context; private final ScheduledExecutorService io = Executors.newSingleThreadScheduledExecutor();
    private final Handler main = new Handler(Looper.getMainLooper()); private volatile Consumer<JSONObject> listener; private ScheduledFuture<?> polling;
    /**
     * An empty string means "none" for each of these, and the code checks with isEmpty(): no grant
     * token, no device, no open thread, no active turn, no chosen model.
     */
    private String owner = "", token = "", device = "", thread = "", turn = "", selectedModel = "";
    private String status = "请登录特权账号并选择 Mac";
    /**
     * Holds partial output bytes between frames, so a JSON line split across two output frames is
     * only handed to receive() once it is complete.
     */
    private final CodexJSONLines buffer = new CodexJSONLines();
    private String lastAccepted = "";
    private int acceptance = 0;
    /**
     * Remembers finished turn ids, so a turn/start reply that arrives after that turn's
     * turn/completed notification does not mark the session as running again.
     */
    private final Set<String> completedTurns = new HashSet<>();
    /**
     * cursor is the event-stream position sent on each poll; sequence numbers the outgoing request
     * ids.
     */
    private boolean ready, busy, running, pending; private int cursor = 0, sequence = 0;
    private JSONArray devices = new JSONArray(), threads = new JSONArray(), models = new JSONArray();
    /**
     * Insertion-ordered so cards keep display order; card() caps it at 300 by evicting the oldest.
     */
    private final LinkedHashMap<String, JSONObject> items = new LinkedHashMap<>();
    private final LinkedHashMap<String, JSONObject> approvals = new LinkedHashMap<>();
    /**
     * Both maps are keyed by request id; a reply consumes its callback, and an expired deadline
     * drops the callback without calling it.
     */
    private final Map<String, Consumer<JSONObject>> replies = new HashMap<>(); private final Map<String, Long> deadlines = new HashMap<>();

    /**
     * Stores the application context so the process-wide instance does not keep a shorter-lived
     * context alive.
     */
    static synchronized PrivilegedCodexClient get(Context context) {
        if (instance == null) instance = new PrivilegedCodexClient(context.getApplicationContext());
        return instance;
    }

    private PrivilegedCodexClient(Context context) { this.context = context; }

    /**
     * Starts at most one repeating poll task, with two seconds between the end of one run and the
     * start of the next. It also queues an immediate publish so a newly attached listener gets the
     * current state without waiting.
     */
    synchronized void attach(Consumer<JSONObject> listener) {
        this.listener = listener;
        if (polling == null || polling.isCancelled())
            polling = io.scheduleWithFixedDelay(() -> {
                // Account checks run first so a sign-out or account switch clears the session
                // before any poll. Polling needs a grant token, and publish still runs after a
                // failure so the new status reaches the screen.
                try { checkAccount(); if (!token.isEmpty()) poll(); checkTimeouts(); } catch (Exception e) { fail(e); }
                publish();
            }, 0, 2, TimeUnit.SECONDS);
        io.execute(this::publish);
    }

    /**
     * Only the listener currently attached can stop polling, so a late detach from an older screen
     * leaves a newer screen's polling running.
     */
    synchronized void detach(Consumer<JSONObject> listener) {
        if (this.listener == listener) {
            this.listener = null; if (polling != null) polling.cancel(false); polling = null;
        }
    }

    /**
     * Needs both a stored account token and the "cloud" preference. Without either, it drops the
     * session, owner and every list before throwing, so the screen shows nothing from a previous
     * account.
     */
    private AccountSession account() throws IOException {
        AccountSession current = new AccountSession(context);
        if (current.token().isEmpty()
            || !context.getSharedPreferences("torritra", Context.MODE_PRIVATE).getBoolean("cloud", false)) {
            reset(); owner = ""; devices = new JSONArray(); threads = new JSONArray(); models = new JSONArray();
            throw new IOException("请先登录并开启登录版云端功能");
        }
        return current;
    }

    /**
     * An empty owner means no account has been seen yet. A different account id wipes the session
     * and lists, records the new owner, and throws so the current task stops.
     */
    private void checkAccount() throws Exception {
        AccountSession current = account();
        if (!owner.isEmpty() && !owner.equals(current.id())) {
            reset(); devices = new JSONArray(); threads = new JSONArray(); models = new JSONArray();
            status = "账号已切换，请重新连接"; owner = current.id();
            throw new IOException(status);
        }
        owner = current.id();
    }

    /**
     * Every request checks the account again first, so a sign-out between queued tasks stops
     * network calls that would use stale state.
     */
    private JSONObject api(String endpoint, String method, String token, JSONObject body) throws Exception {
        checkAccount();
        return NetworkModel.api(endpoint, method, token, body);
    }

    void loadDevices() {
        execute(() -> {
            checkAccount(); devices = api("/v1/terminal/devices", "GET", account().token(), null).optJSONArray("devices");
            if (devices == null) devices = new JSONArray();
        });
    }

    void connect(String identifier) {
        execute(() -> {
            // reset() runs first so replies and events from an earlier grant cannot mix with the
            // new one; if the grant request throws, fail() clears busy.
            checkAccount(); reset(); busy = true; device = identifier; owner = account().id();
            token = api("/v1/terminal/codex/android/grants", "POST", account().token(), new JSONObject().put("device", identifier)).getString("token");
            status = "已连接 Mac · 特权 HTTPS"; busy = false;
        });
    }

    void disconnect() {
        execute(() -> {
            // The device id is saved before reset() clears it, because the DELETE needs it. The
            // revoke uses the account token, not the grant token.
            String previous = device; reset();
            if (!previous.isEmpty()) api("/v1/terminal/codex/android/grants/" + previous, "DELETE", account().token(), null);
            status = "已断开本机连接；已执行操作不会撤销";
        });
    }

    /**
     * Clearing replies and deadlines means callbacks from an old grant never run. Owner, device
     * lists, selected model and status are kept.
     */
    private void reset() {
        token = ""; device = ""; thread = ""; turn = ""; buffer.reset(); completedTurns.clear(); cursor = 0; ready = false; busy = running = pending = false; replies.clear(); deadlines.clear(); items.clear(); approvals.clear();
    }

    private interface Work { void run() throws Exception; }

    /**
     * Any exception becomes a status through fail(), and publish always follows, so every queued
     * action is reflected on screen once.
     */
    private void execute(Work work) {
        io.execute(() -> { try { work.run(); } catch (Exception e) { fail(e); } publish(); });
    }

    private void fail(Exception e) {
        busy = false; String reason = e instanceof NetworkModel.ServiceException ? ((NetworkModel.ServiceException) e).reason : "";
        if (reason.equals("codex_privilege_required")) status = "此账号没有本机 Codex 特权";
        else if (reason.equals("enable_watch_codex_on_mac")) status = "请先在 Mac 开启特权 Codex 权限和远程连接";
        else if (reason.equals("device_offline")) status = "Mac 离线，请检查本机远程连接";
        else status = e.getMessage() == null ? "连接失败" : e.getMessage();
        // && binds tighter than ||, so a reset happens for a service error with status 401, 403 or
        // 409, or for any error once the cloud preference is off.
        if (e instanceof NetworkModel.ServiceException && Arrays.asList(401,403,409).contains(((NetworkModel.ServiceException) e).status) || !context.getSharedPreferences("torritra",Context.MODE_PRIVATE).getBoolean("cloud",false)) reset();
    }

    /**
     * The message ends with a newline, the line delimiter the receiving side splits on, and is
     * sent in slices of up to 16384 bytes, each with its own UUID. A 40000-byte message goes out
     * as 16384, 16384 and 7232 bytes. If any slice fails, the token is cleared so nothing more is
     * sent, and the message is never retried.
     */
    private void send(JSONObject message) throws Exception {
        if (token.isEmpty()) throw new IOException("请重新连接 Mac");
        byte[] data = (message.toString() + "\n").getBytes(StandardCharsets.UTF_8);
        try {
            for (int offset = 0; offset < data.length; offset += 16384) {
                byte[] slice = java.util.Arrays.copyOfRange(data, offset, Math.min(data.length, offset + 16384));
                api("/v1/terminal/codex/input", "POST", token, new JSONObject().put("id", UUID.randomUUID().toString()).put("data", Base64.encodeToString(slice, Base64.NO_WRAP)));
            }
        } catch (Exception error) { token = ""; ready = false; pending = false; throw new IOException("发送未确认，不会自动重发。请重新连接并核对原会话。", error); }
    }

    private void rpc(String method, JSONObject params, Consumer<JSONObject> callback) throws Exception {
        // Ids run "android-1", "android-2" and so on. The callback and a 45-second deadline are
        // stored before sending, so if send throws, the entry stays until checkTimeouts drops it.
        String id = "android-" + ++sequence; replies.put(id, callback); deadlines.put(id, System.currentTimeMillis() + 45000);
        send(new JSONObject().put("id", id).put("method", method).put("params", params));
    }

    private void checkTimeouts() {
        long now = System.currentTimeMillis();
        // Iterates over a copy of the keys so expired entries can be removed during the loop. A
        // reply that arrives later finds no callback and does nothing.
        for (String id : new ArrayList<>(deadlines.keySet())) if (deadlines.get(id) < now) { deadlines.remove(id); replies.remove(id); busy = pending = false; status = "请求超时，请先核对会话，不会自动重发指令"; }
    }

    private void poll() throws Exception {
        // Events are fetched from the saved cursor, which moves past this batch before its frames
        // are handled, so a frame that throws is not fed in again by the next poll. If the
        // response has no cursor, the old one is kept and the next poll asks from the same
        // position.
        JSONObject response = api("/v1/terminal/codex/events?cursor=" + cursor, "GET", token, null);
        JSONArray frames = response.optJSONArray("frames"); cursor = response.optInt("cursor", cursor);
        if (frames != null) for (int index = 0; index < frames.length(); index++) {
            JSONObject frame = frames.getJSONObject(index); String type = frame.optString("type");
            // Initialize is sent only while not ready. Its callback sends the id-less initialized
            // notification, then sets ready before listing threads, because listThreadsNow does
            // nothing until ready is true.
            if (type.equals("ready") && !ready) rpc("initialize", new JSONObject().put("clientInfo", new JSONObject().put("name", "torritra_android").put("version", BuildVersion.name(context))), ignored -> { try { send(new JSONObject().put("method", "initialized")); ready = true; status = "请选择历史会话或新建对话"; listThreadsNow(); listModelsNow(); } catch (Exception e) { fail(e); } });
            else if (type.equals("output")) for (String line : buffer.accept(Base64.decode(frame.getString("data"), Base64.NO_WRAP))) receive(new JSONObject(line));
            else if (type.equals("closed")) { token = ""; ready = false; status = frame.optString("error", "Mac 通道已关闭，请重新连接"); }
        }
    }

    void listThreads() { execute(this::listThreadsNow); }
    /**
     * Asks for the 30 most recently updated threads with empty source and provider filters; a
     * missing data array becomes an empty list.
     */
    private void listThreadsNow() throws Exception { if (ready) rpc("thread/list", new JSONObject().put("limit", 30).put("sortKey", "updated_at").put("sourceKinds", new JSONArray()).put("modelProviders", new JSONArray()), result -> { threads = result.optJSONArray("data"); if (threads == null) threads = new JSONArray(); }); }
    private void listModelsNow() throws Exception { rpc("model/list", new JSONObject().put("limit", 100), result -> { models = result.optJSONArray("data"); if (models == null) models = new JSONArray(); }); }
    void selectModel(String model) { execute(() -> { if (canSendOrSelect()) selectedModel = model; }); }
    /**
     * Selecting, starting or sending is allowed only when initialized, idle, not running, with no
     * unanswered request and no open approval.
     */
    private boolean canSendOrSelect() { return ready && !busy && !running && !pending && approvals.isEmpty(); }

    /**
     * Resumes without turns; history() then loads the last 20 turns separately.
     */
    void selectThread(String identifier) { execute(() -> { if (!canSendOrSelect()) return; busy = true; rpc("thread/resume", new JSONObject().put("threadId", identifier).put("excludeTurns", true), result -> { installThread(result); try { history(); } catch (Exception e) { fail(e); } }); }); }
    void newThread() { execute(() -> { if (!canSendOrSelect()) return; busy = true; JSONObject params = new JSONObject(); if (!selectedModel.isEmpty()) params.put("model", selectedModel); rpc("thread/start", params, this::installThread); }); }
    /**
     * A thread whose status type is "active" counts as running, which blocks sending until
     * turn/completed arrives.
     */
    private void installThread(JSONObject result) { JSONObject value = result.optJSONObject("thread"); thread = value == null ? "" : value.optString("id"); items.clear(); approvals.clear(); busy = pending = false; turn = ""; running = value != null && value.optJSONObject("status") != null && value.optJSONObject("status").optString("type").equals("active"); status = running ? "会话正在运行" : "可以发送指令"; }

    private void history() throws Exception {
        if (thread.isEmpty()) return; busy = true;
        rpc("thread/turns/list", new JSONObject().put("threadId", thread).put("limit", 20).put("itemsView", "full").put("sortDirection", "desc"), result -> {
            JSONArray turns = result.optJSONArray("data");
            // Turns arrive newest first, so walking backwards adds the oldest cards first. When
            // several turns are in progress, the newest one's id is kept because it is assigned
            // last.
            if (turns != null) for (int i = turns.length() - 1; i >= 0; i--) {
                JSONObject turn = turns.optJSONObject(i); if (turn == null) continue;
                JSONArray values = turn.optJSONArray("items");
                if (values != null) for (int j = 0; j < values.length(); j++) card(values.optJSONObject(j));
                if (turn.optString("status").equals("inProgress")) this.turn = turn.optString("id");
            }
            busy = false;
        });
    }

    void submit(String text) {
        execute(() -> {
            // Whitespace is trimmed, and the call quietly does nothing when the gate is closed, no
            // thread is open, or the text is empty.
            String submitted = text.trim(); if (!canSendOrSelect() || thread.isEmpty() || submitted.isEmpty()) return;
            // The limit is 61440 UTF-8 bytes; a 30000-character Chinese text, at 3 bytes per
            // character, gives 90000 bytes and is refused.
            if (submitted.getBytes(StandardCharsets.UTF_8).length > 60 * 1024) throw new IOException("指令过长，请分段发送"); pending = true;
            JSONObject params = new JSONObject().put("threadId", thread).put("input", new JSONArray().put(new JSONObject().put("type", "text").put("text", submitted)));
            if (!selectedModel.isEmpty()) params.put("model", selectedModel);
            // The turn is marked running unless its completion was already seen. The acceptance
            // counter goes up on every accepted submit, so the same text sent twice still counts
            // as a new acceptance.
            rpc("turn/start", params, result -> { pending = false; JSONObject value = result.optJSONObject("turn"); turn = value == null ? "" : value.optString("id"); running = !completedTurns.contains(turn); lastAccepted = submitted; acceptance++; status = running ? "Codex 正在处理" : "已完成"; });
        });
    }

    /**
     * Not tied to canSendOrSelect, so a running turn can be interrupted; the reply is ignored.
     */
    void interrupt() { execute(() -> { if (ready && !thread.isEmpty() && !turn.isEmpty()) rpc("turn/interrupt", new JSONObject().put("threadId", thread).put("turnId", turn), ignored -> {}); }); }

    void answer(String requestId, JSONObject result) {
        // Replies with the request's original JSON-RPC id value. The approval is removed only
        // after send succeeds, so it stays open if sending throws.
        execute(() -> { JSONObject request = approvals.get(requestId); if (request == null || !ready) return; send(new JSONObject().put("id", request.get("id")).put("result", result)); approvals.remove(requestId); });
    }

    private void receive(JSONObject message) throws Exception {
        String method = message.optString("method"); JSONObject params = message.optJSONObject("params"); if (params == null) params = new JSONObject();
        if (!method.isEmpty()) {
            // Server requests that carry both a method and an id are kept as approvals only for
            // the three interactive kinds on the open thread. Every other request is answered at
            // once with error -32601, the JSON-RPC "method not found" code.
            if (message.has("id")) { if (params.optString("threadId").equals(thread) && Arrays.asList("item/commandExecution/requestApproval", "item/fileChange/requestApproval", "item/tool/requestUserInput").contains(method)) { approvals.put(message.get("id").toString(), message); status = "等待你的确认"; } else send(new JSONObject().put("id", message.get("id")).put("error", new JSONObject().put("code", -32601).put("message", "Unsupported interaction"))); return; }
            // Notifications for another thread are dropped; those with no threadId apply to the
            // current session.
            if (!params.optString("threadId").isEmpty() && !params.optString("threadId").equals(thread)) return;
            switch (method) {
                case "turn/started": running = true; JSONObject started = params.optJSONObject("turn"); if (started != null) turn = started.optString("id"); status = "Codex 正在处理"; break;
                // Completion also clears approvals and the turn id, because requests for a
                // finished turn can no longer be answered.
                case "turn/completed": JSONObject completed = params.optJSONObject("turn"); if (completed != null) completedTurns.add(completed.optString("id")); running = pending = false; approvals.clear(); turn = ""; status = "已完成"; break;
                case "serverRequest/resolved": approvals.remove(params.optString("requestId")); break;
                case "item/started": case "item/completed": card(params.optJSONObject("item")); break;
                case "item/agentMessage/delta": case "item/commandExecution/outputDelta":
                    String itemIdentifier = params.optString("itemId"); JSONObject item = items.get(itemIdentifier); if (item == null) item = new JSONObject().put("id", itemIdentifier).put("type", method.contains("agentMessage") ? "agentMessage" : "commandExecution");
                    // Streamed text is capped at the last 120000 characters: 119990 stored plus a
                    // 20-character delta keeps only the final 120000.
                    String text = item.optString("text") + params.optString("delta"); item.put("text", text.substring(Math.max(0, text.length() - 120000))); items.put(itemIdentifier, item); break;
                case "error": JSONObject error = params.optJSONObject("error"); status = error == null ? "Codex 返回错误" : error.optString("message"); break;
            } return;
        }
        // Anything without a method is a response. Its callback and deadline are removed first, so
        // an error reply also ends the wait without calling the callback.
        String id = message.optString("id"); Consumer<JSONObject> callback = replies.remove(id); deadlines.remove(id); JSONObject error = message.optJSONObject("error");
        if (error != null) { busy = pending = false; status = error.optString("message", "请求失败，请核对会话"); return; }
        if (callback != null) callback.accept(message.optJSONObject("result") == null ? new JSONObject() : message.optJSONObject("result"));
    }

    /**
     * Builds a display copy of an item with a "text" field chosen by type. Re-putting an existing
     * id updates it in place without moving it, because LinkedHashMap keeps the first insertion
     * order.
     */
    private void card(JSONObject item) {
        if (item == null || item.optString("id").isEmpty()) return;
        try {
            JSONObject value = new JSONObject(item.toString()); String type = item.optString("type"); String body = item.optString("text");
            // Each content part's text is followed by a newline; parts that are not objects add a
            // bare newline.
            if (type.equals("userMessage")) { StringBuilder inputText = new StringBuilder(); JSONArray content = item.optJSONArray("content"); if (content != null) for (int i = 0; i < content.length(); i++) inputText.append(content.optJSONObject(i) == null ? "" : content.optJSONObject(i).optString("text")).append('\n'); body = inputText.toString(); }
            else if (type.equals("commandExecution")) body = item.optString("command") + "\n" + item.optString("aggregatedOutput");
            else if (type.equals("fileChange")) body = item.optJSONArray("changes") == null ? "文件变更" : item.optJSONArray("changes").toString();
            // Past 300 entries, the earliest-inserted cards are evicted first.
            value.put("text", body); items.put(value.getString("id"), value); while (items.size() > 300) items.remove(items.keySet().iterator().next());
        } catch (Exception ignored) {}
    }

    private void publish() {
        try {
            JSONObject snapshot = new JSONObject().put("status", status).put("accepted", lastAccepted).put("acceptance", acceptance).put("connected", !token.isEmpty()).put("ready", ready).put("running", running).put("canSelect", canSendOrSelect()).put("canSend", canSendOrSelect() && !thread.isEmpty()).put("pending", pending).put("thread", thread).put("devices", devices).put("threads", threads).put("models", models).put("model", selectedModel).put("items", new JSONArray(items.values())).put("approvals", new JSONArray(approvals.values()));
            // Round-tripping through a string gives the listener its own copy, so later changes on
            // the io thread do not touch what the UI reads.
            JSONObject payload = new JSONObject(snapshot.toString()); Consumer<JSONObject> target = listener;
            // The check runs again on the main thread, so a snapshot queued before detach or
            // reattach is dropped rather than delivered to the wrong listener.
            if (target != null) main.post(() -> { if (listener == target) target.accept(payload); });
        } catch (Exception ignored) {}
    }
}
