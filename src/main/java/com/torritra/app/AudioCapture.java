/*
 * Records microphone audio to a file as mono AAC in an MPEG-4 container, keeping the started
 * recorder and its output file in fields. start builds, prepares and starts a recorder. finish or
 * cancel must follow to stop and release it. The callback given to start runs when the ten-minute
 * limit is reached or when the recorder reports an error.
 */
package com.torritra.app;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/** 录音，编码为 AAC（.m4a） */
final class AudioCapture {
    private MediaRecorder recorder;
    private File file;

    boolean isRecording() {
        return recorder != null;
    }

    void start(File output, Runnable onAutoStop) throws IOException {
        MediaRecorder candidate = new MediaRecorder();
        try {
            candidate.setAudioSource(MediaRecorder.AudioSource.MIC);
            candidate.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            candidate.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            candidate.setAudioSamplingRate(24_000);
            candidate.setAudioChannels(1);
            candidate.setAudioEncodingBitRate(64_000);
            candidate.setMaxDuration(600_000); // 10 分钟自动停止
            candidate.setOutputFile(output.getAbsolutePath());
            candidate.setOnInfoListener((media, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) onAutoStop.run();
            });
            candidate.setOnErrorListener((media, what, extra) -> onAutoStop.run());
            candidate.prepare();
            candidate.start();
            // The fields are set only after start succeeds, so isRecording stays false for a
            // recorder that failed to prepare or start.
            recorder = candidate;
            file = output;
        } catch (IOException | RuntimeException e) {
            // On any setup failure the half-built recorder is released and the partial file is
            // removed before the error is rethrown.
            candidate.release();
            //noinspection ResultOfMethodCallIgnored
            output.delete();
            throw e;
        }
    }

    File finish() throws IOException {
        if (recorder == null) throw new IOException("没有正在进行的录音");
        MediaRecorder active = recorder;
        // The fields are cleared before stop, so even if stop throws, the object is left idle and
        // ready for another start.
        recorder = null;
        File saved = file;
        file = null;
        try {
            // stop throws a RuntimeException when no valid data was written, for example after a
            // very short recording. That file is unusable, so it is deleted.
            active.stop();
        } catch (RuntimeException e) {
            //noinspection ResultOfMethodCallIgnored
            saved.delete();
            throw new IOException("录音过短或被中断，请重试", e);
        } finally {
            active.release();
        }
        return saved;
    }

    void cancel() {
        if (recorder == null) return;
        // The file is kept in a local before finish clears the field. It is deleted even when
        // finish succeeded, since a cancelled recording is discarded.
        File unfinished = file;
        try {
            finish();
        } catch (IOException ignored) {
            // 录音已经失败并完成清理，取消录音无需额外处理
        }
        //noinspection ResultOfMethodCallIgnored
        unfinished.delete();
    }
}
