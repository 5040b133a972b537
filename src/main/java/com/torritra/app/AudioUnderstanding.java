/*
 * Turns a 16-bit WAV recording, assumed to be 16 kHz, into a JSON description that combines local
 * acoustic statistics with labels from a sound classifier. analyze streams decoded blocks through
 * one Features accumulator and sends only the first block to the classifier. It then calls
 * Features.finish, which derives loudness, tempo and pitch data, and afterwards adds labels, tags
 * and a one-line summary. Features keeps running counters across blocks, so one instance must see
 * every block in order before finish is called. Cancellation works through thread interruption,
 * which is checked for each block and each pitch window.
 */
package com.torritra.app;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音频理解：本地提取响度、节奏和音高等声学统计量，并结合声音分类器给出的标签。
 */
final class AudioUnderstanding {
    /** 声音分类器，返回带 labels 的结果 */
    interface Classifier {
        /**
         * Receives one decoded WAV block. analyze expects a non-empty labels array whose first
         * entry has a label string, and it reads an optional model name.
         */
        JSONObject classify(byte[] wav) throws Exception;
    }

    static JSONObject analyze(File wav, String lyrics, Classifier cloud) throws Exception {
        Features features = new Features();
        // Single-element arrays let the block callback write results, because lambdas may only
        // capture effectively final locals.
        JSONObject[] cloudResult = {null};
        String[] cloudError = {""};
        boolean[] cloudTried = {false};
        CloudTranscription.decodeBlocks(wav, 30, block -> {
            // Interruption is checked before each block, so a cancelled analysis stops with
            // InterruptedIOException instead of processing the remaining blocks.
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedIOException("声音理解已取消");
            features.accept(block);
            if (!cloudTried[0]) {
                cloudTried[0] = true;
                // A missing labels array makes getJSONArray throw, so it falls into the same
                // fallback as an empty result or a classifier error.
                try {
                    // 只对首个片段做分类，后续片段仅参与本地统计
                    cloudResult[0] = cloud.classify(block);
                    if (cloudResult[0] == null
                            || cloudResult[0].getJSONArray("labels").length() == 0) {
                        throw new IOException("声音分类结果为空");
                    }
                } catch (Exception e) {
                    // Interruption during classification is still treated as cancellation. Any
                    // other failure only records cloud_error, and local analysis continues.
                    if (Thread.currentThread().isInterrupted() || e instanceof InterruptedException)
                        throw new InterruptedIOException("声音理解已取消");
                    cloudResult[0] = null;
                    cloudError[0] = "云端声音分类暂不可用，基础声学分析已保留，可重新理解";
                }
            }
            return "";
        });
        JSONObject result = features.finish();
        JSONArray tags = result.getJSONArray("tags");
        if (cloudResult[0] != null) {
            JSONArray labels = cloudResult[0].optJSONArray("labels");
            if (labels == null || labels.length() == 0)
                throw new IOException("云端声音分类结果为空");
            // 分类分数只代表候选内的相对置信度
            result.put("labels", labels).put("cloud_model", cloudResult[0].optString("model", "CLAP"))
                .put("scores_relative", true);
            // Only the first label, translated when it is one of the known ones, becomes a tag.
            tags.put("候选：" + label(labels.getJSONObject(0).getString("label")));
        }
        result.put("cloud_error", cloudError[0]).put("has_voice", !lyrics.trim().isEmpty())
            .put("lyrics", lyrics).put("version", 1)
            .put("sample_seconds", Math.min(30d, features.samples / 16_000d));
        if (!lyrics.trim().isEmpty()) tags.put("已有转写");
        // Locale.ROOT keeps a decimal point. For example, -23.45 dB and 120.4 BPM end the summary
        // with "-23.5 dBFS" and "120 BPM". The BPM and key parts appear only when finish set them.
        String text = "声音特征：" + join(tags, " · ") + "；响度 "
            + String.format(Locale.ROOT, "%.1f dBFS", result.getDouble("loudness_db"));
        if (result.has("bpm")) text += "；估计节奏 " + Math.round(result.getDouble("bpm")) + " BPM";
        if (result.has("key")) text += "；估计调性 " + result.getString("key");
        result.put("semantic_text", text).put("measured_at", System.currentTimeMillis());
        return result;
    }

