package com.torritra.app;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class CloudTranscription {
  private static final long CHUNK_TIMEOUT = 120000;
  static String decode(File file, Submitter submitter) throws Exception {
    return decodeBlocks(file, 120, submitter);
  }
  static String transcribe(File file, String key) throws Exception {
    return decode(file, audio -> NetworkModel.transcribe(key, audio));
  }
  static String decodeBlocks(File file, int seconds, Submitter submitter) throws Exception {
    MediaExtractor extractor = new MediaExtractor(); MediaFormat format = null; MediaCodec codec = null;
    try {
      extractor.setDataSource(file.getAbsolutePath());
      for (int i = 0; i < extractor.getTrackCount(); ++i) { MediaFormat candidate = extractor.getTrackFormat(i); if (candidate.getString(MediaFormat.KEY_MIME).startsWith("audio/")) { format = candidate; extractor.selectTrack(i); break; } }
      if (format == null) throw new IOException("无法读取录音");
      codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
      format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
      codec.configure(format, null, null, 0); codec.start();
      int sourceRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE), channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT), ratio = 0;
      ByteArrayOutputStream pcm = new ByteArrayOutputStream(); StringBuilder text = new StringBuilder(); MediaCodec.BufferInfo info = new MediaCodec.BufferInfo(); boolean input = false, done = false;
      long deadline = System.currentTimeMillis() + CHUNK_TIMEOUT;
      while (!done) {
        if (Thread.currentThread().isInterrupted()) throw new IOException("");
        if (System.currentTimeMillis() > deadline) throw new IOException("");
        if (!input) { int index = codec.dequeueInputBuffer(10000); if (index >= 0) { int size = extractor.readSampleData(codec.getInputBuffer(index), 0); if (size < 0) { codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); input = true; } else { codec.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0); extractor.advance(); } } }
        int index = codec.dequeueOutputBuffer(info, 10000);
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { MediaFormat output = codec.getOutputFormat(); sourceRate = output.getInteger(MediaFormat.KEY_SAMPLE_RATE); channels = output.getInteger(MediaFormat.KEY_CHANNEL_COUNT); if (output.containsKey(MediaFormat.KEY_PCM_ENCODING) && output.getInteger(MediaFormat.KEY_PCM_ENCODING) != AudioFormat.ENCODING_PCM_16BIT) throw new IOException(""); }
        // Downmix each frame to mono and resample to 16 kHz 16-bit PCM.
        else if (index >= 0) { ByteBuffer output = codec.getOutputBuffer(index); output.position(info.offset); output.limit(info.offset + info.size); output.order(ByteOrder.LITTLE_ENDIAN); while (output.remaining() >= channels * 2) { int mixed = 0; for (int i = 0; i < channels; ++i) mixed += output.getShort(); int sample = mixed / channels; for (ratio += 16000; ratio >= sourceRate; ratio -= sourceRate) { pcm.write(sample & 0xff); pcm.write((sample >> 8) & 0xff); } if (pcm.size() >= seconds * 32000) { append(text, submitter.submit(wav(pcm.toByteArray()))); pcm.reset(); deadline = System.currentTimeMillis() + CHUNK_TIMEOUT; } } done = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0; codec.releaseOutputBuffer(index, false); }
      }
      if (pcm.size() > 0) append(text, submitter.submit(wav(pcm.toByteArray())));
      return text.toString();
    } finally { if (codec != null) { try { codec.stop(); } catch (RuntimeException ignored) {} codec.release(); } extractor.release(); }
  }
  private static void append(StringBuilder builder, String text) {
    if (!text.isEmpty()) {
      if (builder.length() > 0) builder.append('\n'); builder.append(text);
    }
  }
  static byte[] wav(byte[] pcm) {
    ByteBuffer bytes = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
    bytes.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length).put(pcm);
    return bytes.array();
  }
  interface Submitter { String submit(byte[] wav) throws Exception; }
}
