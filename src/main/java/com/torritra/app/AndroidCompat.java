package com.torritra.app;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** File helpers the sync code shares. */
final class AndroidCompat {
  private AndroidCompat() {}
  /** A new, empty directory under parent whose name starts with prefix. */
  static File tempDirectory(File parent, String prefix) throws IOException {
    if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("无法创建目录");
    return Files.createTempDirectory(parent.toPath(), prefix).toFile();
  }
  static byte[] read(File file) throws IOException { return Files.readAllBytes(file.toPath()); }
}
