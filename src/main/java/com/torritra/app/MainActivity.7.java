/*
 * Builds parts of a point's detail screen: saved photos with captions, machine-text candidates and
 * processing status, a sound-analysis card and extra recordings, plus actions that re-run cloud
 * image or audio work, share recognized text and save a generated bitmap to the gallery. Photo
 * rows are cached in photoRows by image id, so repeated refreshes rewrite existing views instead
 * of appending new ones. pageVersion, photoBody and detailId are captured before loads and
 * rechecked in callbacks to discard results for a page that has changed. Each cloud action passes
 * requireCloud before doing anything.
 */
package com.torritra.app;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Holds the newest JSON for one image and the three text views built for it, so a refresh only
   * rewrites their text.
   */
  private static final class PhotoRow {
    JSONObject item;
    TextView caption, candidate, state;
  }

  private Runtime rt;

  private Bitmap generatedImage;
  /**
   * ARGB colours passed to label: INK for headings and main text, MUTED for secondary notes such
   * as status and candidates.
   */
  private int INK = 0xFFF2F2F7;
  private int MUTED = 0xFF98989F;
  /**
   * Compared against a copy captured in refreshPhotos; a mismatch when rows arrive makes the
   * callback drop the result.
   */
  private int pageVersion = 0;
  private String detailId = null;
  private LinearLayout photoBody;
  private SeekBar playbackSeek;
  private MediaPlayer player;
  private final NotePlayer notePlayer = new NotePlayer();
  /**
   * Keyed by image id in insertion order; an id already present is updated in place, so each
   * image's views are added to photoBody only once.
   */
  private final Map<String, PhotoRow> photoRows = new LinkedHashMap<>();

  private void refreshPhotos(String id) {
    // Nothing is loaded when no photo section exists or the request is for a point other than the
    // open detail page.
    if (photoBody == null || !id.equals(detailId)) return;
    int version = pageVersion;
    LinearLayout target = photoBody;
    db(() -> rt.store.rows("images", id), images -> {
      // Skip results that arrive after the detail page has changed.
      if (version != pageVersion || target != photoBody || !id.equals(detailId)) return;
      for (int i = 0; i < images.length(); i++) {
        JSONObject item = images.optJSONObject(i);
        String imageID = item.optString("id");
        PhotoRow row = photoRows.get(imageID);
        // First time this image is seen: preview, caption, candidate and state views are appended
        // to the captured container in that order.
        if (row == null) {
          row = new PhotoRow();
          row.item = item;
          photoRows.put(imageID, row);
          File file = new File(rt.store.imageDirectory(), item.optString("path"));
          ImageView preview = imageView(file);
          target.addView(preview);
          // The listener reads rowRef.item when clicked, so later refreshes that replace row.item
          // make the click act on the newest JSON.
          PhotoRow rowRef = row;
          preview.setOnClickListener(ignored -> photoActions(id, rowRef.item, file));
          row.caption = label("", 15, INK);
          row.caption.setTextIsSelectable(true);
          target.addView(row.caption);
          row.candidate = label("", 14, MUTED);
          row.candidate.setTextIsSelectable(true);
          target.addView(row.candidate);
          row.state = label("", 12, MUTED);
          target.addView(row.state);
        }
        row.item = item;
        String caption = item.optString("caption");
        // An edited, non-empty caption gets a heading line above it; an empty caption stays empty
        // and its view is hidden on the next line.
        row.caption.setText(item.optInt("caption_edited") != 0 && !caption.isEmpty()
                ? "我的图片说明：\n" + caption
                : caption);
        row.caption.setVisibility(caption.isEmpty() ? View.GONE : View.VISIBLE);
        String candidate = "";
        // Machine results appear as candidates only when caption_edited is set; otherwise
        // candidate stays empty and its view is hidden. Vision text comes first, then OCR after a
        // blank line, headed by whether ocr_model is set.
        if (item.optInt("caption_edited") != 0) {
          String vision = item.optString("visual_text");
          String ocr = item.optString("ocr_text");
          if (!vision.isEmpty()) candidate = "最新图片理解：\n" + vision;
          if (!ocr.isEmpty()) {
            if (!candidate.isEmpty()) candidate += "\n\n";
            String prefix = item.optString("ocr_model").isEmpty()
                    ? "旧版识别文字："
                    : "云端识别文字：";
            candidate += prefix + "\n" + ocr;
          }
        }
        row.candidate.setText(candidate);
        row.candidate.setVisibility(candidate.isEmpty() ? View.GONE : View.VISIBLE);
        row.state.setText(photoStatus(item));
      }
    });
  }

  /**
   * Starts from a message chosen by analysis_state, then appends lines for the vision model, OCR
   * source, edited-caption preference and finally analysis_error. Empty or unknown states fall to
   * the completed message. Example: state "failed", visual_model "m", no OCR and no error yields
   * the failed message plus one source line naming m.
   */
  private String photoStatus(JSONObject item) {
    String status;
    switch (item.optString("analysis_state")) {
      // Three outcomes: the non-cloud edition, cloud with an empty account token, and a logged-in
      // user still waiting.
      case "waiting_cloud" -> status = !cloud()
              ? "隐私版仅保存照片；切换登录版后可识字和理解图片"
              : rt.account.token().isEmpty()
              ? "请先登录点界账户，照片与已识别文字已保存"
              : "照片已保存，等待云端识别";
      case "ocr_running" -> status = "正在云端提取图片文字…";
      case "vision_running" -> status = "正在理解图片…";
      case "pending" -> status = "照片已保存，等待云端识别…";
      case "partial" -> status = "图片理解已完成，文字识别可点图片重试";
      case "text_complete" -> status = "云端文字识别完成";
      case "failed" -> status = "图片处理未完成，点图片可选择重试方式";
      case "manual" -> status = "已保留原有图片说明，可重新理解";
      default -> status = "图片理解完成";
    }
    String model = item.optString("visual_model");
    if (!model.isEmpty()) status += "\n理解来源：" + model;
    String ocr = item.optString("ocr_text");
    if (!ocr.isEmpty()) {
      // OCR text with no ocr_model is labelled as an older result awaiting cloud re-recognition.
      status += "\n文字识别来源：" + (item.optString("ocr_model").isEmpty()
              ? "旧版结果，待云端重识别"
              : item.optString("ocr_model"));
    }
    if (item.optInt("caption_edited") != 0) {
      status += "\n思考时优先采用你编辑的说明";
    }
    String error = item.optString("analysis_error");
    return error.isEmpty() ? status : status + "\n" + error;
  }

  /**
   * Choice 2 edits the caption locally and needs no cloud; choices 0 and 1 queue cloud work,
   * passing true as the third argument only for text extraction (choice 1).
   */
  private void photoActions(String pointId, JSONObject item, File file) {
    choose("图片操作", new String[] {"重新理解图片", "云端提取文字", "编辑图片文字"}, action -> {
      if (action == 2) {
        // Once the caption is stored, refreshPhotos reloads the point's rows, which updates the
        // existing row's views in place.
        input("图片文字", item.optString("caption"), caption -> db(() -> {
          rt.store.imageCaption(item.optString("id"), caption);
          return true;
        }, ignored -> refreshPhotos(pointId)));
      } else if (requireCloud()) {
        rt.photos.enqueueImage(pointId, item.optString("id"), action == 1);
        notice(action == 1 ? "正在云端识字，原图保留" : "正在理解图片，原图保留");
      }
    });
  }

  /**
   * Sends the bitmap with the device's language tag for cloud text extraction, lets the user edit
   * the returned text, then opens a share chooser with the edited text.
   */
  private void recognizeImage(
      Bitmap bitmap,
      String identifier,
      String path,
      boolean generated) {
    if (!requireCloud()) return;
    task(
            "正在云端识别图片文字…",
            () -> rt.photos.extractText(
                    bitmap,
                    Locale.getDefault().toLanguageTag()),
            text -> input("识别文字", text, recognized -> startActivity(Intent.createChooser(
                    new Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, recognized),
                    "分享文字"))));
  }

  private void saveGallery() {
    if (generatedImage == null) return;
    // On Android 9 and older, writing to shared storage needs this permission; without it the
    // method requests it and returns, so saving has to be started again after the grant.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
            && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(
              new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
              11);
      return;
    }
    // Captured before the task starts so a later change to generatedImage does not affect this
    // save.
    Bitmap bitmap = generatedImage;
    task("正在保存到相册…", () -> {
      ContentValues values = new ContentValues();
      values.put(
              MediaStore.Images.Media.DISPLAY_NAME,
              "点界-" + System.currentTimeMillis() + ".jpg");
      values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
      // On Android 10 and later the entry goes under Pictures/点界 and stays pending, hidden from
      // other apps, until the bytes are written and the flag is cleared below.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/点界");
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
      }
      Uri uri = getContentResolver().insert(
              MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
              values);
      if (uri == null) throw new IOException("无法创建相册图片");
      try {
        try (OutputStream stream = getContentResolver().openOutputStream(uri)) {
          if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 96, stream)) {
            throw new IOException("图片写入失败");
          }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          ContentValues done = new ContentValues();
          done.put(MediaStore.Images.Media.IS_PENDING, 0);
          getContentResolver().update(uri, done, null, null);
        }
        return true;
      } catch (Exception error) {
        getContentResolver().delete(uri, null, null);
        throw error;
      }
    }, ignored -> notice("已保存到相册"));
  }

  /**
   * Adds a card of extra recordings; the link at index 0 is numbered 2. Each link plays a
   * temporary Point that copies only id, path and duration. Any exception stops building silently,
   * keeping the views already added.
   */
  private void extraOriginals(LinearLayout parent, PointStore.Point point) {
    try {
      JSONArray extras = CloudSync.extraAudio(rt.store, point.id);
      if (extras.length() == 0) return;
      LinearLayout area = card(parent);
      area.addView(label("更多原音与转写", 18, INK));
      for (int i = 0; i < extras.length(); i++) {
        JSONObject extra = extras.getJSONObject(i);
        PointStore.Point item = new PointStore.Point();
        item.id = point.id;
        item.path = extra.getString("path");
        item.duration = extra.optLong("duration");
        // Stops current playback and sets the seek bar maximum to this clip's duration, cast to
        // int, before playing.
        area.addView(link("播放原音 " + (i + 2), () -> {
          stopPlayer();
          if (playbackSeek != null) playbackSeek.setMax((int) item.duration);
          play(item);
        }));
        if (!extra.optString("text").isEmpty()) {
          TextView transcript = label(extra.optString("text"), 15, INK);
          transcript.setTextIsSelectable(true);
          area.addView(transcript);
        }
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Analysis that is not JSON or lacks loudness_db (treated as legacy) lands in the catch and
   * shows a description instead. A JSONException thrown midway keeps views already added and still
   * appends the description; the transcription link and disclaimer are always added.
   */
  private void soundCard(LinearLayout parent, PointStore.Point point) {
    LinearLayout area = card(parent);
    area.addView(label("音乐与现场声音", 18, INK));
    area.addView(link(point.analysis.isEmpty() ? "开始理解" : "重新理解", () -> audioAnalysis(point)));
    try {
      JSONObject result = new JSONObject(point.analysis);
      if (!result.has("loudness_db")) throw new JSONException("legacy");
      area.addView(label(AudioUnderstanding.join(
              result.optJSONArray("tags") == null
                      ? new JSONArray()
                      : result.optJSONArray("tags"),
              " · "), 15, INK));
      // Locale.ROOT keeps '.' as the decimal point; e.g. loudness -12.34, bpm 119.6 and pitch
      // 440.2 give "-12.3 dBFS  ·  120 BPM  ·  440 Hz".
      String details = String.format(
              Locale.ROOT,
              "%.1f dBFS",
              result.getDouble("loudness_db"));
      if (result.has("bpm")) {
        details += "  ·  " + Math.round(
                result.getDouble("bpm")) + " BPM";
      }
      if (result.has("dominant_pitch_hz")) {
        details += "  ·  " + Math.round(
                result.getDouble("dominant_pitch_hz")) + " Hz";
      }
      area.addView(label(details, 14, MUTED));
      JSONArray notes = result.optJSONArray("notes");
      JSONArray noteTimeline = result.optJSONArray("note_sequence");
      if (notes != null && notes.length() > 0) {
        area.addView(label(
                "估计音符：" + AudioUnderstanding.join(
                        notes,
                        "  "), 15, INK));
      }
      if (noteTimeline != null && noteTimeline.length() > 0) {
        // Toggle: a tap while notes play stops them; starting notes pauses the MediaPlayer so both
        // do not sound together.
        area.addView(link("播放音符 / 停止", () -> {
          if (notePlayer.isPlaying()) {
            notePlayer.stop();
            return;
          }
          if (player != null && player.isPlaying()) player.pause();
          notePlayer.play(noteTimeline, () -> {
          });
        }));
      }
      if (result.has("key")) {
        area.addView(label(
                "估计调性：" + result.getString("key"),
                14,
                MUTED));
      }
      JSONArray labels = result.optJSONArray("labels");
      if (labels != null) {
        List<String> candidates = new ArrayList<>();
        // At most the first three labels are shown, each score as a rounded percent, e.g. 0.873
        // becomes 87%.
        for (int i = 0; i < Math.min(3, labels.length()); i++) {
          JSONObject candidate = labels.getJSONObject(i);
          candidates.add(AudioUnderstanding.label(
                  candidate.getString("label")) + " " + Math.round(
                  candidate.getDouble("score") * 100.0) + "%");
        }
        area.addView(label(
                "声音候选：" + TextUtils.join(" · ", candidates) + "\n分数仅用于候选间比较，不代表识别准确率。",
                12,
                MUTED));
      }
      if (!result.optString("cloud_error").isEmpty()) {
        area.addView(label(
                result.optString("cloud_error"),
                13,
                0xFFFF9F0A));
      }
      // The cloud suffix appears only when cloud_model is set; a missing sample_seconds gives NaN
      // from optDouble, which Math.round turns into 0.
      area.addView(label(
              "来源：基础声学测量"
                      + (result.optString("cloud_model").isEmpty()
                      ? ""
                      : " + 点界云端 CLAP · 前 "
                      + Math.round(result.optDouble("sample_seconds")) + " 秒"),
              12,
              MUTED));
    } catch (JSONException ignored) {
      area.addView(label("提取响度、BPM、音高、音符和估计调性，并识别音乐、人声或环境声。", 14, MUTED));
    }
    area.addView(link("识别人声 / 歌词候选", () -> transcribe(point, false)));
    area.addView(label(
            "音符与调性为估计结果，适合清晰单旋律；多人、多乐器可能不准。当前不提供曲库查歌名。",
            12,
            MUTED));
  }

  /**
   * After confirmation, a task passes the audio file, the stored point's effective() value and a
   * callback to AudioUnderstanding; the callback posts the given bytes as Base64 with the account
   * token to the classification endpoint. On success the result is stored in the analysis field,
   * titles are queued for the point, the page re-renders and any cloud_error is shown as a notice.
   */
  private void audioAnalysis(PointStore.Point point) {
    if (!requireCloud()) return;
    confirm(
            "理解音乐与现场声音",
            "前 30 秒原音将发送到点界云端分类；基础声学特征在设备上测量，不需要下载模型。",
            () -> task(
            "正在提取声音特征与音乐信息…",
            () -> {
              JSONObject value = AudioUnderstanding.analyze(
                      rt.store.audioFile(point),
                      rt.store.get(point.id).effective(),
                      bytes -> NetworkModel.api(
                              "/v1/ai/audio/classifications",
                              "POST",
                              rt.account.token(),
                              new JSONObject()
                                      .put(
                                              "model",
                                              "torritra-sound")
                                      .put(
                                              "audio",
                                              Base64.encodeToString(
                                                      bytes,
                                                      Base64.NO_WRAP))));
              // The point is read again after the slow analysis; if it was trashed meanwhile, the
              // result is not saved.
              if (rt.store.get(point.id).trashed != 0L) {
                throw new IOException("想法已移入回收站");
              }
              rt.store.field(
                      point.id,
                      "analysis",
                      value.toString());
              rt.titles.enqueue(point.id);
              return value;
            },
            value -> {
              render();
              if (!value.optString("cloud_error").isEmpty()) {
                notice(value.optString("cloud_error"));
              }
            }));
  }
}
