/*
 * Sends every request to the fixed SERVICE host over HTTPS. JSON calls for login, logout, chat,
 * organizing text and transcription go through request(), by way of post() or api(). Attachment
 * uploads and downloads stream files over their own connections. The volatile cloudAllowed switch
 * is checked before /v1/ai/ and /v1/sync/ traffic, and again on each chunk of those responses and
 * transfers, so setting it to false stops them mid-stream. Non-2xx statuses become
 * ServiceException or IOException with user-facing text, and serviceError picks that text from the
 * status, the server error code and the path.
 */
package com.torritra.app;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 网络服务：点界云端接口——AI 对话、语音转写、同步附件，以及登录。
 *
 * 只和固定的服务地址 SERVICE 通信，不连第三方。此处只做 HTTPS 传输、token 鉴权，
 * 并把错误归一为 ServiceException。
 */
final class NetworkModel {
    /**
     * Every URL here is built from this base (system property torritra.service, default
     * https://torritra.example), and request() requires its host and port.
     */
    static final String SERVICE = System.getProperty("torritra.service", "https://torritra.example");
    // 是否允许使用云端；默认放行。返回 false 时 /v1/ai/ 与 /v1/sync/ 请求不再发出，进行中的传输也会中断。
    static volatile BooleanSupplier cloudAllowed = () -> true;

    /**
     * Later checks overwrite earlier ones, so a server code outranks the status. For example, a
     * 503 with code node_busy yields the busy-queue message, and a 404 under /v1/sync/ replaces
     * the generic 404 text. The code must be non-null, and the status and code are kept unchanged
     * on the exception.
     */
    static ServiceException serviceError(int status, String code, String path) {
        String message = "云端服务暂不可用（" + status + "），请稍后重试";
        if (status == 400) message = path.contains("/images/") ? "生图描述不符合要求，请精简描述后重试" : "提交内容不符合服务要求，请检查后重试";
        if (status == 404) message = path.contains("/jobs/") ? "上次生图任务已过期或不存在，请重新生成" : "云端功能暂不可用，请更新应用后重试";
        if (status == 404 && path.startsWith("/v1/sync/")) message = "云端版本或附件暂时缺失，此条未下载，本机内容保持不变";
        if (status == 503) message = "云端服务繁忙或暂不可用，请稍后重试";
        if (code.equals("model_not_installed")) message = "云端所需模型尚未就绪，请稍后重试";
        if (code.equals("image_queue_full") || code.equals("node_busy") || code.equals("queue_timeout")) message = "云端任务较多，请稍后重试";
        return new ServiceException(status, code, message);
    }

    /** 校验 HTTPS 基地址（不得带用户信息、查询或片段），返回其 chat/completions 地址。 */
    static URL endpoint(String base) throws Exception {
        URI uri = new URI(base.trim());
        // Rejects non-https schemes, host-less URIs and any user info, query or fragment. A
        // malformed string throws URISyntaxException from the URI constructor instead.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null) throw new IOException("请输入有效的 HTTPS 服务地址");
        // Trailing slashes are stripped before appending, so a base ending in /v1/ai// becomes
        // /v1/ai/chat/completions.
        return new URL(base.trim().replaceAll("/+$", "") + "/chat/completions");
    }
    /** 请云端整理一段想法：标题、摘要和下一步思考问题。 */
    static String organize(String token, String text) throws Exception {
        // The limit counts UTF-16 code units, as String.length does, so characters outside the
        // Basic Multilingual Plane count twice.
        if (text.length() > 24000) throw new IOException("单次整理最多支持 24000 字，请分段处理");
        JSONObject body = new JSONObject().put("model", "torritra-cloud").put("stream", false).put("messages", new JSONArray()
                .put(new JSONObject().put("role", "system").put("content", "你是点界的想法整理助手。使用用户的语言，忠实保留原意，不编造事实。输出简短标题、摘要和下一步思考问题；仅输出纯文本。"))
                .put(new JSONObject().put("role", "user").put("content", text)));
        // SERVICE plus /v1/ai resolves to the /v1/ai/chat/completions path, so the privacy switch
        // in request() applies.
        return responseText(post(endpoint(SERVICE + "/v1/ai"), token, body));
    }

