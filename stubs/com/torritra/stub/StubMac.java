/*
 * Stand-in for the Mac that the terminal relay of StubServer reaches and for the Codex it runs there;
 * it is neither. It reads the JSON-RPC lines that the app sends and answers from what it has been sent:
 * the threads started on it, their turns and the texts submitted to them. A turn asks the app to
 * approve a command that echoes the submitted text; on approval the command's output is that text (the
 * stand-in runs nothing on this machine), on refusal nothing runs, and an agent message reports which.
 */
package com.torritra.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class StubMac {
  private static final String CWD = "/Users/stub";
  final String id;
  private final Map<String, JSONObject> threads = new LinkedHashMap<>();
  /** Each thread's turns, oldest first; a turn holds its items. */
  private final Map<String, List<JSONObject>> turns = new HashMap<>();
  /** Approval requests sent to the app and not yet answered, by request id. */
  private final Map<String, JSONObject> waiting = new HashMap<>();
  private int requests;

  StubMac(String id) { this.id = id; }

  JSONObject device() throws Exception { return new JSONObject().put("id", id).put("name", "Stand-in Mac").put("kind", "mac").put("online", true); }

  /** Answers one JSON-RPC message from the app with the messages to send back, in order. */
  synchronized List<JSONObject> receive(JSONObject message) throws Exception {
    List<JSONObject> out = new ArrayList<>();
    String method = message.optString("method");
    Object id = message.opt("id");
    JSONObject params = message.optJSONObject("params") == null ? new JSONObject() : message.optJSONObject("params");
    if (method.isEmpty()) {
      JSONObject request = id == null ? null : waiting.remove(id.toString());
      if (request != null) decided(request, message.optJSONObject("result"), out);
      return out;
    }
    if (id == null) return out;
    JSONObject thread = threads.get(params.optString("threadId"));
    if (thread == null && java.util.List.of("thread/resume", "thread/turns/list", "turn/start").contains(method)) { out.add(error(id, -32602, "thread not found")); return out; }
    JSONObject result = new JSONObject();
    switch (method) {
      case "initialize": result.put("userAgent", "stub-mac"); break;
      case "thread/list":
        List<JSONObject> recent = new ArrayList<>(threads.values());
        recent.sort((a, b) -> Long.compare(b.optLong("updatedAt"), a.optLong("updatedAt")));
        result.put("data", new JSONArray(recent.subList(0, Math.min(recent.size(), params.optInt("limit", 30))))); break;
      case "model/list": result.put("data", new JSONArray().put(new JSONObject().put("id", "stub").put("model", "stub").put("displayName", "Stand-in model").put("hidden", false))); break;
      case "thread/start":
        thread = new JSONObject().put("id", UUID.randomUUID().toString()).put("cwd", CWD).put("model", params.optString("model", "stub"))
            .put("createdAt", System.currentTimeMillis()).put("updatedAt", System.currentTimeMillis()).put("status", new JSONObject().put("type", "idle"));
        threads.put(thread.getString("id"), thread); turns.put(thread.getString("id"), new ArrayList<>());
        result.put("thread", thread); break;
      case "thread/resume":
        result.put("thread", thread); break;
      case "thread/turns/list":
        List<JSONObject> list = new ArrayList<>(turns.get(thread.getString("id")));
        if (params.optString("sortDirection").equals("desc")) java.util.Collections.reverse(list);
        result.put("data", new JSONArray(list.subList(0, Math.min(list.size(), params.optInt("limit", 20))))); break;
      case "turn/start":
        if (thread.getJSONObject("status").optString("type").equals("active")) { out.add(error(id, -32600, "a turn is already running")); return out; }
        start(id, thread, params, out); return out;
      case "turn/interrupt":
        for (String request : new ArrayList<>(waiting.keySet()))
          if (waiting.get(request).getJSONObject("turn").optString("id").equals(params.optString("turnId"))) completed(waiting.remove(request), "interrupted", out);
        break;
      default: out.add(error(id, -32601, "method not found: " + method)); return out;
    }
    out.add(0, new JSONObject().put("id", id).put("result", result));
    return out;
  }

  /** Starts a turn with the submitted text and asks the app to approve the command that echoes it. */
  private void start(Object id, JSONObject thread, JSONObject params, List<JSONObject> out) throws Exception {
    StringBuilder text = new StringBuilder();
    JSONArray input = params.optJSONArray("input");
    for (int i = 0; input != null && i < input.length(); i++) if (input.getJSONObject(i).optString("type").equals("text")) text.append(input.getJSONObject(i).optString("text"));
    String threadId = thread.getString("id");
    JSONObject turn = new JSONObject().put("id", UUID.randomUUID().toString()).put("status", "inProgress").put("items", new JSONArray());
    turns.get(threadId).add(turn);
    thread.put("status", new JSONObject().put("type", "active")).put("updatedAt", System.currentTimeMillis());
    if (!thread.has("preview")) thread.put("preview", text.toString());
    out.add(new JSONObject().put("id", id).put("result", new JSONObject().put("turn", new JSONObject().put("id", turn.getString("id")).put("status", "inProgress"))));
    out.add(notice("turn/started", threadId, new JSONObject().put("turn", new JSONObject().put("id", turn.getString("id")).put("status", "inProgress"))));
    item(thread, turn, new JSONObject().put("id", UUID.randomUUID().toString()).put("type", "userMessage")
        .put("content", new JSONArray().put(new JSONObject().put("type", "text").put("text", text.toString()))), out);
    String command = "echo '" + text.toString().replace("'", "'\\''") + "'";
    JSONObject execution = new JSONObject().put("id", UUID.randomUUID().toString()).put("type", "commandExecution").put("command", command).put("cwd", CWD).put("status", "inProgress").put("aggregatedOutput", "");
    turn.getJSONArray("items").put(execution);
    out.add(notice("item/started", threadId, new JSONObject().put("turnId", turn.getString("id")).put("item", execution)));
    String request = "mac-" + ++requests;
    waiting.put(request, new JSONObject().put("thread", thread).put("turn", turn).put("item", execution).put("text", text.toString()));
    out.add(new JSONObject().put("id", request).put("method", "item/commandExecution/requestApproval").put("params", new JSONObject()
        .put("threadId", threadId).put("turnId", turn.getString("id")).put("itemId", execution.getString("id")).put("command", command).put("cwd", CWD)));
  }

  /** The app's answer to an approval: the command's output or its refusal, an agent message, and the turn's end. */
  private void decided(JSONObject request, JSONObject result, List<JSONObject> out) throws Exception {
    JSONObject thread = request.getJSONObject("thread"), turn = request.getJSONObject("turn"), execution = request.getJSONObject("item");
    String threadId = thread.getString("id"), turnId = turn.getString("id"), text = request.getString("text");
    boolean accepted = result != null && result.optString("decision").startsWith("accept");
    if (accepted) {
      out.add(notice("item/commandExecution/outputDelta", threadId, new JSONObject().put("turnId", turnId).put("itemId", execution.getString("id")).put("delta", text + "\n")));
      execution.put("status", "completed").put("exitCode", 0).put("aggregatedOutput", text + "\n");
    } else execution.put("status", "declined");
    out.add(notice("item/completed", threadId, new JSONObject().put("turnId", turnId).put("item", execution)));
    String reply = accepted ? "已运行 " + execution.getString("command") + "，输出：" + text : "命令未获批准，没有运行。";
    JSONObject message = new JSONObject().put("id", UUID.randomUUID().toString()).put("type", "agentMessage").put("text", "");
    out.add(notice("item/started", threadId, new JSONObject().put("turnId", turnId).put("item", new JSONObject(message.toString()))));
    out.add(notice("item/agentMessage/delta", threadId, new JSONObject().put("turnId", turnId).put("itemId", message.getString("id")).put("delta", reply)));
    message.put("text", reply); turn.getJSONArray("items").put(message);
    out.add(notice("item/completed", threadId, new JSONObject().put("turnId", turnId).put("item", message)));
    completed(request, "completed", out);
  }

  private void completed(JSONObject request, String status, List<JSONObject> out) throws Exception {
    JSONObject thread = request.getJSONObject("thread"), turn = request.getJSONObject("turn");
    turn.put("status", status);
    thread.put("status", new JSONObject().put("type", "idle")).put("updatedAt", System.currentTimeMillis());
    out.add(notice("turn/completed", thread.getString("id"), new JSONObject().put("turn", new JSONObject().put("id", turn.getString("id")).put("status", status))));
  }

  private void item(JSONObject thread, JSONObject turn, JSONObject item, List<JSONObject> out) throws Exception {
    turn.getJSONArray("items").put(item);
    out.add(notice("item/started", thread.getString("id"), new JSONObject().put("turnId", turn.getString("id")).put("item", item)));
    out.add(notice("item/completed", thread.getString("id"), new JSONObject().put("turnId", turn.getString("id")).put("item", item)));
  }

  private static JSONObject notice(String method, String threadId, JSONObject params) throws Exception {
    return new JSONObject().put("method", method).put("params", params.put("threadId", threadId));
  }

  private static JSONObject error(Object id, int code, String message) throws Exception {
    return new JSONObject().put("id", id).put("error", new JSONObject().put("code", code).put("message", message));
  }
}
