/*
 * Stand-in for the servers the app calls, for runs and tests on this machine; it is not the real
 * service. One HTTPS server (JDK com.sun.net.httpserver, certificate stubs/localhost.p12 for
 * localhost) answers, all in memory:
 *   /v1/auth/      sign-in stand-in: any email and password get a new token
 *   /v1/sync/      stores each account's assets and point versions and hands them back
 *   /v1/ai/        a plain stand-in for the model engines, worked from the request's own text and audio
 *   /v1/terminal/  the terminal relay: each signed-in account has one stand-in Mac (StubMac); a grant
 *                  opens a channel to it, whose input lines it answers as output frames
 *   /updates/      update site: latest.json and a package zipped from stubs/update/
 *   /models/       speech model archive zipped from stubs/model/
 * start() makes this JVM trust the certificate and points the app's settings torritra.service,
 * torritra.updates and torritra.models at the server.
 */
package com.torritra.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
  private static final char[] PASSWORD = "stubpass".toCharArray();
  private static final Pattern ASSET = Pattern.compile("/v1/sync/assets/([a-f0-9]{64})");
  private static final Pattern VERSION = Pattern.compile("/v1/sync/points/([a-f0-9-]{36})/versions/([a-f0-9]{64})");
  private static final Pattern JOB = Pattern.compile("/v1/ai/jobs/([a-f0-9-]{36})(/cancel)?");
  private static final Pattern KEY = Pattern.compile("\"?([a-z_]+)\"?\\s*(?:（([^）]*)）|:)");
  private final File root;
  private final Map<String, String> tokens = new ConcurrentHashMap<>();
  private final Map<String, byte[]> assets = new ConcurrentHashMap<>();
  private final Map<String, List<JSONObject>> points = new ConcurrentHashMap<>();
  private final Map<String, byte[]> versions = new ConcurrentHashMap<>();
  private final Map<String, JSONObject> jobs = new ConcurrentHashMap<>();
  private final Map<String, String> requests = new ConcurrentHashMap<>();
  private final Map<String, StubMac> macs = new ConcurrentHashMap<>();
  private final Map<String, Channel> grants = new ConcurrentHashMap<>();

  /** One grant's channel to a Mac: the frames queued for the app, and input bytes short of a whole line. */
  private static final class Channel {
    final StubMac mac;
    final List<JSONObject> frames = new ArrayList<>();
    final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    final java.util.Set<String> slices = new java.util.HashSet<>();
    boolean closed;
    Channel(StubMac mac) { this.mac = mac; }
    void output(JSONObject message) throws Exception {
      frames.add(new JSONObject().put("type", "output").put("data", Base64.getEncoder().encodeToString((message + "\n").getBytes(StandardCharsets.UTF_8))));
    }
  }

  private StubServer(File root) { this.root = root; }

  /** Starts the server once per JVM on a free port (or -Dstub.port) and returns its address. */
  public static synchronized String start() throws Exception {
    if (System.getProperty("torritra.service") != null) return System.getProperty("torritra.service");
    File root = new File(System.getProperty("stub.root", "stubs"));
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(new File(root, "localhost.p12"))) { store.load(in, PASSWORD); }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, PASSWORD);
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(store);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.getInteger("stub.port", 0)), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    StubServer stub = new StubServer(root);
    server.createContext("/", exchange -> { try { stub.handle(exchange); } catch (Exception e) { try { stub.send(exchange, 500, error("internal")); } catch (Exception ignored) { exchange.close(); } } });
    server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(runnable -> { Thread thread = new Thread(runnable, "stub-server"); thread.setDaemon(true); return thread; }));
    server.start();
    HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    String base = "https://localhost:" + server.getAddress().getPort();
    System.setProperty("torritra.updates", base + "/updates/");
    System.setProperty("torritra.models", base + "/models/vosk-model-small-cn-0.22.zip");
    System.setProperty("torritra.service", base);
    return base;
  }

  public static void main(String[] args) throws Exception {
    System.out.println("stub server at " + start());
    Thread.currentThread().join();
  }

  private static JSONObject error(String code) throws Exception { return new JSONObject().put("error", new JSONObject().put("code", code)); }

  private void handle(HttpExchange exchange) throws Exception {
    String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getQuery();
    byte[] body = exchange.getRequestBody().readAllBytes();
    if (path.startsWith("/updates/")) { update(exchange, path.substring(9)); return; }
    if (path.startsWith("/models/")) { sendBytes(exchange, 200, zip(new File(root, "model"), "vosk-model-small-cn-0.22/"), "application/zip"); return; }
    if (path.equals("/v1/auth/email/login")) {
      JSONObject login = new JSONObject(new String(body, StandardCharsets.UTF_8));
      String email = login.optString("email").trim();
      if (email.isEmpty() || login.optString("password").isEmpty()) { send(exchange, 401, error("invalid_credentials")); return; }
      String token = UUID.randomUUID().toString().replace("-", ""), user = UUID.nameUUIDFromBytes(email.toLowerCase().getBytes(StandardCharsets.UTF_8)).toString();
      tokens.put(token, user);
      send(exchange, 200, new JSONObject().put("token", token).put("user", new JSONObject().put("id", user).put("name", email.substring(0, Math.max(1, email.indexOf('@'))))));
      return;
    }
    String header = exchange.getRequestHeaders().getFirst("Authorization");
    String user = header == null || !header.startsWith("Bearer ") ? null : tokens.get(header.substring(7));
    if (path.equals("/v1/terminal/codex/events") || path.equals("/v1/terminal/codex/input")) { relay(exchange, path, query, body, grants.get(String.valueOf(header).replaceFirst("^Bearer ", ""))); return; }
    if (user == null) { send(exchange, 401, error("unauthorized")); return; }
    if (path.equals("/v1/auth/logout")) { tokens.remove(header.substring(7)); send(exchange, 204, null); return; }
    if (path.startsWith("/v1/sync/")) { sync(exchange, method, path, query, body, user); return; }
    if (path.startsWith("/v1/ai/")) { ai(exchange, path, body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8))); return; }
    StubMac mac = macs.computeIfAbsent(user, ignored -> new StubMac(UUID.nameUUIDFromBytes(("mac/" + user).getBytes(StandardCharsets.UTF_8)).toString()));
    if (path.equals("/v1/terminal/devices")) { send(exchange, 200, new JSONObject().put("devices", new JSONArray().put(mac.device()))); return; }
    if (path.equals("/v1/terminal/codex/android/grants") && method.equals("POST")) {
      if (!new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("device").equals(mac.id)) { send(exchange, 404, error("device_not_found")); return; }
      // The Mac keeps one channel: a new grant closes the one before it.
      for (Channel open : grants.values()) synchronized (open) { if (open.mac == mac && !open.closed) { open.closed = true; open.frames.add(new JSONObject().put("type", "closed").put("error", "Mac 已连接到另一台设备")); } }
      Channel channel = new Channel(mac);
      channel.frames.add(new JSONObject().put("type", "ready"));
      String token = UUID.randomUUID().toString().replace("-", "");
      grants.put(token, channel);
      send(exchange, 200, new JSONObject().put("token", token)); return;
    }
    if (path.equals("/v1/terminal/codex/android/grants/" + mac.id) && method.equals("DELETE")) { grants.values().removeIf(channel -> channel.mac == mac); send(exchange, 204, null); return; }
    if (path.startsWith("/v1/terminal/")) { send(exchange, 403, error("codex_privilege_required")); return; }
    send(exchange, 404, error("not_found"));
  }

  /** A grant's events from the cursor on, or its input: base64 slices joined into lines, each answered by the Mac. */
  private void relay(HttpExchange exchange, String path, String query, byte[] body, Channel channel) throws Exception {
    if (channel == null) { send(exchange, 401, error("unauthorized")); return; }
    synchronized (channel) {
      if (path.endsWith("/events")) {
        int from = cursor(query);
        send(exchange, 200, new JSONObject().put("frames", new JSONArray(channel.frames.subList(Math.min(from, channel.frames.size()), channel.frames.size()))).put("cursor", channel.frames.size()));
        return;
      }
      if (channel.closed) { send(exchange, 401, error("unauthorized")); return; }
      JSONObject slice = new JSONObject(new String(body, StandardCharsets.UTF_8));
      if (channel.slices.add(slice.getString("id"))) for (byte value : Base64.getDecoder().decode(slice.getString("data"))) {
        if (value != '\n') { channel.pending.write(value); continue; }
        String line = channel.pending.toString(StandardCharsets.UTF_8); channel.pending.reset();
        JSONObject message;
        try { message = new JSONObject(line); } catch (org.json.JSONException e) { channel.output(new JSONObject().put("id", JSONObject.NULL).put("error", new JSONObject().put("code", -32700).put("message", "parse error"))); continue; }
        for (JSONObject answer : channel.mac.receive(message)) channel.output(answer);
      }
    }
    send(exchange, 204, null);
  }

  private static int cursor(String query) { return query != null && query.startsWith("cursor=") ? Integer.parseInt(query.substring(7)) : 0; }

  private void sync(HttpExchange exchange, String method, String path, String query, byte[] body, String user) throws Exception {
    Matcher asset = ASSET.matcher(path);
    Matcher version = VERSION.matcher(path);
    if (asset.matches()) {
      String key = user + "/" + asset.group(1);
      if (method.equals("PUT")) {
        if (!sha256(body).equals(asset.group(1))) { send(exchange, 400, error("hash_mismatch")); return; }
        assets.put(key, body); send(exchange, 204, null); return;
      }
      byte[] data = assets.get(key);
      if (data == null) { send(exchange, 404, error("asset_not_found")); return; }
      if (method.equals("HEAD")) { send(exchange, 200, null); return; }
      sendBytes(exchange, 200, data, "application/octet-stream"); return;
    }
    if (version.matches()) {
      byte[] data = versions.get(user + "/" + version.group(1) + "/" + version.group(2));
      if (data == null) send(exchange, 404, error("version_not_found")); else sendBytes(exchange, 200, data, "application/json");
      return;
    }
    if (!path.equals("/v1/sync/points")) { send(exchange, 404, error("not_found")); return; }
    List<JSONObject> list = points.computeIfAbsent(user, ignored -> new ArrayList<>());
    if (method.equals("POST")) {
      JSONObject snapshot = new JSONObject(new String(body, StandardCharsets.UTF_8));
      String id = UUID.fromString(snapshot.getString("point_id")).toString();
      JSONArray needed = snapshot.optJSONArray("assets");
      for (int i = 0; needed != null && i < needed.length(); i++)
        if (!assets.containsKey(user + "/" + needed.getJSONObject(i).getString("sha256"))) { send(exchange, 409, error("asset_missing")); return; }
      String hash = sha256(body);
      versions.put(user + "/" + id + "/" + hash, body);
      synchronized (list) {
        list.add(0, new JSONObject().put("point_id", id).put("manifest_hash", hash).put("title", snapshot.optString("title"))
            .put("revision", snapshot.optInt("revision")).put("preview", snapshot.optString("preview")));
      }
      send(exchange, 200, new JSONObject().put("point_id", id).put("manifest_hash", hash)); return;
    }
    int from = cursor(query), size = 50;
    JSONArray items = new JSONArray();
    synchronized (list) { for (int i = from; i < Math.min(list.size(), from + size); i++) items.put(list.get(i)); }
    send(exchange, 200, new JSONObject().put("items", items).put("next_cursor", from + size < list.size() ? String.valueOf(from + size) : ""));
  }

  private void ai(HttpExchange exchange, String path, JSONObject request) throws Exception {
    Matcher job = JOB.matcher(path);
    if (path.equals("/v1/ai/capabilities")) {
      send(exchange, 200, new JSONObject().put("engine", "stub").put("endpoints", new JSONArray().put("chat/completions").put("audio/transcriptions")
          .put("audio/classifications").put("embeddings").put("images/generations"))); return;
    }
    if (path.equals("/v1/ai/chat/completions")) {
      JSONArray messages = request.getJSONArray("messages");
      String system = "", user = "", picture = null;
      for (int i = 0; i < messages.length(); i++) {
        JSONObject message = messages.getJSONObject(i);
        if (message.optString("role").equals("system") && system.isEmpty()) system = text(message.opt("content"));
        if (message.optString("role").equals("user")) { user = text(message.opt("content")); picture = picture(message.opt("content")); }
      }
      String model = request.optString("model", "stub");
      send(exchange, 200, new JSONObject().put("model", model).put("choices", new JSONArray().put(new JSONObject()
          .put("message", new JSONObject().put("role", "assistant").put("content", picture == null ? reply(system, user) : look(picture, user))))));
      return;
    }
    if (path.equals("/v1/ai/audio/transcriptions")) {
      short[] samples = samples(Base64.getDecoder().decode(request.getString("audio")));
      // A speech model would return the words spoken, but this stub returns only the recording's
      // length, read as 16 kHz samples, so 32000 samples give 2.0 seconds.
      send(exchange, 200, new JSONObject().put("text", String.format(java.util.Locale.ROOT, "录音 %.1f 秒", samples.length / 16000d))); return;
    }
    if (path.equals("/v1/ai/audio/classifications")) {
      short[] samples = samples(Base64.getDecoder().decode(request.getString("audio")));
      double energy = 0; int crossings = 0;
      for (int i = 0; i < samples.length; i++) { energy += samples[i] * (double) samples[i]; if (i > 0 && (samples[i] < 0) != (samples[i - 1] < 0)) crossings++; }
      double rms = samples.length == 0 ? 0 : Math.sqrt(energy / samples.length) / 32768, rate = samples.length == 0 ? 0 : crossings * 16000d / samples.length;
      // A learned classifier scores the sound's content, but this stub picks the label only from
      // loudness and sign changes per second, and always gives it the fixed score 1.0.
      String label = rms < 0.01 ? "silence" : rate > 3000 ? "wind" : rate > 300 ? "human speech" : "music";
      send(exchange, 200, new JSONObject().put("model", request.optString("model", "stub")).put("labels", new JSONArray().put(new JSONObject().put("label", label).put("score", 1.0))));
      return;
    }
    if (path.equals("/v1/ai/embeddings")) {
      JSONArray data = new JSONArray(), input = request.getJSONArray("input");
      for (int i = 0; i < input.length(); i++) data.put(new JSONObject().put("index", i).put("embedding", embedding(input.getString(i))));
      send(exchange, 200, new JSONObject().put("model", request.optString("model", "stub")).put("data", data)); return;
    }
    if (path.equals("/v1/ai/images/generations")) {
      String prompt = request.optString("prompt").trim();
      if (prompt.isEmpty()) { send(exchange, 400, error("invalid_prompt")); return; }
      String requestId = request.optString("request_id", UUID.randomUUID().toString()), id;
      synchronized (requests) {
        id = requests.get(requestId);
        if (id == null) {
          id = UUID.randomUUID().toString(); requests.put(requestId, id);
          jobs.put(id, new JSONObject().put("id", id).put("status", "queued").put("model", request.optString("model", "stub")).put("prompt", prompt));
        }
      }
      send(exchange, 200, jobs.get(id)); return;
    }
    JSONObject found = job.matches() ? jobs.get(job.group(1)) : null;
    if (found == null) { send(exchange, 404, error("not_found")); return; }
    synchronized (found) {
      if (job.group(2) != null) { if (found.getString("status").equals("queued")) found.put("status", "cancelled"); }
      else if (found.getString("status").equals("queued")) found.put("status", "succeeded").put("data", new JSONArray().put(new JSONObject().put("b64_json", image(found.getString("prompt")))));
      send(exchange, 200, found);
    }
  }

  /** The stand-in model: a JSON object with the keys the system prompt names, or the user text's opening. */
  private static String reply(String system, String user) throws Exception {
    String line = user.trim().split("\n")[0].trim();
    if (!system.contains("JSON")) return line.isEmpty() ? "（空白想法）" : line.substring(0, Math.min(line.length(), 120));
    JSONObject answer = new JSONObject();
    Matcher key = KEY.matcher(system);
    while (key.find()) {
      String options = key.group(2) == null ? "" : key.group(2), value = line.substring(0, Math.min(line.length(), 12));
      if (options.contains("/")) {
        int best = -1;
        for (String option : options.split("/")) {
          int shared = 0; for (char c : option.toCharArray()) if (user.indexOf(c) >= 0) shared++;
          if (shared > best) { best = shared; value = option; }
        }
      }
      answer.put(key.group(1), value.isEmpty() ? "未命名" : value);
    }
    return answer.toString();
  }

  /** The stand-in vision model: it reads no text, and describes a picture by its size and mean colour. */
  private static String look(String base64, String prompt) throws Exception {
    if (prompt.contains("[NO_TEXT]")) return "[NO_TEXT]";
    BufferedImage image = ImageIO.read(new java.io.ByteArrayInputStream(Base64.getDecoder().decode(base64)));
    if (image == null) return "无法看清这张图片";
    long red = 0, green = 0, blue = 0, count = (long) image.getWidth() * image.getHeight();
    for (int x = 0; x < image.getWidth(); x++) for (int y = 0; y < image.getHeight(); y++) { int rgb = image.getRGB(x, y); red += rgb >> 16 & 255; green += rgb >> 8 & 255; blue += rgb & 255; }
    return String.format(java.util.Locale.ROOT, "一张 %d×%d 的图片，平均颜色 #%02x%02x%02x", image.getWidth(), image.getHeight(), red / count, green / count, blue / count);
  }

  private static String text(Object content) throws Exception {
    if (!(content instanceof JSONArray)) return content == null ? "" : content.toString();
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < ((JSONArray) content).length(); i++) text.append(((JSONArray) content).getJSONObject(i).optString("text"));
    return text.toString();
  }

  /** The Base64 data of the last image part of a message's content, or null. */
  private static String picture(Object content) throws Exception {
    String picture = null;
    if (content instanceof JSONArray) for (int i = 0; i < ((JSONArray) content).length(); i++) {
      JSONObject part = ((JSONArray) content).getJSONObject(i);
      if (part.has("image_url")) picture = part.getJSONObject("image_url").getString("url").replaceFirst("^data:[^,]*,", "");
    }
    return picture;
  }

  /** 16-bit mono PCM after a 44-byte WAV header. */
  private static short[] samples(byte[] wav) {
    ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
    short[] samples = new short[Math.max(0, wav.length - 44) / 2];
    buffer.position(Math.min(44, wav.length));
    for (int i = 0; i < samples.length; i++) samples[i] = buffer.getShort();
    return samples;
  }

  /** Hashed character-bigram counts, normalized to unit length. */
  private static JSONArray embedding(String text) throws Exception {
    double[] vector = new double[64]; double norm = 0;
    for (int i = 0; i + 1 < text.length() || i == 0 && text.length() == 1; i++) vector[Math.floorMod(text.substring(i, Math.min(text.length(), i + 2)).hashCode(), 64)]++;
    for (double value : vector) norm += value * value;
    JSONArray result = new JSONArray();
    for (double value : vector) result.put(norm == 0 ? 0 : value / Math.sqrt(norm));
    return result;
  }

  /** A 512x512 PNG of one colour taken from the prompt's hash. */
  private static String image(String prompt) throws Exception {
    BufferedImage picture = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics2D graphics = picture.createGraphics();
    graphics.setColor(new Color(prompt.hashCode() & 0xffffff)); graphics.fillRect(0, 0, 512, 512); graphics.dispose();
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    ImageIO.write(picture, "png", output);
    return Base64.getEncoder().encodeToString(output.toByteArray());
  }

  private void update(HttpExchange exchange, String name) throws Exception {
    Properties release = new Properties();
    try (InputStream in = new FileInputStream(new File(root, "update/release.properties"))) { release.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8)); }
    byte[] pack = zip(new File(root, "update"), "");
    String file = "torritra-" + release.getProperty("version") + ".apk";
    if (name.equals("latest.json")) send(exchange, 200, new JSONObject().put("version", release.getProperty("version")).put("size", pack.length)
        .put("notes", release.getProperty("notes", "")).put("sha256", sha256(pack)).put("file", file));
    else if (name.equals(file)) sendBytes(exchange, 200, pack, "application/vnd.android.package-archive");
    else send(exchange, 404, error("not_found"));
  }

  /** The folder's files zipped under prefix, with fixed times so the bytes and their hash stay the same. */
  private static byte[] zip(File folder, String prefix) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      File[] files = folder.listFiles(); java.util.Arrays.sort(files);
      for (File file : files) { ZipEntry entry = new ZipEntry(prefix + file.getName()); entry.setTime(0); zip.putNextEntry(entry); zip.write(Files.readAllBytes(file.toPath())); zip.closeEntry(); }
    }
    return bytes.toByteArray();
  }

  private static String sha256(byte[] data) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 0xff));
    return hex.toString();
  }

  private void send(HttpExchange exchange, int status, JSONObject json) throws java.io.IOException {
    if (json == null) { exchange.sendResponseHeaders(status, -1); exchange.close(); return; }
    sendBytes(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8), "application/json");
  }

  private void sendBytes(HttpExchange exchange, int status, byte[] data, String type) throws java.io.IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, data.length);
    try (var output = exchange.getResponseBody()) { output.write(data); }
  }
}
