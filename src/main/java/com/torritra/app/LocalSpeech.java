/*
 * Manages one pinned offline Chinese speech model kept in the app's no-backup storage. download
 * resumes a partial archive with an HTTP Range request, then install checks its SHA-256 and
 * unpacks it into a staging directory under entry, size and path limits. install test-loads the
 * model with Vosk before moving it into place and writing the .verified marker that available
 * checks. transcribe feeds audio blocks from CloudTranscription.decodeBlocks to a 16 kHz Vosk
 * Recognizer. Instance methods are synchronized, and native model access is also held under
 * NativeInference.LOCK.
 */
package com.torritra.app;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;

/** 下载、校验并安装离线中文语音模型，在本机转写录音。 */
final class LocalSpeech {
  /**
   * Names both the install directory and the top-level directory that install expects inside the
   * archive.
   */
  static final String ID = "vosk-model-small-cn-0.22";
  /** System property torritra.models, default the published address. */
  static final String URL = System.getProperty("torritra.models",
      "https://models.example/downloads/android/models/vosk-model-small-cn-0.22.zip");
  /**
   * Lowercase hex SHA-256 of the archive, compared with hash output and written into the marker.
   */
  static final String SHA =
      "3af8b0e7e0f835ae9d414ce5df580237a3cfb08d586c9fbbb0f7ff29ad5b14ba";
  interface Progress { void update(String text); }

  private final File root;
  private final File installed;

  LocalSpeech(Context context) {
    root = new File(context.getNoBackupFilesDir(), "speech-models");
    root.mkdirs();
    installed = new File(root, ID);
  }

  /**
   * Only the marker counts; install writes it last, so a directory left half installed is not
   * reported as available.
   */
  boolean available() { return new File(installed, ".verified").isFile(); }