    /**
     * Maps a fixed set of English classifier labels to display names by position, so both arrays
     * must keep the same length and order. Any other label is returned unchanged.
     */
    static String label(String english) {
        String[] englishLabels = {"human speech", "music", "applause", "rain", "a dog barking",
            "a cat meowing", "road traffic", "birds singing", "wind", "a door closing",
            "keyboard typing", "silence"};
        String[] chinese = {"人声讲话", "音乐", "掌声", "雨声", "狗叫", "猫叫", "道路交通",
            "鸟鸣", "风声", "关门声", "键盘声", "安静／静音"};
        for (int i = 0; i < englishLabels.length; i++) if (englishLabels[i].equals(english)) return chinese[i];
        return english;
    }

    /**
     * optString turns each element into text, so non-string entries are stringified rather than
     * rejected.
     */
    static String join(JSONArray values, String separator) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) parts.add(values.optString(i));
        return TextUtils.join(separator, parts);
    }

    /**
     * Pulls semantic_text out of a stored analyze result. Null, empty or unparsable input, or a
     * missing field, each give an empty string.
     */
    static String context(String extra) {
        if (extra == null || extra.isEmpty()) return "";
        try {
            return new JSONObject(extra).optString("semantic_text");
        } catch (JSONException ignored) {
            return "";
        }
    }

    /** 一次遍历累积响度、能量包络和隔点降采样的音高样本 */
    static final class Features {
        /**
         * samples counts every 16-bit sample across all blocks, and energy is their sum of
         * squares, used for the overall RMS.
         */
        long samples;
        double energy;
        /**
         * Each entry is the RMS of a 160-sample frame, which is 10 ms at 16 kHz. The list is
         * capped at 30,000 frames, about five minutes.
         */
        final ArrayList<Double> envelope = new ArrayList<>(); // 10ms
        /**
         * Every other sample is kept, giving an 8 kHz signal for pitch analysis. The list is
         * capped at 160,000 samples, about 20 seconds.
         */
        final ArrayList<Float> pitch = new ArrayList<>();
        double envelopeEnergy;
        /**
         * These counters carry over between accept calls, so envelope frames and decimation
         * continue across block boundaries.
         */
        int envelopeCount, parity;

        void accept(byte[] wav) throws IOException {
            // Each block is taken to start with a 44-byte WAV header, which is skipped. An odd
            // trailing byte is ignored by the remaining check.
            if (wav.length < 44) throw new IOException("音频数据无效");
            ByteBuffer pcm = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) pcm).position(44);
            while (pcm.remaining() >= 2) {
                double s = pcm.getShort() / 32768d;
                samples++;
                energy += s * s;
                envelopeEnergy += s * s;
                if (++envelopeCount == 160) {
                    if (envelope.size() < 30_000)
                        envelope.add(Math.sqrt(envelopeEnergy / envelopeCount));
                    envelopeCount = 0;
                    envelopeEnergy = 0;
                }
                if (parity++ % 2 == 0 && pitch.size() < 160_000) pitch.add((float) s);
            }
        }

        JSONObject finish() throws Exception {
            if (samples == 0) throw new IOException("录音为空");
            double rms = Math.sqrt(energy / samples);
            // RMS is floored at 1e-6, so silence gives -120 dBFS instead of negative infinity. For
            // example, an RMS of 0.1 gives -20 dBFS, which is tagged as medium loudness.
            double db = 20 * Math.log10(Math.max(1e-6, rms));
            double[] beat = tempo();
            JSONObject out = new JSONObject()
                .put("duration_seconds", samples / 16_000d)
                .put("loudness_db", db).put("rhythm_strength", beat[1]);
            JSONArray tags = new JSONArray()
                .put(db > -18 ? "响亮" : db < -42 ? "安静" : "中等响度");
            tags.put(beat[1] > 0.18 ? "节奏明显" : "节奏不明显");
            if (beat[0] > 0) out.put("bpm", beat[0]);
            out.put("tags", tags);
            notes(out);
            return out;
        }

        // 10ms 能量包络的归一化自相关，搜索 40～200 BPM
        double[] tempo() {
            // More than 300 frames, over three seconds of envelope, are needed before a tempo is
            // attempted. Too little data or a flat envelope returns zero tempo and zero strength.
            if (envelope.size() <= 300) return new double[]{0, 0};
            double mean = 0;
            for (double value : envelope) mean += value;
            mean /= envelope.size();
            double variance = 0;
            double[] centered = new double[envelope.size()];
            for (int i = 0; i < centered.length; i++) {
                centered[i] = envelope.get(i) - mean;
                variance += centered[i] * centered[i];
            }
            if (variance < 1e-6) return new double[]{0, 0};
            double best = 0;
            int bestLag = 0;
            // Lags of 30 to 150 frames are 300 ms to 1.5 s between beats. BPM is 6000 divided by
            // the lag in 10 ms frames, so lag 50 gives 120 BPM and lag 30 gives 200.
            for (int lag = 30; lag <= 150; lag++) {
                double correlation = 0;
                for (int i = lag; i < centered.length; i++)
                    correlation += centered[i] * centered[i - lag];
                correlation /= variance;
                if (correlation > best) {
                    best = correlation;
                    bestLag = lag;
                }
            }
            // A tempo is reported only when the best normalized correlation exceeds 0.08. Strength
            // is that correlation capped at 1, and finish calls the rhythm clear above 0.18.
            return new double[]{best > 0.08 ? 6_000d / bestLag : 0, Math.min(1, best)};
        }

        // 短时归一化自相关并进行抛物线插值，估计每个窗口的基频。
        // 按时间把 MIDI 序列合并为紧凑旋律；直方图用于调性推测。
        void notes(JSONObject out) throws Exception {
            int[] histogram = new int[128];
            double[] frequencySum = new double[128];
            ArrayList<Integer> sequence = new ArrayList<>();
            // At 8 kHz, 1,024-sample windows last 128 ms and the 512-sample hop is 64 ms. That is
            // why melody timing multiplies frame indices by 0.064.
            int hop = 512, size = 1_024;
            for (int start = 0; start + size <= pitch.size(); start += hop) {
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedIOException("声音理解已取消");
                double rms = 0;
                for (int i = 0; i < size; i++) rms += pitch.get(start + i) * pitch.get(start + i);
                // Windows with RMS at or below 0.012 are marked -1, so the sequence keeps one
                // entry per window for timing.
                if (Math.sqrt(rms / size) <= 0.012) {
                    sequence.add(-1);
                    continue;
                }
                double[] correlation = new double[146];
                int best = 0;
                double peak = 0;
                // Lags 8 to 145 at 8 kHz cover roughly 1000 Hz down to 55 Hz.
                for (int lag = 8; lag <= 145; lag++) {
                    double dot = 0, left = 0, right = 0;
                    for (int i = 0; i < size - lag; i++) {
                        double x = pitch.get(start + i);
                        double y = pitch.get(start + i + lag);
                        dot += x * y;
                        left += x * x;
                        right += y * y;
                    }
                    correlation[lag] = dot / Math.sqrt(Math.max(1e-7, left * right));
                    if (correlation[lag] > peak) {
                        peak = correlation[lag];
                        best = lag;
                    }
                }
                // 选择第一个显著局部峰值，避免八度（2 倍周期）抢占真实基频
                for (int lag = 9; lag < 145; lag++) {
                    if (correlation[lag] >= Math.max(0.72, peak * 0.95)
                        && correlation[lag] > correlation[lag - 1]
                        && correlation[lag] >= correlation[lag + 1]) {
                        best = lag;
                        break;
                    }
                }
                // Weakly periodic windows, where no correlation exceeds 0.72, count as unpitched.
                if (peak <= 0.72) {
                    sequence.add(-1);
                    continue;
                }
                double offset = 0;
                if (best > 8 && best < 145) {
                    double denominator = correlation[best - 1] - 2 * correlation[best]
                        + correlation[best + 1];
                    if (Math.abs(denominator) > 1e-9) {
                        // The vertex of a parabola through the three correlations around the
                        // chosen lag refines it by up to half a sample.
                        offset = 0.5 * (correlation[best - 1] - correlation[best + 1]) / denominator;
                        offset = Math.max(-0.5, Math.min(0.5, offset));
                    }
                }
                // For example, a best lag of 20 with no offset gives 400 Hz, or 67.35 on the MIDI
                // scale, which rounds to 67 (G4). Pitches outside MIDI 24 to 108 are treated as
                // unpitched.
                double hz = 8_000d / (best + offset);
                int midi = (int) Math.round(69 + 12 * (Math.log(hz / 440) / Math.log(2)));
                if (midi < 24 || midi > 108) {
                    sequence.add(-1);
                    continue;
                }
                histogram[midi]++;
                sequence.add(midi);
                frequencySum[midi] += hz;
            }
            int dominant = 0;
            // Ties keep the lower MIDI number. If no window was pitched, histogram[0] is zero, and
            // no notes, melody or key are produced.
            for (int i = 1; i < 128; i++) if (histogram[i] > histogram[dominant]) dominant = i;
            JSONArray notes = new JSONArray();
            JSONArray melody = new JSONArray();
            if (histogram[dominant] > 0) {
                out.put("dominant_pitch_hz", frequencySum[dominant] / histogram[dominant]);
                Set<Integer> captured = new HashSet<>();
                for (int midi : sequence) {
                    // The notes list holds distinct pitches in order of first appearance, up to
                    // twelve. A pitch is kept only if it was seen in at least two windows and in
                    // at least a fifth as many windows as the dominant pitch.
                    if (midi < 0 || histogram[midi] < Math.max(2, histogram[dominant] / 5)
                        || !captured.add(midi)) continue;
                    if (notes.length() < 12) notes.put(note(midi));
                }
                // 局部三帧中值抑制抖动
                ArrayList<Integer> smoothed = new ArrayList<>(sequence);
                // When exactly two of the three frames are pitched, the higher of the two is
                // taken, so an unpitched frame between two pitched ones gets filled in. The first
                // and last frames are left unchanged.
                for (int i = 1; i < sequence.size() - 1; i++) {
                    ArrayList<Integer> local = new ArrayList<>();
                    for (int j = i - 1; j <= i + 1; j++) if (sequence.get(j) >= 0)
                        local.add(sequence.get(j));
                    Collections.sort(local);
                    if (local.size() >= 2) smoothed.set(i, local.get(local.size() / 2));
                }
                int run = -1, from = 0;
                // Running one step past the end with a -1 sentinel flushes the final run.
                // Unpitched runs and single-frame runs (0.064 s, under 0.12 s) are not emitted,
                // and at most 64 notes are kept.
                for (int i = 0; i <= smoothed.size(); i++) {
                    int current = i == smoothed.size() ? -1 : smoothed.get(i);
                    if (run == current) continue;
                    double duration = (i - from) * .064;
                    if (run >= 0 && duration >= 0.12 && melody.length() < 64) melody.put(new JSONObject()
                        .put("note", note(run)).put("midi", run)
                        .put("start_seconds", from * .064).put("duration_seconds", duration));
                    from = i;
                    run = current;
                }
                if (notes.length() > 0) {
                    out.getJSONArray("tags").put("有调性");
                    Set<Integer> classes = new HashSet<>();
                    for (int midi = 0; midi < 128; midi++)
                        if (histogram[midi] >= 2) classes.add(midi % 12);
                    // A key is guessed only when at least three pitch classes each contain a pitch
                    // seen in two or more windows.
                    if (classes.size() >= 3) out.put("key", key(histogram));
                }
            }
            out.put("notes", notes).put("note_sequence", melody);
        }

        static String note(int midi) {
            String[] names = {"C", "C♯", "D", "D♯", "E", "F", "F♯", "G", "G♯", "A", "A♯", "B"};
            // Octave numbering puts MIDI 60 at C4.
            return names[midi % 12] + (midi / 12 - 1);
        }

        static String key(int[] histogram) {
            // Row 0 holds weights for major keys and row 1 for minor keys, indexed by each pitch
            // class's interval above the tonic.
            double[][] profile = {{6.35, 2.23, 3.48, 2.33, 4.38, 4.09, 2.52, 5.19, 2.39, 3.66, 2.29, 2.88},
                {6.33, 2.68, 3.52, 5.38, 2.60, 3.53, 2.54, 4.75, 3.98, 2.69, 3.34, 3.17}};
            double best = -1;
            int root = 0, mode = 0;
            for (int candidateRoot = 0; candidateRoot < 12; candidateRoot++) {
                for (int candidateMode = 0; candidateMode < 2; candidateMode++) {
                    double score = 0;
                    for (int midi = 0; midi < 128; midi++)
                        score += histogram[midi] * profile[candidateMode][(midi % 12 - candidateRoot + 12) % 12];
                    if (score > best) {
                        best = score;
                        root = candidateRoot;
                        mode = candidateMode;
                    }
                }
            }
            // note(60 + root) yields names such as C4 or F♯4, and removing the 4 leaves only the
            // root name.
            return note(60 + root).replace("4", "") + (mode == 0 ? " 大调" : " 小调");
        }
    }
}
