/*
 * Checks the update site for a newer release, downloads its package and verifies the size and
 * SHA-256 before the system installer gets it. check() reads latest.json into a Release and
 * compares versions with newer(). download() reuses a cached file that already verifies, or
 * streams into a ".part" file, verifies that and renames it to the cached name. Both go through
 * fetch(), which publishes its live connection in a volatile field so cancel() on another thread
 * can set the flag and disconnect it.
 */
package com.torritra.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Finds, downloads and checks update packages. The update site (system property
 * torritra.updates, default https://app-updates.example/downloads/android/) publishes
 * latest.json: {"version", "size", "notes", "sha256", "file"}, file being relative to the site.
 * A package is kept in directory() as its SHA-256 in hex plus ".apk", the name that
 * UpdatePackageProvider serves.
 */
final class AppUpdater {
  /**
   * done is the byte count so far; total is the maximum fetch() was given, which for a download is
   * the release's declared size.
   */
  interface Progress { void update(long done, long total); }

  /**
   * Lower-casing the hash lets it compare equal to hash(), which writes lower-case hex; a hash
   * that is not 64 hex digits or a size of zero or less fails with IOException, while missing
   * notes become "".
   */
  static final class Release {
    final String version, notes, sha256, file; final long size;
    Release(JSONObject json) throws Exception {
      version = json.getString("version"); size = json.getLong("size"); notes = json.optString("notes");
      sha256 = json.getString("sha256").toLowerCase(java.util.Locale.ROOT); file = json.getString("file");
      if (!sha256.matches("[a-f0-9]{64}") || size <= 0) throw new IOException("更新信息无效");
    }
    JSONObject json() throws Exception { return new JSONObject().put("version", version).put("size", size).put("notes", notes).put("sha256", sha256).put("file", file); }
  }

  private final Context context;
  /**
   * Written by fetch() on the worker thread and read by cancel() from another thread, hence
   * volatile.
   */
  private volatile HttpURLConnection connection;
  /**
   * Reset at the start of check() and download() so an earlier cancel does not abort a new run.
   */
  private volatile boolean cancelled;

  AppUpdater(Context context) { this.context = context.getApplicationContext(); }

  /**
   * The trailing slash keeps relative names inside the directory: resolving "a.apk" against
   * ".../android" would give ".../a.apk", against ".../android/" it gives ".../android/a.apk".
   */
  static String base() { String base = System.getProperty("torritra.updates", "https://app-updates.example/downloads/android/"); return base.endsWith("/") ? base : base + "/"; }
  static File directory(Context context) { return new File(context.getFilesDir(), "updates"); }

  /** The published release when its version is newer than the installed one, else null. */
  Release check() throws Exception {
    cancelled = false;
    // 1 << 20 caps the metadata body at 1,048,576 bytes; a null output makes fetch() return the
    // body in memory.
    byte[] body = fetch(new URL(base() + "latest.json"), null, 1 << 20, null);
    Release release = new Release(new JSONObject(new String(body, StandardCharsets.UTF_8)));
    // Equal or older versions give null; if the installed name is unknown it is "", which counts
    // as 0, so any positive published version is newer.
    return newer(release.version, BuildVersion.name(context)) ? release : null;
  }

  File cached(Release release) { return new File(directory(context), release.sha256 + ".apk"); }

  /** Downloads the package, checks its size and hash, and returns the stored file. */
  File download(Release release, Progress progress) throws Exception {
    cancelled = false; File target = cached(release);
    // The short-circuit hashes the cached file only when its length already matches, and a match
    // skips the network entirely.
    if (target.isFile() && target.length() == release.size && release.sha256.equals(hash(target))) return target;
    File dir = directory(context); if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法保存安装包");
    // The target name only ever appears after verification; the finally block removes the part
    // file on failure, and after a successful rename it no longer exists.
    File part = new File(dir, release.sha256 + ".part");
    try {
      // Passing release.size as the maximum aborts a body longer than declared mid-stream; a
      // shorter one is caught by the length check below.
      fetch(new URL(new URL(base()), release.file), part, release.size, progress);
      if (part.length() != release.size || !release.sha256.equals(hash(part))) throw new IOException("安装包校验失败，请重试");
      if (!part.renameTo(target)) throw new IOException("无法保存安装包");
      return target;
    } finally { part.delete(); }
  }

  /**
   * The local copy avoids a race with fetch() nulling the field; disconnecting unblocks a pending
   * read, and the flag stops the loop at its next chunk.
   */
  void cancel() { cancelled = true; HttpURLConnection current = connection; if (current != null) current.disconnect(); }

  static Intent installIntent(Context context, File file) {
    Intent intent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Intent.ACTION_VIEW : Intent.ACTION_INSTALL_PACKAGE);
    intent.setDataAndType(UpdatePackageProvider.uri(context, file), "application/vnd.android.package-archive");
    // The installer reads the package through the content URI, so it needs this read grant.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    return intent;
  }

  /** Compares dotted version numbers part by part; "1.10" is newer than "1.9". */
  static boolean newer(String candidate, String installed) {
    // Missing parts count as 0: "1.10" against "1.9" ties on 1, then 10 > 9 gives true, while
    // "1.0" against "1" ties throughout and gives false.
    String[] a = candidate.split("\\."), b = installed.split("\\.");
    for (int i = 0; i < Math.max(a.length, b.length); i++) {
      long x = i < a.length ? number(a[i]) : 0, y = i < b.length ? number(b[i]) : 0;
      if (x != y) return x > y;
    }
    return false;
  }
  /**
   * Keeps the leading digits only: "2-beta" gives 2, and "rc1" loses everything and gives 0.
   */
  private static long number(String part) { String digits = part.replaceAll("[^0-9].*$", ""); return digits.isEmpty() ? 0 : Long.parseLong(digits); }

  /** Reads url into output (or memory when output is null), refusing more than maximum bytes. */
  private byte[] fetch(URL url, File output, long maximum, Progress progress) throws Exception {
    // Published before connecting so cancel() can also cut off a connect or a wait for the status.
    HttpURLConnection current = (HttpURLConnection) url.openConnection(); connection = current;
    current.setConnectTimeout(15000); current.setReadTimeout(30000);
    try {
      if (current.getResponseCode() != 200) throw new IOException("更新服务暂不可用（" + current.getResponseCode() + "）");
      java.io.ByteArrayOutputStream memory = new java.io.ByteArrayOutputStream();
      // For file downloads the memory buffer stays empty, so the returned array is empty.
      try (InputStream in = current.getInputStream(); OutputStream out = output == null ? memory : new FileOutputStream(output)) {
        byte[] buffer = new byte[65536]; long done = 0;
        for (int n; (n = in.read(buffer)) > 0; ) {
          if (cancelled || Thread.currentThread().isInterrupted()) throw new IOException("已取消");
          // Checked before writing, so no more than maximum bytes ever reach the output.
          done += n; if (done > maximum) throw new IOException("安装包大小不符");
          out.write(buffer, 0, n); if (progress != null) progress.update(done, maximum);
        }
      }
      return memory.toByteArray();
    } finally { current.disconnect(); connection = null; }
  }

  private static String hash(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream in = new FileInputStream(file)) { byte[] buffer = new byte[65536]; for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n); }
    // Two lower-case hex digits per byte: 32 digest bytes give the 64 characters Release expects.
    StringBuilder hex = new StringBuilder(); for (byte b : digest.digest()) hex.append(String.format("%02x", b)); return hex.toString();
  }
}