  /** 断点续传固定版本的模型包，完成后校验并安装。 */
  synchronized void download(Progress progress) throws Exception {
    if (available()) return;
    File partial = new File(root, ID + ".zip.part");
    // A complete archive left by an earlier run is installed without touching the network.
    if (partial.isFile() && SHA.equals(hash(partial))) {
      install(partial, progress);
      partial.delete();
      return;
    }
    long offset = partial.exists() ? partial.length() : 0;
    HttpURLConnection connection = (HttpURLConnection) new URL(URL).openConnection();
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(20_000);
    // Redirects are not followed, so a 3xx response falls into the "unavailable" error below.
    connection.setInstanceFollowRedirects(false);
    if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
    try {
      int status = connection.getResponseCode();
      if (status != 200 && status != 206) throw new IOException("模型下载暂不可用，请稍后重试");
      // A 200 means the server ignored Range and is sending the whole file, so writing restarts
      // from zero and overwrites the partial file.
      if (status == 200) offset = 0;
      // For a 206 the remaining length plus the offset gives the full size; with 10 MB already
      // saved and 30 MB remaining, total is 40 MB and reporting starts at 25%.
      long total = connection.getContentLengthLong() + offset;
      try (java.io.InputStream input = connection.getInputStream();
          FileOutputStream output = new FileOutputStream(partial, offset > 0)) {
        byte[] buffer = new byte[32 * 1024];
        long done = offset;
        long reported = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
          if (Thread.currentThread().isInterrupted()) {
            throw new java.io.InterruptedIOException("已暂停下载");
          }
          done += read;
          // The 64 MiB cap includes bytes that were already downloaded.
          if (done > 64L * 1024 * 1024) throw new IOException("模型文件超过限制");
          output.write(buffer, 0, read);
          if (done - reported > 256L * 1024) {
            progress.update("正在下载中文转写模型 · " + (total > 0 ? done * 100 / total : 0) + "%");
            reported = done;
          }
        }
        output.getFD().sync();
      }
    } finally {
      connection.disconnect();
    }
    // A hash mismatch inside install deletes the archive, so the next download starts from
    // scratch.
    install(partial, progress);
    partial.delete();
  }

  synchronized void install(File archive, Progress progress) throws Exception {
    progress.update("正在校验离线语音模型…");
    if (!SHA.equals(hash(archive))) {
      archive.delete();
      throw new IOException("模型校验失败，请重新下载");
    }

    File unpack = new File(root, "installing");
    // The staging directory is wiped first, so leftovers from an interrupted install never mix
    // with new entries.
    remove(unpack);
    unpack.mkdirs();
    long uncompressed = 0;
    try (ZipInputStream zip = new ZipInputStream(new java.io.FileInputStream(archive))) {
      ZipEntry entry;
      int entries = 0;
      while ((entry = zip.getNextEntry()) != null) {
        if (++entries > 2_000) throw new IOException("模型条目过多");
        File target = new File(unpack, entry.getName());
        // The canonical target must lie strictly inside the staging directory; this rejects
        // entries that escape it through ".." or absolute paths.
        if (!target.getCanonicalPath().startsWith(unpack.getCanonicalPath() + File.separator)) {
          throw new IOException("无效的模型路径");
        }
        if (entry.isDirectory()) {
          target.mkdirs();
          continue;
        }
        target.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(target)) {
          byte[] buffer = new byte[32 * 1024];
          int read;
          while ((read = zip.read(buffer)) != -1) {
            if (Thread.currentThread().isInterrupted()) {
              throw new java.io.InterruptedIOException("已取消安装");
            }
            uncompressed += read;
            // The 256 MiB limit counts uncompressed bytes across all entries together.
            if (uncompressed > 256L * 1024 * 1024) throw new IOException("模型解压超过限制");
            output.write(buffer, 0, read);
          }
          output.getFD().sync();
        }
      }
    }

    File model = new File(unpack, ID);
    progress.update("正在验证本机语音引擎…");
    synchronized (NativeInference.LOCK) {
      // Opening and closing the model proves the native engine can load it; the existing install
      // is removed only after this succeeds.
      new Model(model.getAbsolutePath()).close();
    }
    if (installed.exists()) remove(installed);
    if (!model.renameTo(installed)) throw new IOException("无法安装语音模型");
    // The marker is written last, after the rename, so available turns true only for a complete
    // install.
    try (FileOutputStream marker = new FileOutputStream(new File(installed, ".verified"))) {
      marker.write(SHA.getBytes(StandardCharsets.UTF_8));
      marker.getFD().sync();
    }
    remove(unpack);
    progress.update("中文离线转写已就绪");
  }

  /** 在本机离线转写音频文件。 */
  synchronized String transcribe(File wav, Progress progress) throws Exception {
    if (!available()) throw new IOException("请先在“我的”页下载中文离线语音模型");
    progress.update("正在本机转写，原音不会上传…");
    synchronized (NativeInference.LOCK) {
      try (Model model = new Model(installed.getAbsolutePath());
          Recognizer recognizer = new Recognizer(model, 16_000)) {
        StringBuilder result = new StringBuilder();
        CloudTranscription.decodeBlocks(wav, 2, block -> {
          // Drops the first 44 bytes of each block, the size of a canonical WAV header, and passes
          // the rest as PCM.
          byte[] pcm = java.util.Arrays.copyOfRange(block, 44, block.length);
          // A true result marks a finished utterance, whose text is appended right away;
          // getFinalResult below flushes whatever audio remains.
          if (recognizer.acceptWaveForm(pcm, pcm.length)) {
            append(result, new JSONObject(recognizer.getResult()).optString("text"));
          }
          return "";
        });
        append(result, new JSONObject(recognizer.getFinalResult()).optString("text"));
        if (result.length() == 0) throw new IOException("未识别到清晰语音，原音仍在，可重新转写");
        return result.toString();
      }
    }
  }

  private static void append(StringBuilder result, String text) {
    // Spaces are removed and segments are joined with a full-width comma, so "你 好" followed by
    // "世界" gives "你好，世界".
    String clean = text.trim().replace(" ", "");
    if (clean.isEmpty()) return;
    if (result.length() > 0) result.append('，');
    result.append(clean);
  }

  synchronized void uninstall() { remove(installed); }

  /**
   * Returns the 64-character lowercase hex digest, the same form as SHA.
   */
  static String hash(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (java.io.InputStream input = new java.io.FileInputStream(file)) {
      byte[] buffer = new byte[32 * 1024];
      int read;
      while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
    }
    StringBuilder result = new StringBuilder();
    for (byte part : digest.digest()) {
      result.append(String.format(java.util.Locale.ROOT, "%02x", part & 0xff));
    }
    return result.toString();
  }

  /**
   * Deletes depth-first and ignores every failure; a plain file has no listing, so it is simply
   * deleted.
   */
  static void remove(File path) {
    File[] children = path.listFiles();
    if (children != null) {
      for (File child : children) remove(child);
    }
    path.delete();
  }
}
