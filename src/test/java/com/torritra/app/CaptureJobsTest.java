/*
 * Robolectric tests of voice capture. record() and speak() start recording, write synthetic PCM
 * into the capture's file and register shadow metadata, an extractor track and a pass-through AAC
 * decoder before tapping 完成录音. The tests then wait, through PointStore or the screen, for the
 * transcript and title, for playback, analysis and note playing, for filtering by a voice mark,
 * and for camera stills kept as image rows of the recording.
 */
package com.torritra.app;

import static com.torritra.app.AppDriver.await;
import static com.torritra.app.AppDriver.showing;
import static com.torritra.app.AppDriver.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Size;
import android.view.TextureView;

import java.io.File;
import java.io.InterruptedIOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.util.DataSource;

/** 记录's voice capture and the jobs that follow a saved recording. */
@RunWith(RobolectricTestRunner.class)
public class CaptureJobsTest {
  /** Taps ◎, lets the "microphone" write two seconds of sound into the recorder's file, and taps ■. */
  static String record(MainActivity activity) throws Exception {
    tap(activity, "记录"); tap(activity, "语音");
    return speak(activity);
  }

  /** Records on the voice page that is showing, as record() does. */
  static String speak(MainActivity activity) throws Exception {
    // Granted before 开始录音 so capture can start without a permission prompt.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    tap(activity, "开始录音");
    // The capture's file only exists once 开始录音 has been tapped, so it is read through reflection
    // after the tap.
    var field = MainActivity.class.getDeclaredField("capture"); field.setAccessible(true);
    var file = AudioCapture.class.getDeclaredField("file"); file.setAccessible(true);
    File clip = (File) file.get(field.get(activity));
    // 64000 bytes are 32000 little-endian 16-bit samples, two seconds at the 16000 Hz mono format
    // below, matching the 2000 ms duration.
    byte[] pcm = new byte[64000];
    // A step of 0.05 rad per sample at 16000 Hz gives 0.05 × 16000 / 2π ≈ 127 Hz, the pitch the
    // analysis test expects.
    for (int i = 0; i < pcm.length / 2; i++) { short s = (short) (8000 * Math.sin(i * 0.05)); pcm[2 * i] = (byte) s; pcm[2 * i + 1] = (byte) (s >> 8); }
    Files.write(clip.toPath(), pcm);
    String id = clip.getName().replace(".m4a", "");
    ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
    MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16000, 1);
    // The track is registered at the same file name in PointStore's audio directory rather than at
    // the capture path.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(new PointStore(activity, "points.db").audio, clip.getName()).getAbsolutePath()), format, pcm);
    // The decoder copies input to output, so decoding returns the same PCM.
    ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    tap(activity, "完成录音");
    return id;
  }

  @Test public void recordedNoteIsTranscribedInCloudAndTitled() throws Exception {
    MainActivity activity = AppDriver.start();
    AppDriver.signIn(activity);
    activity.getSharedPreferences("torritra", 0).edit().putInt("speechRoute", 1).commit();
    String id = record(activity);
    PointStore store = new PointStore(activity, "points.db");
    // Errors from store.get count as not ready yet, so the wait keeps polling.
    await("transcript and its title", () -> { try { return store.get(id).context().contains("录音 2.0 秒") && store.get(id).title.equals("录音 2.0 秒"); } catch (Exception e) { return false; } });
  }

  @Test public void recordedNoteIsPlayedAnalysedAndItsNotesSounded() throws Exception {
    MainActivity activity = AppDriver.start();
    AppDriver.signIn(activity);
    String id = record(activity);
    await("the saved recording's page", () -> showing(activity, "播放 / 暂停"));
    PointStore store = new PointStore(activity, "points.db");
    // Registered only once the page shows, using the stored file's path, with a 2000 ms duration
    // and no preparation delay.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(store.audioFile(store.get(id)).getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
    tap(activity, "播放 / 暂停");
    await("playback position", () -> showing(activity, "00:01 / 00:02"));
    tap(activity, "开始理解"); tap(activity, "继续");
    await("analysis", () -> showing(activity, "dBFS"));
    // 127 Hz matches the generated sine; C3 (about 131 Hz) is the nearest note.
    assertTrue(showing(activity, "127 Hz") && showing(activity, "估计音符：C3"));
    var notes = MainActivity.class.getDeclaredField("notePlayer"); notes.setAccessible(true);
    NotePlayer player = (NotePlayer) notes.get(activity);
    tap(activity, "播放音符 / 停止");
    assertTrue(player.isPlaying());
    tap(activity, "播放音符 / 停止");
    assertFalse(player.isPlaying());
    // Cancelled while the classifier waits, analysis stops rather than going on without it.
    assertThrows(InterruptedIOException.class, () -> AudioUnderstanding.analyze(store.audioFile(store.get(id)), "", wav -> { throw new InterruptedException(); }));
  }

  /** 声音状态 marked on a recording's page drives 想法 › 筛选, which hides the unmarked typed note. */
  @Test public void voiceFilterShowsMarkedRecordings() throws Exception {
    MainActivity activity = AppDriver.start();
    AppDriver.typeNote(activity, "没有声音的文字想法");
    record(activity);
    // The second entry of the 声音状态 list is expected to store 激动.
    tap(activity, "声音状态：未标注"); CloudJobsTest.pick(1);
    PointStore store = new PointStore(activity, "points.db");
    await("the marked voice", () -> store.list("").stream().anyMatch(point -> point.voice.equals("激动")));
    // Two successive list dialogs each take their third entry.
    tap(activity, "想法"); tap(activity, "筛选"); CloudJobsTest.pick(2); CloudJobsTest.pick(2);
    await("filtered list", () -> showing(activity, "当前筛选：") && !showing(activity, "没有声音的文字想法"));
    // The filter must still leave the marked recording listed.
    assertFalse(showing(activity, "还没有想法"));
    tap(activity, "清除筛选");
    await("whole list", () -> showing(activity, "没有声音的文字想法"));
  }

  /**
   * 同时拍摄 opens the (shadow) back camera under the preview, the first preview frame makes it
   * ready, and the stills taken while recording are offered for review and kept with the note.
   */
  @Test public void cameraStillsAreKeptWithRecording() throws Exception {
    MainActivity activity = AppDriver.start();
    // A shadow back camera offering 640×480 for both JPEG stills and preview.
    CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics camera = Shadow.extract(back);
    camera.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
    camera.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
        .addOutputSize(0x21 /* blob: JPEG */, new Size(640, 480)).addOutputSize(0x22 /* implementation defined: preview */, new Size(640, 480)).build());
    ShadowCameraManager cameras = Shadow.extract(activity.getSystemService(CameraManager.class));
    cameras.addCamera("0", back);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    tap(activity, "记录"); tap(activity, "语音"); tap(activity, "同时拍摄");
    await("preview", () -> !AppDriver.views(activity.getWindow().getDecorView(), TextureView.class).isEmpty());
    TextureView preview = AppDriver.views(activity.getWindow().getDecorView(), TextureView.class).get(0);
    // Surface availability opens the camera; idling lets that settle before the first frame update
    // marks it ready.
    SurfaceTexture texture = new SurfaceTexture(0);
    preview.setSurfaceTexture(texture);
    preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
    AppDriver.idle();
    preview.getSurfaceTextureListener().onSurfaceTextureUpdated(texture);
    await("ready camera", () -> showing(activity, "相机已就绪"));
    // speak() rather than record(), since the voice page is already open.
    String id = speak(activity);
    await("frame review", () -> showing(activity, "保留录音画面"));
    assertTrue(showing(activity, "画面 1"));
    tap(activity, "保存所选");
    PointStore store = new PointStore(activity, "points.db");
    // Kept frames are image rows keyed by the note id.
    await("kept frame", () -> store.rows("images", id).length() >= 1);
    assertEquals("录音相机", store.rows("images", id).getJSONObject(0).getString("model"));
  }
}
