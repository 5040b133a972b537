/*
 * Drives the app's image features: artwork generated in the cloud for a saved point (stored as a
 * manifestation), image generation from a typed prompt, picking an image for text recognition, and
 * attaching gallery photos, camera shots, crops and doodles to a point. Cloud generation goes
 * through ImageGeneration, which gets pending-job read and write callbacks backed by
 * SharedPreferences under per-work keys. Results arrive as base64 JSON, are decoded to a Bitmap,
 * re-encoded as JPEG and stored through rt.store. Background steps run via task(...) or rt.io, and
 * screen updates come back through ui(...) or the task's completion callback. attachmentPoint
 * carries the target point id, or the "__ocr" marker, from the chooser through onActivityResult to
 * loadPhoto.
 */
package com.torritra.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private SharedPreferences prefs;
    private Runtime rt;
    private LinearLayout content;
    /**
     * Target point id for the next picked or captured image; the literal "__ocr" sends the loaded
     * bitmap to text recognition instead of cropping.
     */
    private String attachmentPoint = null;
    /**
     * Content URI given to the camera app as its output; onActivityResult reads it back for
     * request code 21.
     */
    private Uri pendingCamera;
    /**
     * Set only when takePhoto first has to ask for camera permission.
     */
    private boolean pendingTakePhoto;
    /**
     * Handle of the running generateImage job; while it is non-null and unfinished, a second
     * generation is refused, and cancelImage interrupts it.
     */
    private Future<?> imageFuture;
    /**
     * Written from the background job; imagesPage shows it on the next render.
     */
    private Bitmap generatedImage;
    private int INK = -855305;
    private int MUTED = -6776673;
    /**
     * generateImage re-renders on completion only when this equals 3.
     */
    private int tab = 0;

    /**
     * imageJobId is the cloud job id reported by the status callback and used by cancelImage;
     * imagePrompt keeps the prompt text across renders.
     */
    private String generatedModel = "";    private String generatedPrompt = "";    private String imageJobId = "";    private String imagePrompt = "";
    /**
     * Reloads the point inside the background task so edits made after rendering are used, fails
     * when its context is blank, and generates artwork for the given lens. The token and model are
     * read on the calling thread before the task starts, and the result handler re-renders and
     * opens the saved image.
     */
    private void manifest(PointStore.Point point, String lens) {
        if (!requireCloud()) return;
        String token = rt.account.token(), model = languageModel();
        task("正在显影…", () -> {
                PointStore.Point current = rt.store.get(point.id);
                if (current.context().trim().isEmpty()) throw new IOException("请先写下想法或完成转写，再进行显影");
                // The pending callbacks use commit(), a synchronous write, so each job-id change
                // is on disk before the callback returns.
                ImageGeneration generator = new ImageGeneration((path, method, body) ->
                        NetworkModel.api(path, method, token, body),
                        new ImageGeneration.Pending() {
                            public String read() { return prefs.getString(workKey("manifestationJob"), ""); }
                            public void write(String value) {
                                if (value.isEmpty()) prefs.edit().remove(workKey("manifestationJob")).commit();
                                else prefs.edit().putString(workKey("manifestationJob"), value).commit();
                            }
                        }, rt.account.id(), model, lens, status -> {});
                JSONObject response = generator.generate(current.context());
                byte[] bytes = Base64.decode(response.getJSONArray("data").getJSONObject(0).getString("b64_json"),
                        Base64.DEFAULT);
                Bitmap artwork = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (artwork == null) throw new IOException("作品暂时无法读取，请重试");
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                artwork.compress(Bitmap.CompressFormat.JPEG, 95, output);
                // Only the quality-95 JPEG bytes are kept; the decoded bitmap is recycled right
                // after compressing.
                artwork.recycle();
                byte[] imageBytes = output.toByteArray();
                // The point is read again just before saving, so artwork is not attached to a
                // point moved to the trash during generation.
                if (rt.store.get(current.id).trashed != 0) throw new IOException("想法已移入回收站");
                File file = rt.store.addImage(current.id, imageBytes,
                        response.optString("model", "torritra-image"));
                // addImage returns only the File, so the new row's id is found by matching its
                // path against the file name; if several rows match, the last one wins.
                JSONArray images = rt.store.rows("images", current.id);
                String imageId = "";
                for (int index = 0; index < images.length(); index++)
                    if (file.getName().equals(images.getJSONObject(index).optString("path")))
                        imageId = images.getJSONObject(index).getString("id");
                if (imageId.isEmpty()) throw new IOException("作品保存未完成，请重试");
                rt.store.saveManifestation(current, "image", imageId,
                        response.optString("model", "torritra-image"), lens);
                // Cleared only after the manifestation row is written, so a failure before this
                // point leaves the job id stored.
                prefs.edit().remove(workKey("manifestationJob")).commit();
                return imageId;
        }, imageId -> {
            render();
            showManifestationImage(point.id, imageId, lens);
        });
    }

    /**
     * Walks the rows from the end so the newest record is listed first. Image records become links
     * that open the stored file; any other kind is shown as selectable text. Nothing is drawn when
     * the point has no records.
     */
    private void manifestationCard(LinearLayout page, PointStore.Point point) {
        JSONArray records = rt.store.rows("manifestations", point.id);
        if (records.length() == 0) return;
        LinearLayout card = card(page);
        card.addView(label("显影作品", 18, INK));
        for (int index = records.length() - 1; index >= 0; index--) {
            JSONObject record = records.optJSONObject(index);
            String value = record.optString("content"), lens = record.optString("lens", "original");
            TextView item = record.optString("kind").equals("image")
                    ? link("查看作品 · " + ManifestationLens.name(lens),
                            () -> showManifestationImage(point.id, value, lens))
                    : label(value, 16, INK);
            if (!record.optString("kind").equals("image")) item.setTextIsSelectable(true);
            card.addView(item);
        }
        card.addView(link("再次显影", () -> manifest(point)));
    }

    /**
     * Looks up the image row, decodes its file relative to the store's image directory and shows
     * it in a scrollable dialog. Any exception, from a missing row or an unreadable file, becomes
     * a single generic notice. The positive button reloads the point and runs manifest on it
     * again.
     */
    private void showManifestationImage(String pointId, String imageId, String lens) {
        try {
            JSONObject image = rt.store.image(imageId);
            Bitmap bitmap = BitmapFactory.decodeFile(new File(rt.store.imageDirectory(), image.getString("path")).getAbsolutePath());
            if (bitmap == null) throw new IOException("作品文件无法读取");
            ImageView view = new ImageView(this);
            view.setImageBitmap(bitmap);
            view.setAdjustViewBounds(true);
            ScrollView scroll = new ScrollView(this);
            scroll.addView(view);
            show(new AlertDialog.Builder(this).setTitle("显影 · " + ManifestationLens.name(lens)).setView(scroll)
                    .setNegativeButton("完成", null)
                    .setPositiveButton("再显影一次", (dialog, which) -> db(() -> rt.store.get(pointId),
                            this::manifest)).create());
        } catch (Exception error) {
            notice("作品暂时无法读取，请重试");
        }
    }

    private void imagesPage() {
        LinearLayout body = scroll(content);
        EditText prompt = edit("描述想生成的图片", true); prompt.setMinLines(3);
        // The in-memory prompt wins; the saved one is used only when it is empty, such as after
        // the activity is recreated.
        prompt.setText(imagePrompt.isEmpty() ? prefs.getString(workKey("imagePrompt"), "") : imagePrompt);
        body.addView(prompt);
        // Every edit updates both the field and the preference; apply() writes in the background.
        prompt.addTextChangedListener(watch(value -> { imagePrompt = value; prefs.edit().putString(workKey("imagePrompt"), value).apply(); }));
        body.addView(primary("生成图片", () -> generateImage(prompt.getText().toString().trim(), body)));
        body.addView(link("取消生成", this::cancelImage));
        body.addView(label("Stable Diffusion 1.5 · 点界云端\n先由云端文本模型提炼视觉描述，再交给生图模型；原始想法保持完整。相同描述再次生成可继续查询未完成任务。", 13, MUTED));
        if (generatedImage != null) {
            ImageView preview = new ImageView(this); preview.setImageBitmap(generatedImage); preview.setAdjustViewBounds(true);
            body.addView(preview, new LinearLayout.LayoutParams(-1,-2));
            body.addView(label("实际生成模型：" + generatedModel, 12, MUTED));
            body.addView(link("保存到相册", this::saveGallery));
            // attachmentPoint is copied into id when tapped, so a later change to the field does
            // not redirect this save.
            if (attachmentPoint != null) body.addView(link("保存到想法", () -> {
                String id = attachmentPoint; task("正在保存图片…", () -> {
                    ByteArrayOutputStream out = new ByteArrayOutputStream(); generatedImage.compress(Bitmap.CompressFormat.JPEG, 95, out);
                    rt.store.addImage(id, out.toByteArray(), generatedModel); return id; }, this::open); }));
        }
        LinearLayout extract = card(body); extract.addView(label("图片提取文字", 20, INK));
        // The "__ocr" marker makes loadPhoto hand the picked image to recognition instead of
        // cropping.
        extract.addView(link("选择图片", () -> { if (!requireCloud()) return; attachmentPoint = "__ocr"; pickPhoto(); }));
        extract.addView(label("文字识别使用点界云端模型，需要登录；所选图片会上传进行识别。", 13, MUTED));
    }

    /**
     * Starts at most one generation at a time on rt.io; an empty prompt, no cloud access, or an
     * unfinished earlier future stops it before any work. On success the bitmap and model are
     * stored in fields and the page re-renders only if tab 3 is showing; errors go to both the
     * status line and a notice.
     */
    private void generateImage(String prompt, LinearLayout body) {
        if (prompt.isEmpty()) { notice("请描述想生成的图片"); return; }
        if (!requireCloud()) return;
        if (imageFuture != null && !imageFuture.isDone()) { notice("图片正在生成中"); return; }
        String token = rt.account.token();
        // The status line is added before submitting so the callback can update it from the first
        // report.
        TextView status = label("云端排队或生成中…", 14, MUTED); body.addView(status);
        imageFuture = rt.io.submit(() -> {
            try {
                ImageGeneration generator = new ImageGeneration((path, method, request) ->
                        NetworkModel.api(path, method, token, request),
                        new ImageGeneration.Pending() {
                            public String read() { return prefs.getString(workKey("imageJob"), ""); }
                            public void write(String value) {
                                if (value.isEmpty()) prefs.edit().remove(workKey("imageJob")).commit();
                                else prefs.edit().putString(workKey("imageJob"), value).commit();
                            }
                        }, rt.account.id(), languageModel(), job -> {
                            if (job.has("id"))
                                imageJobId = job.optString("id");
                            if (job.has("prompt"))
                                generatedPrompt = job.optString("prompt");
                            // A job whose status is "summarizing" shows the refining message,
                            // "prepared" shows the refined prompt, and anything else shows the raw
                            // status after a prefix.
                            ui(() -> status.setText(
                                    job.optString("status").equals("summarizing") ? "正在用云端文本模型提炼视觉描述…"
                                    : job.optString("status").equals("prepared")
                                    ? "生图描述：\n" + job.optString("prompt") : "生成状态：" + job.optString("status")));
                        });
                JSONObject response = generator.generate(prompt);
                byte[] bytes = Base64.decode(response.getJSONArray("data").getJSONObject(0)
                        .getString("b64_json"), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap == null) throw new IOException("图片内容无法读取");
                generatedImage = bitmap;
                generatedModel = response.optString("model", "torritra-image");
                prefs.edit().remove(workKey("imageJob")).apply();
                imageJobId = "";
                ui(() -> { if (tab == 3) render(); });
            } catch (Exception error) {
                ui(() -> { status.setText(safeError(error)); notice(safeError(error)); });
            }
        });
    }

    /**
     * Interrupts the local future, then, if a job id is known, asks the server to cancel it on
     * rt.downloads. The saved job key is removed only after the cancel request returns; any
     * failure, including UUID.fromString rejecting a malformed id, shows an unconfirmed-cancel
     * notice.
     */
    private void cancelImage() {
        if (imageFuture != null) imageFuture.cancel(true);
        // imageJobId is cleared before the request, so a second tap does not send another cancel.
        String job = imageJobId, token = rt.account.token(); imageJobId = "";
        if (!job.isEmpty()) rt.downloads.execute(() -> {
            try { NetworkModel.api("/v1/ai/jobs/" + UUID.fromString(job) + "/cancel", "POST", token, new JSONObject());
                prefs.edit().remove(workKey("imageJob")).apply();
            } catch (Exception error) { ui(() -> notice("取消尚未确认，可稍后重试")); }
        });
    }

    private void photoChoices(String pointId) {
        // Records the target point first, then maps chooser index 0, 1 and 2 to gallery, camera
        // and doodle.
        attachmentPoint = pointId; choose("添加图片", new String[]{"相册", "拍照", "涂鸦"}, option -> {
            if (option == 0) pickPhoto(); if (option == 1) takePhoto(); if (option == 2) doodle(pointId); });
    }
    /**
     * Request code 20 is matched in onActivityResult.
     */
    private void pickPhoto() { startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE), 20); }
    private void takePhoto() {
        // Without camera permission, it only flags the pending photo and asks, using request code
        // 12; no photo is taken in this call.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingTakePhoto = true;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 12); return;
        }
        try {
            // A random file name under the app's ".capture" authority; the write and read grants
            // plus ClipData let the camera app write to this URI.
            pendingCamera = Uri.parse("content://" + getPackageName() + ".capture/" + UUID.randomUUID() + ".jpg");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, pendingCamera)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("点界拍照", pendingCamera));
            startActivityForResult(intent, 21);
        } catch (Exception error) { notice("此设备没有可用的相机应用"); }
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        // Cancelled or failed results are ignored; code 20 uses the picked document's URI, code 21
        // the URI set in takePhoto.
        super.onActivityResult(request, result, data); if (result != RESULT_OK) return;
        if (request == 20 && data != null) loadPhoto(data.getData());
        if (request == 21 && pendingCamera != null) loadPhoto(pendingCamera);
    }
    private void loadPhoto(Uri uri) {
        // Captured before the task runs, so a change to attachmentPoint during decoding does not
        // change where the image goes.
        String target = attachmentPoint;
        task("正在读取图片…", () -> {
            // First pass reads only the dimensions; a width of zero or less means the stream is
            // not a decodable image.
            BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
            try (InputStream input = getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(input, null, bounds); }
            if (bounds.outWidth <= 0) throw new IOException("无法读取图片");
            // For a 4000×3000 photo, 4000/1 and 4000/2 = 2000 both exceed 1600, so sample ends at
            // 4 (1000 px). The stream is reopened below because the bounds pass consumed the first
            // one.
            BitmapFactory.Options options = new BitmapFactory.Options(); int sample = 1; options.inSampleSize = sample;
            // Halve the decode size until the longer side is at most 1600 px.
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1600) { sample *= 2; options.inSampleSize = sample; }
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                Bitmap image = BitmapFactory.decodeStream(input, null, options);
                if (image == null) throw new IOException("无法读取图片"); return image;
            }
        }, bitmap -> { if ("__ocr".equals(target)) recognizeImage(bitmap, null, null, true); else crop(bitmap, target); });
    }
    /**
     * Save reads canvas.result() on the UI thread, then compresses it at quality 94 and stores it
     * in the background under a user-photo label, opening the point afterwards.
     */
    private void crop(Bitmap bitmap, String pointId) {
        CropCanvas canvas = new CropCanvas(this, bitmap);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("调整图片 · 拖动 / 双指缩放").setView(canvas)
                .setNegativeButton("取消", null).setPositiveButton("保存", (dialogInterface, which) -> {
                Bitmap cropped = canvas.result(); task("正在保存…", () -> {
                    ByteArrayOutputStream out = new ByteArrayOutputStream(); cropped.compress(Bitmap.CompressFormat.JPEG, 94, out);
                    rt.store.addImage(pointId, out.toByteArray(), "用户照片"); return pointId; }, this::open); }).create();
        // The window size is set after show(), once the dialog window exists: full width and 550
        // dp tall.
        show(dialog); dialog.getWindow().setLayout(-1, dp(550));
    }
    /**
     * Save compresses the canvas at quality 95 in the background, stores it under a doodle label
     * and then opens the point.
     */
    private void doodle(String pointId) {
        DoodleCanvas canvas = new DoodleCanvas(this);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("涂鸦").setView(canvas).setNeutralButton("清空", null)
                .setNegativeButton("取消", null).setPositiveButton("保存", (dialogInterface, which) ->
                    task("正在保存…", () -> { ByteArrayOutputStream out = new ByteArrayOutputStream();
                canvas.result().compress(Bitmap.CompressFormat.JPEG, 95, out); rt.store.addImage(pointId, out.toByteArray(), "用户涂鸦");
                return pointId; }, this::open)).create();
        // The neutral listener is replaced after show() so Clear wipes the canvas without
        // dismissing the dialog, which the builder's own listener would do.
        show(dialog); dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> canvas.clear());
        dialog.getWindow().setLayout(-1, dp(550));
    }
}
