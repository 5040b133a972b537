/*
 * Turns a JSON list of notes into 16 kHz mono sine-wave PCM and plays it on one background thread
 * through a streaming AudioTrack. play first calls stop, then submits a task that renders the
 * samples, builds the track, publishes it under the object lock so stop can pause and flush it,
 * writes it in chunks and waits for the playback head to reach the end. stop cancels the task and
 * bumps a generation counter. Because of that counter, a finishing task clears the shared track
 * and playing flag only if no newer play or stop has happened since it began.
 */
package com.torritra.app;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

final class NotePlayer {
    /**
     * Samples per second; with mono 16-bit PCM one sample is one short and one frame.
     */
    private static final int SAMPLE_RATE = 16000;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private AudioTrack track;
    private Future<?> future;
    private volatile boolean playing;
    /**
     * Incremented by every stop; each task captures its value at submit time and compares it in
     * its finally block.
     */
    private long generation;

    synchronized boolean isPlaying() { return playing; }

    synchronized void play(JSONArray notes, Runnable done) {
        // stop cancels the previous task and advances the generation, so that task's finally block
        // cannot clear the playing flag set just below.
        stop();
        long current = generation;
        playing = true;
        future = worker.submit(() -> {
            AudioTrack playbackTrack = null;
            try {
                short[] samples = render(notes);
                // Nothing to play; the finally block still runs, clearing the flag and calling
                // done.
                if (samples.length == 0) return;
                playbackTrack = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setSampleRate(SAMPLE_RATE)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                        .setBufferSizeInBytes(Math.max(4096,
                                AudioTrack.getMinBufferSize(SAMPLE_RATE,
                                        AudioFormat.CHANNEL_OUT_MONO,
                                        AudioFormat.ENCODING_PCM_16BIT)))
                        .setTransferMode(AudioTrack.MODE_STREAM).build();
                // Shares the lock with stop, so either stop sees this track and pauses it, or the
                // task sees stop's interrupt here and returns before starting playback.
                synchronized (this) {
                    if (Thread.currentThread().isInterrupted()) return;
                    track = playbackTrack;
                }
                playbackTrack.play();
                // Chunks of at most 2048 samples let the loop recheck the interrupt between
                // blocking writes; a zero or negative result, which is an error code, ends the
                // loop.
                for (int offset = 0; offset < samples.length && !Thread.currentThread().isInterrupted(); ) {
                    int written = playbackTrack.write(samples, offset,
                            Math.min(2048, samples.length - offset));
                    if (written <= 0) break;
                    offset += written;
                }
                // In stream mode, write returns once the data is queued, so the task polls the
                // head position until every sample has been heard; an interrupt during sleep
                // throws and lands in the catch.
                while (!Thread.currentThread().isInterrupted()
                        && playbackTrack.getPlaybackHeadPosition() < samples.length) {
                    Thread.sleep(20);
                }
            } catch (Exception ignored) {
            } finally {
                synchronized (this) {
                    // Only the newest generation may reset shared state; an older task that is
                    // still unwinding leaves a newer play untouched.
                    if (generation == current) {
                        track = null;
                        playing = false;
                    }
                }
                if (playbackTrack != null) playbackTrack.release();
                // Runs on the worker thread once the task body has run, including after stop or a
                // failure.
                done.run();
            }
        });
    }

    synchronized void stop() {
        generation++;
        playing = false;
        if (future != null) future.cancel(true);
        if (track != null) {
            try { track.pause(); track.flush(); } catch (IllegalStateException ignored) { }
        }
    }

    /**
     * Renders at most the first 64 notes. The first pass sizes the buffer from the latest note
     * end, with start plus a duration clamped to 0..4 s and the total capped at 20 s. For example,
     * start 1.5 and duration 0.5 give 2.0 s, or 32000 samples.
     */
    static short[] render(JSONArray notes) {
        double duration = 0;
        for (int i = 0; i < Math.min(64, notes.length()); i++) {
            JSONObject note = notes.optJSONObject(i);
            if (note != null) duration = Math.max(duration,
                    Math.min(20, Math.max(0, note.optDouble("start_seconds", 0))
                            + Math.min(4, Math.max(0, note.optDouble("duration_seconds", 0)))));
        }
        short[] samples = new short[(int) (duration * SAMPLE_RATE)];
        for (int i = 0; i < Math.min(64, notes.length()); i++) {
            JSONObject note = notes.optJSONObject(i);
            if (note == null) continue;
            int midi = note.optInt("midi", -1);
            // Pitches outside MIDI 24..108 are silent, but they still counted toward the buffer
            // length above.
            if (midi < 24 || midi > 108) continue;
            int start = (int) (Math.max(0, note.optDouble("start_seconds", 0)) * SAMPLE_RATE);
            int length = (int) (Math.min(4, Math.max(0, note.optDouble("duration_seconds", 0)))
                    * SAMPLE_RATE);
            // Equal temperament around A4: MIDI 69 gives 440 Hz and 81 gives 880 Hz.
            double frequency = 440.0 * Math.pow(2.0, (midi - 69) / 12.0);
            // Stops at the buffer end, so notes beyond the 20 s cap are cut off. Overlapping notes
            // overwrite each other rather than summing.
            for (int j = 0; j < length && start + j < samples.length; j++) {
                // A linear ramp of 160 samples (10 ms) at each end of the note avoids clicks; in
                // the middle the gain is 1.
                double envelope = Math.min(1.0, Math.min(j / 160.0, (length - j) / 160.0));
                double value = Math.sin(2.0 * Math.PI * frequency * j / SAMPLE_RATE)
                        * 6000.0 * envelope;
                samples[start + j] = (short)value;
            }
        }
        return samples;
    }

    /**
     * Also interrupts the worker; after this the executor rejects new tasks, so the player cannot
     * be reused.
     */
    void close() { stop(); worker.shutdownNow(); }
}
