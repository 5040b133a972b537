package com.torritra.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class CodexJSONLines {
  private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
  private final int maximum;
  CodexJSONLines(int maximum) { this.maximum = maximum; }
  CodexJSONLines() { this(8_388_608); }
  void reset() { pending.reset(); }
  java.util.List<String> accept(byte[] chunk) throws IOException {
    java.util.List<String> lines = new java.util.ArrayList<>();
    for (byte value : chunk) {
      if (value == '\n') {
        if (pending.size() != 0) lines.add(new String(pending.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
        pending.reset();
      } else {
        if (pending.size() >= maximum) { pending.reset(); throw new IOException("Codex 消息过大，请重新连接并核对会话"); }
        pending.write(value);
      }
    }
    return lines;
  }
}
