/*
 * Runs OCR and visual description of stored photos through a cloud chat-completions endpoint on a
 * single worker thread, saving results and an analysis_state per image in the point store.
 * Requests are keyed by image or point id, and a duplicate is dropped while its job is still
 * pending. process moves an image through waiting_cloud, ocr_running and vision_running to
 * complete, partial, text_complete or failed. Each state change and each stored result notifies
 * listeners with the point id. Cloud use is gated by Policy, which is re-read at several steps
 * because it can change mid-job.
 */
package com.torritra.app;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class PhotoUnderstanding {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final PointStore store;
    private final Policy policy;
    private final Ocr ocr;
    private final Vision vision;
    /**
     * Ids of jobs submitted but not yet finished; each one is the image id when given, otherwise
     * the point id.
     */
    private final Set<String> queued = ConcurrentHashMap.newKeySet();
    /**
     * Copy-on-write, so changed can iterate on the worker thread while other threads add or remove
     * listeners.
     */
    private final CopyOnWriteArrayList<Consumer<String>> listeners = new CopyOnWriteArrayList<>();

    interface Policy { boolean allowed(); String token(); String model(); }
    interface Ocr { Description read(File file, String language, String token, String model) throws Exception; }
    interface Vision { Description describe(File file, String language, String token, String model) throws Exception; }

    static final class Description {
        final String text; final String model;
        Description(String text, String model) { this.text = text; this.model = model; }
    }

    /**
     * Both interfaces go to requestCloud, differing only in the ocr flag. Recovery is queued
     * first, and the single-thread FIFO executor runs it before any later job.
     */
    PhotoUnderstanding(Context context, PointStore store, Policy policy) {
        this(store, policy,
                (file, language, token, model) -> requestCloud(file, language, token, model, true, policy),
                (file, language, token, model) -> requestCloud(file, language, token, model, false, policy));
        worker.execute(() -> {
            store.recoverPhotoAnalysis();
            removeLegacyOcr(new File(context.getNoBackupFilesDir(), "ocr"));
        });
    }

    /**
     * Takes Ocr and Vision directly and queues no startup work.
     */
    PhotoUnderstanding(PointStore store, Policy policy, Ocr ocr, Vision vision) {
        this.store = store; this.policy = policy; this.ocr = ocr; this.vision = vision;
    }

    /**
     * Deletes depth-first, since a directory can only be removed once it is empty; a missing path
     * yields null children and a failed delete.
     */
    private static void removeLegacyOcr(File root) {
        File[] children = root.listFiles();
        if (children != null) for (File child : children) removeLegacyOcr(child);
        //noinspection ResultOfMethodCallIgnored
        root.delete();
    }

    void addListener(Consumer<String> listener) { listeners.addIfAbsent(listener); }
    void removeListener(Consumer<String> listener) { listeners.remove(listener); }

    void resumePending() {
        worker.execute(() -> {
            // Passes whether cloud analysis is usable now. Points are enqueued without force, so
            // process still applies its state filters.
            for (String pointId : store.pendingPhotoPoints(policy.allowed() && !policy.token().isEmpty())) {
                enqueuePoint(pointId, false);
            }
        });
    }

    void enqueuePoint(String pointId, boolean force) { enqueue(pointId, null, force, false); }
    void enqueueImage(String pointId, String imageId, boolean runOcr) {
        enqueue(pointId, imageId, true, runOcr);
    }

    /**
     * A second request for a key already queued is ignored, even with different flags. For
     * example, enqueueImage with runOcr while the same image's job is pending does nothing.
     */
    private void enqueue(String pointId, String imageId, boolean force, boolean runOcr) {
        String key = imageId != null ? imageId : pointId;
        if (!queued.add(key)) return;
        worker.execute(() -> {
            try {
                JSONArray images = store.rows("images", pointId);
                for (int i = 0; i < images.length(); i++) {
                    JSONObject image = images.getJSONObject(i);
                    // A null imageId means every image of the point is processed.
                    if (imageId == null || imageId.equals(image.optString("id"))) {
                        process(image.optString("id"), force, runOcr);
                    }
                }
            } catch (Exception e) {
                Log.w("TorriTraPhotos", "图片处理未完成", e);
            } finally {
                // Released even after a failure so the same key can be requested again.
                queued.remove(key);
            }
        });
    }

    void process(String imageId, boolean force, boolean runOcr) throws Exception {
        JSONObject image = store.image(imageId);
        if (image == null) return;
        String state = image.optString("analysis_state");
        String pointId = image.optString("point_id");
        // Unless forced, only pending and waiting_cloud images are handled, and waiting_cloud ones
        // only once the cloud is usable.
        if (!force && !state.equals("pending") && !state.equals("waiting_cloud")) return;
        if (!force && state.equals("waiting_cloud") && (!policy.allowed() || policy.token().isEmpty())) return;
        PointStore.Point point = store.get(pointId);
        if (point.trashed != 0) return;
        File file = new File(store.imageDirectory(), image.optString("path"));
        // Without cloud access the image is parked in waiting_cloud and no request is made.
        if (!policy.allowed() || policy.token().isEmpty()) {
            update(imageId, pointId, "waiting_cloud", "");
            return;
        }
        String error = "";
        try {
            // OCR runs when it was never done or is explicitly asked for. Its failure is only
            // recorded in error, so the visual description can still run.
            if (image.optInt("ocr_done") == 0 || runOcr) {
                update(imageId, pointId, "ocr_running", "");
                try {
                    enforceCloud(policy, policy.token());
                    Description text = ocr.read(file, point.locale, policy.token(), policy.model());
                    ContentValues ocr = new ContentValues();
                    ocr.put("ocr_text", text.text.trim());
                    ocr.put("ocr_model", text.model);
                    ocr.put("ocr_done", 1);
                    store.imageAnalysis(imageId, ocr);
                    changed(pointId);
                } catch (Exception e) {
                    error = "云端文字识别未完成：" + error(e);
                }
            }
            // Re-checked because sign-in state may have changed during the OCR call.
            if (!policy.allowed() || policy.token().isEmpty()) {
                update(imageId, pointId, "waiting_cloud", error); return;
            }
            // Re-read to see the OCR results, and to stop if the image was deleted or the point
            // trashed meanwhile.
            image = store.image(imageId);
            if (image == null || store.get(pointId).trashed != 0) return;
            // An explicit OCR request never runs vision. Otherwise vision runs when forced or when
            // no description exists yet, so enqueuePoint with force redoes every image's
            // description.
            if (!runOcr && (force || image.optString("visual_text").isEmpty())) {
                update(imageId, pointId, "vision_running", error);
                Description description = vision.describe(file, point.locale, policy.token(), policy.model());
                if (description.text.trim().isEmpty()) throw new IOException("模型返回了空内容，请重试");
                ContentValues result = new ContentValues();
                result.put("visual_text", description.text.trim());
                result.put("visual_model", description.model);
                // partial means the description succeeded but the OCR step failed.
                result.put("analysis_state", error.isEmpty() ? "complete" : "partial");
                result.put("analysis_error", error);
                store.imageAnalysis(imageId, result);
            } else {
                // In the OCR-only path, an OCR error marks failed. Otherwise the state is complete
                // if a description already exists and text_complete if not.
                String done = error.isEmpty()
                        ? (image.optString("visual_text").isEmpty() ? "text_complete" : "complete")
                        : "failed";
                update(imageId, pointId, done, error);
                return;
            }
            changed(pointId);
        } catch (Exception e) {
            // A failure here replaces any OCR error message; the state is failed while the cloud
            // is usable and waiting_cloud otherwise.
            update(imageId, pointId, policy.allowed() && !policy.token().isEmpty() ? "failed" : "waiting_cloud", error(e));
        }
    }

    private void update(String imageId, String pointId, String state, String error) {
        ContentValues values = new ContentValues();
        values.put("analysis_state", state);
        values.put("analysis_error", error);
        store.imageAnalysis(imageId, values);
        changed(pointId);
    }

    private void changed(String pointId) {
        for (Consumer<String> listener : listeners) listener.accept(pointId);
    }

    /**
     * A null or blank message becomes a generic retry text; others are cut to 180 characters.
     */
    private static String error(Exception e) {
        String message = e.getMessage();
        return message == null || message.trim().isEmpty() ? "请稍后重试"
                : message.substring(0, Math.min(180, message.length()));
    }

    static JSONObject visionPayload(File file, String locale, String model) throws Exception {
        return filePayload(file, locale, model, false);
    }

    static JSONObject ocrPayload(File file, String locale, String model) throws Exception {
        return filePayload(file, locale, model, true);
    }

    private static JSONObject filePayload(File file, String locale, String model, boolean ocr)
            throws Exception {
        // Decoding with 1024 keeps memory low before payload applies the exact scale.
        Bitmap decoded = PhotoDecoder.fromFile(file, 1024);
        try { return payload(decoded, locale, model, ocr); } finally { decoded.recycle(); }
    }

    private static JSONObject payload(Bitmap decoded, String locale, String model, boolean ocr) throws Exception {
        // The scale never enlarges. For example, a 3000x2000 bitmap gives 1024/3000 ≈ 0.341 and
        // becomes 1024x683; a 1000x750 bitmap is used as is.
        float scale = Math.min(1f, 1024f / Math.max(decoded.getWidth(), decoded.getHeight()));
        Bitmap bitmap = scale < 1f
                ? Bitmap.createScaledBitmap(decoded, Math.max(1, Math.round(decoded.getWidth() * scale)),
                Math.max(1, Math.round(decoded.getHeight() * scale)), true)
                : decoded;
        try {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 65, jpeg);
            // Tries quality 65, then 35 if the JPEG exceeds 500,000 bytes, and gives up if it is
            // still too large.
            if (jpeg.size() > 500_000) { jpeg.reset(); bitmap.compress(Bitmap.CompressFormat.JPEG, 35, jpeg); }
            if (jpeg.size() > 500_000) throw new IOException("图片过大，请裁剪后重试");
            // zh-Hant and zh-TW are tested before the generic zh prefix; unmatched locales get
            // English. Only the description prompt uses this, since the OCR prompt keeps the
            // source language.
            String outputLanguage = locale.startsWith("zh-Hant") || locale.startsWith("zh-TW")
                    ? "Traditional Chinese"
                    : locale.startsWith("zh") ? "Simplified Chinese"
                    : locale.startsWith("ja") ? "Japanese" : "English";
            String prompt = ocr
                    ? "Extract all clearly visible text from the image, preserving the original language, wording, reading order and line breaks. Do not translate, correct, guess missing characters or describe the scene. Output only the recognized text, without explanations or markdown. If there is no readable text, output exactly [NO_TEXT]."
                    : "Describe the visible image in " + outputLanguage + ". Be concise; distinguish observations from uncertainty.";
            // One user message with the text prompt and the photo as a base64 JPEG data URL.
            JSONArray content = new JSONArray()
                    .put(new JSONObject().put("type", "text").put("text", prompt))
                    .put(new JSONObject().put("type", "image_url").put("image_url", new JSONObject()
                            .put("url", "data:image/jpeg;base64,"
                                    + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP))));
            // OCR gets 512 tokens and a description 256.
            return new JSONObject().put("model", model).put("max_tokens", ocr ? 512 : 256)
                    .put("messages", new JSONArray().put(new JSONObject()
                            .put("role", "user").put("content", content)));
        } finally {
            // Only a scaled copy made here is recycled; the caller keeps ownership of decoded.
            if (bitmap != decoded) bitmap.recycle();
        }
    }

    /**
     * The token must be non-empty and still match the policy's current token, which catches
     * sign-out or an account switch between reading the token and using it.
     */
    private static void enforceCloud(Policy policy, String token) throws IOException {
        if (!policy.allowed() || token.isEmpty() || !token.equals(policy.token())) {
            throw new IOException("请切换登录版并登录点界账户后重试");
        }
    }

    static Description response(JSONObject response, String model, boolean ocr) throws Exception {
        // An OCR reply cut off by the token limit is rejected rather than stored as truncated
        // text.
        if (ocr && "length".equals(response.getJSONArray("choices").getJSONObject(0).optString("finish_reason"))) {
            throw new IOException("图片文字较多，请裁剪分段识别，避免遗漏");
        }
        String text = NetworkModel.responseText(response);
        // The sentinel that the prompt asks for becomes empty text, so process stores empty
        // ocr_text and extractText reports that no text was found.
        if (ocr && text.equals("[NO_TEXT]")) text = "";
        // Uses the model named in the reply, falling back to the requested one.
        return new Description(text, response.optString("model", model));
    }

    private static Description requestCloud(File file, String locale, String token, String model,
                                            boolean ocr, Policy policy) throws Exception {
        // Checked again after encoding, which can take long enough for the policy to change.
        enforceCloud(policy, token);
        JSONObject payload = filePayload(file, locale, model, ocr);
        enforceCloud(policy, token);
        return response(NetworkModel.api("/v1/ai/chat/completions", "POST", token, payload), model, ocr);
    }

    /**
     * Runs on the caller's thread and writes nothing to the store; the caller keeps the bitmap.
     */
    String extractText(Bitmap bitmap, String locale) throws Exception {
        String token = policy.token(); String model = policy.model();
        enforceCloud(policy, token);
        JSONObject payload = payload(bitmap, locale, model, true);
        enforceCloud(policy, token);
        String text = response(NetworkModel.api("/v1/ai/chat/completions", "POST", token,
                payload), model, true).text;
        if (text.isEmpty()) throw new IOException("未识别到清晰文字，请选择更清晰的图片");
        return text;
    }

    /**
     * Interrupts the running job and drops queued ones.
     */
    void shutdownForTest() { worker.shutdownNow(); }
}