    /** 邮箱密码登录。 */
    static JSONObject login(String email, String password) throws Exception {
        // Sends an empty token, so request() adds no Authorization header and maps a 401 or 403 to
        // the wrong-credentials message. The email is trimmed but the password is sent as given.
        return post(new URL(SERVICE + "/v1/auth/email/login"), "", new JSONObject().put("email", email.trim()).put("password", password));
    }
    /** 注销当前凭证。 */
    static void logout(String token) throws Exception { post(new URL(SERVICE + "/v1/auth/logout"), token, new JSONObject()); }
    /** 语音转写：base64 音频 POST /v1/ai/audio/transcriptions */
    static String transcribe(String token, byte[] audio) throws Exception {
        // The audio travels as a single-line base64 string (NO_WRAP inserts no line breaks) inside
        // the JSON body. A response without a text field makes getString throw JSONException.
        JSONObject response = post(new URL(SERVICE + "/v1/ai/audio/transcriptions"), token,
                new JSONObject().put("audio", Base64.encodeToString(audio, Base64.NO_WRAP)));
        return response.getString("text").trim();
    }
    /** 从非流式 chat completion 响应里取出文本 */
    static String responseText(JSONObject response) throws Exception {
        // Only the first choice is read. A missing choices, message or content key throws
        // JSONException rather than returning empty text.
        String text = response.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content").trim();
        // 空回复当作失败
        if (text.isEmpty()) throw new IOException("模型返回了空内容，请重试");
        return text;
    }
    /** 以 JSON 正文发一次 POST。 */
    static JSONObject post(URL url, String token, JSONObject body) throws Exception {
        // A null body sends no request body at all; otherwise the JSON is serialized as UTF-8
        // bytes.
        return request(url, "POST", token, body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }
    static JSONObject api(String path, String method, String token, JSONObject body) throws Exception {
        // Only paths starting with /v1/ and containing no .. are accepted. Unlike post(), the
        // content type here carries no charset parameter.
        if (!path.startsWith("/v1/") || path.contains("..")) throw new IOException("无效服务路径");
        return request(new URL(SERVICE + path), method, token, body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }
    /** 对话代理：在消息前加上系统提示，转发到云端 chat/completions。 */
    static JSONObject chat(String token, String model, String systemPrompt, JSONArray messages) throws Exception {
        // The system prompt always comes first, followed by the caller's messages in order. Each
        // element must be a JSONObject, or getJSONObject throws.
        JSONArray bounded = new JSONArray()
                .put(new JSONObject().put("role", "system").put("content", systemPrompt));
        for (int i = 0; i < messages.length(); i++) bounded.put(messages.getJSONObject(i));
        return api("/v1/ai/chat/completions", "POST", token, new JSONObject().put("model", model).put("stream", false).put("messages", bounded));
    }
    /** PUT 附件到 {SERVICE}/v1/sync/assets/{sha256}。 */
    static void upload(String token, String hash, byte[] data) throws Exception {
        // The hash must be exactly 64 lowercase hex characters, the form downloadFile prints for a
        // SHA-256 digest; uppercase hex is rejected.
        if (!hash.matches("[a-f0-9]{64}")) throw new IOException("附件校验失败");
        request(new URL(SERVICE + "/v1/sync/assets/" + hash), "PUT", token, data, "application/octet-stream");
    }
    /** 流式上传本机文件到 /v1/sync/assets/{sha256}。 */
    static void uploadFile(String token, String hash, File file) throws Exception {
        if (!hash.matches("[a-f0-9]{64}") || !cloudAllowed.getAsBoolean()) throw new IOException("附件校验失败或云端已关闭");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(SERVICE + "/v1/sync/assets/" + hash).openConnection();
        try {
            // Redirects are not followed, so a 3xx reply falls into the non-2xx branch below and
            // fails. The long read timeout gives the server time to answer after a large body.
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15000); connection.setReadTimeout(180000);
            connection.setRequestMethod("PUT"); connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // Fixed-length streaming sends the file length as Content-Length and writes the body
            // without buffering the whole file in memory.
            connection.setFixedLengthStreamingMode(file.length());
            try (InputStream input = new FileInputStream(file); OutputStream output = connection.getOutputStream()) {
                byte[] buffer = new byte[32768];
                for (int length; (length = input.read(buffer)) != -1;) {
                    // Checked between 32 KiB chunks, so an interrupt or disabling the cloud stops
                    // the upload within one chunk. The streams close, and finally disconnects.
                    if (Thread.currentThread().isInterrupted() || !cloudAllowed.getAsBoolean()) throw new InterruptedIOException("上传已停止");
                    output.write(buffer, 0, length);
                }
            }
            int status = connection.getResponseCode();
            // Only the status is inspected and the response body is never read. A 401 or 403 is
            // reported as an expired login.
            if (status < 200 || status >= 300) throw status == 401 || status == 403 ? new ServiceException(status, "unauthorized", "登录已过期，请重新登录") : serviceError(status, "", "/v1/sync/assets/" + hash);
        } finally { connection.disconnect(); }
    }

    /** 下载同步附件到本机文件，并校验 SHA-256 与大小；失败时删除该文件。 */
    static void downloadFile(String path, String token, File output, long maximum, String expectedHash, long exactSize) throws Exception {
        // Accepts only an asset path or a point-version path. The latter is a 36-character id of
        // lowercase hex and dashes followed by a 64-hex hash.
        if (!path.matches("/v1/sync/(assets/[a-f0-9]{64}|points/[a-f0-9-]{36}/versions/[a-f0-9]{64})") || !cloudAllowed.getAsBoolean()) throw new IOException("同步地址无效或已切换隐私模式");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(SERVICE + path).openConnection();
        // Any failure after this point, including an interrupt or a verification mismatch, deletes
        // output in the catch block and rethrows the original problem.
        try {
            connection.setInstanceFollowRedirects(false); connection.setUseCaches(false); connection.setConnectTimeout(15000); connection.setReadTimeout(120000);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            int status = connection.getResponseCode();
            if (status == 401 || status == 403) throw new ServiceException(status, "unauthorized", "登录已过期，请重新登录");
            if (status != 200) throw serviceError(status, "", path);
            // getContentLengthLong returns -1 when the header is absent, which passes this check;
            // the running total below still enforces the limit.
            if (connection.getContentLengthLong() > maximum) throw new IOException("云端附件超过大小限制");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream input = connection.getInputStream(); FileOutputStream file = new FileOutputStream(output)) {
                byte[] buffer = new byte[32768];
                for (int length; (length = input.read(buffer)) != -1;) {
                    if (Thread.currentThread().isInterrupted() || !cloudAllowed.getAsBoolean()) throw new InterruptedIOException("下载已暂停");
                    total += length;
                    // Checked before writing, so at most maximum bytes ever reach the file.
                    if (total > maximum) throw new IOException("云端附件超过大小限制");
                    digest.update(buffer, 0, length); file.write(buffer, 0, length);
                }
                // Forces the written bytes to storage before the hash check, so a file that passes
                // verification is already on disk.
                file.getFD().sync();
            }
            StringBuilder hex = new StringBuilder();
            // value & 255 avoids sign extension, so byte -1 becomes 255 and prints as ff. Each
            // byte yields two characters, 64 in total.
            for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 255));
            // A negative exactSize skips the size comparison, but the hash is always compared, and
            // expectedHash must be lowercase to match.
            if (!expectedHash.equals(hex.toString()) || exactSize >= 0 && total != exactSize) throw new IOException("云端文件校验失败，已保留本机内容");
        } catch (Throwable problem) { output.delete(); throw problem; } finally { connection.disconnect(); }
    }

    static JSONObject request(URL url, String method, String token, byte[] body, String contentType) throws Exception {
        // Refuses any URL that is not https on the service host, whichever helper built it.
        if (!"https".equals(url.getProtocol()) || !URI.create(SERVICE).getAuthority().equals(url.getAuthority())) throw new IOException("无效服务地址");
        // Only AI and sync paths honour the privacy switch, so auth calls such as login and logout
        // still go out while the cloud is disabled.
        boolean enforceCloudBoundary = url.getPath().startsWith("/v1/ai/") || url.getPath().startsWith("/v1/sync/");
        if (enforceCloudBoundary && !cloudAllowed.getAsBoolean()) throw new IOException("当前为隐私模式，云端处理已停止");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            // Auth calls get a 15 s read timeout; everything else, including chat and
            // transcription, gets 120 s.
            connection.setConnectTimeout(15000); connection.setReadTimeout(url.getPath().startsWith("/v1/auth/") ? 15000 : 120000); connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            // An empty token means an unauthenticated call, and it also decides which 401/403
            // message is used below.
            if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) { connection.setDoOutput(true); connection.setRequestProperty("Content-Type", contentType); connection.setFixedLengthStreamingMode(body.length); try (var output = connection.getOutputStream()) { output.write(body); } }
            int status = connection.getResponseCode();
            if (status == 401 || status == 403) throw new ServiceException(status, "unauthorized", token.isEmpty() ? "邮箱或密码不正确，请重试" : "登录已过期，请重新登录点界账户");
            // 429 and 413 become plain IOExceptions rather than ServiceException, so they carry no
            // status or reason.
            if (status == 429) throw new IOException("服务请求过多，请稍后重试");
            if (status == 413) throw new IOException("内容或附件超出云端限制");
            if (status < 200 || status >= 300) {
                // 带回服务返回的错误码：{error:{code,...}} 或 {error:"..."}
                String code = "";
                try { InputStream stream = connection.getErrorStream();
                    // Reads only one chunk of up to 4096 bytes. A body that is longer or arrives
                    // split may fail to parse, and the ignored exception leaves code empty, so
                    // serviceError falls back to status-based text.
                    if (stream != null) try (stream) { byte[] scratch = new byte[4096]; int length = stream.read(scratch); if (length > 0) { Object error = new JSONObject(new String(scratch, 0, length, StandardCharsets.UTF_8)).opt("error"); code = error instanceof JSONObject ? ((JSONObject) error).optString("code") : error instanceof String ? (String) error : ""; } }
                } catch (Exception ignored) {}
                throw serviceError(status, code, url.getPath());
            }
            // 204 No Content yields an empty object without touching the input stream.
            if (status == 204) return new JSONObject();
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[16384]; int length;
                while ((length = input.read(chunk)) != -1) {
                    if (enforceCloudBoundary && !cloudAllowed.getAsBoolean()) throw new InterruptedIOException("已切换隐私模式");
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("已取消");
                    // Checked before each write, so the buffer never exceeds 32 MiB (33554432
                    // bytes).
                    if (output.size() + length > 32 * 1024 * 1024) throw new IOException("返回内容过大");
                    output.write(chunk, 0, length);
                }
                String text = output.toString("UTF-8");
                // An empty 2xx body also yields an empty JSONObject, while a body that is not a
                // JSON object throws JSONException.
                return text.isEmpty() ? new JSONObject() : new JSONObject(text);
            }
        } finally { connection.disconnect(); }
    }
    /**
     * Carries the HTTP status and a reason: unauthorized for 401/403 from these helpers, otherwise
     * the server's error code or an empty string.
     */
    static final class ServiceException extends IOException { final int status; final String reason; ServiceException(int status, String reason, String message) { super(message); this.status = status; this.reason = reason; } }
}
